/*
 * Holds one shared IndexedTable whose entries the static initializer fills once.
 */
package unnamed;

public final class TokenTable {
   public static final IndexedTable tree = new IndexedTable();

   static {
      tree.setAt(537, 1, null).setAt(1050, 2, new IndexedTable("TOKENS").setAt(281, 3, null).setAt(281, 4, null));
   }
}
