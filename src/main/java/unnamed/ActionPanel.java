/*
 * Places one item inside a row with a 4-pixel margin on every side, and draws a frame around the
 * row while it has focus. A pointer press of subkind one or two reports -3, and so does key code 7
 * on the focused row when no child takes it; other cases report -1.
 */
package unnamed;

public final class ActionPanel extends NodeContainer {
	
	public final int handlePointerPress(InputEvent e) {
		if(!e.isSubkindOneOrTwo()) return -1;
		
		return -3;
	}

	public ActionPanel(int x, int y, int width, Item item){
		// The height leaves 4 pixels above and below the item, so a 20-pixel item gives a 28-pixel
		// row.
		super(x, y, width, item.height + 8);
		
		item.setX(4);
		item.setY(4);
		addChild(item);
	}

	@Override
    public final void paint(Canvas2 graphics, int x, int y) {
		if(isFocused()) {
			LayoutBox.paintFrame(graphics, x, y, this);
		}
		
		super.paint(graphics, x, y);
	}	

	@Override
    public final int findChildForEvent(KeyStroke event) {
		int index = super.findChildForEvent(event);
		
		if(index != -1) {
			return index;
		} else if(isFocused()){
			switch(event.secondTo) {
			case 7:
				return -3;
			}
		}
		
		return -1;
	}
	
	@Override
    public final boolean isTraversable() {
		return true;
	}

	// The row takes the focus as a whole (the frame is drawn around it).
	@Override
    public final boolean isPassThrough() {
		return true;
	}
}
