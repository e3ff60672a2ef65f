package unnamed;

/**
 * What kind of site a located result is, for the links of its details tab: 1 a place, 2 a
 * featured entry, 3 a stop, 4 a listing. Places and listings can be saved as favourites.
 */
public final class SiteInfo {
    private final int siteType;

    public SiteInfo(ProtoReader item) {
        // The order sets priority: a featured entry that is also a stop is type 2, not 3.
        if (item.isFeatured()) {
            this.siteType = 2;
        } else if (item.isTransit()) {
            this.siteType = 3;
        } else if (item.kind == 2) {
            this.siteType = 4;
        } else {
            this.siteType = 1;
        }
    }

    public int getSiteType() {
        return this.siteType;
    }
}
