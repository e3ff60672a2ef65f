/*
 * Shows a horizontal strip of tabs with the selected tab's content below it, and keeps the
 * selection, the strip's scroll position and its edge arrows in step. Each selection change, from
 * setSelectedIndex, a key stroke or a touch, runs recalculateLayout. That method swaps in the
 * selected item's spec as the only child, picks a pixel offset that centres the selected tab or
 * shows the strip's end, and picks which edge arrows to show. notifyChildren then passes the
 * fixed-point scrollOffset through LayoutBox.approach with the elapsed time and repaints, until it
 * equals that offset. draw, handleTouchEvent and recalculateLayout lay tabs out alike: widths from
 * getItemWidth with a 4-pixel gap between them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemListPanel extends OutlinedBox {
  private static final int[] normalEdgeColors =
      { 0xff2a4568, 0x999c9f, 0x999c9f, 0x999c9f };
  private static final int[] focusEdgeColors
      = { 0xff2a4568, 0x025ec6, 0x025ec6, 0x025ec6 };
  /**
   * Three-by-three pixel masks for a tab's top-left corner, mirrored for the top-right; entries of
   * 0xffffff are skipped when drawing, so only the other entries are painted.
   */
  private static final int[][] selectedCornerColors = {
      { 0xffffff, 0xffffff, 0xffffff },
      { 0xffffff, 0xffffff, defaultOutlineColors[0] },
      { 0xffffff, defaultOutlineColors[0], defaultOutlineColors[1] },
  };
  private static final int[][] normalCornerColors = {
      { 0xffffff, 0xffffff, 0xffffff },
      { 0xffffff, 0xffffff, normalEdgeColors[0] },
      { 0xffffff, normalEdgeColors[0], normalEdgeColors[1] },
  };
  private static final int[][] focusCornerColors = {
      { 0xffffff, 0xffffff, 0xffffff },
      { 0xffffff, 0xffffff, focusEdgeColors[0] },
      { 0xffffff, focusEdgeColors[0], focusEdgeColors[1] },
  };
  
  /**
   * Font height plus the outline depth on both sides; also the height of the touchable tab row.
   */
  private final int rowHeight; 
  /**
   * Four less than rowHeight; sets the size of the edge arrow frames and of their touch zones.
   */
  private final int arrowSize;
  public final TextPainter textPainter;
  private boolean showArrows;
  // 0: next button only, 1: previous button only, 2: both, 3: none
  private int arrowMode;
  private int scrollOffset = 0;  // Fixed-point
  /**
   * Pixel offset of the strip, zero or negative, that scrollOffset is moved toward; only
   * recalculateLayout sets it.
   */
  private int targetOffset = 0;
  public int selectedIndex;
  /**
   * Tab under a moving touch, drawn in the focus colours; -1 for none.
   */
  private int hoverIndex = -1;
  private Vector items;

  public Item getSelectedItem() {
    // Throws if selectedIndex is outside items, as with an empty list.
    return ((GameWidget) items.elementAt(selectedIndex)).spec;
  }

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
    // Needs items set and the index in range, since the layout reads the selected element.
    recalculateLayout();
  }
  
  /**
   * Deselects the deepest selected item of the new content, or the content itself when nothing
   * inside it is selected.
   */
  private void notifySelectionChanged() {
    Item container = getContent();
    if (container != null) {
      Item selected = container.getDeepestSelected();
      if (selected != null) {
        selected.deselect();
      } else {
        container.deselect();
      }
    }
  }

  public void notifyChildren(int advanceMs) {
    super.notifyChildren(advanceMs);
    int oldScrollOffset = scrollOffset;
    // targetOffset is in pixels, so it is converted to the fixed-point scale before comparing;
    // once the two are equal no further repaint happens here.
    int newScrollOffset = LayoutBox.toFixed(targetOffset);
    if (oldScrollOffset != newScrollOffset) {
      scrollOffset = LayoutBox.approach(scrollOffset, newScrollOffset, advanceMs);
      updateOffset();
    }
  }

  public Item getContent() {
    return (getChildCount() > 0) ? getChild(0) : null;
  }

  /**
   * True places the frame at the strip's right edge, false at its left edge x.
   */
  private void drawCellAt(Canvas2 canvas, int x, int y, boolean hideLeftArrow) {
    if (hideLeftArrow) {
      int whiteLength = 2;
      drawFrame(canvas, x + width - arrowSize / 2 - whiteLength - 2, y,
          hideLeftArrow);
    } else {
      drawFrame(canvas, x, y, hideLeftArrow);
    }
  }

  public int findAt(InputEvent event, int rawX, int rawY) {
    // Cleared before each hit test, so a hover highlight lasts only while handleTouchEvent keeps
    // setting it.
    hoverIndex = -1;
    return super.findAt(event, rawX, rawY);
  }

  public int findChildForEvent(KeyStroke event) {
    int result = super.findChildForEvent(event);
    // Only when no child takes the stroke do the previous and next keys move the selection; at
    // either end the index stays, but the stroke still counts as handled (-2).
    if (result == -1) {
      switch (event.secondTo) {
        case 3:  // Previous item
          if (selectedIndex > 0) {
            --selectedIndex;
            recalculateLayout();
            notifySelectionChanged();
          }
          return -2;
        case 4:  // Next item
          if (selectedIndex < items.size() - 1) {
            ++selectedIndex;
            recalculateLayout();
            notifySelectionChanged();
          }
          return -2;
      }
    } else {
      return result;
    }
    return -1;
  }
  
  public Vector getItems() {
    // Copies the references into a new Vector, so changes to the returned list do not reach the
    // panel; setItems copies on the way in too.
    Vector clone = new Vector();
    Enumeration enume = items.elements();
    while (enume.hasMoreElements()) {
      clone.addElement(enume.nextElement());
    }
    return clone;
  }
  
  public void setItems(Vector items) {
    Vector clone = new Vector();
    Enumeration enume = items.elements();
    while (enume.hasMoreElements()) {
      clone.addElement(enume.nextElement());
    }
    // Does not lay out again; call setSelectedIndex afterwards so the content and offset match the
    // new list.
    this.items = clone;
  }

  public int getPreferredHeight() {
    return 750;
  }

  public int handleTouchEvent(InputEvent event, int eventX, int eventY) {
    // Touches below the tab row return -1 here.
    if (eventY < rowHeight) {
      if (event.isSubkindOneOrTwo()) {
        // The left zone is the previous arrow frame, live in modes 1 and 2; the right zone, live
        // in modes 0 and 2, is the next frame. At the first or last item the arrow does nothing
        // and the touch falls through to the hover check below.
        if ((arrowMode == 1 || arrowMode == 2) && eventX < 4 + arrowSize / 2) {
          if (selectedIndex > 0) {
            --selectedIndex;
            recalculateLayout();
            notifySelectionChanged();
            return -2;
          }
        } else if ((arrowMode == 0 || arrowMode == 2) && eventX > width 
                                                           - arrowSize / 2 - 2 - 2) {
          if (selectedIndex < items.size() - 1) {
            ++selectedIndex;
            recalculateLayout();
            notifySelectionChanged();
            return -2;
          }
        } else {
          // Walks tabs from the scrolled start; each tab owns its width plus the 4-pixel gap after
          // it, so a touch in a gap picks the tab to its left. A touch past the last tab chooses
          // nothing.
          int x = LayoutBox.fromFixed(scrollOffset);
          for (int i = 0; i < items.size(); i++) {
            int itemWidth = getItemWidth(i);
            x += itemWidth + 4;
            if (eventX <= x) {
              int itemIndex = i;
              if (itemIndex != selectedIndex) {
                selectedIndex = itemIndex;
                recalculateLayout();
                notifySelectionChanged();
              }
              return -2;
            }
          }
        }
      }
      // A touch that is neither a tap nor a drag release only marks the tab under it for the hover
      // colours.
      if (!event.isDragRelease() && !event.isTap()) {
        int x = LayoutBox.fromFixed(scrollOffset);
        for (int i = 0; i < items.size(); i++) {
          int itemWidth = getItemWidth(i);
          x += itemWidth + 4;
          if (eventX <= x) {
            hoverIndex = i;
            return -2;
          }
        }
      }
    }
    return -1;
  }

  public int getOffsetY() {
    return maxColorIndex + rowHeight;
  }

  public int getHeaderHeight() {
    // The panel less the tab row and the outline at top and bottom; used as the content child's
    // bounds.
    return height - maxColorIndex * 2 - rowHeight;
  }

  private void recalculateLayout() {
    final int margin = 4;
    Item selected = ((GameWidget)items.elementAt(selectedIndex)).spec;
    // The old content is removed and the selected spec added, leaving one child, the one
    // getContent returns.
    resetLayout();
    int left = 0;
    int right = 0;
    scrollTo(selected);
    // left ends at the selected tab's start and right at the strip's total width; the trailing gap
    // is removed next.
    for (int i = 0; i < items.size(); i++) {
      if (i < selectedIndex) {
        left += margin + getItemWidth(i);
      }
      right += margin + getItemWidth(i);
    }
    right -= margin;
    // Centre of the selected tab. With widths 50, 60, 70 and index 1, left is 54, right is 188 and
    // this is 84.
    int selectedPos = (left + (left + getItemWidth(selectedIndex))) / 2;
    // A strip narrower than the panel needs no scrolling and shows no edge arrows (mode 3).
    if (right < width) {
      arrowMode = 3;
      targetOffset = 0;
    } else {
      int target;
      if (selectedPos + width / 2 < right) {  // Center the selected item
        // Continuing the example with a 100-pixel panel: 84 + 50 < 188, so target is 34 and, being
        // nonzero, both arrows show. With index 2 instead, 153 + 50 >= 188, so target is 188 - 100
        // = 88 and only the previous arrow shows.
        target = Math.max(0, selectedPos - width / 2);
        arrowMode = (target != 0) ? 2 : 0;
      } else {  // Scroll to the end
        arrowMode = 1;  // Previous button only
        target = right - width;
      }
      // target lies in [0, right), so some tab span always contains it and targetOffset becomes
      // its negation, -34 in the example.
      int position = 0;
      for (int i = 0; i < items.size(); i++) {
        int itemWidth = getItemWidth(i);
        if (target >= position && target < position + itemWidth + margin) {
          targetOffset = -target;
          break;
        }
        position += itemWidth + margin;
      }
    }
    updateOffset();
  }

  public ItemListPanel(int x, int y, int width, int height,
      TextPainter textPainter, boolean showArrows) {
    super(x, y, width, height);
    this.textPainter = textPainter;
    this.rowHeight = textPainter.getFontHeight() + maxColorIndex * 2;
    this.arrowSize = rowHeight - 4;
    this.items = new Vector();
    this.showArrows = showArrows;
  }

  private void drawArrow(Canvas2 canvas, int x, int y, int width,
      boolean rightArrow) {
    int shaftHeight = 3;
    int offset = 2;
    int margin = offset;
    canvas.setColor(0xff000000);
    // The tip sits just inside the tab's outline; lines grow by 2 pixels moving inward, so the
    // arrow points outward from the tab.
    int x2 = rightArrow ? x + width - maxColorIndex - margin
                        : x + maxColorIndex + margin;
    int arrowHeight = this.textPainter.getFontHeight();
    y -= (arrowHeight / 2) + maxColorIndex;
    for (int i = 0; i < shaftHeight; i++) {
      int horizontalOffset = rightArrow ? -i : i;
      canvas.drawLine(x2 + horizontalOffset, y + i, x2 + horizontalOffset, y - i);
    }
  }

  private int getItemWidth(int index) {
    // Label width plus the outline on both sides, 4 pixels of padding, and 8 more when per-tab
    // arrows are shown.
    return ((GameWidget)items.elementAt(index)).getLabelIndex()
           + maxColorIndex * 2 + 4 + (showArrows ? 8 : 0);
  }

  private void drawFrame(Canvas2 g, int x, int y, boolean left) {
    g.setColor(0xffffffff);
    g.fillRect(x, y, arrowSize / 2 + 4, arrowSize + 4);
    g.setColor(0xff000000);
    g.drawRect(x, y, arrowSize / 2 + 4, arrowSize + 4);
    g.setColor(outlineColors[1]);
    g.drawRect(x + 1, y + 1, arrowSize / 2 + 4 - 2, arrowSize + 4 - 2);
    g.setColor(0xff2a4568);
    // Lines grow by 2 pixels each step about the frame's middle; with left true they grow leftward
    // from the right side, so the triangle points right, otherwise it points left.
    for (int i = 0; i < arrowSize / 2 - 1; i++) {
      int horizontalOffset = left ? -i : i;
      int cellLeft = left ? x + 2 + arrowSize / 2 : x + 2;
      g.drawLine(cellLeft + horizontalOffset,
          y + 2 + (arrowSize / 2) + i,
          cellLeft + horizontalOffset,
          y + 2 + (arrowSize / 2) - i);
    }
  }

  public void draw(Canvas2 canvas, int x, int y) {
    int clipX = canvas.getClipX();
    int clipY = canvas.getClipY();
    int clipWidth = canvas.getClipWidth();
    int clipHeight = canvas.getClipHeight();
    canvas.setClip(x, y, width + 1, height + 1);
    // Content area below the tab row, filled with the innermost outline colour and then framed
    // ring by ring.
    canvas.setColor(outlineColors[maxColorIndex]);
    canvas.fillRect(x, y + rowHeight, width, height - rowHeight);
    for (int i = 0; i < maxColorIndex; i++) {
      canvas.setColor(outlineColors[i]);
      canvas.drawRect(x + i, y + i + rowHeight, width - i * 2,
          height - rowHeight - i * 2);
    }

    // Tabs start at the animated offset and advance by width plus 4, the same spacing the layout
    // and hit tests use.
    int cursorX = x + LayoutBox.fromFixed(scrollOffset);
    for (int i = 0; i < items.size(); i++) {
      int itemWidth = getItemWidth(i);
      int[][] cornerColors;
      int[] edgeColors;
      if (i != selectedIndex) {
        if (i == hoverIndex) {
          canvas.setColor(0x025ec6);
          cornerColors = focusCornerColors;
          edgeColors = focusEdgeColors;
        } else {
          canvas.setColor(0x999c9f);
          cornerColors = normalCornerColors;
          edgeColors = normalEdgeColors;
        }
      } else {
        canvas.setColor(0xffffffff);
        cornerColors = selectedCornerColors;
        edgeColors = outlineColors;
      }
      canvas.fillRect(cursorX, y + maxColorIndex, itemWidth, rowHeight - maxColorIndex);
      if (i == selectedIndex) {
        LayoutBox.fillGradientRows(canvas, 0x999c9f, 0xffffffff,
            cursorX + maxColorIndex, y,
            itemWidth - maxColorIndex * 2, rowHeight / 2);
      } else {
        canvas.fillRect(cursorX + maxColorIndex, y,
            itemWidth - maxColorIndex * 2, rowHeight);
      }
      // outlineColors is swapped for the tab's edge colours so index j yields its j-th edge ring,
      // then restored after the tab.
      int[] oldColors = outlineColors;
      setOutlineColors(edgeColors);
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          int color = cornerColors[j][k];
          // Each painted corner pixel is mirrored to the tab's right corner.
          if (color != 0xffffff) {
            canvas.setColor(color);
            canvas.fillRect(cursorX + k, y + j, 1, 1);
            canvas.fillRect(cursorX + itemWidth - k, y + j, 1, 1);
          }
        }
        canvas.setColor(outlineColors[j]);
        // The selected tab's sides run 3 - j pixels short, deeper than other tabs, which stop 4
        // short.
        int sideDepth = (i == selectedIndex) ? 3 - j : 4;
        canvas.drawLine(cursorX + j, y + maxColorIndex, cursorX + j,
            y + maxColorIndex + rowHeight - sideDepth);
        canvas.drawLine(cursorX + maxColorIndex, y + j,
            cursorX + itemWidth - maxColorIndex, y + j);
        canvas.drawLine(cursorX + itemWidth - j, y + maxColorIndex,
            cursorX + itemWidth - j, y + maxColorIndex + rowHeight
                                     - sideDepth);
      }
      if (i == selectedIndex) {
        // White over the content's top border below the selected tab joins the tab and content
        // into one shape.
        canvas.setColor(0xffffffff);
        canvas.fillRect(cursorX + maxColorIndex, y + rowHeight,
            itemWidth - maxColorIndex * 2 + 1,
            maxColorIndex);
      }
      setOutlineColors(oldColors);
      int highlightColor = (i != selectedIndex) ? 0xa9bac2 : 0xd4f2ff;
      canvas.setColor(highlightColor);
      canvas.fillRect(cursorX + maxColorIndex, y + 1,
          itemWidth - maxColorIndex * 2, 1);
      textPainter.setColor((i != selectedIndex) ? 0xffededed : 0xff000000);
      // Centres the label within the tab.
      int labelX = cursorX + (itemWidth
                              - ((GameWidget)items.elementAt(i)).getLabelIndex()) / 2;
      canvas.setFont(textPainter);
      
      // draw the header content.
      ((GameWidget)items.elementAt(i)).draw(canvas, labelX, y + 4);
      if (showArrows) {
        // Per-tab arrows appear only on the selected tab and only toward a neighbour that exists.
        if (i > 0 && i == selectedIndex) {
          drawArrow(canvas, cursorX, y + rowHeight, itemWidth, false);
        }
        if (i + 1 < items.size() && i == selectedIndex) {
          drawArrow(canvas, cursorX, y + rowHeight, itemWidth, true);
        }
      }
      cursorX += itemWidth + 4;
    }
    // Edge arrow frames follow the mode chosen by recalculateLayout; mode 3 draws none.
    switch (arrowMode) {
      case 0:
        drawCellAt(canvas, x, y, true);
        break;
      case 1:
        drawCellAt(canvas, x, y, false);
        break;
      case 2:
        drawCellAt(canvas, x, y, true);
        drawCellAt(canvas, x, y, false);
        break;
    }
    canvas.restoreClip(clipX, clipY, clipWidth, clipHeight);
    super.draw(canvas, x, y);
  }

  /** The outline colours of the panel (a highlighted result uses its own). */
  public void setStyle(int[] colors) {
    setOutlineColors(colors);
  }

  public Vector getTabs() {
    return getItems();
  }

  public Object getCurrentColumn() {
    return getContent();
  }

  public Item getScrollPane() {
    return getContent();
  }

  /** Takes the shown column out before another one is put in. */
  private void resetLayout() {
    removeAll();
  }

  /** Shows column as the content, filling the area under the tab row. */
  private void scrollTo(Item column) {
    column.setBounds(0, 0, getInnerWidth(), getHeaderHeight());
    addChild(column);
    setSelected(column);
  }

  /** The tab strip moved: repaint it. */
  private void updateOffset() {
    repaint();
  }
}
