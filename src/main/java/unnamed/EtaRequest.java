package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Asks the server to refresh the arrival time of the active route: a silent directions refresh
 * (status 1) for the area in the parameters.
 */
public final class EtaRequest implements Persistable {
    private final ErrorMessages messages;

    public EtaRequest(ErrorMessages messages) {
        this.messages = messages;
    }

    public final void send() {
        NetworkSender.getInstance().send(this);
    }

    /**
     * Length-prefixed request: field 7 status 1, field 9 the viewport centred on the area.
     */
    public void write(DataOutput output) throws IOException {
        ProtoMessage request = new ProtoMessage(ProtoTypes.overlayDescriptor);
        request.setInt(7, 1);
        ItemList bounds = messages.params.bounds;
        // Without bounds the request carries no viewport, only status 1.
        if (bounds != null) {
            ProtoMessage center = new ProtoMessage(ProtoTypes.polygonBaseDescriptor);
            center.setInt(1, bounds.latitude);
            center.setInt(2, bounds.longitude);
            ProtoMessage view = new ProtoMessage(null);
            view.setMessage(1, center);
            request.setMessage(9, view);
        }
        // The size goes first as a 4-byte int so the reader knows where the message ends. writeTo
        // needs output to also be an OutputStream, or the cast fails.
        output.writeInt(request.getSerializedSize());
        request.writeTo((OutputStream) output);
    }

    /**
     * The answer is queued for the UI thread as an "etaResult" task.
     */
    public boolean read(DataInput input) throws IOException {
        ProtoMessage reply = ProtoReader.read(ProtoTypes.shapeDescriptor, input);
        // The reply is queued as read, not decoded further here; whoever takes the task reads its
        // fields.
        messages.addTask(new Object[]{"etaResult", reply});
        return true;
    }

    public int getVersion() {
        return 28;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isReadOnly() {
        return true;
    }
}
