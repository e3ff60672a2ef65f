package launch;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.MapServer;

/**
 * Test harness: the stand-in map server on a free loopback port and the MIDlet started headless
 * in this JVM (MicroEmulator keeps static state: one Emulator per test class, surefire forks a JVM
 * per class). The MIDlet's classes live in the emulator's class loader, so everything goes through
 * MIDletBridge / DisplayAccess / DeviceFactory; screens are told apart by class name only.
 *
 * <pre>
 * final Emulator emu = Emulator.launch();         // default stand-in and GoogleNav.jad, fresh home
 * assertTrue(emu.toMap(30000));                     // first run: terms, "what's new", then the map
 * emu.press(Emulator.DOWN);
 * emu.waitUntil(new Emulator.Condition() { public boolean holds() { return emu.received(25); } }, 20000);
 * </pre>
 */
public final class Emulator {
    /** MicroEmulator key codes (device "large"); digits are their characters '0'..'9', '*', '#'. */
    public static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    /** The clear key the app takes as back (AppContext.clearKey). */
    public static final int CLEAR = -8;
    /** The ground colour of the stand-in's map tiles (MapServer.tile). */
    public static final int MAP_GROUND = 0xf2efe9;
    /** MicroEmulator's default device without a pointer (src/test/resources), a keypad phone. */
    public static final String KEYPAD = "org/microemu/device/default/keypad.xml";

    /** A condition polled by waitUntil. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The stand-in server; null until start. */
    public MapServer server;
    /** While set, every request is dropped unanswered, as by a stopped stand-in. */
    public volatile boolean down;
    /** The MicroEmulator device start uses: the large one (with a pointer) unless set before. */
    public String device = "org/microemu/device/large/device.xml";
    /** Its port on 127.0.0.1, bound by the constructor. */
    public final int port;
    /** The emulator's user.home (config, JSR-75 roots c/ and e/ under .microemulator/filesystem). */
    public final File home;

    private final HttpServer http;
    /**
     * Only the watcher thread adds to it; screens() hands out clones so callers can walk a copy
     * while it grows.
     */
    private final Vector screens = new Vector();

    /** Binds the server port; a fresh emulator home under target/emu. */
    public Emulator() throws IOException {
        this(null);
    }

    /** Binds the server port; home null = a fresh one (give the same dir to keep files across JVMs). */
    public Emulator(File home) throws IOException {
        // Port 0 lets the system pick a free port, and binding here fixes the port before the jad
        // is written.
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.port = this.http.getAddress().getPort();
        if (home == null) {
            // The time and the port in the name keep the homes of separate JVMs apart.
            home = new File("target/emu/home-" + System.currentTimeMillis() + "-" + this.port).getAbsoluteFile();
        }
        home.mkdirs();
        this.home = home;
    }

    /** The texts the MIDlet hands the platform (a call, a link), as MicroEmulator reports them. */
    public static Vector platformTexts() {
        final Vector texts = new Vector();
        // Only messages sent after this call reach the returned Vector, so it must be called
        // before the action that hands the text on.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                texts.addElement(text);
            }
        });
        return texts;
    }

    /** new Emulator() and start with a default MapServer (no upgrade, no notice) and GoogleNav.jad. */
    public static Emulator launch() throws Exception {
        Emulator emu = new Emulator();
        emu.start(new MapServer(null, null, emu.url("download.html"), null));
        return emu;
    }

    /** http://127.0.0.1:port/mmap/ + path, for MapServer arguments. */
    public String url(String path) {
        return "http://127.0.0.1:" + this.port + "/mmap/" + path;
    }

    /**
     * Serves `server`, writes target/emu/*.jad (GoogleNav.jad with ServerAddress on this port, each
     * "Name: value" of jadLines replacing or adding that attribute), starts the MIDlet and waits up
     * to 30 s for its first Displayable. The locale is -Dmidlet.locale / System property (HostLauncher).
     */
    public void start(MapServer server, String... jadLines) throws Exception {
        this.server = server;
        // Every path goes through this one handler, so down can drop requests before the server
        // sees them.
        this.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (Emulator.this.down) {
                    // Closing without a reply leaves the client with no answer, as a stopped
                    // server would.
                    exchange.close();
                } else {
                    Emulator.this.server.handle(exchange);
                }
            }
        });
        this.http.start();
        File jad = this.writeJad(jadLines);
        // user.home is set before the launcher starts, so the emulator's config and file roots
        // land under home.
        System.setProperty("user.home", this.home.getPath());
        // Polls every 10 ms and records only a change of Displayable by identity, so a screen
        // shown for less than one poll can be missed.
        Thread watcher = new Thread("screen watcher") {
            public void run() {
                Object last = null;
                while (true) {
                    Displayable d = Emulator.this.current();
                    if (d != null && d != last) {
                        last = d;
                        Emulator.this.screens.addElement(d.getClass().getName());
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon, so its endless loop does not keep the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
        HostLauncher.main(new String[] {"--headless",
            "--device", this.device,
            "--impl", "org.microemu.cldc.file.FileSystem",
            "com.google.googlenav.GoogleNav", "--propertiesjad", jad.getAbsolutePath()});
        // start returns only once the MIDlet shows a Displayable; otherwise it fails after 30 s.
        if (!this.waitUntil(new Condition() {
            public boolean holds() {
                return Emulator.this.current() != null;
            }
        }, 30000)) {
            throw new AssertionError("the MIDlet set no Displayable within 30 s");
        }
    }

    private File writeJad(String[] jadLines) throws IOException {
        Vector lines = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("GoogleNav.jad"), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines are dropped, so the written jad has none.
                if (line.trim().length() > 0) {
                    lines.addElement(line);
                }
            }
        } finally {
            in.close();
        }
        // ServerAddress is put first, so an entry for it in jadLines can still replace it.
        put(lines, "ServerAddress: http://127.0.0.1:" + this.port + "/mmap");
        for (int i = 0; i < jadLines.length; ++i) {
            put(lines, jadLines[i]);
        }
        File jad = new File("target/emu/GoogleNav-" + this.port + ".jad").getAbsoluteFile();
        jad.getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        try {
            for (int i = 0; i < lines.size(); ++i) {
                out.write(lines.elementAt(i) + "\n");
            }
        } finally {
            out.close();
        }
        return jad;
    }

    private static void put(Vector lines, String attribute) {
        // The key keeps the colon, so "Name:" does not match a line starting "NameX:". The first
        // line with the key is replaced; if none has it, the attribute is appended.
        String key = attribute.substring(0, attribute.indexOf(':') + 1);
        for (int i = 0; i < lines.size(); ++i) {
            if (((String) lines.elementAt(i)).startsWith(key)) {
                lines.setElementAt(attribute, i);
                return;
            }
        }
        lines.addElement(attribute);
    }

    /** The emulator's DisplayAccess of the running MIDlet, or null before it has one. */
    public DisplayAccess display() {
        // The MIDletAccess is asked for only once a MIDlet is current, so this returns null before
        // then.
        MIDletAccess ma = MIDletBridge.getCurrentMIDlet() == null ? null : MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** The current Displayable (compare its class name, never cast to an app class). */
    public Displayable current() {
        DisplayAccess d = this.display();
        return d == null ? null : d.getCurrent();
    }

    /** Class name of the current Displayable, e.g. "unnamed.Config" or "javax.microedition.lcdui.Alert". */
    public String screen() {
        Displayable d = this.current();
        return d == null ? null : d.getClass().getName();
    }

    /** Class names of the Displayables made current so far, in order (polled every 10 ms). */
    public Vector screens() {
        return (Vector) this.screens.clone();
    }

    /** Press and release a key, let the event queue run it, then repaint. */
    public void press(int keyCode) throws InterruptedException {
        // Needs a display: before the MIDlet has one, this throws a NullPointerException.
        DisplayAccess d = this.display();
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        this.idle();
    }

    /** Fire the command with this label on the current Displayable; false if it has none. */
    public boolean command(String label) throws InterruptedException {
        DisplayAccess d = this.display();
        Vector commands = d.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (label.equals(c.getLabel())) {
                // Runs the command as if it were fired on the current Displayable; idle then lets
                // what it does take effect.
                d.commandAction(c, d.getCurrent());
                this.idle();
                return true;
            }
        }
        return false;
    }

    /** Labels of the current Displayable's commands. */
    public Vector commands() {
        Vector labels = new Vector();
        Vector commands = this.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    /** Waits (max 5 s) until the events queued so far have run, then repaints and services it. */
    public void idle() throws InterruptedException {
        DisplayAccess d = this.display();
        final Object done = new Object();
        // An array so the Runnable can set the flag; it is read and written only under done.
        final boolean[] ran = new boolean[1];
        // callSerially runs after the events already queued, so once run is called those events
        // are done.
        d.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        // Gives up after 5 s; a queue still busy by then gets no repaint.
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        // A key that ended the MIDlet (Exit, Decline) leaves no display to repaint: serviceRepaints
        // would wait on it for ever.
        if (!ran[0] || this.display() != d) {
            return;
        }
        d.repaint();
        d.serviceRepaints();
    }

    /** A copy of the last painted frame (240x320). */
    public BufferedImage frame() {
        Image awt = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Copied into a new RGB image so later painting does not change the pixels the test reads.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }

    /** Pixels of the last frame within 4 per channel of rgb (0xRRGGBB). */
    public int count(int rgb) {
        return count(this.frame(), rgb);
    }

    public static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                int p = image.getRGB(x, y);
                // Each channel may be off by up to 4: 0x2050a0 matches 0x2454a4 but not 0x2555a5.
                if (Math.abs(((p >> 16) & 255) - ((rgb >> 16) & 255)) <= 4
                        && Math.abs(((p >> 8) & 255) - ((rgb >> 8) & 255)) <= 4
                        && Math.abs((p & 255) - (rgb & 255)) <= 4) {
                    ++n;
                }
            }
        }
        return n;
    }

    /** Saves the last frame as target/emu/name.png (for looking at a failure). */
    public File save(String name) throws IOException {
        File file = new File("target/emu/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        ImageIO.write(this.frame(), "png", file);
        return file;
    }

    /** Request part types the stand-in received so far, in order (Integers). */
    public Vector requests() {
        // Cloned so requests still coming in do not change the caller's copy.
        return (Vector) this.server.received.clone();
    }

    /** Whether the stand-in has received a part of this type. */
    public boolean received(int type) {
        return this.server.received.contains(new Integer(type));
    }

    /** Whether the stand-in has been asked for a resource (type 39) whose address contains part. */
    public boolean served(String part) {
        // Cloned so the loop does not walk a Vector the server is still adding to.
        Vector addresses = (Vector) this.server.resources.clone();
        for (int i = 0; i < addresses.size(); ++i) {
            if (((String) addresses.elementAt(i)).indexOf(part) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * First run (fresh home): waits up to ms for the terms page to be served, lets the reply land
     * and accepts: down from the focused Decline row to Accept, then select (the right soft key
     * offers Accept only while no row in view has the focus). False if no terms page was asked for.
     */
    public boolean acceptTerms(long ms) throws Exception {
        if (!this.waitUntil(new Condition() {
            public boolean holds() {
                return Emulator.this.served("terms.html");
            }
        }, ms)) {
            return false;
        }
        // Half a second for the reply to land and be shown before the keys are pressed.
        Thread.sleep(500);
        this.idle();
        this.press(DOWN);
        this.press(SELECT);
        return true;
    }

    /** Closes the "what's new" screen (CLEAR = back) once its red "new" mark shows; false if none within ms. */
    public boolean closeWhatsNew(long ms) throws Exception {
        if (!this.waitUntil(new Condition() {
            public boolean holds() {
                return Emulator.this.count(0xff0000) > 10;
            }
        }, ms)) {
            return false;
        }
        this.press(CLEAR);
        return true;
    }

    /** Whether the map canvas shows and a quarter of the frame is the stand-in's map ground. */
    public boolean mapShown() {
        // A quarter of the frame is 240 * 320 / 4 = 19200 ground pixels.
        return "unnamed.Config".equals(this.screen()) && this.count(MAP_GROUND) > 240 * 320 / 4;
    }

    /** First run to the map: accept the terms, close "what's new", wait for the map (each step up to ms). */
    public boolean toMap(long ms) throws Exception {
        // The results of the first two steps are ignored: a home past its first run shows neither
        // screen, and only the map decides.
        this.acceptTerms(ms);
        this.closeWhatsNew(ms);
        return this.waitUntil(new Condition() {
            public boolean holds() {
                return Emulator.this.mapShown();
            }
        }, ms);
    }

    /** Whether the MIDlet has ended: MicroEmulator then shows its launcher list (waits up to ms). */
    public boolean ended(long ms) throws Exception {
        return this.waitUntil(new Condition() {
            public boolean holds() {
                return "javax.microedition.lcdui.List".equals(Emulator.this.screen());
            }
        }, ms);
    }

    /** From the map: Exit, the menu's last item; true once the MIDlet has ended. */
    public boolean exitFromMenu() throws Exception {
        this.press(SOFT2);
        this.press(UP);
        // Not press(): its repaint would wait on the display of the ended MIDlet.
        this.display().keyPressed(SELECT);
        this.display().keyReleased(SELECT);
        return this.ended(10000);
    }

    /** Polls every 50 ms (repainting) until the condition holds; false after ms. */
    public boolean waitUntil(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The condition is tried before the deadline, so with ms 0 it is still checked once.
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(50);
            // Repaints only while a Displayable is current; before the MIDlet has one, the wait
            // polls without repainting.
            DisplayAccess d = this.display();
            if (d != null && d.getCurrent() != null) {
                d.repaint();
                d.serviceRepaints();
            }
        }
    }

    /** waitUntil the stand-in has received a part of this type. */
    public boolean waitForRequest(final int type, long ms) throws Exception {
        return this.waitUntil(new Condition() {
            public boolean holds() {
                return Emulator.this.received(type);
            }
        }, ms);
    }
}
