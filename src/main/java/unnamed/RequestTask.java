package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A request task with a numerical ID and a listener 
 * that receives the result under that ID. */
public class RequestTask implements Runnable, Persistable {
	
	/**
	 * Set only by the private constructor. write needs it to be non-null.
	 */
	private ProtoMessage payload;
	private AppContext context;
	/** ID of a task that has no listener. */
	public static int unassignedId = -1;
	/** The same marker under the name Element uses. */
	public static final int nextId = -1;
	/** Text label of the task. */
	public String label;
	/** Numerical ID of the task. */
	public int id;
	public Codec listener;
	
	public RequestTask() {
		this.label = "";
		this.id = unassignedId;
	}
	
	public boolean isDirty() {return false;}
	
	public int getVersion() {return 45;}
	
	/**
	 * Writes the payload length as an int, then the payload bytes.
	 */
	public void write(final DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.payload.size());
		this.payload.writeTo((OutputStream)dataOutput);
	}
	
	public boolean read(final DataInput dataInput) {
		ProtoReader.parse(ProtoTypes.blankDescriptor, dataInput);
		return true;
	}
	
	/**
	 * Resets the task's ID and listener.
	 */
	public final void reset() {
		this.id = unassignedId;
		this.listener = null;
	}
	
	/** Sets the task's ID and listener. */
	public final void setListener(final int id, final Codec listener) {
		this.id = id;
		this.listener = listener;
	}
	
	/** Sets the hotkey slot and the hotkey list that holds the task. */
	public final void setSlot(int slot, Codec hotkeys) {
		this.setListener(slot, hotkeys);
	}
	
	/** The slot as text, as used in "hotkey:" links. */
	public String getName() {
		return String.valueOf(this.id);
	}
	
	/** Text of the hotkey row: the status text. */
	public String getHotkeyText() {
		return this.getStatusText();
	}
	
	public boolean isReadOnly() {
		return false;
	}
	
	/**
	 * Builds a request whose field 1 is a child holding the text (field 2) and the encoded point
	 * (field 3).
	 */
	private RequestTask(final String s, final GeoPoint point) {
		this.payload = new ProtoMessage(ProtoTypes.panoramaDescriptor);
		final ProtoMessage child = this.payload.createChild(1);
		this.payload.set(1, child);
		child.set(2, s);
		child.set(3, point.encode());
	}
	
	public RequestTask(final AppContext context) {
		this.context = context;
	}
	
	public void setLabel(final String label) {
		this.label = label;
	}
	
	public static void enqueue(final String s, final GeoPoint point) {
		NetworkSender.getInstance().send(new RequestTask(s, point));
	}
	
	/** Passes the result to the listener under this task's ID. */
	public final void onDone(final RequestTask result) {
		// Copies the listener and ID before releaseRequest, so the callback still gets the
		// original pair even if releasing clears them. The callback runs only when isReady is
		// true, which this class's own isReady never is.
		if (this.isReady()) {
			final Codec listener = this.listener;
			final int id = this.id;
			this.listener.releaseRequest(this.id);
			listener.onRequestDone(result, id);
		}
	}
	
	public boolean isReady() {
		return false;
	}
	
	public String getStatusText() {
		return this.isReady() ? AppContext.getString(84) : AppContext.getString(344);
	}
	
	/** Returns the label, or "" if none is set. */
	public String getLabel() {
		return (this.label == null) ? "" : this.label;
	}
	
	/**
	 * Returns the kind of the task as a string:
	 * - "p" for ProtoReader;
	 * - "dd" for Directions;
	 * - "dt" for TextElement;
	 * - "dw" for RecordWriter;
	 * and "" otherwise.
	 */
	public final String getTypeName() {
		// The instanceof checks are tested in this order, so a type that matches several gets the
		// first code.
		if (!(this instanceof ProtoReader)) {
			if (!(this instanceof Directions)) {
				if (!(this instanceof TextElement)) {
					if (this instanceof RecordWriter) {
						return "dw";
					}
					return "";
				}
				return "dt";
			}
			else {
				return "dd";
			}
		}
		else {
			return "p";
		}
	}
	
	/** Waits up to 30 seconds, then notifies the context. */
	public void run() {
		try {
			synchronized (this) {
				// The wait can end early through notify. onTimeout runs on any wake-up, but not on
				// interrupt.
				this.wait(30000L);
				this.context.onTimeout();
			}
		}
		catch (InterruptedException ex) {}
		catch (IOException ex) {}
	}
	
}
