package unnamed;

public interface CellSource extends Measurable
{
   int getColumnCount();
   /**
    * This returns the segment for a given index, within the range set by size().
    */
   int getSegmentAt(final int index);
   int size();
   ItemList[] getFooterCells();
   ItemList[] getHeaderCells();
   ItemList[][] getCellGrid();
   /** Colour of the drawn path, ARGB. */
   int getColor();
   /** Line style of the drawn path: 0 plain, 1 dashed. */
   int getStyle();
   /** Width of the drawn path in pixels at a zoom level. */
   int getWidth(ZoomLevel zoom);
}
