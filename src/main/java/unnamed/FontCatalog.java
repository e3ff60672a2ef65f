package unnamed;

import java.util.Hashtable;

/**
 * Soft-key commands used by the user interface, each a label and its command type and priority.
 */
public final class FontCatalog
{
	/**
	 * Maps selected badges to the rank logged by logCommand; badges not in the table log
	 * nothing.
	 */
	private static final Hashtable commandRanks;
	
	public static final Badge cancelCommand = Badge.create( AppContext.getString(22), Badge.cancelType, 10 );
	public static final Badge backCancelCommand = Badge.create( AppContext.getString(36), Badge.cancelType, 10 );

	public static final Badge openCommand = Badge.create( AppContext.getString(368), Badge.okType, 5 );
	
	public static final Badge viewCommand = Badge.create( AppContext.getString(485), Badge.itemType, 5 );

	public static final Badge chooseCommand = Badge.create( AppContext.getString(505), Badge.okType, 5 );

	/**
	 * The Menu command uses a different command type on touch devices.
	 */
	public static final Badge menuCommand = Badge.create( AppContext.getString(237), !AppContext.isTouchDevice() ? Badge.okType : Badge.backType, 10 );

	public static final Badge backCommand = Badge.create( AppContext.getString(13), Badge.backType, 15 );

	public static final Badge doneCommand = Badge.create( AppContext.getString(260), Badge.backType, 15 );

	public static final Badge okCommand = Badge.create( AppContext.getString(270), Badge.okType, 5 );
	
	public static final Badge acceptCommand = Badge.create( AppContext.getString(1), Badge.okType, 5 );

	public static final Badge declineCommand = Badge.create( AppContext.getString(50), Badge.exitType, 7 );
	public static final Badge nextCommand = Badge.create( AppContext.getString(181), Badge.okType, 5 );
	
	public static final Badge selectCommand = Badge.create( AppContext.getString(83), Badge.itemType, 7 );

	public static final Badge fullScreenCommand = Badge.create( AppContext.getString(169), Badge.itemType, 5 );
	
	public static final Badge moreCommand = Badge.create( AppContext.getString(191), Badge.itemType, 5 );

	public static final Badge actionsCommand = Badge.create( AppContext.getString(436), Badge.itemType, 7 );
	
	public static final Badge mapCommand = Badge.create( AppContext.getString(363), Badge.itemType, 1 );
	public static final Badge listCommand = Badge.create( AppContext.getString(362), Badge.itemType, 1 );
	
	// Names other screens use for the same commands: select (the forms' right soft key, the
	// only use of the "Select" command), back, and the alternate key's full-screen and list
	// toggles.
	public static final Badge SELECT_BADGE = selectCommand;
	public static final Badge BACK_BADGE = backCommand;
	public static final Badge FULL_BADGE = fullScreenCommand;
	public static final Badge COMPACT_BADGE = listCommand;

	static {
		// Filled in the static block because the badges it keys on must be created first, in the
		// field initializers above.
		commandRanks = new Hashtable();

		commandRanks.put( fullScreenCommand, new Integer( 1 ) );
		commandRanks.put( actionsCommand, new Integer( 2 ) );
		commandRanks.put( mapCommand, new Integer( 3 ) );
		commandRanks.put( listCommand, new Integer( 4 ) );
	}
	
	/**
	 * Logs an event when one of the tracked commands is passed.
	 */
	public static void logCommand(Badge command) {
		if (command != null) {
			final Object rank = commandRanks.get(command);
			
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
