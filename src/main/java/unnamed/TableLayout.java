package unnamed;

/**
 * An Element2 layout for tables.
 */
public final class TableLayout extends LayoutBox {
    /** Number of row boxes at the start of {@code items}. */
    private int headerCount;

    public TableLayout(Element2 node) { super(node, false); collectRows(node); }

    /** Just measures the space need for children */
    public final void computeSizes(int availWidth) {
        sizeValid = true;
        layoutTable(availWidth, false, true);
    }

    /**
     * @param availWidth available width of the screen
     * @param listener the listener, or null if only child bounds need to be adjusted
     * @param addScrollbar if true, the table takes its preferred width and is not centered
     */
    public final void layout(int availWidth, Listener listener, boolean addScrollbar) {
        if (!laidOut || availWidth != this.availWidth || listener != null) {
            laidOut = true;
            this.availWidth = availWidth;
            layoutTable(availWidth, addScrollbar, false);
            if (listener != null) {
                listener.onSized(outerHeight);
            }
        }
    }

    private void collectRows(Element2 tnode) {
        for (int i = 0; i < tnode.childCount(); i++) {
            if (tnode.childType(i) == 1) {
                Element2 child = tnode.childAt(i);
                switch (child.attributes.getValue(5)) {
                // A box of this kind is appended as a cell after all row boxes and is not searched
                // any further.
                case 1214:
                    items.addElement(new LayoutBox(child, new boolean[] { false, true }));
                    break;
                case 1208:
                    // The row box is inserted at index headerCount, so row boxes stay together at
                    // the front in document order, and the row is then searched for its cells.
                    items.insertElementAt(new LayoutBox(child, false), headerCount++);
                    // fall-through intended
                default:
                    // Children of any other kind are searched recursively, so cells nested in
                    // groups are still found.
                    collectRows(child); // also recurses deeper
                }
            }
        }
    }

    /**
     * Ends a row: stretches the boxes whose row span ends here to the row height,
     * and decrements the remaining row spans.
     * @return the height of the row
     */
    private static int shiftSpans(LayoutBox[] current, StringBuffer spans, int[] offsets) {
            // find the height of the row from the boxes that end in it
            int rowHeight = 0;
            for (int i = 0; i < current.length; i++) {
                // A span value of 1 marks a box whose last row is this one; columns with no box
                // started in them are skipped.
                if (spans.charAt(i) == 1 && current[i] != null) {
                    // height this box still needs in this row
                    rowHeight = Math.max(rowHeight, current[i].outerHeight - offsets[i]);
                }
            }

            for (int i = 0; i < current.length; i++) {
                if (spans.charAt(i) == 1 && current[i] != null) {
                    // stretch the box to the rows it spans
                    int before = current[i].outerHeight;
                    // offsets[i] is the height of the earlier rows this box covers, so the box
                    // ends at the bottom of this row. For example, with offsets 30 and rowHeight
                    // 20 the box gets height 50.
                    current[i].outerHeight = rowHeight + offsets[i];
                    current[i].alignChildren(current[i].outerHeight - before);
                    current[i].setHeight(current[i].height + current[i].outerHeight - before);
                    current[i] = null;
                }

                // decrement by 1 for the current row, and add height of this row
                if (spans.charAt(i) > 0) {
                    spans.setCharAt(i, (char)(spans.charAt(i) - 1));
                    offsets[i] += rowHeight;
                }
            }
            return rowHeight;
    }

    /**
     * <ol>
     * <li> Collect the column and row position and the spans of all cells.
     * <li> Compute the column sizes from the cells' sizes reported by
     * {@link LayoutBox#getPreferredWidth(int)}, {@link LayoutBox#computeBoxWidth(int)}
     * and {@link LayoutBox#getPreferredHeight(int)}.<br>
     * A multi-column cell's sizes are spread over the columns it spans.
     * <li> Determine each cell's position and width, row by row.
     * Whenever a new row starts, the boxes whose row span ends
     * are stretched to the height of the finished row.
     * </ol>
     * @param dotsPerLine available width
     * @param vscrollMargin if true, take the preferred width and don't center the table
     * @param sizeRequested if true, just compute size requirement of the cells,
     *          and return them in {@code minWidth} and {@code minHeight}.
     * If false, lay out the cells and store the size in {@code outerWidth|Height}.
     */
    private void layoutTable(int dotsPerLine, boolean vscrollMargin, boolean sizeRequested) {
        int i;

        // remaining row span of each column
        StringBuffer spans = new StringBuffer();

        Attributes cssa = node.attributes;
        final int left = cssa.resolveInt(41, dotsPerLine)
            + cssa.resolveInt(46, dotsPerLine)
            + cssa.resolveInt(27, dotsPerLine);
        final int right = cssa.resolveInt(39, dotsPerLine)
            + cssa.resolveInt(44, dotsPerLine)
            + cssa.resolveInt(25, dotsPerLine);
        final int top = cssa.resolveInt(38, dotsPerLine)
            + cssa.resolveInt(43, dotsPerLine)
            + cssa.resolveInt(24, dotsPerLine);
        final int bottom = cssa.resolveInt(40, dotsPerLine)
            + cssa.resolveInt(45, dotsPerLine)
            + cssa.resolveInt(26, dotsPerLine);
        // With vscrollMargin the width is taken from getPreferredHeight, with no relation to
        // dotsPerLine. Otherwise it is the set width, or the space between the insets when no
        // width is set.
        int boxWidth = !vscrollMargin
            ? !cssa.resolveFlag(52, true)
                ? dotsPerLine - left - right
                : cssa.resolveInt(52, dotsPerLine)
            : getPreferredHeight(dotsPerLine) /* find size that will suffice */;

        final int childCount = items.size() - headerCount;
        int[] cellX = new int[childCount],  // prepare cell bounds
                cellY = new int[childCount], cellWidth = new int[childCount],
                cellHeight = new int[childCount];
        int col = 0, row = 0;

        // (1) Collect column, row and spans of all cells.
        // A cell with another parent starts a new row.
        Element2 thisRowNode = null;
        for (int k = 0; k < childCount; k++) {
            Element2 ce = ((LayoutBox)items.elementAt(headerCount + k)).node;

            // Cells belong to the same row for as long as they share a parent node, so two sibling
            // cell groups in a row give two rows.
            if (thisRowNode != ce.parent) { // initialize, or change row / next <TR>
                // A parent that is a row box gives that box's row, so a row box with no cell of
                // its own (an empty row) still counts as a row; any other parent starts the next
                // row.
                int nextRow = thisRowNode == null ? 0 : row + 1;
                for (int r = nextRow; r < headerCount; r++) {
                    if (((LayoutBox)items.elementAt(r)).node == ce.parent) {
                        nextRow = r;
                        break;
                    }
                }
                col = 0;
                thisRowNode = ce.parent;
                for (; row < nextRow; ++row) {
                    // decrement all row spans
                    for (int j = 0; j < spans.length(); j++) {
                        if (spans.charAt(j) > 0) {
                            spans.setCharAt(j, (char)(spans.charAt(j) - 1));
                        }
                    }
                }
            }

            // Skip the columns still occupied by row spans of previous rows
            for (; col < spans.length() && spans.charAt(col) > 0; ++col);

            // A missing rowspan or colspan, or one below 1, counts as 1.
            final int rowSpan = Math.max(ce.attrInt("rowspan", 1), 1);
            final int colSpan = Math.max(ce.attrInt("colspan", 1), 1);
            cellX[k] = col;
            cellY[k] = row;
            cellWidth[k] = colSpan;
            cellHeight[k] = rowSpan;

            // Resize if necessary
            while (spans.length() < col + colSpan) {
                // This pads with the character '1', not with the value 1. The padded entries are
                // then overwritten by the loop below.
                spans.append(1);
            }

            // Mark the spanned columns with the row span
            for (int w = 0; w < colSpan; w++) {
                spans.setCharAt(col, (char)rowSpan);
                col++;
            }
        }

        // (2) Compute the column sizes
        // from the cells' reported sizes, plus spanning cells sizes.
        int[] prefWidth  = new int[spans.length()];
        int[] prefHeight = new int[spans.length()];
        int[] maxWidth = new int[spans.length()];
        boolean[] fixedWidth = new boolean[spans.length()];

        // column width = max width of cell contents
        for (int k = 0; k < childCount; k++) {
            // Only single-column cells set the column sizes here. Spanning cells add to them in
            // the next pass, so that pass depends on this one finishing first.
            if (cellWidth[k] == 1) {
                LayoutBox box = (LayoutBox)items.elementAt(headerCount + k);
                int kCol = cellX[k];
                prefWidth[kCol] = Math.max(prefWidth[kCol],
                        box.getPreferredWidth(boxWidth));
                maxWidth[kCol] = Math.max(maxWidth[kCol],
                        box.computeBoxWidth(boxWidth));
                prefHeight[kCol] = Math.max(prefHeight[kCol],
                        box.getPreferredHeight(boxWidth));
                fixedWidth[kCol] |= box.node.attributes.resolveFlag(
                        52, false);
            }
        }

        // if a cell spans multiple cols, incr their total sizes,
        // subject to their stretch
        for (int k = 0; k < childCount; k++) {
            LayoutBox box = (LayoutBox)items.elementAt(headerCount + k);
            if (cellWidth[k] > 1) {
                int sobz = 0, hobz = 0, f = 0, kCol = cellX[k];
                for (int z = 0; z < cellWidth[k]; z++) {
                    sobz += prefWidth[kCol + z];
                    hobz += prefHeight[kCol + z];
                    if (!fixedWidth[kCol + z]) {
                        f++;
                    }
                }

                // If every spanned column has a fixed width, the extra size goes to all of them,
                // which keeps the division by f from being zero.
                if (f == 0) { // if all fixed, spread over all
                    f = cellWidth[k];
                }

                // This is a ceiling division of the shortfall over the f columns. For example, a
                // 100-wide cell over columns summing to 70 with f=2 gives 15 each. A surplus gives
                // 0.
                int extra = Math.max((
                        box.getPreferredWidth(boxWidth)
                        - sobz + f - 1) / f, 0);
                int extrah = Math.max((
                        box.getPreferredHeight(boxWidth)
                        - hobz + f - 1) / f, 0);
                for (int z = 0; z < cellWidth[k]; z++) {
                    if (f == cellWidth[k] || !fixedWidth[kCol + z]) {
                        prefWidth[kCol + z] += extra;
                        prefHeight[kCol + z] += extrah;
                    }
                }
            }
        }

        // find total min and pref size of the table
        int overallWidth = 0, overallHeight = 0, minSize = 0;
        for (i = 0; i < spans.length(); i++) {
            overallWidth += prefWidth[i];
            maxWidth[i] = Math.max(prefWidth[i], maxWidth[i]);
            overallHeight += maxWidth[i];

            // Fixed columns use their widest size as their minimum. Despite the array names,
            // prefHeight holds a width at this point.
            prefHeight[i] = fixedWidth[i] ? maxWidth[i] : prefHeight[i];
            minSize += prefHeight[i];
        }

        if (sizeRequested) {
            minWidth = overallWidth;    // minimum width
            minHeight = minSize;        // minimum height
            return;
        }

        // If the preferred sizes fit, start from them
        if (minSize < boxWidth) {
            overallWidth = minSize;
            System.arraycopy(prefHeight, 0, prefWidth, 0, prefHeight.length);
        }

        int tableWidth;
        if (boxWidth > overallWidth && overallHeight > overallWidth) {
            // some real room for expansion - give all to the shy
            int growth = boxWidth - overallWidth;
            tableWidth = overallWidth;
            for (i = 0; i < spans.length(); i++) {
                // Growth is shared out in proportion to each column's room between its current
                // width and its widest size. The divisor is positive because of the condition
                // above.
                int delta = growth * (maxWidth[i] - prefWidth[i]) / (overallHeight - overallWidth);
                tableWidth += delta;
                prefWidth[i] += delta;
            }
        } else {
            tableWidth = overallWidth;
        }

        if (boxWidth > overallHeight && minSize > overallWidth) {
            // some real room for expansion - give all to the fat
            int growth = boxWidth - overallHeight;
            for (i = 0; i < spans.length(); i++) {
                if (!fixedWidth[i]) {
                    // Integer division rounds each share down, so the widths can add up to
                    // slightly less than the growth.
                    int delta = prefHeight[i] * growth / minSize;
                    tableWidth += delta;
                    prefWidth[i] += delta;
                }
            }
        }

        // justify by stretching the table
        if (cssa.resolveFlag(52, true)
                && minSize > 0 && boxWidth > tableWidth) {
            // The leftover width is split evenly across columns. spans.length() is not zero here,
            // because minSize > 0 means at least one column exists.
            int padding = (boxWidth - tableWidth) / spans.length();
            for (i = 0; i < spans.length(); i++) {
                prefWidth[i] += padding;
                tableWidth += padding;
            }
        }

        outerWidth = tableWidth + left + right;

        leftMargin = cssa.resolveInt(41, dotsPerLine);
        rightMargin = cssa.resolveInt(39, dotsPerLine);

        // center the table
        if (!vscrollMargin && cssa.getValue(41) == 1001
                && cssa.getValue(39) == 1001) {
            // This centers the table by using the same leftover margin for the left and right
            // margins.
            rightMargin = (dotsPerLine - left - right - tableWidth) / 2;
            leftMargin = rightMargin;
            outerWidth += leftMargin + rightMargin;
        }

        // (3) Place and lay out the cells row by row
        int currentRow = 0, currentX = leftMargin, horizontalIdx = 0;
        int currentY = 0;
        LayoutBox current[] = new LayoutBox[spans.length()]; // box started in each column
        int[] offsets = new int[spans.length()]; // height of the finished rows of that box
        // From here on, spans holds the remaining row spans for the placement pass, starting
        // empty.
        for (i = 0; i < spans.length(); i++) {
            spans.setCharAt(i, (char)0);
        }

        resetChildren();

        // buffer for finished rows
        StringBuffer rows = new StringBuffer();

        for (int k = 0; k < childCount; k++) {
            LayoutBox box = (LayoutBox)items.elementAt(headerCount + k);
            prepareChild(box);

            // Finishing the previous rows (an empty row among them) fixes their heights before
            // this cell's y position is set from currentY.
            while (currentRow != cellY[k]) {
                // New row: finish the spans that end with the previous row
                int rowHeight = shiftSpans(current, spans, offsets);
                // Row heights are stored as chars, so each must fit in 16 bits.
                rows.append((char)rowHeight);
                currentY += rowHeight;
                currentX = leftMargin;

                ++currentRow;
                horizontalIdx = 0;
            }

            // Move across the row to the cell's column
            while (cellX[k] > horizontalIdx) {
                currentX += prefWidth[horizontalIdx];
                ++horizontalIdx;
            }

            current[horizontalIdx] = box;
            offsets[horizontalIdx] = 0;

            box.setX(left + currentX);
            box.setY(top + currentY);

            // width of the spanned columns
            int boxw = 0;
            for (i = 0; i < cellWidth[k]; i++) {
                boxw += prefWidth[horizontalIdx + i];
                spans.setCharAt(horizontalIdx + i, (char)cellHeight[k]);
            }
            currentX += boxw;

            // layout the cell
            box.layout(boxw, null, false);

            horizontalIdx += cellWidth[k];
        }

        // The last row has no following cell to close it, so it is finished here, and so is
        // each empty row box after it.
        rows.append((char)shiftSpans(current, spans, offsets));
        while (rows.length() < headerCount) {
            rows.append((char)shiftSpans(current, spans, offsets));
        }

        int pcy = 0;

        // Give the row boxes the bounds of their rows
        for (int pri = 0; pri < rows.length(); pri++) {
            int thisRowHeight = rows.charAt(pri);
            // Only the first headerCount rows have a row box, so any further rows are just added
            // to the total height.
            if (pri < headerCount) {
                LayoutBox rowBox = (LayoutBox)items.elementAt(pri);
                rowBox.contentX = 0;
                rowBox.contentY = 0;
                rowBox.outerWidth = tableWidth;
                rowBox.outerHeight = thisRowHeight;
                rowBox.setBounds(0, pcy, tableWidth, thisRowHeight);
                placeBox(rowBox, pri);
            }
            pcy += thisRowHeight;
        }

        outerHeight = top + pcy + bottom;
        setWidth(outerWidth);
        setHeight(outerHeight);
    }
}
