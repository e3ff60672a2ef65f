package launch;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class DirectionsFormTest {
    @Test
    public void explore() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.save("d1");
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.save("d2");
        System.out.println("DBGT screen " + emu.screen());
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.save("d3");
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        System.out.println("DBGT screen " + emu.screen() + " " + emu.commands());
        emu.save("d4");
        ((TextBox) emu.current()).setString("Alexanderplatz");
        emu.command("OK");
        Thread.sleep(300);
        emu.save("d5");
        emu.press(Emulator.DOWN);
        emu.save("d5a");
        emu.press(Emulator.DOWN);
        emu.save("d5b");
        emu.press(Emulator.SELECT);
        System.out.println("DBGT 28 " + emu.waitForRequest(28, 10000));
        Thread.sleep(1500);
        emu.idle();
        emu.save("d6");
        System.out.println("DBGT screen " + emu.screen() + " " + emu.requests());
        Thread.sleep(3000);
        emu.idle();
        emu.save("d7");
        emu.press(Emulator.RIGHT);
        emu.save("d8");
        emu.press(Emulator.RIGHT);
        emu.save("d9");
        emu.press('#');
        emu.save("d10");
    }
}
