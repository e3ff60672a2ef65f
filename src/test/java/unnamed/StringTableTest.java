package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
            offsets[i] = blockOut.size();
            blockOut.writeUTF(locales[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
        byte[] data = table(new String[] {"en", "de", "de_AT", "fr_CA", "en_GB"});
        Codec loader = new Codec();
        String chosen = loader.parseStrings(locale, new ByteArrayInputStream(data), true)[0];
        assertEquals(chosen, loader.url);
        return chosen;
    }

    @Test
    public void localeChoice() throws IOException {
        assertEquals("de_AT", choose("de_AT"));
        assertEquals("de", choose("de_CH"));
        assertEquals("fr_CA", choose("fr"));
        assertEquals("en_GB", choose("en_AU"));
        assertEquals("en", choose("ja"));
        assertEquals("en", choose(null));
    }
}
