/*
 * Lists the categories of an Element in a scrolling frame: a heading, then for each distinct
 * category a line with its icon glyph and description, an optional phone line and an optional
 * link. setModel stores the element and activates the screen. onEnter and onLayout rebuild the
 * frame and list, and onExit drops them, so paint and input depend on a build having run since the
 * last exit. On select, the focused phone line or link is opened through the MapController.
 */
package unnamed;

public final class DetailScreen extends AbstractScreen {
	private static final TextPainter titleStyle = StyleFactory.createRegular(false);
	private static final TextPainter headingStyle = StyleFactory.createBoldLarge();
	private static final String telPrefix = AppContext.getText(20);
	private static final String heading = AppContext.getText(5);
	private Element model;
	private OutlinedBox pendingScreen;
	private ScrollPane list;
	private MapController navigator;

	public DetailScreen(NavigationController canvas, MapController listener) {
		super(canvas, null);
		this.navigator = listener;
	}

	public final void setModel(Element details) {
		model = details;
		super.activate();
	}

	private int getContentWidth(){
		return	list.getScrollableWidth();
	}

	public final Badge getPrimaryKind() {
		return	FontCatalog.backCancelCommand;
	}

	public final Badge getSecondaryKind() {
		if(!AppContext.hidesSecondaryCommand()){
			return	FontCatalog.SELECT_BADGE;
		}
		return	null;
	}
	@Override
    public final void onLayout() {		
		buildItems();		
	}
	@Override
    public final void onEnter() {
		buildItems();		
	}
	@Override
    public final void onExit() {		
		pendingScreen = null;
		list = null;		
	}
	@Override
    public final void paint(Canvas2 g) {	
		pendingScreen.draw(g, 0, 0);		
	}
	@Override
    public final boolean tickFrame(boolean tick) {
    	return	advanceTimer(pendingScreen);		
	}
	@Override
    public final int handleInput(InputEvent e) {		
		// A pointer result of -3 is replayed as select key 7 through handleEvent, -2 reports 3,
		// and any other result reports 4.
		switch(pendingScreen.dispatchPointer(e)){
		case -3:
			return	handleEvent(KeyStroke.ofCode(7));
		case -2:
			return	3;
		default:
			return	4;
		}		
	}

	private void buildItems()	{
		// When the screen is inactive no frame is built, so an onLayout call that comes before
		// activation does nothing.
		if(!active){
			return;
		}		
		pendingScreen = resources.createFrame(false, true);
		list = (ScrollPane) pendingScreen.getContent();
		boolean[] shownTypes;
		// The array is indexed by category id, so every id that getCategory returns must be below
		// getTypeCount.
		shownTypes = new boolean[model.getTypeCount()];
		
		Base64.addHeading(list, heading, headingStyle);
		
		for (int n = 0; n < model.getEntryCount(); n++)	{
			int typeId = model.getEntry(n).getCategory();
			SearchSerializer info = model.getTypeInfo(typeId);

			// each type is listed only once
			if(info != null && !shownTypes[typeId]) {
				shownTypes[typeId] = true;
				// The badge of the step's line, as the service alerts head their steps.
				String name =
					CharFormatter.glyph(resources.iconMap.lookup(model.getEntry(n).getIconId()));
				TextPainter style = AppContext.fitStyle(titleStyle, name, 1, 1);
				String text = name + " " + info.description;
				list.addItem(new WrappedLabel2(4, 0, getContentWidth(), style, text));
				
				if (!StringUtil.isEmpty(info.phone)){
					String phoneText = StringUtil.format(telPrefix, info.phone);
					Base64.addText(list, phoneText, false, resources.labelStyle);
				}
				
				if (!StringUtil.isEmpty(info.url)){
					String url = info.url;
					if (!StringUtil.isEmpty(url)){
						if (!url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:")) {
							url = "http://" + url;
						}
						String[] parts = DomainMetrics.splitUrl(url);
						TruncatedLabel link =
							new	TruncatedLabel(	4, 0, getContentWidth(), titleStyle, parts[1], parts[0], 4);
						link.focusable = true;
						list.addFocusableItem(link);
					}
				}
				Base64.addSpacer(list, 4);
				
			}
			
		}
		list.doLayout();
	}
	@Override
    public final int handleEvent(KeyStroke event){
		if (event.secondTo != 8){
			if(event.secondTo == 7){
				Item item =
					pendingScreen.getContent().getFocusedItem();
				String name = "";
   			 if( item instanceof Widget)
			 name = ((Widget)item).getName();
				// The phone test uses the name taken from the frame's focused item, while the link
				// test uses the item that the list has focused.
				item = list.getFocusedItem();

				// A phone line is recognised when its text starts with the formatted prefix minus
				// its last four characters; the number is then taken out of that same text.
				boolean isTel =
					name.startsWith(telPrefix.substring(0, telPrefix.length() - 4));
				
				if (isTel){
					RouteStepController.track("ac");
					navigator.open("tel:"+ProtoReader.extractNumber(name));
				} else if (item instanceof TruncatedLabel){
					RouteStepController.track("al");
					navigator.open(((TruncatedLabel) item).url);
				}
			}
			// Every key except 8 is forwarded to the frame and reports 3. Key 8 returns 1 without
			// being forwarded.
			pendingScreen.handleKey(event);
			return	3;
		} else	{
			return	1;
		}
	}
}
