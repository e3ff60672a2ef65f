/*
 * Element that writes itself as a length-prefixed message built with code 0x02.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordWriter extends Element
{
	public RecordWriter( final IconCache request )
	{
		super( request );
	}
	
	public RecordWriter( final RecordSource source )
	{
		super( source, null );
	}
	
	public final void write( final DataOutput out ) throws IOException
	{
		final ProtoMessage message = toMessage( 0x02 );
		
		out.writeInt( message.getLength() );
		// The DataOutput passed in must also be an OutputStream, or this cast throws
		// ClassCastException.
		message.writeTo( (OutputStream)out );
	}
	
	public final int getType()
	{
		return 1;
	}
	
	public final int getRouteType()
	{
		return 0;
	}
}
