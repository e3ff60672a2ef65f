package unnamed;

/**
 * Builds the rows of a form (the report form): headings and texts, the entry rows the user
 * picks to edit a value, an image and the button that sends the form.
 */
public final class FormBuilder {
    private static final int PADDING = 4;

    private FormBuilder() {
    }

    /** A text that cannot take the focus. */
    public static void addText(ScrollPane pane, String text, TextPainter font) {
        Base64.addText(pane, text, font);
    }

    /**
     * An entry row showing the current value (or the prompt) in the given colour; selecting it
     * opens the editor of the value.
     */
    public static WrappedLabel addEntry(ScrollPane pane, String text, boolean showBadge, int color) {
        WrappedLabel entry = Base64.addLabel(pane, text, showBadge, PADDING, StyleFactory.createRegular(false));
        entry.setColors(color, 0xff000000);
        return entry;
    }

    /** An image row, centred in the pane. */
    public static void addItem(ScrollPane pane, Region image) {
        // Centred in the content width and shifted by the padding: content 200 and image 120 give
        // x = 40 + 4 = 44. An image wider than the pane starts at 0, never at a negative x.
        image.setX(Math.max(0, (Base64.getContentWidth(pane) - image.getWidth()) / 2 + PADDING));
        pane.addItem(image);
    }

    /** A centred button; it shows as enabled while its highlighted flag is set. */
    public static TextButton addButton(ScrollPane pane, String text) {
        // Spans the whole content width, starting at the padding.
        TextButton button = new TextButton(PADDING, 0, text, StyleFactory.createBold(false), 1, Base64.getContentWidth(pane));
        // Without focusable the button could not be selected, and the form could not be sent.
        button.focusable = true;
        pane.addItem(button);
        return button;
    }
}
