/*
 * Draws a bordered box around a single child, optionally with a triangular pointer from a
 * highlight point down to the box's bottom edge. Before painting, draw resizes the outer height to
 * fit the child plus both border bands, capped at maxWidth; passing fixedWidth stores a zero limit
 * and turns this resizing off. The inner rectangle in boxX to boxHeight is recomputed from the
 * offsets at construction, on each bounds change and before each contains test, and the child is
 * painted last through the superclass.
 */
package unnamed;

public final class FramedBox extends OutlinedBox {

	private final int maxWidth;
	private int highlightStart = -1;
	private int highlightEnd = -1;

	public final int getInnerWidth() {
		return width - OutlinedBox.maxColorIndex * 2;
	}

	public static int innerSize(int size) {
		return size - OutlinedBox.maxColorIndex * 2;
	}

	public final void draw(Canvas2 canvas, int x, int y) {
		if(maxWidth != 0 && getChildCount() != 0) {
			Item child = getChild(0);
			int innerWidth = child.height;
			// Example with maxColorIndex 2 and maxWidth 100: a 70-high child gives min(74, 100),
			// so the height becomes 74; on the next draw the inner height is 70 and no resize
			// happens.
			if(innerWidth != getHeaderHeight()) {
				setInnerWidth(Math.min(innerWidth + OutlinedBox.maxColorIndex * 2, maxWidth));
			}
		}

		// Fills the whole box with the colour stored after the border bands, then draws one
		// outline per band, each inset one pixel further.
		canvas.setColor(outlineColors[OutlinedBox.maxColorIndex]);
		canvas.fillRect(x, y, width, height);

		for(int i = 0; i < OutlinedBox.maxColorIndex; ++i) {
			canvas.setColor(outlineColors[i]);
			canvas.drawRect(x + i, y + i, width - i * 2, height - i * 2);
		}

		// The pointer appears only when both highlight values are set and the point lies below the
		// box's bottom; an inner width of 80 gives a base 10 wide whose right end sits at x + 70.
		if(highlightStart != -1 && highlightEnd != -1 && highlightEnd > getContentBottom()) {
			int halfChevronWidth = getInnerWidth() / 8;
			int innerX = x + getInnerWidth() - halfChevronWidth;
			canvas.setColor(-1);
			// Paints over part of the bottom border band under the pointer's base so the pointer
			// opens into the box.
			canvas.fillRect(innerX - halfChevronWidth + OutlinedBox.maxColorIndex, getContentBottom() - OutlinedBox.maxColorIndex, halfChevronWidth - OutlinedBox.maxColorIndex * 2, OutlinedBox.maxColorIndex);
			canvas.setColor(-1);
			canvas.fillTriangle(highlightStart, highlightEnd, innerX, getContentBottom(), innerX - halfChevronWidth, getContentBottom());

			for(int i = OutlinedBox.maxColorIndex - 1; i >= 0; --i) {
				canvas.setColor(outlineColors[i]);
				canvas.drawLine(highlightStart + i, highlightEnd - i, innerX - i, getContentBottom() - i);
				canvas.drawLine(highlightStart + i, highlightEnd - i, innerX - halfChevronWidth + i, getContentBottom() - i);
			}
		}

		super.draw(canvas, x, y);
	}

	/**
	 * super receives the original maxWidth as the height; only the stored limit is zeroed for a
	 * fixed box.
	 */
	public FramedBox(int x, int y, int width, int maxWidth, boolean fixedWidth) {
		super(x, y, width, maxWidth);
		if(fixedWidth) {
			maxWidth = 0;
		}

		this.maxWidth = maxWidth;
		updateBox();
	}

	public final Item getContent() {
		return getChildCount() > 0 ? getChild(0) : null;
	}

	public final int getOffsetY() {
		return OutlinedBox.maxColorIndex;
	}

	public final int getHeaderHeight() {
		return innerSize(height);
	}

	public final void setHighlight(int startY, int endY) {
		highlightStart = startY;
		highlightEnd = endY;
	}

	public final void setChild(Item child) {
		removeAll();
		addChild(child);
	}

	// The inner box (inside the border), kept up to date with the bounds.
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;

	public void onBoundsChanged(int prevOffX, int prevOffY, int prevWidth, int prevHeight) {
		updateBox();
		super.onBoundsChanged(prevOffX, prevOffY, prevWidth, prevHeight);
	}

	private void updateBox() {
		boxX = offsetX + OutlinedBox.maxColorIndex;
		boxY = offsetY + OutlinedBox.maxColorIndex;
		boxWidth = getInnerWidth();
		boxHeight = getHeaderHeight();
	}

	/** Whether the point, in the parent's coordinates, lies inside the border. */
	public final boolean contains(int x, int y) {
		updateBox();
		return x >= boxX && y >= boxY && x < boxX + boxWidth && y < boxY + boxHeight;
	}

	/** Bottom of the box, where the pointer of a highlight starts. */
	public final int getContentBottom() {
		return offsetY + height;
	}

	/** Sets the outer height (the name follows the resize in draw). */
	public final void setInnerWidth(int size) {
		setHeight(size);
	}

	public final Item getChild() {
		return getContent();
	}

	public final void showPane(ScrollPane pane) {
		setChild(pane);
	}

	public final int dispatchInput(InputEvent event) {
		return findAt(event, event.startX, event.startY);
	}
}
