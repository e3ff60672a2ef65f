package unnamed;

/**
 * Receives item check changes and selections.
 */
public interface Callback {
	public void onItemToggled(int index, boolean checked);

	public void onItemSelected(Persistable data);
}
