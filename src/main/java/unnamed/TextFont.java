/*
 * Draws text through an MIDP Font on the Graphics held by a Canvas2, setting the stored color
 * first when colorEnabled is on. It also builds cached system-font painters from size, style and
 * color codes. The same class acts as a Persistable request that holds bytes to write and an
 * optional lock object; read and write both wake every thread waiting on that lock. The extra
 * getFont-style names and the height and ascent names all forward to the same Font queries.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont	implements	Painter, Persistable, TextPainter {
	private Font	font;
	/**
	 * These request fields are only set by the five-argument constructor.
	 */
	private byte[] data; private boolean foreground; private boolean immediate;
	private int			color;
	private Object		lock;
	public GlyphRenderer parentStyle;
	public boolean dirty;
	public boolean colorEnabled;

	public TextFont(Font font) {
		this.colorEnabled = true;
		this.font = font;
	}
	
	public TextFont() {
		this(false);
	}

	/**
	 * Sets no font and leaves colorEnabled false.
	 */
	public TextFont(boolean ignored) {
	}

	public TextFont(Font font, int color) {
		this.colorEnabled = true;
		this.font = font;
		this.color = color;
	}
	
	/**
	 * With useColor false, drawing keeps whatever color the Graphics already has.
	 */
	public TextFont(Font font, boolean useColor) {
		this.font = font;
		this.colorEnabled = useColor;
	}

	public TextFont(int color, byte[] data, boolean immediate, boolean foreground) {
		this(color, data, immediate, foreground, null);
	}

	/**
	 * As a request: an immediate one is sent at once (isReadOnly), a foreground one is waited for
	 * by the user (isDirty).
	 */
	public TextFont(int color, byte[] data, boolean immediate, boolean foreground, Object lock) {
		this.color = color;
		this.data = data;
		this.immediate = immediate;
		this.foreground = foreground;
		this.lock = lock;
	}

	public void drawText(Canvas2 g, String s, int x, int y) {
		Graphics graphics = unwrapGraphics(g);
		applyFont(graphics);
		// The anchor is top-left, so y is the top of the text, not its baseline.
		graphics.drawString(s, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public void drawSubstring(Canvas2 g, String s, int offset, int len, int x, int y) {
		Graphics graphics = unwrapGraphics(g);
		applyFont(graphics);
		graphics.drawSubstring(s, offset, len, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public int getBaseline(){
		return font.getBaselinePosition();
	}

	public int getFontHeight(){
		return font.getHeight();
	}
	
	private static Graphics unwrapGraphics(Canvas2 graphics){
		return graphics.graphics;
	}

	public int stringWidth(String fragment){
		return font.stringWidth(fragment);
	}

	public int charWidth(char ch) {
		return font.charWidth(ch);
	}

	public int substringWidth(String fragment, int offset, int len) {
		return font.substringWidth(fragment, offset, len);
	}

	public int getColor(){
		return	color;
	}

	public static TextPainter wrap(Graphics graphics){
		return	Canvas2.cacheFont(new TextFont(graphics.getFont()));
	}

	public void setColor(int newColor){
		color = newColor;
	}

	public TextPainter createFont(int size, boolean bold, boolean underlined, int color, boolean colored){
		int fontStyle = !bold ? Font.STYLE_PLAIN: Font.STYLE_BOLD;

		if(underlined){
			fontStyle |= Font.STYLE_UNDERLINED;
		}

		// unknown size codes are passed through unchanged
		int sizeValue = size;

		// Codes 1 to 3 map to small, medium and large; any other code is passed to Font.getFont
		// unchanged.
		switch(size){
			case 1: {
				sizeValue = Font.SIZE_SMALL;
				break;
			}
			case 2: {
				sizeValue = Font.SIZE_MEDIUM;
				break;
			}
			case 3: {
				sizeValue = Font.SIZE_LARGE;
				break;
			}
			default: {
				
				break;
			}
		}

		Font systemFont	= Font.getFont(Font.FACE_SYSTEM, fontStyle, sizeValue);
		TextPainter style;

		// An uncolored painter leaves the Graphics color as it is, while a colored one carries the
		// given color.
		if(!colored){
			style = new TextFont(systemFont, false);
		} else	{
			style = new TextFont(systemFont, color);
		}

		// When this font has a parentStyle, the new painter is wrapped in a GameWidget with that
		// style before it is cached.
		if(this.parentStyle != null) {
			style = new GameWidget(style, parentStyle);
		}

		return Canvas2.cacheFont(style);
	}

	private void applyFont(Graphics graphics) {
		if(colorEnabled) {
			graphics.setColor(color);
		}

		graphics.setFont(font);
	}

	public boolean isReadOnly() {
		return immediate;
	}

	public boolean isDirty() {
		return foreground;
	}

	@Override
	public boolean read(DataInput in) {
		// Nothing is read from in. The call only marks the request dirty and wakes any waiters.
		this.dirty = true;
		if (this.lock != null) {
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		}
		return true;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Writes the whole data array, sets colorEnabled, and then wakes any waiters on the lock.
		out.write(this.data);
		this.colorEnabled = true;
		if (this.lock != null) {
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		}
	}

	@Override
	public int getVersion() {
		// The version is the color value passed to the constructor.
		return color;
	}

	public void drawString(Canvas2 g, String s, int x, int y) {
		drawText(g, s, x, y);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getLineHeight() {
		return font.getHeight();
	}

	public int getAscent() {
		return font.getBaselinePosition();
	}

	public int getDescent() {
		// Descent is height minus baseline, so a height of 16 with a baseline of 12 gives 4.
		return font.getHeight() - font.getBaselinePosition();
	}

	/** Switches to the same face and size in the given Font style (plain, bold, italic, underlined). */
	public void setStyle(int style) {
		// Face and size stay the same and only the style changes; Font.getFont supplies the
		// matching Font.
		font = Font.getFont(font.getFace(), style, font.getSize());
	}

	// Painter names for createFont.
	public TextPainter getFont(int size, boolean bold, boolean underlined, int color, boolean colored) {
		return createFont(size, bold, underlined, color, colored);
	}

	public TextPainter getTextPainter(int size, boolean bold, boolean underlined, int color, boolean colored) {
		return createFont(size, bold, underlined, color, colored);
	}

	public TextPainter createTextPainter(int size, boolean bold, boolean underlined, int color, boolean colored) {
		return createFont(size, bold, underlined, color, colored);
	}
}
