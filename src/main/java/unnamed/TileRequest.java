package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Request for a set of tiles, kept in order of priority.
 */
public final class TileRequest extends Persistable2
{
	/**
	 * Tiles and priorities are parallel vectors: index i of each describes the same entry, sorted
	 * by ascending priority.
	 */
	private final NetworkSender sender;
	private Vector tiles;
	private Vector priorities;
	
	private boolean closed;
	public boolean enabled;
	
	public final boolean isCacheable()
	{
		return true;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}
	
	public TileRequest( final NetworkSender networkSender )
	{
		super( NetworkSender.getTileRequestType( networkSender ) );
		
		this.sender = networkSender;
		tiles = new Vector();
		priorities = new Vector();
		enabled = true;
		closed = false;
	}
	
	public final void cancelRequest( final int id )
	{
		sender.cancel( id );
	}
	
	/**
	 * Stores the data of the tile at the given position.
	 * 
	 * @return true if the tile at that position has a different key
	 */
	public final boolean storeTile( final int index, final TileKey key, final byte[] data )
	{
		// The index is a position in tiles; elementAt throws if it is out of range.
		final Tile tile = (Tile)tiles.elementAt( index );
		
		if ( tile != null )
		{
			// A different key means the slot now holds another tile; the data is not stored and
			// true is returned.
			if ( !tile.key.equals( key ) ) {
				return true;
			}
			
			tile.setData( data );
			tile.remaining -= data.length;
			
			if ( NetworkSender.getListener( sender ) != null )
			{
				NetworkSender.getListener( sender ).onTileStored();
			}
		}
		
		return false;
	}
	
	public final boolean readFrom( final DataInput in ) throws IOException
	{
		super.readFrom( in );
		
		// Returns true only when the request has no tiles.
		if ( tiles.size() == 0 ) {
			return true;
		}
		
		return false;
	}
	
	public static int sumRange( final int[] a, int i, final int len )
	{
		int total = 0;
		
		// Sums a[i] to a[i+len-1]; the caller must keep that range within the array.
		for ( int end = i + len; i < end; total += a[ i++ ] );
		
		return total;
	}
	
	public static void fillRange( final int[] a, final int val, int i, final int len )
	{
		for ( int end = i + len; i < end; a[ i++ ] = val );
	}
	
	/**
	 * Determines the position of the first occurrence of the specified object
	 * in the array. Returns -1 if the object is not found.
	 * 
	 * @return A non-negative value that is the index of the first instance of
	 *         the object within the array; otherwise, -1 if the object is
	 *         missing from the array
	 */
	public static int indexOfObject(final Object[] array, final Object obj) {
		int i = 0;
		for (i = 0; i < array.length; ++i) {
			final Object temp = array[i];
			
			if (obj == null ? temp == null : obj.equals(temp)) {
				return i;
			}
		}
		
		// Not found
		return -1;
	}
	
	/**
	 * Adds a tile unless it is already present, keeping the tiles
	 * ordered by priority.
	 */
	public final synchronized void addTile( final Tile entry, final int priority )
	{
		if ( closed ) {
			throw new RuntimeException( "Adding tiles to closed request!" );
		}
		
		// A duplicate is found with equals, so an equal tile is not added twice.
		if ( tiles.indexOf( entry ) != -1 ) {
			return;
		}

		int i;
		
		// Insert entry with ascending priority
		for ( i = tiles.size(); i > 0; --i )
		{
			if ( priority >= ( (Integer)priorities.elementAt( i - 1 ) ).intValue() )
			{
				tiles.insertElementAt( entry, i );
				priorities.insertElementAt( new Integer( priority ), i );
				break;
			}
		}

		if ( i == 0 )
		{
			tiles.insertElementAt( entry, 0 );
			priorities.insertElementAt( new Integer( priority ), 0 );
		}
	}
	
	/**
	 * Closes the request and writes the keys of its tiles.
	 */
	public final void writeTo( final DataOutput out ) throws IOException
	{
		synchronized ( this )
		{
			// Once closed, addTile throws; priorities is then dropped, so adding is no longer
			// possible.
			closed = true;
		}
		
		priorities = null;
		
		final TileKey[] tileKeys = new TileKey[ tiles.size() ];
		
		for ( int i = 0; i < tiles.size(); ++i )
		{
			tileKeys[ i ] = ( (Tile)tiles.elementAt( i ) ).key;
		}

		writeTo( tileKeys, out );
	}
	
	/**
	 * Drops the first i tiles, shifting the rest down to index 0, and clears the sender's tile
	 * cache. The priorities vector is not shortened.
	 */
	public final void discardBefore(int i) {
		final Vector updated = new Vector();
		final Vector old = tiles;
		
		synchronized(this) {
			for ( int index = i; index < old.size(); ++index )
			{
				updated.insertElementAt( old.elementAt( index ), index - i );
			}
			
			tiles = updated;
		}
		
		NetworkSender.getTileCache( sender ).clear();
	}
}
