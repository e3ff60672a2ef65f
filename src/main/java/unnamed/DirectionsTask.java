package unnamed;

/**
 * The search box: a row that opens the text editor for a new query,
 * then the recent queries (RecordListBase "queryMemory"), newest first. A query typed and
 * confirmed, or a recent one selected, finishes the box; NavigationController.processTasks then
 * asks MapController.loadPage for getUrl() in mode 2, logged with mode as the source ("m" the
 * menu, "o" a nearby search, "c" after a location fix). Leaving with back searches nothing
 * (isFinished).
 */
public final class DirectionsTask extends AbstractPanel {
    private static final String TITLE = AppContext.getString(349);
    private static final String NEARBY_TITLE = AppContext.getString(356);
    private static final String NEW_QUERY = AppContext.getString(277);
    private static final String EDITOR_TITLE = AppContext.getString(354);

    /** Source of the search, logged with it: "m", "o" or "c". */
    public String mode;
    private final boolean fullScreen;
    private final TextPainter titleFont = StyleFactory.createBold(true);
    private Item newQueryRow;
    private String query = "";
    /**
     * Starts true so a box that is never used searches nothing.
     */
    private boolean finished = true;

    public DirectionsTask(NavigationController navigation, Config config, boolean fullScreen, HotkeyTask hotkeys,
            OptionsMenu menu) {
        super(navigation, config, NEW_QUERY, EDITOR_TITLE, TITLE, TITLE, menu);
        this.fullScreen = fullScreen;
    }

    /** True when the box closed without a query to search. */
    public boolean isFinished() {
        return this.finished;
    }

    /** The query to search. */
    public String getUrl() {
        return this.query;
    }

    /** Title of the result page: the query. */
    public String getTitle() {
        return this.query;
    }

    public Badge getPrimaryKind() {
        return FontCatalog.backCancelCommand;
    }

    public Badge getSecondaryKind() {
        return !AppContext.hidesSecondaryCommand() ? FontCatalog.SELECT_BADGE : null;
    }

    public void onEnter() {
        super.onEnter();
        // Reset on every entry so a query chosen on an earlier visit is not searched again when
        // leaving with back.
        this.finished = true;
        this.refresh();
    }

    /** Opens the editor on a query to change (the refine screen's Edit search). */
    public void edit(String query) {
        this.query = query;
        this.canvas.setText(query);
        this.canvas.show();
    }

    public RecordListBase getSpec() {
        return RecordListBase.open("queryMemory");
    }

    public boolean isSelectable(int index) {
        return false;
    }

    /** The title, the new-query row (focused) and the recent queries. */
    public void refresh() {
        FramedBox layout = this.resources.createLayout(this.fullScreen, true);
        ScrollPane list = (ScrollPane) layout.getContent();
        PanelBuilder.addTitle(list, "o".equals(this.mode) ? NEARBY_TITLE : TITLE, this.titleFont);
        // The new-query row is made focusable and selected, so a select key right after entry
        // opens the editor.
        this.newQueryRow = this.getPrimaryNode(list);
        this.newQueryRow.focusable = true;
        this.buildNodes(list);
        list.selectItem(this.newQueryRow);
        this.painter = layout;
        this.selection = list;
    }

    /** Back (8) closes the box; select opens the editor on the new-query row or searches a recent one. */
    public int handleEvent(KeyStroke key) {
        // Back marks the box finished, so nothing is searched.
        if (key.secondTo == 8) {
            this.finished = true;
            return 2;
        }
        // The list sees every key first; only a key it gives back (-3) or select (7) goes on to
        // the row actions.
        if (this.selection.handleKey(key) != -3 && key.secondTo != 7) {
            return 3;
        }
        if (this.selection.getSelectedChild() == this.newQueryRow) {
            this.canvas.setText(this.query);
            this.canvas.show();
            return 3;
        }
        // Rows without text, such as the title, do nothing on select.
        String text = PanelBuilder.getFocusedText(this.selection);
        if (StringUtil.isBlank(text)) {
            return 3;
        }
        this.choose(text);
        return 1;
    }

    public int handleInput(InputEvent event) {
        switch (this.painter.dispatchPointer(event)) {
            case -3:
                // A tap the pane gives back (-3) acts like the select key.
                return this.handleEvent(KeyStroke.ofCode(7));
            case -2:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * The editor closed. With ok and some text the query is searched at once, through the same
     * processTasks a finished screen gets, run on the UI thread.
     */
    public void onCommand(Badge command, Object source) {
        // Any command but ok leaves query and finished as they were.
        if (!FontCatalog.okCommand.equals(command)) {
            return;
        }
        String text = this.canvas.getText().trim();
        if (text.length() == 0) {
            return;
        }
        this.choose(text);
        // Posted rather than called, so processTasks runs on the UI thread; the active check skips
        // it when the box was left in the meantime.
        final NavigationController navigation = this.manager;
        this.theme.post(new Runnable() {
            public void run() {
                if (DirectionsTask.this.active) {
                    navigation.processTasks();
                }
            }
        });
    }

    private void choose(String text) {
        // Trimmed here too because handleEvent passes the focused text as it is; finished goes
        // false before processTasks reads it.
        this.query = text.trim();
        this.finished = false;
        this.getSpec().addEntry(this.query);
    }
}
