package unnamed;

/**
 * A label that splits its text on newlines and draws one line per style, ellipsizing lines that
 * are too wide. A single overlong line gets a scrolling canvas instead while focused.
 */
public class WrappedLabel extends Widget {

	private char maskChar;
	private Canvas2 tooltip;
	public final int stateCount;
	private final int cursorLine;
	public String[] lines;
	public String[] renderedLines;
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
	private int[][] frameColors;
	private int[] frameWidths;
	private int[][] frameRadii;
	private int[][] frameCorners;
	private int[] frameOffsets;
	public int iconTint = 0xfffff581;
	public int iconId = 0xfffff9dd;
	public boolean hasIcon;
	
	public final boolean getEnabled() {
		return this.enabled;
	}
	
	public final String getName() {
		return this.name;
	}

	/**
	 * Passes a state count of 0 and no styles or cursor image, so every line uses the owner font.
	 */
	public WrappedLabel(final int n, final int n2, final int n3, final int n4, final int n5, final TextPainter TextPainter, final String s, final boolean b, final GlyphRenderer glyphRenderer) {
		this(n, n2, n3, n4, n5, TextPainter, s, b, glyphRenderer, 0, null, null);
	}

	public WrappedLabel(final int n, final int n2, final int n3, final int n4, final int n5, final TextPainter TextPainter, final String s, final boolean b, final GlyphRenderer glyphRenderer, final int n6, final TextPainter[] array, final ImageWrapper imageWrapper) {
		// Uses the same value for the state count and the cursor line, so the cursor image sits on
		// that line index.
		this(n, n2, n3, n4, n5, TextPainter, s, b, glyphRenderer, n6, n6, array, imageWrapper);
	}

	public WrappedLabel(final int n, final int n2, final int n3, final int n4, final int n5, final TextPainter TextPainter, final String s, final boolean b, final GlyphRenderer glyphRenderer, final int n6, final int n7, final TextPainter[] array, final ImageWrapper imageWrapper) {
		// The starting height fits one line of the owner font plus padding above and below.
		// computeHeight below corrects it for the real line count.
		super(n, n2, n3, TextPainter.getFontHeight() + defaultPadding() * 2, n4, n5, TextPainter);
		this.showBadge = b;
		this.badgeFont = glyphRenderer;
		this.stateCount = n6;
		this.cursorLine = n7;
		this.styles = array;
		this.cursor = new TextSelection(imageWrapper);
		// Caches the badge glyph width once, since badgeSpace and paint both need it on every
		// call.
		this.badgeWidth = glyphRenderer.getGlyphWidth('\ued23');
		// Must run after styles and cursor are set, because it splits the lines that computeHeight
		// counts.
		this.onNameChanged(s);
		this.computeHeight(false);
	}

	public final void setMask(final char maskChar, final boolean selectable) {
		this.maskChar = maskChar;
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

	@Override
    public void tick(final int n) {
		// Only a focused label with an overlong single line animates, so only it asks for a
		// repaint on each tick.
		if (this.hasPopup()) {
			this.requestRepaint();
		}
	}

	public final int checkPointer(final InputEvent pointerActionEvent) {
		if (pointerActionEvent.isSubkindOneOrTwo()) {
			return -3;
		}
		return -1;
	}

	/**
	 * Width reserved on the right for the badge glyph, its caption and 8 + 4 pixels of gaps. It is
	 * 0 in touch mode or when there is no badge.
	 */
	private int badgeSpace() {
		if (this.showBadge && !AppContext.isTouchMode()) {
			return this.badgeWidth + 8 + 4 + this.textPainter.stringWidth(AppContext.getString(83));
		}
		return 0;
	}

	public final boolean hasMaskChar() {
		return this.maskChar != '\0';
	}

	private boolean hasPopup() {
		return this.isFocused() && this.tooltip != null;
	}

	/**
	 * A width change can change whether the single line overflows, so the text is split again to
	 * rebuild or drop the scrolling canvas.
	 */
	@Override
    public final void onLayout(final int n, final int n2) {
		if (n2 != this.width) {
			this.onNameChanged(this.name);
		}
	}

	@Override
    public TextPainter getStyle(final int n, final boolean b) {
		// Line indexes past the styles array fall back to the owner font. Line heights in
		// computeHeight follow the same rule.
		if (this.styles != null && n < this.styles.length) {
			return this.styles[n];
		}
		return this.textPainter;
	}

	/**
	 * Height is the padding twice plus each line's font height. For example, padding 2 and two
	 * 14-pixel lines give 32.
	 */
	public void computeHeight(final boolean b) {
		int n = defaultPadding() * 2;
		for (int i = 0; i < this.lines.length; ++i) {
			if (this.styles != null && i < this.styles.length) {
				n += this.styles[i].getFontHeight();
			} else {
				n += this.textPainter.getFontHeight();
			}
		}
		this.setHeight(n);
	}

	public final void onNameChanged(final String name) {
		this.name = name;
		this.lines = StringUtil.split(name, '\n');
		// New lines invalidate every cached ellipsized string. A fresh array of nulls forces paint
		// to recompute them.
		this.renderedLines = new String[this.lines.length];
		// A scrolling canvas is made only for a single line wider than the inner width. Its width
		// excludes the badge space, so scrolled text stays clear of the badge.
		if (this.lines.length == 1 && this.textPainter.stringWidth(this.lines[0]) > this.innerWidth()) {
			this.tooltip = new Canvas2(this.textPainter, this.name, this.innerWidth() - this.badgeSpace(), 0xff2a4568);
		} else {
			this.tooltip = null;
		}
	}

	@Override
    public void invalidate(final boolean b) {
		// Clearing the cache makes paint ellipsize again at the current width.
		for (int length = this.renderedLines.length, i = 0; i < length; ++i) {
			this.renderedLines[i] = null;
		}
		super.invalidate(b);
	}

	@Override
    public int onKey(final KeyStroke canvasKeyEvent) {
		// The mask character activates the label from anywhere. It returns -3 if the label was
		// already focused or is selectable, and -2 otherwise.
		if (this.maskChar != '\0' && canvasKeyEvent.firstTo == this.maskChar) {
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
    public void paint(final Canvas2 rectF, final int n, final int n2) {
		int n3 = this.innerWidth();
		final int defaultPadding = defaultPadding();
		final int width = this.width;
		final int height = this.height;
		if (this.isFocused() || this.highlighted) {
			if (this.hasIcon) {
				LayoutBox.paintFrameWithColors(rectF, n, n2, width, height, this.frameColors, this.frameWidths, this.frameRadii, this.frameCorners, this.frameOffsets);
				LayoutBox.fillGradientRows(rectF, this.iconId, this.iconTint, n + 3, n2 + 3, width - 6, height - 6);
			} else {
				LayoutBox.paintFrame(rectF, n, n2, this);
			}
			if (this.showBadge && !AppContext.isTouchMode()) {
				this.textPainter.setColor(this.backgroundColor);
				final int badgeSpace = this.badgeSpace();
				// Narrows the text width by the badge space minus 2 pixels, so ellipsized lines
				// stop before the badge.
				n3 -= badgeSpace - 2;
				final int n4 = n + width - badgeSpace;
				this.textPainter.drawText(rectF, AppContext.getString(83), n4, n2 + defaultPadding);
				final int n5 = n2 + (height - this.badgeFont.getGlyphHeight('\ued23')) / 2;
				this.badgeFont.drawGlyph('\ued23', rectF, n + width - this.badgeWidth - 4, n5);
			}
		} else if (this.hasIcon) {
			LayoutBox.fillGradientRows(rectF, this.iconTint, this.iconId, n, n2, width, height);
		} else if (this.tooltip != null) {
			// When unfocused, the scrolling canvas goes back to its start, so the next focus
			// scrolls from the beginning.
			this.tooltip.resetScroll();
		}
		this.textPainter.setColor(this.enabled ? this.textColor : 0xffc8c8c8);
		int n6 = n + this.padLeft;
		int n7 = n2 + defaultPadding;
		if (this.lines.length == 1 && this.hasPopup()) {
			this.tooltip.drawOn(rectF, n6, n7);
		} else {
			for (int i = 0; i < this.lines.length; ++i) {
				// The cursor image shifts this line and every later line right by its width plus
				// 4, and narrows the width left for ellipsizing.
				if (i == this.cursorLine && this.cursor.hasImage()) {
					// draw the cursor inside the widget bounds, then restore the previous clip
					final int clipX = rectF.getClipX();
					final int clipY = rectF.getClipY();
					final int clipWidth = rectF.getClipWidth();
					final int clipHeight = rectF.getClipHeight();
					rectF.clipRect(n, n2, width, height);
					this.cursor.draw(rectF, n6, n7);
					rectF.setClip(clipX, clipY, clipWidth, clipHeight);
					final int n8 = this.cursor.getWidth() + 4;
					n3 -= n8;
					n6 += n8;
				}
				final TextPainter style = this.getStyle(i, this.isFocused());
				if (style != null) {
					// The ellipsized text is cached per line until invalidate or a new text. It
					// uses the width reached at the first paint.
					if (this.renderedLines[i] == null) {
						this.renderedLines[i] = TextWrap.ellipsize(this.lines[i], style, n3, "...");
					}
					style.drawText(rectF, this.renderedLines[i], n6, n7);
					final TextPainter TextPainter = style;
					n7 += TextPainter.getFontHeight();
				}
			}
		}
		// Resets the owner colour so later painters do not inherit this label's text colour.
		this.textPainter.setColor(0);
	}

	public final String getText() {
		return this.name;
	}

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
