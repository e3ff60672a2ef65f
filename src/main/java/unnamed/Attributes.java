/*
 * Holds the computed style of one element and turns style-sheet text into it. Build it with the
 * parent's Attributes (null for the root), which copies the inherited properties and sets the
 * initial values; then call apply for each declaration, which splits shorthands into single
 * applyValue calls that store a keyword id, an ARGB color or a fixed-point length. Call finish
 * once all declarations are in: it reads the final font size and text color. The layout then reads
 * values through the getters. Keyword and color tables, fonts, character widths and font heights
 * are static caches shared by every instance.
 */
package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Font;

/**
 * The computed style of one element: a value per property index (see NAMES), each either a
 * keyword id, an ARGB color, or a length in 1/256 px units tagged with its unit. Keyword ids
 * share one name space with the property indices, so "left" is 37 both as a property and as the
 * value of float or text-align; other keywords are 1000 and up, and "none" is 0.
 */
public final class Attributes {
    /** Property names by index; null slots are unused. */
    public static final String[] NAMES = {
        "background-color", "background-image", "font-family", "font-size", "color", "display", "font-style",
        "font-weight", "text-decoration", "text-align", "list-style-type", "visibility", null, null, null, null,
        "white-space", "background-position-x", "background-position-y", "background-repeat", "border-top-color",
        "border-right-color", "border-bottom-color", "border-left-color", "border-top-width", "border-right-width",
        "border-bottom-width", "border-left-width", "border-top-style", "border-right-style", "border-bottom-style",
        "border-left-style", "bottom", "clear", null, "float", "height", "left", "margin-top", "margin-right",
        "margin-bottom", "margin-left", "overflow", "padding-top", "padding-right", "padding-bottom", "padding-left",
        "position", "right", null, "top", "vertical-align", "width"
    };

    /** Inherited properties take the parent's value unless set on the element. */
    private static final int[] INHERITED = { 2, 3, 4, 6, 7, 8, 9, 10, 11, 16 };

    /** Unit tags: KEYWORD and COLOR values are ids and ARGB; the others are lengths. */
    public static final int KEYWORD = 0;
    public static final int COLOR = 1;
    /**
     * The length tags start at 2001, above every keyword id (the highest is 1304), so a getType
     * result never mixes up a keyword with a length unit.
     */
    public static final int PX = 2001;
    public static final int PERCENT = 2002;
    public static final int EM = 2003;
    public static final int EX = 2004;

    /**
     * Keyword name to Integer id, filled once by the static initialiser.
     */
    private static Hashtable keywords;
    private static Hashtable colors;
    /**
     * Key "face/style/size" to a TextPainter, so elements with the same font share one instance.
     */
    private static Hashtable fonts = new Hashtable();
    /**
     * Keyed by the TextPainter instance itself; because the fonts cache reuses instances, there is
     * one width table per distinct font.
     */
    private static Hashtable widthTables = new Hashtable();
    /**
     * Heights of the small, medium and large proportional fonts, measured on first use by
     * heights().
     */
    private static int[] fontHeights;

    /**
     * Parallel to unit; both are indexed like NAMES. Slots with a null name stay at value 0 and
     * unit KEYWORD, which reads as "none".
     */
    private final int[] value = new int[NAMES.length];
    private final int[] unit = new int[NAMES.length];
    /**
     * One flag per border side (top, right, bottom, left), set when a border color is given
     * explicitly, so that finish does not replace it with the text color.
     */
    private final boolean[] colorSet = new boolean[4];
    /**
     * Cached by getFont; applyValue sets it back to null whenever a font property changes.
     */
    private TextPainter font;
    public ImageWrapper[] backgroundImages;

    static {
        keywords = new Hashtable();
        // Alternating name and id. The four side names map to their own property indices (bottom
        // 32, left 37, right 48, top 50), so one id serves as both property and value.
        String[] names = {
            "none", "0", "auto", "1001", "visible", "1002", "hidden", "1003", "scroll", "1004",
            "absolute", "1100", "both", "1102", "fixed", "1105", "normal", "1110", "bold", "1111",
            "italic", "1112", "underline", "1113", "pre", "1114", "nowrap", "1115", "static", "1116",
            "relative", "1117", "repeat", "1118", "repeat-x", "1119", "repeat-y", "1120", "no-repeat", "1121",
            "center", "1122", "middle", "1123", "justify", "1124", "baseline", "1125", "small", "1126",
            "large", "1127", "larger", "1128", "smaller", "1129", "medium", "1130", "x-small", "1131",
            "x-large", "1132", "xx-small", "1133", "xx-large", "1134", "bolder", "1135", "lighter", "1136",
            "transparent", "1137", "solid", "1138", "dashed", "1139", "dotted", "1140", "line-through", "1141",
            "oblique", "1146", "thin", "1149", "thick", "1150", "double", "1151", "groove", "1152",
            "ridge", "1153", "inset", "1154", "outset", "1155", "pre-wrap", "1156", "monospace", "1170",
            "inline", "1201", "block", "1202", "inline-block", "1203", "list-item", "1205", "table", "1206",
            "inline-table", "1207", "table-row", "1208", "table-row-group", "1209", "table-header-group", "1210",
            "table-footer-group", "1211", "table-column", "1212", "table-column-group", "1213", "table-cell", "1214",
            "table-caption", "1215", "square", "1301", "circle", "1302", "disc", "1303", "decimal", "1304",
            "bottom", "32", "left", "37", "right", "48", "top", "50"
        };
        // Steps by two: names[i] is the key and names[i + 1] is parsed into its id.
        for (int i = 0; i < names.length; i += 2) {
            keywords.put(names[i], Integer.valueOf(names[i + 1]));
        }
        colors = new Hashtable();
        String[] named = {
            "black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000", "blue", "0000ff",
            "yellow", "ffff00", "gray", "808080", "grey", "808080", "silver", "c0c0c0", "maroon", "800000",
            "purple", "800080", "fuchsia", "ff00ff", "lime", "00ff00", "olive", "808000", "navy", "000080",
            "teal", "008080", "aqua", "00ffff", "orange", "ffa500"
        };
        for (int i = 0; i < named.length; i += 2) {
            // Every named color gets full alpha, so even black is 0xFF000000 and never 0.
            // parseColor uses 0 to mean "not a color".
            colors.put(named[i], new Integer(0xFF000000 | Integer.parseInt(named[i + 1], 16)));
        }
    }

    /** Initial values, or the parent's for inherited properties. */
    public Attributes(Attributes parent) {
        if (parent != null) {
            for (int i = 0; i < INHERITED.length; ++i) {
                // Copies both value and unit, so an inherited length keeps its unit tag.
                this.set(INHERITED[i], parent.value[INHERITED[i]], parent.unit[INHERITED[i]]);
            }
        }
        if (parent == null) {
            // Root defaults: font size is the medium font's height in 1/256 px; color is opaque
            // black; text-align is left (37); list-style is disc; visibility is visible;
            // white-space, font-style and font-weight are normal.
            this.set(3, mediumSize() << 8, PX);
            this.set(4, 0xFF000000, COLOR);
            this.value[9] = 37;
            this.value[10] = 1303;
            this.value[11] = 1002;
            this.value[16] = 1110;
            this.value[6] = 1110;
            this.value[7] = 1110;
        }
        // The rest applies to every element, root or not, because these properties are not
        // inherited: display inline, a transparent background (value 0 with unit COLOR), position
        // 0% 0%, repeat.
        this.value[5] = 1201;
        this.unit[0] = COLOR;
        this.set(17, 0, PERCENT);
        this.set(18, 0, PERCENT);
        this.value[19] = 1118;
        // Borders start 3 px wide; the border styles (28..31) stay 0, which is none, so finish
        // sets the widths back to 0 unless a style is given.
        for (int i = 24; i < 28; ++i) {
            this.set(i, 3 << 8, PX);
        }
        // bottom, height, left, right, top and width start as auto (1001).
        this.value[32] = this.value[36] = this.value[37] = this.value[48] = this.value[50] = this.value[52] = 1001;
        // Margins 38..41 and paddings 43..46 start at 0 px; index 42 is overflow, which lies
        // between them and gets visible instead.
        for (int i = 38; i < 47; ++i) {
            if (i != 42) {
                this.set(i, 0, PX);
            }
        }
        this.value[42] = 1002;
        this.value[47] = 1116;
        this.value[51] = 1125;
    }

    /**
     * Every write stores the value and the unit together, so the two arrays stay in step.
     */
    private void set(int index, int v, int u) {
        this.value[index] = v;
        this.unit[index] = u;
    }

    /**
     * A linear search of NAMES. The null slots never match, and shorthand names such as "margin"
     * return -1.
     */
    public static int propertyIndex(String name) {
        for (int i = 0; i < NAMES.length; ++i) {
            if (name.equals(NAMES[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown words give -1, which stays distinct from "none", whose id is 0.
     */
    public static int keyword(String word) {
        Integer id = (Integer)keywords.get(word);
        return id == null ? -1 : id.intValue();
    }

    // ---- values for the layout

    /** The keyword id, color, or the unit tag of a length. */
    public int getType(int index) {
        // For example, width "50%" gives 2002 (PERCENT), width auto gives 1001, and a color gives
        // its ARGB value.
        int u = this.unit[index];
        return u == KEYWORD || u == COLOR ? this.value[index] : u;
    }

    /** The raw value: keyword id, ARGB color, or a length in 1/256 px units. */
    public int getValue(int index) {
        return this.value[index];
    }

    public int getColorValue(int index) {
        return this.value[index];
    }

    public int getColor(int index) {
        return this.value[index];
    }

    /** A length other than auto; percentages count only with allowPercent. */
    public boolean hasFlag(int index, boolean allowPercent) {
        // auto is a KEYWORD and fails this test. So do em and ex lengths until finish has turned
        // them into px.
        int u = this.unit[index];
        return u == PX || (allowPercent && u == PERCENT);
    }

    public boolean resolveFlag(int index, boolean allowPercent) {
        return this.hasFlag(index, allowPercent);
    }

    public boolean getFlag(int index, boolean allowPercent) {
        return this.hasFlag(index, allowPercent);
    }

    /**
     * With blockOnly, whether the element starts a block of its own (block, list item, table and
     * its parts); otherwise whether it needs a box at all rather than being flattened into its
     * parent's text (anything but plain inline, floats and absolutely placed elements).
     */
    public boolean hasFlag(boolean blockOnly) {
        int display = this.value[5];
        if (blockOnly) {
            // Display none (0), inline, inline-block and inline-table do not count as blocks.
            return display != 0 && display != 1201 && display != 1203 && display != 1207;
        }
        // A float other than none (value[35] is 0 for none) or a position of absolute (1100) or
        // fixed (1105) also needs a box. Display none gives true here, since 0 differs from 1201.
        return display != 1201 || this.value[35] != 0 || this.value[47] == 1100 || this.value[47] == 1105;
    }

    /** Set to anything but auto or none. */
    public boolean isSet(int index) {
        // For example, width 0px counts as set (its unit is PX), width auto does not, and any
        // COLOR value counts, transparent included.
        return this.unit[index] != KEYWORD || (this.value[index] != 1001 && this.value[index] != 0);
    }

    /** Pixels of an absolute length; percentages and auto give 0. */
    public int getFixedLength(int index) {
        // The shift drops the fraction: 10.5px is stored as 2688, which gives 10.
        return this.unit[index] == PX ? this.value[index] >> 8 : 0;
    }

    /** Pixels, with a percentage taken of base; auto gives 0. */
    public int resolveLength(int index, int base) {
        switch (this.unit[index]) {
            case PX:
                return this.value[index] >> 8;
            case PERCENT:
                // The stored value is the percentage times 256. For 50% (12800) of a base of 300:
                // 12800 * 300 / 100 = 38400, and 38400 >> 8 = 150. The long keeps the product from
                // overflowing.
                return (int)((long)this.value[index] * base / 100 >> 8);
            default:
                return 0;
        }
    }

    public int resolveInt(int index, int base) {
        return this.resolveLength(index, base);
    }

    public int getInt(int index, int base) {
        return this.resolveLength(index, base);
    }

    /** A background position: where an item of the given size starts in the available space. */
    public int resolveSize(int index, int available, int size) {
        // free goes negative when the item is larger than the space. Percentages are taken of
        // free, so 50% places a 100 px image at 50 in 200 px; px offsets ignore free.
        int free = available - size;
        switch (this.unit[index]) {
            case PX:
                return this.value[index] >> 8;
            case PERCENT:
                return (int)((long)this.value[index] * free / 100 >> 8);
            default:
                switch (this.value[index]) {
                    // center gives half the free space, right (48) and bottom (32) give all of it,
                    // and left, top and other keywords give 0.
                    case 1122:
                        return free / 2;
                    case 48:
                    case 32:
                        return free;
                    default:
                        return 0;
                }
        }
    }

    // ---- fonts

    public TextPainter getFont() {
        if (this.font == null) {
            int style = Font.STYLE_PLAIN;
            // Bold means bold or bolder. Numeric weights have already become "bold" or "normal" in
            // applyValue, so they land here as those keywords.
            if (this.value[7] == 1111 || this.value[7] == 1135) {
                style |= Font.STYLE_BOLD;
            }
            if (this.value[6] == 1112 || this.value[6] == 1146) {
                style |= Font.STYLE_ITALIC;
            }
            if (this.value[8] == 1113) {
                style |= Font.STYLE_UNDERLINED;
            }
            int face = this.value[2] == 1170 ? Font.FACE_MONOSPACE : Font.FACE_PROPORTIONAL;
            int px = this.value[3] >> 8;
            int[] heights = heights();
            // Picks the device size whose height is nearest, by comparing twice px with the sum of
            // neighbouring heights. With heights 12, 15 and 20: 13 px gives 26 <= 27, small; 18 px
            // gives 36 >= 35, large; 16 px gives medium.
            int size = px * 2 <= heights[0] + heights[1] ? Font.SIZE_SMALL : px * 2 >= heights[1] + heights[2] ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            // All Attributes instances share the fonts cache, so the same face, style and size
            // yield one TextFont.
            String key = face + "/" + style + "/" + size;
            this.font = (TextPainter)fonts.get(key);
            if (this.font == null) {
                this.font = new TextFont(Font.getFont(face, style, size), false);
                fonts.put(key, this.font);
            }
        }
        return this.font;
    }

    /** Widths of the characters below 256 in this style's font. */
    public int[] getCharWidths() {
        TextPainter f = this.getFont();
        int[] widths = (int[])widthTables.get(f);
        if (widths == null) {
            widths = new int[256];
            // Measured once per font: 256 charWidth calls, then the table is reused by every
            // element with that font.
            for (int c = 0; c < 256; ++c) {
                widths[c] = f.charWidth((char)c);
            }
            widthTables.put(f, widths);
        }
        return widths;
    }

    /** Heights of the small, medium and large proportional fonts. */
    private static int[] heights() {
        if (fontHeights == null) {
            fontHeights = new int[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()
            };
        }
        return fontHeights;
    }

    private static int mediumSize() {
        // The medium height is used both for the root font size and for the "medium" keyword.
        return heights()[1];
    }

    // ---- setting values from style sheets

    /**
     * Applies one declaration. Shorthands (margin, padding, border*, background, font,
     * list-style) are split into their parts; unknown names and bad values are ignored.
     */
    public void apply(String name, String text, Attributes parent, Element2 element) {
        // Only the trimmed text keeps its case. The url at 1176 and the text at 1216 need it;
        // everything else is matched against the lowercased parts.
        text = text.trim();
        String lower = text.toLowerCase();
        String[] parts = split(lower);
        if (parts.length == 0) {
            return;
        }
        if (name.equals("margin") || name.equals("padding")) {
            // These bases start the top, right, bottom, left runs in NAMES: margins at 38,
            // paddings at 43, border colors at 20, widths at 24, styles at 28.
            int base = name.equals("margin") ? 38 : 43;
            this.applyBox(base, parts, parent);
        } else if (name.equals("border-width") || name.equals("border-color") || name.equals("border-style")) {
            int base = name.equals("border-width") ? 24 : name.equals("border-color") ? 20 : 28;
            this.applyBox(base, parts, parent);
        } else if (name.equals("border")) {
            // Each part of a border shorthand is applied to all four sides; applyBorder sorts it
            // into width, style or color.
            for (int side = 0; side < 4; ++side) {
                this.applyBorder(side, parts, parent);
            }
        } else if (name.startsWith("border-") && name.indexOf('-', 7) == -1) {
            int side = side(name.substring(7));
            if (side >= 0) {
                this.applyBorder(side, parts, parent);
            }
        } else if (name.equals("background")) {
            int positions = 0;
            for (int i = 0; i < parts.length; ++i) {
                String p = parts[i];
                if (p.startsWith("url(")) {
                    // Passes the original text from "url(" on, so the url keeps its case;
                    // applyValue finds the closing parenthesis.
                    this.applyValue(1, text.substring(text.toLowerCase().indexOf("url(")), parent, element);
                } else if (this.parseColor(p) != 0 || p.equals("transparent")) {
                    this.applyValue(0, p, parent, element);
                } else if (p.startsWith("repeat") || p.equals("no-repeat")) {
                    this.applyValue(19, p, parent, element);
                } else if (!p.equals("none") && positions < 2) {
                    this.applyPosition(p, positions++, parent, element);
                }
            }
        } else if (name.equals("background-position")) {
            for (int i = 0; i < parts.length && i < 2; ++i) {
                this.applyPosition(parts[i], i, parent, element);
            }
        } else if (name.equals("font")) {
            for (int i = 0; i < parts.length; ++i) {
                String p = parts[i];
                int slash = p.indexOf('/');
                // Drops a line height written after the size, e.g. "12px/1.5" keeps "12px".
                if (slash > 0) {
                    p = p.substring(0, slash);
                }
                if (p.equals("italic") || p.equals("oblique")) {
                    this.applyValue(6, p, parent, element);
                } else if (p.equals("bold") || p.equals("bolder") || p.equals("lighter") || (p.length() == 3 && p.endsWith("00"))) {
                    this.applyValue(7, p, parent, element);
                } else if (Character.isDigit(p.charAt(0)) || p.indexOf("small") != -1 || p.indexOf("large") != -1 || p.equals("medium")) {
                    this.applyValue(3, p, parent, element);
                } else if (i > 0) {
                    // The first unmatched token after the first part starts the family; everything
                    // from there to the end is the family, so the loop stops.
                    this.applyValue(2, lower.substring(lower.indexOf(parts[i])), parent, element);
                    break;
                }
            }
        } else if (name.equals("list-style")) {
            for (int i = 0; i < parts.length; ++i) {
                // List types have ids 1301..1304; position and image parts are skipped.
                if (keyword(parts[i]) >= 1300 || parts[i].equals("none")) {
                    this.applyValue(10, parts[i], parent, element);
                }
            }
        } else {
            int index = propertyIndex(name);
            if (index >= 0) {
                // font-family and background-image take the whole text, since they can contain
                // spaces; every other property takes only the first part.
                this.applyValue(index, index == 1 || index == 2 ? text : parts[0], parent, element);
            }
        }
    }

    /** One to four values for top, right, bottom and left. */
    private void applyBox(int base, String[] parts, Attributes parent) {
        // Values past the fourth are ignored.
        int n = Math.min(parts.length, 4);
        for (int side = 0; side < 4; ++side) {
            // top, right, bottom, left from 1, 2, 3 or 4 values
            int pick = n == 1 ? 0 : n == 2 ? side % 2 : n == 3 ? (side == 3 ? 1 : side) : side;
            // No element is passed, as box values never need an image request.
            this.applyValue(base + side, parts[pick], parent, null);
        }
    }

    private void applyBorder(int side, String[] parts, Attributes parent) {
        for (int i = 0; i < parts.length; ++i) {
            String p = parts[i];
            int k = keyword(p);
            // A number or thin, medium, thick is a width. None, hidden, solid, dashed, dotted and
            // double..outset are styles. Anything else is tried as a color and ignored if it does
            // not parse.
            if (Character.isDigit(p.charAt(0)) || p.charAt(0) == '.' || k == 1149 || k == 1130 || k == 1150) {
                this.applyValue(24 + side, p, parent, null);
            } else if (k == 0 || k == 1003 || (k >= 1138 && k <= 1140) || (k >= 1151 && k <= 1155)) {
                this.applyValue(28 + side, p, parent, null);
            } else {
                this.applyValue(20 + side, p, parent, null);
            }
        }
    }

    private void applyPosition(String p, int which, Attributes parent, Element2 element) {
        int k = keyword(p);
        // A vertical keyword first, as in "top left", is the y position.
        int index = (k == 50 || k == 32) ? 18 : (k == 37 || k == 48) ? 17 : 17 + which;
        this.applyValue(index, p, parent, element);
    }

    private static int side(String name) {
        return name.equals("top") ? 0 : name.equals("right") ? 1 : name.equals("bottom") ? 2 : name.equals("left") ? 3 : -1;
    }

    /** Sets one property from a single value; "inherit" copies the parent's. */
    public void applyValue(int index, String text, Attributes parent, Element2 element) {
        text = text.trim();
        String p = text.toLowerCase();
        // Without a parent, "inherit" leaves the current value.
        if (p.equals("inherit")) {
            if (parent != null) {
                this.set(index, parent.value[index], parent.unit[index]);
            }
            return;
        }
        switch (index) {
            case 0:
            case 4:
            case 20:
            case 21:
            case 22:
            case 23: {
                // transparent is stored as 0 with unit COLOR; a text that parses to no color
                // leaves the property as it was.
                int color = p.equals("transparent") ? 0 : this.parseColor(p);
                if (color != 0 || p.equals("transparent")) {
                    this.set(index, color, COLOR);
                    if (index >= 20) {
                        this.colorSet[index - 20] = true;
                    }
                }
                return;
            }
            case 1: {
                // No url, as with "none", clears the images. A url given without an element
                // changes nothing.
                int open = p.indexOf("url(");
                if (open == -1) {
                    this.backgroundImages = null;
                } else if (element != null) {
                    int close = text.indexOf(')', open);
                    // Taken from the original text so the url keeps its case; a missing ')' runs
                    // it to the end.
                    String url = text.substring(open + 4, close == -1 ? text.length() : close).trim();
                    // Strips a leading quote and the last character, taking that as the closing
                    // quote.
                    if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')) {
                        url = url.substring(1, url.length() - 1);
                    }
                    // the array is the requester, so the image lands in it when it arrives
                    this.backgroundImages = new ImageWrapper[1];
                    Object image = element.document.requestValue(url, 2, this.backgroundImages);
                    // An image already at hand comes back at once; otherwise the slot stays null
                    // until it arrives.
                    if (image instanceof ImageWrapper) {
                        this.backgroundImages[0] = (ImageWrapper)image;
                    }
                }
                return;
            }
            case 2:
                // Only monospace against proportional is kept: 1170 for families naming mono or
                // courier, 0 for the rest.
                this.set(2, p.indexOf("mono") != -1 || p.indexOf("courier") != -1 ? 1170 : 0, KEYWORD);
                this.font = null;
                return;
            case 3:
                this.applyFontSize(p, parent);
                this.font = null;
                return;
            case 7:
                if (p.length() == 3 && Character.isDigit(p.charAt(0))) {
                    // A first digit of 6 or more is bold: "600" becomes bold and "400" normal.
                    p = p.charAt(0) >= '6' ? "bold" : "normal";
                }
                break;
            default:
                break;
        }
        int k = keyword(p);
        if (k >= 0) {
            // On border widths, thin, medium and thick become 1, 3 and 5 px lengths rather than
            // keywords.
            if (index >= 24 && index < 28 && (k == 1149 || k == 1130 || k == 1150)) {
                // thin, medium, thick
                this.set(index, (k == 1149 ? 1 : k == 1130 ? 3 : 5) << 8, PX);
            } else {
                this.set(index, k, KEYWORD);
            }
        } else if (p.length() > 0 && (Character.isDigit(p.charAt(0)) || p.charAt(0) == '.' || p.charAt(0) == '-')) {
            this.setLength(index, p);
        }
        // Style, weight and decoration change the font, so the cached one is dropped.
        if (index >= 6 && index <= 8) {
            this.font = null;
        }
    }

    private void applyFontSize(String p, Attributes parent) {
        // The parent's size in 1/256 px; the root falls back to the medium font's height.
        int parentPx = parent != null ? parent.value[3] : mediumSize() << 8;
        int[] h = heights();
        int k = keyword(p);
        int px;
        if (k == 1126 || k == 1131 || k == 1133) {
            px = h[0] << 8;
        } else if (k == 1130) {
            px = h[1] << 8;
        } else if (k == 1127 || k == 1132 || k == 1134) {
            px = h[2] << 8;
        } else if (k == 1128) {
            // larger and smaller scale by 6/5 and 5/6: a 16 px parent (4096) becomes 4915, about
            // 19.2 px.
            px = parentPx * 6 / 5;
        } else if (k == 1129) {
            px = parentPx * 5 / 6;
        } else {
            int[] parsed = parseLength(p);
            if (parsed == null) {
                return;
            }
            switch (parsed[1]) {
                case PERCENT:
                    // A percentage is stored times 256: 150% of 16 px is 38400 * 4096 / 25600 =
                    // 6144, which is 24 px.
                    px = (int)((long)parsed[0] * parentPx / (100 << 8));
                    break;
                case EM:
                    // 1.5em is 384; 384 * 4096 >> 8 = 6144, 24 px. An ex counts as half an em,
                    // hence >> 9.
                    px = (int)((long)parsed[0] * parentPx >> 8);
                    break;
                case EX:
                    px = (int)((long)parsed[0] * parentPx >> 9);
                    break;
                default:
                    // Absolute units have already been turned into px by parseLength. A value that
                    // does not parse leaves the size as it was.
                    px = parsed[0];
            }
        }
        this.set(3, px, PX);
    }

    private void setLength(int index, String p) {
        int[] parsed = parseLength(p);
        if (parsed != null) {
            this.set(index, parsed[0], parsed[1]);
        }
    }

    /**
     * A number with an optional unit, as {value in 1/256, unit}. Points and other absolute units
     * count as pixels at 96 per inch; a bare number is pixels.
     */
    public static int[] parseLength(String p) {
        int end = 0;
        // Takes the leading run of digits, dots and signs; the rest is the unit.
        while (end < p.length() && (Character.isDigit(p.charAt(end)) || p.charAt(end) == '.' || p.charAt(end) == '-' || p.charAt(end) == '+')) {
            ++end;
        }
        if (end == 0) {
            return null;
        }
        int fixed;
        try {
            String number = p.substring(0, end);
            int dot = number.indexOf('.');
            if (dot == -1) {
                // Stored in 1/256 units; a leading '+' is removed before Integer.parseInt.
                fixed = Integer.parseInt(number.startsWith("+") ? number.substring(1) : number) << 8;
            } else {
                String whole = number.substring(0, dot);
                // The fraction is padded or cut to three digits, so "1.5" gives 500 thousandths,
                // 128/256, for a total of 384. Digits past the third are dropped.
                String fraction = (number.substring(dot + 1) + "000").substring(0, 3);
                // The sign is kept apart so "-0.5" (whole part "-", so w = 0) still becomes -128.
                // A second dot makes parseInt fail and gives null.
                boolean negative = whole.startsWith("-");
                int w = whole.length() == 0 || whole.equals("-") || whole.equals("+") ? 0 : Integer.parseInt(whole.startsWith("+") ? whole.substring(1) : whole);
                int f = (Integer.parseInt(fraction) << 8) / 1000;
                fixed = (Math.abs(w) << 8) + f;
                if (negative) {
                    fixed = -fixed;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String u = p.substring(end).trim();
        if (u.equals("%")) {
            return new int[] { fixed, PERCENT };
        } else if (u.equals("em")) {
            return new int[] { fixed, EM };
        } else if (u.equals("ex")) {
            return new int[] { fixed, EX };
        } else if (u.equals("pt")) {
            // At 96 per inch, 12pt is 3072 * 4 / 3 = 4096, which is 16 px; a pica is 16 px, a
            // centimetre 37.8 px, a millimetre 3.78 px.
            return new int[] { fixed * 4 / 3, PX };
        } else if (u.equals("pc")) {
            return new int[] { fixed * 16, PX };
        } else if (u.equals("in")) {
            return new int[] { fixed * 96, PX };
        } else if (u.equals("cm")) {
            return new int[] { fixed * 378 / 10, PX };
        } else if (u.equals("mm")) {
            return new int[] { fixed * 378 / 100, PX };
        }
        // "px", a missing unit and unknown units all count as pixels.
        return new int[] { fixed, PX };
    }

    /** ARGB from #rgb, #rrggbb, rgb(r,g,b) or a color name; 0 when it is none of these. */
    public int parseColor(String p) {
        try {
            if (p.startsWith("#")) {
                String hex = p.substring(1);
                if (hex.length() == 3) {
                    // Each digit of "#abc" is doubled, giving "aabbcc"; hex of other lengths gives
                    // 0.
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                return hex.length() == 6 ? 0xFF000000 | Integer.parseInt(hex, 16) : 0;
            }
            if (p.startsWith("rgb(") && p.endsWith(")")) {
                // Commas become spaces before splitting. Percentages scale to 255 and each channel
                // is clamped to 0..255: rgb(100%, 0, 50%) is 0xFFFF007F.
                String[] c = split(p.substring(4, p.length() - 1).replace(',', ' '));
                if (c.length == 3) {
                    int rgb = 0xFF000000;
                    for (int i = 0; i < 3; ++i) {
                        int v = c[i].endsWith("%") ? Integer.parseInt(c[i].substring(0, c[i].length() - 1)) * 255 / 100 : Integer.parseInt(c[i]);
                        rgb |= Math.max(0, Math.min(255, v)) << (16 - 8 * i);
                    }
                    return rgb;
                }
                return 0;
            }
        } catch (NumberFormatException e) {
            // Bad hex digits or numbers yield 0, the same as no color.
            return 0;
        }
        // Named colors come last; "transparent" is not among them and gives 0 here.
        Integer named = (Integer)colors.get(p);
        return named == null ? 0 : named.intValue();
    }

    /** Ends the cascade: em lengths become pixels and unset border colors follow the text color. */
    public void finish() {
        // Must run after every declaration, as it reads the final font size and text color.
        int fontPx = this.value[3];
        // Only properties from 17 on hold em or ex; font-size is already pixels after
        // applyFontSize. 2em at 16 px: 512 * 4096 >> 8 = 8192, which is 32 px.
        for (int i = 17; i < NAMES.length; ++i) {
            if (this.unit[i] == EM) {
                this.set(i, (int)((long)this.value[i] * fontPx >> 8), PX);
            } else if (this.unit[i] == EX) {
                this.set(i, (int)((long)this.value[i] * fontPx >> 9), PX);
            }
        }
        for (int side = 0; side < 4; ++side) {
            if (!this.colorSet[side]) {
                // A side without an explicit border color takes the text color.
                this.set(20 + side, this.value[4], COLOR);
            }
            // a border with no style takes no room
            if (this.value[28 + side] == 0 || this.value[28 + side] == 1003) {
                this.set(24 + side, 0, PX);
            }
        }
    }

    /** Splits on white space, keeping parenthesised parts such as rgb(1, 2, 3) together. */
    public static String[] split(String text) {
        // Characters up to ' ' separate parts; an empty or all-blank text gives an empty array,
        // which apply treats as nothing to do.
        java.util.Vector parts = new java.util.Vector();
        StringBuffer current = new StringBuffer();
        int depth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '(') {
                ++depth;
            } else if (c == ')') {
                --depth;
            }
            // Inside parentheses depth is positive, so the spaces in "rgb(1, 2, 3)" stay in one
            // part; a stray ')' takes depth below zero and splitting goes on.
            if (c <= ' ' && depth <= 0) {
                if (current.length() > 0) {
                    parts.addElement(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.addElement(current.toString());
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
