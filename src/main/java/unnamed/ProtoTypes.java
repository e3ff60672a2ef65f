/*
 * Builds, once at class load, a fixed set of IndexedTable schemas that other code reaches through
 * these public static fields. Each table is filled by chained setAt calls giving a code, a field
 * number and a third value: null, a Long, a ProtoMessage flag constant, an empty string, another
 * descriptor, or a new named IndexedTable with nested entries. Every table is created before the
 * first setAt runs, so descriptors can name one another whatever order they are filled in. Many
 * descriptor objects are named from several places, so editing one table changes every schema that
 * points at it.
 */
package unnamed;

public final class ProtoTypes {
    /**
     * These nineteen tables are built by their field initializers, which Java runs in textual
     * order before the static block below, so the block can pass them to setAt even before it
     * fills them; rangeDescriptor, for example, is named at propertiesDescriptor entry 12 well
     * before its own entries are added.
     */
    public static final IndexedTable flagDescriptor = new IndexedTable();
    public static final IndexedTable numberDescriptor = new IndexedTable();
    public static final IndexedTable requestDescriptor = new IndexedTable();
    public static final IndexedTable baseDescriptor = new IndexedTable();
    public static final IndexedTable polygonBaseDescriptor = new IndexedTable();
    public static final IndexedTable tripleIdDescriptor = new IndexedTable();
    public static final IndexedTable polylineDescriptor = new IndexedTable();
    public static final IndexedTable headerDescriptor = new IndexedTable();
    public static final IndexedTable quadFieldDescriptor = new IndexedTable();
    public static final IndexedTable propertiesDescriptor = new IndexedTable();
    public static final IndexedTable requestRouteDescriptor = new IndexedTable();
    public static final IndexedTable routeDescriptor = new IndexedTable();
    public static final IndexedTable listDescriptor = new IndexedTable();
    public static final IndexedTable reviewDescriptor = new IndexedTable();
    public static final IndexedTable mapDescriptor = new IndexedTable();
    public static final IndexedTable bearingDescriptor = new IndexedTable();
    public static final IndexedTable rangeDescriptor = new IndexedTable();
    public static final IndexedTable sizeDescriptor = new IndexedTable();
    public static final IndexedTable scaleDescriptor = new IndexedTable();
    /**
     * Blank finals: each must be assigned exactly once in the static block below, and the compiler
     * rejects a read by simple name before that assignment, which is why the block creates all of
     * them before any setAt chain.
     */
    public static final IndexedTable markerDescriptor;
    public static final IndexedTable iconDescriptor;
    public static final IndexedTable vectorDescriptor;
    public static final IndexedTable frameDescriptor;
    public static final IndexedTable overlayDescriptor;
    public static final IndexedTable shapeDescriptor;
    public static final IndexedTable zoneDescriptor;
    public static final IndexedTable tripDescriptor;
    public static final IndexedTable allowableValuesDescriptor;
    public static final IndexedTable coordinateDescriptor;
    /**
     * Like blankDescriptor, this table is created in the static block but given no entries in this
     * class.
     */
    public static final IndexedTable emptyDescriptor;
    public static final IndexedTable allowableListDescriptor;
    public static final IndexedTable tripleFieldDescriptor;
    public static final IndexedTable waypointListDescriptor;
    public static final IndexedTable timeOffsetDescriptor;
    public static final IndexedTable enumWrapperDescriptor;
    public static final IndexedTable waypointDescriptor;
    public static final IndexedTable idOnlyDescriptor;
    public static final IndexedTable nameOnlyDescriptor;
    public static final IndexedTable labelledDescriptor;
    public static final IndexedTable geometryDescriptor;
    public static final IndexedTable placeRefDescriptor;
    public static final IndexedTable placeRefAltDescriptor;
    public static final IndexedTable codedPairDescriptor;
    public static final IndexedTable simpleSummaryDescriptor;
    public static final IndexedTable pairDescriptor;
    public static final IndexedTable titleDescriptor;
    public static final IndexedTable counterDescriptor;
    public static final IndexedTable linkDescriptor;
    public static final IndexedTable contactGroupDescriptor;
    public static final IndexedTable doubleFieldDescriptor;
    public static final IndexedTable linkedDescriptor;
    public static final IndexedTable pairTwoDescriptor;
    public static final IndexedTable profileDescriptor;
    public static final IndexedTable tagDescriptor;
    public static final IndexedTable responseDescriptor;
    public static final IndexedTable reviewRequestDescriptor;
    public static final IndexedTable answerDescriptor;
    public static final IndexedTable answerBaseDescriptor;
    public static final IndexedTable answerDetailDescriptor;
    public static final IndexedTable answerRequestDescriptor;
    public static final IndexedTable questionDescriptor;
    public static final IndexedTable dataPropertiesDescriptor;
    public static final IndexedTable metadataDescriptor;
    public static final IndexedTable tilesDescriptor;
    public static final IndexedTable requestBodyDescriptor;
    public static final IndexedTable responseBodyDescriptor;
    public static final IndexedTable panoramaDescriptor;
    public static final IndexedTable blankDescriptor;
    public static final IndexedTable photoIdDescriptor;
    public static final IndexedTable photoDescriptor;
    public static final IndexedTable photoListDescriptor;
    public static final IndexedTable cameraDescriptor;

    static {
        // Every creation comes before the first setAt chain, so any descriptor used as a third
        // argument later in this block, such as coordinateDescriptor inside overlayDescriptor, is
        // already a real object; moving a chain above the creation of a table it names would not
        // compile.
        markerDescriptor = new IndexedTable();
        iconDescriptor = new IndexedTable();
        vectorDescriptor = new IndexedTable();
        frameDescriptor = new IndexedTable();
        overlayDescriptor = new IndexedTable();
        shapeDescriptor = new IndexedTable();
        zoneDescriptor = new IndexedTable();
        tripDescriptor = new IndexedTable();
        allowableValuesDescriptor = new IndexedTable();
        coordinateDescriptor = new IndexedTable();
        emptyDescriptor = new IndexedTable();
        allowableListDescriptor = new IndexedTable();
        tripleFieldDescriptor = new IndexedTable();
        waypointListDescriptor = new IndexedTable();
        timeOffsetDescriptor = new IndexedTable();
        enumWrapperDescriptor = new IndexedTable();
        waypointDescriptor = new IndexedTable();
        idOnlyDescriptor = new IndexedTable();
        nameOnlyDescriptor = new IndexedTable();
        labelledDescriptor = new IndexedTable();
        geometryDescriptor = new IndexedTable();
        placeRefDescriptor = new IndexedTable();
        placeRefAltDescriptor = new IndexedTable();
        codedPairDescriptor = new IndexedTable();
        simpleSummaryDescriptor = new IndexedTable();
        pairDescriptor = new IndexedTable();
        titleDescriptor = new IndexedTable();
        counterDescriptor = new IndexedTable();
        linkDescriptor = new IndexedTable();
        contactGroupDescriptor = new IndexedTable();
        doubleFieldDescriptor = new IndexedTable();
        linkedDescriptor = new IndexedTable();
        pairTwoDescriptor = new IndexedTable();
        profileDescriptor = new IndexedTable();
        tagDescriptor = new IndexedTable();
        responseDescriptor = new IndexedTable();
        reviewRequestDescriptor = new IndexedTable();
        answerDescriptor = new IndexedTable();
        answerBaseDescriptor = new IndexedTable();
        answerDetailDescriptor = new IndexedTable();
        answerRequestDescriptor = new IndexedTable();
        questionDescriptor = new IndexedTable();
        dataPropertiesDescriptor = new IndexedTable();
        metadataDescriptor = new IndexedTable();
        tilesDescriptor = new IndexedTable();
        requestBodyDescriptor = new IndexedTable();
        responseBodyDescriptor = new IndexedTable();
        panoramaDescriptor = new IndexedTable();
        blankDescriptor = new IndexedTable();
        photoIdDescriptor = new IndexedTable();
        photoDescriptor = new IndexedTable();
        photoListDescriptor = new IndexedTable();
        cameraDescriptor = new IndexedTable();

        // Two entries, 1 and 2, with no third value. The REQUEST group names this table as its
        // entry 29, so a change here changes that entry.
        flagDescriptor
                .setAt(0x218, 1, null)
                .setAt(0x21C, 2, null);

        // Two entries under the same code, with no third value; the REQUEST group names this table
        // as its entry 31.
        numberDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null);

        // One top-level entry, 1, holds the REQUEST group, and 33 sits beside it at the top. No
        // field number repeats anywhere in the tree: the REQUEST subtree covers 2 to 37 except 24
        // and 33, with REQUEST_FEATURED_MAPS at 19 holding 20, REQUEST_EDIT_INFO at 12 holding 6,
        // 7, 8 and 21, and REQUEST_MLOG at 34 holding 35 to 37. The chain is not in numeric order
        // (19 before 4, 14 before 13), so a number's place in the chain says nothing about its
        // value. Entries 2, 5 and 7 carry Long -1.
        requestDescriptor
                .setAt(0x41A, 1, new IndexedTable("REQUEST")
                        .setAt(0x215, 2, new Long(-1))
                        .setAt(0x21C, 3, null)
                        .setAt(0x41A, 19, new IndexedTable("REQUEST_FEATURED_MAPS")
                                .setAt(0x11C, 20, null)
                        )
                        .setAt(0x21C, 4, null)
                        .setAt(0x413, 22, null)
                        .setAt(0x415, 23, null)
                        .setAt(0x215, 5, new Long(-1))
                        .setAt(0x41A, 12, new IndexedTable("REQUEST_EDIT_INFO")
                                .setAt(0x115, 6, null)
                                .setAt(0x215, 7, new Long(-1))
                                .setAt(0x21C, 8, null)
                                .setAt(0x21C, 21, null)
                        )
                        .setAt(0x215, 9, null)
                        .setAt(0x215, 10, null)
                        .setAt(0x215, 11, null)
                        .setAt(0x21C, 14, null)
                        .setAt(0x21C, 13, null)
                        .setAt(0x21C, 26, null)
                        .setAt(0x218, 15, null)
                        .setAt(0x21C, 17, null)
                        .setAt(0x213, 18, null)
                        .setAt(0x21C, 16, null)
                        .setAt(0x21C, 25, null)
                        .setAt(0x21C, 27, null)
                        .setAt(0x218, 30, null)
                        .setAt(0x218, 28, null)
                        .setAt(0x21B, 29, flagDescriptor)
                        .setAt(0x41B, 31, numberDescriptor)
                        .setAt(0x21C, 32, null)
                        .setAt(0x21A, 34, new IndexedTable("REQUEST_MLOG")
                                .setAt(0x115, 35, null)
                                .setAt(0x21C, 36, null)
                                .setAt(0x213, 37, null)
                        )
                )
                .setAt(0x21C, 33, null);

        // Two entries under one code. This single object is named from eight places:
        // polylineDescriptor 2, headerDescriptor 1, reviewRequestDescriptor 1, DATA_PROPERTIES 10,
        // metadataDescriptor 2, REQUEST_BODY 4, PANORAMA_VISITED 3 and locationStatusDescriptor 1,
        // so an edit here reaches every one of them.
        baseDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x115, 2, null);

        // Same two numbers as baseDescriptor but under a different code and as a separate object;
        // only polylineDescriptor entry 14 names it.
        polygonBaseDescriptor
                .setAt(0x121, 1, null)
                .setAt(0x121, 2, null);

        // Three entries, 1 to 3, named only by polylineDescriptor entry 13.
        tripleIdDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x115, 2, null)
                .setAt(0x115, 3, null);

        // Numbers 1 to 14 each appear once: the POLY_LINE group at 3 holds 4 to 6, the POLYGON
        // group at 7 holds 8 to 12, and 2, 13 and 14 point at baseDescriptor, tripleIdDescriptor
        // and polygonBaseDescriptor. Five places reuse this object: reviewDescriptor 3,
        // vectorDescriptor 2, OFFSET_POLYLINE 8, geometryDescriptor 1 and photoListDescriptor 1.
        polylineDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x21B, 2, baseDescriptor)
                .setAt(0x21A, 3, new IndexedTable("POLY_LINE")
                        .setAt(0x215, 4, null)
                        .setAt(0x215, 5, null)
                        .setAt(0x219, 6, null)
                )
                .setAt(0x21A, 7, new IndexedTable("POLYGON")
                        .setAt(0x215, 8, null)
                        .setAt(0x215, 9, null)
                        .setAt(0x219, 10, null)
                        .setAt(0x215, 11, null)
                        .setAt(0x419, 12, null)
                )
                .setAt(0x21B, 13, tripleIdDescriptor)
                .setAt(0x21B, 14, polygonBaseDescriptor);

        // Entry 1 points at baseDescriptor, then three plain entries follow. Named by
        // propertiesDescriptor 3, requestRouteDescriptor 7, overlayDescriptor 9 and
        // photoListDescriptor 3.
        headerDescriptor
                .setAt(0x11B, 1, baseDescriptor)
                .setAt(0x115, 2, null)
                .setAt(0x115, 3, null)
                .setAt(0x215, 4, null);

        // Four entries, 1 to 4, under one code; no other descriptor in this class names it.
        quadFieldDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x115, 2, null)
                .setAt(0x115, 3, null)
                .setAt(0x115, 4, null);

        // Entries 1 to 22 in numeric order. Four carry a Long (4 is 0, 5 is 9, 21 is 0, 22 is 128)
        // and ten carry a ProtoMessage flag: 6 and 20 use ALTERNATE_FLAG, while 7, 8, 13 to 15 and
        // 17 to 19 use DEFAULT_FLAG. Entry 12 points at rangeDescriptor, whose entries are added
        // only further down; the object already exists because its field initializer ran first.
        propertiesDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11C, 2, null)
                .setAt(0x21B, 3, headerDescriptor)
                .setAt(0x215, 4, new Long(0L))
                .setAt(0x215, 5, new Long(9))
                .setAt(0x218, 6, ProtoMessage.ALTERNATE_FLAG)
                .setAt(0x218, 7, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 8, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x219, 9, null)
                .setAt(0x21C, 10, null)
                .setAt(0x21B, 11, null)
                .setAt(0x21B, 12, rangeDescriptor)
                .setAt(0x218, 13, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 14, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 15, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x215, 16, null)
                .setAt(0x218, 17, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 18, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 19, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 20, ProtoMessage.ALTERNATE_FLAG)
                .setAt(0x215, 21, new Long(0L))
                .setAt(0x215, 22, new Long(128));

        // Entries 1 to 13 in order. Entries 7, 8 and 9 point at headerDescriptor, reviewDescriptor
        // and routeDescriptor; the last two are filled further down, which works because every
        // table was created first. The three trailing entries carry Long 0, 0 and -1.
        requestRouteDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21C, 3, null)
                .setAt(0x21C, 4, null)
                .setAt(0x218, 5, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x21C, 6, null)
                .setAt(0x21B, 7, headerDescriptor)
                .setAt(0x41B, 8, reviewDescriptor)
                .setAt(0x41B, 9, routeDescriptor)
                .setAt(0x41C, 10, null)
                .setAt(0x215, 11, new Long(0L))
                .setAt(0x215, 12, new Long(0L))
                .setAt(0x215, 13, new Long(-1));

        // Nine entries, 1 to 9, with no nested groups; named by requestRouteDescriptor 9 and by
        // entry 94 inside reviewDescriptor's KML_INFO group.
        routeDescriptor
                .setAt(0x41C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21C, 3, null)
                .setAt(0x21C, 4, null)
                .setAt(0x21C, 5, null)
                .setAt(0x21C, 6, null)
                .setAt(0x21C, 7, null)
                .setAt(0x21C, 8, null)
                .setAt(0x215, 9, null);

        // Seven entries under one code, named by reviewDescriptor 101 and photoDescriptor 3.
        listDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21C, 3, null)
                .setAt(0x21C, 4, null)
                .setAt(0x21C, 5, null)
                .setAt(0x21C, 6, null)
                .setAt(0x21C, 7, null);

        // Across the whole tree, numbers 1 to 96, 100 to 102 and 110 to 129 each appear exactly
        // once. Groups take some of them: ENHANCED_CONTENT at 12 holds 13 to 16, REFERENCE at 18
        // holds 19 to 21, AD_INFO at 70 holds 71 to 73 plus 115 and 116, KML_INFO at 90 holds 91
        // to 96, and FRIEND_PROFILE_INFO at 110 holds 111 to 114, 121, 122, 125 and 127 to 129.
        // DEPRECATED_5 at 5 is a group with no entries. A free number must be checked against
        // every group, not only the top level, to keep that pattern.
        reviewDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21B, 3, polylineDescriptor)
                .setAt(0x41C, 4, null)
                .setAt(0x21A, 5, new IndexedTable("DEPRECATED_5"))
                .setAt(0x21C, 6, null)
                .setAt(0x21C, 7, null)
                .setAt(0x21C, 8, null)
                .setAt(0x21C, 9, null)
                .setAt(0x21C, 10, null)
                .setAt(0x21C, 11, null)
                .setAt(0x41A, 12, new IndexedTable("ENHANCED_CONTENT")
                        .setAt(0x11C, 13, null)
                        .setAt(0x41C, 14, null)
                        .setAt(0x41C, 15, null)
                        .setAt(0x11C, 16, null)
                )
                .setAt(0x21C, 17, null)
                .setAt(0x41A, 18, new IndexedTable("REFERENCE")
                        .setAt(0x11C, 19, null)
                        .setAt(0x11C, 20, null)
                        .setAt(0x11C, 21, null)
                )
                .setAt(0x218, 22, ProtoMessage.ALTERNATE_FLAG)
                .setAt(0x21C, 23, null)
                .setAt(0x21C, 24, null)
                .setAt(0x21C, 25, null)
                .setAt(0x21C, 26, null)
                .setAt(0x21C, 27, null)
                .setAt(0x21C, 28, null)
                .setAt(0x21C, 29, null)
                .setAt(0x21C, 30, null)
                .setAt(0x21C, 31, null)
                .setAt(0x21C, 32, null)
                .setAt(0x21C, 33, null)
                .setAt(0x21C, 34, null)
                .setAt(0x21C, 35, null)
                .setAt(0x21C, 36, null)
                .setAt(0x21C, 37, null)
                .setAt(0x21C, 38, null)
                .setAt(0x21C, 39, null)
                .setAt(0x21C, 40, null)
                .setAt(0x21C, 41, null)
                .setAt(0x21C, 42, null)
                .setAt(0x21C, 43, null)
                .setAt(0x21C, 44, null)
                .setAt(0x21C, 45, null)
                .setAt(0x21C, 46, null)
                .setAt(0x21C, 47, null)
                .setAt(0x21C, 48, null)
                .setAt(0x21C, 49, null)
                .setAt(0x21C, 50, null)
                .setAt(0x21C, 51, null)
                .setAt(0x21C, 52, null)
                .setAt(0x21C, 53, null)
                .setAt(0x21C, 54, null)
                .setAt(0x21C, 55, null)
                .setAt(0x21C, 56, null)
                .setAt(0x21C, 57, null)
                .setAt(0x21C, 58, null)
                .setAt(0x21C, 59, null)
                .setAt(0x21C, 60, null)
                .setAt(0x21C, 61, null)
                .setAt(0x21C, 62, null)
                .setAt(0x21C, 63, null)
                .setAt(0x21C, 64, null)
                .setAt(0x21C, 65, null)
                .setAt(0x21C, 66, null)
                .setAt(0x21C, 67, null)
                .setAt(0x21C, 68, null)
                .setAt(0x21C, 69, null)
                .setAt(0x21C, 74, null)
                .setAt(0x21C, 75, null)
                .setAt(0x21C, 76, null)
                .setAt(0x21C, 77, null)
                .setAt(0x21C, 78, null)
                .setAt(0x21C, 79, null)
                .setAt(0x21C, 80, null)
                .setAt(0x21C, 81, null)
                .setAt(0x21C, 82, null)
                .setAt(0x21C, 83, null)
                .setAt(0x21C, 84, null)
                .setAt(0x21C, 85, null)
                .setAt(0x21C, 86, null)
                .setAt(0x21C, 87, null)
                .setAt(0x21C, 88, null)
                .setAt(0x21C, 89, null)
                .setAt(0x21A, 90, new IndexedTable("KML_INFO")
                        .setAt(0x41C, 91, null)
                        .setAt(0x21C, 92, null)
                        .setAt(0x21C, 93, null)
                        .setAt(0x21B, 94, routeDescriptor)
                        .setAt(0x21C, 95, null)
                        .setAt(0x218, 96, ProtoMessage.ALTERNATE_FLAG)
                )
                .setAt(0x41B, 100, mapDescriptor)
                .setAt(0x21B, 101, listDescriptor)
                .setAt(0x21C, 102, null)
                .setAt(0x21A, 110, new IndexedTable("FRIEND_PROFILE_INFO")
                        .setAt(0x113, 111, null)
                        .setAt(0x11C, 112, null)
                        .setAt(0x21C, 113, null)
                        .setAt(0x213, 114, null)
                        .setAt(0x213, 121, null)
                        .setAt(0x215, 122, null)
                        .setAt(0x215, 125, null)
                        .setAt(0x21C, 127, null)
                        .setAt(0x115, 128, null)
                        .setAt(0x118, 129, null)
                )
                .setAt(0x21A, 70, new IndexedTable("AD_INFO")
                        .setAt(0x11C, 71, null)
                        .setAt(0x21C, 72, null)
                        .setAt(0x21C, 73, null)
                        .setAt(0x21C, 115, null)
                        .setAt(0x21C, 116, null)
                )
                .setAt(0x21C, 117, null)
                .setAt(0x21B, 118, bearingDescriptor)
                .setAt(0x216, 119, null)
                .setAt(0x215, 120, null)
                .setAt(0x218, 123, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x21C, 124, null)
                .setAt(0x218, 126, ProtoMessage.DEFAULT_FLAG);

        // Three entries; named only by reviewDescriptor 100.
        mapDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x115, 2, null)
                .setAt(0x219, 3, null);

        // Numbers 1, 4, 5 and 6, with 2 and 3 unused; named only by reviewDescriptor 118.
        bearingDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x215, 4, null)
                .setAt(0x415, 5, null)
                .setAt(0x21C, 6, null);

        // Numbers 1 to 3, then 16 to 18, where 17 and 18 carry DEFAULT_FLAG and ALTERNATE_FLAG.
        // Four places name it: propertiesDescriptor 12, markerDescriptor 1,
        // answerRequestDescriptor 1 and entry 34 of metadataDescriptor's TILES group.
        rangeDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x215, 2, null)
                .setAt(0x215, 3, null)
                .setAt(0x415, 16, null)
                .setAt(0x218, 17, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 18, ProtoMessage.ALTERNATE_FLAG);

        // Two entries. Seven entries elsewhere point at this one object: overlayDescriptor 3,
        // shapeDescriptor 3, zoneDescriptor 8 and 9, tripDescriptor 4 and 5, and
        // answerDetailDescriptor 10.
        sizeDescriptor
                .setAt(0x113, 1, null)
                .setAt(0x221, 2, null);

        // Entry 1 carries ALTERNATE_FLAG; no other descriptor in this class names this table.
        scaleDescriptor
                .setAt(0x218, 1, ProtoMessage.ALTERNATE_FLAG)
                .setAt(0x118, 2, null)
                .setAt(0x118, 3, null);

        // Entry 1 points at rangeDescriptor and 2 carries Long 1; overlayDescriptor 6 is the only
        // place that names it.
        markerDescriptor
                .setAt(0x21B, 1, rangeDescriptor)
                .setAt(0x215, 2, new Long(1L))
                .setAt(0x413, 3, null);

        // Entry 17, carrying Long 1, is set before the ICON_DEFINITION group at 1, which holds 2
        // and 3; named by shapeDescriptor 10.
        iconDescriptor
                .setAt(0x215, 17, new Long(1L))
                .setAt(0x41A, 1, new IndexedTable("ICON_DEFINITION")
                        .setAt(0x122, 2, null)
                        .setAt(0x219, 3, null)
                );

        // Entry 2 points at polylineDescriptor. Four places reuse this table: overlayDescriptor 2,
        // WAYPOINT_FEEDBACK 7, WAYPOINT 2 and RECENT_PLACE 5 in the second static block.
        vectorDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21B, 2, polylineDescriptor)
                .setAt(0x21C, 3, null);

        // Three entries; named by shapeDescriptor 12.
        frameDescriptor
                .setAt(0x11C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21C, 3, null);

        // Entries 1 to 12 in order, pointing at the vector, size, marker, header and coordinate
        // descriptors; coordinateDescriptor gets its entries later in this block but already
        // exists. Long values sit on 4 (0), 5 (3), 7 (0) and 8 (0).
        overlayDescriptor
                .setAt(0x415, 1, null)
                .setAt(0x41B, 2, vectorDescriptor)
                .setAt(0x21B, 3, sizeDescriptor)
                .setAt(0x215, 4, new Long(0L))
                .setAt(0x215, 5, new Long(3))
                .setAt(0x21B, 6, markerDescriptor)
                .setAt(0x215, 7, new Long(0L))
                .setAt(0x221, 8, new Long(0L))
                .setAt(0x21B, 9, headerDescriptor)
                .setAt(0x41B, 10, coordinateDescriptor)
                .setAt(0x218, 11, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 12, ProtoMessage.ALTERNATE_FLAG);

        // Numbers 1 to 16 each appear once, with 6, 7 and 15 inside WAYPOINT_FEEDBACK at 5 and 9
        // inside the TRIP group at 8. Through TRIP this schema reaches tripDescriptor, then
        // zoneDescriptor, then sizeDescriptor, so waypointListDescriptor entry 2 passes through
        // shape, TRIP, trip and zone before it reaches sizeDescriptor.
        shapeDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x415, 2, null)
                .setAt(0x21B, 3, sizeDescriptor)
                .setAt(0x215, 4, null)
                .setAt(0x41A, 5, new IndexedTable("WAYPOINT_FEEDBACK")
                        .setAt(0x115, 6, null)
                        .setAt(0x41B, 7, vectorDescriptor)
                        .setAt(0x21C, 15, null)
                )
                .setAt(0x41A, 8, new IndexedTable("TRIP")
                        .setAt(0x41B, 9, tripDescriptor)
                )
                .setAt(0x21B, 10, iconDescriptor)
                .setAt(0x21C, 11, null)
                .setAt(0x41B, 12, frameDescriptor)
                .setAt(0x215, 13, new Long(0L))
                .setAt(0x41B, 14, coordinateDescriptor)
                .setAt(0x41B, 16, tripleFieldDescriptor);

        // Numbers 1 to 18 in order, then 100 and 101. Entries 8 and 9 both point at the same
        // sizeDescriptor object. Named by tripDescriptor 10.
        zoneDescriptor
                .setAt(0x215, 1, new Long(0L))
                .setAt(0x21C, 2, null)
                .setAt(0x215, 3, null)
                .setAt(0x215, 4, null)
                .setAt(0x215, 5, null)
                .setAt(0x21C, 6, null)
                .setAt(0x21C, 7, null)
                .setAt(0x21B, 8, sizeDescriptor)
                .setAt(0x21B, 9, sizeDescriptor)
                .setAt(0x215, 10, null)
                .setAt(0x21C, 11, null)
                .setAt(0x222, 12, null)
                .setAt(0x21C, 13, null)
                .setAt(0x218, 14, ProtoMessage.ALTERNATE_FLAG)
                .setAt(0x215, 15, null)
                .setAt(0x21C, 16, null)
                .setAt(0x415, 17, null)
                .setAt(0x41C, 18, null)
                .setAt(0x21C, 100, null)
                .setAt(0x21C, 101, null);

        // Numbers 1 to 11, with 8 and 9 inside the OFFSET_POLYLINE group at 7, then 100 and 101,
        // the same tail numbers zoneDescriptor uses. Entry 10 points at zoneDescriptor, filled
        // just above; the TRIP group in shapeDescriptor is the only place here that names this
        // table.
        tripDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x215, 2, null)
                .setAt(0x215, 3, null)
                .setAt(0x21B, 4, sizeDescriptor)
                .setAt(0x21B, 5, sizeDescriptor)
                .setAt(0x21C, 6, null)
                .setAt(0x41A, 7, new IndexedTable("OFFSET_POLYLINE")
                        .setAt(0x11B, 8, polylineDescriptor)
                        .setAt(0x219, 9, null)
                )
                .setAt(0x41B, 10, zoneDescriptor)
                .setAt(0x215, 11, null)
                .setAt(0x21C, 100, null)
                .setAt(0x21C, 101, null);

        // Numbers 1 to 7 except 5, with 6 inside the ALLOWABLE_VALUES group at 4; reached from
        // enumWrapperDescriptor through allowableListDescriptor.
        allowableValuesDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11C, 2, null)
                .setAt(0x115, 3, null)
                .setAt(0x41A, 4, new IndexedTable("ALLOWABLE_VALUES")
                        .setAt(0x21C, 6, null)
                )
                .setAt(0x115, 7, null);

        // Two entries; named by overlayDescriptor 10 and shapeDescriptor 14.
        coordinateDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x215, 2, null);

        // A single entry pointing at allowableValuesDescriptor; enumWrapperDescriptor 1 names it.
        allowableListDescriptor
                .setAt(0x41B, 1, allowableValuesDescriptor);

        // Three entries under one code; named by shapeDescriptor 16.
        tripleFieldDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x21C, 3, null);

        // Entry 2 points at shapeDescriptor and 3 at timeOffsetDescriptor, whose entries are added
        // in the next chain; 4 carries Long 0 and 6 ALTERNATE_FLAG. No other descriptor in this
        // class names this table.
        waypointListDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21B, 2, shapeDescriptor)
                .setAt(0x41B, 3, timeOffsetDescriptor)
                .setAt(0x215, 4, new Long(0L))
                .setAt(0x215, 5, null)
                .setAt(0x218, 6, ProtoMessage.ALTERNATE_FLAG);

        // Entry 1 carries Long 0. Named by waypointListDescriptor 3, WAYPOINT 3 and, in the second
        // static block, RECENT_PLACE 4.
        timeOffsetDescriptor
                .setAt(0x215, 1, new Long(0L))
                .setAt(0x21C, 2, null);

        // Entry 1 points at allowableListDescriptor; entry 2 carries DEFAULT_FLAG.
        enumWrapperDescriptor
                .setAt(0x21B, 1, allowableListDescriptor)
                .setAt(0x218, 2, ProtoMessage.DEFAULT_FLAG);

        // Holds only the WAYPOINT group at 1, which holds 2 (vectorDescriptor) and 3
        // (timeOffsetDescriptor).
        waypointDescriptor
                .setAt(0x41A, 1, new IndexedTable("WAYPOINT")
                        .setAt(0x21B, 2, vectorDescriptor)
                        .setAt(0x21B, 3, timeOffsetDescriptor)
                );

        // One entry. Seven descriptors point at this same object as their entry 2: placeRef,
        // placeRefAlt, simpleSummary, title, link, contactGroup and linked.
        idOnlyDescriptor
                .setAt(0x115, 1, null);

        // Same single entry as idOnlyDescriptor but a separate object, so the two can change
        // independently; named by labelledDescriptor 1 and codedPairDescriptor 3.
        nameOnlyDescriptor
                .setAt(0x115, 1, null);

        // Wraps nameOnlyDescriptor as entry 1; named as entry 3 by both placeRefDescriptor and
        // placeRefAltDescriptor.
        labelledDescriptor
                .setAt(0x11B, 1, nameOnlyDescriptor);

        // Entry 1 points at polylineDescriptor; entry 4 carries DEFAULT_FLAG.
        geometryDescriptor
                .setAt(0x11B, 1, polylineDescriptor)
                .setAt(0x215, 2, null)
                .setAt(0x11C, 3, null)
                .setAt(0x218, 4, ProtoMessage.DEFAULT_FLAG);

        // placeRefAltDescriptor below has the same three entries but is its own object, so an edit
        // to one does not reach the other.
        placeRefDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor)
                .setAt(0x21B, 3, labelledDescriptor);

        placeRefAltDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor)
                .setAt(0x21B, 3, labelledDescriptor);

        // Its only entry is number 3, pointing at nameOnlyDescriptor; 1 and 2 are unused.
        codedPairDescriptor
                .setAt(0x11B, 3, nameOnlyDescriptor);

        // simpleSummary, title, link and linked descriptors are four separate tables with
        // identical entries: 1, then 2 pointing at idOnlyDescriptor.
        simpleSummaryDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor);

        pairDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null);

        titleDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor);

        // Six entries, 1 to 6, none pointing at another table.
        counterDescriptor
                .setAt(0x413, 1, null)
                .setAt(0x41C, 2, null)
                .setAt(0x41C, 3, null)
                .setAt(0x413, 4, null)
                .setAt(0x413, 5, null)
                .setAt(0x413, 6, null);

        linkDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor);

        // Entry 2 points at idOnlyDescriptor; the CONTACT group at 3 holds 4 to 7 and the GROUP
        // group at 8 holds 9 and 10.
        contactGroupDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor)
                .setAt(0x41A, 3, new IndexedTable("CONTACT")
                        .setAt(0x113, 4, null)
                        .setAt(0x11C, 5, null)
                        .setAt(0x21C, 6, null)
                        .setAt(0x115, 7, null)
                )
                .setAt(0x41A, 8, new IndexedTable("GROUP")
                        .setAt(0x11C, 9, null)
                        .setAt(0x413, 10, null)
                );

        doubleFieldDescriptor
                .setAt(0x413, 1, null)
                .setAt(0x413, 2, null);

        linkedDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x11B, 2, idOnlyDescriptor);

        pairTwoDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x41C, 2, null);

        // The PROFILE_PHOTO group at 2 holds 3 to 5.
        profileDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x41A, 2, new IndexedTable("PROFILE_PHOTO")
                        .setAt(0x11C, 3, null)
                        .setAt(0x119, 4, null)
                        .setAt(0x119, 5, null)
                );

        // Numbers 2 and 4 only; 1 and 3 are unused.
        tagDescriptor
                .setAt(0x216, 2, null)
                .setAt(0x11C, 4, null);

        // Holds only the RESPONSE group at 1, which holds 2, 3, 4, 6 and 7, with 5 unused.
        responseDescriptor
                .setAt(0x41A, 1, new IndexedTable("RESPONSE")
                        .setAt(0x11C, 2, null)
                        .setAt(0x115, 3, null)
                        .setAt(0x116, 4, null)
                        .setAt(0x219, 6, null)
                        .setAt(0x11C, 7, null)
                );

        // Entry 1 points at baseDescriptor; the REQUEST_REVIEWS group at 3 holds 4 and 5.
        reviewRequestDescriptor
                .setAt(0x11B, 1, baseDescriptor)
                .setAt(0x116, 2, null)
                .setAt(0x21A, 3, new IndexedTable("REQUEST_REVIEWS")
                        .setAt(0x215, 4, null)
                        .setAt(0x215, 5, null)
                );

        // Heads a chain: entry 1 points at answerBaseDescriptor, whose 3 points at
        // answerDetailDescriptor, whose 10 points at sizeDescriptor. Both inner tables are filled
        // after this chain, which works because all were created first.
        answerDescriptor
                .setAt(0x21B, 1, answerBaseDescriptor)
                .setAt(0x21C, 2, null);

        answerBaseDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x215, 2, null)
                .setAt(0x41B, 3, answerDetailDescriptor)
                .setAt(0x215, 4, null);

        // Numbers start at 4 and run to 14; 1 to 3 are unused in this table.
        answerDetailDescriptor
                .setAt(0x215, 4, null)
                .setAt(0x215, 5, null)
                .setAt(0x21C, 6, null)
                .setAt(0x21C, 7, null)
                .setAt(0x21C, 8, null)
                .setAt(0x21C, 9, null)
                .setAt(0x21B, 10, sizeDescriptor)
                .setAt(0x21C, 11, null)
                .setAt(0x21C, 12, null)
                .setAt(0x21C, 13, null)
                .setAt(0x21C, 14, null);

        // Entry 1 points at rangeDescriptor; the ANSWER group at 2 holds 3 and 4. Named by
        // requestBodyDescriptor 1.
        answerRequestDescriptor
                .setAt(0x11B, 1, rangeDescriptor)
                .setAt(0x21A, 2, new IndexedTable("ANSWER")
                        .setAt(0x11C, 3, null)
                        .setAt(0x11C, 4, null)
                );

        // The QUESTION group at 2 holds 3 and 4; named by responseBodyDescriptor 2.
        questionDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x21A, 2, new IndexedTable("QUESTION")
                        .setAt(0x119, 3, null)
                        .setAt(0x11C, 4, null)
                );

        // Three groups at 1, 33 and 49 hold numbers just above their own: DATA_PROPERTIES has 2 to
        // 17 (17 set third in the chain), PROJECTION_PROPERTIES 34 to 41, and
        // ANNOTATION_PROPERTIES 50 and 51 plus the ANNOTATION_PROPERTIES_LINK group at 52 with 53
        // to 57. Most entries carry Long values, and 11 to 13, 56 and 57 carry an empty string.
        // Named by tilesDescriptor 3.
        dataPropertiesDescriptor
                .setAt(0x11A, 1, new IndexedTable("DATA_PROPERTIES")
                        .setAt(0x218, 2, ProtoMessage.DEFAULT_FLAG)
                        .setAt(0x215, 3, new Long(0L))
                        .setAt(0x215, 17, new Long(2000))
                        .setAt(0x115, 4, null)
                        .setAt(0x115, 5, null)
                        .setAt(0x215, 6, new Long(512))
                        .setAt(0x215, 7, new Long(512))
                        .setAt(0x11C, 8, null)
                        .setAt(0x215, 9, new Long(4))
                        .setAt(0x11B, 10, baseDescriptor)
                        .setAt(0x21C, 11, "")
                        .setAt(0x21C, 12, "")
                        .setAt(0x21C, 13, "")
                        .setAt(0x115, 14, null)
                        .setAt(0x115, 15, null)
                        .setAt(0x215, 16, new Long(1L))
                )
                .setAt(0x11A, 33, new IndexedTable("PROJECTION_PROPERTIES")
                        .setAt(0x215, 34, new Long(0L))
                        .setAt(0x215, 35, new Long(0L))
                        .setAt(0x215, 36, new Long(0L))
                        .setAt(0x215, 37, new Long(0L))
                        .setAt(0x215, 38, new Long(3))
                        .setAt(0x215, 39, new Long(80000000L))
                        .setAt(0x215, 40, new Long(-90000000L))
                        .setAt(0x215, 41, new Long(90000000L))
                )
                .setAt(0x11A, 49, new IndexedTable("ANNOTATION_PROPERTIES")
                        .setAt(0x215, 50, new Long(450000L))
                        .setAt(0x215, 51, new Long(500000L))
                        .setAt(0x41A, 52, new IndexedTable("ANNOTATION_PROPERTIES_LINK")
                                .setAt(0x215, 53, new Long(0L))
                                .setAt(0x11C, 54, null)
                                .setAt(0x215, 55, new Long(-2130839438L))
                                .setAt(0x21C, 56, "")
                                .setAt(0x21C, 57, "")
                        )
                );

        // Entries 1 and 2, the METADATA group at 17 holding 18, the TILES group at 33 holding 34
        // to 37 with TILES_INDEX at 37 holding 39 and 40, then 49 to 51. This TILES group and the
        // one in tilesDescriptor are separate tables with different entries; the shared name does
        // not link them.
        metadataDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21B, 2, baseDescriptor)
                .setAt(0x21A, 17, new IndexedTable("METADATA")
                        .setAt(0x218, 18, ProtoMessage.DEFAULT_FLAG)
                )
                .setAt(0x21A, 33, new IndexedTable("TILES")
                        .setAt(0x11B, 34, rangeDescriptor)
                        .setAt(0x115, 35, null)
                        .setAt(0x115, 36, null)
                        .setAt(0x41A, 37, new IndexedTable("TILES_INDEX")
                                .setAt(0x115, 39, null)
                                .setAt(0x115, 40, null)
                        )
                )
                .setAt(0x218, 49, null)
                .setAt(0x218, 50, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x218, 51, ProtoMessage.DEFAULT_FLAG);

        // Number 1 is unused; entry 3 points at dataPropertiesDescriptor, and the TILES group at
        // 17 holds 19 to 21 plus TILES_TILE at 22 with 23 to 25.
        tilesDescriptor
                .setAt(0x21C, 2, null)
                .setAt(0x21B, 3, dataPropertiesDescriptor)
                .setAt(0x21A, 17, new IndexedTable("TILES")
                        .setAt(0x115, 19, null)
                        .setAt(0x115, 20, null)
                        .setAt(0x115, 21, null)
                        .setAt(0x41A, 22, new IndexedTable("TILES_TILE")
                                .setAt(0x115, 23, null)
                                .setAt(0x115, 24, null)
                                .setAt(0x119, 25, null)
                        )
                )
                .setAt(0x21C, 33, null)
                .setAt(0x218, 34, ProtoMessage.DEFAULT_FLAG);

        // Entry 1 points at answerRequestDescriptor; the REQUEST_BODY group at 2 holds 3 to 10,
        // with 4 pointing at baseDescriptor and 9 and 10 carrying Long 0.
        requestBodyDescriptor
                .setAt(0x11B, 1, answerRequestDescriptor)
                .setAt(0x21A, 2, new IndexedTable("REQUEST_BODY")
                        .setAt(0x11C, 3, null)
                        .setAt(0x11B, 4, baseDescriptor)
                        .setAt(0x115, 5, null)
                        .setAt(0x11C, 6, null)
                        .setAt(0x11C, 7, null)
                        .setAt(0x11C, 8, null)
                        .setAt(0x215, 9, new Long(0L))
                        .setAt(0x215, 10, new Long(0L))
                );

        // Entry 1 carries DEFAULT_FLAG, 2 points at questionDescriptor, and the RESPONSE_BODY
        // group at 3 holds 4.
        responseBodyDescriptor
                .setAt(0x218, 1, ProtoMessage.DEFAULT_FLAG)
                .setAt(0x21B, 2, questionDescriptor)
                .setAt(0x21A, 3, new IndexedTable("RESPONSE_BODY")
                        .setAt(0x115, 4, null)
                );

        // Holds only the PANORAMA_VISITED group at 1, which holds 2 and 3, with 3 pointing at
        // baseDescriptor.
        panoramaDescriptor
                .setAt(0x41A, 1, new IndexedTable("PANORAMA_VISITED")
                        .setAt(0x11C, 2, null)
                        .setAt(0x11B, 3, baseDescriptor)
                );

        // Same single entry as idOnlyDescriptor but a separate table; photoDescriptor 1 is the
        // only place that names it.
        photoIdDescriptor
                .setAt(0x115, 1, null);

        // Entry 1 points at photoIdDescriptor and 3 at listDescriptor; named by cameraDescriptor
        // 2.
        photoDescriptor
                .setAt(0x11B, 1, photoIdDescriptor)
                .setAt(0x41C, 2, null)
                .setAt(0x21B, 3, listDescriptor);

        // Entry 1 points at polylineDescriptor and 3 at headerDescriptor; 2 carries Long 1 and 4
        // ALTERNATE_FLAG.
        photoListDescriptor
                .setAt(0x11B, 1, polylineDescriptor)
                .setAt(0x215, 2, new Long(1L))
                .setAt(0x21B, 3, headerDescriptor)
                .setAt(0x218, 4, ProtoMessage.ALTERNATE_FLAG);

        // Entry 2 points at photoDescriptor, which is filled just above.
        cameraDescriptor
                .setAt(0x115, 1, null)
                .setAt(0x41B, 2, photoDescriptor);
    }

    /*
     * Descriptors the callers name that the block above does not hold, worked out from the fields
     * the callers set and read. Like the ones above, they are all created before any is filled.
     */

    /** Recent places (RecentList): a group per place with the encoded point (2) and flags (3). */
    public static final IndexedTable recentListDescriptor = new IndexedTable();
    /** Network location request (SearchSerializer.write), entry 2 of ItemTypeRegistry.typeTable. */
    public static final IndexedTable locationRequestDescriptor = new IndexedTable();
    /** Network location reply, entry 2 of ItemTypeRegistry.typeTableAlt: 3 is the platform key. */
    public static final IndexedTable locationReplyDescriptor = new IndexedTable();
    /**
     * Declared after the first static block, so these initializers run once it has finished; that
     * block cannot name any table from here down, while the next block can use every table from
     * both groups.
     */
    public static final IndexedTable locationHeaderDescriptor = new IndexedTable();
    public static final IndexedTable locationOptionsDescriptor = new IndexedTable();
    public static final IndexedTable locationDetailsDescriptor = new IndexedTable();
    public static final IndexedTable locationStatusDescriptor = new IndexedTable();
    /** ClientInfo.buildHeader / buildDetails and the name, version and level inside the details. */
    public static final IndexedTable clientHeaderDescriptor = new IndexedTable();
    public static final IndexedTable clientDetailsDescriptor = new IndexedTable();
    public static final IndexedTable clientVersionDescriptor = new IndexedTable();
    /** VersionInfo.toCompactRecord / toFullRecord and the version numbers inside the full record. */
    public static final IndexedTable cellRecordDescriptor = new IndexedTable();
    public static final IndexedTable cellHistoryDescriptor = new IndexedTable();
    public static final IndexedTable cellVersionDescriptor = new IndexedTable();

    static {
        // RECENT_PLACE reuses timeOffsetDescriptor and vectorDescriptor, which the first block has
        // already filled by the time this chain runs.
        recentListDescriptor
                .setAt(0x41A, 1, new IndexedTable("RECENT_PLACE")
                        .setAt(0x215, 2, null)
                        .setAt(0x215, 3, null)
                        // The place itself (type and name, then name, point and address), so
                        // typed places keep their text.
                        .setAt(0x21B, 4, timeOffsetDescriptor)
                        .setAt(0x21B, 5, vectorDescriptor)
                );

        // Top of a tree three levels deep: 1 leads to the header (cell record at 6, client header
        // at 7), and 4 leads to the details, whose 1, 2 and 3 lead to cell history (then cell
        // version), client details (then client version) and status (then baseDescriptor). Number
        // 3 is unused at this level.
        locationRequestDescriptor
                .setAt(0x21B, 1, locationHeaderDescriptor)
                .setAt(0x41B, 2, locationOptionsDescriptor)
                .setAt(0x41B, 4, locationDetailsDescriptor);

        locationReplyDescriptor
                .setAt(0x21C, 3, null);

        // 6 and 7 are the cell and client headers.
        locationHeaderDescriptor
                .setAt(0x21C, 3, null)
                .setAt(0x21B, 6, cellRecordDescriptor)
                .setAt(0x21B, 7, clientHeaderDescriptor);

        // Report kind, state and label (kind 2 only), mode.
        locationOptionsDescriptor
                .setAt(0x215, 3, null)
                .setAt(0x215, 4, null)
                .setAt(0x21C, 5, null)
                .setAt(0x215, 6, null);

        locationDetailsDescriptor
                .setAt(0x21B, 1, cellHistoryDescriptor)
                .setAt(0x21B, 2, clientDetailsDescriptor)
                .setAt(0x21B, 3, locationStatusDescriptor);

        // 1 is the position (latitude and longitude in micro-degrees times 10), 8 is 1 when no
        // source is attached.
        locationStatusDescriptor
                .setAt(0x21B, 1, baseDescriptor)
                .setAt(0x21C, 2, null)
                .setAt(0x215, 3, null)
                .setAt(0x213, 6, null)
                .setAt(0x215, 8, null)
                .setAt(0x215, 12, null)
                .setAt(0x215, 13, null);

        // Token, locale and kind.
        clientHeaderDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x215, 3, null);

        // Start time in milliseconds, then name, version and level.
        clientDetailsDescriptor
                .setAt(0x213, 1, null)
                .setAt(0x21B, 2, clientVersionDescriptor);

        // Numbers 1, 2 and 4, with 3 unused.
        clientVersionDescriptor
                .setAt(0x21C, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x215, 4, null);

        // Slot, label, channel and kind.
        cellRecordDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x21C, 2, null)
                .setAt(0x215, 4, null)
                .setAt(0x215, 5, null);

        // Version numbers, then a timestamp.
        cellHistoryDescriptor
                .setAt(0x21B, 1, cellVersionDescriptor)
                .setAt(0x213, 2, null);

        // Minor, major, build, patch and flags.
        cellVersionDescriptor
                .setAt(0x215, 1, null)
                .setAt(0x215, 2, null)
                .setAt(0x215, 3, null)
                .setAt(0x215, 4, null)
                .setAt(0x215, 5, null);
    }
}
