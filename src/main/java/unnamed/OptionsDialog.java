/*
 * A form screen that first sends a request and waits, then lets the user pick one of ten options
 * and fill in name, address and domain before sending them all. Mode 0 shows a waiting text, mode
 * 1 the form menu and mode 2 the option list; build recreates both panes for the current mode.
 * Replies arrive in onRequestFinished or onRequestFailed and decide whether the screen closes,
 * shows the form or focuses a field. finished makes the next paint close the screen, and ready
 * lets tickFrame report a change after each command or reply.
 */
package unnamed;

public final class OptionsDialog extends FormScreen implements CommandHandler {
   private final NetworkSender networkSender;
   /**
    * Parallel to optionValues: the label at index i is sent with optionValues[i]; the last entry's
    * value is 0.
    */
   private final String[] optionLabels;
   private final int[] optionValues;
   private final Canvas2 nameInput;
   private final Canvas2 addressInput;
   private final Canvas2 domainInput;
   /**
    * Index into both option arrays, or -1 when nothing is chosen.
    */
   private int selectedIndex;
   private String name;
   private String address;
   private String domain;
   /**
    * While true, paint closes the screen and handleEvent returns 1.
    */
   private boolean finished = true;
   /**
    * Set after each command or reply and cleared by paint; tickFrame reports true only while it is
    * set.
    */
   private boolean ready;
   /**
    * Non-null while a request is outstanding; the callbacks ignore any request not equal to it.
    */
   private TaskQueue pendingRequest;
   private int mode;
   private WrappedLabel[] optionItems;
   private Region optionList;
   private WrappedLabel optionChoice;
   private WrappedLabel nameItem;
   private WrappedLabel addressItem;
   private WrappedLabel domainItem;
   private TextButton saveButton;
   /**
    * Image from the last reply that carried a result, shown in optionList.
    */
   private ImageWrapper selection;
   /**
    * Status text from the last reply that carried a result, sent back with the save request.
    */
   private String statusText;
   public ScrollPane content;

   public OptionsDialog(NavigationController controller, NetworkSender sender, AppContext context) {
      super(controller);
      this.networkSender = sender;
      this.selectedIndex = -1;
      // Each field offers ok and cancel commands handled by onCommand, where only ok stores text.
      this.nameInput = context.createField(this, "", FontCatalog.okCommand, FontCatalog.cancelCommand);
      this.domainInput = context.createField(this, "", FontCatalog.okCommand, FontCatalog.cancelCommand);
      this.domainInput.setInputMode(2);
      this.addressInput = context.createField(this, "", FontCatalog.okCommand, FontCatalog.cancelCommand);
      this.addressInput.setInputMode(1);
      this.optionLabels = new String[10];
      this.optionValues = new int[10];
      this.optionLabels[0] = AppContext.getString(18);
      this.optionValues[0] = 1;
      this.optionLabels[1] = AppContext.getString(19);
      this.optionValues[1] = 2;
      this.optionLabels[2] = AppContext.getString(318);
      this.optionValues[2] = 3;
      this.optionLabels[3] = AppContext.getString(319);
      this.optionValues[3] = 4;
      this.optionLabels[4] = AppContext.getString(317);
      this.optionValues[4] = 5;
      this.optionLabels[5] = AppContext.getString(269);
      this.optionValues[5] = 6;
      this.optionLabels[6] = AppContext.getString(359);
      this.optionValues[6] = 7;
      this.optionLabels[7] = AppContext.getString(100);
      this.optionValues[7] = 8;
      this.optionLabels[8] = AppContext.getString(214);
      this.optionValues[8] = 9;
      this.optionLabels[9] = AppContext.getString(274);
      this.optionValues[9] = 0;
   }

   public final boolean canGoBackNow() {
      return true;
   }

   public final Badge getSecondaryKind() {
      return null;
   }

   private WrappedLabel createEntry(ScrollPane pane, String text) {
      return FormBuilder.addEntry(pane, text, false, this.resources.labelColor);
   }

   private static String normalizeInput(String text, boolean convertKana) {
      // Null becomes the empty string; kana conversion runs only when asked for and the language
      // is Japanese, and before normalization.
      if(text != null) {
         if(convertKana && "ja".equals(AppContext.getLanguage())) {
            text = Listener.convertKana(text);
         }

         text = StringUtil.normalize(text, true, true, false);
      } else {
         text = "";
      }

      return text;
   }

   public final Badge getPrimaryKind() {
      return this.mode == 2?FontCatalog.backCommand:FontCatalog.backCancelCommand;
   }

   public final boolean tickFrame(boolean force) {
      boolean result;
      // Reports a change only when the superclass does and ready is set.
      if(result = super.tickFrame(force)) {
         if(!this.ready) {
            result = false;
         } else {
            result = true;
         }
      }

      return result;
   }

   private boolean isComplete() {
      // Saving needs a chosen option and a non-empty name, address and domain.
      if(this.selectedIndex >= 0 && !StringUtil.isEmpty(this.name) && !StringUtil.isEmpty(this.address) && !StringUtil.isEmpty(this.domain)) {
         return true;
      }

      return false;
   }

   private boolean isPending() {
      if(this.pendingRequest == null) {
         return false;
      }

      return true;
   }

   public final void onLayout() {
      this.build();
   }

   public final void onExit() {
      // Drops every view reference; build creates them again.
      this.layout = null;
      this.menu = null;
      this.content = null;
      this.optionItems = null;
      this.optionList = null;
      this.optionChoice = null;
      this.nameItem = null;
      this.addressItem = null;
      this.domainItem = null;
      this.saveButton = null;
      this.selection = null;
   }

   public final void onEnter() {
      // Resets all input, sends the initial request and builds mode 0, which shows only the
      // waiting text.
      this.mode = 0;
      this.finished = false;
      this.ready = false;
      this.pendingRequest = null;
      this.domain = null;
      this.selection = null;
      this.selectedIndex = -1;
      this.name = null;
      this.address = null;
      this.pendingRequest = TaskQueue.create(this);
      NetworkSender.getInstance().submit(this.pendingRequest);
      this.build();
   }

   private void setItemsEnabled(boolean enabled) {
      this.optionChoice.enabled = enabled;
      this.nameItem.enabled = enabled;
      this.addressItem.enabled = enabled;
      this.domainItem.enabled = enabled;
      this.saveButton.highlighted = enabled;
      boolean canSave = false;
      // The save button is highlighted only when items are enabled, every field is complete and no
      // request is pending.
      if(enabled) {
         if(this.isComplete()) {
            if(!this.isPending()) {
               canSave = true;
            }
         }
      }

      this.saveButton.highlighted = canSave;
   }

   private void setMode(int mode) {
      this.mode = mode;
      // Mode 1 shows the menu pane; mode 2 shows the list and activates the entry of the current
      // choice. Other modes only store the value.
      switch(this.mode) {
      case 1:
         this.layout.showPane(this.menu);
         return;
      case 2:
         this.layout.showPane(this.content);
         if(this.selectedIndex >= 0) {
            this.optionItems[this.selectedIndex].activate();
            return;
         }
      default:
      }
   }

   /**
    * Leaves the form for the screen below it.
    */
   private void close() {
      this.deactivate();
   }

   public final void paint(Canvas2 canvas) {
      // Callbacks only set finished; the screen is closed here on the next paint.
      if(this.finished) {
         this.close();
      } else {
         // Clearing ready here limits tickFrame to one report per change.
         this.ready = false;
         this.layout.draw(canvas, 0, 0);
      }
   }

   private static void openInput(Canvas2 input, String value) {
      // A null or empty value is loaded as an empty string before the field is restored.
      if(StringUtil.isEmpty(value)) {
         input.drawString("");
      } else {
         input.drawString(value);
      }

      input.restore();
   }

   public final int handleInput(InputEvent event) {
      // Pane results -4 and -3 become a code-7 key stroke through handleEvent; -2 becomes 3 and
      // anything else 4.
      switch(this.layout.handleInput(event)) {
      case -4:
      case -3:
         return this.handleEvent(KeyStroke.ofCode(7));
      case -2:
         return 3;
      default:
         return 4;
      }
   }

   public final void onCommand(Badge kind, Object value) {
      // Only ok stores input, and the focused menu entry decides which field's text is read.
      // Address and domain get kana conversion, the name does not.
      if(kind == FontCatalog.okCommand) {
         WrappedLabel focused;
         if((focused = (WrappedLabel)this.menu.getFocused()) != this.nameItem) {
            if(focused != this.addressItem) {
               if(focused == this.domainItem) {
                  this.domain = normalizeInput(this.domainInput.getText(), true);
               }
            } else {
               this.address = normalizeInput(this.addressInput.getText(), true);
            }
         } else {
            this.name = normalizeInput(this.nameInput.getText(), false);
         }

         this.updateFields();
         this.ready = true;
      }
   }

   public final void onRequestFinished(TaskQueue request) {
      // Replies to any other request are ignored.
      if(request.equals(this.pendingRequest)) {
         this.pendingRequest = null;
         // A reply with its flag set skips to the path below, which shows message 375 and closes
         // the screen.
         if(!request.hasFlag()) {
            Item focusTarget = null;
            boolean hasResult = false;
            int status = request.getLength();
            int detail = request.getDuration();
            // Status 0 closes; 1 shows the form and keeps the reply's image and text; 2 closes for
            // detail 0 or 1, or for detail 2 keeps the form and focuses the address; 3 clears the
            // domain, focuses it and keeps the reply's data.
            switch(status) {
            case 0:
               this.finished = true;
               break;
            case 1:
               hasResult = true;
               this.mode = 1;
               // build runs after mode becomes 1, so the form entries exist before updateFields
               // below.
               this.build();
               break;
            case 2:
               switch(detail) {
               case 0:
                  this.finished = true;
                  this.networkSender.showMessage(AppContext.getString(435), 2);
                  break;
               case 1:
                  this.finished = true;
                  break;
               case 2:
                  focusTarget = this.addressItem;
                  this.networkSender.showMessage(AppContext.getString(86), 2);
                  break;
               default:
                  focusTarget = null;
               }
               break;
            case 3:
               focusTarget = this.domainItem;
               hasResult = true;
               this.domain = null;
               this.networkSender.showMessage(AppContext.getString(296), 2);
            }

            if(hasResult) {
               this.selection = request.decodeImage();
               this.statusText = request.getStatusText();
            }

            // Fields are refreshed and focus is moved only while the screen stays open; status 3,
            // for example, refreshes with the domain placeholder and activates the domain entry.
            if(!this.finished) {
               this.updateFields();
               if(focusTarget != null) {
                  focusTarget.activate();
               }
            }

            this.ready = true;
            return;
         }

         this.networkSender.showMessage(AppContext.getString(375), 0);
         this.finished = true;
      }

   }

   /** A request that got no reply (the network error shows): the form can be sent again. */
   public final void onRequestFailed(TaskQueue request) {
      if(request.equals(this.pendingRequest)) {
         this.pendingRequest = null;
         // In mode 0 build creates no form entries, so updateFields is skipped.
         if(this.mode != 0) {
            this.updateFields();
         }

         this.ready = true;
      }

   }

   private void updateFields() {
      // Each entry shows its value, or a placeholder string when empty; the option entry shows the
      // chosen label or string 478.
      this.optionChoice.onNameChanged(this.selectedIndex >= 0?this.optionLabels[this.selectedIndex]:AppContext.getString(478));
      WrappedLabel nameLabel = this.nameItem;
      String nameText;
      if(!StringUtil.isEmpty(this.name)) {
         nameText = this.name;
      } else {
         nameText = AppContext.getString(55);
      }

      nameLabel.onNameChanged(nameText);
      WrappedLabel entry = this.addressItem;
      String text;
      if(StringUtil.isEmpty(this.address)) {
         text = AppContext.getString(85);
      } else {
         text = this.address;
      }

      entry.onNameChanged(text);
      entry = this.domainItem;
      if(StringUtil.isEmpty(this.domain)) {
         text = AppContext.getString(24);
      } else {
         text = this.domain;
      }

      entry.onNameChanged(text);
      // The region shows the reply image and takes the image's size when one is present.
      this.optionList.setImage(this.selection);
      if(this.selection != null) {
         this.optionList.setSize(this.selection.getWidth(), this.selection.getHeight());
      }

      // Items stay disabled while a request is pending.
      this.setItemsEnabled(!this.isPending());
   }

   public final void build() {
      // The layout is recreated on every call, replacing the earlier panes.
      this.layout = this.resources.createLayout(false, false);
      this.menu = (ScrollPane)this.layout.getContent();
      ScrollPane pane = this.menu;
      FormBuilder.addText(pane, AppContext.getString(320), this.normalText);
      // Mode 0 shows only a waiting text; other modes add the four entries, the image region and
      // the save button, then fill them.
      if(this.mode != 0) {
         String label = CharFormatter.getLabel();
         if(!StringUtil.isEmpty(label)) {
            FormBuilder.addText(pane, label, this.boldText);
         }

         FormBuilder.addText(pane, "", this.boldText);
         this.optionChoice = this.createEntry(pane, "");
         this.nameItem = this.createEntry(pane, "");
         this.addressItem = this.createEntry(pane, "");
         this.domainItem = this.createEntry(pane, "");
         this.optionList = new Region(null);
         FormBuilder.addItem(pane, this.optionList);
         this.saveButton = FormBuilder.addButton(pane, AppContext.getString(434));
         this.updateFields();
      } else {
         FormBuilder.addText(pane, AppContext.getString(498), this.boldText);
      }

      this.content = CharFormatter.createPanel(this.layout);
      ScrollPane panel = this.content;
      FormBuilder.addText(panel, AppContext.getString(478), this.normalText);
      // Entries follow the order of optionLabels, so an entry's index equals its option index.
      this.optionItems = new WrappedLabel[10];

      for(int i = 0; i < 10; ++i) {
         WrappedLabel item = this.createEntry(panel, this.optionLabels[i]);
         this.optionItems[i] = item;
      }

      // Rebuilding in mode 1 or 2 shows the matching pane again.
      if(this.mode != 0) {
         this.setMode(this.mode);
      }

   }

   public final int handleEvent(KeyStroke key) {
      // Once finished, every key returns 1.
      if(!this.finished) {
         switch(this.mode) {
         case 0:
            // While waiting, only code 8 returns 1; other keys return 4.
            if(key.secondTo != 8) {
               return 4;
            }

            return 1;
         case 1: {
            int result = this.menu.handleEvent(key);
            // -3 from the menu acts on the focused entry: the option entry opens the list, a text
            // entry opens its input field with the current value, and save sends the form.
            if(result == -3) {
               Widget focused = (Widget)this.menu.getFocused();
               if(focused == this.optionChoice) {
                  this.setMode(2);
                  return 3;
               }

               if(focused == this.nameItem) {
                  openInput(this.nameInput, this.name);
                  return 3;
               }

               if(focused == this.addressItem) {
                  openInput(this.addressInput, this.address);
                  break;
               }

               if(focused == this.domainItem) {
                  openInput(this.domainInput, this.domain);
                  return 3;
               }

               if(focused == this.saveButton) {
                  // Sends the option value and label, address, name, stored status text and
                  // domain, then disables the items until a reply arrives; an incomplete form or a
                  // pending request sends nothing.
                  if(this.pendingRequest == null && this.isComplete()) {
                     this.pendingRequest = TaskQueue.createWithFields(this, CharFormatter.getViewKey(), CharFormatter.getViewPoint(), CharFormatter.getViewValue(), this.optionValues[this.selectedIndex], this.optionLabels[this.selectedIndex], this.address, this.name, this.statusText, this.domain);
                     NetworkSender.getInstance().submit(this.pendingRequest);
                     this.setItemsEnabled(false);
                     return 3;
                  }

                  break;
               }
            } else if(result == -2) {
               break;
            }

            // Keys the menu did not handle: code 8 returns 1, others 4.
            if(key.secondTo == 8) {
               return 1;
            }

            return 4;
         }
         case 2: {
            int result = this.content.handleEvent(key);
            if(result == -3) {
               // Finds the focused entry's index; if none matches, index becomes -1 and the choice
               // is cleared. Picking the third entry sets selectedIndex to 2.
               int index = 0;
               Widget focused = (Widget)this.content.getFocused();

               while(true) {
                  if(index >= 10) {
                     index = -1;
                     break;
                  }

                  if(this.optionItems[index] == focused) {
                     break;
                  }

                  ++index;
               }

               this.selectedIndex = index;
               this.updateFields();
               this.setMode(1);
               return 3;
            }

            if(result != -2) {
               // Code 8 returns to the menu without changing the choice.
               if(key.secondTo == 8) {
                  this.setMode(1);
                  return 3;
               }

               return 4;
            }

            break;
         }
         default:
            return 4;
         }

         return 3;
      } else {
         return 1;
      }
   }
}
