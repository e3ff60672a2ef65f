/*
 * Builds text painters from a font kind, a bold flag and a color value by delegating to the
 * current AppContext's font factory. Every creator ends in createFontStyle. Those taking a unit
 * flag go through createStyle, which picks the kind. The alias methods near the end only forward
 * to the base creators.
 */
package unnamed;

/**
 * Creates the text styles used by the screens.
 */
public final class StyleFactory {
    /**
     * Resolved once at class load: kind 2 on wide contexts, otherwise 1.
     */
    private static final int fontKind = !AppContext.isWide() ? 1 : 2;

    public static TextPainter createRegular(boolean unit) {
        return createStyle(unit, false, -16777216);
    }

    public static TextPainter createBold(boolean unit) {
        return createStyle(unit, true, -16777216);
    }

    public static TextPainter createBoldGray(boolean unit) {
        // The gray variants differ from the others only in the color value passed.
        return createStyle(unit, true, -11842741);
    }

    public static TextPainter createRegularGray(boolean unit) {
        return createStyle(unit, false, -11842741);
    }

    public static TextPainter createBoldDefault() {
        return createStyle(false, true, -16777216);
    }

    public static TextPainter createBoldLarge() {
        // Passes kind 2 directly, so the large styles ignore both the unit flag and the wide
        // check.
        return createFontStyle(2, true, -16777216);
    }

    public static TextPainter createLargeRegular() {
        return createFontStyle(2, false, -16777216);
    }

    // Names the screens use for these styles.
    public static TextPainter defaultPainter() {
        return createRegular(false);
    }

    public static TextPainter getFont(boolean unit) {
        return createRegular(unit);
    }

    public static TextPainter getIconFont(boolean unit) {
        return createRegularGray(unit);
    }

    public static TextPainter getTitleFont() {
        return createBoldLarge();
    }

    public static TextPainter labelPainter(boolean unit) {
        return createBold(unit);
    }

    private static TextPainter createStyle(boolean unit, boolean bold, int rgb) {
        // With unit false the kind is always 1; with unit true it is fontKind, e.g. 2 on a wide
        // context.
        int kind = unit ? fontKind : 1;
        return createFontStyle(kind, bold, rgb);
    }

    public static TextPainter createFontStyle(int kind, boolean bold, int rgb) {
        return AppContext.current().getFontFactory()
                .createFont(kind, bold, false, rgb, true);
    }
}
