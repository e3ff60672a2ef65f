/*
 * Exception whose message records a parser position and an optional cause; printing its trace
 * shows the message and then the cause's trace in place of its own.
 */
package unnamed;

public final class NestedException extends Exception
{
	public Throwable cause;
	
	public final void printStackTrace()
	{
		if ( cause != null )
		{
			synchronized ( System.err )
			{
				System.err.println( super.getMessage() + "; nested exception is:" );
				cause.printStackTrace();
			}
		}
		else
		{
			super.printStackTrace();
		}
	}
	
	public NestedException( final String message, final Listener parser, final Throwable cause )
	{
		// A null message is left out rather than printed; e.g. message "bad tag" at position 7
		// with no cause gives "bad tag (position:7) ".
		super( ( message == null ? "" : ( message + " " ) ) + "(position:" + parser.getPosition() + ") " + ( cause == null ? "" : ( "caused by: " + cause ) ) );
		this.cause = cause;
	}
}
