package unnamed;

import java.util.Vector;

public final class TextWrap
{
	/**
	 * Draws the range [offset, offset+count) as plain runs split by marker characters (0x01), each
	 * marker followed by a glyph character; with a null canvas it only measures. When size is
	 * non-null it receives the total width and the tallest height seen.
	 */
	public static void drawTextSegment( final Canvas2 g,
			final TextPainter font, String s, int offset, final int count, final int x,
			final int y, final int[] size, final GlyphRenderer glyphRenderer )
	{
		final int end = offset + count;
		int width = 0;
		int maxHeight = font.getFontHeight();
		
		if ( g != null )
		{
			g.setFont( font );
		}
		
		// Each marker character (0x01) is followed by the character of a glyph
		while ( true )
		{
			// Searches the whole string, so a marker past the range is found and then rejected by
			// the end check below.
			final int nextOffset = s.indexOf( 1, offset );
			
			if ( nextOffset < 0 || nextOffset >= end )
			{
				break;
			}
			
			final String temp = s.substring( offset, nextOffset );
			
			if ( g != null )
			{
				g.drawString( temp, x + width, y );
			}
			
			width += font.stringWidth( temp );
			
			// A marker at the last position of the range has no glyph character, so only the text
			// before it is drawn and measured.
			if ( nextOffset + 1 < end )
			{
				final char nextChar = s.charAt( nextOffset + 1 );
				
				if ( glyphRenderer.hasGlyph( nextChar ) )
				{
					// The glyph is centred against the tallest height seen so far, not the final
					// line height, so an earlier glyph is not re-aligned when a taller one
					// follows.
					maxHeight = Math.max( maxHeight, glyphRenderer.getGlyphHeight( nextChar ) );
					
					if ( g != null )
					{
						glyphRenderer.drawGlyph( nextChar, g, x + width, y + ( maxHeight - glyphRenderer.getGlyphHeight( nextChar ) ) / 2 );
					}
					
					// A glyph character the renderer does not know adds no width and is skipped
					// along with its marker.
					width += glyphRenderer.getGlyphWidth( nextChar );
				}
			}
			
			// Continue after the marker and its glyph character
			offset = nextOffset + 2;
		}
		
		if ( offset < end )
		{
			// Reuses the original string when the whole of it remains, which avoids a substring
			// copy.
			final String temp = ( offset == 0 && end == s.length() ) ? s : s.substring( offset, end );
			
			if ( g != null )
			{
				g.drawString( temp, x + width, y );
			}
			// The width of the tail is only needed for size, so it is skipped when size is null.
			if ( size != null )
			{
				width += font.stringWidth( temp );
			}
		}
		
		if ( size != null )
		{
			size[ 0 ] = width;
			size[ 1 ] = maxHeight;
		}
	}
	
	/**
	 * Stacks the lines downward and returns {widest line width, summed height}; an empty array
	 * gives {0, 0}.
	 */
	public static int[] drawLines( final Canvas2 g, final TextPainter font, final String[] lines, final int x, final int y, final GlyphRenderer glyphRenderer )
	{
		int width = 0;
		int height = 0;
		
		final int[] metrics = new int[ 2 ];		
		
		for ( int i = 0; i < lines.length; ++i )
		{
			drawText( g, font, lines[ i ], x, y + height, metrics, glyphRenderer );
			
			width = Math.max( width, metrics[ 0 ] );
			height += metrics[ 1 ];
		}
		
		metrics[ 0 ] = width;
		metrics[ 1 ] = height;
		
		return metrics;
	}
	
	/**
	 * Finds index after the last character that should be the last drawn within a
	 * horizontal span of the specified width, leaving room for the ellipsis.
	 */
	private static int findFitIndex(String s, TextPainter font, int width, String ellipsis) {
		// The ellipsis width is reserved first; if nothing is left the index stays 0 and no text
		// precedes the ellipsis.
		width -= font.stringWidth(ellipsis);
		
		int index = 0;
		
		if (width > 0) {
			int count = s.length();
			final int fullWidth = font.stringWidth(s);
			if (fullWidth > width) {
				// Determine the point after which the rest of the string
				// will be replaced with an ellipsis
				if (fullWidth <= width * 2) {
					index = count;
					
					while (index > 0 && font.substringWidth(s, 0, index) > width) {
						--index;
					}
				}
				else {
					for (index = 0; index < count; ++index) {
						final int jumpCount = font.substringWidth(s, 0, index);
						
						if (jumpCount < width) {
							continue;
						}
						
						// Overshooting the width steps back one character, while an exact match
						// keeps the index.
						if (jumpCount != width) {
							--index;
						}
						
						break;
					}
				}
			}
			else {
				index = count;
			}		
		}
		
		// Trailing whitespace is dropped so the ellipsis sits right after the last visible
		// character.
		while (index > 0 && TextChars.isWhitespace(s.charAt(index - 1))) {
			--index;
		}
		
		return index;
	}
	
	/**
	 * Draws a string of text that is clipped and replaces
	 * the trailing end of the string with an ellipsis
	 * such that the total width of the text drawn is
	 * effectively limited.
	 */
	public static void drawEllipsized(Canvas2 g, int x, int y, String s, int width) {
		// A width of zero or less draws nothing.
		if (width > 0) {
			final TextPainter font = g.getFont();
			
			if (font.stringWidth(s) <= width) {
				g.drawString(s, x, y);
				return;
			}
			
			final String ellipsis = "...";
			
			// Find out how many characters can be drawn in the given width
			int index = findFitIndex(s, font, width, ellipsis);
			// The ellipsis position comes from the measured prefix width, so it follows the drawn
			// text directly.
			final int ellipsisX = x + font.substringWidth(s, 0, index);
			
			// Draw the characters that fit
			g.drawStringRange(s, 0, index, x, y);
			
			// Draw the ellipsis directly after the onscreen width of the given
			// count of characters
			g.drawString(ellipsis, ellipsisX, y);
		}
	}
	
	/**
	 * Unlike drawEllipsized, a width of zero or less still gives an ellipsized string, possibly
	 * just the ellipsis.
	 */
	public static String ellipsize(final String s, final TextPainter font, int width, final String ellipsis) {
		// Only apply if the string is too big; otherwise, return as is
		if (font.stringWidth(s) > width) {
			int index = findFitIndex(s, font, width, ellipsis);
			
			return s.substring(0, index) + ellipsis;
		}
		
		return s;
	}

	/**
	 * Without a glyph renderer this always returns an empty array; begWidth is the line width and
	 * height the line limit.
	 */
	public static String[] wrapText(TextPainter font, String txt, int begWidth, int height, GlyphRenderer glyphRenderer) {
		if (glyphRenderer == null) {
			// Not supported
			return new String[] {};
		}
		
		return wrapTextLines(font, txt, begWidth, height, glyphRenderer, false);
	}
	
	/**
	 * Performs word-wrap on a string, splitting it into an array of lines. <br>
	 * Falls back to breaking at any character when the string has no break
	 * opportunity or the word-wrapped lines exceed the maximum line count.
	 */
	public static String[] wrapTextLines(final TextPainter font, final String s, final int width,
			int maxLines, final GlyphRenderer glyphRenderer, boolean preserveNewlines) {
		// A null font or string, a non-positive width or an empty string gives an empty array, not
		// null.
		if (font == null || s == null || width <= 0 || s.length() == 0) {
			// Malformed request
			return new String[] {};
		}
		
		if (maxLines <= 0) {
			// Lines unrestricted
			maxLines = Integer.MAX_VALUE;
		}
		
		// charWidths[0] holds the total width and charWidths[i] the width of character i-1, so
		// indices below are offset by one from the string.
		final int[] charWidths = measureChars(font, s, glyphRenderer);
		
		if (!preserveNewlines) {
			// Text that fits on one line is returned unchanged, embedded newlines included.
			if (charWidths[0] <= width) {
				return new String[] {s};
			}
		}
		
		int breakIndex = 1;
		final Vector lines = new Vector();
		final int len = s.length();
		int begLine = 0;
		int delimIndex;
		
		// Search for the first break opportunity; -1 if there is none
		while (true) {
			if (breakIndex >= s.length()) {
				breakIndex = -1;
				break;
			}
			
			if (Base64.isBreakBetween(s.charAt(breakIndex - 1), s.charAt(breakIndex))) {
				break;
			}
			
			++breakIndex;
		}
		
		// lines is still empty here, so the maxLines test always passes; the line limit is only
		// applied after word wrapping.
		if (preserveNewlines || (breakIndex >= 0 && (lines.size() <= maxLines))) {
			// Word wrap
			int lineEnd = 0;
			int tempWidth = 0;
			delimIndex = 1;
			boolean forcedNewline = false;

			while (delimIndex < charWidths.length) {
				begLine = lineEnd;
				tempWidth = 0;
				forcedNewline = false;
					
				while (delimIndex < charWidths.length) {
					if (tempWidth + ( charWidths[delimIndex] ) > width) {
						if (!preserveNewlines || s.charAt(delimIndex - 1) != '\n') {
							// A line holds at least one character even if it alone is wider than
							// the limit.
							if (delimIndex - 1 != begLine) { // Prevent removal of first word of line, at least
								break;
							}
						}
					}
					
					if (preserveNewlines) {
						if (s.charAt(delimIndex - 1) == '\n') {
							forcedNewline = true;
							++delimIndex;
							break;
						}
					}
					
					tempWidth += charWidths[delimIndex];
					++delimIndex;
				}

				// lineEnd is the string index of the first character not placed on this line.
				lineEnd = delimIndex - 1;
				
				final int tempEnd;
				
				if (forcedNewline && lineEnd > begLine) {
					// Chop off the newline
					tempEnd = lineEnd - 1;
				}
				else {
					tempEnd = lineEnd;
				}

				String temp = s.substring(begLine, tempEnd);
				
				// Skip whitespace
				while (lineEnd < len && isSpace(s.charAt(lineEnd))) {
					++lineEnd;
				}

				// A line that ends inside a word is moved back to its last break opportunity
				if (!forcedNewline && lineEnd == delimIndex - 1 && delimIndex < charWidths.length) {
					char nextChar = s.charAt(lineEnd);
					int hyphenateIndex;
	
					if (Base64.isBreakBetween(temp.charAt(temp
							.length() - 1), nextChar)) {
						hyphenateIndex = temp.length();
					} else {
						hyphenateIndex = -1;
						
						// When the line has no break opportunity it keeps the cut inside the word.
						for (int i = temp.length() - 1; i >= 1; --i) {
							if (Base64.isBreakBetween(temp.charAt(i - 1),
									temp.charAt(i))) {
								hyphenateIndex = i;
								break;
							}
						}
					}
					
					if (hyphenateIndex >= 0) {
						lineEnd = begLine + hyphenateIndex;
						temp = s.substring(begLine, lineEnd);
					}
				}
				
				while (temp.length() > 0 && isSpace(temp.charAt(temp.length() - 1))) {
					temp = temp.substring(0, temp.length() - 1);
				}
				
				delimIndex = lineEnd + 1;
				lines.addElement(temp);
			}
		} 
		
		// Character wrapping replaces the word-wrap result when the text has no break opportunity
		// or too many lines were produced; with preserveNewlines the word-wrap result is kept even
		// past maxLines.
		if (!preserveNewlines) {
			if (breakIndex < 0 || ((lines.size()) > maxLines)) {
				delimIndex = 1;
				begLine = 0;
				lines.removeAllElements();
			
				while (delimIndex < charWidths.length) {
					int tempWidth = 0;
			
					while (delimIndex < charWidths.length) {
						if (tempWidth + (charWidths[delimIndex]) > width) {
							if (delimIndex - 1 != begLine) {
								// Keep at least one character per line
								break;
							}
						}
						tempWidth += (charWidths[delimIndex]);
						++delimIndex;
					}

					int tempEnd = delimIndex - 1;
					final String temp = s.substring(begLine, tempEnd);
			
					// Skip whitespace
					while (tempEnd < len
							&& isSpace(s.charAt(tempEnd))) {
						++tempEnd;
					}
			
					begLine = tempEnd;
					delimIndex = tempEnd + 1;
					lines.addElement(temp);
				}
			}
		}
		
		final String[] results = new String[lines.size()];
		lines.copyInto(results);
		
		return results;
	}
	
	/**
	 * A marker (0x01) and its glyph character count as one unit: the marker slot holds the whole
	 * width and the glyph slot holds 0, so a line never splits between them. A marker at the very
	 * end has width 0.
	 */
	public static int[] measureChars(final TextPainter font, final String s, final GlyphRenderer glyphRenderer) {
		int sumWidth = 0;
		final int strLen = s.length();
		// The first position is used to store the sum
		int[] charWidths = new int[ s.length() + 1 ];
		
		for (int charIdx = 1; charIdx <= strLen; ++charIdx) {
			final char ch = s.charAt(charIdx-1);
			
			if (ch == 1) {
				if (charIdx < strLen) {
					if (glyphRenderer == null) {
						// Without a renderer the marker and its character are measured together as
						// one two-character string.
						sumWidth += (charWidths[charIdx] = font.stringWidth(s.substring(charIdx-1, charIdx + 1)));
					}
					else {
						sumWidth += (charWidths[charIdx] = glyphRenderer.getGlyphWidth(s.charAt(charIdx)));
					}
					
					++charIdx;
					charWidths[charIdx] = 0;
				}
				else {
					charWidths[charIdx] = 0;
				}
			}
			else {
				sumWidth += (charWidths[charIdx] = font.charWidth(ch));
			}
		}
		
		charWidths[0] = sumWidth;
		
		return charWidths;
	}

	private static boolean isSpace(char ch) {
		return (ch == ' ');
	}
	
	public static void drawText(Canvas2 g, TextPainter f, String str, int x, int y, int[] size, GlyphRenderer glyphRenderer) {
		drawTextSegment( g, f, str, 0, str.length(), x, y, size, glyphRenderer );
	}

	
	static {
	    // The pool is created when this class loads and its reference is not stored.
	    new Pool( 32 );
	}
}
