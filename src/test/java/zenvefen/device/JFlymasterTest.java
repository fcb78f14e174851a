/*
 * Runs JFlymaster and JSerialPort against a simulated Flymaster. socat links two pseudo-terminals;
 * the FlymasterStandIn program serves a generated IGC file on one end, and the tests talk to the
 * other. A daemon thread copies the program's output into a queue, and Expect consumes it to
 * confirm what the device received, in the order the lines were printed. All tests share the one
 * process pair started in StartStandIn, and they are skipped when socat is not installed.
 */
package zenvefen.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvefen.JFlight;
import zenvefen.JLogpoint;
import zenvefen.JWayPoint;
import zenvefen.Main;
import zenvefen.airspace.JAirspace;
import zenvefen.airspace.JAirspaceArray;

/*
 * JFlymaster and JSerialPort against the Flymaster stand-in (stubs/flymaster) on a socat pty pair.
 * 
 */
public class JFlymasterTest
{
    /**
     * Temporary folder holding the IGC file, the pty links and the save path.
     */
    static File dir;
    static String port;
    static Process socat;
    static Process standin;
    /**
     * The reader thread fills this queue and Expect drains it. Lines that do not match are
     * discarded, so each Expect sees only output printed after the previous match.
     */
    static final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<String>();

    // the generated track: 150 fixes every second, a 300 s gap (a new key record), 150 more
    static final int FIXES = 300;
    static String[] time = new String[FIXES];
    /**
     * Values are degrees times 60000, so lat / 60000 is the whole degrees and lat % 60000 is the
     * MMmmm field of the B record.
     */
    static int[] lat = new int[FIXES];   // 1/1000 minute
    static int[] lon = new int[FIXES];
    static int[] gps = new int[FIXES];
    static int[] baro = new int[FIXES];
    static char[] fix = new char[FIXES];  // 'V' (no 3D fix) on key records 0 and 150 and on some deltas

    @BeforeClass
    public static void StartStandIn() throws Exception
    {
        // Assume turns a missing socat into skipped tests rather than failures.
        Assume.assumeTrue("socat is not installed", new File("/usr/bin/socat").canExecute() || new File("/bin/socat").canExecute());
        dir = Files.createTempDirectory("zf-device").toFile();
        // Backslashes become forward slashes, so the save path has one separator style on every
        // platform.
        Main.SavePath = dir.getAbsolutePath().replace("\\", "/");
        System.setProperty("zenvefen.server", "http://127.0.0.1:9");   // no time zone lookup on the net

        File igc = new File(dir, "flight.igc");
        PrintWriter w = new PrintWriter(igc, "ISO-8859-1");
        w.print("AXXXStandInTest\r\nHFDTE150724\r\n");
        for (int i = 0; i < FIXES; i++)
        {
            // Time counts seconds since midnight from 10:00:00, and from fix 150 on, 300 s are
            // added. That makes fix 149 10:02:29, fix 150 10:07:30 and fix 299 10:09:59.
            int t = 10 * 3600 + i + (i >= 150 ? 300 : 0);
            time[i] = String.format("%02d%02d%02d", t / 3600, (t / 60) % 60, t % 60);
            // The i % 7 and i % 5 terms make the steps uneven. Fix 0 is 45*60000+40000, written as
            // 45 degrees 40.000 minutes.
            lat[i] = 45 * 60000 + 40000 + 5 * i + (i % 7);
            lon[i] = 4 * 60000 + 50000 + 3 * i - (i % 5) * 2;
            // The height is a sine of about ±60 m plus a 400 m step after the gap, so it peaks
            // near 1960. Baro is always 23 below GPS.
            gps[i] = 1500 + (int) Math.round(60 * Math.sin(i / 10.0)) + (i >= 150 ? 400 : 0);
            baro[i] = gps[i] - 23;
            // 'V' falls on i = 0, 50, 100, 150, 200 and 250 and on 151.
            fix[i] = i % 50 == 0 || i == 151 ? 'V' : 'A';
            // The B record holds the time, DDMMmmm N, DDDMMmmm E, the fix letter, then five-digit
            // baro and GPS heights.
            w.print(String.format("B%s%02d%05dN%03d%05dE%c%05d%05d\r\n", time[i], lat[i] / 60000, lat[i] % 60000, lon[i] / 60000,
                    lon[i] % 60000, fix[i], baro[i], gps[i]));
        }
        w.close();

        port = dir.getAbsolutePath() + "/ttyZF0";
        String peer = dir.getAbsolutePath() + "/ttyZF1";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).redirectErrorStream(true)
                .start();
        // Polls for up to 50 × 100 ms until socat has created both link files.
        for (int i = 0; i < 50 && !(new File(port).exists() && new File(peer).exists()); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("socat pty pair", new File(peer).exists());

        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the single source file with the java of the running JVM, on the peer end, with
        // the IGC file it is to serve.
        standin = new ProcessBuilder(java, "stubs/flymaster/FlymasterStandIn.java", peer, igc.getAbsolutePath()).redirectErrorStream(true)
                .start();
        // Reads the program's merged stdout and stderr until the stream closes; an exception ends
        // the thread quietly.
        Thread reader = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    BufferedReader r = new BufferedReader(new InputStreamReader(standin.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null)
                    {
                        output.add(line);
                    }
                }
                catch (Exception e)
                {
                    // stand-in stopped
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests while it is blocked reading.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the program reports it is ready, or fails after 30 s.
        Expect("ready:");
    }

    @AfterClass
    public static void StopStandIn()
    {
        if (standin != null)
        {
            standin.destroy();
        }
        if (socat != null)
        {
            socat.destroy();
        }
    }

    /** The next stand-in output line starting with prefix (other lines are dropped) */
    static String Expect(String prefix) throws Exception
    {
        // The deadline is checked after each 200 ms poll, so a queue that stays empty still ends
        // in an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            String line = output.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix))
            {
                return line;
            }
        }
        throw new AssertionError("stand-in did not print " + prefix);
    }

    @Test
    public void TestConnection()
    {
        JFlymaster fm = new JFlymaster(port);
        assertTrue(fm.TestConnection());
        assertEquals("Flymaster StandIn", fm.GetModelID());
        assertEquals("4711", fm.GetSerialNr());
        assertEquals("2.3", fm.GetFirmwareVersion());
        assertEquals("1", fm.GetHardwareVersion());

        // With no device behind the path, TestConnection is false and the model ID is empty, not
        // null.
        JFlymaster wrong = new JFlymaster(dir.getAbsolutePath() + "/ttyNone");
        assertFalse(wrong.TestConnection());
        assertEquals("", wrong.GetModelID());
    }

    @Test
    public void FlightArrivesWhole()
    {
        JFlymaster fm = new JFlymaster(port);
        ArrayList<JFlight> list = fm.ReadFlightlist();
        assertEquals(1, list.size());
        JFlight listed = list.get(0);
        // The duration runs from the first to the last fix, 10:00:00 to 10:09:59, gap included.
        assertEquals("15.07.2024", listed.date.Get().toString());
        assertEquals("10:00:00", listed.startTime.Get().toString());
        assertEquals("00:09:59", listed.duration.Get().toString());

        // A result of 0 is expected, and listed.logpointlist is filled in place.
        assertEquals(0, fm.ReadFlight(listed));
        List<JLogpoint> track = listed.logpointlist;
        assertEquals(FIXES, track.size());
        for (int i = 0; i < FIXES; i++)
        {
            JLogpoint p = track.get(i);
            assertEquals("time " + i, time[i], p.time.IGCString());
            // The 1e-9 tolerance on degrees means every thousandth of a minute must survive the
            // transfer; baro may differ by 1.
            assertEquals("latitude " + i, lat[i] / 60000.0, p.lattitude, 1e-9);
            assertEquals("longitude " + i, lon[i] / 60000.0, p.longitude, 1e-9);
            assertEquals("GPS height " + i, gps[i], p.height);
            assertEquals("baro height " + i, baro[i], p.baroHeight, 1.0);
            assertEquals("fix " + i, fix[i], p.fixtype);
        }

        // imported as into the book: figures and the device identity for the IGC export
        assertTrue(fm.TestConnection());
        JFlight flight = JDeviceSettings.ReadFlight(fm, listed, JDeviceSettings.IdentityText(fm));
        assertNotNull(flight);
        assertEquals(FIXES, flight.logpointlist.size());
        assertEquals("15.07.2024", flight.date.Get().toString());
        assertTrue(flight.maxHeight.Get() >= 1900);
        assertNotNull(flight.olc);
        assertFalse(flight.manufacturerGps.isNew());
        // The identity text stored in manufacturerGps splits back into model, hardware version,
        // firmware version and serial number.
        assertEquals(Arrays.asList("Flymaster StandIn", "1", "2.3", "4711"),
                Arrays.asList(JDeviceSettings.DeviceIdentity(flight.manufacturerGps.Get())));
    }

    @Test
    public void WaypointsSentAndReadBack() throws Exception
    {
        // The constructor gets 4.8325 before 45.6725, while the device echoes 45.672500 first.
        // BRAVO covers negative values in both coordinates.
        JWayPoint north = new JWayPoint(4.8325, 45.6725, 1234.0, "ALPHA", "");
        JWayPoint south = new JWayPoint(-70.5125, -33.4375, 512.0, "BRAVO", "");
        JFlymaster fm = new JFlymaster(port);
        fm.SendWayPoints(new ArrayList<JWayPoint>(Arrays.asList(north, south)));
        assertTrue(Expect("held: waypoint ALPHA").contains("45.672500 4.832500 1234.0"));
        assertTrue(Expect("held: waypoint BRAVO").contains("-33.437500 -70.512500 512.0"));

        ArrayList<JWayPoint> read = fm.ReadWayPoints();
        assertEquals(2, read.size());
        for (JWayPoint sent : Arrays.asList(north, south))
        {
            JWayPoint back = read.get(sent == north ? 0 : 1);
            assertEquals(sent.name, back.name);
            // After the round trip, coordinates may differ by 2e-5 degrees and heights by 0.01.
            assertEquals(sent.latitude, back.latitude, 2e-5);
            assertEquals(sent.longitude, back.longitude, 2e-5);
            assertEquals(sent.height, back.height, 0.01);
        }
    }

    @Test
    public void AirspaceSentAndCleared() throws Exception
    {
        File openair = new File(dir, "test.openair.txt");
        PrintWriter w = new PrintWriter(openair, "UTF-8");
        // TESTAREA is two DP corners around one DA arc centred on X; CIRCLE is a 1 NM DC around
        // the same X.
        w.print("AC C\nAN TESTAREA\nAL GND\nAH 3000ft\nDP 45:40:00 N 004:50:00 E\nV X=45:40:00 N 004:55:00 E\nDA 2,270,360\n"
                + "DP 45:45:00 N 004:50:00 E\nAC CTR\nAN CIRCLE\nAL GND\nAH 3000ft\nV X=45:40:00 N 004:55:00 E\nDC 1\n");
        w.close();
        JAirspaceArray airspace = new JAirspaceArray();
        airspace.ReadFile(openair.getAbsolutePath());
        assertEquals(2, airspace.list.size());
        JAirspace a = airspace.list.get(0);
        // Counts real corners and skips ARC_MARKER entries; this is the point count the device
        // must report for TESTAREA.
        int points = 0;
        for (int i = 0; i < a.pointlist.size(); i++)
        {
            if (a.pointlist.get(i).getLatitude() != JAirspace.ARC_MARKER)
            {
                points++;
            }
        }

        JFlymaster fm = new JFlymaster(port);
        assertTrue(fm.SendAirspace(airspace));
        Expect("held: airspace 2 areas");
        // The expected line has class 6 for C, floor 0 for GND and ceiling 914 for 3000 ft, which
        // is 914.4 m.
        assertEquals("held: area TESTAREA class 6 floor 0 ceiling 914 points " + points + " arcs " + a.arclist.size(), Expect("held: area"));
        assertEquals(1, a.arclist.size());
        // A circle is sent as no corner points and a single arc.
        assertEquals("held: area CIRCLE class 9 floor 0 ceiling 914 points 0 arcs 1", Expect("held: area"));

        // After clearing, the device must report an empty airspace list.
        assertTrue(fm.ClearAirspace());
        Expect("held: airspace 0 areas");
    }

    /** A device that keeps sending other lines: WaitForString still gives up at its timeout */
    @Test(timeout = 10000)
    public void WaitForStringEndsWhileOtherLinesKeepComing() throws Exception
    {
        String gps = dir.getAbsolutePath() + "/ttyGPS";
        // socat emits one GGA sentence every 50 ms, 400 times, for about 20 s, so lines keep
        // coming throughout the 1000 ms wait.
        ProcessBuilder pb = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + gps, "system:for i in $(seq 400); do echo $GPS; sleep 0.05; done");
        // The sentence travels in an environment variable, so the command string itself contains
        // no $ for the shell to expand.
        pb.environment().put("GPS", "$GPGGA,100000,4540.000,N,00450.000,E,1,08,0.9,1500.0,M,,,,*4B");
        Process device = pb.start();
        for (int i = 0; i < 50 && !new File(gps).exists(); i++)
        {
            Thread.sleep(100);
        }
        JSerialPort serial = new JSerialPort();
        serial.connect(gps);
        // With the expected text never arriving, WaitForString still returns within its timeout,
        // and returns a line it did read.
        assertTrue(serial.WaitForString("$PFMCTT,ACK", 1000).startsWith("$GPGGA"));
        serial.disconnect();
        device.destroy();
    }

    @Test
    public void IdentityFromGpsText()
    {
        // The model is the text before FW:, firmware and hardware come from FW: and HW:, and the
        // serial is empty. A bare name is trimmed and its other fields are empty.
        assertEquals(Arrays.asList("Flymaster GpsSD", "1", "1.06", ""),
                Arrays.asList(JDeviceSettings.DeviceIdentity("Flymaster GpsSD  FW:1.06 HW:1")));
        assertEquals(Arrays.asList("Skytraxx", "", "", ""), Arrays.asList(JDeviceSettings.DeviceIdentity(" Skytraxx ")));
    }
}
