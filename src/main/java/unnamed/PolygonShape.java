/*
 * Holds one polygon ring with optional holes and its vertex centroid, and converts it to and from
 * two formats: a tagged record whose fields 8, 9, 10, 11 and 12 carry step, state, outer points,
 * index and each hole, and a binary stream read in a fixed order. A static even-odd test checks
 * whether a point, projected to pixels at a zoom level, lies inside a packed polygon.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class PolygonShape extends SearchSerializer {
	private final int index;
	private final ItemList[][] holes;
	private final ItemList centroid;

	public final ItemList[][] getHoles() {
		return holes;
	}
	
	public final ItemList getCentroid() {
		return centroid;
	}

	public final int getIndex() {
		return index;
	}
	
	public final int getDimension() {
		return 3;
	}
	
	public final boolean hasIndex() {
		return index != -1;
	}

	private PolygonShape(ItemList[] points, int state, int step, int index, ItemList[][] holes) {
		super(points, state, step);
		this.index = index;
		long x;
		long y = x = 0L;
		this.holes = holes;
		ItemList[] vertices = this.points;
		int count = vertices.length - 1;

		// centroid from all points but the last
		for(int i = 0; i < count; ++i) {
			x += (long) vertices[i].x;
			y += (long) vertices[i].y;
		}

		// The sums are kept in longs before dividing, and the division truncates; points (0,0),
		// (3,0), (0,3) and a closing (0,0) give a centroid of (1,1).
		x /= (long) count;
		y /= (long) count;
		centroid = new ItemList((int) x, (int) y);
	}

	public final ProtoMessage toRecord() throws IOException {
		ProtoMessage record = new ProtoMessage(null);
		record.setInt(9, state);
		record.setInt(8, step);
		record.setInt(11, index);
		record.setBytes(10, pointsToBytes(points));
		if(holes != null) {
			for(int i = 0; i < holes.length; ++i) {
				record.addBytes(12, pointsToBytes(holes[i]));
			}
		}

		return record;
	}
	
	public static PolygonShape fromRecord(ProtoMessage record) {
		int key = record.getInt(9);
		int step = record.getInt(8);
		int index = record.getInt(11);
		int id = index;
		// A key of -1 means no separate state, so the index is passed as the state instead.
		if(key != -1) {
			id = key;
		}

		ItemList[] points = bytesToPoints(record.getBytes(10));
		ItemList[][] holes = null;
		int count = record.getCount(12);
		if(count > 0) {
			holes = new ItemList[count][];

			for(int i = 0; i < count; ++i) {
				byte[] bytes = record.getRepeated(12, i);
				holes[i] = bytesToPoints(bytes);
			}
		}

		return new PolygonShape(points, id, step, index, holes);
	}
	
	public static PolygonShape readFrom(DataInput input) throws IOException {
		// Stream order is an int key, one signed byte for step, an int index, the outer point
		// array, a short hole count, then that many point arrays.
		int key = input.readInt();
		int step = input.readByte();
		int index = input.readInt();
		int id = index;
		if(key != -1) {
			id = key;
		}

		ItemList[] points = readPointArray(input);
		ItemList[][] holes = null;
		int count = input.readShort();
		if(count > 0) {
			holes = new ItemList[count][];

			for(int i = 0; i < count; ++i) {
				ItemList[] hole = readPointArray(input);
				holes[i] = hole;
			}
		}

		return new PolygonShape(points, id, step, index, holes);
	}
	
	/**
	 * Casts a ray to the right of the point and flips the result at each crossed edge between
	 * consecutive entries; horizontal edges fail the y test and are skipped. A square (0,0),
	 * (10,0), (10,10), (0,10), (0,0) with point (5,5) crosses only the right edge, so the point is
	 * inside.
	 */
	public static boolean isInsidePolygon(long[] polygon, ItemList point, ZoomLevel zoom) {
		boolean inside = false;
		if(polygon != null) {
			int x = point.getPixelX(zoom);
			int j = 1;
			int y = point.getPixelY(zoom);

			for(int i = 0; i < polygon.length - 1; ++j) {
				int xi = xOf(polygon[i]);
				int yi = SearchSerializer.yOf(polygon[i]);
				int xj = SearchSerializer.xOf(polygon[j]);
				int yj = SearchSerializer.yOf(polygon[j]);
				if((yi <= y && y < yj || yj <= y && y < yi) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
					inside = !inside;
				}

				++i;
			}
		}

		return inside;
	}
}
