/*
 * Shows search results one page at a time in a scroll pane and lets keys, soft keys and back move
 * through entries or pages. Pages live in the history vector at the index given by their depth,
 * and pageIndex marks the one on screen; movePrevPage and moveNextPage either show a kept page or
 * ask the navigator to open a new page built from an offset. The text itemText builds for an entry
 * is both the row's text and the key that selectCurrentItem, getHistory, focusRow and the '#'
 * handler compare against to find that entry again. The model's state byte (0 to 3) decides how
 * keys, back and the menus behave. saveState writes the current page and its criteria to the file
 * store only when its mode is 2, and restoreState reads both back and queues the page for
 * restoring.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchPanel extends BaseSearchPanel {
   /**
    * Read once when the class loads; getTitleKey and getTypeKey both return it.
    */
   private static final String SEARCH_KEY = AppContext.getText(344);
   /**
    * This table and the next four are passed unchanged to setFrame for featured rows in buildRows
    * and are not read anywhere else here.
    */
   private static final int[][] COLOR_TABLE_A = new int[][]{{16777213, 16711669, 16580584}, {16711669, 15987904, 14274940}, {16580584, 14143355, 15197102}};
   private static final int[] COLOR_ROW = new int[]{16515038, 13747822, 16448223};
   private static final int[][] COLOR_TABLE_B = new int[][]{{16383962, 16383706}, {13616237, 10588748}, {16317147, 16052932}};
   private static final int[][] COLOR_TABLE_C = new int[][]{{16449251, 11510878, 13813650}, {16645875, 14803628, 11379549}, {16777213, 16382700, 15659986}};
   private static final int[] COLOR_TABLE_D = new int[]{16052938, 10457163, 15594695};
   /**
    * One page per depth: appendPage sizes this to depth + 1, so deeper pages are dropped and
    * skipped depths hold null, which movePrevPage checks for.
    */
   private final Vector history;
   /**
    * Is -1 while no page is appended; canPageBack is simply pageIndex > 0, so only the first page
    * has no way back.
    */
   private int pageIndex;
   /**
    * Holds -1 when unset; captureDirection fills it before paging, and setResults then passes it
    * to selectIndex instead of choosing list or sub-selection.
    */
   private byte pendingState;
   /**
    * Set when PREV_KEY or NEXT_KEY is pressed at the edge of a page that has a neighbour; the next
    * key is then read as a paging step, and handleEvent clears it when the base class does not
    * take the event.
    */
   private boolean inputMode;
   /**
    * Filled only by updateSelected and cleared whenever a page turns; while set in state 3, back
    * restores it as the only page.
    */
   private CharFormatter selectedPage;
   /**
    * Set only by buildRows when a next page exists, so it keeps its last value across rebuilds
    * where none does.
    */
   private String statusText;
   private String countText;

   public final String getCountText() {
      return this.countText;
   }

   public final String getStatusText() {
      return this.statusText;
   }

   /**
    * Without soft keys, a single-entry model or compact mode gives null; otherwise input mode
    * gives a count and other modes give paging hints. With soft keys, only input mode returns
    * text.
    */
   public final String getStatusMessage() {
      if (!AppContext.usesSoftKeys()) {
         if (this.model.size() != 1 && !this.isCompactMode()) {
            if (this.inputMode) {
               int count = ((CharFormatter)this.model).getResultCount();
               String text;
               // Away from the first positioned entry the result count is shown, with the singular
               // text only when the count is exactly 1; at the first one the page size is shown
               // instead.
               if (!this.isFirstPositioned()) {
                  if (count == 1) {
                     text = AppContext.getText(247);
                  } else {
                     text = AppContext.getText(246);
                  }
               } else {
                  text = AppContext.getText(299);
                  count = ((CharFormatter)this.model).getPageSize();
               }

               return StringUtil.formatOne(text, Integer.toString(count));
            } else {
               StringBuffer buffer = new StringBuffer();
               // Only one hint is chosen: the first-entry text when no earlier page exists, the
               // last-entry text when no later page exists, otherwise both texts 337 and 335 side
               // by side.
               if (this.isFirstPositioned() && !this.canPageBack()) {
                  buffer.append(AppContext.getText(324));
               } else if (this.isLastPositioned() && !this.canPageForward()) {
                  buffer.append(AppContext.getText(327));
               } else {
                  buffer.append(AppContext.getText(337));
                  buffer.append("   ");
                  buffer.append(AppContext.getText(335));
               }

               if (buffer.length() > 0) {
                  buffer.append("\n");
               }

               buffer.append(AppContext.getText(15));
               return buffer.length() > 0 ? buffer.toString() : null;
            }
         } else {
            return null;
         }
      } else if (this.inputMode) {
         CharFormatter page = (CharFormatter)this.model;
         String message;
         if (!this.isFirstPositioned()) {
            int count = page.getResultCount();
            String format;
            if (count != 1) {
               format = AppContext.getText(246);
            } else {
               format = AppContext.getText(247);
            }

            message = StringUtil.formatOne(format, Integer.toString(count));
         } else {
            message = StringUtil.formatOne(AppContext.getText(299), Integer.toString(page.getPageSize()));
         }

         return message.replace('4', '\ued0f').replace('6', '\ued0c');
      } else {
         return null;
      }
   }

   /**
    * Checked in order: a non-empty description wins, queries starting with "http:" give
    * EMPTY_TEXT, a lone page names the query, and otherwise the shown result range is given.
    */
   private String describePage(CharFormatter page) {
      if (!StringUtil.isEmpty(page.description)) {
         return page.description;
      } else if (!page.query.startsWith("http:")) {
         if (!this.canPageBack() && !this.canPageForward()) {
            return StringUtil.formatOne(AppContext.getText(323), page.query);
         } else {
            // Example: page size 10 and pageIndex 2 give first = 21; ten entries of which one is
            // featured give last = 20 + 9 = 29.
            int first = 1;
            if (this.pageIndex > 0) {
               first = 1 + page.getPageSize() * this.pageIndex;
            }

            // featured entries do not count towards the shown range
            int last = first - 1;
            for(int i = 0; i < this.model.size(); ++i) {
               ProtoReader item = (ProtoReader)this.model.getItem(i);
               if (!item.isFeatured()) {
                  ++last;
               }
            }

            return StringUtil.format(AppContext.getText(329), new String[]{String.valueOf(first), String.valueOf(last), page.query});
         }
      } else {
         return BaseSearchPanel.EMPTY_TEXT;
      }
   }

   /**
    * Builds one scroll row per result, preceded by a description, mode, owner, heading, range and
    * info labels, and followed by navigation, count and shortcut labels. The text of each result
    * row comes from itemText, which selectCurrentItem, focusRow and the '#' handler later match
    * against.
    */
   public final void buildRows() {
      // Each call builds a fresh frame and scroll pane, so rows from an earlier build are not
      // reused.
      this.frame = SearchFactory.createFrame(false, true, AppContext.hasMiddleSoftKey());
      this.scrollPane = (ScrollPane)this.frame.getContent();
      CharFormatter page = (CharFormatter)this.model;
      TextPainter painter = StyleFactory.defaultPainter();
      Item row = new WrappedLabel2(4, 0, this.containerOf(this.scrollPane), painter, this.describePage(page), true);
      row.visible = true;
      this.scrollPane.addItem(row);
      String text;
      // Only modes 0, 1, 4 and 8 get a mode label; any other mode adds nothing.
      switch(page.mode) {
      case 0:
         text = AppContext.getText(304);
         break;
      case 1:
         text = AppContext.getText(302);
         break;
      case 4:
         text = AppContext.getText(303);
         break;
      case 8:
         text = AppContext.getText(301);
         break;
      default:
         text = null;
      }

      if (text != null) {
         this.addLabel(StyleFactory.labelPainter(true), text, this.scrollPane);
      }

      String owner = page.owner;
      if (!StringUtil.isEmpty(owner)) {
         this.addLabel(notePainter, StringUtil.formatOne(BaseSearchPanel.OWNER_PREFIX, owner), this.scrollPane);
      }

      String heading = page.getHeading();
      if (!StringUtil.isEmpty(heading)) {
         this.addLabel(notePainter, ProtoReader.textOf(heading), this.scrollPane);
      }

      // A range label appears only when the total is known and larger than the page. Example:
      // offset 20, ten rows, total 57 give "21", "30" and "57".
      if (page.hasTotal && page.total > page.size()) {
         this.addLabel(StringUtil.format(PAGE_FORMAT, new String[]{Integer.toString(page.offset + 1), Integer.toString(page.offset + this.model.size()), Integer.toString(page.total)}), this.scrollPane);
      }

      // This map row sits before the result rows, which is why moveSelection shifts the index by
      // one when it exists.
      if (this.hasLeadingRow()) {
         StringBox mapRow = this.addLabel(INFO_TEXT, this.scrollPane, 4);
         mapRow.setColors(-5636096, -5636096);
         mapRow.focusable = true;
      }

      WrappedLabel selectedLabel = null;

      for(int i = 0; i < this.model.size(); ++i) {
         ProtoReader item = (ProtoReader)this.model.getItem(i);
         WrappedLabel label;
         // Extended entries without a title get no row, and itemText is not called for them.
         if (item.isExtended() && StringUtil.isEmpty(item.getTitle())) {
            label = null;
         } else {
            String key = this.itemText(i);
            ProtoReader entry = (ProtoReader)this.model.getItem(i);
            // One painter per text line, in the order itemText writes those lines: featured
            // prefix, title, then first and second line, address and phone, or subtitle and note,
            // then the page hint and the tag; the two methods must change together.
            Vector parts = new Vector(5);
            if (entry.isFeatured()) {
               parts.addElement(bodyPainter);
            }

            parts.addElement(titlePainter);
            if (!entry.isExtended()) {
               if (entry.isFeatured()) {
                  if (!StringUtil.isEmpty(entry.getFirstLine())) {
                     parts.addElement(bodyPainter);
                  }

                  if (!StringUtil.isEmpty(entry.getSecondLine())) {
                     parts.addElement(bodyPainter);
                  }
               } else {
                  if (!StringUtil.isEmpty(entry.getAddress())) {
                     parts.addElement(bodyPainter);
                  }

                  if (!StringUtil.isEmpty(entry.getPhone())) {
                     parts.addElement(bodyPainter);
                  }
               }
            } else {
               String subtitle = entry.getSubtitle();
               if (!StringUtil.isEmpty(subtitle) && !entry.getTitle().equals(subtitle)) {
                  parts.addElement(bodyPainter);
               }

               parts.addElement(notePainter);
            }

            if (entry.hasNote()) {
               parts.addElement(notePainter);
            }

            if (entry.hasTag()) {
               parts.addElement(bodyPainter);
            }

            TextPainter[] painters = new TextPainter[parts.size()];
            parts.copyInto(painters);
            // Featured rows get their icon and frame colours but leave label null, so they never
            // become the initial selection.
            if (item.isFeatured()) {
               WrappedLabel marked = this.createRow(key, this.scrollPane, 1, painters, item.icon);
               marked.hasIcon = true;
               marked.setFrame(COLOR_TABLE_A, COLOR_ROW, COLOR_TABLE_B, COLOR_TABLE_C, COLOR_TABLE_D);
               label = null;
            } else {
               label = this.createRow(key, this.scrollPane, 0, painters, null);
            }
         }

         // The first plain row is taken, then replaced once by the row at the model's selected
         // index. Example: selected index 3 with rows 0 to 5 plain gives row 0 first, then row 3;
         // later rows no longer match.
         if (this.model.getSelectedIndex() == i && label != null || selectedLabel == null && label != null) {
            selectedLabel = label;
         }
      }

      // The navigation row is added when paging is possible either way or a shortcut row will
      // follow.
      if (this.canPageForward() || this.canPageBack() || this.hasShortcutRow()) {
         this.addNavigationRow(this.canPageBack(), this.canPageForward());
      }

      String format;
      if (this.canPageForward()) {
         int count = ((CharFormatter)this.model).getResultCount();
         if (count != 1) {
            format = MULTI_COUNT;
         } else {
            format = SINGLE_COUNT;
         }

         this.statusText = StringUtil.formatOne(format, Integer.toString(count));
         this.addLabel(this.statusText, this.scrollPane, 4);
      }

      if (this.canPageBack()) {
         this.countText = StringUtil.formatOne(PAGE_COUNT, Integer.toString(((CharFormatter)this.model).getPageSize()));
         this.addLabel(this.countText, this.scrollPane, 4);
      }

      if (this.hasShortcutRow()) {
         // The shortcut row is tied to '9', the same key handleKey passes to the navigator when
         // hasShortcutRow is true.
         this.addLabel(WARNING_TEXT, this.scrollPane, 4).setMask('9', true);
      }

      // Nothing is selected when no entry has a title, leaving the pane's own default.
      if (selectedLabel != null && hasAnyTitle(this.model)) {
         this.scrollPane.selectItem(selectedLabel);
      }

      this.scrollPane.syncScrollFromCanvas();
   }

   /**
    * '#' (char 35) has its own branch and always returns true. Other keys pass a chain: back in
    * state 2, commit in state 1, select, then previous and next handling; only a key none of them
    * takes returns false.
    */
   public boolean handleKey(KeyStroke key) {
      logger.log("");
      if (key.getChar() != 35) {
         // '9' (char 57) only sets the navigator mode and is not marked handled, so the rest of
         // the chain still sees it.
         if (this.hasShortcutRow() && key.getChar() == 57) {
            this.navigator.setMode(this.model.getState());
         }

         ProtoReader item = (ProtoReader)this.currentItem();
         boolean handled;
         if (this.model != null && item != null) {
            if (key.code == 8 && this.model.getState() == 2) {
               this.closeSubSelection();
               this.refreshActions();
               handled = true;
            } else {
               boolean committable;
               // Entries that are not selectable can still be committed when their kind is one of
               // the listed codes; kinds 0, 13 and all others cannot.
               if (!item.isSelectable()) {
                  switch(item.kind) {
                  case 0:
                     committable = false;
                     break;
                  case 1:
                  case 2:
                  case 6:
                  case 10:
                  case 11:
                  case 12:
                  case 14:
                  case 15:
                     committable = true;
                     break;
                  case 13:
                     committable = false;
                     break;
                  default:
                     committable = false;
                  }
               } else {
                  committable = true;
               }

               if (committable) {
                  if (key.code == 7 && this.model.getState() == 1) {
                     this.commitSelection();
                     // The commit is logged with the model's selected index as text.
                     EventLog.appendEvent((short)5, "0", String.valueOf(this.model.getSelectedIndex()));
                     this.refreshActions();
                     handled = true;
                  } else {
                     handled = false;
                  }
               } else {
                  handled = false;
               }
            }
         } else {
            handled = false;
         }

         if (!handled) {
            if (key.code == 12 && this.isSelectEnabled()) {
               this.selectCurrentItem();
               handled = true;
            } else {
               handled = false;
            }

            if (!handled) {
               byte mode = this.model.getState();
               int selectionMove = 0;
               char ch = key.getChar();
               // Outside state 3, PREV_KEY and NEXT_KEY move the selection, or at the page edge
               // arm input mode; in state 3 they turn pages directly.
               if (mode != 3) {
                  boolean first = this.isFirstPositioned();
                  boolean last = this.isLastPositioned();
                  if (!this.inputMode) {
                     // Paging takes two presses: the first at the edge only sets input mode and
                     // state 0, and the next press then pages, moves or cancels.
                     if (ch == BaseSearchPanel.PREV_KEY && first && this.canPageBack() && mode != 0 || ch == BaseSearchPanel.NEXT_KEY && last && this.canPageForward() && mode != 0) {
                        this.inputMode = true;
                        this.model.setState((byte)0);
                     } else if (ch == BaseSearchPanel.PREV_KEY && (!first || this.canPageBack()) || ch == BaseSearchPanel.NEXT_KEY && (!last || this.canPageForward())) {
                        selectionMove = 1;
                     }
                  } else {
                     // Any key leaves input mode, whether or not it pages.
                     this.inputMode = false;
                     if (ch == BaseSearchPanel.PREV_KEY && first) {
                        this.movePrevPage();
                     } else if (ch == BaseSearchPanel.NEXT_KEY && last) {
                        this.moveNextPage();
                     } else if (ch == BaseSearchPanel.PREV_KEY || ch == BaseSearchPanel.NEXT_KEY) {
                        selectionMove = 1;
                        this.closeSubSelection();
                     } else {
                        this.closeSubSelection();
                     }
                  }

                  if (selectionMove != 0) {
                     int target = this.model.getSelectedIndex();
                     // In state 0 with a selection the target stays on the current index.
                     // Otherwise it steps once and keeps stepping over entries without a position;
                     // example: selected 2, NEXT_KEY, entries 3 and 4 lack one and 5 has one,
                     // giving 5.
                     if (mode != 0 || target == -1) {
                        // step over entries that have no position
                        do {
                           target += ch == BaseSearchPanel.PREV_KEY ? -1 : 1;
                        } while(target > 0 && target < this.model.size() && this.model.getItem(target).getPosition() == null);
                     }

                     // The loop stops at index 0 even without a position, and the clamps keep the
                     // target in range; an empty model leaves it at -1, so the key goes unhandled.
                     if (target < 0) {
                        target = 0;
                     }

                     target = Math.min(target, this.model.size() - 1);
                     if (target >= 0 && target < this.model.size()) {
                        this.selectIndex(target);
                        this.notifySelection(true);
                        handled = true;
                     } else {
                        handled = false;
                     }
                  } else {
                     handled = false;
                  }
               } else {
                  // In state 3 any key reaching here counts as handled, even when it pages
                  // nowhere.
                  if (ch == BaseSearchPanel.PREV_KEY && this.canPageBack()) {
                     this.movePrevPage();
                  } else if (ch == BaseSearchPanel.NEXT_KEY && this.canPageForward()) {
                     this.moveNextPage();
                  }

                  handled = true;
               }

               if (!handled) {
                  return false;
               }
            }
         }
      } else {
         // In state 3 the focused row is matched by text to an entry, which is selected without
         // moving focus before the list closes.
         if (this.model.getState() == 3) {
            logAction("m", "#");
            String focusedKey = this.currentKey();

            for(int i = 0; i < this.model.size(); ++i) {
               if (focusedKey.equals(this.itemText(i))) {
                  this.selectIndex(i);
                  this.notifySelection(false);
                  break;
               }
            }

            this.closeSubSelection();
            this.refreshActions();
         } else if (this.model.getState() == 2) {
            logAction("l", "#");
            this.closeSubSelection();
         } else {
            logAction("l", "#");
            // Outside states 2 and 3 '#' opens the list and focuses the selected entry's row.
            this.startSearch();
            this.focusRow(this.model.getSelectedIndex());
         }
      }

      return true;
   }

   /**
    * Commits the row whose text equals the current key. The page rows page as '4' and '6' do, the
    * map row (INFO_TEXT) closes the list to the map; other rows fall back to the base behaviour.
    */
   public final void selectCurrentItem() {
      String key = this.currentKey();

      // Entries are checked before the page and map labels; on a match itemCommitted is set, which
      // onBackPressed uses to return to the list.
      for(int i = 0; i < this.model.size(); ++i) {
         if (!key.equals(this.itemText(i))) {
            continue;
         }

         logAction("m", String.valueOf(i));
         this.selectIndex(i);
         this.notifySelection(false);
         this.commitSelection();
         this.itemCommitted = true;
         return;
      }

      if (key.equals(AppContext.getText(337))) {
         this.movePrevPage();
      } else if (key.equals(AppContext.getText(335))) {
         this.moveNextPage();
      } else if (key.equals(INFO_TEXT)) {
         this.closeSubSelection();
      } else {
         super.selectCurrentItem();
      }
   }

   /** A favourite stores the selected result; in the list, the one whose row is focused. */
   public final Object getHistory() {
      String key = this.currentKey();
      // The loop runs only in state 3; in other states the base class result is returned.
      for(int i = 0; this.model.getState() == 3 && i < this.model.size(); ++i) {
         if (key.equals(this.itemText(i))) {
            return this.model.getItem(i);
         }
      }

      return super.getHistory();
   }

   /**
    * An index of -1 does nothing; otherwise the first Widget row whose name equals the entry's
    * text is focused and the pane scrolled to it.
    */
   private void focusRow(int index) {
      if (index != -1) {
         String key = this.itemText(index);

         for(int i = 0; i < this.scrollPane.getItemCount(); ++i) {
            Item row = this.scrollPane.getItemAt(i);
            if (row instanceof Widget && ((Widget)row).getName().equals(key)) {
               this.scrollPane.selectItem(row);
               this.scrollPane.syncScrollFromCanvas();
               break;
            }
         }
      }

   }

   /**
    * Binding always happens; with select, the selector moves to the page origin first. Pages with
    * several entries and some title select by their selection key, others select entry 0 and open
    * it.
    */
   public final void showPage(CharFormatter page, boolean select) {
      this.bindModel(page);
      if (page.logged) {
         logger.log(StringUtil.format(AppContext.getText(448), new String[]{page.query, "" + page.size(), page.summary}));
      }

      if (select) {
         this.selector.select(page.origin, page.sourceIndex);
         if (page.size() != 1 && hasAnyTitle(page)) {
            this.navigator.clearHistory();
            this.selector.select(page.getSelectionKey());
            int index = this.selectItemIndex(page.getSelectionKey());
            // When the key matches no entry, entry 0 is used only if its tag reports kind code 3.
            if (index == -1 && page.size() > 0) {
               ProtoReader item = (ProtoReader)page.getItem(0);
               Listener tag = item.tag;
               if (tag != null && tag.getKindCode() == 3) {
                  index = 0;
               }
            }

            // A featured hit moves on to the next entry. Example: index 0 featured gives 1.
            if (index != -1 && ((ProtoReader)page.getItem(index)).isFeatured()) {
               ++index;
            }

            this.selectIndex(index);
         } else {
            this.selectIndex(0);
            this.notifySelection(true);
         }
      }
   }

   /**
    * A different model triggers saveState, which either saves it or deletes the saved files.
    */
   public final void setResults(Model model) {
      this.layoutHelper.setMeasurables(null);
      boolean changed = this.model != model;
      this.model = model;
      if (changed) {
         this.saveState();
      }

      if (model != null) {
         this.navigator.bind(this);
         // Without a pending state, a multi-entry model with some title opens the list and any
         // other closes the sub-selection.
         if (this.pendingState == -1) {
            if (model.size() != 1 && hasAnyTitle(model)) {
               this.startSearch();
            } else {
               this.closeSubSelection();
            }
         } else {
            this.selectIndex(this.pendingState);
         }

         this.refreshActions();
         this.hideFooter();
      }
   }

   /**
    * Lines are joined with "\n". Because this text is the lookup key, two entries with the same
    * text cannot be told apart and every search loop stops at the first.
    */
   private String itemText(int index) {
      ProtoReader item = (ProtoReader)this.model.getItem(index);
      StringBuffer buffer = new StringBuffer();
      if (item.isFeatured()) {
         buffer.append((new StringBuffer()).append(AppContext.getText(398)).append("\n").toString());
      }

      buffer.append(item.getTitle());
      if (item.isExtended()) {
         String subtitle = item.getSubtitle();
         if (!StringUtil.isEmpty(subtitle) && !item.getTitle().equals(subtitle)) {
            TextUtil.appendLine(buffer, "\n", subtitle);
         }

         TextUtil.appendLine(buffer, "\n", BaseSearchPanel.NOTE_TEXT);
      } else if (item.isFeatured()) {
         TextUtil.appendLine(buffer, "\n", item.getFirstLine());
         TextUtil.appendLine(buffer, "\n", item.getSecondLine());
      } else {
         TextUtil.appendLine(buffer, "\n", item.getAddress());
         TextUtil.appendLine(buffer, "\n", item.getPhone());
      }

      if (item.hasNote()) {
         TextUtil.appendLine(buffer, "\n", BaseSearchPanel.PAGE_HINT);
      }

      if (item.hasTag()) {
         TextUtil.appendLine(buffer, "\n", item.getTagText());
      }

      return buffer.toString();
   }

   /**
    * Only a page in mode 2 is kept: its data goes to PROTO_SAVED_SEARCH_DB via appendFile and its
    * criteria to SAVED_SEARCH_INFO. Any other model, null included, removes both files.
    */
   public void saveState() {
      FileStore store = AppContext.getServices().getFileStore();
      CharFormatter page = this.model instanceof CharFormatter ? (CharFormatter)this.model : null;
      if (page != null && page.mode == 2) {
         try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            page.write(new DataOutputStream(stream));
            store.appendFile(stream.toByteArray(), "PROTO_SAVED_SEARCH_DB");
            ByteArrayOutputStream infoStream = new ByteArrayOutputStream();
            SearchSerializer.write(page.criteria, new DataOutputStream(infoStream));
            store.writeFile("SAVED_SEARCH_INFO", infoStream.toByteArray());
         } catch (IOException e) {
            ;
         } catch (OutOfMemoryError e) {
            // Running out of memory while writing is reported under "UI-SL save"; an IOException
            // is caught with no action.
            EventLog.reportException("UI-SL save", e);
         }
      } else {
         store.tryRemoveFile("PROTO_SAVED_SEARCH_DB");
         store.tryRemoveFile("SAVED_SEARCH_INFO");
      }

   }

   public final void restoreState() {
      FileStore store = AppContext.getServices().getFileStore();
      // With the codec config enabled, the SAVED_SEARCH_1 files are emptied and removed before
      // loading.
      if (Codec.getConfig().isEnabled()) {
         store.writeFile("SAVED_SEARCH_1", null);
         store.tryRemoveFile("SAVED_SEARCH_1_DB");
      }

      // Both saved files must exist; the page is read first, then its criteria, and it is queued
      // only when needsRestore returns true.
      DataInput input = Registry.loadInput(store, "PROTO_SAVED_SEARCH_DB");
      if (input != null) {
         byte[] bytes = store.readBytes("SAVED_SEARCH_INFO");
         if (bytes != null) {
            try {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
               CharFormatter page = CharFormatter.read(input);
               page.criteria = SearchSerializer.readCriteria(stream);
               page.setLoaded(true);
               if (page.needsRestore()) {
                  this.navigator.pending.enqueue(new GameWidget(this, page));
               }
            } catch (IOException e) {
               EventLog.recordError("UI-SL load", e);
            }
         }
      }

   }

   /**
    * Without soft keys a StyledLabel is built, otherwise a WrappedLabel; either way it is visible,
    * focusable and already added to the pane.
    */
   private WrappedLabel createRow(String text, ScrollPane scroll, int kind, TextPainter[] painters, ImageWrapper icon) {
      GlyphRenderer glyphs = SearchFactory.glyphs;
      WrappedLabel label;
      if (!AppContext.usesSoftKeys()) {
         label = new StyledLabel(0, 0, this.containerOf(scroll), 4, 0, bodyPainter, text, glyphs, kind, painters, icon);
      } else {
         label = new WrappedLabel(0, 0, this.containerOf(scroll), 4, 0, bodyPainter, text, false, glyphs, kind, painters, icon);
      }

      label.visible = true;
      label.focusable = true;
      scroll.addItem(label);
      return label;
   }

   /**
    * The current page is read before pageIndex is decremented, since it is needed to rebuild a
    * missing previous page. Example: page size 10 and pageIndex 3 to 2 request offset 20.
    */
   public final boolean movePrevPage() {
      if (this.canPageBack()) {
         this.captureDirection();
         this.clearSelectedPage();
         CharFormatter current = this.pageAt(this.pageIndex);
         CharFormatter previous = this.pageAt(--this.pageIndex);
         if (previous != null) {
            this.showPage(previous, true);
            // A kept page opens on its last entry, as if stepping back into it, unless the pending
            // state is 3.
            if (this.pendingState != 3) {
               this.selectIndex(previous.size() - 1);
               this.notifySelection(true);
            }

            return true;
         }

         CharFormatter first = current.fromOffset(current.getPageSize() * this.pageIndex);
         this.navigator.openPage(first, true);
         return true;
      }

      return false;
   }

   public final boolean moveNextPage() {
      if (this.canPageForward()) {
         this.captureDirection();
         this.clearSelectedPage();
         // At the last kept page a new page is requested at offset page size times (pageIndex +
         // 1), e.g. 20 from index 1 with size 10; pageIndex is not advanced here.
         if (this.pageIndex >= this.history.size() - 1) {
            CharFormatter current = this.pageAt(this.pageIndex);
            CharFormatter next = current.fromOffset(current.getPageSize() * (this.pageIndex + 1));
            this.navigator.openPage(next, true);
         } else {
            this.showPage(this.pageAt(++this.pageIndex), true);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the current page survives, appended again at its own depth, so lower indices become
    * null.
    */
   public final void reset() {
      super.reset();
      if (this.history.size() != 0) {
         CharFormatter current = this.pageAt(this.pageIndex);
         this.history.removeAllElements();
         this.clearSelectedPage();
         this.appendPage(current);
      }

   }

   /**
    * A returnState of 0 is stored as 1, so after paging the pending state is never 0 or -1.
    */
   private void captureDirection() {
      byte next = this.pageAt(this.pageIndex).returnState;
      if (next == 0) {
         next = 1;
      }

      this.pendingState = next;
   }

   /**
    * After the base refresh, state 1 fires code 33, states other than 0 and 1 fire code 34, and
    * state 0 fires nothing.
    */
   public final void refreshActions() {
      super.refreshActions();
      if (this.currentItem() != null) {
         byte mode = this.model.getState();
         if (mode != 0) {
            int code;
            switch(mode) {
            case 1:
               code = 33;
               break;
            default:
               code = 34;
            }

            this.fireAction((short)code);
         }

      }
   }

   /**
    * When the selector's current target matches an entry, that entry is selected; otherwise the
    * model drops to state 0.
    */
   public final void syncSelection() {
      int index = this.selectItemIndex(this.selector.getCurrent());
      if (index != -1) {
         this.closeSubSelection();
         this.model.setSelectedIndex(index);
      } else {
         this.model.setState((byte)0);
      }

      this.refreshActions();
   }

   /**
    * True when no entry before the selection has a position; with no selection (-1) the loop
    * starts at -2 and the result is true.
    */
   private boolean isFirstPositioned() {
      for(int i = this.model.getSelectedIndex() - 1; i >= 0; --i) {
         if (this.model.getItem(i).getPosition() != null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Mirror of isFirstPositioned; with no selection it scans the whole model.
    */
   private boolean isLastPositioned() {
      for(int i = this.model.getSelectedIndex() + 1; i < this.model.size(); ++i) {
         if (this.model.getItem(i).getPosition() != null) {
            return false;
         }
      }

      return true;
   }

   private static boolean hasAnyTitle(Model model) {
      for(int i = 0; i < model.size(); ++i) {
         ProtoReader item = (ProtoReader)model.getItem(i);
         if (!StringUtil.isEmpty(item.getTitle())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Needs an appended page at pageIndex. With a known total: offset 20, ten rows, total 57 is
    * true. Without one, a full page is taken to mean more follow.
    */
   private boolean canPageForward() {
      CharFormatter page = this.pageAt(this.pageIndex);
      return page.hasTotal && page.total != -1 ? page.offset + page.size() < page.total : page.size() >= page.getPageSize();
   }

   private boolean hasBackAction() {
      return this.model.getState() == 3 && this.selectedPage != null;
   }

   private boolean canPageBack() {
      return this.pageIndex > 0;
   }

   /**
    * Events go to the current page; with no model the result is false.
    */
   public final boolean fireAction(short code) {
      return this.model != null ? ((CharFormatter)this.model).fireEvent(code) : false;
   }

   /**
    * Kind 0 scores 0, kind 12 minus half the factory height, any other kind a quarter of its own
    * height.
    */
   public final int scoreFor(ItemState state) {
      int score;
      switch(state.getKind()) {
      case 0:
         score = 0;
         break;
      case 12:
         score = -SearchFactory.heightFor(state.getKind()) / 2;
         break;
      default:
         score = this.heightOf(state) / 4;
      }

      return score;
   }

   /**
    * Kind 0 gives 0 and kind 12 minus the factory width; others give 1 minus the width, or minus
    * half of it for kind 15. Example: width 20 gives -19, or -9 for kind 15.
    */
   public final int offsetFor(ItemState state) {
      int offset;
      switch(state.getKind()) {
      case 0:
         offset = 0;
         break;
      case 12:
         offset = -SearchFactory.widthFor(state.getKind());
         break;
      case 15:
         offset = 1 - this.widthOf(state) / 2;
         break;
      default:
         offset = 1 - this.widthOf(state);
      }

      return offset;
   }

   public final FramedBox createLink() {
      String text;
      if (!AppContext.usesSoftKeys()) {
         text = AppContext.getText(107);
      } else {
         text = AppContext.getText(464);
      }

      // Short labels override the soft-key choice made above.
      if (AppContext.useShortLabels()) {
         text = AppContext.getText(108);
      }

      return this.makeFrame(text);
   }

   /**
    * Only state 3 with a selection moves the pane. Example: entry 2 with a leading map row focuses
    * scroll item 3.
    */
   public final void moveSelection() {
      if (this.model.getState() == 3 && this.model.getSelectedIndex() != -1) {
         int index = this.model.getSelectedIndex();
         int shift = this.hasLeadingRow() ? 1 : 0;
         this.scrollPane.selectItem(CharFormatter.itemAt(this.scrollPane, index + shift));
      }

   }

   /**
    * Back (the left soft key, the clear key): details opened from the list go back to the list, on
    * their row. A saved page in state 3 is restored as the only history entry.
    */
   public final void onBackPressed() {
      logAction("b", "");
      if (this.model.getState() == 2 && this.itemCommitted) {
         this.startSearch();
         this.focusRow(this.model.getSelectedIndex());
      } else if (this.hasBackAction()) {
         this.clearPanel();
         this.appendPage(this.selectedPage);
         this.bindModel(this.selectedPage);
         this.clearSelectedPage();
         this.navigator.setMode((byte)3);
      } else {
         // Neither details opened from the list nor a saved page: the selection is read again from
         // the selector.
         this.syncSelection();
      }
   }

   /**
    * State 2 and a pending saved page both show the back badge.
    */
   public Badge getDefaultMenu() {
      return this.model.getState() == 2 || this.hasBackAction() ? FontCatalog.BACK_BADGE : super.getDefaultMenu();
   }

   /**
    * The first soft key is enabled when a previous page or earlier positioned entry exists or in
    * state 0, the second when a next page or later positioned entry exists.
    */
   public final void paintPanel(Canvas2 canvas) {
      if (AppContext.usesSoftKeys()) {
         this.primaryKey.enabled = this.canPageBack() || !this.isFirstPositioned() || this.model.getState() == 0;
         this.secondaryKey.enabled = this.canPageForward() || !this.isLastPositioned();
         this.secondaryKey.paintIfVisible(canvas, 0, 0);
         this.primaryKey.paintIfVisible(canvas, 0, 0);
         if (AppContext.hasMiddleSoftKey()) {
            this.tertiaryKey.enabled = true;
            this.tertiaryKey.paintIfVisible(canvas, 0, 0);
         }
      }

   }

   /**
    * Entries without a position do nothing. Without moveFocus the selector just selects the target
    * after the navigator history is cleared; with it the navigator opens the target.
    */
   private void notifySelection(boolean moveFocus) {
      ProtoReader item = (ProtoReader)this.currentItem();
      if (item != null) {
         ItemList target = item.getPosition();
         if (target != null) {
            if (!moveFocus) {
               this.navigator.clearHistory();
               this.selector.select(target);
            } else {
               this.navigator.openItem(target, false);
            }
         }
      }

   }

   /**
    * A width or height of 0 is replaced by the selector's default.
    */
   public final void addSingleResult(String text, String subtitle, String detail, String extra, ItemList position, int width, int height) {
      if (width == 0) {
         width = this.selector.getDefaultWidth();
      }

      if (height == 0) {
         height = this.selector.getDefaultHeight();
      }

      ProtoReader item = new ProtoReader(position, text, subtitle, detail, extra, (byte)1);
      CharFormatter page = new CharFormatter(new ProtoReader[]{item}, this.selector.lookup.find(item.getPosition()), width, height);
      // The page replaces the history and opens on the map, as a search's first page does.
      this.clearPanel();
      this.appendPage(page);
      this.showPage(page, true);
      this.setResults(page);
   }

   /**
    * Any event the base class does not take also leaves input mode.
    */
   public final boolean handleEvent(InputEvent event) {
      if (super.handleEvent(event)) {
         return true;
      } else {
         this.inputMode = false;
         return false;
      }
   }

   /**
    * Only soft-key devices without a middle key pick between the full and compact badges here.
    */
   public Badge getAltMenu() {
      if (AppContext.usesSoftKeys() && !AppContext.hasMiddleSoftKey()) {
         return !this.isCompactMode() ? FontCatalog.FULL_BADGE : FontCatalog.COMPACT_BADGE;
      } else {
         return super.getAltMenu();
      }
   }

   /**
    * Starts with no page and no pending state, then registers itself with Registry.
    */
   public SearchPanel(MapController controller, NetworkSender sender, NetworkSender fallbackSender, Polygon shape) {
      super(controller, sender, fallbackSender, shape);
      this.pageIndex = -1;
      this.pendingState = -1;
      this.history = new Vector();
      this.inputMode = false;
      this.statusText = null;
      this.countText = null;
      Registry.register(this);
   }

   /**
    * Resets paging state together with the base panel, so pageIndex returns to -1.
    */
   public final void clearPanel() {
      super.clearPanel();
      this.history.removeAllElements();
      this.pageIndex = -1;
      this.pendingState = -1;
      this.inputMode = false;
   }

   public final void updateSelected() {
      this.selectedPage = this.pageAt(this.pageIndex);
   }

   /**
    * Example: five kept pages and a page of depth 2 give size 3, the page at index 2 and pageIndex
    * 2.
    */
   public final void appendPage(CharFormatter page) {
      int depth = page.getDepth();
      this.history.setSize(depth + 1);
      int index = depth;
      this.history.setElementAt(page, index);
      this.pageIndex = index;
   }

   /**
    * An index beyond the vector throws, and a skipped depth returns null.
    */
   private CharFormatter pageAt(int index) {
      return (CharFormatter)this.history.elementAt(index);
   }

   /**
    * Example: logAction("m", "3") logs "v=m" and "s=3" joined by EventLog.joinPipe as a type 5
    * event.
    */
   private static void logAction(String verb, String target) {
      EventLog.appendEvent((short)5, "v", EventLog.joinPipe(new String[]{(new StringBuffer()).append("v=").append(verb).toString(), (new StringBuffer()).append("s=").append(target).toString()}));
   }

   /**
    * Always returns true.
    */
   public final boolean clearSelectedPage() {
      this.selectedPage = null;
      return true;
   }

   public final String getTitleKey() {
      return SEARCH_KEY;
   }

   public final String getTypeKey() {
      return SEARCH_KEY;
   }
}
