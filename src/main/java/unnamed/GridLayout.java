package unnamed;

/**
 * Layout manager which places items on a grid, left to right and top to bottom.
 */
public final class GridLayout extends NodeContainer implements Component {

	/**
	 * Amount of space, in pixels, to place between components.
	 */
	private int spacing;

	/**
	 * Number of cells per row, or 0 to place all cells in one row.
	 */
	private int columnCount;

	private int[] columnWidths;
	private int[] rowHeights;
	private int[] columnMinWidths;
	private int[] rowMinHeights;

	/**
	 * Layout flags: 1 and 2 wrap rows and columns, 256 and 512 make every cell take the full
	 * width and height.
	 */
	private final int flags;

	private boolean isFlagSet(int f) {
		if ((flags & f) == 0)
			return false;
		return true;
	}

	private GridLayout(int flags, int cellCount) {
		this.flags = flags;
		this.columnCount = cellCount;
	}

	/** A one-column grid with the given flags: the rows added go one below the other. */
	public static GridLayout create(int flags) {
		return new GridLayout(flags, 1);
	}

	public void add(Component component) {
		addChild((Item) component);
	}

	/**
	 * Returns a grid layout which places components in a grid with a given spacing.
	 * 
	 * @param spacing
	 *            the number of pixels to leave between components
	 */
	public static GridLayout withSpacing(int spacing) {
		GridLayout layout = new GridLayout(0, 1);
		layout.spacing = spacing;
		return layout;
	}

	/**
	 * Returns the number of rows in the layout.
	 */
	private int getRowCount() {
		// Rounds up: for example, 7 children in 3 columns give 3 rows.
		if (columnCount != 0) {
			// Round up at integer division
			return (getChildCount() + columnCount - 1) / columnCount;
		}
		return 1;
	}

	/**
	 * Returns the number of columns in the layout.
	 */
	private int getColumnCount() {
		int nChildren = getChildCount();
		if (columnCount != 0) {
			return Math.min(nChildren, columnCount);
		}
		return nChildren;
	}

	/**
	 * The per-column and per-row arrays are grown to twice the new child count before the insert,
	 * so they always have room for getChildCount() entries.
	 */
	public final boolean insertChild(Item component, int index) {
		int capacity = getChildCount() + 1;

		if (columnWidths == null || columnWidths.length < capacity) {
			columnWidths = new int[capacity * 2];
		}
		if (rowHeights == null || rowHeights.length < capacity) {
			rowHeights = new int[capacity * 2];
		}
		if (columnMinWidths == null || columnMinWidths.length < capacity) {
			columnMinWidths = new int[capacity * 2];
		}
		if (rowMinHeights == null || rowMinHeights.length < capacity) {
			rowMinHeights = new int[capacity * 2];
		}

		return super.insertChild(component, index);
	}

	/**
	 * Returns the index of the next item focus if focus is moved in a given direction.
	 */
	public final int findNextIndex(int dir, int currId) {

		int numRows = getRowCount();
		int numCols = getColumnCount();
		int r = currId / numCols;
		int c = currId % numCols;
		switch (dir) {
		case 1:
			r--;
			break;
		case 2:
			r++;
			break;
		case 3:
			c--;
			break;
		case 4:
			c++;
			break;
		default:
			return -1;
		}
		if (isFlagSet(1)) {
			// Wrap rows
			r = (r + numRows) % numRows;
		}
		if (isFlagSet(2)) {
			// Wrap columns
			c = (c + numCols) % numCols;
		}
		int newId = -1;
		if (0 <= r && r < numRows && 0 <= c && c < numCols) {
			newId = r * numCols + c;
		}
		// Check that new index is valid and different from original one
		if (0 <= newId && newId < getChildCount() && newId != currId) {
			return newId;
		}
		return -1;
	}

	/**
	 * Computes the minimum column widths and row heights based on the preferred sizes of components.
	 */
	private void measureCells() {
		int nComponent = getChildCount();
		int nRow = getRowCount();
		int nCol = getColumnCount();
		TileRequest.fillRange(columnMinWidths, 0, 0, nCol);
		TileRequest.fillRange(rowMinHeights, 0, 0, nRow);
		for (int i = 0; i < nComponent; i++) {
			Item node = getChild(i);
			int r = i / nCol;
			int c = i % nCol;

			columnMinWidths[c] = Math.max(columnMinWidths[c], node.getPreferredWidth());
			rowMinHeights[r] = Math.max(rowMinHeights[r], node.getPreferredCellHeight());
		}
	}

	/**
	 * Allocates size for each component.
	 */
	public final void arrange(int availableWidth, int availableHeight) {
		if (hasChildren()) {
			int nComponent = getChildCount();
			int nCol = getColumnCount();
			int nRow = getRowCount();
			// Spacing between cells is taken off first: 100 pixels across 3 columns with spacing 5
			// gives (100-10)/3 = 30 per cell.
			int maxCellWidth = (availableWidth - (nCol - 1) * spacing) / nCol;
			int maxCellHeight = (availableHeight - (nRow - 1) * spacing) / nRow;

			boolean fillWidth = isFlagSet(256);
			boolean fillHeight = isFlagSet(512);

			// Calculate the minimum column widths and row heights in this layout
			measureCells();

			TileRequest.fillRange(columnWidths, 0, 0, nCol);
			TileRequest.fillRange(rowHeights, 0, 0, nRow);
			for (int i = 0; i < nComponent; ++i) {
				Item node = getChild(i);
				// Calculate the coordinates of this component in the grid
				int r = i / nCol;
				int c = i % nCol;
				// Flag 256 makes every cell use the full share of the width; otherwise a cell is
				// capped by its column's preferred width.
				int cellWidth = !fillWidth ? Math.min(maxCellWidth, columnMinWidths[c]) : maxCellWidth;
				int cellHeight = !fillHeight ? Math.min(maxCellHeight, rowMinHeights[r]) : maxCellHeight;
				node.arrange(cellWidth, cellHeight);
				int compWidth = !fillWidth ? Math.min(cellWidth, node.width) : cellWidth;
				int compHeight = !fillHeight ? Math.min(cellHeight, node.height) : cellHeight;
				columnWidths[c] = Math.max(columnWidths[c], compWidth);
				rowHeights[r] = Math.max(rowHeights[r], compHeight);
			}

			// Allocate space for each node in the grid
			for (int i = 0; i < nComponent; ++i) {
				Item node = getChild(i);
				int r = i / nCol;
				int c = i % nCol;
				// A cell's position is the sum of the earlier columns or rows plus the spacing
				// between them.
				node.setBounds(TileRequest.sumRange(columnWidths, 0, c) + spacing * c,
						TileRequest.sumRange(rowHeights, 0, r) + spacing * r,
						columnWidths[c],
						rowHeights[r]);
			}
			setSize(TileRequest.sumRange(columnWidths, 0, nCol) + spacing * (nCol - 1),
					TileRequest.sumRange(rowHeights, 0, nRow) + spacing * (nRow - 1));
		} else {
			setSize(Math.min(availableWidth, getPreferredWidth()), Math.min(availableHeight, getPreferredCellHeight()));
		}
	}

	/**
	 * Returns the preferred component height of the layout.
	 */
	public final int getPreferredCellHeight() {
		if (!isFlagSet(512)) {
			if (hasChildren()) {
				// Calculate the minimum column widths and row heights in this layout
				measureCells();
				// An unbounded row makes the layout unbounded
				for (int r = 0; r < rowMinHeights.length; ++r) {
					if (rowMinHeights[r] == Integer.MAX_VALUE) {
						return Integer.MAX_VALUE;
					}
				}
				int nRow = getRowCount();
				return TileRequest.sumRange(rowMinHeights, 0, nRow) + spacing * (nRow - 1);
			} else {
				return 0;
			}
		} else {
			// Fixed height layouts don't have a preferred size
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Returns the preferred component width of the layout.
	 */
	public final int getPreferredWidth() {
		if (!isFlagSet(256)) {
			if (hasChildren()) {
				// Calculate the minimum column widths and row heights in this layout
				measureCells();
				// An unbounded column makes the layout unbounded
				for (int c = 0; c < columnMinWidths.length; ++c) {
					if (columnMinWidths[c] == Integer.MAX_VALUE) {
						return Integer.MAX_VALUE;
					}
				}
				int nCol = getColumnCount();
				return TileRequest.sumRange(columnMinWidths, 0, nCol) + spacing * (nCol - 1);
			} else {
				return 0;
			}
		} else {
			// Fixed width layouts don't have a preferred size
			return Integer.MAX_VALUE;
		}
	}
}
