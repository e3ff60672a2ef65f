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
}
