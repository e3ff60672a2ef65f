package unnamed;

/**
 * Map view state: bounds, first and last entities, and level lookups.
 */
public interface ViewHost {
	GeoPoint[] bounds();
	
	ProtoMessage writer();
	
	LocationEntity getFirst();
	
	LocationEntity getLast();
	
	void setLast(final LocationEntity locationEntity);
	
	void setFirst(final LocationEntity locationEntity);
	
	int levelFor(final int step);
	
	ZoomLevel zoomFor(final NetworkSender view);

	// Route end points and message, and the step areas the step list zooms to.
	GeoPoint getOrigin();

	GeoPoint getDestination();

	ProtoMessage getRouteMessage();

	Area getArea(NetworkSender view);

	String getContent();

	int getStyleIndex(int step);
}
