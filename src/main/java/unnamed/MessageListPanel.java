/*
 * Lists the notes attached to an Element's current steps as a scrolling page. setSource stores the
 * element and activates the screen, onEnter and onLayout rebuild the whole list from scratch, and
 * onExit drops the box and pane. Each qualifying widget gets an icon heading followed by its
 * records' text, paragraphs and links. Selecting a link opens its address through the host.
 */
package unnamed;

public final class MessageListPanel extends AbstractScreen {
   private static final String title = AppContext.getString(7);
   private static final TextPainter linkStyle = StyleFactory.createBold(false);
   private static final TextPainter headerStyle = StyleFactory.createBoldLarge();
   private static final TextPainter bodyStyle = StyleFactory.createRegular(false);
   private static final TextPainter nameFont = StyleFactory.createRegular(false);
   private Element source;
   private OutlinedBox renderer;
   private ScrollPane container;
   private MapController host;

   public MessageListPanel(NavigationController manager, MapController host) {
      super(manager, null);
      this.host = host;
   }

   private void buildItems() {
      // Builds only while active, so onLayout on a hidden screen does nothing; setSource depends
      // on activate setting the flag before onEnter runs.
      if (this.active) {
         boolean hasEntries = false;
         this.renderer = this.resources.createOutlinedBox(false, true);
         this.container = (ScrollPane)this.renderer.getContent();
         Base64.addText(this.container, title, headerStyle);
         Codec items = this.source.getCurrentStep();

         for(int index = 0; index < items.size(); ++index) {
            GameWidget widget = items.get(index);
            // Only mode-zero or mode-one widgets whose record has repeated field 17 produce a
            // group; the ids in that field index into the source's warnings.
            if (widget.isModeZero() || widget.isModeOne()) {
               ProtoMessage record = widget.item.record;
               if (record.hasField(17)) {
                  // A spacing of 4 separates groups, with none before the first.
                  if (!hasEntries) {
                     hasEntries = true;
                  } else {
                     Base64.addSpacing(this.container, 4);
                  }

                  String heading = CharFormatter.glyph(this.resources.iconMap.lookup(widget.item.getIconId()));
                  // The style is fitted to the glyph alone, before the label is appended.
                  TextPainter headingStyle = AppContext.fitText(nameFont, heading, 1, 1);
                  heading = new StringBuffer().append(heading).append(" ").append(widget.item.getLabel()).toString();
                  Base64.addText(this.container, heading, -16777216, headingStyle, true);

                  for(int entry = 0; entry < record.getRepeatedCount(17); ++entry) {
                     int recordId = record.getRepeatedInt(17, entry);
                     ProtoMessage detail = this.source.getWarningAt(recordId);
                     String text;
                     if (detail.hasField(1)) {
                        text = detail.getString(1);
                        Base64.addText(this.container, text, -5636096, bodyStyle);
                     }

                     if (detail.hasField(2)) {
                        text = detail.getString(2);
                        Base64.addParagraph(this.container, text);
                     }

                     if (detail.hasField(3)) {
                        text = detail.getString(3);
                        if (!StringUtil.isEmpty(text)) {
                           if (!text.toLowerCase().startsWith("http:") && !text.toLowerCase().startsWith("https:")) {
                              text = new StringBuffer().append("http://").append(text).toString();
                           }

                           String[] parts = BaseSearchPanel.split(text);
                           TruncatedLabel link = new TruncatedLabel(4, 0, this.getPanelSize(), linkStyle, parts[1], parts[0], 4);
                           link.focusable = true;
                           this.container.addItem(link);
                        }
                     }
                  }
               }
            }
         }

         this.container.selectFirstFocusable();
      }
   }

   public final int handleEvent(KeyStroke key) {
      // Code 8 returns 1 without reaching the box. Every other key also goes to the box, after
      // code 7 on a link has logged "cl" and opened its url.
      if (key.secondTo == 8) {
         return 1;
      } else {
         if (key.secondTo == 7) {
            Item selected = this.container.getDeepestSelected();
            if (selected instanceof TruncatedLabel) {
               RouteStepController.logEvent("cl");
               this.host.openUrl(((TruncatedLabel)selected).url);
            }
         }

         this.renderer.handleEvent(key);
         return 3;
      }
   }

   public final int handleInput(InputEvent event) {
      // A box result of -3 is replayed as key code 7, -2 maps to 3, and anything else maps to 4.
      switch (this.renderer.handleInput(event)) {
         case -3:
            return this.handleEvent(KeyStroke.ofCode(7));
         case -2:
            return 3;
         default:
            return 4;
      }
   }

   public final boolean tickFrame(boolean force) {
      return this.advanceTimer(this.renderer);
   }

   public final void paint(Canvas2 canvas) {
      this.renderer.render(canvas, 0, 0);
   }

   public final void setSource(Element source) {
      this.source = source;
      super.activate();
   }

   public final void onEnter() {
      this.buildItems();
   }

   public final void onLayout() {
      this.buildItems();
   }

   public final void onExit() {
      this.renderer = null;
      this.container = null;
   }

   public final Badge getSecondaryKind() {
      return !AppContext.isTouchDevice() ? FontCatalog.openCommand : null;
   }

   public final Badge getPrimaryKind() {
      return FontCatalog.backCommand;
   }

   private int getPanelSize() {
      return this.container.getScrollableWidth();
   }
}
