/*
 * A selectable option row: a round button on the left and a wrapped text label to its right, laid
 * out with 4-pixel margins around a button sized from the label's font. Activating it by key code
 * 7 or by a touch of subkind one or two calls toggle. On first activation toggle notifies the
 * ChangeListener through select and sets expanded, which makes draw paint a dot inside the button.
 * The constructor registers the row with the same listener, and clearExpanded is the only way
 * expanded goes back to false.
 */
package unnamed;

public class ComboBox extends NodeContainer {
    private final WrappedLabel2 slider;
    private final ChangeListener listener;
    /**
     * Set only by toggle and cleared only by clearExpanded; draw paints the inner dot while it is
     * true.
     */
    private boolean expanded = false;
    private boolean enabled = true;
    public int iconColor;

    /**
     * Reports enabled; ScrollPane.selectFirstFocusable uses this to pick the first child it may
     * select.
     */
    public final boolean isPassThrough() {
        return enabled;
    }

    private int getButtonSize() {
        // The button follows the label font, e.g. a 20-pixel font height gives a 16-pixel button.
        return slider.font.getFontHeight() - 4;
    }

    public final void onLayout(int width, int height) {
        int innerWidth = this.width - 4;
        int buttonSize = getButtonSize();
        // Centres the text line on the button's middle: with a 16-pixel button and 20-pixel font,
        // 4 + 8 - 10 gives 2.
        int innerY = 4 + buttonSize / 2 - slider.font.getFontHeight() / 2;
        slider.setBounds(4 + buttonSize + 4, innerY, innerWidth - (4 + buttonSize + 4), slider.height);
        setHeight(Math.max(4 + buttonSize + 4, slider.offsetY + slider.height));
    }

    public final void measure(int width, int height) {
        int buttonSize = getButtonSize();
        int innerX = 4 + buttonSize + 4;
        // The label gets what is left after the button area and the 4-pixel right margin, never
        // below zero.
        int maxWidth = Math.max(0, width - 4 - innerX);
        int maxHeight = Math.max(0, height - 8);
        slider.setPosition(innerX, 4);
        slider.measure(maxWidth, maxHeight);
        // Height is the larger of the measured label height and the button size, plus 4 above and
        // 4 below.
        int innerHeight = Math.max(slider.height, buttonSize) + 8;
        setSize(4 + slider.getRight(), innerHeight);
    }

    public final void draw(Canvas2 graphics, int x, int y) {
        int innerX = x + 4;
        int innerY = y + 4;
        int size = getButtonSize();
        boolean isExpanded = expanded;
        boolean isEnabled = enabled;
        boolean highlight = hasFocus();
        graphics.setColor(-1);
        graphics.fillRoundRect(innerX, innerY, size, size, size, size);
        graphics.setColor(-5000269);
        // Three arcs, each shifted or widened by one pixel, thicken the half outline drawn over
        // the filled disc.
        graphics.drawArc(innerX, innerY, size, size, 45, 180);
        graphics.drawArc(innerX - 1, innerY, size + 2, size, 45, 180);
        graphics.drawArc(innerX, innerY - 1, size, size + 2, 45, 180);
        if (highlight) {
            LayoutBox.paintGradientBox(graphics, innerX, innerY, size, size, 1, -11103760, -8278800, -2759427);
        }
        if (isExpanded) {
            graphics.setColor(!isEnabled ? -7566196 : 0xFF000000);
            // The dot is about half the button: for size 16 it is 7 pixels wide at an inset of 5.
            int arrowSize = size / 2 - 1;
            int arrowInset = size / 4 + 1;
            graphics.fillRoundRect(arrowInset + innerX, arrowInset + innerY, arrowSize, arrowSize, arrowSize, arrowSize);
        }
        slider.color = !hasFocus() ? iconColor : -11103760;
        super.draw(graphics, x, y);
    }

    public final int findChildForEvent(KeyStroke event) {
        // Key code 7 toggles the focused option while enabled and consumes the event (every
        // option of the pane is offered the key).
        if (enabled && hasFocus() && event.secondTo == 7) {
            toggle();
            return -2;
        }
        return super.findChildForEvent(event);
    }

    public final int handleTouchEvent(InputEvent event, int x, int y) {
        // Touch events that are not of subkind one or two, or arrive while disabled, return -1 so
        // they stay unhandled.
        if (enabled && event.isSubkindOneOrTwo()) {
            toggle();
            return -2;
        }
        return -1;
    }

    public final int getMaxHeight() {
        int blockHeight = slider.getMaxHeight();
        // Integer.MAX_VALUE from the label means unbounded and is passed through instead of adding
        // the margins to it.
        return blockHeight == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(getButtonSize(), blockHeight) + 8;
    }

    public final int getMaxWidth() {
        int measured = slider.getMaxWidth();
        // Adds left margin, button, gap, label and right margin, e.g. button 16 and label 100 give
        // 128.
        return measured == Integer.MAX_VALUE ? Integer.MAX_VALUE : 4 + getButtonSize() + 4 + measured + 4;
    }

    public final void toggle() {
        // The listener is told only when the row goes from not expanded to expanded; later calls
        // just repaint.
        if (!expanded) {
            listener.select(this);
            expanded = true;
        }
        repaint();
    }

    public ComboBox(TextPainter textPainter, String text, ChangeListener listener) {
        slider = new WrappedLabel2(textPainter, text);
        addChild(slider);
        iconColor = -16777216;
        this.listener = listener;
        // Registration comes last so the listener sees the label and listener fields already set.
        listener.register(this);
    }

    public final void clearExpanded() {
        expanded = false;
    }
}
