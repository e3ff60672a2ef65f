package unnamed;

import java.util.Vector;

/**
 * Word wrap for text that flows on from earlier text: the first line starts at the given x and
 * has only width - x left, every further line the full width.
 */
public final class TextWrapper {
    private TextWrapper() {
    }

    /**
     * Breaks at spaces; a word wider than a whole line is broken between characters. With
     * keepNewlines a '\n' always ends a line. At most maxLines lines are returned.
     */
    public static String[] wrapText(int width, int maxLines, TextPainter font, String text, int x, boolean keepNewlines) {
        Vector lines = new Vector();
        // Empty text still gives one empty line, through the check after the loop.
        if (text == null || width <= 0) {
            return new String[0];
        }
        int len = text.length();
        int start = 0;
        // Only the first line is shortened by x. Every later pass resets available to width.
        int available = width - x;
        while (start < len && lines.size() < maxLines) {
            int lineEnd = start;
            int lastBreak = -1;
            int used = 0;
            boolean hardBreak = false;
            while (lineEnd < len) {
                char c = text.charAt(lineEnd);
                if (keepNewlines && c == '\n') {
                    hardBreak = true;
                    break;
                }
                int w = font.charWidth(c);
                // lineEnd > start lets a line take at least one character, even one wider than the
                // line, so the loop always advances.
                if (used + w > available && lineEnd > start) {
                    break;
                }
                if (c == ' ') {
                    lastBreak = lineEnd;
                }
                used += w;
                ++lineEnd;
            }
            int next;
            if (hardBreak || lineEnd >= len) {
                // A '\n' ends the line and is skipped. It never appears in the returned text.
                next = lineEnd + (hardBreak ? 1 : 0);
            } else if (lastBreak > start) {
                lineEnd = lastBreak;
                // The space at the break is consumed, not carried into the next line.
                next = lastBreak + 1;
            } else if (available < width && lines.isEmpty()) {
                // Not even the first word fits after the earlier text: start on a fresh line.
                lines.addElement("");
                // The full width is set now, so this branch can run only once.
                available = width;
                continue;
            } else {
                // No usable space: the word is cut after the last character that fits.
                next = lineEnd;
            }
            lines.addElement(text.substring(start, lineEnd));
            start = next;
            available = width;
        }
        if (lines.isEmpty()) {
            lines.addElement("");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
