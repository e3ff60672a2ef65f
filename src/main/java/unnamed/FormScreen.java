/*
 * Base for screens whose content is a FramedBox holding a ScrollPane. Subclasses fill layout and
 * menu in build, which runs on enter and, while the screen is active, on relayout; onExit drops
 * both. Pointer results -3 and -4 become select key 7 through handleEvent, -2 reports 3, and any
 * other result reports 4.
 */
package unnamed;

public abstract class FormScreen extends AbstractScreen {
	public final TextPainter normalText = StyleFactory.createBoldLarge();
	public final TextPainter boldText = StyleFactory.createRegular(true);
	public final TextPainter titleText = StyleFactory.createBold(true);
	public FramedBox layout;
	public ScrollPane menu;
	public String caption;

	public abstract void build();

	public Badge getSecondaryKind() {
		if(!AppContext.hidesSecondaryCommand()) {
			return FontCatalog.SELECT_BADGE;
		}
		
		return null;
	}

	public void onLayout(){
		if(active){
			build();
		}
	}

	public void onEnter() {
		build();
	}

	public void onExit() {
		menu = null;
		layout = null;
	}

	public FormScreen(NavigationController nav) {
		super(nav, null);
	}

	public void paint(Canvas2 g) {
		layout.draw(g, 0, 0);
	}

	public int handleInput(InputEvent event) {
		switch(layout.dispatchPointer(event)) {
			case -3:
			case -4:
				return handleEvent(KeyStroke.ofCode(7));
			case -2:
				return 3;
		}
		
		return 4;
	}
	
	public boolean tickFrame(boolean tick) {
		return advanceTimer(layout);
	}

	/**
	 * Adds the label to menu, so build must have set menu first.
	 */
	public final WrappedLabel createLabel(String text, int font) {
		return Base64.addLabel(menu, text, false, font, this.resources.labelStyle);
	}
}
