/*
 * Keeps an ordered, growable array of child nodes; painting and bounds both walk the children in
 * index order and recurse into each one. addChild inserts at a position or appends, growing the
 * array when it is full and setting the child's parent to this container. getChildBounds rebuilds
 * the childBounds field each call.
 */
package unnamed;

public class WidgetContainer extends Unused {

  /**
   * Number of used slots in children; every loop stops at count, so slots past it are ignored.
   */
  public int count;
  public Unused[] children = new Unused[4];

  public WidgetContainer() {
  }

  public WidgetContainer(boolean flag) {
    this();
    layoutMode = 2;
    borderColor = new Unused(-16777216);
    backColor = Unused.DEFAULT_PAINT;
    paddingX = 256;
    weightX = 1;
    weightY = 1;
    maxHeight = 1024;
    NamedRegistry.lookup("Helvetica");
    shape = new Polygon(false, false, false, false);
  }

  public void paintChildren(Unused owner) {
    // Children are painted only when the container is visible and has at least one child.
    if (count != 0 && visible) {
      for (int i = 0; i < count; i++) {
        Unused child = children[i];
        if (child != null) {
          child.paintChildren(owner);
        }
      }
      if (0 != 0) {
        clipShape = new Polygon(false, false, false, false);
        childBounds = getChildBounds();
        if (childBounds != null && !childBounds.isEmpty()) {
          Polygon polygon = Polygon.fromRect(childBounds.weightY << 8,
              childBounds.maxHeight << 8, childBounds.layoutMode << 8,
              childBounds.weightX << 8);
          PathRasterizer rasterizer = owner.rasterizer;
          boolean supersampling;
          if (0 != 0) {
            supersampling = true;
          } else {
            supersampling = opaque;
          }
          rasterizer.supersampling = supersampling;
          rasterizer.clipBounds = owner.bounds;
          Unused strokePaint = new Unused(-1543503617);
          rasterizer.transform = clipShape;
          rasterizer.viewport = childBounds;
          rasterizer.edgeCount = 2;
          rasterizer.fillPaint = Unused.DEFAULT_PAINT;
          rasterizer.strokePaint = strokePaint;
          rasterizer.strokeWidth = 512;
          rasterizer.drawPath(polygon);
        }
      }
    }
  }

  // An index of -1 appends the child at the end.
  public final void addChild(Unused child, int index) {
    // Index must be -1 or between 0 and count; anything else, such as 5 when count is 3, adds
    // nothing.
    if (index <= count && (index >= 0 || index == -1)) {
      // A full array doubles, so capacity 4 becomes 8, with the existing entries copied across.
      if (count == children.length) {
        Unused[] newChildren = new Unused[count * 2];
        System.arraycopy(children, 0, newChildren, 0, count);
        children = newChildren;
      }
      if (index != -1 && index != count) {
        // Shifts the tail right by one slot: with count 3 and index 1, slots 1..2 move to 2..3
        // before the child goes into slot 1.
        System.arraycopy(children, index, children, index + 1, count - index);
        children[index] = child;
        count++;
      } else {
        children[count++] = child;
      }
      child.parent = this;
    }
  }

  public final Unused getChildBounds() {
    // A fresh empty bounds replaces the old field, then each non-null child's recursive bounds is
    // merged into it.
    childBounds = new Unused(false, false, false, false);
    for (int i = 0; i < count; i++) {
      Unused child = children[i];
      if (child != null) {
        Unused childPart = child.getChildBounds();
        if (childPart != null) {
          childBounds.include(childPart);
        }
      }
    }
    return childBounds;
  }
}
