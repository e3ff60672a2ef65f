/*
 * Three sets of members share the class, picked by constructor: a pull parser that turns a
 * character stream into tag, text and other events, a style-sheet store that turns CSS text into
 * rules and cascades them onto an element, and a layout cursor that places runs and boxes line by
 * line. The parser reads one character ahead through peek and read, and next() picks the event
 * from that character, deferring script and style content and its end tag to the following calls
 * through rawElement and pendingEndTag. parseSheet produces the rule arrays; computeStyle selects
 * them with collect and matches, sorts them by specificity and order, and applies them through
 * applyAll. Every cursor of one layout shares its root's float list, and edges uses that list to
 * narrow each line. The built-in rules and the rule counter are static, so all instances share
 * them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Three roles chosen by constructor (compare the top of Codec):
 * - Listener(): a pull parser for relaxed HTML/XML (setInput, next, getName, getText, attributes);
 * - Listener(true): a document's style sheets, with the built-in defaults, computing each
 *   element's Attributes;
 * - Listener(width, style, parent, x, y): the cursor of one block's flow during layout. Floats are
 *   kept by the outermost cursor, in its coordinates, so nested blocks flow around them too.
 */
public final class Listener {
    // ---- pull parser events, returned by next() and getKindCode()
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;
    /** Comments, processing instructions and doctypes. */
    public static final int OTHER = 5;

    /**
     * Set by setInput; next() and the reading helpers must not be called before it.
     */
    private Reader reader;
    /**
     * One character of lookahead: -2 means nothing is buffered, and -1 is the end of the stream as
     * returned by Reader.read.
     */
    private int peeked = -2;
    /**
     * line and column move in read() only, so characters that are peeked but not read do not count
     * in getPosition.
     */
    private int line = 1;
    private int column;
    private boolean relaxed;
    /**
     * Entities added through setProperty; the five XML entities and numeric references are handled
     * in readEntity and need no entry here.
     */
    private Hashtable entities = new Hashtable();
    private int event = START_DOCUMENT;
    private String name;
    private String text;
    /**
     * Names and values alternate, so attribute i has its name at 2i and its value at 2i+1.
     */
    private Vector attributeList = new Vector();
    private boolean emptyTag;
    /** The script or style element whose raw content comes next. */
    private String rawElement;
    /**
     * The end tag that readRaw has already consumed; the next call to next() reports it before
     * reading anything else.
     */
    private String pendingEndTag;

    // ---- style sheets
    private static final String DEFAULT_SHEET =
        "html,body,div,p,h1,h2,h3,h4,h5,h6,ul,ol,dl,dt,dd,form,blockquote,pre,address,center,hr,fieldset,noscript,caption{display:block}"
        + "head,title,script,style,meta,link,base,noscript{display:none}"
        + "li{display:list-item}table{display:table}tr{display:table-row}td,th{display:table-cell;padding:1px}"
        + "thead,tbody,tfoot{display:table-row-group}img,input,select,textarea,button{display:inline-block}"
        + "body{margin:2px}p,ul,ol,dl,blockquote,pre{margin-top:0.5em;margin-bottom:0.5em}"
        + "ul,ol{padding-left:1.5em}ol{list-style-type:decimal}ul ul{list-style-type:circle}dd,blockquote{margin-left:1.5em}"
        + "h1{font-size:x-large;font-weight:bold;margin:0.4em 0}h2{font-size:large;font-weight:bold;margin:0.4em 0}"
        + "h3,h4,h5,h6{font-weight:bold;margin:0.3em 0}b,strong,th,dt{font-weight:bold}th,center,caption{text-align:center}"
        + "i,em,cite,var,address{font-style:italic}u,ins,a:link{text-decoration:underline}a:link{color:#0000cc}"
        + "pre{white-space:pre}pre,code,tt,kbd,samp{font-family:monospace}small{font-size:small}big{font-size:large}"
        + "hr{border-top:1px solid gray;margin:0.3em 0}";
    /**
     * Static and only ever incremented, so every parsed selector, in any sheet, gets a distinct
     * order, and rules parsed later rank after earlier ones of equal specificity.
     */
    private static int ruleCount;
    /**
     * DEFAULT_SHEET parsed once and kept for every later instance that asks for defaults.
     */
    private static Vector builtInRules;
    /**
     * The built-in rules, or an empty vector when the instance was made without defaults.
     */
    private Vector defaultRules;
    /**
     * Keys in the order their sheets first arrived; replacing a sheet keeps its key where it
     * already is.
     */
    private Vector sheetKeys;
    /**
     * Key to the rule vector produced by parseSheet.
     */
    private Hashtable sheets;

    // ---- layout cursor
    private int width;
    /**
     * Used only by alignOffset and verticalOffset, which return 0 when it is null.
     */
    private Attributes style;
    /**
     * The outermost cursor; a cursor without a parent is its own root.
     */
    private Listener root;
    /**
     * Non-null on the root only; other cursors reach the list through root. Each entry is {left,
     * top, right, bottom, side} in root coordinates.
     */
    private Vector floats;
    /**
     * absX and absY give this cursor's content origin in root coordinates, which edges, clearance
     * and addBox use to convert between local and float coordinates.
     */
    private int absX;
    private int absY;
    /**
     * Width already used on the current line, measured from its left edge after floats.
     */
    private int lineX;
    /**
     * A line width for advance to restore after addBox moved a box below the current line; -1 when
     * there is none.
     */
    private int pendingLineX = -1;
    /** Where placeRun put the last run, from the left of the content. */
    public int baseOffset;
    /** Where addBox put the last box: x from the left of the content, y from its top. */
    public int baseX;
    public int bottomY;
    /** Height of the line being filled. */
    public int lineHeight;
    /** Top of the line being filled, from the top of the content. */
    public int offsetY;

    public Listener() {
    }

    /** The style sheets of a document; with defaults, the built-in sheet applies first. */
    public Listener(boolean defaults) {
        // Sheet storage exists only in this role; the other constructors leave it null.
        this.sheetKeys = new Vector();
        this.sheets = new Hashtable();
        // The built-in sheet is parsed without a document, so @media blocks in it would all be
        // kept.
        if (defaults && builtInRules == null) {
            builtInRules = parseSheet(DEFAULT_SHEET, null);
        }
        // The cached vector is shared by every instance with defaults, not copied.
        this.defaultRules = defaults ? builtInRules : new Vector();
    }

    /**
     * A cursor over content width wide. A nested block passes its parent's cursor and its own
     * content offset (x, y) within its box; the parent moves down by y at once, and later by the
     * rest through setContentHeight and advance.
     */
    public Listener(int width, Attributes style, Listener parent, int x, int y) {
        this.width = width;
        this.style = style;
        // A cursor without a parent starts at root origin 0,0 with an empty float list.
        if (parent != null) {
            // The parent starts a new line moved down by the child's top offset, so parent.offsetY
            // already includes y when absY is taken below.
            parent.advance(y);
            this.root = parent.root;
            this.absX = parent.absX + x;
            // For example a parent at absY 100 with offsetY 20, and y 5: advance makes offsetY 25,
            // so the child's absY is 125.
            this.absY = parent.absY + parent.offsetY;
        } else {
            this.root = this;
            this.floats = new Vector();
        }
    }

    // ======== parser ========

    /** Entity names and their text, as name and value pairs for setProperty. */
    public static String[] defaultFeatures() {
        // Names sit at even indices and their texts at the following odd ones; nothing here
        // registers them, a caller passes each pair to setProperty.
        return new String[] {
            "nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "middot", "\u00b7",
            "bull", "\u2022", "laquo", "\u00ab", "raquo", "\u00bb", "ndash", "\u2013", "mdash", "\u2014",
            "hellip", "\u2026", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d",
            "euro", "\u20ac", "pound", "\u00a3", "yen", "\u00a5", "deg", "\u00b0", "times", "\u00d7",
            "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc", "Auml", "\u00c4", "Ouml", "\u00d6",
            "Uuml", "\u00dc", "szlig", "\u00df", "eacute", "\u00e9", "egrave", "\u00e8", "aacute", "\u00e1",
            "agrave", "\u00e0", "ccedil", "\u00e7", "ntilde", "\u00f1", "iacute", "\u00ed", "oacute", "\u00f3",
            "uacute", "\u00fa"
        };
    }

    public void setInput(InputStream in, String encoding) throws IOException {
        // Without an encoding the stream is read as UTF-8.
        this.reader = new InputStreamReader(in, encoding != null ? encoding : "UTF-8");
        this.event = START_DOCUMENT;
        this.line = 1;
        this.column = 0;
        this.peeked = -2;
        // A leading byte order mark is consumed so it never appears in the first text event.
        if (this.peek() == 0xFEFF) {
            this.read();
        }
    }

    /** Only the relaxed feature is known: unquoted or missing attribute values, stray '<' and '&'. */
    public void setFeature(String feature, boolean on) {
        // Only the ending of the feature name is checked.
        if (feature.endsWith("#relaxed")) {
            this.relaxed = on;
        }
    }

    /** Defines the text of an entity. */
    public void setProperty(String entity, String value) {
        this.entities.put(entity, value);
    }

    public String getPosition() {
        return this.line + ":" + this.column;
    }

    /** The current event. */
    public int getKindCode() {
        return this.event;
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }

    public boolean isEmptyElementTag() {
        return this.emptyTag;
    }

    public int getAttributeCount() {
        // Whole pairs only, so a list of 6 entries gives 3.
        return this.attributeList.size() / 2;
    }

    public String getAttributeName(int index) {
        return (String)this.attributeList.elementAt(index * 2);
    }

    public String getAttributeValue(int index) {
        return (String)this.attributeList.elementAt(index * 2 + 1);
    }

    private int peek() throws IOException {
        // Reads from the stream only when nothing is buffered, so repeated peeks return the same
        // character.
        if (this.peeked == -2) {
            this.peeked = this.reader.read();
        }
        return this.peeked;
    }

    private int read() throws IOException {
        int c = this.peek();
        this.peeked = -2;
        // A newline starts a new line at column 0; any other character, including end of stream,
        // adds one column.
        if (c == '\n') {
            ++this.line;
            this.column = 0;
        } else {
            ++this.column;
        }
        return c;
    }

    private NestedException error(String message) {
        // The exception is built with this parser so it can report where reading stopped.
        return new NestedException(message, this, null);
    }

    /** Moves to the next event and returns it. */
    public int next() throws IOException, NestedException {
        this.text = null;
        this.emptyTag = false;
        // Comes first because readRaw already consumed the end tag of the script or style element.
        if (this.pendingEndTag != null) {
            this.name = this.pendingEndTag;
            this.pendingEndTag = null;
            return this.event = END_TAG;
        }
        // Raw content is read in full on the call after its start tag; empty content produces no
        // TEXT event, and the recursive call then returns the pending END_TAG.
        if (this.rawElement != null) {
            String element = this.rawElement;
            this.rawElement = null;
            this.text = this.readRaw(element);
            if (this.text.length() > 0) {
                return this.event = TEXT;
            }
            return this.next();
        }
        // The current character is only peeked, so text reading starts from it.
        int c = this.peek();
        if (c == -1) {
            return this.event = END_DOCUMENT;
        }
        if (c != '<') {
            this.text = this.readText(-1);
            return this.event = TEXT;
        }
        // Consumes the '<' before looking at the character after it.
        this.read();
        c = this.peek();
        if (c == '/') {
            this.read();
            // End-tag names pass through readName, so in relaxed mode they are lower case like
            // start tags; anything after the name up to '>' is skipped.
            this.name = this.readName();
            this.skipPast(">");
            return this.event = END_TAG;
        } else if (c == '!') {
            this.read();
            if (this.peek() == '-') {
                // Any "<!-" is treated as a comment and skipped past the next "-->".
                this.skipPast("-->");
                return this.event = OTHER;
            } else if (this.peek() == '[') {
                // Skips up to the end of "[CDATA[", then collects characters literally, with no
                // entity replacement, until "]]>" or end of input.
                this.skipPast("[CDATA[");
                StringBuffer data = new StringBuffer();
                while (!endsWith(data, "]]>")) {
                    int d = this.read();
                    if (d == -1) {
                        break;
                    }
                    data.append((char)d);
                }
                // The terminator is dropped only when it was found; input that ends inside CDATA
                // keeps everything read.
                if (endsWith(data, "]]>")) {
                    data.setLength(data.length() - 3);
                }
                this.text = data.toString();
                return this.event = TEXT;
            }
            this.skipPast(">");
            return this.event = OTHER;
        } else if (c == '?') {
            this.skipPast("?>");
            return this.event = OTHER;
        } else if (c != -1 && (Character.isLowerCase((char)c) || Character.isUpperCase((char)c))) {
            this.readStartTag();
            return this.event = START_TAG;
        } else if (!this.relaxed) {
            throw this.error("unexpected '<'");
        }
        // In relaxed mode the consumed '<' becomes the first character of a text event that runs
        // to the next '<'.
        this.text = "<" + this.readText(-1);
        return this.event = TEXT;
    }

    private void readStartTag() throws IOException, NestedException {
        this.name = this.readName();
        // Attributes of the previous start tag are discarded here, so getAttribute* describes only
        // the latest START_TAG.
        this.attributeList.removeAllElements();
        while (true) {
            this.skipSpace();
            int c = this.peek();
            if (c == -1) {
                if (!this.relaxed) {
                    throw this.error("unexpected end in tag");
                }
                break;
            } else if (c == '>') {
                this.read();
                break;
            } else if (c == '/') {
                this.read();
                if (this.peek() == '>') {
                    this.read();
                    this.emptyTag = true;
                    break;
                }
                continue;
            }
            String attribute = this.readName();
            // readName stopped at once, for example on '=' or '<'; one character is consumed so
            // the loop moves on instead of repeating.
            if (attribute.length() == 0) {
                this.read();
                continue;
            }
            this.skipSpace();
            String value;
            if (this.peek() == '=') {
                this.read();
                this.skipSpace();
                // The closing quote is read after the value; at end of input that read returns -1
                // without harm.
                int quote = this.peek();
                if (quote == '"' || quote == '\'') {
                    this.read();
                    value = this.readText(quote);
                    this.read();
                } else {
                    // Unquoted values stop at white space or '>', so "<a href=x>" gives "x".
                    value = this.readText(' ');
                }
            } else if (this.relaxed) {
                value = attribute;
            } else {
                throw this.error("attribute without value");
            }
            this.attributeList.addElement(attribute);
            this.attributeList.addElement(value);
        }
        // script and style content is not markup
        if (!this.emptyTag && this.relaxed && (this.name.equals("script") || this.name.equals("style"))) {
            // No check is made for the end tag here; the next call to next() reads the raw
            // content.
            this.rawElement = this.name;
        }
    }

    /** Lower case in relaxed mode, as HTML names ignore case. */
    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int c = this.peek();
            // Any character up to and including space counts as white space, so control characters
            // end a name too.
            if (c == -1 || c <= ' ' || c == '>' || c == '/' || c == '=' || c == '<') {
                break;
            }
            sb.append((char)this.read());
        }
        String result = sb.toString();
        return this.relaxed ? result.toLowerCase() : result;
    }

    private void skipSpace() throws IOException {
        while (this.peek() != -1 && this.peek() <= ' ') {
            this.read();
        }
    }

    private void skipPast(String end) throws IOException {
        // Only the tail of what was read is needed to detect end; the buffer is cut to 32
        // characters whenever it passes 64, which keeps far more than any terminator used here.
        StringBuffer seen = new StringBuffer();
        while (!endsWith(seen, end)) {
            int c = this.read();
            // At end of input it returns quietly; callers then report their event and the next
            // call returns END_DOCUMENT.
            if (c == -1) {
                return;
            }
            seen.append((char)c);
            if (seen.length() > 64) {
                seen.delete(0, 32);
            }
        }
    }

    private static boolean endsWith(StringBuffer sb, String end) {
        // A buffer shorter than end cannot match.
        int start = sb.length() - end.length();
        if (start < 0) {
            return false;
        }
        for (int i = 0; i < end.length(); ++i) {
            // Compared ignoring case, so "</SCRIPT" ends a script element and "[cdata[" opens
            // CDATA.
            if (Character.toLowerCase(sb.charAt(start + i)) != Character.toLowerCase(end.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text up to '<' (stop -1), up to the quote stop, or for stop ' ' up to white space or '>',
     * with entities replaced.
     */
    private String readText(int stop) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int c = this.peek();
            // stop -1 reads element text, ' ' reads an unquoted value, and a quote character reads
            // a quoted value; end of input ends every mode.
            if (c == -1 || (stop == -1 && c == '<') || (stop == ' ' && (c <= ' ' || c == '>')) || (stop > ' ' && c == stop)) {
                break;
            }
            this.read();
            // The '&' is consumed here and readEntity reads the rest, appending either the
            // replacement or the raw characters.
            if (c == '&') {
                this.readEntity(sb);
            } else {
                sb.append((char)c);
            }
        }
        return sb.toString();
    }

    /** After '&': a known or numeric entity becomes its text; anything else stays as written. */
    private void readEntity(StringBuffer out) throws IOException {
        StringBuffer entity = new StringBuffer();
        // At most 10 characters of name are gathered; a longer name leaves the loop and is written
        // back as raw text, with its remaining characters read as ordinary text afterwards.
        while (entity.length() < 10) {
            int c = this.peek();
            if (c == ';') {
                this.read();
                String name = entity.toString();
                String value = null;
                // "#65;" is parsed in base 10 and "#x41;" in base 16, both giving "A"; a reference
                // that does not parse keeps its original form.
                if (name.startsWith("#")) {
                    try {
                        int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        value = String.valueOf((char)code);
                    } catch (NumberFormatException ex) {
                        value = null;
                    }
                } else if (name.equals("amp")) {
                    value = "&";
                } else if (name.equals("lt")) {
                    value = "<";
                } else if (name.equals("gt")) {
                    value = ">";
                } else if (name.equals("quot")) {
                    value = "\"";
                } else if (name.equals("apos")) {
                    value = "'";
                } else {
                    value = (String)this.entities.get(name);
                }
                // Unknown names such as "&foo;" are kept exactly as written, semicolon included.
                out.append(value != null ? value : "&" + name + ";");
                return;
            }
            // A character that cannot belong to a name ends the reference without a semicolon, so
            // "& b" keeps "&" and the space follows as text.
            if (c == -1 || !(Character.isDigit((char)c) || Character.isLowerCase((char)c) || Character.isUpperCase((char)c) || c == '#')) {
                break;
            }
            entity.append((char)this.read());
        }
        // The '&' and the name characters consumed so far are written back unchanged.
        out.append('&').append(entity.toString());
    }

    /** The content of a script or style element, up to its end tag, which comes next. */
    private String readRaw(String element) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Matched ignoring case through endsWith, so "</Style" ends a style element.
        String end = "</" + element;
        while (true) {
            int c = this.read();
            if (c == -1) {
                break;
            }
            sb.append((char)c);
            // For "a</script>" the buffer becomes "a</script", then is cut back to "a" before the
            // rest of the tag is skipped.
            if (endsWith(sb, end)) {
                sb.setLength(sb.length() - end.length());
                // Attributes or spaces inside the end tag are skipped up to '>'.
                this.skipPast(">");
                this.pendingEndTag = element;
                break;
            }
        }
        return sb.toString();
    }

    // ======== style sheets ========

    /** Replaces the style sheet stored under key with the rules of css. */
    public void setField(HtmlDocument document, String key, String css) {
        Vector rules = parseSheet(css, document);
        // A new key is appended to the order; an existing key keeps its place while its rules are
        // replaced.
        if (this.sheets.get(key) == null) {
            this.sheetKeys.addElement(key);
        }
        this.sheets.put(key, rules);
    }

    /**
     * Rules as {String[][] compounds, char[] combinators, int[] {specificity, order}, String[]
     * declarations}. @media blocks count only when the document's media matches; other at-rules
     * are skipped.
     */
    private static Vector parseSheet(String css, HtmlDocument document) {
        StringBuffer clean = new StringBuffer();
        int i = 0;
        while (i < css.length()) {
            // Comments are stripped before any parsing; an unclosed comment drops everything after
            // its start.
            int comment = css.indexOf("/*", i);
            if (comment == -1) {
                clean.append(css.substring(i));
                break;
            }
            clean.append(css.substring(i, comment));
            int end = css.indexOf("*/", comment + 2);
            i = end == -1 ? css.length() : end + 2;
        }
        css = clean.toString();
        Vector rules = new Vector();
        i = 0;
        while (i < css.length()) {
            int open = css.indexOf('{', i);
            // The semicolon position separates at-rule statements such as "@import x;" from rules
            // with blocks.
            int semicolon = css.indexOf(';', i);
            String head = css.substring(i, open == -1 ? css.length() : open).trim();
            // An at-rule that ends in ';' before any '{' is skipped up to and including that
            // semicolon.
            if (head.startsWith("@") && semicolon != -1 && (open == -1 || semicolon < open)) {
                i = semicolon + 1;
                continue;
            }
            if (open == -1) {
                break;
            }
            // Nested braces are counted so a whole @media block, inner rules included, becomes one
            // body.
            int close = matchingBrace(css, open);
            String body = css.substring(open + 1, close);
            // With no closing brace matchingBrace returns the length, and parsing ends after this
            // body.
            i = Math.min(css.length(), close + 1);
            if (head.startsWith("@")) {
                // Without a document every @media block counts; otherwise the text after "@media"
                // goes to matchesMedia, and inner rules are parsed recursively and appended in
                // their place.
                if (head.startsWith("@media") && (document == null || document.matchesMedia(head.substring(6)))) {
                    Vector inner = parseSheet(body, document);
                    for (int k = 0; k < inner.size(); ++k) {
                        rules.addElement(inner.elementAt(k));
                    }
                }
                continue;
            }
            String[] declarations = parseDeclarations(body);
            // "h1, h2 {..}" yields two rules that share one declaration array; empty pieces
            // between commas are skipped.
            int start = 0;
            while (start <= head.length()) {
                int comma = head.indexOf(',', start);
                String selector = head.substring(start, comma == -1 ? head.length() : comma).trim();
                if (selector.length() > 0) {
                    Object[] rule = parseSelector(selector);
                    if (rule != null) {
                        // Slot 3 is left null by parseSelector and filled here.
                        rule[3] = declarations;
                        rules.addElement(rule);
                    }
                }
                if (comma == -1) {
                    break;
                }
                start = comma + 1;
            }
        }
        return rules;
    }

    private static int matchingBrace(String css, int open) {
        int depth = 0;
        for (int i = open; i < css.length(); ++i) {
            if (css.charAt(i) == '{') {
                ++depth;
            } else if (css.charAt(i) == '}' && --depth == 0) {
                return i;
            }
        }
        return css.length();
    }

    /** "a: b; c: d !important" as {a, b, c, d}, names in lower case. */
    public static String[] parseDeclarations(String body) {
        Vector pairs = new Vector();
        int start = 0;
        while (start < body.length()) {
            int end = body.indexOf(';', start);
            if (end == -1) {
                end = body.length();
            }
            String declaration = body.substring(start, end);
            int colon = declaration.indexOf(':');
            // A declaration without a colon, or one beginning with it, is dropped, as is the empty
            // piece after a trailing ';'.
            if (colon > 0) {
                String value = declaration.substring(colon + 1).trim();
                // "!important" is removed from the value but carries no extra weight in the
                // cascade.
                int important = value.indexOf("!important");
                if (important != -1) {
                    value = value.substring(0, important).trim();
                }
                // Property names are lower-cased; values keep their case.
                pairs.addElement(declaration.substring(0, colon).trim().toLowerCase());
                pairs.addElement(value);
            }
            start = end + 1;
        }
        String[] result = new String[pairs.size()];
        pairs.copyInto(result);
        return result;
    }

    /**
     * Compound selectors tag#id.class:pseudo[attr] joined by descendant (' ') or child ('>')
     * combinators. Each compound is {tag, id, classes, pseudo or attribute}.
     */
    private static Object[] parseSelector(String selector) {
        Vector compounds = new Vector();
        StringBuffer combinators = new StringBuffer();
        // Weights: id 10000, each class, pseudo-class or attribute test 100, and a tag name other
        // than '*' 1. For example "ul li.a" scores 1 + 1 + 100 = 102, and "#x" scores 10000.
        int specificity = 0;
        int i = 0;
        int n = selector.length();
        // The combinator before the next compound; white space alone leaves it as descendant.
        char combinator = ' ';
        while (i < n) {
            char c = selector.charAt(i);
            if (c <= ' ') {
                ++i;
                continue;
            }
            // A combinator character ends a compound even without spaces around it, as in "ul>li".
            if (c == '>' || c == '+' || c == '~') {
                combinator = c;
                ++i;
                continue;
            }
            int end = i;
            // Takes one compound, such as "a.b#c", up to white space or a combinator.
            while (end < n && selector.charAt(end) > ' ' && selector.charAt(end) != '>' && selector.charAt(end) != '+' && selector.charAt(end) != '~') {
                ++end;
            }
            String part = selector.substring(i, end);
            i = end;
            String[] compound = new String[4];
            int k = 0;
            while (k < part.length()) {
                char kind = part.charAt(k);
                int stop = k + 1;
                // Each part runs to the next '.', '#', ':' or '[', so "a.b.c" yields the tag a and
                // the classes b and c.
                while (stop < part.length() && ".#:[".indexOf(part.charAt(stop)) == -1) {
                    ++stop;
                }
                // The marker character is dropped from the token, except that a tag name has none
                // to drop.
                String token = part.substring(kind == '.' || kind == '#' || kind == ':' || kind == '[' ? k + 1 : k, stop);
                if (kind == '#') {
                    compound[1] = token;
                    // A second id replaces the first, but each adds its weight.
                    specificity += 10000;
                } else if (kind == '.') {
                    compound[2] = compound[2] == null ? token : compound[2] + " " + token;
                    specificity += 100;
                } else if (kind == ':' || kind == '[') {
                    // Only one pseudo or attribute test is kept per compound, the last one; a
                    // pseudo-class is stored without ':' in lower case, an attribute test with its
                    // leading '['.
                    compound[3] = kind == '[' ? "[" + token : token.toLowerCase();
                    specificity += 100;
                } else {
                    compound[0] = token.toLowerCase();
                    // The universal selector matches any tag and adds no weight.
                    if (!token.equals("*")) {
                        ++specificity;
                    }
                }
                k = stop;
            }
            if (compounds.size() > 0) {
                // sibling combinators are not supported: such rules never match
                if (combinator == '+' || combinator == '~') {
                    return null;
                }
                // combinators gets one character per compound after the first, so it is one
                // shorter than the compound list.
                combinators.append(combinator);
            }
            compounds.addElement(compound);
            combinator = ' ';
        }
        if (compounds.size() == 0) {
            return null;
        }
        // A selector of only combinators or spaces produced no compound and was rejected above.
        String[][] list = new String[compounds.size()][];
        compounds.copyInto(list);
        // {compounds, combinators, {specificity, order}, declarations}; the order comes from the
        // shared static counter.
        return new Object[] { list, combinators.toString(), new int[] { specificity, ruleCount++ }, null };
    }

    private static boolean matchesCompound(String[] compound, Element2 element) {
        // The tag is compared as stored, lower case, against tagName.
        if (compound[0] != null && !compound[0].equals("*") && !compound[0].equals(element.tagName)) {
            return false;
        }
        if (compound[1] != null && !compound[1].equals(element.getAttribute("id"))) {
            return false;
        }
        // Every class in the compound must appear in the element's class attribute; padding with
        // spaces keeps "a" from matching inside "ab".
        if (compound[2] != null) {
            String classes = element.getAttribute("class");
            if (classes == null) {
                return false;
            }
            classes = " " + classes + " ";
            String[] wanted = Attributes.split(compound[2]);
            for (int i = 0; i < wanted.length; ++i) {
                if (classes.indexOf(" " + wanted[i] + " ") == -1) {
                    return false;
                }
            }
        }
        String extra = compound[3];
        if (extra != null) {
            if (extra.startsWith("[")) {
                // "[type=text]" or "[type='text']" compares the value; "[disabled]" only checks
                // that the attribute is present.
                String test = extra.substring(1, extra.endsWith("]") ? extra.length() - 1 : extra.length());
                int equals = test.indexOf('=');
                if (equals == -1) {
                    return element.hasAttribute(test.trim());
                }
                String value = test.substring(equals + 1).trim();
                // A value starting with a quote loses its first and last characters.
                if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.equals(element.getAttribute(test.substring(0, equals).trim()));
            }
            // only unvisited links; states such as hover never hold while laying out
            return extra.equals("link") && element.getAttribute("href") != null;
        }
        return true;
    }

    /** ancestors holds the element's ancestors, outermost first. */
    private static boolean matches(Object[] rule, Element2 element, Vector ancestors) {
        String[][] compounds = (String[][])rule[0];
        String combinators = (String)rule[1];
        // Matching runs from the right: the last compound must describe the element itself.
        int k = compounds.length - 1;
        if (!matchesCompound(compounds[k], element)) {
            return false;
        }
        // Ancestors are searched from the nearest, at the end of the vector, outward, and level
        // never moves back in, so each compound must match further out than the one after it.
        int level = ancestors.size() - 1;
        while (--k >= 0) {
            // combinators.charAt(k) joins compound k to compound k+1. For "ul>li a" the
            // combinators are "> ": li may be any ancestor of the a, but ul must be the very next
            // ancestor above that li.
            boolean child = combinators.charAt(k) == '>';
            boolean found = false;
            while (level >= 0) {
                Element2 ancestor = (Element2)ancestors.elementAt(level--);
                if (matchesCompound(compounds[k], ancestor)) {
                    found = true;
                    break;
                }
                // Under a child combinator only the one next ancestor is tried.
                if (child) {
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static void collect(Vector rules, Element2 element, Vector ancestors, Vector into) {
        for (int i = 0; i < rules.size(); ++i) {
            Object[] rule = (Object[])rules.elementAt(i);
            if (matches(rule, element, ancestors)) {
                int[] rank = (int[])rule[2];
                // Rules are inserted so the list stays ascending by specificity and then order;
                // later entries win because applyAll applies them last.
                int at = into.size();
                // insertion sort by specificity, then by order
                while (at > 0) {
                    int[] other = (int[])((Object[])into.elementAt(at - 1))[2];
                    // The walk stops at the first earlier entry that ranks lower, so a new rule
                    // goes after every entry it outranks and before every entry that outranks it.
                    // Orders are distinct, so ties cannot occur.
                    if (other[0] < rank[0] || (other[0] == rank[0] && other[1] < rank[1])) {
                        break;
                    }
                    --at;
                }
                // For example entries ranked (1, 5) and (100, 2) take a new rule of (1, 9) between
                // them.
                into.insertElementAt(rule, at);
            }
        }
    }

    private static void applyAll(Vector matched, Attributes style, Attributes parent, Element2 element) {
        for (int i = 0; i < matched.size(); ++i) {
            String[] declarations = (String[])((Object[])matched.elementAt(i))[3];
            // Declarations come as name and value pairs; each apply may overwrite a value set by
            // an earlier rule.
            for (int j = 0; j < declarations.length; j += 2) {
                style.apply(declarations[j], declarations[j + 1], parent, element);
            }
        }
    }

    /**
     * The cascade: built-in sheet, presentational attributes, author sheets in the order they
     * arrived, then the style attribute.
     */
    public Attributes computeStyle(Element2 element, Attributes parent, Vector ancestors) {
        Attributes style = new Attributes(parent);
        Vector matched = new Vector();
        // Built-in rules are sorted among themselves and applied before anything else, so any
        // author rule can override them.
        collect(this.defaultRules, element, ancestors, matched);
        applyAll(matched, style, parent, element);
        // Presentational attributes go after the built-in sheet and before author sheets, so
        // author CSS overrides them.
        applyPresentation(element, style, parent, ancestors);
        // All author sheets are collected into one list, so specificity decides across sheets and
        // arrival order breaks ties.
        matched.removeAllElements();
        for (int i = 0; i < this.sheetKeys.size(); ++i) {
            collect((Vector)this.sheets.get(this.sheetKeys.elementAt(i)), element, ancestors, matched);
        }
        applyAll(matched, style, parent, element);
        // Inline declarations are applied last and override every sheet.
        String inline = element.getAttribute("style");
        if (inline != null) {
            String[] declarations = parseDeclarations(inline);
            for (int j = 0; j < declarations.length; j += 2) {
                style.apply(declarations[j], declarations[j + 1], parent, element);
            }
        }
        // Called once, after every source has been applied.
        style.finish();
        return style;
    }

    /** The old HTML attributes: align, valign, bgcolor, width, height, border, cellpadding, font. */
    private static void applyPresentation(Element2 element, Attributes style, Attributes parent, Vector ancestors) {
        String tag = element.tagName;
        String align = element.getAttribute("align");
        if (align != null) {
            align = align.toLowerCase();
            // On img only left and right are passed on, under their own code; other values of
            // align are ignored for images.
            if (tag.equals("img") && (align.equals("left") || align.equals("right"))) {
                style.applyValue(35, align, parent, element);
            } else if (tag.equals("table") && align.equals("center")) {
                // A centred table gets "auto" under two codes instead of the code used for align
                // below.
                style.applyValue(39, "auto", parent, element);
                style.applyValue(41, "auto", parent, element);
            } else if (!tag.equals("img")) {
                style.applyValue(9, align, parent, element);
            }
        }
        String value = element.getAttribute("valign");
        if (value != null) {
            // "center" is passed on as "middle"; other values keep their case.
            style.applyValue(51, value.toLowerCase().equals("center") ? "middle" : value, parent, element);
        }
        value = element.getAttribute("bgcolor");
        if (value != null) {
            style.applyValue(0, value, parent, element);
        }
        // width and height attributes are not taken from input or select elements.
        if (!tag.equals("input") && !tag.equals("select")) {
            value = element.getAttribute("width");
            if (value != null) {
                style.applyValue(52, value, parent, element);
            }
            value = element.getAttribute("height");
            if (value != null) {
                style.applyValue(36, value, parent, element);
            }
        }
        value = element.getAttribute("border");
        // border="2" on a table or image gives "2px solid gray"; "0" gives nothing.
        if ((tag.equals("table") || tag.equals("img")) && value != null && !value.equals("0")) {
            style.apply("border", value + "px solid gray", parent, element);
        }
        if (tag.equals("td") || tag.equals("th")) {
            // Only the nearest table ancestor counts; the loop stops there whether or not it has
            // cellpadding or border.
            for (int i = ancestors.size() - 1; i >= 0; --i) {
                Element2 table = (Element2)ancestors.elementAt(i);
                if (table.tagName.equals("table")) {
                    value = table.getAttribute("cellpadding");
                    if (value != null) {
                        style.apply("padding", value + "px", parent, element);
                    }
                    value = table.getAttribute("border");
                    if (value != null && !value.equals("0")) {
                        style.apply("border", "1px solid gray", parent, element);
                    }
                    break;
                }
            }
        }
        if (tag.equals("font")) {
            value = element.getAttribute("color");
            if (value != null) {
                style.applyValue(4, value, parent, element);
            }
            value = element.getAttribute("size");
            if (value != null) {
                // "+1" gives large; "-1", "1" and "2" give small; "3" gives medium; anything else,
                // such as "5", gives large.
                String size = value.startsWith("+") ? "large" : value.startsWith("-") || value.equals("1") || value.equals("2") ? "small" : value.equals("3") ? "medium" : "large";
                style.applyValue(3, size, parent, element);
            }
            value = element.getAttribute("face");
            if (value != null) {
                style.applyValue(2, value, parent, element);
            }
        }
        if (tag.equals("body")) {
            value = element.getAttribute("text");
            if (value != null) {
                style.applyValue(4, value, parent, element);
            }
        }
    }

    // ======== layout cursor ========

    /** Left and right edge of the content at y for a line h high, narrowed by floats. */
    private int[] edges(int y, int h) {
        // Local coordinates: 0 is the left of this cursor's content and width its right.
        int left = 0;
        int right = this.width;
        int top = this.absY + y;
        // A height of at least 1 keeps a zero-height line from slipping between floats.
        int bottom = top + Math.max(h, 1);
        Vector all = this.root.floats;
        for (int i = 0; i < all.size(); ++i) {
            int[] f = (int[])all.elementAt(i);
            // A float narrows the line when its vertical span overlaps [top, bottom).
            if (f[1] < bottom && f[3] > top) {
                // For example, with width 200 and absX 0, a float of side 37 from x 0 to 50 moves
                // left to 50, and a float of another side starting at x 150 moves right to 150.
                if (f[4] == 37) {
                    left = Math.max(left, f[2] - this.absX);
                } else {
                    right = Math.min(right, f[0] - this.absX);
                }
            }
        }
        return new int[] { left, right };
    }

    /** The first float bottom below y among floats beside a line at y, or y when there is none. */
    private int nextFloatBottom(int y, int h) {
        int next = Integer.MAX_VALUE;
        int top = this.absY + y;
        Vector all = this.root.floats;
        for (int i = 0; i < all.size(); ++i) {
            int[] f = (int[])all.elementAt(i);
            if (f[1] < top + Math.max(h, 1) && f[3] > top) {
                // Float bottoms are converted back to this cursor's coordinates by subtracting
                // absY.
                next = Math.min(next, f[3] - this.absY);
            }
        }
        // Returning y itself tells callers that no float will free more room.
        return next == Integer.MAX_VALUE ? y : next;
    }

    /** Below every float on the side clear names (left 37, right 48, both 1102). */
    private int clearance(int clear) {
        int y = this.offsetY;
        Vector all = this.root.floats;
        for (int i = 0; i < all.size(); ++i) {
            int[] f = (int[])all.elementAt(i);
            // 1102 clears all floats; otherwise only floats with the same side code count.
            if (clear == 1102 || clear == f[4]) {
                y = Math.max(y, f[3] - this.absY);
            }
        }
        return y;
    }

    /** Width still free on the current line for content h high. */
    public int remainingWidth(int h) {
        // The line will be at least as tall as what it already holds, so the taller of h and
        // lineHeight decides which floats are beside it.
        int[] e = this.edges(this.offsetY, Math.max(h, this.lineHeight));
        return e[1] - e[0] - this.lineX;
    }

    /** Puts a run w wide on the current line; baseOffset is where it starts. */
    public void placeRun(int w, int h, int minHeight, int gap) {
        int[] e = this.edges(this.offsetY, Math.max(h, this.lineHeight));
        // Free-side offset plus the width already used on this line.
        this.baseOffset = e[0] + this.lineX;
        // The gap counts toward the line's used width but not toward the run's own width.
        this.lineX += w + gap;
        // minHeight lets a run set the line height above its own measured height.
        this.lineHeight = Math.max(this.lineHeight, Math.max(h, minHeight));
    }

    /**
     * Places a box: side 37 or 48 floats it left or right, after clearing; side 0 puts it on the
     * current line, or lower when an empty line is too narrow beside floats. baseX and bottomY
     * give the place.
     */
    public void addBox(int w, int h, int side, int clear) {
        if (side == 37 || side == 48) {
            // A float never goes above the current line, and with clear it goes below the floats
            // it clears.
            int y = clear != 0 ? this.clearance(clear) : this.offsetY;
            int[] e = this.edges(y, h);
            // Only on the current line does lineX reduce the room; a lower line holds nothing yet.
            while (e[1] - e[0] - (y == this.offsetY ? this.lineX : 0) < w) {
                int next = this.nextFloatBottom(y, h);
                // No float ends lower, so the float is placed here even if it is too wide.
                if (next <= y) {
                    break;
                }
                y = next;
                e = this.edges(y, h);
            }
            // A left float starts after any content on the current line; a right float ends at the
            // right edge.
            int x = side == 37 ? e[0] + (y == this.offsetY ? this.lineX : 0) : e[1] - w;
            // Stored in root coordinates so every cursor of the layout sees it; lineX is not
            // changed, because later calls to edges already account for the float.
            this.root.floats.addElement(new int[] { this.absX + x, this.absY + y, this.absX + x + w, this.absY + y + h, side });
            this.baseX = x;
            this.bottomY = y;
            return;
        }
        int y = this.offsetY;
        // Inline boxes are not cleared; they start at the current line.
        int[] e = this.edges(y, Math.max(h, this.lineHeight));
        // Only an empty line may be moved down to find room; a box after content stays on the line
        // even when too wide.
        if (this.lineX == 0) {
            while (e[1] - e[0] < w) {
                int next = this.nextFloatBottom(y, h);
                if (next <= y) {
                    break;
                }
                y = next;
                e = this.edges(y, h);
            }
        }
        // baseX and bottomY give the box's position; bottomY can be below offsetY after the search
        // above.
        this.baseX = e[0] + this.lineX;
        this.bottomY = y;
        this.lineX += w;
        this.lineHeight = Math.max(this.lineHeight, h);
        // advance(bottomY - offsetY) comes next and must keep this line's width
        this.pendingLineX = y != this.offsetY ? this.lineX : -1;
    }

    /** Moves down by dy and starts a new line; 0 changes nothing. */
    public void advance(int dy) {
        // Zero returns at once, so the current line, its width and height are kept.
        if (dy == 0) {
            return;
        }
        this.offsetY += dy;
        // After addBox moved a box down to y 40 with w 30, advance(40) from offsetY 0 reaches
        // bottomY, so lineX becomes 30 and later content continues beside the box.
        this.lineX = this.pendingLineX >= 0 && this.offsetY == this.bottomY ? this.pendingLineX : 0;
        this.pendingLineX = -1;
        this.lineHeight = 0;
    }

    /** Moves below floats as clear asks; true when it moved. */
    public boolean tryBreak(int clear) {
        // 0 means no clearing is asked for.
        if (clear == 0) {
            return false;
        }
        int y = this.clearance(clear);
        if (y > this.offsetY) {
            this.advance(y - this.offsetY);
            return true;
        }
        return false;
    }

    /** A nested block ended with h of content. */
    public void setContentHeight(int h) {
        // Unlike advance, this keeps lineX and lineHeight.
        this.offsetY += h;
    }

    /** A box laid out with this cursor took h. */
    public void onSized(int h) {
        this.advance(h);
    }

    /** Horizontal offset for free space by text-align. */
    public int alignOffset(int free) {
        if (free <= 0 || this.style == null) {
            return 0;
        }
        // Reads the code stored at 9, the same one applyPresentation fills from align. Code 48
        // shifts by all the free space, 1122 by half, so 30 free gives 30 or 15; anything else
        // gives 0.
        switch (this.style.getType(9)) {
            case 48:
                return free;
            case 1122:
                return free / 2;
            default:
                return 0;
        }
    }

    /** Offset of a wrapped line with free space left. */
    public int padFor(int free) {
        return this.alignOffset(free);
    }

    /** Vertical offset in a line with free space above the item, by vertical-align. */
    public int verticalOffset(int free) {
        if (free <= 0 || this.style == null) {
            return 0;
        }
        // Reads the code stored at 51, the one valign fills. Code 50 gives 0, 1123 half the free
        // space, and any other code all of it, so 10 free gives 0, 5 or 10.
        switch (this.style.getType(51)) {
            case 50:
                return 0;
            case 1123:
                return free / 2;
            default:
                return free;
        }
    }

    // ======== text ========

    private static final String FULL_WIDTH =
        "\u3002\u300c\u300d\u3001\u30fb\u30f2\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u30fc"
        + "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf"
        + "\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df"
        + "\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f3\u309b\u309c";

    /**
     * Half-width katakana (U+FF61 to U+FF9F) become full-width; a following voiced or semi-voiced
     * mark joins the kana before it where such a kana exists.
     */
    public static String convertKana(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c < '\uff61' || c > '\uff9f') {
                sb.append(c);
                continue;
            }
            // The index into FULL_WIDTH is the character's distance from U+FF61, so U+FF61 takes
            // the first table entry.
            char full = FULL_WIDTH.charAt(c - '\uff61');
            // 0 stands in for no following character and matches no mark.
            char mark = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            // Each branch that joins a mark also advances i, so the mark is not emitted on its
            // own.
            if (mark == '\uff9e' && full == '\u30a6') {
                full = '\u30f4';
                ++i;
            } else if (mark == '\uff9e' && c != '\uff6f' && ((full >= '\u30ab' && full <= '\u30c8') || (full >= '\u30cf' && full <= '\u30db'))) {
                ++full;
                ++i;
            } else if (mark == '\uff9f' && full >= '\u30cf' && full <= '\u30db') {
                // A semi-voiced mark after a kana in this range gives the code point two further
                // on.
                full += 2;
                ++i;
            }
            sb.append(full);
        }
        return sb.toString();
    }
}
