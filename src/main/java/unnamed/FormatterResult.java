package unnamed;

/**
 * The menu command the user chose, handed to NavigationController.handleEvent, which tells the
 * commands apart by their labels.
 */
public final class FormatterResult {
    private final String label;

    public FormatterResult(Badge command) {
        this.label = command.text;
    }

    /**
     * Compares labels, not command objects; a command without a label matches nothing. This
     * overloads Object.equals rather than overriding it.
     */
    public final boolean equals(String text) {
        return this.label != null && this.label.equals(text);
    }
}
