package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The string table picks the block that best fits the locale: exact, then a language the locale
 * starts with, then a region of the same language, then the first block.
 */
public class StringTableTest {

    /** A table in the /strings.dat format with one string per locale: the locale's name. */
    private static byte[] table(String[] locales) throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream blockOut = new DataOutputStream(blocks);
        int[] offsets = new int[locales.length];
        for (int i = 0; i < locales.length; i++) {
            // Offsets count from the start of the block area, not of the whole table, because
            // blockOut starts at zero.
            offsets[i] = blockOut.size();
            blockOut.writeUTF(locales[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header in order, then one (UTF name, int offset) entry per locale, then the blocks.
        out.writeShort(64178);
        out.writeShort(1);
        out.writeShort(locales.length);
        for (int i = 0; i < locales.length; i++) {
            out.writeUTF(locales[i]);
            out.writeInt(offsets[i]);
        }
        out.write(blocks.toByteArray());
        return bytes.toByteArray();
    }

    private static String choose(String locale) throws IOException {
        // "en" comes first, so it is the block used when nothing fits.
        byte[] data = table(new String[] {"en", "de", "de_AT", "fr_CA", "en_GB"});
        Codec loader = new Codec();
        String chosen = loader.parseStrings(locale, new ByteArrayInputStream(data), true)[0];
        // The chosen locale is also left in url.
        assertEquals(chosen, loader.url);
        return chosen;
    }

    @Test
    public void localeChoice() throws IOException {
        // Results: de_AT exact; de_CH gives de; fr gives fr_CA; en_AU gives en_GB; ja and null
        // give the first block, en.
        assertEquals("de_AT", choose("de_AT"));
        assertEquals("de", choose("de_CH"));
        assertEquals("fr_CA", choose("fr"));
        assertEquals("en_GB", choose("en_AU"));
        assertEquals("en", choose("ja"));
        assertEquals("en", choose(null));
    }

    /**
     * A refresh fetches the remote table anew: the second refresh waits for its own answer and
     * does not hand back (and save) the block of the first.
     */
    @Test(timeout = 20000)
    public void refreshWaitsForTheNewTable() throws Exception {
        // Record stores go in before the settings, which reach them through the file store.
        RecordFileStoreTest.installRecordStores();
        Codec.installSettings(new Codec(false, false, false));
        // The bundled table as start-up loads it, without measuring a screen (there is none here).
        Field bundled = AppContext.class.getDeclaredField("bundledStrings");
        bundled.setAccessible(true);
        bundled.set(AppContext.getInstance(), new Codec());
        NetworkSender.create("http://127.0.0.1:1/glm/mmap", "test", "en", "1");
        try {
            final Codec loader = new Codec("en", "remote", false);
            // The second refresh must give "de", not the "en" of the first. The saved block must
            // also be the second table.
            assertEquals("en", refresh(loader, table(new String[] {"en"}))[0]);
            assertEquals("de", refresh(loader, table(new String[] {"de"}))[0]);
            assertArrayEquals(table(new String[] {"de"}),
                AppContext.getInstance().getFileStore().readFile("RemoteStringsBlock_en"));
        } finally {
            // Runs even when an assertion fails, so the sender set up above does not outlive this
            // test.
            NetworkSender.reset();
        }
    }

    /** Loads with refresh; the answer arrives once the loader waits for it (or after 5 s). */
    private static String[] refresh(final Codec loader, final byte[] answer) {
        final Thread caller = Thread.currentThread();
        new Thread() {
            public void run() {
                // Polls every 50 ms, at most 100 times (5 s), until the caller is WAITING, so the
                // answer lands while loadRemoteStrings waits. After 5 s it is delivered anyway.
                for (int i = 0; i < 100 && caller.getState() != Thread.State.WAITING; ++i) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupted helper returns without delivering, so the caller waits
                        // until the timeout fails the test.
                        return;
                    }
                }
                loader.onDataReceived("remote", answer);
            }
        }.start();
        return loader.loadRemoteStrings(true);
    }
}
