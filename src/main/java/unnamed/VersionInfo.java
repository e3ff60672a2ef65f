/*
 * Holds an immutable version record, plus the static source of the current one. setProvider
 * installs a StoreHolder, and getCurrent asks it or falls back to a lazily made default. refresh
 * stores an answer for getLatest. Two records are equal when major and minor match, and the two
 * to-record methods export different subsets of the fields as ProtoMessages.
 */
package unnamed;

public final class VersionInfo {
   private static boolean enabled = true;
   public final long timestamp;
   private static StoreHolder provider;
   private static VersionInfo defaultInstance;
   public final int build;
   public final int major;
   public final int minor;
   public final int patch;
   private final String label;
   private final int kind;
   private final int channel;
   private final int flags;
   private final int slot;

   public final int hashCode() {
      // Uses the same two fields as equals, so equal records hash alike.
      return this.major * 29 + this.minor;
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void disable() {
      enabled = false;
   }

   public static void setProvider(StoreHolder holder) {
      // A null holder turns the flag off, and getCurrent then serves the default.
      enabled = true;
      if (holder == null) {
         enabled = false;
      }

      provider = holder;
      getCurrent();
   }

   public static VersionInfo getDefault() {
      if (defaultInstance == null) {
         // Every number is -1 and the label is null, so isKnown is false; the timestamp is taken
         // at first use and kept.
         defaultInstance = new VersionInfo(null, -1, -1, -1, -1, -1, -1, -1, -1, -1, System.currentTimeMillis());
      }

      return defaultInstance;
   }

   private static VersionInfo latest;

   /**
    * Asks the provider for the cell again; getLatest returns the answer.
    */
   public static void refresh() {
      latest = getCurrent();
   }

   public static VersionInfo getLatest() {
      // Before any refresh this is the default record.
      return latest == null ? getDefault() : latest;
   }

   public static VersionInfo getCurrent() {
      return provider == null ? getDefault() : provider.getStore();
   }

   public final boolean isKnown() {
      return this.major != -1;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         VersionInfo version = (VersionInfo)other;
         // Label, build, patch, timestamp and the remaining fields do not affect equality.
         return this.major == version.major && this.minor == version.minor;
      } else {
         return false;
      }
   }

   public final ProtoMessage toCompactRecord() {
      // Carries only channel, kind, slot and label.
      ProtoMessage record = new ProtoMessage(ProtoTypes.cellRecordDescriptor);
      record.setInt(4, this.channel);
      record.setInt(5, this.kind);
      record.setInt(1, this.slot);
      record.setString(2, this.label);
      return record;
   }

   public final ProtoMessage toFullRecord() {
      // Wraps the timestamp around a nested entry holding major, minor, build, patch and flags.
      ProtoMessage record = new ProtoMessage(ProtoTypes.cellHistoryDescriptor);
      record.setLong(2, this.timestamp);
      ProtoMessage entry = new ProtoMessage(ProtoTypes.cellVersionDescriptor);
      entry.setInt(2, this.major);
      entry.setInt(1, this.minor);
      entry.setInt(3, this.build);
      entry.setInt(4, this.patch);
      entry.setInt(5, this.flags);
      record.setMessage(1, entry);
      return record;
   }

   private VersionInfo(String label, int slot, int major, int minor, int reserved, int patch, int build, int kind, int channel, int flags, long timestamp) {
      this.label = label;
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.build = build;
      this.kind = kind;
      this.channel = channel;
      this.slot = slot;
      this.flags = flags;
      this.timestamp = timestamp;
   }

   public static VersionInfo createAt(String label, int slot, int major, int minor, int reserved, int patch, int build, int kind, int channel, int flags, long timestamp) {
      return new VersionInfo(label, slot, major, minor, reserved, patch, build, kind, channel, flags, timestamp);
   }

   public static VersionInfo create(String label, int slot, int major, int minor, int reserved, int patch, int build, int kind, int channel, int flags) {
      // Same as createAt, but stamped with the current time.
      return new VersionInfo(label, slot, major, minor, reserved, patch, build, kind, channel, flags, System.currentTimeMillis());
   }
}
