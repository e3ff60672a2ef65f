/*
 * Shows a selectable list of labels for a place and turns the user's pick into a category, an
 * expanded flag or a replacement title. build() fills the scroll pane with header texts and
 * labels: two fixed choices, any extra lines the place carries, then edit search and, outside lite
 * mode, user maps. handleEvent resets expanded and overrideName on each selection and then sets
 * fields by comparing the selected label's name. getTitle and getPrimaryKind read the state this
 * leaves behind.
 */
package unnamed;

public final class AuthRequest extends FormScreen {
  /**
   * These texts are matched with equals in handleEvent before the extra lines are, so an extra
   * line whose text equals one of them is handled as that fixed choice.
   */
  private static final String businessLabel = AppContext.getString(347);
  private static final String addressLabel = AppContext.getString(348);
  private static final String editSearchLabel = AppContext.getString(96);
  private static final String userMapsLabel = AppContext.getString(224);
  private String overrideName;
  public CharFormatter place;
  /**
   * Starts at 2 until a selection is made. Selections set 1, 0, 4 or 8, and choosing edit search
   * leaves the previous value in place.
   */
  public int category = 2;
  public boolean expanded = false;
  public byte phase = 0;

  public AuthRequest(NavigationController controller, CharFormatter place) {
    super(controller);
    this.place = place;
  }

  public final Badge getPrimaryKind() {
    // Phases 2 and 3 get the plain back command; every other phase gets back-cancel.
    return this.phase != 3 && this.phase != 2 ? FontCatalog.backCancelCommand : FontCatalog.backCommand;
  }

  public final String getTitle() {
    return this.overrideName == null ? this.place.name : this.overrideName;
  }

  public final void build() {
    this.layout = Forms.createLayout(true, true);
    this.menu = (ScrollPane) this.layout.getContent();
    Base64.addText(this.menu, AppContext.getString(241), this.normalText);
    String placeName = this.place.name;
    Base64.addText(this.menu, StringUtil.format(AppContext.getString(358), placeName), this.titleText);
    this.createLabel(businessLabel, 4);
    this.createLabel(addressLabel, 4);
    // Extra lines get their own header text and one label each, in the array's order.
    if (this.place.hasExtraLines()) {
      Base64.addText(this.menu, AppContext.getString(25), this.titleText);
      String[] lines = this.place.extraLines;

      for (int i = 0; i < lines.length; ++i) {
        this.createLabel(lines[i], 4);
      }
    }

    Base64.addText(this.menu, AppContext.getString(273), this.titleText);
    this.createLabel(editSearchLabel, 4);
    // In lite mode the user maps choice is left out, so category 4 cannot be picked.
    if (!AppContext.isLiteMode()) {
      this.createLabel(userMapsLabel, 4);
    }

    // Focus moves to the first focusable label and the pane scrolls to it, so the list opens with
    // a usable selection.
    this.menu.selectFirstFocusable();
    this.menu.ensureSelectedVisible();
  }

  public final int handleEvent(KeyStroke key) {
    // A key whose secondTo is 8 returns 2 without touching the menu or any field.
    if (key.secondTo == 8) {
      return 2;
    } else if (this.menu.handleKey(key) != -3) {
      return 3;
    } else {
      // The selected item must be a WrappedLabel; its name is kept in caption and drives the
      // branches below.
      this.caption = ((WrappedLabel) this.menu.getSelected()).getName();
      this.expanded = false;
      this.overrideName = null;
      if (this.caption.equals(businessLabel)) {
        this.category = 1;
      } else if (this.caption.equals(addressLabel)) {
        this.category = 0;
      } else if (this.caption.equals(editSearchLabel)) {
        this.expanded = true;
      } else if (this.caption.equals(userMapsLabel)) {
        this.category = 4;
      } else {
        // Anything that is not a fixed label is an extra line: its text becomes the title and the
        // category becomes 8.
        this.overrideName = this.caption;
        this.category = 8;
      }

      return 1;
    }
  }
}
