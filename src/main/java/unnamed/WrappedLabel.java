/*
 * A focusable widget that splits its text on '\n' into lines, draws each line in its own
 * TextPainter style and shortens it with "..." to fit the width. A single line wider than the
 * widget goes to a Canvas2 scroller instead, which is drawn while the label is focused, and tick
 * asks for repaints during that time. When focused or highlighted, the label draws a frame, and if
 * showBadge is set outside touch mode it also draws a caption and glyph on the right that narrow
 * the text. A shortcut key and pointer presses activate it, and the result is reported through
 * negative return codes. Shortened lines are cached until invalidate, a width change or new text.
 */
package unnamed;

public class WrappedLabel extends Widget {

	/**
	 * '\0' means the label has no shortcut; see hasMaskChar.
	 */
	private char shortcutKey;
	/**
	 * Non-null only when the text is a single line wider than the inner width; onNameChanged sets
	 * it.
	 */
	private Canvas2 scrollingLine;
	public final int stateCount;
	/**
	 * Index of the line that gets the cursor image; the shorter constructors set it equal to
	 * stateCount.
	 */
	private final int cursorLine;
	public String[] lines;
	/**
	 * Per-line cache of shortened text, parallel to lines. Null entries are filled during paint.
	 */
	public String[] renderedLines;
	/**
	 * Per-line styles. Lines past its length, or all lines when it is null, use textPainter.
	 */
	public final TextPainter[] styles;
	private final boolean showBadge;
	private final GlyphRenderer badgeFont;
	private boolean selectable;
	public TextSelection cursor;
	private final int badgeWidth;
	private int textColor = 0xff025ec6;
	public boolean enabled = true;
	// A highlighted label draws its background as if focused.
	public boolean highlighted;
	private int backgroundColor = 0xff000000;
	/**
	 * Frame arrays passed unchanged to LayoutBox.paintFrameWithColors when hasIcon is set.
	 */
	private int[][] frameColors;
	private int[] frameWidths;
	private int[][] frameRadii;
	private int[][] frameCorners;
	private int[] frameOffsets;
	/**
	 * Gradient ends. An unfocused label fills dark to light; a focused one fills light to dark
	 * inside its frame.
	 */
	public int gradientDark = 0xfffff581;
	public int gradientLight = 0xfffff9dd;
	public boolean hasIcon;
	
	public final boolean getEnabled() {
		return this.enabled;
	}
	
	public final String getName() {
		return this.name;
	}

	/**
	 * Plain label with no states, no per-line styles and no cursor image.
	 */
	public WrappedLabel(final int x, final int y, final int width, final int padLeft, final int padRight, final TextPainter textPainter, final String text, final boolean showBadge, final GlyphRenderer glyphRenderer) {
		this(x, y, width, padLeft, padRight, textPainter, text, showBadge, glyphRenderer, 0, null, null);
	}

	public WrappedLabel(final int x, final int y, final int width, final int padLeft, final int padRight, final TextPainter textPainter, final String text, final boolean showBadge, final GlyphRenderer glyphRenderer, final int stateCount, final TextPainter[] styles, final ImageWrapper cursorImage) {
		this(x, y, width, padLeft, padRight, textPainter, text, showBadge, glyphRenderer, stateCount, stateCount, styles, cursorImage);
	}

	/**
	 * showBadge and badgeWidth are set before onNameChanged because it calls badgeSpace. The
	 * one-line height given to super is then replaced by computeHeight for the real line count.
	 */
	public WrappedLabel(final int x, final int y, final int width, final int padLeft, final int padRight, final TextPainter textPainter, final String text, final boolean showBadge, final GlyphRenderer glyphRenderer, final int stateCount, final int cursorLine, final TextPainter[] styles, final ImageWrapper cursorImage) {
		super(x, y, width, textPainter.getFontHeight() + defaultPadding() * 2, padLeft, padRight, textPainter);
		this.showBadge = showBadge;
		this.badgeFont = glyphRenderer;
		this.stateCount = stateCount;
		this.cursorLine = cursorLine;
		this.styles = styles;
		this.cursor = new TextSelection(cursorImage);
		this.badgeWidth = glyphRenderer.getGlyphWidth('\ued23');
		this.onNameChanged(text);
		this.computeHeight(false);
	}

	public final void setMask(final char shortcutKey, final boolean selectable) {
		this.shortcutKey = shortcutKey;
		this.selectable = selectable;
	}

	public final void setColors(final int textColor, final int backgroundColor) {
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
	}

	public final void setFrame(final int[][] frameColors, final int[] frameWidths, final int[][] frameRadii, final int[][] frameCorners, final int[] frameOffsets) {
		this.frameColors = frameColors;
		this.frameWidths = frameWidths;
		this.frameRadii = frameRadii;
		this.frameCorners = frameCorners;
		this.frameOffsets = frameOffsets;
	}

	/**
	 * Only a scrolling label, which must be focused and hold a scroller, asks for a repaint on
	 * each tick.
	 */
	@Override
    public void tick(final int elapsed) {
		if (this.isScrolling()) {
			this.requestRepaint();
		}
	}

	/**
	 * Returns -3, the same code onKey uses for activation, for pointer events of subkind one or
	 * two, and -1 otherwise.
	 */
	public final int checkPointer(final InputEvent pointerActionEvent) {
		if (pointerActionEvent.isSubkindOneOrTwo()) {
			return -3;
		}
		return -1;
	}

	/**
	 * Width reserved on the right for the caption and glyph: glyph width plus 12 plus caption
	 * width, for example 10 + 12 + 30 = 52. It is 0 in touch mode or without a badge.
	 */
	private int badgeSpace() {
		if (this.showBadge && !AppContext.isTouchMode()) {
			return this.badgeWidth + 8 + 4 + this.textPainter.stringWidth(AppContext.getString(83));
		}
		return 0;
	}

	public final boolean hasMaskChar() {
		return this.shortcutKey != '\0';
	}

	private boolean isScrolling() {
		return this.isFocused() && this.scrollingLine != null;
	}

	/**
	 * A width change can make the single line fit or stop fitting, so the text is split again;
	 * this also replaces the cached lines.
	 */
	@Override
    public final void onLayout(final int prevX, final int prevWidth) {
		if (prevWidth != this.width) {
			this.onNameChanged(this.name);
		}
	}

	@Override
    public TextPainter getStyle(final int line, final boolean focused) {
		if (this.styles != null && line < this.styles.length) {
			return this.styles[line];
		}
		return this.textPainter;
	}

	/**
	 * Height is twice the padding plus each line's style height. For example, padding 3 with lines
	 * of 16 and 12 gives 34.
	 */
	public void computeHeight(final boolean b) {
		int height = defaultPadding() * 2;
		for (int i = 0; i < this.lines.length; ++i) {
			if (this.styles != null && i < this.styles.length) {
				height += this.styles[i].getFontHeight();
			} else {
				height += this.textPainter.getFontHeight();
			}
		}
		this.setHeight(height);
	}

	public final void onNameChanged(final String name) {
		this.name = name;
		this.lines = StringUtil.split(name, '\n');
		this.renderedLines = new String[this.lines.length];
		// The scroller is used only for exactly one line, and multi-line text is shortened line by
		// line instead. The scroller's width leaves room for the badge.
		if (this.lines.length == 1 && this.textPainter.stringWidth(this.lines[0]) > this.innerWidth()) {
			this.scrollingLine = new Canvas2(this.textPainter, this.name, this.innerWidth() - this.badgeSpace(), 0xff2a4568);
		} else {
			this.scrollingLine = null;
		}
	}

	@Override
    public void invalidate(final boolean relayout) {
		// Cached lines are cleared so the next paint shortens them again.
		for (int length = this.renderedLines.length, i = 0; i < length; ++i) {
			this.renderedLines[i] = null;
		}
		super.invalidate(relayout);
	}

	@Override
    public int onKey(final KeyStroke canvasKeyEvent) {
		// The shortcut key activates the label from anywhere. It returns -3 if the label was
		// already focused or is selectable, and -2 otherwise.
		if (this.shortcutKey != '\0' && canvasKeyEvent.firstTo == this.shortcutKey) {
			final boolean focused = this.isFocused();
			this.activate();
			if (this.selectable || focused) {
				return -3;
			}
			return -2;
		} else if (this.isFocused()) {
			switch (canvasKeyEvent.secondTo) {
			default: {
				return super.onKey(canvasKeyEvent);
			}
			case 11:
			case 4: {
				if (this.showBadge) {
					return -4;
				}
				return -1;
			}
			case 7: {
				return -3;
			}
			}
		} else {
			return super.onKey(canvasKeyEvent);
		}
	}

	@Override
    public void paint(final Canvas2 g, final int x, final int y) {
		int textWidth = this.innerWidth();
		final int defaultPadding = defaultPadding();
		final int width = this.width;
		final int height = this.height;
		// A highlighted label gets the same frame and badge as a focused one.
		if (this.isFocused() || this.highlighted) {
			if (this.hasIcon) {
				LayoutBox.paintFrameWithColors(g, x, y, width, height, this.frameColors, this.frameWidths, this.frameRadii, this.frameCorners, this.frameOffsets);
				LayoutBox.fillGradientRows(g, this.gradientLight, this.gradientDark, x + 3, y + 3, width - 6, height - 6);
			} else {
				LayoutBox.paintFrame(g, x, y, this);
			}
			if (this.showBadge && !AppContext.isTouchMode()) {
				this.textPainter.setColor(this.backgroundColor);
				final int badgeSpace = this.badgeSpace();
				// The text loses the badge space minus 2 pixels, while the caption starts exactly
				// badgeSpace from the right edge.
				textWidth -= badgeSpace - 2;
				final int captionX = x + width - badgeSpace;
				this.textPainter.drawText(g, AppContext.getString(83), captionX, y + defaultPadding);
				// The glyph is centered vertically and ends 4 pixels from the right edge.
				final int badgeY = y + (height - this.badgeFont.getGlyphHeight('\ued23')) / 2;
				this.badgeFont.drawGlyph('\ued23', g, x + width - this.badgeWidth - 4, badgeY);
			}
		} else if (this.hasIcon) {
			LayoutBox.fillGradientRows(g, this.gradientDark, this.gradientLight, x, y, width, height);
		} else if (this.scrollingLine != null) {
			this.scrollingLine.resetScroll();
		}
		// A disabled label is drawn in a fixed gray.
		this.textPainter.setColor(this.enabled ? this.textColor : 0xffc8c8c8);
		int textX = x + this.padLeft;
		int textY = y + defaultPadding;
		// Only a focused label scrolls; an unfocused single long line falls through to the
		// shortened path below.
		if (this.lines.length == 1 && this.isScrolling()) {
			this.scrollingLine.drawOn(g, textX, textY);
		} else {
			for (int i = 0; i < this.lines.length; ++i) {
				if (i == this.cursorLine && this.cursor.hasImage()) {
					// draw the cursor inside the widget bounds, then restore the previous clip
					final int clipX = g.getClipX();
					final int clipY = g.getClipY();
					final int clipWidth = g.getClipWidth();
					final int clipHeight = g.getClipHeight();
					g.clipRect(x, y, width, height);
					this.cursor.draw(g, textX, textY);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					// Text after the cursor shifts right by the image width plus 4 pixels. textX
					// is not reset, so the following lines keep that shift.
					final int imageSpace = this.cursor.getWidth() + 4;
					textWidth -= imageSpace;
					textX += imageSpace;
				}
				final TextPainter style = this.getStyle(i, this.isFocused());
				if (style != null) {
					// The width in effect at the first paint is cached with the line, and it stays
					// until invalidate or new text.
					if (this.renderedLines[i] == null) {
						this.renderedLines[i] = TextWrap.ellipsize(this.lines[i], style, textWidth, "...");
					}
					style.drawText(g, this.renderedLines[i], textX, textY);
					textY += style.getFontHeight();
				}
			}
		}
		this.textPainter.setColor(0);
	}

	public final String getText() {
		return this.name;
	}

	/**
	 * Height is recomputed because the new text may have a different number of lines.
	 */
	public final void setText(String text) {
		this.onNameChanged(text);
		this.computeHeight(false);
		this.repaint();
	}

	/** Insets the text by the given width on both sides. */
	public final void setBorder(int width) {
		this.padRight = width;
		this.setPadLeft(width);
	}

	/** The key that activates the label from anywhere in its list. */
	public final void setShortcut(char key, boolean selectable) {
		this.setMask(key, selectable);
	}
}
