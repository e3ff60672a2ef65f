/*
 * Lays out, paints and drives one form control box built from a page element, with its kind fixed
 * in the constructor from the tag and type attribute and kept in type. Keys reach handleEvent only
 * while the box has focus. Text fields and textareas open one shared input dialog whose OK result
 * returns through onCommand into the element's value or text. Radios and checkboxes change
 * attributes, selects step through option children, and submit buttons gather the enclosing form's
 * fields and hand a query or body to the page's navigator. computeSizes and layout size the box
 * from font height, insets and attributes, and computeSizes also picks the option a select starts
 * on, which paintContents then shows.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// This class implements a number of UI elements for text input:
// Single-line text input field, multi-line text input field, buttons, checkboxes, radio buttons, combo boxes

public final class FormInput extends LayoutBox implements CommandHandler {
    /**
     * Both buttons are shared by every field, and onCommand compares by identity, so only this
     * exact okButton object commits text.
     */
    private static final Badge cancelButton = Badge.create("Cancel", Badge.okType, 0);
    private static final Badge okButton = Badge.create("Ok", Badge.okType, 0);
    /**
     * One dialog serves all fields and is created on first use.
     */
    private static Canvas2 dialog;

    /**
     * Kind code set by the constructor: 0 text, 1 password, 2 submit, 3 reset, 5 select, 6 radio,
     * 7 checkbox, 8 option, 9 textarea.
     */
    private int type;
    /**
     * Child index, counting all children and not just elements, of the option a select currently
     * shows; set by computeSizes and moveSelection.
     */
    private int selectedIndex;
    /**
     * Text shown in the box; never null after construction because a missing value becomes the
     * empty string.
     */
    private String value;
    private HtmlDocument browser;

    /**
     * Walks up from the parent, not the element itself, to the nearest form ancestor, giving null
     * when there is none.
     */
    private Element2 findForm() {
        Element2 el;
        for (el = node.parent; el != null && !"form".equals(el.tagName); el = el.parent) {
        }
        return el;
    }

    // The background of form inputs is never painted.
    public final void paintBackground(Canvas2 g, int x, int y) {
        int counter = HtmlDocument.counter;
        if (null == this) {
            super.paintBackground(g, x, y);
        }
    }

    /**
     * Cancel and any other badge are ignored, leaving value and the element unchanged.
     */
    public final void onCommand(Badge handlerObject, Object result) {
        if (!(handlerObject != okButton)) {
            value = dialog.getText();
            // Textareas keep their content as child text, so every child is removed from the end
            // before the new text is appended; other kinds store it in the value attribute.
            if (type != 9) {
                node.setAttribute("value", value);
            } else {
                while (node.childCount() > 0) {
                    node.removeChild(node.childCount() - 1);
                }
                node.appendText(value);
            }
            notifyChanged();
        }
    }

    /**
     * Step must be +1 or -1, because wrapping only checks for exactly -1 and exactly childCount;
     * non-element children are skipped, and selectedIndex must point at an element on entry since
     * its selected attribute is cleared first.
     */
    private void moveSelection(int step) {
        node.childAt(selectedIndex).setAttribute("selected", null);
        while (true) {
            // With 3 children and index 0, a step of -1 gives -1 and wraps to 2; from 2 a step of
            // +1 gives 3 and wraps to 0.
            selectedIndex += step;
            if (selectedIndex != -1) {
                if (selectedIndex == node.childCount()) {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex = node.childCount() - 1;
            }
            if (node.nodeType(selectedIndex) == 1) {
                value = node.childAt(selectedIndex).getText();
                node.childAt(selectedIndex).setAttribute("selected", "true");
                notifyChanged();
                return;
            }
        }
    }

    /**
     * Unfocused, draws an optional gradient fill inset by 2 and a frame that is darker on the
     * right and bottom and lighter on top and left; focused, uses the bevel box when filled and
     * the outer frame otherwise.
     */
    private static void paintField(Canvas2 g, int x, int y, int width, int height, boolean filled, boolean focused) {
        if (!focused) {
            if (filled) {
                LayoutBox.fillGradientRows(g, 0xffffff, 0xffc8c8c8, x + 2, y + 2, width - 4, height - 4);
            }
            int top = y + 1;
            g.setColor(0xff808080);
            int bottom = y + height - 2;
            int right = x + width - 2;
            g.drawLine(right, top + 1, right, bottom - 1);
            g.drawLine(x + 1 + 1, bottom, right - 1, bottom);
            int left = x + 1;
            g.setColor(0xffb3b3b3);
            g.drawLine(left + 1, top, right - 1, top);
            g.drawLine(left, top + 1, left, bottom - 1);
        } else if (filled) {
            LayoutBox.paintBevelBox(g, x, y, width, height);
        } else {
            LayoutBox.paintOuterFrame(g, x, y, width, height);
        }
    }

    /**
     * Fills the inside white, then draws either the focus ring or a frame with lighter right and
     * bottom edges, darker top and left edges, and a pale inner top-left line with one darker
     * corner pixel.
     */
    private static void paintRound(Canvas2 g, int x, int y, int width, int height, boolean focused) {
        g.setColor(0xffffffff);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
        if (focused) {
            paintRing(g, x, y, width, height, true);
            return;
        }
        int right = x + width - 2;
        int bottom = y + height - 2;
        g.setColor(0xffb3b3b3);
        int top = y + 1;
        g.drawLine(right, top, right, bottom);
        g.drawLine(x + 1, bottom, right, bottom);
        g.setColor(0xff808080);
        g.drawLine(x + 1, top, right, top);
        g.drawLine(x + 1, top, x + 1, bottom);
        int innerTop = y + 2;
        int innerLeft = x + 2;
        g.setColor(0xffe7e7e7);
        g.drawLine(innerLeft, innerTop, x + width - 2 - 1, innerTop);
        g.drawLine(innerLeft, innerTop, innerLeft, y + height - 2 - 1);
        g.setColor(0xffd9d9d9);
        g.drawLine(innerLeft, innerTop, innerLeft, innerTop);
    }

    /**
     * Draws two nested rectangles, the inner one a deeper blue; highlighted adds paler inner top
     * and left lines that meet at a slightly darker corner pixel.
     */
    private static void paintRing(Canvas2 g, int x, int y, int width, int height, boolean highlighted) {
        g.setColor(0xff5691f0);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(0xffc3d7f8);
        g.drawRect(x, y, width - 1, height - 1);
        if (highlighted) {
            g.setColor(0xffd5e4fd);
            int innerTop = y + 2;
            int innerLeft = x + 2;
            g.drawLine(innerLeft, innerTop, x + width - 2 - 1, innerTop);
            g.drawLine(innerLeft, innerTop, innerLeft, y + height - 2 - 1);
            g.setColor(0xffbed5f9);
            g.drawLine(innerLeft, innerTop, innerLeft, innerTop);
        }
    }

    /**
     * Recomputes only when the width changes or the box is not laid out; the height depends on
     * type and is stored as the minimum size together with the width.
     */
    public final void layout(int width, Listener ui, boolean flag) {
        if (availWidth != width || !laidOut) {
            availWidth = width;
            Attributes ds = node.style;
            int insetTop = ds.getInt(38, width);
            int insetBottom = ds.getInt(40, width);
            int lineHeight = ds.getFont().getFontHeight();
            // When getFlag(52, true) is false the preferred width is used, otherwise
            // computeBoxWidth; either way the box never exceeds the available width.
            int boxWidth = !ds.getFlag(52, true) ? getPreferredWidth(width) : computeBoxWidth(width);
            outerWidth = Math.min(width, boxWidth);
            switch (type) {
            case 6:
            case 7:
                // Matches the lineHeight - 2 that computeSizes uses for the width of radios and
                // checkboxes.
                outerHeight = (lineHeight - 2) + insetTop + insetBottom;
                break;

            case 8:
                outerHeight = lineHeight + insetTop + insetBottom;
                break;

            case 9:
                String rowsAttr = node.getAttribute("rows");
                int rows;
                if (rowsAttr != null) {
                    // A rows attribute that is not a number gives the default 3 rows.
                    rows = node.getInt("rows", 3);
                } else {
                    rows = 3;
                }
                // With 3 rows, line height 16 and no insets: 3 * 16 + 6 = 54.
                outerHeight = (rows * lineHeight + 6) + insetTop + insetBottom;
                break;

            default:
                // The 6 leaves 3 pixels of padding above and below the text, which paintContents
                // draws at top + 3.
                outerHeight = (lineHeight + 6) + insetTop + insetBottom;
                break;
            }
            setMinWidth(outerWidth);
            setMinHeight(outerHeight);
        }
    }

    /**
     * The tag and the type attribute choose the kind; an unknown or missing input type becomes a
     * plain text field (0).
     */
    public FormInput(Element2 el) {
        super(el, true);
        browser = el.document;
        String tag = el.tagName;
        if (tag.equals("select")) {
            type = 5;
        } else if (tag.equals("option")) {
            type = 8;
            // Options and textareas take their value from child text rather than from a value
            // attribute.
            value = el.getText();
        } else if (tag.equals("textarea")) {
            type = 9;
            value = el.getText();
        } else {
            String inputType = el.getAttribute("type");
            value = el.getAttribute("value");
            if ("password".equals(inputType)) {
                type = 1;
            } else if ("submit".equals(inputType)) {
                type = 2;
                if (value == null) {
                    value = "Submit";
                }
            } else if ("checkbox".equals(inputType)) {
                type = 7;
            } else if ("radio".equals(inputType)) {
                type = 6;
            } else if ("reset".equals(inputType)) {
                type = 3;
                if (value == null) {
                    value = "Reset";
                }
            } else {
                type = 0;
            }
        }
        if (value == null) {
            value = "";
        }
    }

    /**
     * Removes checked from every element under el, el included, whose name matches, whatever its
     * tag; a null name does nothing, so an unnamed radio clears no others.
     */
    private void uncheckRadios(Element2 el, String name) {
        if (name != null) {
            if (name.equals(el.getAttribute("name"))) {
                el.setAttribute("checked", null);
            }
            for (int i = 0; i < el.childCount(); i++) {
                if (el.nodeType(i) == 1) {
                    uncheckRadios(el.childAt(i), name);
                }
            }
        }
    }

    /**
     * Visits el and then its element children depth-first, so with repeated names the later put
     * replaces the earlier one and the last match in document order is kept.
     */
    private void collectFormData(Element2 el, Hashtable ht) {
        String tag = el.tagName;
        if ("input".equals(tag)) {
            String inputType = el.getAttribute("type");
            // Submit and reset inputs are never sent, radios and checkboxes only when checked, and
            // other inputs always.
            if (!"submit".equals(inputType) && !"reset".equals(inputType) && ((!"radio".equals(inputType) && !"checkbox".equals(inputType)) || el.hasAttribute("checked"))) {
                String name = el.getAttribute("name");
                String fieldValue = el.getAttribute("value");
                if (name != null) {
                    // A named input without a value attribute is sent as an empty string; unnamed
                    // inputs are dropped.
                    if (fieldValue == null) {
                        fieldValue = "";
                    }
                    ht.put(name, fieldValue);
                }
            }
        } else if ("textarea".equals(tag)) {
            String name = el.getAttribute("name");
            if (name != null) {
                ht.put(name, el.getText());
            }
        } else if ("option".equals(tag) && el.hasAttribute("selected")) {
            // A selected option sends its value attribute, or else its text, under the name of its
            // direct parent.
            String optionValue = el.getAttribute("value");
            if (optionValue == null) {
                optionValue = el.getText();
            }
            String name = el.parent.getAttribute("name");
            if (name != null) {
                ht.put(name, optionValue);
            }
        }
        for (int i = 0; i < el.childCount(); i++) {
            if (el.nodeType(i) == 1) {
                collectFormData(el.childAt(i), ht);
            }
        }

    }

    // Keys travel down the page through findChildForEvent; only the focused field takes them.
    public final int findChildForEvent(KeyStroke ks) {
        return browser.getFocused() == this ? handleEvent(ks) : -1;
    }

    /**
     * Returns -2 once the field has acted on the key; otherwise the key goes to the LayoutBox
     * implementation.
     */
    public final int handleEvent(KeyStroke ks) {
        int code = ks.code;
        if (type != 5) {
            // For kinds other than select, only code 7 has an action; other codes drop through to
            // the final super call.
            if (code == 7) {
                switch (type) {
                case 0:
                case 1:
                case 9:
                    if (dialog == null) {
                        dialog = AppContext.get().getDisplay().createDialog(this, "Input", okButton, cancelButton);
                    }
                    // Password, textarea and plain fields each set their own input type before the
                    // current value is loaded into the dialog.
                    if (type != 1) {
                        if (type == 9) {
                            dialog.setInputType(0x1000000);
                        } else {
                            dialog.setInputType(0);
                        }
                    } else {
                        dialog.setInputType(0x10000);
                    }
                    dialog.setText(value);
                    dialog.show();
                    // Because the dialog is shared, this rebinding decides which field onCommand
                    // runs on.
                    dialog.setHandler(this);
                    return -2;

                case 2:
                    Element2 form = findForm();
                    // A button outside a form has nothing to send; the key passes on as for
                    // other kinds.
                    if (form == null) {
                        return super.findChildForEvent(ks);
                    }
                    Hashtable ht = new Hashtable();
                    collectFormData(form, ht);
                    StringBuffer sb = new StringBuffer();
                    // Pairs are joined with & only between entries, as in a=1&b=2; Hashtable
                    // enumeration order is not document order, so fields can come out in any
                    // order.
                    for (Enumeration keys = ht.keys(); keys.hasMoreElements();) {
                        String key = (String) keys.nextElement();
                        String fieldValue = (String) ht.get(key);
                        sb.append(ProtoReader.urlEncode(key));
                        sb.append('=');
                        sb.append(ProtoReader.urlEncode(fieldValue));
                        if (keys.hasMoreElements()) {
                            sb.append('&');
                        }
                    }

                    String action = browser.resolveUrl(form.getAttribute("action"));
                    String method = form.getAttribute("method");
                    // The method check ignores case; a missing method or any other method sends
                    // the query appended to the action URL.
                    if (method != null && method.toLowerCase().equals("post")) {
                        // The body uses String.getBytes, so the platform default charset applies.
                        browser.navigator.navigate(browser, 2, action, 1, sb.toString().getBytes());
                    } else {
                        browser.navigator.navigate(browser, 1, action + "?" + sb.toString(), 1, null);
                    }
                    return -2;

                // Radios clear every same-named input in the form (outside a form, in the page)
                // first, then fall through to the checkbox case to set their own checked state: a
                // radio ends checked, a checkbox turns over (a null value removes the attribute).
                case 6:
                    Element2 radioForm = findForm();
                    String radioName = node.getAttribute("name");
                    uncheckRadios(radioForm != null ? radioForm : browser.node, radioName);

                case 7:
                    node.setAttribute("checked", type == 6 || !node.hasAttribute("checked") ? "true" : null);
                    notifyChanged();
                    return -2;

                case 8:
                    // Toggles selected without calling notifyChanged and still passes the key on.
                    node.setAttribute("selected", !node.hasAttribute("selected") ? "true" : null);
                    return super.findChildForEvent(ks);

                default:
                    return super.findChildForEvent(ks);
                }
            }
        } else {
            // A select answers code 3 by stepping back and codes 4 and 7 by stepping forward; any
            // other code falls through to the super call.
            switch (code) {
            case 3:
                moveSelection(-1);
                return -2;
            case 4:
            case 7:
                moveSelection(1);
                return -2;
            }
        }
        return super.findChildForEvent(ks);
    }

    public final void paintContents(Canvas2 g, int x, int y) {
        Attributes ds = node.style;
        int insetTop = ds.getInt(38, availWidth);
        int insetRight = ds.getInt(39, availWidth);
        int insetBottom = ds.getInt(40, availWidth);
        int insetLeft = ds.getInt(41, availWidth);
        // The drawing area is the outer box minus the four insets, offset by contentX and
        // contentY.
        int width = outerWidth - insetLeft - insetRight;
        int height = outerHeight - insetBottom - insetTop;
        int left = x + (insetLeft + contentX);
        int top = y + (insetTop + contentY);
        TextPainter f = ds.getFont();
        int s = f.getFontHeight();
        switch (type) {
        case 0:
        case 1: {
            paintRound(g, left, top, width, height, hasFocus());
            g.setColor(ds.getColor(4));
            // A non-empty password always shows five asterisks, whatever its length; an empty one
            // shows nothing.
            String shown = type != 1 || value.length() <= 0 ? value : "*****";
            // Text is cut to the width less 6, matching the 3-pixel padding on each side.
            String text = LayoutBox.truncate(shown, f, width - 6, false);
            f.drawText(g, text, left + 3, top + 3);
            break;
        }

        case 2:
        case 3:
        case 4: {
            paintField(g, left, top, width, height, true, hasFocus());
            g.setColor(ds.getColor(4));
            String text = LayoutBox.truncate(value, f, width - 6, false);
            f.drawText(g, text, left + 3, top + 3);
            break;
        }

        case 5: {
            paintField(g, left, top, width, height, false, hasFocus());
            g.setColor(0);
            // Text is narrowed by s and moved right by s/2 to leave room for the two arrow
            // triangles.
            String text = LayoutBox.truncate(value, f, (width - 6) - s, false);
            f.drawText(g, text, (left + 3) + s / 2, top + 3);
            // Each triangle is s/4 deep and s/2 tall, centred vertically 4 pixels inside its edge,
            // the left one pointing left and the right one pointing right.
            g.fillTriangle(left + 4, top + height / 2, left + 4 + s / 4, (top + height / 2) - s / 4, left + 4 + s / 4, (top + height / 2) + s / 4);
            g.fillTriangle((left + width) - 4, top + height / 2, (left + width) - 4 - s / 4, (top + height / 2) - s / 4, (left + width) - 4 - s / 4, (top + height / 2) + s / 4);
            break;
        }

        case 6:
            paintField(g, left, top, width, height, true, hasFocus());
            if (node.hasAttribute("checked")) {
                g.setColor(0);
                // A checked radio gets a filled rounded rectangle 3 pixels in from the frame.
                g.fillRoundRect(left + 3, top + 3, width - 7, height - 7, 4, 4);
            }
            break;

        case 7:
            LayoutBox.paintKnob(g, left + 1, top + 1, width - 3, node.hasAttribute("checked"), true);
            if (hasFocus()) {
                paintRing(g, left, top, width, height, false);
            }
            break;

        case 8: {
            g.setColor(ds.getColor(4));
            // The knob sits in an s-wide column at the left, so the text starts at left + s and is
            // cut to width - s.
            String text = LayoutBox.truncate(value, f, width - s, false);
            f.drawText(g, text, left + s, top);
            LayoutBox.paintKnob(g, left + 2, top + 2, s - 5, node.hasAttribute("selected"), true);
            if (hasFocus()) {
                paintRing(g, left + 1, top + 1, s - 2, s - 2, false);
            }
            break;
        }

        case 9: {
            paintRound(g, left, top, width, height, hasFocus());
            g.setColor(0);
            // With height 54 and s 16, (54 - 6) / 16 = 3 lines; wrapped lines beyond that are not
            // drawn.
            int maxLines = (height - 6) / s;
            String lines[] = TextWrap.wrapTextLines(f, value, width, maxLines, null, true);
            for (int line = 0; line < Math.min(maxLines, lines.length); line++) {
                f.drawText(g, lines[line], left + 3, (top + 3) + line * s);
            }

            break;
        }
        }
    }

    /**
     * Sets the minimum size by type when flag 52 is false, and otherwise from the insets plus the
     * style's value 52; for selects it also chooses the shown option.
     */
    public final void computeSizes(int available) {
        int width = 0;
        Attributes ds = node.style;
        int lineHeight = ds.getFont().getFontHeight();
        int insetRight = ds.getInt(39, available);
        int insetLeft = ds.getInt(41, available);
        if (!ds.getFlag(52, false)) {
            switch (type) {
            case 2:
            case 3:
                // Buttons fit their label plus 6 pixels of padding and the horizontal insets.
                width = ds.getFont().stringWidth(value) + 6 + insetLeft + insetRight;
                break;

            case 5:
                width = 0;
                boolean first = true;
                for (int i = 0; i < node.childCount(); i++) {
                    if (node.nodeType(i) == 1) {
                        Element2 option = node.childAt(i);
                        String text = option.getText();
                        // The first element option is taken, and any option marked selected
                        // replaces it, so the last selected option wins.
                        if (first || option.hasAttribute("selected")) {
                            value = text;
                            selectedIndex = i;
                            first = false;
                        }
                        width = Math.max(width, ds.getFont().stringWidth(text));
                    }
                }

                // lineHeight makes room for the two arrows and 6 is the padding.
                width += lineHeight + 6 + insetLeft + insetRight;
                break;

            case 6:
            case 7:
                width = (lineHeight - 2) + insetLeft + insetRight;
                break;

            case 8:
                // lineHeight reserves the knob column that paintContents draws before the text.
                width = lineHeight + ds.getFont().stringWidth(value);
                break;

            case 9:
                // Half a line height per column, so the default 40 columns at line height 16 give
                // 320.
                width = (node.getInt("cols", 40) * lineHeight) / 2;
                break;

            default:
                String sizeAttr = node.getAttribute("size");
                int size;
                if (sizeAttr != null) {
                    // A size attribute that is not a number counts as 20; without one, 20
                    // characters at line height 16 give 160 plus insets.
                    size = node.getInt("size", 20);
                } else {
                    size = 20;
                }
                width = (size * lineHeight) / 2 + insetLeft + insetRight;
                break;
            }
        } else {
            width = insetLeft + ds.getInt(52, available) + insetRight;
        }
        minHeight = width;
        minWidth = width;
    }
}
