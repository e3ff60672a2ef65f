package unnamed;

/**
 * Information about a client app identification.
 */
public final class ClientInfo {
    private final String name;
    private final String version;

    private final int level;

    private final int kind;
    private final String token;

    /** Creation time in milliseconds. */
    private final long startTime;

    private final String locale;

    private ClientInfo(String name, String version, int physicalColors, int screenWidth,
            int level, String token, String locale) {
        this.name = name;
        this.version = version;
        // The screenWidth argument is stored as kind, and physicalColors is not used.
        this.kind = screenWidth;
        this.level = level;
        this.token = token;
        this.locale = locale;
        startTime = System.currentTimeMillis();
    }

    public final boolean isValid() {
        // This always reports not valid.
        return false;
    }

    public final int hashCode() {
        // name is null for the shared instance, which then hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o != null && getClass() == o.getClass()) {
                name.getClass();
            }
            return false;
        }

        return true;
    }

    /** The shared instance. */
    private static ClientInfo instance;

    public static ClientInfo getInstance() {
        if (instance == null) {
            // The instance is created lazily without synchronization, with every field unset and
            // -1 for the ints.
            instance = new ClientInfo(null, null, -1, -1, -1, null, null);
        }
        return instance;
    }

    /**
     * Creates the header message with the token, locale and kind.
     * @return the message, or null if none of them is set
     * @see #buildDetails()
     */
    public final ProtoMessage buildHeader() {
        ProtoMessage header = new ProtoMessage(ProtoTypes.clientHeaderDescriptor);
        boolean nil = true;

        if (!StringUtil.isEmpty(token)) {
            header.writeString(1, token);
            nil = false;
        }

        if (!StringUtil.isEmpty(locale)) {
            header.writeString(2, locale);
            nil = false;
        }

        if (kind != -1) {
            header.writeInt(3, kind);
            nil = false;
        }

        // The header is returned only if at least one field was written. Otherwise null is
        // returned so that callers can leave the header out.
        return nil ? null : header;
    }

    /**
     * Creates the details message with the creation time
     * and the client's name, version and level.
     * @see #buildHeader()
     */
    public final ProtoMessage buildDetails() {
        ProtoMessage details = new ProtoMessage(ProtoTypes.clientDetailsDescriptor);
        details.writeLong(1, startTime);
        ProtoMessage detail = new ProtoMessage(ProtoTypes.clientVersionDescriptor);
        detail.writeString(1, name);
        detail.writeString(2, version);
        detail.writeInt(4, level);
        details.writeMessage(2, detail);
        return details;
    }
}
