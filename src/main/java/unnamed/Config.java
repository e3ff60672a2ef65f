/*
 * Acts as the MIDP canvas for a MapController, passing the platform's display, size, key and
 * pointer callbacks on to it. Native key codes become KeyStroke objects, and pointer coordinates
 * pass through a ChangeListener before they reach the controller. App-level Badge commands are
 * wrapped as MIDP Commands through static maps shared by every instance, so a Command the platform
 * reports can be mapped back to its Badge. attachController must run before the canvas is shown or
 * gets input, because most callbacks use controller and pointerTranslator without a null check.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Config extends Canvas {

  /**
   * Badge to Command cache. No entry is ever removed, so each Badge keeps one Command and a later
   * removeCommand finds the same instance that addCommand registered.
   */
  private static Hashtable commandMap = new Hashtable();

  /**
   * Reverse map from Command back to Badge, filled at the same time as commandMap inside
   * toCommand.
   */
  private static Hashtable commandTargets = new Hashtable();

  private final MIDlet midlet;

  private MapController controller;

  /**
   * In general, we use event handling from MapController, but the Canvas needs
   * this object to perform pointer coordinate translations.
   */
  private ChangeListener pointerTranslator;

  /**
   * Makes the first paint report the canvas size to the controller once, even if the platform
   * never called sizeChanged before painting.
   */
  private boolean needsSizing = true;
  
  public Badge leftCommand = null;
  
  public Badge rightCommand = null;

  public final void removeMenuItem(Badge c) {
    Command wrapper = Config.toCommand(c);
    this.removeCommand(wrapper);
  }

  public final void addMenuItem(Badge c) {
    Command wrapper = Config.toCommand(c);
    this.addCommand(wrapper);
  }
  
  /**
   * KeyStroke reused while the same native key keeps repeating, so a held key does not allocate a
   * new event on each repeat.
   */
  private KeyStroke lastKey;

  private void dispatchKey(KeyStroke ev) {
    controller.keyPressed(ev);
  }

  public final void post(Runnable r) {
    Display.getDisplay(midlet).callSerially(r);
  }

  public final void show() {
    Display.getDisplay(midlet).setCurrent(this);
  }

  public Config(MIDlet midlet) {
    this.midlet = midlet;
  }

  public final void showNotify() {
    controller.showNotify();
  }

  public final void hideNotify() {
    controller.hideNotify();
  }

  public final void sizeChanged(int width, int height) {
    // Checked because the platform can report a size before attachController has set a controller.
    if (controller != null) {
      controller.sizeChanged(width, height);
    }
  }

  public final void pointerDragged(int x, int y) {
    // The first argument to translate tells drag (2), release (1) and press (0) apart.
    InputEvent te = pointerTranslator.translate(2, x, y);
    controller.pointerEvent(te);
  }

  public final void pointerReleased(int x, int y) {
    InputEvent te = pointerTranslator.translate(1, x, y);
    controller.pointerEvent(te);
  }

  public final void pointerPressed(int x, int y) {
    InputEvent te = pointerTranslator.translate(0, x, y);
    controller.pointerEvent(te);
  }

  public final void keyReleased(int keyCode) {
    final KeyStroke ev = translateKey(keyCode, false);
    controller.keyReleased(ev);
  }

  public final void keyPressed(int keyCode) {
    dispatchKey(translateKey(keyCode, false));
  }

  public final void keyRepeated(int keyCode) {
    // Translates again only when the native code differs from the cached stroke's firstFrom;
    // holding one key builds a single stroke marked as repeated and then resends it.
    if (lastKey == null || keyCode != lastKey.firstFrom) {
      lastKey = translateKey(keyCode, true);
    }
    dispatchKey(lastKey);
  }

  /**
   * Builds the Command on first use from the Badge's text, command type and priority, and records
   * it in both maps.
   */
  private static Command toCommand(Badge c) {
    Command rv = (Command) commandMap.get(c);
    if (rv == null) {
      commandMap.put(c, rv = new Command(c.text, c.commandType, c.priority));
      commandTargets.put(rv, c);
    }
    return rv;
  }

  /**
   * The special key is chosen in this order: the code -9999 gives 0; a search key gives 7; the
   * left and right soft keys give 5 and 6 only when commands are not used; delete or clear gives
   * 8. Otherwise it comes from the game action (1→1, 2→3, 5→4, 6→2, any other value→0). For
   * example, game action 6 yields special key 2.
   */
  private KeyStroke translateKey(int nativeCode, boolean isRepeated) {
    int logicalCode = AppContext.mapKeyCode(nativeCode), baseCode = AppContext.getInstance()
        .getGameAction(this, logicalCode);
    int specialKey = 0;
    if (nativeCode == -9999) {
      // not treated as a special key
    } else if (AppContext.getInstance().isSearchKey(this, nativeCode)) {
      specialKey = 7;
    } else if (nativeCode == AppContext.leftSoftKey
        && !AppContext.useCommands) {
      specialKey = 5;
    } else if (nativeCode == AppContext.rightSoftKey
        && !AppContext.useCommands) {
      specialKey = 6;
    } else if (nativeCode == AppContext.deleteKey
        || nativeCode == AppContext.clearKey) {
      specialKey = 8;
    } else {
      switch (baseCode) {
      case 1:
        specialKey = 1;
        break;
      case 2:
        specialKey = 3;
        break;
      case 5:
        specialKey = 4;
        break;
      case 6:
        specialKey = 2;
        break;
      }
    }
    return new KeyStroke(nativeCode, logicalCode, specialKey,
        isRepeated);
  }

  public final void attachController(MapController controller) {
    this.controller = controller;
    this.pointerTranslator = new ChangeListener(false, false);
    // Without commands, the canvas goes full screen and soft keys arrive as key events. With
    // commands, a TaskQueue wrapping the controller receives the command callbacks.
    if (!AppContext.useCommands) {
      setFullScreenMode(true);
    }
    if (AppContext.useCommands) {
      setCommandListener(new TaskQueue(controller));
    }
  }

  public final void paint(Graphics piGraphics) {
    if (needsSizing) {
      needsSizing = false;
      sizeChanged(getWidth(), getHeight());
    }
    controller.paint(new Canvas2(piGraphics));
  }

  public final void showAlert(String message, String title,
      boolean attachCancelButton, Badge[] commands,
      CommandHandler listener) {
    // Does nothing if an Alert is already on screen, so a second alert requested meanwhile is
    // dropped.
    if (!(Display.getDisplay(midlet).getCurrent() instanceof Alert)) {
      Alert alert = new Alert(message, title, null, AlertType.ERROR);
      // we don't really want a timeout
      alert.setTimeout(Alert.FOREVER);
      boolean setup = false;
      if (commands != null) {
        setup = true;
        int i = 0;
        for (; i < commands.length; i++) {
          alert.addCommand(toCommand(commands[i]));
        }
      }
      if (attachCancelButton) {
        setup = true;
        alert.addCommand(toCommand(controller.cancelCommand));
      }
      // A listener is installed only when at least one command was added; otherwise the Alert
      // keeps its default handling.
      if (setup) {
        alert.setCommandListener(new TaskQueue(listener));
      }
      Display.getDisplay(midlet).setCurrent(alert);
    }
  }

  /**
   * Assigns commands to the designated "soft" keys
   * 
   * @param left
   *            The Badge mapped to the left soft key
   * @param right
   *            The Badge mapped to the right soft key
   */
  public final void setSoftKeys(Badge left, Badge right) {
    // Has an effect only when commands are used. A null Badge removes the current one, and a
    // different Badge replaces it. An equal Badge changes nothing, so repeated calls never add the
    // same command twice.
    if (AppContext.useCommands) {
      if (left == null && this.leftCommand != null) {
        removeMenuItem(this.leftCommand);
        this.leftCommand = null;
      } else {
        if (left != null && !left.equals(this.leftCommand)) {
          if (this.leftCommand != null) {
            removeMenuItem(this.leftCommand);
          }
          this.leftCommand = left;
          addMenuItem(this.leftCommand);
        }
      }
      if (right == null && this.rightCommand != null) {
        removeMenuItem(this.rightCommand);
        this.rightCommand = null;
      } else {
        if (right != null && !right.equals(this.rightCommand)) {
          if (this.rightCommand != null) {
            removeMenuItem(this.rightCommand);
          }
          this.rightCommand = right;
          addMenuItem(this.rightCommand);
        }
      }
    }
  }

  /**
   * Returns null for any Command that was not created through toCommand.
   */
  public static Badge findTarget(Command c) {
    return (Badge) commandTargets.get(c);
  }

  public static Badge lookupCommand(Command c) {
    return findTarget(c);
  }

  public final void addCommand(Badge c) {
    addMenuItem(c);
  }

  public final void removeCommand(Badge c) {
    removeMenuItem(c);
  }

  /** Runs the task on the UI thread. */
  public final void schedule(TaskQueue task) {
    post(task);
  }
}
