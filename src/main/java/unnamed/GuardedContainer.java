/*
 * Container that adds children only while its accepting flag is set, and stores an owner.
 */
package unnamed;

public final class GuardedContainer extends Unused {
   public final void addChild(Unused child) {
      if(this.accepting) {
         super.addChild(child);
      }

   }

   public final void setOwner(Polygon owner) {
      this.owner = owner;
   }
}
