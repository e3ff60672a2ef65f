/*
 * Item drawn as one line of its color, horizontal or vertical, inset at each end by the thickness.
 * Across, it prefers twice the thickness; along, it prefers unlimited space when a layout flag is
 * set, else zero.
 */
package unnamed;

public final class ScrollThumb extends Item
{	
	private final boolean horizontal;
	private final int color;
	private final int thickness;
	
		
	private int getScaledInset() {
		return ( thickness * 2 );
	}
	
	public final int getPreferredHeight()
	{
		return ( horizontal ? getScaledInset() : getFlexibleSize() );
	}
	
	public final void setBoundedSize( final int w, final int h )
	{
		// Clamps the offered size to the preferred size, so a flagged axis takes all the space
		// offered and an unflagged length gets zero.
		setSize( Math.min( w, getPreferredWidth() ), Math.min( h, getPreferredHeight() ) );
	}
	
	private int getFlexibleSize()
	{
		// Horizontal thumbs test flag 256, vertical ones flag 512.
		if ( hasLayout( 512 >> ( horizontal ? 1 : 0 ) ) ) {
			return Integer.MAX_VALUE;
		}
		
		return 0;
	}
	
	public final int getPreferredWidth()
	{
		return ( horizontal ? getFlexibleSize() : getScaledInset() );
	}
	
	public final void paint( final Canvas2 g, final int x, final int y )
	{
		g.setColor( color );
				
		int x1, y1, x2, y2;
		
		if (horizontal) {
			y1 = y + (height / 2);
			x1 = x + thickness;
			x2 = x1;
			y2 = y1;
			
			// E.g. at x 0 with width 100 and thickness 3, the line runs from x 3 to x 97 at half
			// the height.
			x2 = x + (width - thickness);
			
		}
		// Default to vertical
		else {
			y1 = y + thickness;
			x1 = x + (width / 2);
			x2 = x1;
			y2 = y1;
			
			y2 = y + (height - thickness);
		}
		
		g.drawLine( x1, y1, x2, y2 );
	}
	
	
	public ScrollThumb( final int x, final int y, final int length, final boolean horizontal, final int color, final int thickness ) {
		this.horizontal = horizontal;
		this.color = color;
		this.thickness = thickness;
		
		if ( horizontal ) {
			setBounds( x, y, length, thickness * 2 );
		}
		else {
			setBounds( x, y, thickness * 2, length );
		}
	}
	
	public ScrollThumb( final boolean horizontal, final int color, final int thickness ) {
		this.horizontal = horizontal;
		this.color = color;
		this.thickness = thickness;
	}

	private boolean hasLayout( int flag )
	{
		return hasFlag( flag );
	}
}
