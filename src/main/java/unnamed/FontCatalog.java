package unnamed;

import java.util.Hashtable;

/**
 * Font styles used by the user interface.
 */
public final class FontCatalog
{
	/**
	 * Maps selected badges to the rank logged by logFontWarning; badges not in the table log
	 * nothing.
	 */
	private static final Hashtable fontRanks;
	
	public static final Badge regularFont = Badge.create( AppContext.getString(22), Badge.tierThree, 10 );
	public static final Badge boldFont = Badge.create( AppContext.getString(36), Badge.tierThree, 10 );

	public static final Badge italicFont = Badge.create( AppContext.getString(368), Badge.tierFour, 5 );
	
	public static final Badge headerFont = Badge.create( AppContext.getString(485), Badge.tierEight, 5 );

	public static final Badge captionFont = Badge.create( AppContext.getString(505), Badge.tierFour, 5 );

	/**
	 * The title badge uses a different tier on touch devices.
	 */
	public static final Badge titleFont = Badge.create( AppContext.getString(237), !AppContext.isTouchDevice() ? Badge.tierFour : Badge.tierTwo, 10 );

	public static final Badge subtitleFont = Badge.create( AppContext.getString(13), Badge.tierTwo, 15 );

	public static final Badge labelFont = Badge.create( AppContext.getString(260), Badge.tierTwo, 15 );

	public static final Badge footerFont = Badge.create( AppContext.getString(270), Badge.tierFour, 5 );
	
	public static final Badge hintFont = Badge.create( AppContext.getString(1), Badge.tierFour, 5 );

	public static final Badge errorFont = Badge.create( AppContext.getString(50), Badge.tierSeven, 7 );
	public static final Badge noteFont = Badge.create( AppContext.getString(181), Badge.tierFour, 5 );
	
	public static final Badge urlFont = Badge.create( AppContext.getString(83), Badge.tierEight, 7 );

	public static final Badge linkFont = Badge.create( AppContext.getString(169), Badge.tierEight, 5 );
	
	public static final Badge tagFont = Badge.create( AppContext.getString(191), Badge.tierEight, 5 );

	public static final Badge codeFont = Badge.create( AppContext.getString(436), Badge.tierEight, 7 );
	
	public static final Badge ruleFont = Badge.create( AppContext.getString(363), Badge.tierEight, 1 );
	public static final Badge dividerFont = Badge.create( AppContext.getString(362), Badge.tierEight, 1 );
	
	// Names other screens use for the same commands: select (the forms' right soft key, the
	// only use of the "Select" command), back, and the alternate key's full-screen and list
	// toggles.
	public static final Badge font = urlFont;
	public static final Badge BACK_BADGE = subtitleFont;
	public static final Badge FULL_BADGE = linkFont;
	public static final Badge COMPACT_BADGE = dividerFont;

	static {
		// Filled in the static block because the badges it keys on must be created first, in the
		// field initializers above.
		fontRanks = new Hashtable();

		fontRanks.put( linkFont, new Integer( 1 ) );
		fontRanks.put( codeFont, new Integer( 2 ) );
		fontRanks.put( ruleFont, new Integer( 3 ) );
		fontRanks.put( dividerFont, new Integer( 4 ) );
	}
	
	/**
	 * Logs an event when one of the tracked fonts is passed.
	 */
	public static void logFontWarning(Badge font) {
		if (font != null) {
			final Object rank = fontRanks.get(font);
			
			if (rank != null) {
				EventLog.appendEvent((short) 16,
						"s",
						EventLog.joinPipe(new String[] {
							"a=s",
							"i=" + rank
						}));
			}
		}
	}
}
