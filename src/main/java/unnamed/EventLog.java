package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// a simple event logger.  events are kept in the file store and uploaded
// to the server on demand, or when the log gets too large or too old.
// errors are kept for display to the user and reported to the server.
public final class EventLog {

    static {
        System.currentTimeMillis();
        new Vector(150);
        new Hashtable();
        new Vector();
        new StringBuffer(256);
    }

    private static final int MAX_ERRORS = 10;
    private static final int MAX_LOG_SIZE = 600;
    // 65535 steps of 100 ms
    private static final long MAX_TIMESTAMP = 6553500L;

    private static final FileStore getCacheStore() {
        return AppContext.instance().files();
    }

    // count of errors so far.  for busy devices with a jammed network,
    // throttle error reports.
    private static int errorsReported = 0;

    // timestamp of last log
    private static long lastLogTimestamp = 0;

    private static final short USAGE_SUMMARY = 10;

    public static TextFont uploadEvents(boolean compress, Object sourceToNotifyOnUpload) {
        long now = System.currentTimeMillis();
        return uploadEventLog(compress, sourceToNotifyOnUpload, now);
    }

    public static void reportException(String header, Throwable t) {
        t.printStackTrace();
        sendErrorReport(header, t, true);
    }

    // log an event.
    public static boolean logEvent(short eventCode, String payload) {
        return appendEvent(eventCode, payload, "");
    }
    public static boolean logEvent(short eventCode, String payload, String extra) {
        return appendEvent(eventCode, payload, extra);
    }
    public static boolean logEventCode(short eventCode) {
        return appendEvent(eventCode, "", "");
    }

    // this is used by the error display screen...show the user any pending error
    // and then clear it.
    private static final Object mutex = new Object();
    private static String pendingErrorMessage = null;
    /**
     * Returns the pending message once and clears it; a second call returns null until another
     * error is recorded.
     */
    public static String takePendingError() {
        synchronized(mutex) {
            String ret = pendingErrorMessage;
            pendingErrorMessage = null;
            return ret;
        }
    }

    // pack a multi-part key with a string that has '|' between the key names,
    // so a receiver knows how to find each field
    public static String joinPipe(String[] parts) {

        if (parts.length == 0) {
            return "";
        }
        StringBuffer keyItem = new StringBuffer();
        // Output starts and ends with '|' and every part is followed by one, e.g. {"a","b"} gives
        // "|a|b|"; null parts are skipped and '|' inside a part is removed so fields cannot be
        // confused.
        keyItem.append('|');
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                StringBuffer prepped = new StringBuffer(parts[i]);
                StringUtil.replace("|", "", prepped);
                keyItem.append(prepped);
                keyItem.append('|');
            }
        }
        return keyItem.toString();
    }


    // record an error for the user to see and report it to the server
    public static void recordError(String eventPayload, Throwable t) {
        t.printStackTrace();
        String eventExtra = eventPayload + ": " + t.toString();

        if (eventExtra != null) {

            // keep the message for the error display screen
            synchronized(mutex) {

                // don't lose any errors, concatenate what the user has not seen yet
                if (pendingErrorMessage != null) {
                    pendingErrorMessage = pendingErrorMessage + "\n" + eventExtra;
                }
                else {
                    pendingErrorMessage = eventExtra;
                }

                // trim the error so it doesn't grow without bounds
                if (pendingErrorMessage.length() > 300) {
                    pendingErrorMessage = pendingErrorMessage.substring(0, 300);
                }
            }
        }

        sendErrorReport(eventPayload, t, false);
    }

    private static TextFont uploadEventLog(boolean compress, Object sourceToNotifyOnUpload,
            long timestamp) {

        TextFont transfer = null;
        byte[] bytes = getCacheStore().readBytes("EVENT_LOG");
        // Only a log with more than the two count bytes is sent; the log is reset whether or not
        // anything was queued.
        if (bytes != null && bytes.length > 2) {
            StringBuffer sb = new StringBuffer( "Uploading events: " );
            sb.append(bytes.length);
            transfer = new TextFont(USAGE_SUMMARY, bytes, compress, false,
                    sourceToNotifyOnUpload);
            NetworkSender.getInstance().queue(transfer);
        }
        resetEventLog(timestamp);
        return transfer;
    }

    // report bugs and device problems back to the server
    private static final void sendErrorReport(String payload, Throwable t, boolean report) {
        // Errors tagged "REQUEST" are shown to the user by recordError but never reported to the
        // server.
        if ("REQUEST".equals(payload)) {
            return;
        }
        // make sure we don't spend all our time sending errors that cause
        // more errors...
        NetworkSender tcpSender = NetworkSender.getInstance();
        // skip error reports if there have been too many already or the
        // tcpSender isn't there yet.
        if (tcpSender == null || (++errorsReported > MAX_ERRORS)) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outArgs = new DataOutputStream(baos);
        // header with the version and the mode flag, then the exception
        try {
            String mode;
            if (report == false) {
                mode = " Q=N";
            }
            else {
                mode = " Q=Y";
            }
            outArgs.writeUTF(payload+" #"+"2375"+mode);
            outArgs.writeUTF(t.getClass().toString());
            outArgs.writeUTF(t.toString());
        }
        catch (IOException e) {
            // A ByteArrayOutputStream does not throw on write, so this is not expected to run.
            throw new RuntimeException(e.toString());
        }
        // send as an error message
        tcpSender.send(8,
                baos.toByteArray(), true, false);
    }

    // log an event.
    // File format:
    // [eventCount:2][startTime:8] (eventCode:2 delta:2[100ms] payload:utf extra:utf)*
    public static boolean appendEvent(short eventCode, String eventPayload, String eventExtra) {
        long now = System.currentTimeMillis();

        FileStore cache = getCacheStore();
        byte[] bytes = cache.readBytes("EVENT_LOG");
        // A missing log is started fresh, while one over 600 bytes or with no event for more than
        // 6553500 ms is uploaded first, which also resets it.
        if (bytes == null || bytes.length > MAX_LOG_SIZE || (now - lastLogTimestamp) > MAX_TIMESTAMP) {
            if (bytes == null) {
                // no log yet, get started
                resetEventLog(now);
            }
            else {
                // upload the full or old log, which also resets it
                uploadEventLog(false, null, now);
            }
            // Re-read after the reset or upload so the append below works on the new header rather
            // than the old contents.
            bytes = cache.readBytes("EVENT_LOG");
        }

        short eventCount = 0;
        if (bytes.length > 2) {
            // The count is big-endian in the first two bytes; a log of exactly two bytes or fewer
            // counts as empty, so the first event after a reset gets count 1.
            eventCount = (short)(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        }
        ++eventCount;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outArgs = new DataOutputStream(baos);
        try {
            outArgs.writeShort(eventCount);
            // append previous events
            outArgs.write(bytes, 2, bytes.length - 2);
            outArgs.writeShort(eventCode);
            // store the time since the last event in 100 ms units
            outArgs.writeShort((short)(Math.min(now - lastLogTimestamp,
                        MAX_TIMESTAMP) / 100 ));
            outArgs.writeUTF(eventPayload);
            outArgs.writeUTF(eventExtra);
            getCacheStore().writeFile("EVENT_LOG", baos.toByteArray());
            // Updated only after a successful write, so a failed append does not move the delta
            // base.
            lastLogTimestamp = now;
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    private static void resetEventLog(long now) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outArgs = new DataOutputStream(baos);
        try {
            // New header: event count zero, then the start time in milliseconds.
            outArgs.writeShort((short)0);
            outArgs.writeLong(now);
            lastLogTimestamp = now;
        }
        catch (IOException e) {
            // write whatever was produced
            return;
        }
        finally {
            // Written in finally so a header is stored even if the stream failed partway.
            getCacheStore().writeFile("EVENT_LOG",
                    baos.toByteArray());
        }
    }
}
