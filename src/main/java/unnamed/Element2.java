package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of a parsed HTML page: tag name, attributes, children (elements, text strings) and the
 * computed style. Child node types: 1 element, 2 text, 3 anything else.
 */
public final class Element2 {
    /** Elements that never have content. */
    private static final String EMPTY_TAGS = " br img input hr meta link area base col param basefont frame wbr ";
    /** Start tags that end an open p. */
    private static final String BLOCK_TAGS = " p div ul ol dl table form h1 h2 h3 h4 h5 h6 pre blockquote hr address center fieldset ";
    /**
     * Numbers each style element's field ("#style0", "#style1", ...) so sheets never overwrite
     * each other; shared by all documents and never reset.
     */
    private static int styleSheets;

    public HtmlDocument document;
    public String tagName;
    public Element2 parent;
    /** The computed style; attributes is the same object, under the name the text code uses. */
    public Attributes style;
    public Attributes attributes;
    /** The style sheets the style came from; null until the styles are computed. */
    public Object appliedSheets;
    /**
     * A Hashtable holds no null values, which is why setAttribute removes on null.
     */
    private Hashtable attributeTable = new Hashtable();
    private Vector children = new Vector();
    /** Set for a focusable box of its own (an image link, a form field). */
    private boolean registered;

    public Element2(HtmlDocument document, String tagName) {
        this.document = document;
        this.tagName = tagName;
    }

    // ---- attributes

    public String getAttribute(String name) {
        return (String)this.attributeTable.get(name);
    }

    public boolean hasAttribute(String name) {
        return this.attributeTable.get(name) != null;
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, String value) {
        if (value == null) {
            this.attributeTable.remove(name);
        } else {
            this.attributeTable.put(name, value);
        }
    }

    /** The attribute as a number, or fallback when it is missing or not a number. */
    public int getInt(String name, int fallback) {
        String value = this.getAttribute(name);
        if (value != null) {
            try {
                // Trimmed so " 12 " reads as 12; a value outside int range also gives fallback.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    public int attrInt(String name, int fallback) {
        return this.getInt(name, fallback);
    }

    // ---- children

    public int getChildCount() {
        return this.children.size();
    }

    public int childCount() {
        return this.children.size();
    }

    public int nodeType(int index) {
        Object child = this.children.elementAt(index);
        return child instanceof Element2 ? 1 : child instanceof String ? 2 : 3;
    }

    public int getNodeType(int index) {
        return this.nodeType(index);
    }

    public int childType(int index) {
        return this.nodeType(index);
    }

    /** The element at index, or null for a text child. */
    public Element2 childAt(int index) {
        Object child = this.children.elementAt(index);
        return child instanceof Element2 ? (Element2)child : null;
    }

    public Element2 getChild(int index) {
        return this.childAt(index);
    }

    public Object textAt(int index) {
        return this.children.elementAt(index);
    }

    /** The text of a text child, or null for an element. */
    public String getText(int index) {
        Object child = this.children.elementAt(index);
        return child instanceof String ? (String)child : null;
    }

    /** All text inside this element, in document order. */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        this.appendTextTo(sb);
        return sb.toString();
    }

    private void appendTextTo(StringBuffer sb) {
        for (int i = 0; i < this.children.size(); ++i) {
            Object child = this.children.elementAt(i);
            if (child instanceof String) {
                sb.append((String)child);
            } else if (child instanceof Element2) {
                ((Element2)child).appendTextTo(sb);
            }
        }
    }

    /** The first child element with the tag, or null. */
    public Element2 findChild(String tag) {
        for (int i = 0; i < this.children.size(); ++i) {
            Object child = this.children.elementAt(i);
            if (child instanceof Element2 && tag.equals(((Element2)child).tagName)) {
                return (Element2)child;
            }
        }
        return null;
    }

    /** Adds an element (which moves here) or a text string, joining adjacent text. */
    public void appendChild(Object child) {
        if (child instanceof Element2) {
            ((Element2)child).parent = this;
            this.children.addElement(child);
        } else if (child instanceof String) {
            this.appendText((String)child);
        }
    }

    public void appendText(String text) {
        int last = this.children.size() - 1;
        // Adjacent text joins into one String, so text that arrives in several parser events is
        // one child.
        if (last >= 0 && this.children.elementAt(last) instanceof String) {
            this.children.setElementAt((String)this.children.elementAt(last) + text, last);
        } else {
            this.children.addElement(text);
        }
    }

    public void removeChild(int index) {
        Object child = this.children.elementAt(index);
        // The parent link is cleared so focusGroup and end-tag walks stop at the removed element.
        if (child instanceof Element2) {
            ((Element2)child).parent = null;
        }
        this.children.removeElementAt(index);
    }

    /** A link: what it holds is one focus stop, and a page key can follow it. */
    public boolean isBlock() {
        return "a".equals(this.tagName) && this.getAttribute("href") != null;
    }

    // ---- focus and highlight

    /** Marks this element as a focus stop of its own, whose boxes highlight together. */
    public void register() {
        this.registered = true;
    }

    /** The link or registered element that groups this one's boxes for focus, or null. */
    private Element2 focusGroup() {
        // The nearest registered element or link above wins, so a link inside a registered box
        // groups on its own.
        for (Element2 e = this; e != null; e = e.parent) {
            if (e.registered || e.isBlock()) {
                return e;
            }
        }
        return null;
    }

    /** Whether the focused box of the document belongs to this element's link. */
    public boolean isHighlighted() {
        if (this.document == null) {
            return false;
        }
        Item focused = this.document.getFocused();
        Element2 element = null;
        // A text run maps to its element through parent, a layout box through node; the document
        // itself maps to nothing.
        if (focused instanceof TextRun) {
            element = ((TextRun)focused).parent;
        } else if (focused instanceof LayoutBox && focused != this.document) {
            element = ((LayoutBox)focused).node;
        }
        // No element or an unfocused box highlights nothing.
        if (element == null || !focused.isFocused()) {
            return false;
        }
        Element2 group = this.focusGroup();
        // The group must be non-null, so two elements outside any link are never highlighted
        // together.
        return group != null && group == element.focusGroup();
    }

    /** The highlight changed: every box of the link is painted again. */
    public void markDirty() {
        if (this.document != null) {
            // The whole document is repainted because the boxes of one link can lie anywhere on
            // the page.
            this.document.requestRepaint();
        }
    }

    // ---- parsing

    /**
     * Reads the parser's events into children of this node. Missing end tags are implied as
     * HTML does (p before a block, li, option, tr, td and dt/dd before a sibling), content of an
     * html element outside head goes into an implied body, stray end tags are ignored, and style
     * and linked style sheets go to the document.
     */
    public void parse(Listener parser) throws IOException, NestedException {
        Element2 current = this;
        int event;
        while ((event = parser.next()) != Listener.END_DOCUMENT) {
            if (event == Listener.START_TAG) {
                String tag = parser.getName();
                // Implied ends run first, so the html check below sees the parent that is left.
                current = current.implyEnd(tag);
                // Any tag other than head and body directly under html goes into an implied body.
                if (current.tagName.equals("html") && !tag.equals("head") && !tag.equals("body")) {
                    current = current.implyBody();
                }
                Element2 element = new Element2(this.document, tag);
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                current.appendChild(element);
                // A linked sheet is requested as soon as its attributes are set.
                if (tag.equals("link")) {
                    element.linkStyleSheet();
                }
                // Only elements that can have content become current; self-closed and empty tags
                // stay leaves.
                if (!parser.isEmptyElementTag() && EMPTY_TAGS.indexOf(" " + tag + " ") == -1) {
                    current = element;
                }
            } else if (event == Listener.END_TAG) {
                String tag = parser.getName();
                // Closes the nearest open element of that name and everything inside it, never
                // going past this node; an unmatched end tag changes nothing.
                for (Element2 e = current; e != null && e != this; e = e.parent) {
                    if (tag.equals(e.tagName)) {
                        // The sheet is added at the end tag, when its text is complete.
                        if (tag.equals("style")) {
                            e.addStyleSheet();
                        }
                        current = e.parent;
                        break;
                    }
                }
            } else if (event == Listener.TEXT) {
                String text = parser.getText();
                // Whitespace-only text stays under html; any other text forces the body.
                if (current.tagName.equals("html") && text.trim().length() > 0) {
                    current = current.implyBody();
                }
                current.appendText(text);
            }
        }
    }

    /** Closes the elements a start tag ends implicitly; returns the new parent. */
    private Element2 implyEnd(String tag) {
        Element2 e = this;
        // A block start closes p only when p is the current element: in p > span a div goes inside
        // the span.
        if (BLOCK_TAGS.indexOf(" " + tag + " ") != -1 && e.tagName.equals("p")) {
            return e.parent;
        }
        String[] closes;
        if (tag.equals("li")) {
            // closes[0] names the elements to end, closes[1] the containers that stop the search.
            closes = new String[] { "li", "ul ol" };
        } else if (tag.equals("option")) {
            closes = new String[] { "option", "select" };
        } else if (tag.equals("tr")) {
            closes = new String[] { "tr", "table tbody thead tfoot" };
        } else if (tag.equals("td") || tag.equals("th")) {
            closes = new String[] { "td th", "tr table" };
        } else if (tag.equals("dt") || tag.equals("dd")) {
            closes = new String[] { "dt dd", "dl" };
        } else {
            return e;
        }
        // walk up to the nearest element to close, but not past its container
        for (Element2 up = e; up != null && up.parent != null; up = up.parent) {
            String name = " " + up.tagName + " ";
            if ((" " + closes[1] + " ").indexOf(name) != -1) {
                return e;
            }
            if ((" " + closes[0] + " ").indexOf(name) != -1) {
                return up.parent;
            }
        }
        return e;
    }

    /** The body of this html element, created when missing. */
    private Element2 implyBody() {
        Element2 body = this.findChild("body");
        if (body == null) {
            body = new Element2(this.document, "body");
            this.appendChild(body);
        }
        return body;
    }

    /** A style element's text becomes a style sheet of the document when its media matches. */
    private void addStyleSheet() {
        if (this.document != null && this.document.matchesMedia(this.getAttribute("media"))) {
            // Locks the document's parser, as linkStyleSheet does, before setting a field on it.
            synchronized (this.document.parser) {
                this.document.parser.setField(this.document, "#style" + styleSheets++, this.getText());
            }
        }
    }

    /** A linked style sheet is fetched (kind 3); one already cached applies at once. */
    private void linkStyleSheet() {
        String rel = this.getAttribute("rel");
        String href = this.getAttribute("href");
        // Any rel containing "stylesheet" in any case matches, "alternate stylesheet" included.
        if (this.document != null && href != null && rel != null && rel.toLowerCase().indexOf("stylesheet") != -1
                && this.document.matchesMedia(this.getAttribute("media"))) {
            Object css = this.document.requestValue(href, 3, this);
            if (css instanceof String) {
                synchronized (this.document.parser) {
                    // Keyed by the resolved address, so a sheet linked twice sets the same field.
                    this.document.parser.setField(this.document, this.document.resolveUrl(href), (String)css);
                }
            }
        }
    }

    // ---- styles

    /**
     * Computes the style of this element and everything inside it. ancestors holds the elements
     * above, outermost first; when it comes empty, the parent chain fills it and gets its styles
     * first.
     */
    public void attachParser(Listener sheets, Vector ancestors) {
        if (ancestors.size() == 0 && this.parent != null) {
            Vector chain = new Vector();
            for (Element2 e = this.parent; e != null; e = e.parent) {
                // Inserted at the front, so chain runs from the outermost element down to the
                // parent.
                chain.insertElementAt(e, 0);
            }
            for (int i = 0; i < chain.size(); ++i) {
                Element2 e = (Element2)chain.elementAt(i);
                // Each ancestor is computed from the one above it; the outermost gets null as its
                // parent style.
                e.style = e.attributes = sheets.computeStyle(e, i == 0 ? null : ((Element2)chain.elementAt(i - 1)).style, ancestors);
                ancestors.addElement(e);
            }
        }
        // When called for a child, the last entry of ancestors is its parent.
        Attributes parentStyle = ancestors.size() == 0 ? null : ((Element2)ancestors.lastElement()).style;
        this.style = this.attributes = sheets.computeStyle(this, parentStyle, ancestors);
        // A non-null appliedSheets marks the style as computed.
        this.appliedSheets = sheets;
        ancestors.addElement(this);
        for (int i = 0; i < this.children.size(); ++i) {
            Object child = this.children.elementAt(i);
            if (child instanceof Element2) {
                ((Element2)child).attachParser(sheets, ancestors);
            }
        }
        // Only this element is removed; a chain filled in for an empty ancestors stays in the
        // caller's vector.
        ancestors.removeElementAt(ancestors.size() - 1);
    }
}
