package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChoiceList extends Item {
	private final int itemHeight;
	private int padding;

	private Vector items;
	private Vector itemChars;
	private Hashtable disabledItems;
	public int selectedIndex;
	public int backgroundColor = 0xFFFFFF;
	public int foregroundColor = 0xFF4B4B4B;
	public int borderColor = 0xFF000000;
	private int layoutFlags;
	private int x;
	private int y;
	private String title;
	private int plainColor = 0xFFC8C8C8;
	private int cursorColor = 0xFFB5D5F9;
	public int selectedTextColor = 0xFFFFFFFF;
	public TextPainter font;

	private boolean drawCursorOutline = true;
	public TextPainter focusFont;

	public ChoiceList(TextPainter style, String label, TextPainter listStyle, int orientation, int x, int y, int itemHeight) {
		this.title = label;
		this.font = listStyle;
		this.focusFont = listStyle;
		this.y = y;
		this.x = x;
		this.layoutFlags = orientation;
		this.itemHeight = itemHeight;
		this.items = new Vector();
		this.itemChars = new Vector();
		this.disabledItems = new Hashtable();
		setHeight(itemHeight);

		layoutX();
		layoutY();
	}

	public ChoiceList(TextPainter style, String label, TextPainter listStyle, int y, int x, int orientation, int itemHeight, int padding){
		this(style, label, listStyle, orientation, x, y, itemHeight);
		this.padding = padding; 
	}
	

	public final int size() {
		return items.size();
	}

	public final boolean isTraversable() {
		return true; 
	}

	public final void setWrapping(boolean flag) {
		
	}
	
	public final void enableItem(Badge item) {
		disabledItems.remove(item);
	}

	private Badge itemAt(int index) {
		return (Badge) items.elementAt(index);
	}

	public final String labelAt(int index) {
		return itemAt(index).text;
	}

	public final Badge selectedItem() {
		return itemAt(selectedIndex);
	}

	private void layoutX(){
		if((layoutFlags & 4) != 0) { //right h
			setX(x - width);
		} else if((layoutFlags & 2) == 0) { //left h
			setX(x);
		} else { //center h
			setX(x - (width >> 1));
		}
	}

	private void layoutY(){
		if((layoutFlags & 32) != 0) { //bottom v
			setY(y - height);
		} else if((layoutFlags & 16) == 0) { //top v
			setY(y);
		} else { //center v
			setY(y - (height >> 1));
		}
	}

	public final void setSelectedIndex(int index) {
		if(selectedIndex != index) {
			selectedIndex = index;
			repaint();
		}
	}

	public final boolean isItemEnabled(int index) {
		if(disabledItems.containsKey(itemAt(index))){
			return false;
		} else {
			return true;
		}
	}

	public final void disableItem(Badge item) {
		if(items.indexOf(item) != -1) {
			disabledItems.put(item, item);
		}
	}

	public final void replaceItem(Badge oldItem, Badge newItem)	{
		int index = items.indexOf(oldItem);
		if(index != -1) {
			items.removeElementAt(index);
			items.insertElementAt(newItem, index);
			disabledItems.remove(oldItem);
		}
	}

	public final void insertItem(Badge item, Character optionCharacter, int index)	{
		items.insertElementAt(item, index);
		itemChars.insertElementAt(optionCharacter, index);

		if(index <= selectedIndex && size() > 1) {
			selectedIndex++;
		}

		setHeight(font.getFontHeight() + itemHeight + height);
		layoutY();

		int iw = font.stringWidth(labelAt(index)) + padding + 8;

		if(width < iw) {
			setWidth(iw);
			layoutX();
		}
	}
	@Override
	public final void paint(Canvas2 g, int x, int y)
	{
		//cache the graphics's original settings
		TextPainter originalFont = g.getFont();
		int originalColor = g.getColor();
		
		//paint the background
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);
		
		//paint the edge
		g.setColor(foregroundColor);
		g.drawRect(x, y, width - 1, height - 1);
		
		//start at the bottom of the list
		int dy = y + height;
		int dx = x + 4;
		
		//now render the options
		int textColor;
		for (int n = size(); n-- != 0;){
			String s = labelAt(n);
			TextPainter f = n == selectedIndex ? focusFont : font;
			dy -= f.getFontHeight() + itemHeight;

			//highlight the selected item, otherwise display the text
			if(n == selectedIndex){
				//highlight the selected row
				if(!drawCursorOutline)
				{
					g.setColor(cursorColor);
					g.fillRect(dx - 4 + 1, dy - (itemHeight >> 1) + 1, width - 2, font.getFontHeight() + itemHeight - 2);
				}
				else
				{
					LayoutBox.paintBevelBox(g, dx - 4 + 1, dy - (itemHeight >> 1), width - 2, font.getFontHeight() + itemHeight);
				}
				textColor = selectedTextColor;
			} else {
				//case where the option is not selected
				textColor = isItemEnabled(n) ? borderColor : plainColor;	//query enable status
			}
			
			//finally, paint the text
			g.setColor(textColor);
			g.setFont(f);
			g.drawString(s,dx,dy);
				
			//draw the option character, if applicable
			int charX = dx + width - 8 - padding;
			
				Character theChar = (Character)itemChars.elementAt(n);

			// A label that names its key already (My location) does not get it again.
			if(theChar != null && s.indexOf(CharFormatter.glyph(theChar.charValue())) == -1) {
				
				font.drawText(g, "\u0001" + theChar.toString(), charX + 4, dy);
			}
		}
		
		//restore graphics to its original settings
		g.setColor(originalColor);
		g.setFont(originalFont);
	}

	@Override
    public final int handleKey(KeyStroke event)	{
		switch(event.secondTo) {
		case 1:
		case 9: {
			//remember the selected index, so we can cycle back
			int tempIndex = selectedIndex;
			
			do {
				//select the previous option
				int newIndex;

				if(selectedIndex <= 0) {
					newIndex = size() - 1;
				} else {
					newIndex = selectedIndex - 1;
				}
				
				setSelectedIndex(newIndex);
			} while(!isItemEnabled(selectedIndex) && selectedIndex != tempIndex);
			
			break;
		}
		case 2:
		case 10: {
			//remember the selected index, so we can cycle back
			int tempIndex = selectedIndex;
			int newIndex;
			
			do {
				//select the next option, or bump around
				if(selectedIndex < size() - 1 ) {
					newIndex = selectedIndex + 1;
				} else {
					newIndex = 0;
				}

				setSelectedIndex(newIndex);

				if(isItemEnabled(selectedIndex)) {
					return -2;
				}
			} while(selectedIndex != tempIndex);
			
			break;			
		}
		case 7: {
			setWrapping(true);
			return -3;
		}
		case 8: {
			setWrapping(false);
			return -2;
		}
		default: {
			//check to see if the passed-in character is an option character
			int index = -1;
			
			for(int i = 0; i < itemChars.size(); i++) {
				
					Character theChar = (Character) itemChars.elementAt(i);

				if(theChar != null && theChar.charValue() == event.firstTo) {
					index = i;
					break;
				}
			}
			
			//if the character was not found, pass the input to the base class
			if(index == -1) return super.handleKey(event);

			setSelectedIndex(index);
			return -3;
		}
		}
		
		return -2;
	}

	@Override
	public final int handlePointer(InputEvent event, int x, int y) {
		//is the cursor in the x range?
		if(!enabled || x < 0 || x >= width) {
			return -1;
		}

		//check if the y coordinate is in the y range
		int	viewY = y;
		int	viewHeight = height;
		int index = (viewY < 0 || viewY >= viewHeight || size() == 0) ? -1 : (viewY << 8) / ((viewHeight << 16) / (size() << 8));
		
		//update the selection to be the item under the pointer, unless it is disabled
		if(index >= 0 && isItemEnabled(index))
		{
			setSelectedIndex(index);
			
			//indicate to the caller that the event was used and reaction is necessary
			if(event.isSubkindOneOrTwo()) {
				setWrapping(true);
				return -3;
			} else {
				return -2;
			}
		}
		
		return -1;
	}

	// Shown state of a drawn menu, and where it sits on the screen.
	public boolean open;
	public boolean enabled = true;
	public int originX;
	public int originY;

	public final void onBoundsChanged(int prevOffX, int prevOffY, int prevWidth, int prevHeight) {
		originX = offsetX;
		originY = offsetY;
		super.onBoundsChanged(prevOffX, prevOffY, prevWidth, prevHeight);
	}

	public final void setOpen(boolean open) {
		if (this.open != open) {
			this.open = open;
			repaint();
		}
	}

	/** Pointer event in screen coordinates: -3 activates, -2 moves the cursor, -1 misses. */
	public final int checkPointer(InputEvent event) {
		return findItemAt(event, event.startX, event.startY);
	}
}
