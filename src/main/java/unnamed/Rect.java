/*
 * Mutable integer rectangle with public fields, whose right and bottom edges are origin plus size.
 * union grows it in place, while copyFrom and setBounds overwrite all four fields.
 */
package unnamed;

public final class Rect
{
   public int x;
   public int y;
   public int width;
   public int height;

   public final int getX()
   {
      return this.x;
   }

   public final int getWidth()
   {
      return this.width;
   }

   public final int getY()
   {
      return this.y;
   }

   public final int getHeight()
   {
      return this.height;
   }

   public final int getBottom()
   {
      return this.y + this.height;
   }

   public final int getRight()
   {
      return this.x + this.width;
   }

   /**
    * The sum keeps equal rectangles' hashes equal, though different ones can collide, e.g.
    * (1,2,3,4) and (4,3,2,1).
    */
   public final int hashCode()
   {
      return this.x + this.y + this.width + this.height;
   }

   /**
    * Requires the exact same class and all four fields equal.
    */
   public final boolean equals(final Object obj)
   {
      if (obj != null && obj.getClass().equals(this.getClass()))
      {
         final Rect other = (Rect)obj;
         return this.x == other.x && this.y == other.y && this.width == other.width && this.height == other.height;
      }
      return false;
   }

   public final String toString()
   {
      final StringBuffer sb = new StringBuffer();
      sb.append(this.getClass().getName()).append("[").append(this.x).append(",").append(this.y).append(",").append(this.width).append(",").append(this.height).append("]");
      return sb.toString();
   }

   /**
    * right and bottom are taken before x and y change, since width and height are measured from
    * the new origin. For example, (0,0,10,10) joined with (5,5,10,10) becomes (0,0,15,15).
    */
   public final void union(final int otherX, final int otherY, final int otherWidth, final int otherHeight)
   {
      final int right = this.x + this.width;
      final int bottom = this.y + this.height;
      this.x = Math.min(this.x, otherX);
      this.y = Math.min(this.y, otherY);
      this.width = Math.max(right, otherX + otherWidth) - this.x;
      this.height = Math.max(bottom, otherY + otherHeight) - this.y;
   }

   public final void copyFrom(final Rect rect)
   {
      this.x = rect.x;
      this.y = rect.y;
      this.width = rect.width;
      this.height = rect.height;
   }

   public final void setBounds(final int x, final int y, final int width, final int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public Rect()
   {
      this(0, 0, 0, 0);
   }

   public Rect(final int x, final int y, final int width, final int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
