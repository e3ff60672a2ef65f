package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class PolygonShape extends SearchSerializer {
	private final int index;
	private final Bounds[][] holes;
	private final Bounds centroid;

	public final Bounds[][] getHoles() {
		return holes;
	}
	
	public final Bounds getCentroid() {
		return centroid;
	}

	public final int getIndex() {
		return index;
	}
	
	public final int getDimension() {
		return 3;
	}
	
	public final boolean hasIndex() {
		return index == -1 ? false : true;
	}

	private PolygonShape(Bounds[] points, int bpkg, int tpkg, int index, Bounds[][] holes) {
		super(points, bpkg, tpkg);
		this.index = index;
		// Sums are kept in long so adding many int coordinates cannot overflow.
		long x;
		long y = x = 0L;
		this.holes = holes;
		Bounds[] vertices = this.points;
		int count = vertices.length - 1;

		// centroid from all points but the last
		for(int i = 0; i < count; ++i) {
			x += (long) vertices[i].x;
			y += (long) vertices[i].y;
		}

		x /= (long) count;
		y /= (long) count;
		centroid = new Bounds((int) x, (int) y);
	}

	public final ProtoMessage toRecord() throws IOException {
		ProtoMessage record = new ProtoMessage(null);
		record.setInt(9, label);
		record.setInt(8, description);
		record.setInt(11, index);
		record.setBytes(10, boundsToRecord(points));
		if(holes != null) {
			for(int i = 0; i < holes.length; ++i) {
				record.addBytes(12, boundsToRecord(holes[i]));
			}
		}

		return record;
	}
	
	/**
	 * A key of -1 means no key was stored, and the index is used as the id instead.
	 */
	public static PolygonShape fromRecord(ProtoMessage record) {
		int key = record.getInt(9);
		int name = record.getInt(8);
		int index = record.getInt(11);
		int id = index;
		if(key != -1) {
			id = key;
		}

		Bounds[] points = boundsFromRecord(record.getBytes(10));
		Bounds[][] holes = (Bounds[][]) null;
		int count = record.getCount(12);
		if(count > 0) {
			holes = new Bounds[count][];

			for(int i = 0; i < count; ++i) {
				byte[] bytes = record.getRepeated(12, i);
				holes[i] = boundsFromRecord(bytes);
			}
		}

		return new PolygonShape(points, id, name, index, holes);
	}
	
	public static PolygonShape read(DataInput input) throws IOException {
		int key = input.readInt();
		int label = input.readByte();
		int index = input.readInt();
		int id = index;
		if(key != -1) {
			id = key;
		}

		Bounds[] point = readBounds(input);
		Bounds[][] holes = (Bounds[][]) null;
		// A hole count of zero or less leaves holes null, never an empty array.
		int count = input.readShort();
		if(count > 0) {
			holes = new Bounds[count][];

			for(int i = 0; i < count; ++i) {
				Bounds[] hole = readBounds(input);
				holes[i] = hole;
			}
		}

		return new PolygonShape(point, id, label, index, holes);
	}
	
	/**
	 * Even-odd ray test: each polygon edge crossing the horizontal line through the point to its
	 * right flips the result.
	 */
	public static boolean isInsidePolygon(long[] polygon, Bounds point, ZoomLevel zoom) {
		boolean inside = false;
		if(polygon != null) {
			int x = point.toPixelX(zoom);
			int j = 1;
			int y = point.toPixelY(zoom);

			// j always stays one ahead of i, so each pass tests the edge from point i to point
			// i+1; the closing edge comes from the repeated last point.
			for(int i = 0; i < polygon.length - 1; ++j) {
				int xi = xOf(polygon[i]);
				int yi = SearchSerializer.yOf(polygon[i]);
				int xj = SearchSerializer.xOf(polygon[j]);
				int yj = SearchSerializer.yOf(polygon[j]);
				// The half-open y test skips horizontal edges, so the division never sees yj equal
				// to yi.
				if((yi <= y && y < yj || yj <= y && y < yi) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
					inside = !inside;
				}

				++i;
			}
		}

		return inside;
	}
}
