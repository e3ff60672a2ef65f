/*
 * Lays out and paints one piece of styled text inside a LayoutBox, wrapping it over several lines
 * when needed. layoutText gets each next break position from findBreak, which hands off to
 * scanBreak. Both searches continue into the following TextRun items of the box, so a line can end
 * in a later run, and positions past this text's length refer to that run. Each laid-out line is
 * stored as a triplet in runData, which draw walks to paint the lines with an optional highlight.
 * Font and colors come from the parent Element2's attributes.
 */
package unnamed;

public final class TextRun extends Item {
	public Element2 parent;
	public boolean active;
	public String text;

	// text run layout data
	/** array of triplets {textOffset, length, xOffset} */
	public short[] runData;

	private int firstGap;
	private int lastGap;
	private int topPad;

	public TextRun(Element2 parent, String text, boolean active) {
		this.parent = parent;
		this.text = text;
		this.active = active;
		// An active run that starts focused marks its parent dirty at once.
		if (active && isFocused()) {
			parent.markDirty();
		}
	}

	public final boolean isEnabled() {
		return active;
	}

	public final void draw(Canvas2 canvas, int offX, int offY) {
		Attributes style = parent.attributes;
		TextPainter metrics = style.getFont();

		int fontColor = style.getColorValue(4);
		// Focus without the parent's highlight marks the parent dirty; the highlight state is read
		// afterwards.
		if (isFocused() && !parent.isHighlighted()) {
			parent.markDirty();
		}
		boolean highlighted = parent.isHighlighted();

		// Without runData, the text is drawn as one line at the run's origin.
		if (runData == null) {
			if (highlighted) {
				canvas.setColor(0xFFB5D5F9);
				canvas.fillRect(offX, offY, metrics.stringWidth(text), metrics.getFontHeight());
			}
			canvas.setColor(fontColor);
			metrics.drawText(canvas, text, offX, offY);
		} else {
			// render text
			int y = offY + topPad;
			int clipY = canvas.getClipY();
			int clipH = canvas.getClipHeight();
			int lineHeight = metrics.getFontHeight();

			for (int i = 0; i < runData.length; i += 3) {
				// Only lines that overlap the clip vertically are drawn, but y still advances for
				// every line.
				if (clipY < y + lineHeight && y < clipY + clipH) {
					short start = runData[i];
					short end = runData[i + 1];
					// draw on the found segment
					if (highlighted) {
						canvas.setColor(0xFFB5D5F9);
						canvas.fillRect(offX + runData[i + 2], y, metrics.substringWidth(text, start, end),
								metrics.getFontHeight());
					}
					canvas.setColor(fontColor);
					metrics.drawSubstring(canvas, text, start, end, offX + runData[i + 2], y);
				}
				y += lineHeight;
				// firstGap follows the first line. lastGap is added after the second-to-last
				// triplet, that is, just before the last line.
				if (i == 0) {
					y += firstGap;
				}
				if (i == runData.length - 6) {
					y += lastGap;
				}
			}
		}

		int debugLevel = HtmlDocument.counter;
		if (null == this) {
			canvas.setColor(0x00ff00);
			canvas.drawRect(offX, offY, width - 1, height - 1);

			if (getSegmentCount() > 1) {
				int y = offY;
				int lineHeight = metrics.getFontHeight();
				canvas.setColor(0xff0000);
				canvas.drawLine(offX, offY, offX, offY + topPad);
				y += topPad;
				for (int i = 0; i < runData.length; i += 3) {
					canvas.setColor(0x0000ff);
					canvas.drawRect(offX + runData[i + 2], y, metrics.substringWidth(text, runData[i], runData[i + 1]),
							lineHeight - 1);
					y += lineHeight;
					if (i == 0) {
						canvas.setColor(0xff0000);
						canvas.drawLine(offX + 2, y, offX + 2, y + firstGap);
						y += firstGap;
					}
					if (i == runData.length - 6) {
						canvas.setColor(0xff0000);
						canvas.drawLine(offX + 4, y, offX + 4, y + lastGap);
						y += lastGap;
					}
				}
			}
		}
	}

	private int findBreak(LayoutBox box, int blockIndex, int startIndex, int maxWidth, boolean isFirstLine) {
		int strLen = text.length();
		// A position inside this text starts a scan at that character. The first line passes
		// Integer.MAX_VALUE as the starting break and later lines pass Integer.MIN_VALUE.
		if (startIndex < strLen) {
			char ch = text.charAt(startIndex);
			int width = getMetrics().charWidth(ch);
			return scanBreak(box, blockIndex, ch, startIndex + 1, width, isFirstLine ? Integer.MAX_VALUE : Integer.MIN_VALUE, maxWidth);
		}
		// Past the end, the search moves to the next TextRun with the position made relative to
		// it. A real result is shifted back by this length, while both sentinels pass through
		// unchanged.
		TextRun nextTextBlock = nextSegment(box, blockIndex);
		if (nextTextBlock != null) {
			int result = nextTextBlock.findBreak(box, blockIndex + 1, startIndex - strLen, maxWidth, isFirstLine);
			if (Integer.MIN_VALUE < result && result < Integer.MAX_VALUE) {
				result += strLen;
			}
			return result;
		}
		// Integer.MAX_VALUE means there is no break in this run or in any following run.
		return Integer.MAX_VALUE;
	}

	public final int getSegmentCount() {
		return runData != null ? runData.length / 3 : 1;
	}

	private static TextRun nextSegment(LayoutBox box, int index) {
		// Only a TextRun directly after the given index continues the text; any other item ends
		// the search.
		if (index + 1 < box.items.size()) {
			Object node = box.items.elementAt(index + 1);
			return node instanceof TextRun ? (TextRun) node : null;
		}
		return null;
	}

	public final void shiftLayout(int top, int bottom, Listener layout) {
		// The alignment offset of the space under the font height becomes lastGap and the run
		// grows by it. The last line's x offset moves by top, so runData must be non-null here.
		int topPad = (lastGap = layout.alignOffset(bottom - getMetrics().getFontHeight()));
		setHeight(height + topPad);
		runData[runData.length - 1] += top;
	}

	public final int layoutText(int blockIndex, Listener layout, int startPos, int top, int bottom) {
		this.topPad = 0;
		this.firstGap = 0;
		this.lastGap = 0;

		LayoutBox box = (LayoutBox) super.parent;
		TextPainter metrics = getMetrics();
		int maxWidth = this.width;
		int lineHeight = metrics.getFontHeight();

		// The current line's remaining width
		int remainingLineWidth = layout.remainingWidth(lineHeight);

		// Find the first break if none was given
		if (startPos == -1) {
			// The search uses the current line's remaining width and counts as a first line only
			// when that equals the full width. An Integer.MIN_VALUE result is clamped to 0, a
			// break before any of this text.
			startPos = findBreak(box, blockIndex, 0, remainingLineWidth, remainingLineWidth == maxWidth);
			startPos = Math.max(0, startPos);
		}

		int strLen = text.length();
		// No break inside this text: lay it out as a single run
		if (startPos > strLen) {
			int lineWidth = Math.min(metrics.stringWidth(text), maxWidth);
			layout.placeRun(lineWidth, lineHeight, 0, 0);
			runData = null;
			setX(offsetX + layout.baseOffset);
			setWidth(lineWidth);
			setHeight(lineHeight);

			// The result is the break position relative to the next run's text: a break at 12
			// after 8 characters returns 4.
			return startPos - strLen;
		}

		StringBuffer runInfo = new StringBuffer();

		// Determine height and y-offset of the first line
		int spaceBelow = Math.max(layout.lineHeight, lineHeight);
		layout.lineHeight = spaceBelow;
		// The first line is as tall as the taller of the current line and this font. topPad is its
		// aligned share of the extra space, and firstGap is the rest.
		this.topPad = layout.alignOffset(spaceBelow - lineHeight);
		this.firstGap = spaceBelow - lineHeight - this.topPad;

		// Add a run for every line that ends at a break
		int previousPos = 0;
		int lineStart;
		while (true) {
			lineStart = startPos;
			int position = lineStart;
			if (position > previousPos) {
				// trailing whitespace is not part of the run
				if (text.charAt(position - 1) <= ' ')
					--position;
			}
			// Each line is stored as start, length and x offset, with the length cut before one
			// trailing whitespace character. A break at 6 in "hello world" gives start 0 and
			// length 5.
			runInfo.append((char) previousPos);
			runInfo.append((char) (position - previousPos));
			int renderWidth = Math.min(metrics.substringWidth(text, previousPos, position - previousPos), maxWidth);
			// Pending lines of the parent box are laid out once, before the first run is placed.
			// Setting top to bottom skips this on later lines.
			if (top != bottom) {
				((LayoutBox) super.parent).layoutLines(top, bottom, layout);
				top = bottom;
			}
			layout.placeRun(renderWidth, lineHeight, layout.lineHeight, 0);
			// Add padding
			runInfo.append((char) (layout.baseOffset + layout.padFor(remainingLineWidth - renderWidth)));
			layout.advance(layout.lineHeight);
			remainingLineWidth = layout.remainingWidth(lineHeight);
			spaceBelow += lineHeight;
			// The next break is never before the current line start. A result past this text's
			// length ends the loop.
			startPos = Math.max(lineStart, findBreak(box, blockIndex, lineStart, remainingLineWidth, remainingLineWidth == maxWidth));
			if (startPos > strLen) {
				break;
			}
			previousPos = lineStart;
		}

		// Add a run for the last line
		runInfo.append((char) lineStart);
		runInfo.append((char) (text.length() - lineStart));
		// The last line takes all the remaining text, and its width is capped by the line's
		// remaining width.
		layout.placeRun(Math.min(metrics.substringWidth(text, lineStart, text.length() - lineStart),
				layout.remainingWidth(lineHeight)), lineHeight, 0, 0);
		runInfo.append((char) layout.baseOffset);

		// The char triplets are copied into shorts, three per line.
		runData = new short[runInfo.length()];
		for (int i = 0; i < runData.length; i++) {
			runData[i] = (short) runInfo.charAt(i);
		}

		// The height is the first line's height plus one font height for each later line.
		setHeight(spaceBelow);

		return startPos - strLen;
	}

	private final int scanBreak(LayoutBox box, int startNodeIndex, char curChar, int endIndex, int lineWidth, int maxWidth,
			int nodeSpacing) {
		// Character widths come from the attribute table when the character falls inside it, and
		// from the font otherwise.
		int[] fontWidths = parent.attributes.getCharWidths();
		TextPainter metrics = getMetrics();
		int strLen = text.length();
		char prevChar;
		while (true) {
			prevChar = curChar;
			// A newline breaks right after itself.
			if (prevChar == '\n') {
				return endIndex;
			}
			// Once the width passes nodeSpacing, the last break candidate is returned. While
			// Integer.MAX_VALUE is still held there is no candidate yet, so scanning goes on.
			if (lineWidth > nodeSpacing && maxWidth != Integer.MAX_VALUE) {
				return maxWidth;
			}
			if (endIndex >= strLen)
				break;
			curChar = text.charAt(endIndex);
			int breakOpLength;
			// A candidate is the position between a breaking pair of characters; otherwise the
			// previous candidate is kept.
			if (Base64.isBreakPair(prevChar, curChar)) {
				breakOpLength = endIndex;
			} else {
				breakOpLength = maxWidth;
			}
			maxWidth = breakOpLength;
			endIndex++;
			int cs;
			if (curChar < fontWidths.length) {
				cs = fontWidths[curChar];
			} else {
				cs = metrics.charWidth(curChar);
			}
			lineWidth += cs;
		}

		TextRun next = nextSegment(box, startNodeIndex);
		int classNumber;
		if (next != null) {
			// At the end of this text, the scan continues in the next run with the position and
			// any real candidate made relative to it.
			endIndex -= strLen;

			if (maxWidth != Integer.MIN_VALUE && maxWidth != Integer.MAX_VALUE) {
				maxWidth -= strLen;
			}

			classNumber = next.scanBreak(box, startNodeIndex + 1, prevChar, endIndex, lineWidth, maxWidth, nodeSpacing);

			if (Integer.MIN_VALUE < classNumber && classNumber < Integer.MAX_VALUE) {
				classNumber += strLen;
			}

		} else {
			// With no further run, text that fits returns Integer.MAX_VALUE, meaning no break.
			// Text that overflows returns the last candidate, or the starting sentinel if there is
			// none.
			classNumber = lineWidth <= nodeSpacing ? Integer.MAX_VALUE : maxWidth;
		}
		return classNumber;
	}

	public final void updateState(boolean parentChanged) {

		// An active run marks its parent dirty when the parent changed. The root is invalidated in
		// every case.
		if (active && parentChanged) {
			parent.markDirty();
		}

		getRoot().invalidate();
	}

	public final TextPainter getMetrics() {
		return parent.attributes.getFont();
	}
}
