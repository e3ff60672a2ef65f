/*
 * Registers two lookup tables with identical slot-1 values, differing only in slot 2, which holds
 * a location request or reply descriptor.
 */
package unnamed;

final public class ItemTypeRegistry {

    public final static IndexedTable typeTable = new IndexedTable();

    public final static IndexedTable typeTableAlt = new IndexedTable();

    static {
        typeTable.setAt(277, 1, new Long(0)).setAt(283, 2,
                ProtoTypes.locationRequestDescriptor);

        typeTableAlt.setAt(277, 1, new Long(0)).setAt(539, 2, ProtoTypes.locationReplyDescriptor);

    }
}
