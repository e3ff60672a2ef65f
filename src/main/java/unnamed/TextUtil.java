package unnamed;

/**
 * Text helpers for building multi-line strings.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Appends the line, preceded by the separator when the buffer already holds text. An empty
     * line adds nothing.
     */
    public static void appendLine(StringBuffer buffer, String separator, String line) {
        // A null or empty line adds no separator either.
        if (isEmpty(line)) {
            return;
        }
        // No separator goes before the first line, so the result never starts with one.
        if (buffer.length() > 0) {
            buffer.append(separator);
        }
        buffer.append(line);
    }
}
