/*
 * Imports a small CUP file into a new JWaypointsTable under a temporary SavePath before every test
 * and registers the table as Main.WayPointTable. The tests check the parsed fields, swapping short
 * name and site, reading the table back from SavePath, the launch and landing search of
 * JFlightlist against these waypoints, reading thermal hotspots from a file in SavePath, rewriting
 * a launch site's coordinates, and right-click selection in the table.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JWaypointsTableTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Of the four waypoint lines, the one with a broken latitude is not imported, so three remain;
     * doubled quotes inside a quoted field stand for one quote.
     */
    static final String CUP = String.join("\r\n",
        "name,code,country,lat,lon,elev,style,rwdir,rwlen,rwwidth,freq,desc,userdata,pics",
        "\"Koessen, Unterberg\",\"KOE\",AT,4740.000N,01224.000E,1500.0m,20,,,,,\"Launch \"\"west\"\"\",,",
        "\"Koessen Landing\",\"KOEL\",AT,4739.000N,01225.000E,600m,21,,,,,\"\",,",
        "\"Bad\",\"B\",AT,47xx.000N,01224.000E,1500m,20,,,,,,,",
        "\"Peak\",,DE,4730.500N,01100.000W,3000ft,7,,,,,,,",
        "-----Related Tasks-----",
        "\"Task\",\"KOE\",\"KOEL\"");

    JWaypointsTable table;

    @Before
    public void setUp() throws Exception
    {
        Main.SavePath = tmp.newFolder("data").getAbsolutePath().replace('\\', '/');
        table = new JWaypointsTable();
        Main.WayPointTable = table;
        File cup = tmp.newFile("sites.cup");
        // The file is written in ISO 8859-1.
        Files.write(cup.toPath(), CUP.getBytes(StandardCharsets.ISO_8859_1));
        // Importing the same file twice adds nothing the second time.
        assertEquals(3, table.ImportFile(cup.getAbsolutePath()));
        assertEquals(0, table.ImportFile(cup.getAbsolutePath()));
    }

    @Test
    public void cupImportIsKeptAndSwitchShortNameSite()
    {
        JWayPoint launch = table.WayPointlist.wplist.get(0);
        assertEquals("KOE", launch.name);
        assertEquals("Koessen, Unterberg", launch.site);
        assertEquals("Launch \"west\"", launch.description);
        assertEquals("AT", launch.country);
        // 4740.000N is 47 degrees and 40.000 minutes, 47 + 40/60; 01224.000E likewise gives 12 +
        // 24/60 = 12.4.
        assertEquals(47 + 40 / 60.0, launch.latitude, 1e-9);
        assertEquals(12.4, launch.longitude, 1e-9);
        assertEquals(1500, launch.height, 1e-9);
        // Style 20 gives Type_Start, style 21 on the next line Type_Landing.
        assertEquals(JWayPoint.Type_Start, launch.type);
        JWayPoint landing = table.WayPointlist.wplist.get(1);
        assertEquals("Koessen Landing", landing.description);
        assertEquals(JWayPoint.Type_Landing, landing.type);
        JWayPoint peak = table.WayPointlist.wplist.get(2);
        assertEquals("Peak", peak.name);
        assertEquals(-11.0, peak.longitude, 1e-9);
        // 3000 ft × 0.3048 = 914.4 m, and W makes the longitude negative.
        assertEquals(914.4, peak.height, 1e-6);

        table.table.setRowSelectionInterval(0, 0);
        // Only row 0 is selected, so only the first waypoint is swapped; the landing keeps KOEL as
        // its name.
        table.SwitchShortNameSite();
        assertEquals("Koessen, Unterberg", table.WayPointlist.wplist.get(0).name);
        assertEquals("KOE", table.WayPointlist.wplist.get(0).site);
        assertEquals("KOEL", table.WayPointlist.wplist.get(1).name);

        // restart: the table is read back from SavePath
        JWaypointsTable reloaded = new JWaypointsTable();
        assertEquals(3, reloaded.WayPointlist.wplist.size());
        assertEquals("KOE", reloaded.WayPointlist.wplist.get(0).site);
        assertEquals("Launch \"west\"", reloaded.WayPointlist.wplist.get(0).description);
    }

    @Test
    public void siteSearchTakesNearestLaunchAndLanding()
    {
        // a second launch 370 m from the first one
        table.Add(new JWayPoint(12.4, 47.67, 1400, "OTHER", "Other site", "Other launch", JWayPoint.Type_Start, "DE"));
        JFlight flight = new JFlight();
        // The first fix lies about 20 m from the imported launch at 47.6667, 12.4 and over 300 m
        // from the added one, so the nearer launch is chosen.
        flight.logpointlist.add(new JLogpoint("100000", 47.6668, 12.4002, 1500, 1500));
        flight.logpointlist.add(new JLogpoint("101500", 47.60, 12.30, 2500, 2500));
        // The last fix is close to the landing at 4739.000N 01225.000E, that is 47.65 and about
        // 12.4167.
        flight.logpointlist.add(new JLogpoint("103000", 47.6502, 12.4165, 600, 600));
        flight.startTime.Set(new JFlightTime(10, 0, 0));
        flight.duration.Set(new JFlightTime(0, 30, 0));
        flight.landingsite = "Kept";

        // The false passed to the landing search leaves the landing site already set; only the
        // call with true overwrites it.
        JFlightlist.SearchStartPlacefromWaypointDatabase(flight, false);
        JFlightlist.SearchLandingPlacefromWaypointDatabase(flight, false);
        // The launch's site, description and country go to site, startplatz and country.
        assertEquals("Koessen, Unterberg", flight.site.Get());
        assertEquals("Launch \"west\"", flight.startplatz);
        assertEquals("AT", flight.country);
        assertEquals("Kept", flight.landingsite);
        JFlightlist.SearchLandingPlacefromWaypointDatabase(flight, true);
        assertEquals("Koessen Landing", flight.landingsite);

        // nothing within reach: the values stay
        JFlight far = new JFlight();
        // A fix at 46.0, 8.0 is far from every waypoint, so even with true startplatz stays empty.
        far.logpointlist.add(new JLogpoint("100000", 46.0, 8.0, 1500, 1500));
        JFlightlist.SearchStartPlacefromWaypointDatabase(far, true);
        assertEquals("", far.startplatz);
    }

    @Test
    public void thermalHotspotsAndLaunchSiteGPSPosition() throws Exception
    {
        // No hotspot file exists in SavePath yet, so the list is empty.
        assertTrue(JWaypointsTable.ReadThermalHotspots().wplist.isEmpty());
        Files.write(new File(Main.SavePath, "dhv_hotspots.cup").toPath(), String.join("\n",
            "\"AN Kampenwand\",,DE,4745.000N,01221.000E,1000m,0,,,,",
            "\"Zugspitze\",\"ZZ\",DE,4725.000N,01059.000E,2900m,0,,,,").getBytes(StandardCharsets.UTF_8));
        // Only the first of the two lines is read, and it is typed as a thermal.
        JWayPointList hotspots = JWaypointsTable.ReadThermalHotspots();
        assertEquals(1, hotspots.wplist.size());
        assertEquals("AN Kampenwand", hotspots.wplist.get(0).name);
        assertEquals(JWayPoint.Type_Thermal, hotspots.wplist.get(0).type);

        // A new static flight list replaces any left by earlier tests.
        JFlightlist.flightlist = new JFlightlist();
        JFlight flight = new JFlight();
        flight.startplatz = "Unterberg (47.00000, 11.00000)";
        flight.SetSelected(true);
        JFlightlist.flightlist.list.add(flight);
        // Only the coordinates in parentheses change, to latitude 47.6667 and longitude 12.4 with
        // five decimals; the name before them stays.
        JFlightlist.SetLaunchSiteGPSPosition(new JWayPoint(12.4, 47.6667, 0, "", ""));
        assertEquals("Unterberg (47.66670, 12.40000)", flight.startplatz);
    }

    @Test
    public void rightClickSelectsItsRowUnlessTheRowIsSelected() throws Exception
    {
        // The table is packed into a shown frame so its rows have a size and a click point can be
        // computed.
        JFrame frame = new JFrame();
        frame.add(table);
        frame.pack();
        frame.setVisible(true);
        try
        {
            SwingUtilities.invokeAndWait(() ->
            {
                table.table.clearSelection();
                // A right click on an unselected row selects that row alone.
                RightClick(1);
                assertTrue(table.table.isRowSelected(1));
                assertEquals(1, table.table.getSelectedRowCount());
                table.table.setRowSelectionInterval(0, 2);
                // A right click on a row that is already selected keeps the three-row selection.
                RightClick(0);
                assertEquals(3, table.table.getSelectedRowCount());
                // The popup opened by the press is hidden again.
                table.table.getComponentPopupMenu().setVisible(false);
            });
        }
        finally
        {
            frame.dispose();
        }
    }

    /** A right click as X11 gives it: the press opens the popup menu */
    void RightClick(int row)
    {
        // The click lands 5 px inside the top-left corner of the row's first cell.
        Point p = table.table.getCellRect(row, 0, true).getLocation();
        p.translate(5, 5);
        // The press carries the button 3 mask and the popup-trigger flag; the release has neither.
        table.table.dispatchEvent(new MouseEvent(table.table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
        table.table.dispatchEvent(new MouseEvent(table.table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON3));
    }
}
