package unnamed;

public final class OptionsScreen extends AbstractScreen {
    private static final String TITLE = AppContext.getString(316);
    private static final String CLOSE_LABEL = AppContext.getString(483);
    private static final String OK_LABEL = AppContext.getString(402);
    private static final String CANCEL_LABEL = AppContext.getString(92);

    private OutlinedBox panel;
    private ScrollPane window;

    /**
     * True if and only if primary action exists.
     */
    private boolean hasPrimary;

    /**
     * True if and only if secondary action exists.
     */
    private boolean hasSecondary;
    /**
     * Interaction result: 1 primary, 2 secondary, 3 close, 4 back.
     */
    public int state = 0;


    /**
     * Model shown by this screen.
     */
    public Element model;

    public OptionsScreen(NavigationController navigator, Config config) {
        super(navigator, config);
    }

    private WrappedLabel createLabel(String text, TextPainter font) {
        return Base64.addLink(window, text, false, font, this.resources.linkStyle);
    }

    public final Badge getPrimaryKind() {
        return Commands.PRIMARY;
    }

    public final Badge getSecondaryKind() {
        return Commands.SECONDARY;
    }

    public final void onExit() {
        panel = null;
        window = null;
    }

    public final void onEnter() {
        rebuildLayout();
    }

    private static void logState(String s) {
        EventLog.appendEvent((short) 56, "ir", s);
    }

    /**
     * Serves the given screen element with the manager of <code>this</code>.
     *
     * @param model screen element
     */
    public final void addModel(Element model) {
        applyModel(model);
        super.activate();
    }

    /**
     * The element is gone (a newer request replaced it): the prompt on it closes.
     */
    public final void addModelRemoval(Element model) {
        if (this.model == model && active) {
            deactivate();
        }
    }

    public final void resetModel(Element model) {
        state = 0;
        model.reset();
        applyModel(model);

        super.activate();
    }

    public final void paint(Canvas2 g) {
        panel.draw(g, 0, 0);
    }

    public final boolean tickFrame(boolean force) {
        return advanceTimer(panel);
    }

    public final int handleInput(InputEvent in) {

        switch (panel.handlePointer(in)) {
            // A pointer activation is handled as the key with code 7, so taps and keys share the
            // same action selection.
            case -3:
                return handleEvent(KeyStroke.ofCode(7));
            case -2:
                return 3;
            case -1:
            default:
                return 4;
        }
    }

    public final void onLayout() {
        if (active) {

            // Keeps the focused item's index across the rebuild, because the rebuild replaces
            // every child item.
            int selIndex = -1;
            if (window != null) {
                selIndex = window.indexOf(window.getFocusedItem());
            }
            rebuildLayout();
            if (selIndex != -1) {
                window.selectItem(window.getChild(selIndex));
            }
        }
    }

    private void applyModel(Element model) {
        this.model = model;

        // An action counts as present only when its text is set; this decides whether it is shown
        // as a link and where it sits in the child order.
        hasPrimary = model.primaryItems != null;
        hasSecondary = model.alternateItems != null;
    }

    private void rebuildLayout() {

        // Every rebuild creates a new panel and scroll pane, so earlier item references become
        // stale.
        panel = resources.openController(false, true);
        window = (ScrollPane) panel.getContent();

        // Fonts need to be re-computed whenever we rebuild a layout.
        TextPainter titleFont = StyleFactory.createBoldLarge();
        TextPainter font = StyleFactory.createRegular(true);
        StyleFactory.createRegular(true);

        // Add title of view. Always focusable.
        WrappedLabel2 title = new WrappedLabel2(0, 0, window.getScrollableWidth(), Integer.MAX_VALUE, titleFont, TITLE);
        title.focusable = true;
        title.color = -16777216; // opaque black
        window.addChild(title);

        Base64.addSpacer(window, 4);

        // Add strings for Ok and Cancel options. If there's secondary
        // and/or primary action assigned, show them as selectable
        // links, otherwise show them as static text labels.
        String okString = CharFormatter.join(OK_LABEL, DirectionsWizard.getLocationLabel(model.origin));
        // Only present actions become links; missing ones are shown as plain text with the same
        // wording.
        if (hasPrimary) {
            createLabel(okString, font);
        } else {
            Base64.addText(window, okString, -16777216, font, true);
        }

        String cancelString = CharFormatter.join(CANCEL_LABEL, DirectionsWizard.getLocationLabel(model.destination));
        if (!hasSecondary) {
            Base64.addText(window, cancelString, -16777216, font, true);
        } else {
            createLabel(cancelString, font);
        }

        Base64.addSpacer(window, 4);

        Base64.addButton(window, CLOSE_LABEL);

        window.ensureSelectedVisible();
        // The title takes the focus only when scrolled back to: the first row after it has it.
        window.focus(CharFormatter.firstFocusable(window, 1));
    }


    public final int handleEvent(KeyStroke key) {

        // Check state transition
        if (key.secondTo == 8) {
            logState("b");
            // Back button.
            model.commit();
            model.close();
            state = 4;
            return 1;
        } else {
            switch (panel.keyAction(key)) {
                case -3: {
                    Item selItem = window.getSelectedItem();
                    int selIndex = Containers.indexOfChild(window, selItem);

                    // Check if selected item is primary action
                    if (selIndex == ((hasPrimary) ? 0 : -1)) {
                        // Primary button!
                        logState("s");
                        state = 1;
                        return 1;
                    }

                    // Check if selected item is secondary action
                    if (selIndex == ((hasSecondary) ? ((hasPrimary) ? 1 : 0) : -1)) {
                        // Secondary button!
                        logState("s");
                        state = 2;
                        return 1;
                    }

                    // Must be close button
                    logState("c");
                    state = 3;
                    return 1;
                }
            }
            return 3;
        }
    }
}
