package unnamed;

import java.util.Hashtable;

/**
 * Provides a named registry.
 */
public final class NamedRegistry {
	/**
	 * The registry.
	 */
	public static Hashtable registry = new Hashtable();
	
	/**
	 * Looks up an entry by name.
	 */
	public static NamedRegistry lookup(String name) {
		// Unknown names return null.
		return (NamedRegistry) registry.get(name);
	}

}
