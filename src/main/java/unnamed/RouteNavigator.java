package unnamed;

/**
 * A navigable view over a set of pages, with a compass for the current page.
 */
public final class RouteNavigator extends ImageOps {
  
  /** The pages that can be navigated. */
  private Canvas2[] pages;
  private int currentPage, pendingPage;
  private String title, subtitle;
  /**
   * The value is masked to 16 bits when subtracting the viewing angle, so the angle wraps around.
   */
  private int heading;  // Rotation amount for compass (16-bit angle)
  private boolean hasRoute;  // Whether the compass is drawn

  private static int computeBearing(ItemList start, ItemList end) {
    int dx = end.x - start.x;
    int dy = end.y - start.y;
    // The argument order is dy then dx, as in atan2(y, x).
    return PathRasterizer.angleBetween(dy, dx);
  }

  /** Applies the pending page. */
  public void refreshState(CharFormatter body, boolean moved) {
    // Always switches to pendingPage; it must hold a valid index when this is called.
    updateHeading();
  }

  public String getTitle() {
    return title;
  }

  public boolean isNavigable() {
    return true;
  }
  
  public void drawHeading(Canvas2 g2d, int topX, int topY, int width, int height,
      boolean mirrored, int viewingAngle, boolean grayed) {
    if (screen != null && hasRoute) {
      int centerX = topX + width / 2;
      // Five sixths of the way down
      int centerY = topY + (height - (height / 6));
      // Making the compass relative to the viewing angle keeps it pointing the same way as the
      // view rotates.
      int compassRotation = (heading - viewingAngle) & 0xffff;
      int turns = PathRasterizer.subpixelIndex(
          compassRotation);
      CharFormatter.getInstance().drawBearing(g2d, centerX, centerY, turns, mirrored);
    }
  }

  public String getAdjacentId(boolean forward) {
    Canvas2 page = getAdjacentPage(forward);
    if (page != null && page.isNavigable()) {
      return page.label;
    } else {
      return null;
    }
  }

  public String getSubtitle() {
    return !titleOnly ? subtitle : null;
  }

  private Canvas2 getAdjacentPage(boolean forward) {
    int index = forward ? currentPage + 1 : currentPage - 1;
    return (index >= 0 && index < pages.length) ? pages[index] : null;
  }

  /** Moves to the pending page and sets the title, subtitle, and compass
   * angles for it. */
  private void updateHeading() {
    currentPage = pendingPage;
    // Set to -1 so that a second refresh before any navigation fails on the index, rather than
    // silently staying on the page.
    pendingPage = -1;
    Canvas2 page = pages[currentPage];
    title = StringUtil.formatText(StringUtil.normalize(page.title), true, true, false);
    subtitle = page.subtitle;
    ItemList bearingStart, bearingEnd, headingStart, headingEnd;
    // With a via point, the compass points from end to via; without one, no compass is drawn, but
    // the bearing still runs from start to end.
    if (page.startPoint != null) {
      if (page.viaPoint == null) {
        bearingStart = page.startPoint;
        bearingEnd = page.endPoint;
        headingStart = page.startPoint;
        headingEnd = page.endPoint;
        hasRoute = false;
      } else {
        bearingStart = page.startPoint;
        bearingEnd = page.endPoint;
        headingStart = page.endPoint;
        headingEnd = page.viaPoint;
        hasRoute = true;
      }
    } else if (page.viaPoint != null) {
      bearingStart = page.endPoint;
      bearingEnd = page.viaPoint;
      headingStart = page.endPoint;
      headingEnd = page.viaPoint;
      hasRoute = true;
    } else {
      hasRoute = false;
      // The bearing is reset here, while heading keeps its last value; it is unused because
      // hasRoute is false.
      bearing = 0;
      return;
    }
    bearing = computeBearing(bearingStart, bearingEnd);
    heading = computeBearing(headingStart, headingEnd);
  }

  /**
   * Moves to the adjacent page in the given direction and returns whether
   * the move was made.
   */
  public boolean navigate(boolean forward) {
    synchronized (lock) {
      Canvas2 page = getAdjacentPage(forward);
      if (page != null && !page.isNavigable()) {
        messageView.showMessage(AppContext.getString(428));
        return false;
      } else {
        int target = currentPage + (forward ? 1 : -1);
        // When the adjacent title does not match the title the screen expects, the move goes
        // through the superclass, and the page is applied later by refreshState. Otherwise the
        // page is switched at once.
        if (!screen.panoramaId.equals(getAdjacentId(forward))) {
          boolean valid = super.navigate(forward);
          if (valid) {
            pendingPage = target;
          }
          return valid;
        }
        pendingPage = target;
        updateHeading();
        return true;
      }
    }
  }

  /** Sets the list of pages associated with this navigation feature. */
  public void setPages(int page, Canvas2[] pages) {
    // The index is checked before the lock is taken, so an invalid page throws without changing
    // any state.
    Canvas2 shown = pages[page];
    synchronized (lock) {
      currentPage = page;
      pendingPage = page;
      this.pages = pages;
      sendMessage(new ServerMessage(this, shown.label));
    }
  }
  
  public RouteNavigator(GameScreen myScreen, int id) {
    super(myScreen, id);
  }
}
