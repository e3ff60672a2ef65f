package unnamed;

/**
 * Link text for web addresses: the address is kept as the target and shown without its scheme,
 * a leading "www." and a trailing slash.
 */
public final class DomainMetrics {
    private DomainMetrics() {
    }

    /** Returns {target, shown text}. */
    public static String[] splitUrl(String url) {
        String shown = url;
        int scheme = shown.indexOf("://");
        if (scheme >= 0) {
            shown = shown.substring(scheme + 3);
        }
        // Matched without regard to case; the rest keeps its case.
        if (shown.toLowerCase().startsWith("www.")) {
            shown = shown.substring(4);
        }
        // Only one trailing slash is removed.
        if (shown.endsWith("/")) {
            shown = shown.substring(0, shown.length() - 1);
        }
        return new String[] { url, shown };
    }
}
