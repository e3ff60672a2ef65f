package unnamed;

/**
 * getFontHeight is the line height used to step list rows.
 */
public interface TextPainter {
	void drawText(Canvas2 g, String s, int x, int y);
	void drawSubstring(Canvas2 g, String s, int offset, int len,
			int x, int y);
	int stringWidth(String fragment);
	int charWidth(char ch);
	int substringWidth(String fragment, int offset, int len);
	void setColor(int color);
	int getColor();
	int getBaseline();
	int getFontHeight();
	// Names other callers use: drawString draws like drawText, getHeight and getLineHeight are
	// the line height, getAscent the baseline and getDescent the part below it.
	void drawString(Canvas2 g, String s, int x, int y);
	int getHeight();
	int getLineHeight();
	int getAscent();
	int getDescent();
	void setStyle(int style);
}
