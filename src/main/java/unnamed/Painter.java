package unnamed;

/**
 * Font factory: size 1 to 3 (small, medium, large), bold, underlined, colour and whether the
 * colour applies. The four names are used by different screens for the same request.
 */
public interface Painter {
    /**
     * All four methods take the same five arguments in the same order, so one implementation can
     * answer them all.
     */
    TextPainter createFont(int size, boolean bold, boolean underlined, int color, boolean colored);

    TextPainter createTextPainter(int size, boolean bold, boolean underlined, int color, boolean colored);

    TextPainter getFont(int size, boolean bold, boolean underlined, int color, boolean colored);

    TextPainter getTextPainter(int size, boolean bold, boolean underlined, int color, boolean colored);
}
