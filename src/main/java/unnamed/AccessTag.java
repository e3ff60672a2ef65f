package unnamed;

/**
 * Marks a cached icon entry as built for a given access level; TaskQueue takes it only to pick the
 * overload, the tag itself carries the level.
 */
public final class AccessTag {
    /**
     * The access level this entry was built for, fixed at construction.
     */
    public final int level;

    public AccessTag(int level) {
        this.level = level;
    }
}
