/*
 * Handles one request-reply exchange. The constructor builds a ProtoMessage request named by a
 * string or an item list, and addEntry and addRange add a ranged sub-request. write sends the
 * request length-prefixed and stamps the time; read parses the reply, logs timings and notifies
 * the listener. Callers then use the reply through getName, getData, getBody or copyTo, which
 * pushes each entry to the body's ChangeListener. The static pendingCount, set by getBody, decides
 * whether sendPending queues directly or through an ActionEvent.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class ServerMessage implements ActionListener, Persistable {
   /**
    * Shared by all instances; the latest getBody call sets it.
    */
   public static int pendingCount;

   private final PageListener listener;
   private final ProtoMessage tree;
   private static int instanceCount;
   private ProtoMessage parsed;
   private final int serial;
   private final long createdTime;
   private long writtenAt;
   private long readStart;
   private long readEnd;
   public boolean enabled = true;
   public boolean failed;

   public ServerMessage(PageListener listener, String name) {
      this(listener, name, null);
   }

   public ServerMessage(PageListener listener, ItemList items) {
      this(listener, null, items);
   }

   private ServerMessage(PageListener listener, String name, ItemList items) {
      this.createdTime = System.currentTimeMillis();
      this.listener = listener;
      // Serials come from a static counter, so toString tells instances apart as SVR[0], SVR[1]
      // and so on.
      this.serial = instanceCount++;
      this.tree = new ProtoMessage(ProtoTypes.metadataDescriptor);
      // A name wins over the item list; with neither, construction throws.
      if (name == null) {
         if (items == null) {
            throw new IllegalArgumentException();
         }

         this.tree.setString(2, items.getName());
      } else {
         this.tree.setString(1, name);
      }

      this.tree.setBoolean(51, true);
   }

   public final boolean read(DataInput input) throws IOException {
      if (this.failed) {
         // After an out-of-memory failure the reply is skipped using its length prefix, made
         // positive with abs, and the listener is still notified.
         input.skipBytes(Math.abs(input.readInt()));
      } else {
         try {
            int totalBytes = 0;
            this.readStart = System.currentTimeMillis();
            this.parsed = ProtoReader.read(ProtoTypes.tilesDescriptor, input);
            int entryCount = 0;
            this.readEnd = System.currentTimeMillis();
            if (this.parsed.hasField(17)) {
               ProtoMessage group = this.parsed.getMessage(17);
               entryCount = group.getRepeatedCount(22);

               for (int index = 0; index < entryCount; index++) {
                  ProtoMessage entry = group.getRepeatedMessage(22, index);
                  byte[] data = entry.getBytes(25);
                  totalBytes += data.length;
               }
            }

            // Timings are logged relative to creation: created at 1000, written at 1020 and read
            // between 1300 and 1350 gives 20, 300 and 350, followed by the entry count and byte
            // total.
            if (entryCount != 0) {
               Codec.logEvent(
                  "sv",
                  (int)(this.writtenAt - this.createdTime),
                  (int)(this.readStart - this.createdTime),
                  (int)(this.readEnd - this.createdTime),
                  entryCount,
                  totalBytes,
                  null
               );
            }
         } catch (OutOfMemoryError e) {
            // The first field-33 sub-request is removed and the message marked failed before the
            // error is rethrown, so the listener is not called on this pass.
            this.tree.removeAt(33, 0);
            this.failed = true;
            throw e;
         }
      }

      if (this.listener != null) {
         this.listener.onRequestDone(this);
      }

      return true;
   }

   /**
    * Needs a reply with field 17; each entry of repeated field 22 is passed on with the group id
    * and its fields 23, 24 and 25.
    */
   public final void copyTo(CharFormatter body) {
      ChangeListener target = body.listener;
      ProtoMessage group = this.parsed.getMessage(17);
      int groupId = group.getInt(19);
      int count = group.getRepeatedCount(22);

      for (int index = 0; index < count; index++) {
         ProtoMessage entry = group.getRepeatedMessage(22, index);
         int first = entry.getInt(23);
         int second = entry.getInt(24);
         byte[] data = entry.getBytes(25);
         target.onChange(groupId, first, second, data);
      }
   }

   public final void sendPending() {
      // With pending work and field 17 present, sending is deferred through an ActionEvent whose
      // onAction consumes it and then queues this message.
      if (pendingCount > 0 && this.tree.hasField(17)) {
         ActionEvent event = new ActionEvent(this);
         event.dispatch(pendingCount);
      } else {
         this.enqueue();
      }
   }

   public final void resetChildren() {
      // Replaces field 17 with a fresh empty message, which makes sendPending's field-17 check
      // pass.
      this.tree.setMessage(17, this.tree.createMessage(17));
   }

   public final void addEntry(int value) {
      // Replaces any earlier field-33 sub-request; addRange appends ranges to this one, so
      // addEntry must come first.
      ProtoMessage request = this.tree.createMessage(33);
      this.tree.setMessage(33, request);
      ProtoMessage header = new ProtoMessage(ProtoTypes.rangeDescriptor);
      header.setInt(16, 2);
      request.setMessage(34, header);
      request.setInt(35, 64);
      request.setInt(36, value);
   }

   public final void addRange(int start, int end) {
      ProtoMessage request = this.tree.getMessage(33);
      ProtoMessage range = request.createMessage(37);
      request.addMessage(37, range);
      range.setInt(39, start);
      range.setInt(40, end);
   }

   public final void write(DataOutput output) throws IOException {
      output.writeInt(this.tree.getSerializedSize());
      this.tree.writeTo((OutputStream)output);
      this.writtenAt = System.currentTimeMillis();
   }

   /**
    * This and the reply getters below need read to have completed.
    */
   public final boolean isValid() {
      return !StringUtil.isEmpty(ProtoReader.getString(this.parsed, 2));
   }

   public final boolean hasChildren() {
      return this.parsed.hasField(17);
   }

   public final String getName() {
      return this.parsed.getString(2);
   }

   /**
    * The panorama's data properties (reply field 3): zoom levels, projection and links.
    */
   public final ProtoMessage getData() {
      return this.parsed.getMessage(3);
   }

   public final CharFormatter getBody() {
      CharFormatter body = new CharFormatter(this.parsed.getMessage(3));
      pendingCount = body.getCount();
      return body;
   }

   public final String toString() {
      return new StringBuffer().append("SVR[").append(this.serial).append("]").toString();
   }

   private void enqueue() {
      NetworkSender.getInstance().send(this);
   }

   public final void onAction(ActionEvent event) {
      event.consume();
      this.enqueue();
   }

   public final boolean isDirty() {
      return true;
   }

   public final boolean isReadOnly() {
      return this.enabled;
   }

   public final int getVersion() {
      return 40;
   }
}
