/*
 * Paints a box's children inside a frame whose width is derived from the number of outline colors,
 * clipping the painting to the area inside it. The four default colors fix maxColorIndex at 3, the
 * outline width at 5 and the inner offset at 3, so a box 100 pixels wide keeps 92 for its content.
 * Subclasses supply the header height and the content item. Pointer and input events go to findAt
 * at their start point, and key strokes to findChildForEvent.
 */
package unnamed;

/**
 * Class that draws a frame around its contents.
 */
public abstract class OutlinedBox extends NodeContainer {

	/**
	 * Default color codes for the outlines.
	 */
	public static final int[] defaultOutlineColors = { 0xFF2A4568, 0xFFB5D5F9, 0x00C5F5FF, 0xFFFFFFFF };

	/**
	 * Color codes for the outlines.
	 */
	public int[] outlineColors;
	/**
	 * Index of the last outline color.
	 */
	public static final int maxColorIndex = defaultOutlineColors.length - 1;
	/**
	 * One pixel per color plus one, so 5 with the default colors.
	 */
	public static final int outlineWidth = maxColorIndex + 1 + 1;
	public static final int innerOffset = maxColorIndex;

	public abstract int getHeaderHeight();

	public final int getOffsetX() {
		return outlineWidth;
	}

	public int getInnerWidth() {
		return width - innerOffset - outlineWidth;
	}

	public OutlinedBox(int width, int height, int metrics, int fontHeight) {
		super(width, height, metrics, fontHeight);
		setOutlineColors(defaultOutlineColors);
	}

	/**
	 * Sets colors for outlines.
	 */
	public final void setOutlineColors(int outlineColors[]) {
		// The color count must match the defaults, since the frame geometry is derived from their
		// length. The given array is stored, not copied.
		if (outlineColors.length != defaultOutlineColors.length) {
			throw new IllegalArgumentException("Number of outline colors should be equal to " + defaultOutlineColors.length);
		}
		this.outlineColors = outlineColors;
	}

	public abstract Item getContent();

	public void paint(Canvas2 canvas, int offX, int offY) {
		int oldClipX = canvas.getClipX();
		int oldClipY = canvas.getClipY();
		int oldClipW = canvas.getClipWidth();
		int oldClipH = canvas.getClipHeight();

		// The clip covers only the inner width and the header height, and the caller's clip is
		// restored afterwards.
		canvas.setClip(offX + getOffsetX(), offY + getOffsetY(), getInnerWidth(), getHeaderHeight());
		super.paint(canvas, offX, offY);
		canvas.restoreClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	// Input and painting entry points the screens call on their root box.
	public final int dispatchPointer(InputEvent event) {
		return findAt(event, event.startX, event.startY);
	}

	public final int handleInput(InputEvent event) {
		return findAt(event, event.startX, event.startY);
	}

	public final int handlePointer(InputEvent event) {
		return findAt(event, event.startX, event.startY);
	}

	public final int keyAction(KeyStroke key) {
		return findChildForEvent(key);
	}

	public final void render(Canvas2 canvas, int x, int y) {
		paintIfVisible(canvas, x, y);
	}
}
