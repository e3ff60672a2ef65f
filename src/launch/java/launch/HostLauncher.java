package launch;

import org.microemu.app.util.MIDletSystemProperties;

/**
 * Starts MicroEmulator (Swing window, or headless with "--headless" first) after granting the
 * JSR-75 file and http permissions; the emulator alone answers -1 to MIDlet.checkPermission.
 * Usage: HostLauncher [--headless] <MicroEmulator args...>
 */
public final class HostLauncher {
    public static void main(String[] args) {
        // These grants are set before the emulator starts, so the MIDlet's first permission check
        // already sees 1 instead of -1.
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.http", 1);
        // -Dmidlet.locale=de_DE sets the locale the MIDlet sees
        String locale = System.getProperty("midlet.locale");
        // Without the property the emulator keeps its own locale.
        if (locale != null) {
            MIDletSystemProperties.setProperty("microedition.locale", locale);
        }
        // "--headless" counts only as the first argument, and it is removed before the rest is
        // passed on.
        if (args.length > 0 && "--headless".equals(args[0])) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            org.microemu.app.Headless.main(rest);
        } else {
            org.microemu.app.Main.main(args);
        }
    }
}
