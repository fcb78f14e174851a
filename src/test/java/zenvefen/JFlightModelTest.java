/*
 * Checks the text formats accepted by JFlightTime.SetTime and its signed difference, and that the
 * local start time in the flight list wraps into a 24-hour time of day.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The flight model: time parsing rules and the local start time
 */
public class JFlightModelTest
{
    @Test
    public void timeParsesAllFormats()
    {
        JFlightTime t = new JFlightTime();
        assertTrue(t.SetTime("123456"));
        assertEquals("12:34:56", t.toString());
        // "01:02" is read as hours:minutes: 3600 + 120 = 3720 s.
        assertTrue(t.SetTime("01:02"));
        assertEquals(3720, t.GetSeconds());
        assertTrue(t.SetTime("+2"));
        assertEquals("02:00:00", t.toString());
        // The ".50" is a fraction of an hour, so -3.5 h gives -03:30:00.
        assertTrue(t.SetTime("-3.50"));
        assertEquals("-03:30:00", t.toString());
        assertEquals("-03:30:00", new JFlightTime(10, 0, 0).minus(new JFlightTime(13, 30, 0)).toString());
        // A failed parse leaves the previous value: -12600 s is -3.5 h.
        assertFalse(t.SetTime("abc"));
        assertEquals(-12600, t.GetSeconds());
    }

    @Test
    public void localStartTimeInTheListIsATimeOfDay()
    {
        JFlight f = new JFlight();
        f.startTime.Set(new JFlightTime(23, 30, 25));
        f.UTCCorrection.Set(new JFlightTime(9, 0, 0));
        // 23:30:25 + 9 h = 32:30:25, which wraps to 08:30:25.
        assertEquals("08:30:25", JFlightlist.GetCellValue(f, JFlightlist.COL_TIME));
        f.startTime.Set(new JFlightTime(2, 0, 25));
        f.UTCCorrection.SetTime("-5");
        // 02:00:25 - 5 h is below zero and wraps to 21:00:25 on the previous day.
        assertEquals("21:00:25", JFlightlist.GetCellValue(f, JFlightlist.COL_TIME));
    }
}
