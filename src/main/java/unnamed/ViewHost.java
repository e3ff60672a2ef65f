package unnamed;

/**
 * Map view state: bounds, first and last entities, and level lookups.
 */
public interface ViewHost {
	GeoPoint[] bounds();
	
	TaggedWriter writer();
	
	LocationEntity getFirst();
	
	LocationEntity getLast();
	
	void setLast(final LocationEntity locationEntity);
	
	void setFirst(final LocationEntity locationEntity);
	
	int levelFor(final int n);
	
	ZoomLevel zoomFor(final NetworkSender locationSource);
}
