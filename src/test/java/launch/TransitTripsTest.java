package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;


import org.junit.Test;

/**
 * The transit tab's trip-time page sets the time mode, date and hour the transit
 * request (28) carries; the trips show as a list with their line badges; the earlier row asks for
 * earlier ones and the next key (6) for later ones; the options row opens the route options,
 * whose Done sends the one chosen; a chosen trip is drawn on the map.
 */
public class TransitTripsTest {
    /** The line badge colour (MapServer.stepIcon). */
    static final int BADGE = 0x1e6fd9;

    /** Map, pop-up, "directions to here", the transit tab and the typed start. */
    static void transitForm(Emulator emu, String from) throws Exception {
        assertTrue(emu.toMap(30000));
        // The sleeps give the pop-up, the form and its tab time to open before the next key.
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT); // "next tab": transit
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        DirectionsFormTest.typePlace(emu, from);
    }

    /** Whether the three trips (their line badges) show within 10 s. */
    static boolean tripsShown(final Emulator emu) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.count(BADGE) > 3 * 50;
            }
        }, 10000);
    }

    @Test
    public void tripTimeTripsEarlierLaterChosen() throws Exception {
        final Emulator emu = Emulator.launch();
        transitForm(emu, "Hauptbahnhof"); // a ride with two stops between
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // Time: the page opens on its date row
        // Two UPs from the date row reach the time mode row, where SELECT picks "Arrive by".
        emu.press(Emulator.UP);
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT); // "Arrive by"
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        // The date is typed as year, month and day digits: YEAR*10000 + (MONTH+1)*100 + DATE.
        // Calendar.MONTH counts from 0, hence the +1.
        SearchTest.type(emu, "" + (when.get(Calendar.YEAR) * 10000 + (when.get(Calendar.MONTH) + 1) * 100 + when.get(Calendar.DATE)));
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "0930");
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // Continue
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no transit request", timesAsked(emu, 0));
        // The expected time is tomorrow at 9:30 local time; seconds left over from now are dropped
        // by the division by 60000.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        String asked = (String) emu.server.tripTimes.elementAt(0);
        // The first field of the entry is in seconds: dividing it by 60 and the Calendar millis by
        // 60000 compares whole minutes. The rest must read |1|0.
        assertEquals("the trip time (arrive by 9:30 tomorrow) was not asked for: " + asked, when.getTime().getTime() / 60000
                + "|1|0", Long.parseLong(asked.substring(0, asked.indexOf('|'))) / 60 + asked.substring(asked.indexOf('|')));
        boolean trips = tripsShown(emu);
        emu.save("transit-trips");
        assertTrue("no transit trips shown (target/emu/transit-trips.png)", trips);
        // Right of the rows, up to the scroll bar, nothing is drawn: a row wider than the panel,
        // or the horizontal scroll bar such a row brings, would be.
        assertEquals("the trip list is wider than its panel (target/emu/transit-trips.png)", 7 * 284,
            Emulator.count(emu.frame().getSubimage(218, 4, 7, 284), 0xffffff));
        // Three DOWNs pass the three trips and reach the earlier row.
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN); // past the trips to the earlier row
        }
        emu.press(Emulator.SELECT);
        boolean earlier = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Exactly two directions requests: the first one plus the earlier row's request.
                return DirectionsFormTest.directionsRequests(emu) == 2;
            }
        }, 10000);
        assertTrue("earlier trips were not asked for: " + emu.requests(), earlier);
        Thread.sleep(1000);
        emu.press('6'); // NextKey: later trips
        boolean again = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.directionsRequests(emu) == 3;
            }
        }, 10000);
        assertTrue("later trips were not asked for: " + emu.requests(), again);
        Thread.sleep(1000);
        // The count is taken before the press, so timesAsked waits for one more entry.
        final int laterAsked = emu.server.tripTimes.size();
        emu.press('6'); // later again: on from the trips shown
        // The second later request must ask from the trips shown, so its time field differs from
        // the previous entry's.
        assertTrue("later trips were not asked for again: " + emu.requests(), timesAsked(emu, laterAsked));
        assertTrue("the second later trips were asked for the time of the first: " + emu.server.tripTimes,
            !timeAsked(emu, laterAsked).equals(timeAsked(emu, laterAsked - 1)));
        boolean shown = tripsShown(emu);
        emu.save("transit-later");
        assertTrue("the later trips are not shown (target/emu/transit-later.png)", shown);
        for (int i = 0; i < 5; ++i) {
            emu.press(Emulator.DOWN); // past the trips, earlier and later to the options row
        }
        emu.press(Emulator.SELECT); // the route options: "Prefer", on "Best route"
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // "Less walking"
        emu.save("transit-options");
        emu.press(Emulator.SOFT2); // Done
        boolean sent = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // "Less walking" must be recorded as the option 3=2.
                return emu.server.options.contains("3=2");
            }
        }, 10000);
        assertTrue("no options row, or \"Less walking\" was not sent (target/emu/transit-options.png): " + emu.server.options, sent);
        Thread.sleep(1000);
        assertTrue("the trips are not shown after the options", tripsShown(emu));
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // the second trip
        boolean drawn = SearchTest.shows(emu, SearchTest.PIN, 200);
        emu.save("transit-chosen");
        assertTrue("the chosen trip is not drawn with its stops (target/emu/transit-chosen.png)", drawn);

        // Its steps from the alerts row: walk and its end, the ride and its end, the ride's
        // stops summed up, "Show all stops"; select shows the two stops under it with the line's badge.
        emu.press('#');
        for (int i = 0; i < 6; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN); // the second stop: both stop rows stand at the bottom of the list
        boolean stops = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Rows 240..301, the bottom 62 rows, must hold more than 300 badge pixels, since
                // both stop rows stand there.
                return Emulator.count(emu.frame().getSubimage(0, 240, 240, 62), BADGE) > 300;
            }
        }, 5000);
        emu.save("transit-stops");
        assertTrue("the ride's stops do not show (target/emu/transit-stops.png)", stops);
    }

    /** Whether within 10 s the stand-in has recorded (as it answers) more than n transit requests' times. */
    static boolean timesAsked(final Emulator emu, final int n) throws Exception {
        // Strictly more than n entries; with n = 0, at least one transit request.
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.server.tripTimes.size() > n;
            }
        }, 10000);
    }

    /** The time the n-th transit request asked for. */
    static String timeAsked(Emulator emu, int n) {
        // Returns the time field, the text before the first '|'.
        String asked = (String) emu.server.tripTimes.elementAt(n);
        return asked.substring(0, asked.indexOf('|'));
    }
}
