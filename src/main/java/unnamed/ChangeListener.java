package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One class for several roles, chosen by constructor: the canvas's pointer translator
 * (press/drag/release into InputEvents), a radio group of ComboBoxes and the option handles it
 * gives out, the receiver of street-level image tiles, and a coverage span of the path
 * rasterizer (start, end, winding, next).
 */
public final class ChangeListener {
    // Span of the rasterizer's coverage list, in subpixels.
    public int start;
    public int end;
    public int winding;
    public ChangeListener next;

    // Pointer translator: a press that moves less than this many pixels stays a tap; one held
    // this long is a long press.
    private static final int DRAG_SLOP = 6;
    private static final long LONG_PRESS = 800L;
    private static final long DOUBLE_TAP = 300L;
    private boolean flicks;
    private boolean doubleTaps;
    private int pressX;
    private int pressY;
    private long pressTime;
    private long releaseTime;
    private boolean dragging;

    // Radio group, or one option of a group.
    private Vector options;
    /**
     * -1 while no option is chosen.
     */
    private int selected = -1;
    private ChangeListener group;
    private int index;

    // Street-level tiles: (first, second) -> bytes of the last group received.
    private Hashtable tiles;
    private int tileGroup;

    /**
     * A coverage span, taken from the rasterizer's pool.
     */
    public ChangeListener() {
    }

    /**
     * A radio group; the flag says whether a choice is required from the start (option 0).
     */
    public ChangeListener(boolean preselect) {
        this.options = new Vector();
        if (preselect) {
            this.selected = 0;
        }
    }

    /**
     * The pointer translator: flicks turn a fast short drag into a flick event (subkinds 3 to 6),
     * doubleTaps turns a press soon after a release into kind 3.
     */
    public ChangeListener(boolean flicks, boolean doubleTaps) {
        this.flicks = flicks;
        this.doubleTaps = doubleTaps;
    }

    private ChangeListener(ChangeListener group, int index) {
        this.group = group;
        this.index = index;
    }

    /**
     * action 0 press, 1 release, 2 drag. Kinds: 0 press, 3 second press, 2 drag (source = press
     * point minus pointer, the way content scrolls), 1 release after a drag, 4 release without
     * one (subkind 1 tap, 2 long press).
     */
    public final InputEvent translate(int action, int x, int y) {
        long now = System.currentTimeMillis();
        if (action == 0) {
            // Kind 3 needs a press within 300 ms of the last release; releaseTime starts at 0.
            int kind = (doubleTaps && now - releaseTime < DOUBLE_TAP) ? 3 : 0;
            pressX = x;
            pressY = y;
            pressTime = now;
            dragging = false;
            return new InputEvent(kind, 0, x, y, now, new Point(0, 0));
        }
        // Press point minus pointer, so moving the pointer right or down gives negative values.
        int dx = pressX - x;
        int dy = pressY - y;
        // Strictly more than 6 pixels. Once set, dragging holds until the next press, even if the
        // pointer comes back.
        if (Math.abs(dx) > DRAG_SLOP || Math.abs(dy) > DRAG_SLOP) {
            dragging = true;
        }
        if (action == 2) {
            return new InputEvent(2, 0, x, y, now, new Point(dx, dy));
        }
        // Set on every release, tap or drag, so the next press can be a double tap.
        releaseTime = now;
        if (dragging) {
            int subkind = 0;
            // A drag released 300 ms or later after the press gets subkind 0, not a flick.
            if (flicks && now - pressTime < 300L) {
                // 3 up, 4 down, 5 left, 6 right: the direction the content was thrown.
                if (Math.abs(dy) >= Math.abs(dx)) {
                    subkind = dy > 0 ? 3 : 4;
                } else {
                    subkind = dx > 0 ? 5 : 6;
                }
            }
            return new InputEvent(1, subkind, x, y, now, new Point(dx, dy));
        }
        // A press held exactly 800 ms already counts as long.
        int subkind = now - pressTime >= LONG_PRESS ? 2 : 1;
        return new InputEvent(4, subkind, x, y, now, new Point(dx, dy));
    }

    public final void register(ComboBox box) {
        options.addElement(box);
        // The option registered at the preselected index is switched on as it arrives.
        if (options.size() - 1 == selected) {
            box.toggle();
        }
    }

    /**
     * The user picked box: it becomes the choice and the previous choice is cleared.
     */
    public final void select(ComboBox box) {
        int picked = options.indexOf(box);
        if (picked == -1) {
            return;
        }
        // The previous choice is cleared only if it differs from the pick and is still in range.
        if (selected >= 0 && selected != picked && selected < options.size()) {
            ComboBox previous = (ComboBox) options.elementAt(selected);
            previous.clearExpanded();
            previous.repaint();
        }
        selected = picked;
    }

    /**
     * A handle on option index of this group; select() on it picks that option.
     */
    public final ChangeListener getOption(int index) {
        // A new handle each time; it is not added to options.
        return new ChangeListener(this, index);
    }

    public final void select() {
        if (group != null && index >= 0 && index < group.options.size()) {
            ComboBox box = (ComboBox) group.options.elementAt(index);
            if (group.selected != index) {
                box.clearExpanded();
            }
            box.toggle();
            group.select(box);
        }
    }

    /**
     * Index of the chosen option, -1 when none is.
     */
    public final int getValue() {
        return selected;
    }

    /**
     * Takes one tile of a street-level image group; a new group drops the tiles of the previous.
     */
    public final void onChange(int groupId, int first, int second, byte[] data) {
        // Tiles of one group accumulate, and a repeated (first, second) overwrites the earlier
        // tile.
        if (tiles == null || groupId != tileGroup) {
            tiles = new Hashtable();
            tileGroup = groupId;
        }
        // first goes in the high 16 bits and second in the low 16, e.g. (2, 5) gives 0x20005. The
        // mask stops a negative second from spilling into first.
        tiles.put(new Integer((first << 16) | (second & 0xffff)), data);
    }

    /** The bytes of tile (first, second) of the last group received, or null. */
    public final byte[] getTile(int first, int second) {
        return tiles == null ? null : (byte[]) tiles.get(new Integer((first << 16) | (second & 0xffff)));
    }
}
