/*
 * Shows a trip planner result as a scrollable form and turns key presses on it into mode changes,
 * trip choices, option edits and log events. The int mode picks what rebuildView draws. Mode 1
 * lists each trip with a one-line step summary, followed by rows for earlier trips, later trips
 * and options. Mode 2 lists editable options built from segments, and modes 3, 4 and 5 get no rows
 * here. setModel installs an Element that handleEvent reads and changes, while pendingDirections
 * keeps the previous Element during an other-trips request. saveDirections and loadSaved store and
 * read that Element through the settings file store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DirectionsPanel extends AbstractScreen
{
   /**
    * Starts in mode 1 with no options; the next and previous trip keys come from the NextKey and
    * PrevKey settings, with the given defaults when unset. No form exists until rebuildView runs
    * while active.
    */
   public DirectionsPanel(NavigationController navController, RouteStepController routeListener, NetworkSender statusBar, MapController mapListener)
   {
      super(navController, null);
      this.segments = new Vector(0);
      this.stepRows = null;
      this.stepCount = 0;
      this.statusBar = statusBar;
      this.callback = mapListener;
      this.nextKey = settings.getInt("NextKey", 54);
      this.prevKey = settings.getInt("PrevKey", 52);
      this.routeListener = routeListener;
      this.textFont = StyleFactory.createRegular(false);
      this.titleFont = StyleFactory.createBoldLarge();
      this.smallFont = StyleFactory.createBold(false);
      this.mode = 1;
   }

   /**
    * Every mode change rebuilds the form, so callers set the mode instead of redrawing themselves;
    * the new mode is returned.
    */
   private int setMode(int mode)
   {
      this.mode = mode;
      rebuildView();
      return mode;
   }

   /**
    * Returns -1 when nothing is selected. For example, if children 0 and 2 are disabled and
    * children 1 and 3 enabled, selecting child 3 gives 1.
    */
   private int currentPosition()
   {
      final Item item = this.form.getSelectedItem();
      // The row among the selectable ones (trips, earlier, later, options), not among all children.
      int position = 0;
      for (int i = 0; i < CharFormatter.indexOf(this.form, item); ++i)
      {
         position += this.form.getChild(i).isEnabled() ? 1 : 0;
      }
      return item == null ? -1 : position;
   }

   private int getWidth()
   {
      return this.form.getWidth();
   }

   /**
    * statusLabel formatted with the current time; tickFrame rewrites the status line with it while
    * mode 1 is shown.
    */
   private static String statusText()
   {
      return StringUtil.format(DirectionsPanel.statusLabel, TimeUtils.formatNow());
   }

   private static void logEvent(final String newLastEvent)
   {
      EventLog.appendEvent((short)56, "ir", newLastEvent);
   }

   private static void logSimpleEvent(final String newLastEvent)
   {
      EventLog.appendEvent((short)4, "sa", newLastEvent);
   }

   /**
    * The payload is the three parts a=action, o=option and v=value passed to EventLog.joinPipe;
    * callers pass empty strings for parts they don't use.
    */
   private static void logEventDetail(final String action, final String option, final String value)
   {
      EventLog.appendEvent((short)4, "o", EventLog.joinPipe(new String[] { new StringBuffer().append("a=").append(action).toString(), new StringBuffer().append("o=").append(option).toString(), new StringBuffer().append("v=").append(value).toString() }));
   }

   /**
    * True in modes 0, 3, 4 and 5, none of which rebuildView fills with rows.
    */
   public final boolean canRefresh()
   {
      return this.mode == 0 || this.mode == 3 || this.mode == 4 || this.mode == 5;
   }

   private WrappedLabel addLabel(final String label, final boolean newLine)
   {
      return Base64.createLabel(this.form, label, newLine, this.resources.labelStyle);
   }

   public final void paint(final Canvas2 g)
   {
      this.screen.paint(g, 0, 0);
      this.statusBar.paint(g);
   }

   /**
    * Turns a trip index into a row number: when the reroute label is shown it takes the first
    * selectable row, so each trip sits one lower, e.g. trip 2 becomes row 3.
    */
   private int adjustIndex(final int index)
   {
      return (this.directions.reroute ? 1 : 0) + index;
   }

   public final boolean isNavigating()
   {
      return this.mode == 2 || this.mode == 3;
   }

   /**
    * Row 0 scrolls the form to its top instead of selecting, so the title lines above the first
    * selectable row stay visible; other values select the item CharFormatter.itemAt finds for that
    * number.
    */
   private void updateCursor(final int value)
   {
      if (value == 0)
      {
         this.form.scrollToTop();
      }
      else
      {
         this.form.setSelectedItem(CharFormatter.itemAt(this.form, value));
      }
   }

   /**
    * Writes the current Element only while this panel is active or the route listener still has an
    * active route; otherwise the saved file is removed, so loadSaved then finds nothing. An
    * IOException is ignored, and running out of memory while writing is reported instead of
    * thrown.
    */
   public final void saveDirections()
   {
      final FileStore store = DirectionsPanel.settings.getStore();
      if (!this.active && !this.routeListener.hasActiveRoute())
      {
         store.tryRemoveFile("PROTO_SAVED_DIRECTIONS_DB");
         return;
      }
      try
      {
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         this.directions.writeTo(dataOutputStream);
         store.appendFile(byteArrayOutputStream.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
      }
      catch (IOException ex) {}
      catch (final OutOfMemoryError error)
      {
         EventLog.reportException("UI-DL save", error);
      }
   }

   /**
    * Math.abs lets a clock that jumps backwards still trigger a refresh once the gap passes ten
    * seconds. The result comes from advanceTimer on the current screen in every mode.
    */
   public final boolean tickFrame(final boolean force)
   {
      if (this.mode == 1)
      {
         // refresh the status line at most every ten seconds
         if (this.statusNotifier != null && Math.abs(System.currentTimeMillis() - this.lastUpdateMillis) > 10000L)
         {
            this.lastUpdateMillis = System.currentTimeMillis();
            this.statusNotifier.setText(statusText());
         }
      }
      return this.advanceTimer(this.screen);
   }

   /**
    * Back is offered in the trip list and the options screen; other modes have no primary command.
    */
   public final Badge getPrimaryKind()
   {
      switch (this.mode)
      {
         case 1:
         case 2:
            return CommandSet.back;
      }
      return null;
   }

   /**
    * Mode 2 offers done; every other mode offers the menu, except on compact layouts where none is
    * returned.
    */
   public final Badge getSecondaryKind()
   {
      switch (this.mode)
      {
         case 2:
            return CommandSet.done;
         default:
            if (!AppContext.isCompact())
            {
               return CommandSet.menu;
            }
            return null;
      }
   }

   /**
    * With a trip already selected, the trip list cursor is first set to that trip's row, then that
    * trip is opened in mode 4. Otherwise a Directions result opens its first trip directly, and
    * any other Element shows the trip list.
    */
   public final void onEnter()
   {
      final int selected = this.directions.selectedStep;
      if (selected != -1)
      {
         this.startIndex = adjustIndex(selected);
         deactivate();
         enterStep(selected);
      }
      else
      {
         if (this.directions instanceof Directions)
         {
            deactivate();
            enterStep(0);
            return;
         }
         setMode(1);
      }
   }

   /**
    * rebuildView creates a new screen and form when the panel is drawn again.
    */
   public final void onExit()
   {
      this.screen = null;
      this.form = null;
   }

   /**
    * Keeps the anchor item's index across the rebuild so the same position is selected afterwards;
    * nothing happens while inactive.
    */
   public final void onLayout()
   {
      if (!this.active)
      {
         return;
      }
      int position = -1;
      if (this.form != null)
      {
         position = this.form.indexOf(this.form.getAnchorItem());
      }
      rebuildView();
      if (position != -1)
      {
         this.form.setSelectedItem(this.form.itemAt(position));
      }
   }

   /**
    * A kind 6 result means no further trips: it is merged into the held-back Element, which
    * becomes current again. The status bar then says no earlier trips when alternativeDirection is
    * negative, as the earlier-trips request sets it, and no later trips otherwise. Afterwards
    * options are looked up for the leg indexes and both cursors reset, so the first trip row is
    * selected when the list is next drawn.
    */
   public final void setModel(Element directions)
   {
      if (!directions.isStatusOne())
      {
         this.callback.setOverlay(null);
      }
      if (directions.kind == 6)
      {
         if (this.pendingDirections != null)
         {
            directions.merge((RequestTask)this.pendingDirections);
            directions = this.pendingDirections;
         }
         if (directions.alternativeDirection < 0)
         {
            this.statusBar.setMessage(DirectionsPanel.noEarlierTripsLabel);
         }
         else
         {
            this.statusBar.setMessage(DirectionsPanel.noLaterTripsLabel);
         }
      }
      // After any result the held-back Element is dropped, so cancelRoute has nothing to swap
      // back.
      this.pendingDirections = null;
      this.directions = directions;
      if (directions.isHistoryEntry())
      {
         RouteStepController.logAction("ha");
      }
      if (directions.primaryItems != null)
      {
         logEvent("sa");
      }
      if (directions.alternateItems != null)
      {
         logEvent("ea");
      }
      if (directions.legIndexes.length > 0)
      {
         logEventDetail("a", "", "");
      }
      // segments holds the option definitions that rebuildView draws in mode 2; when it is empty
      // the trip list has no options row.
      this.segments = Codec.getOptionsRegistry().lookupOptions(directions.legIndexes);
      this.startIndex = adjustIndex(0);
      this.endIndex = 0;
   }

   /**
    * Maps the screen's dispatch result: -3 is handled as a key stroke with action 7 through
    * handleEvent, -2 becomes 3 and anything else 4.
    */
   public final int handleInput(final InputEvent ev)
   {
      switch (this.screen.dispatchInput(ev))
      {
         default:
         {
            return 4;
         }
         case -3:
         {
            return this.handleEvent(KeyStroke.ofCode(7));
         }
         case -2:
         {
            return 3;
         }
      }
   }

   /**
    * Each row is read back as a message with the option id in field 1 and the value in field 2. A
    * change event is logged for each id that is new or whose value differs from the stored
    * routeMessages, or one no-change event if none differs. For example, stored {5:1} and rows
    * {5:0, 7:1} log changes for 5 with 0 and for 7 with 1; an id found only in the old messages is
    * not logged.
    */
   private void syncSteps()
   {
      final ProtoMessage[] current = new ProtoMessage[this.stepRows.length];
      for (int i = 0; i < current.length; ++i)
      {
         current[i] = this.stepRows[i].toStatusMessage();
      }
      final ProtoMessage[] previous = this.directions.routeMessages;
      boolean changed = false;
      final Hashtable<Integer, Integer> hashtable = new Hashtable<Integer, Integer>();
      final int length = previous.length;
      int j = 0;
      while (j < length)
      {
         final ProtoMessage protoMessage = previous[j];
         ++j;
         hashtable.put(new Integer(protoMessage.getInt(1)), new Integer(protoMessage.getInt(2)));
      }
      for (int k = 0; k < current.length; ++k)
      {
         final ProtoMessage protoMessage = current[k];
         final Integer key = new Integer(protoMessage.getInt(1));
         final Integer value = new Integer(protoMessage.getInt(2));
         if (!hashtable.containsKey(key) || !hashtable.get(key).equals(value))
         {
            changed = true;
            logEventDetail("c", key.toString(), value.toString());
         }
      }
      if (!changed)
      {
         logEventDetail("nc", "", "");
      }
      this.directions.routeMessages = current;
      this.directions.onOptionsChanged();
   }

   /**
    * The request for other trips was cancelled: the trips held back are shown again.
    */
   public final void cancelRoute()
   {
      // Without a held-back Element, only the trip list is redrawn.
      if (this.pendingDirections != null)
      {
         this.directions = this.pendingDirections;
         this.pendingDirections = null;
      }
      this.setMode(1);
   }

   /**
    * Mode 4 is entered before the trip is selected, then the route listener gets the Element.
    */
   private void enterStep(final int stepNum)
   {
      this.setMode(4);
      this.directions.selectRoute(stepNum);
      this.routeListener.onRouteChanged(this.directions);
   }

   /**
    * The current directions are kept in pendingDirections and a copy is edited instead. A status 6
    * result from setModel can then merge back into the kept object.
    */
   private void enterSubroute(final int index)
   {
      // pendingDirections is assigned before the copy is made, so the kept object is the one shown
      // until now. handleEvent passes -1 for earlier trips and 1 for later ones.
      this.directions = ((TextElement)(this.pendingDirections = this.directions)).copy();
      this.directions.origin = this.pendingDirections.origin;
      this.directions.destination = this.pendingDirections.destination;
      this.directions.alternativeDirection = index;
      this.setMode(3);
   }

   /**
    * True once either running total of a type 2 run passes its limit; rebuildView then shows that
    * run's icon as its own entry.
    */
   private static boolean isLongRun(final int duration, final int distance)
   {
      return duration > 480 || distance > 666;
   }

   /**
    * Modes other than 1 and 2 get a new screen without rows. Nothing happens while inactive.
    */
   private void rebuildView()
   {
      if (!this.active)
      {
         return;
      }
      this.screen = this.resources.createScreen(false, true);
      this.form = (ScrollPane)this.screen.getContent();
      switch (this.mode)
      {
         case 2:
         {
            Base64.addText(this.form, DirectionsPanel.headerText, -16777216, this.titleFont);
            int itemCount = 0;
            int index = 0;
            final ProtoMessage[] saved = this.directions.routeMessages;
            // One row holder per option, indexed like segments, so syncSteps reads them back in
            // the same order.
            this.stepRows = new TaskQueue[this.segments.size()];
            // afterGroup puts a spacer before a checkbox that follows a radio group; a group
            // always starts with its own spacer.
            boolean afterGroup = false;
            while (index < this.segments.size())
            {
               final ProtoMessage protoMessage = (ProtoMessage)this.segments.elementAt(index);
               final int type = protoMessage.getInt(3);
               final int id = protoMessage.getInt(1);
               final String title = protoMessage.getString(2);
               final int defaultValue = protoMessage.getInt(7);
               int value = defaultValue;
               // a previously saved choice overrides the default
               for (int j = 0; j < saved.length; ++j)
               {
                  if (saved[j].getInt(1) == id)
                  {
                     value = saved[j].getInt(2);
                     break;
                  }
               }
               switch (type)
               {
                  case 0:
                  {
                     if (afterGroup)
                     {
                        Base64.addSpacer(this.form, 4);
                     }
                     final CheckBox checkBox = Base64.addCheckBox(this.form, title);
                     afterGroup = false;
                     checkBox.setChecked(value != 0);
                     this.stepRows[index] = TaskQueue.forCells(id, checkBox);
                     ++itemCount;
                     break;
                  }
                  case 1:
                  {
                     Base64.addSpacer(this.form, 4);
                     afterGroup = true;
                     Base64.addText(this.form, title, -16777216, this.smallFont);
                     final ChangeListener radioGroup = new ChangeListener(false);
                     this.stepRows[index] = TaskQueue.forZoom(id, radioGroup);
                     // Each choice is a selectable row, so itemCount counts the choices of every
                     // group as well as every checkbox.
                     final int choiceCount = protoMessage.getCount(4);
                     for (int k = 0; k < choiceCount; ++k)
                     {
                        ++itemCount;
                        final String choice = protoMessage.getMessage(4, k).getString(6);
                        Base64.addRadioItem(this.form, choice, radioGroup, this.textFont);
                     }
                     // A saved or default value outside the choices falls back to the default,
                     // e.g. value 3 with two choices selects the default.
                     if (value >= choiceCount || value < 0)
                     {
                        value = defaultValue;
                     }
                     radioGroup.getOption(value).select();
                     break;
                  }
               }
               ++index;
            }
            Base64.addSpacer(this.form, 4);
            Base64.addItem(this.form, DirectionsPanel.doneLabel);
            // stepCount is the number of selectable option rows, so it equals the Done row's
            // position, which handleEvent compares currentPosition with.
            this.stepCount = itemCount;
            this.form.layoutItems();
            break;
         }
         case 1:
         {
            Base64.addText(this.form, DirectionsPanel.titleText, -16777216, this.titleFont);
            Base64.addTextLine(this.form, StringUtil.format(DirectionsPanel.fromFormat, DirectionsWizard.getLocationLabel(this.directions.origin)), -16777216, this.textFont, true);
            Base64.addTextLine(this.form, StringUtil.format(DirectionsPanel.toFormat, DirectionsWizard.getLocationLabel(this.directions.destination)), -16777216, this.textFont, true);
            if (this.directions.reroute)
            {
               this.addLabel(DirectionsPanel.rerouteLabel, false);
            }
            this.statusNotifier = Base64.addText(this.form, statusText(), -7566196, this.textFont);
            this.lastUpdateMillis = System.currentTimeMillis();
            final String errorText = this.directions.summary;
            if (!StringUtil.isEmpty(errorText))
            {
               Base64.addText(this.form, errorText, -65536, this.textFont);
            }
            if (this.directions.kind == 0)
            {
               // Each trip is selected in turn to read its title and steps; savedIndex restores
               // the earlier selection after each row, so the Element's selection is unchanged
               // once the list is built.
               for (int route = 0; route < this.directions.stepCount; ++route)
               {
                  final int savedIndex = this.directions.selectedStep;
                  final ItemGroup viewGroup = new ItemGroup(false, 4);
                  this.directions.selectRoute(route);
                  final String title = this.directions.getDescription();
                  String text;
                  if (this.directions.getCurrentStep().isHighlighted())
                  {
                     text = new StringBuffer().append(CharFormatter.glyph('\ued3f')).append(" ").append(title).toString();
                  }
                  else
                  {
                     text = title;
                  }
                  final WrappedLabel2 wrappedLabel = new WrappedLabel2(0, 0, this.getWidth() - 12, this.smallFont, text);
                  wrappedLabel.color = -14006936;
                  // An empty title adds no row to the group.
                  if (!StringUtil.isEmpty(wrappedLabel.text))
                  {
                     viewGroup.add(wrappedLabel);
                  }
                  // pendingIcon holds the first icon of the current run of type 2 steps, and
                  // distance and duration that run's totals. hasEntries records whether a
                  // separator glyph must come before the next entry.
                  long pendingIcon = 0L;
                  int hasEntries = 0;
                  final StringBuffer sb = new StringBuffer();
                  this.directions.selectRoute(route);
                  int segment = 0;
                  int distance = 0;
                  int duration = 0;
                  // Steps, not rows: an expandable trip has more rows than steps.
                  final int last = Math.min(this.directions.size(), this.directions.getCurrentStep().lastOffset()) - 1;
                  // type 2 segments are merged until their totals pass the limits
                  while (true)
                  {
                     String label = null;
                     long icon = 0L;
                     if (segment < last)
                     {
                        final Codec step = this.directions.getCoordinate(segment);
                        if (step.getType() != 2)
                        {
                           // A short run before another step is dropped: with totals of 100 and 50
                           // the step resets pendingIcon without emitting it, so only that step
                           // shows.
                           if (!isLongRun(duration, distance))
                           {
                              icon = step.getIconId();
                              label = step.getLabel();
                              ++segment;
                           }
                           else
                           {
                              icon = pendingIcon;
                           }
                           // Resetting the totals lets the held-back segment go through on the
                           // next pass. For example, a total of 500 and 100 emits pendingIcon
                           // first, and the segment itself follows after that. The next run of
                           // type 2 segments takes its own icon.
                           distance = (duration = 0);
                           pendingIcon = 0L;
                        }
                        else
                        {
                           if (pendingIcon == 0L)
                           {
                              pendingIcon = step.getIconId();
                           }
                           distance += step.getDistance();
                           duration += step.getDuration();
                           ++segment;
                        }
                     }
                     else
                     {
                        // Past the last step, any remaining run is emitted whatever its totals,
                        // which are cleared so the exit test below can pass.
                        icon = pendingIcon;
                        duration = (distance = 0);
                     }
                     // An icon of 0 means nothing is emitted this pass, as when a step only joins
                     // a run.
                     if (icon != 0L)
                     {
                        if (hasEntries != 0)
                        {
                           sb.append(" ");
                           sb.append(CharFormatter.glyph('\ued17'));
                           sb.append(" ");
                        }
                        else
                        {
                           hasEntries = 1;
                        }
                        sb.append(CharFormatter.glyph(this.resources.iconMap.lookup(icon)));
                        if (!StringUtil.isEmpty(label))
                        {
                           sb.append(" ");
                           sb.append(label);
                        }
                     }
                     // The loop exits once the segments are used up and at least one icon has
                     // been added, or no held-back run is left to add one (a route of one step).
                     if (segment >= last && (hasEntries != 0 || pendingIcon == 0L) && !isLongRun(duration, distance))
                     {
                        break;
                     }
                  }
                  final String summary = sb.toString();
                  // The summary is drawn with the font that AppContext.fitFont returns for it, in
                  // a label 12 pixels narrower than the form.
                  final WrappedLabel2 routeLabel = new WrappedLabel2(0, 0, this.getWidth() - 12, AppContext.fitFont(this.textFont, summary, 1, 1), summary);
                  routeLabel.color = -13599807;
                  viewGroup.add(routeLabel);
                  Base64.addGroup(this.form, viewGroup);
                  Base64.addSeparator(this.form);
                  this.directions.selectRoute(savedIndex);
               }
            }
            if (this.directions.hasAlternatives())
            {
               this.addLabel(DirectionsPanel.earlierTripsLabel, false);
               this.addLabel(DirectionsPanel.laterTripsLabel, false);
            }
            if (!this.segments.isEmpty())
            {
               this.addLabel(DirectionsPanel.headerText, false);
            }
            this.form.layoutItems();
            break;
         }
      }
      // Restores the remembered cursor for the list or options screen after it is rebuilt.
      switch (this.mode)
      {
         case 1:
         {
            this.updateCursor(this.startIndex);
            break;
         }
         case 2:
         {
            this.updateCursor(this.endIndex);
            break;
         }
      }
   }

   /**
    * Returns 1 when the key was used for a mode change, an option save or a trip choice, and 3
    * otherwise. The selected child's index is first stored as the cursor of the current screen, so
    * a rebuild returns to it.
    */
   public final int handleEvent(final KeyStroke keyStroke)
   {
      this.statusBar.setMessage((String)null);
      final int position = CharFormatter.indexOf(this.form, this.form.getSelectedItem());
      switch (this.mode)
      {
         case 1:
         {
            this.startIndex = position;
            break;
         }
         case 2:
         {
            this.endIndex = position;
            break;
         }
      }
      // Action 8 goes back: from the trip list to mode 0, after which 1 is returned, and from
      // every other mode to the trip list. Leaving options this way logs a no-change event because
      // their edits are not stored.
      if (keyStroke.action == 8)
      {
         if (this.mode != 2)
         {
            logSimpleEvent("b");
         }
         else
         {
            logEventDetail("nc", "", "");
         }
         int target;
         switch (this.mode)
         {
            case 1:
            {
               target = 0;
               break;
            }
            case 2:
            {
               target = 1;
               break;
            }
            default:
            {
               target = 1;
               break;
            }
         }
         this.setMode(target);
         if (this.mode == 0)
         {
            return 1;
         }
      }
      // Action 6 in the options screen stores the edited options, as choosing the Done row does.
      if (keyStroke.action == 6 && this.mode == 2)
      {
         this.syncSteps();
         return 1;
      }
      final int keyCode = keyStroke.keyCode;
      // The next and previous trip keys only work when the Element has alternatives; otherwise
      // they go to the form like any other key.
      if (keyCode != this.nextKey && keyCode != this.prevKey || !this.directions.hasAlternatives())
      {
         // -3 from the form means the selected row was activated.
         if (this.form.handleEvent(keyStroke) == -3)
         {
            final int currentPosition = this.currentPosition();
            switch (this.mode)
            {
               case 1:
               {
                  final int routeCount = this.directions.stepCount;
                  final int offset = this.directions.reroute ? 1 : 0;
                  // With a reroute row, position 0 opens mode 5 for it.
                  if (this.directions.reroute && currentPosition == 0)
                  {
                     logEvent("o");
                     this.setMode(5);
                     return 1;
                  }
                  // The three rows after the routes are, in order, the earlier trips label, the later
                  // trips label and the option header. This matches the labels added in rebuildView.
                  if (currentPosition - offset >= routeCount)
                  {
                     if (currentPosition == routeCount + 0 + offset)
                     {
                        this.enterSubroute(-1);
                        return 1;
                     }
                     if (currentPosition == routeCount + 1 + offset)
                     {
                        this.enterSubroute(1);
                        return 1;
                     }
                     if (currentPosition == routeCount + 2 + offset)
                     {
                        logEventDetail("od", "", "");
                        this.setMode(2);
                     }
                  }
                  else
                  {
                     // A trip row: removing the reroute offset gives the trip index, which is also
                     // logged.
                     logSimpleEvent(String.valueOf(currentPosition - offset));
                     this.enterStep(currentPosition - offset);
                     return 1;
                  }
                  break;
               }
               case 2:
               {
                  // The Done row stores the options; other option rows are handled by the form
                  // itself.
                  if (this.currentPosition() == this.stepCount)
                  {
                     this.syncSteps();
                     return 1;
                  }
                  break;
               }
            }
         }
         return 3;
      }
      String action;
      // The next key asks for later trips (1) and logs l; the previous key asks for earlier trips
      // (-1) and logs e.
      if (keyCode == this.nextKey)
      {
         action = "l";
      }
      else
      {
         action = "e";
      }
      logSimpleEvent(action);
      int direction;
      if (keyCode == this.nextKey)
      {
         direction = 1;
      }
      else
      {
         direction = -1;
      }
      this.enterSubroute(direction);
      return 1;
   }

   /**
    * Reads the Element saved by saveDirections, or returns null when no file exists or reading
    * fails with an IOException. When the config asks for cleanup, the older saved-directions files
    * are cleared first. A Directions result also restores its state after reading.
    */
   public static Element loadSaved(final IconCache iconCache)
   {
      final FileStore store = DirectionsPanel.settings.getStore();
      if (Codec.getConfig().needsCleanup())
      {
         store.writeFile("SAVED_DIRECTIONS", null);
         store.tryRemoveFile("SAVED_DIRECTIONS_DB");
      }
      final DataInput input = Registry.openInput(store, "PROTO_SAVED_DIRECTIONS_DB");
      if (input != null)
      {
         try
         {
            final Element element = Element.read(input, iconCache);
            if (element instanceof Directions)
            {
               element.restoreState();
            }
            return element;
         }
         catch (IOException ex)
         {
            EventLog.recordError("UI-TDW", ex);
         }
      }
      return null;
   }

   private static final String fromFormat;
   private static final String toFormat;
   private static final String noEarlierTripsLabel;
   private static final String noLaterTripsLabel;
   private static final String rerouteLabel;
   public static final String headerText;
   public static final String earlierTripsLabel;
   public static final String titleText;
   public static final String laterTripsLabel;
   public static final String doneLabel;
   public static final String statusLabel;
   /**
    * Shared settings that supply the key codes and the file store.
    */
   private static AppContext settings;
   private final int nextKey;
   private final int prevKey;
   private final RouteStepController routeListener;
   private final MapController callback;
   private final NetworkSender statusBar;
   private final TextPainter textFont;
   private final TextPainter titleFont;
   private final TextPainter smallFont;
   /**
    * form and screen are replaced on every rebuild and set to null by onExit.
    */
   private ScrollPane form;
   private WrappedLabel2 statusNotifier;
   /**
    * Row holders for the options screen; null until mode 2 is first drawn.
    */
   private TaskQueue[] stepRows;
   private int stepCount;
   /**
    * The Element shown before an other-trips request, kept until a result or a cancel arrives.
    */
   private Element pendingDirections;
   private FramedBox screen;
   private long lastUpdateMillis;
   /**
    * startIndex holds the cursor for the trip list and endIndex for the options screen.
    */
   private int startIndex;
   private int endIndex;
   private Vector segments;
   public Element directions;
   /**
    * Changes made inside this class go through setMode so each one redraws; a direct write skips
    * the rebuild.
    */
   public int mode;

   /**
    * Resource strings are read once when the class loads; the earlier and later trip labels use
    * separate string ids on compact layouts.
    */
   static
   {
      settings = AppContext.getInstance();
      fromFormat = AppContext.getString(401);
      toFormat = AppContext.getString(91);
      noEarlierTripsLabel = AppContext.getString(253);
      noLaterTripsLabel = AppContext.getString(256);
      rerouteLabel = AppContext.getString(315);
      headerText = AppContext.getString(239);
      titleText = AppContext.getString(33);
      String directionsText;
      if (AppContext.isCompact())
      {
         directionsText = AppContext.getString(474);
      }
      else
      {
         directionsText = AppContext.getString(461);
      }
      earlierTripsLabel = directionsText;
      String altText;
      if (!AppContext.isCompact())
      {
         altText = AppContext.getString(462);
      }
      else
      {
         altText = AppContext.getString(475);
      }
      laterTripsLabel = altText;
      doneLabel = AppContext.getString(483);
      statusLabel = AppContext.getString(35);
   }
}
