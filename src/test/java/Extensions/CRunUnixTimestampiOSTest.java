/*
 * Checks the timestamp extension's conversions between seconds since the epoch and "yyyy-MM-dd
 * HH:mm:ss" text, with the default zone pinned to Europe/Berlin for each test and restored
 * afterwards. Action 0 sets the moment from text and action 1 from seconds. Actions 2 to 8 add
 * years, months, weeks, days, hours, minutes and seconds, and action 9 goes back to the week's
 * Monday. Expressions 0 and 1 read the stored moment as seconds and as text.
 */
package Extensions;

import static org.junit.Assert.assertEquals;

import Objects.CExtension;

import com.quadeno.app.Main;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CRunUnixTimestampiOSTest {
    private TimeZone zone;
    private CExtension time;

    @Before
    public void start() {
        zone = TimeZone.getDefault();
        // Berlin is one hour ahead of UTC in winter, so the local time 13:45:10 is 12:45:10 UTC in
        // the expected seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Main main = Robolectric.setupActivity(Main.class);
        time = main.app.run.createObject(new CRunUnixTimestampiOS(), 0, 0, 0, new byte[0]);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private String timestamp() {
        return time.expression(0).getString();
    }

    private String date() {
        return time.expression(1).getString();
    }

    private void set(String date) {
        time.action(0, date);
    }

    @Test
    public void dateTimeToTimestampInTheDefaultZone() {
        set("2024-02-29 13:45:10");

        assertEquals("1709210710", timestamp());
        assertEquals("2024-02-29 13:45:10", date());
    }

    @Test
    public void textThatDoesNotParseKeepsThePreviousValue() {
        set("2024-02-29 13:45:10");
        set("29/02/2024");

        assertEquals("1709210710", timestamp());
        assertEquals("2024-02-29 13:45:10", date());
    }

    @Test
    public void outOfRangeFieldsRollOver() {
        set("2024-13-01 00:00:00");

        assertEquals("2025-01-01 00:00:00", date());
    }

    @Test
    public void timestampToDateTime() {
        time.action(1, "86400");
        // Empty text leaves the previous value in place. 86400 seconds is one day past the epoch,
        // shown one hour later in local winter time.
        time.action(1, "");

        assertEquals("86400", timestamp());
        assertEquals("1970-01-02 01:00:00", date());
    }

    @Test
    public void addsEachUnit() {
        set("2024-01-31 10:00:00");
        String[] expected = {
                "2025-01-31 10:00:00", "2025-02-28 10:00:00", "2025-03-07 10:00:00", "2025-03-06 10:00:00",
                "2025-03-06 23:00:00", "2025-03-06 21:30:00", "2025-03-06 22:30:00"};
        // From the start the steps are one year, then one month clamped to February's last day,
        // one week, minus a day, 13 hours, minus 90 minutes and 3600 seconds, each checked in
        // turn.
        int[] amounts = {1, 1, 1, -1, 13, -90, 3600};
        for (int i = 0; i < expected.length; i++) {
            time.action(2 + i, amounts[i]);
            assertEquals(expected[i], date());
        }
        assertEquals("1741296600", timestamp());
    }

    @Test
    public void addsAcrossLeapYearsAndMonthEnds() {
        set("2024-02-29 12:00:00");
        time.action(2, 1);
        assertEquals("2025-02-28 12:00:00", date());

        set("2024-03-31 12:00:00");
        // One month back from the 31st clamps to the 29th in a leap year.
        time.action(3, -1);
        assertEquals("2024-02-29 12:00:00", date());
    }

    @Test
    public void firstWeekdayGoesBackToMondayMidnight() {
        set("2026-12-17 15:37:21");
        // A Thursday goes back three days and its time drops to midnight; a Monday only loses its
        // time.
        time.action(9);
        assertEquals("2026-12-14 00:00:00", date());

        set("2026-12-14 08:30:00");
        time.action(9);
        assertEquals("2026-12-14 00:00:00", date());
        assertEquals("1797202800", timestamp());
    }
}
