package unnamed;

/**
 * Receives the error of a request (its code, and whether it is permanent) and finished requests.
 */
public interface Callback {
	public void onItemToggled(int code, boolean permanent);

	public void onItemSelected(Persistable data);
}
