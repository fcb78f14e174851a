package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * The flight model: time parsing rules, value wrapper states and the simple-xml round trip
 */
public class JFlightModelTest
{
    @Test
    public void timeParsesAllFormats()
    {
        JFlightTime t = new JFlightTime();
        assertTrue(t.SetTime("123456"));
        assertEquals("12:34:56", t.toString());
        assertTrue(t.SetTime("01:02"));
        assertEquals(3720, t.GetSeconds());
        assertTrue(t.SetTime("+2"));
        assertEquals("02:00:00", t.toString());
        assertTrue(t.SetTime("-3.50"));
        assertEquals("-03:30:00", t.toString());
        assertEquals("-03:30:00", new JFlightTime(10, 0, 0).minus(new JFlightTime(13, 30, 0)).toString());
        assertFalse(t.SetTime("abc"));
        assertEquals(-12600, t.GetSeconds());
    }

    @Test
    public void wrapperStatesAndXmlRoundTrip() throws Exception
    {
        JFlight f = new JFlight();
        f.pilot.SetOriginal("Hans");
        assertTrue(f.pilot.Set("Eva"));
        assertTrue(f.pilot.isNew());
        f.startTime.SetOriginal(new JFlightTime(9, 0, 0));
        assertTrue(f.startTime.SetTime("10:00:00"));
        assertTrue(f.startTime.Reset());
        assertFalse(f.startTime.isNew());
        f.date.Get().SetDate("150723");
        assertTrue(f.date.Set(new JFlightDate(2023, 7, 16)));
        f.maxHeight.SetOriginal(1600);
        f.UTCCorrection.SetOriginal(new JFlightTime(-7200));
        f.logpointlist.add(new JLogpoint("100000", 47.5, -11.25, 1000, 990, 'A'));
        f.taglist.add("Tag1");
        f.tasklist.wplist.add(new JWayPoint(11.0, 47.0, 0.0, "TP1", ""));
        f.pictureheaderlist.add(new JPictureHeader());
        f.olc.category = 2;
        f.olc.FlightWp[2][4] = 7;

        StringWriter w = new StringWriter();
        new Persister().write(f, w);
        JFlight g = new Persister().read(JFlight.class, w.toString());
        StringWriter w2 = new StringWriter();
        new Persister().write(g, w2);
        assertEquals(w.toString(), w2.toString());
        assertEquals("Eva", g.pilot.Get());
        assertTrue(g.pilot.Reset());
        assertEquals("Hans", g.pilot.Get());
        assertEquals("09:00:00", g.startTime.Get().toString());
        assertEquals("-02:00:00", g.UTCCorrection.Get().toString());
        assertTrue(g.date.Reset());
        assertEquals("15.07.2023", g.date.Get().toString());
        assertEquals("10:00:00", g.logpointlist.get(0).time.toString());
        assertEquals(-11.25, g.logpointlist.get(0).longitude, 0);
        assertEquals(7, g.olc.FlightWp[2][4]);

        JFlight empty = new Persister().read(JFlight.class, "<flight/>");
        assertEquals(-1, empty.igcinfo);
        assertEquals(-1, empty.olc.category);
        assertEquals("", empty.pilot.Get());
        assertTrue(empty.logpointlist.isEmpty());
    }
}
