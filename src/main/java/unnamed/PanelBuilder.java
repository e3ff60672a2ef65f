package unnamed;

/**
 * Rows of the directions chooser and time screens: titles, spacers, buttons and radio options,
 * each added at the end of a scroll pane and as wide as its scrollable area.
 */
public final class PanelBuilder {
    /**
     * One bold font is created when the class loads and is shared by every button row.
     */
    private static final TextPainter buttonFont = StyleFactory.createBold(true);

    private PanelBuilder() {
    }

    /**
     * A focusable button row; selecting it reports -3 like the other action rows.
     */
    public static Item addButton(ScrollPane pane, String text) {
        int width = pane.getScrollableWidth();
        WrappedLabel2 label = new WrappedLabel2(0, 0, width - 8, buttonFont, text);
        // -16777216 is 0xff000000, opaque black.
        label.color = -16777216;
        ActionPanel row = new ActionPanel(0, 0, width, label);
        pane.addChild(row);
        return row;
    }

    /**
     * A radio option of the picker's group.
     */
    public static void addOption(ScrollPane pane, String text, PickerControl picker, TextPainter font) {
        ComboBox option = new ComboBox(font, text, picker.getGroup());
        // Options are focusable so focus can land on each one and it can be chosen.
        option.focusable = true;
        option.setWidth(pane.getScrollableWidth());
        pane.addChild(option);
    }

    /** Blank space of the given height. */
    public static void addSpacer(ScrollPane pane, int height) {
        pane.addChild(new Item(0, 0, pane.getScrollableWidth(), height));
    }

    public static void addTitle(ScrollPane pane, String text, TextPainter font) {
        WrappedLabel2 title = new WrappedLabel2(0, 0, pane.getScrollableWidth(), font, text);
        title.color = -16777216;
        pane.addChild(title);
    }

    /**
     * Text of the focused row, looking into action rows for their label; null when the focused
     * row has no text.
     */
    public static String getFocusedText(ScrollPane pane) {
        return textOf(pane.getSelectedChild());
    }

    /**
     * The checks run in this order: label, then widget, then container. A container is searched
     * through its first child only, recursively; an empty container or any other item gives null.
     */
    private static String textOf(Item item) {
        if (item instanceof WrappedLabel2) {
            return ((WrappedLabel2) item).text;
        } else if (item instanceof Widget) {
            return ((Widget) item).name;
        } else if (item instanceof NodeContainer && ((NodeContainer) item).hasChildren()) {
            return textOf(((NodeContainer) item).getChild(0));
        }
        return null;
    }
}
