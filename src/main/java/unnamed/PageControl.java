/*
 * Declares enabling, command availability, cursor creation, refresh, change notification and
 * flushing for an implementing control.
 */
package unnamed;

import java.io.IOException;

public interface PageControl {
	void setEnabledState(boolean enabled);

	boolean isAvailable(int command);

	Tile createCursor(TileKey context);

	int getCursorPosition();

	void refresh();

	void notifyChanged();

	void flush() throws IOException;
}
