package unnamed;

/**
 * Gives VersionInfo the radio cell the phone is in. The radio is a device: its identity comes from
 * the descriptor or system properties CELLID, LAC, MCC and MNC (decimal).
 */
public final class CellIdProvider implements StoreHolder {

    public VersionInfo getStore() {
        return fromProperties();
    }

    /**
     * The current cell, or the unknown default when CELLID is not given.
     */
    public static VersionInfo fromProperties() {
        // Read in base 10.
        int cellId = AppProperties.getInt("CELLID", 10);
        // -1 means no cell, so LAC, MCC and MNC are not read.
        if (cellId == -1) {
            return VersionInfo.getDefault();
        }
        int lac = AppProperties.getInt("LAC", 10);
        int mcc = AppProperties.getInt("MCC", 10);
        int mnc = AppProperties.getInt("MNC", 10);
        // Same layout as SearchSerializer.readCellInfo: major cell, minor LAC, patch MNC, build MCC.
        return VersionInfo.create(null, -1, cellId, lac, -1, mnc, mcc, -1, -1, -1);
    }
}
