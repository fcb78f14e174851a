/*
 * Builds IGC text in memory and imports it to check the figures derived from a track of known
 * shape. It then exports and re-imports a flight, and imports a folder with and without the
 * only-new setting. setUp resets the statics that the import reads or fills, namely SavePath,
 * default values, the only-new setting and the flight list. It also points zenvefen.server at a
 * local port that refuses connections, so no time zone lookup reaches the network.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IGC import (figures), export + re-import, folder import with "import only new IGC"
 */
public class JIGCImportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception
    {
        Main.SavePath = tmp.newFolder("save").getAbsolutePath().replace("\\", "/");
        Main.defaultValues = new JDefaultValues();
        // Off, so the first folder import takes every file it can read.
        Main.importonlynewIGC_setting = false;
        JFlightlist.flightlist = new JFlightlist();
        // no web service (time zone): a refused local port
        System.setProperty("zenvefen.server", "http://127.0.0.1:9");
    }

    /**
     * Writes an IGC coordinate as degrees, minutes and thousandths of a minute, then the
     * hemisphere letter. For example, 47.1 gives t = 2826000, which is 47 degrees, 6 minutes and
     * 000, so the result is 4706000N.
     */
    private static String Coord(double deg, int digits, char pos, char neg)
    {
        long t = Math.round(Math.abs(deg) * 60000);
        return String.format("%0" + digits + "d%02d%03d%c", t / 60000, (t % 60000) / 1000, t % 1000, deg < 0 ? neg : pos);
    }

    /**
     * 60 s on the ground, 300 s climbing 2 m/s and 300 s sinking 1.5 m/s while flying north at 10 m/s,
     * 60 s landed; a fix every 4 s (181 fixes), TAS extension, a task and two bad B records.
     */
    static String IGC(int starthour, boolean extension)
    {
        StringBuilder s = new StringBuilder();
        // The HFTZN time zone of 2.00 is what becomes the UTC correction of 02:00:00.
        s.append("AXXX001 test\r\nHFDTE150723\r\nHFPLTPILOT:Hans Test\r\nHFGTYGLIDERTYPE:Alpha\r\nHFTZNTIMEZONE:2.00\r\n");
        if (extension)
        {
            // This declares one extension in bytes 36 to 38 named TAS; each B record then ends
            // with 035, which gives trueairspeed 35.
            s.append("I013638TAS\r\n");
        }
        // There are three C points after the declaration line, but only the two turnpoints are
        // expected as waypoints. TP2 at 4710000N is 47 degrees 10 minutes, which is 47 + 1/6.
        s.append("C150723100000150723000102\r\nC0000000N00000000ETAKEOFF\r\nC4700000N01100000ETP1 Start\r\nC4710000N01100000ETP2 Goal\r\n");
        // Two B records that should be skipped: the first is far too short and the second has
        // letters in its latitude.
        s.append("B1000001234567N\r\n");
        s.append("B100002XX00000N01100000EA0099001000\r\n");
        double lat = 47.0;
        double h = 1000;
        // t runs from 0 to 720 in steps of 4, giving 181 fixes.
        for (int t = 0; t <= 720; t += 4)
        {
            if (t > 60 && t <= 660)
            {
                // 40 m every 4 s is 10 m/s north at 111195 m per degree. There are 150 moving
                // steps, so 6000 m in all.
                lat += 40 / 111195.0;
                // +8 m per 4 s is 2 m/s over 75 steps, so 1000 becomes 1600. Then -6 m is -1.5 m/s
                // over 75 steps, down to 1150.
                h += (t <= 360) ? 8 : -6;
            }
            // Pressure height is written 10 m below the GNSS height h. That GNSS height is what
            // the maxHeight of 1600 checks.
            s.append(String.format("B%02d%02d%02d", starthour + t / 3600, (t / 60) % 60, t % 60) + Coord(lat, 2, 'N', 'S')
                    + Coord(11.0, 3, 'E', 'W') + "A" + String.format("%05d%05d", (int) h - 10, (int) h)
                    + (extension ? "035" : "") + "\r\n");
        }
        return s.toString();
    }

    private File Write(File dir, String name, String content) throws Exception
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void importComputesFigures() throws Exception
    {
        File file = Write(tmp.getRoot(), "a.igc", IGC(10, true));
        JFlight f = JIGCImport.ImportFile(file.getCanonicalPath());
        assertNotNull(f);
        assertEquals(1, JFlightlist.flightlist.list.size());
        assertEquals(file.getCanonicalPath(), f.IGCFilename);
        assertEquals(181, f.logpointlist.size());
        assertEquals(35, f.logpointlist.get(50).trueairspeed);
        assertEquals(0, f.igcinfo);
        assertEquals("Hans Test", f.pilot.Get());
        assertEquals("15.07.2023", f.date.Get().toString());
        assertEquals("02:00:00", f.UTCCorrection.Get().toString());
        assertEquals(2, f.tasklist.wplist.size());
        assertEquals("TP2 Goal", f.tasklist.wplist.get(1).name);
        assertEquals(47.0 + 1 / 6.0, f.tasklist.wplist.get(1).latitude, 1e-9);
        // takeoff just before 10:01:00, landing about 10 min later
        int start = f.startTime.Get().GetSeconds() - 10 * 3600;
        assertTrue("start " + start, start >= 50 && start <= 62);
        assertTrue("duration " + f.duration.Get(), Math.abs(f.duration.Get().GetSeconds() - 600) <= 16);
        assertEquals(1600, f.maxHeight.Get());
        assertEquals(1000, f.minHeight);
        assertTrue("gain " + f.heightgain.Get(), Math.abs(f.heightgain.Get() - 600) <= 10);
        // The climb of 2.0 m/s and the sink of -1.5 m/s are expected in tenths.
        assertEquals(20, f.maxvario.Get());
        assertEquals(-15, f.minvario.Get());
        assertEquals(2.0, f.GetVario(50, 5), 1e-9);
        assertTrue(f.meanVario_std > 1.0 && f.meanSpeed > 30.0);
        assertEquals(6, f.maxDistance);
        assertEquals(47.0, f.logpoint_minlatitude, 1e-6);
        assertEquals(47.0 + 6000 / 111195.0, f.logpoint_maxlatitude, 1e-4);
        // 10:01:30 falls between fix 22 (10:01:28) and fix 23 (10:01:32); 23 is the one expected.
        assertEquals(23, f.GetLogpointFromTime(new JFlightTime(10, 1, 30)));
        assertEquals(new JFlightDate(2023, 7, 15), f.GetDateUTCCorrected());
        // an IGC file without track is refused
        assertNull(JIGCImport.ImportFile(Write(tmp.getRoot(), "empty.igc", "HFDTE150723\r\n").getPath()));
        assertEquals(1, JFlightlist.flightlist.list.size());
        // 180 fixes with a GPS jump in every ten-fix window of the second half: filtered, still imported
        StringBuilder jumps = new StringBuilder("HFDTE150723\r\n");
        for (int k = 0; k < 180; k++)
        {
            // The minutes are k/15 and the seconds (k*4)%60, so fixes are 4 s apart. A jump to
            // 48.0 lies about 100 km away from the 47.0x track.
            jumps.append(String.format("B10%02d%02d", k / 15, (k * 4) % 60) + Coord(k >= 90 && k % 5 == 0 ? 48.0 : 47.0 + k / 10000.0, 2, 'N', 'S')
                    + Coord(11.0, 3, 'E', 'W') + "A0100001000\r\n");
        }
        assertNotNull(JIGCImport.ImportFile(Write(tmp.getRoot(), "jumps.igc", jumps.toString()).getPath()));
    }

    @Test
    public void exportThenImportGivesSameTrack() throws Exception
    {
        // Starting at 22:00 keeps all fixes before midnight UTC, since t is at most 720 s.
        JFlight f = JIGCImport.ImportFile(Write(tmp.getRoot(), "a.igc", IGC(22, false)).getCanonicalPath());
        f.SetSelected(true);
        File out = tmp.newFolder("out");
        // One flight was selected, so one file is written, with its name built from the flight
        // date.
        assertEquals(1, JIGCImport.ExportSelected(out.getAbsolutePath()));
        File exported = new File(out, "2023-07-15-XAT-ZF1-01.igc");
        assertTrue(exported.exists());
        JFlight g = JIGCImport.ImportFile(exported.getCanonicalPath());
        assertNotNull(g);
        assertEquals(f.logpointlist.size(), g.logpointlist.size());
        for (int i = 0; i < f.logpointlist.size(); i++)
        {
            JLogpoint a = f.logpointlist.get(i), b = g.logpointlist.get(i);
            assertEquals(a.time, b.time);
            // The round trip through the IGC minute format must keep positions within 1e-7
            // degrees.
            assertEquals(a.lattitude, b.lattitude, 1e-7);
            assertEquals(a.longitude, b.longitude, 1e-7);
            assertEquals(a.height, b.height);
            assertEquals(a.baroHeight, b.baroHeight);
        }
        assertEquals(f.startTime.Get(), g.startTime.Get());
        assertEquals(f.duration.Get(), g.duration.Get());
        assertEquals(f.date.Get(), g.date.Get());
        // start 22:00 UTC, +2 h: the local date is the next day
        assertEquals("16.07.2023", f.GetDateUTCCorrected().toString());
    }

    @Test
    public void folderImportSkipsKnownFilesWhenOnlyNew() throws Exception
    {
        File dir = tmp.newFolder("igc");
        Write(dir, "a.igc", IGC(10, false));
        Write(dir, "sub/b.IGC", IGC(12, true));
        Write(dir, "bad.igc", "B12\r\n");
        Write(dir, "notes.txt", IGC(14, false));
        // a.igc and sub/b.IGC are imported, from a subfolder and with an upper-case extension.
        // notes.txt is not taken, and only bad.igc is reported, by name.
        List<String> failed = JIGCImport.ImportFolder(dir, null);
        assertEquals(2, JFlightlist.flightlist.list.size());
        assertEquals(1, failed.size());
        assertEquals("bad.igc", failed.get(0));
        Main.importonlynewIGC_setting = true;
        // With only-new on, both files already in the book are skipped.
        JIGCImport.ImportFolder(dir, null);
        assertEquals(2, JFlightlist.flightlist.list.size());
        Write(dir, "c.igc", IGC(15, false));
        // Only the added c.igc is new, so the count rises to three.
        JIGCImport.ImportFolder(dir, null);
        assertEquals(3, JFlightlist.flightlist.list.size());
    }
}
