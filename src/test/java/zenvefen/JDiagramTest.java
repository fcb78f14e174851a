/*
 * Builds a three-fix track with known heights, speeds and headings and checks the series that
 * JDiagram.CreateDataset returns for each diagram mode, including two flights plotted relative to
 * their launches. A second test paints a JDiagram off-screen, clicks the middle of its data area,
 * and checks the selected time and the marker. Both tests replace the static
 * JFlightlist.flightlist, and the first also sets JFlightDataContainer.view_relativetime; the
 * @After method restores both for later tests.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Test;

/*
 * What the diagrams plot from a known track, and selecting a moment by a click.
 *
 */
public class JDiagramTest
{
    /** 3 fixes 10 s apart, 0.001 degrees (111 m) north each, climbing; local time = UTC + 1 h */
    static JFlight Track(int flightnumber, int hour)
    {
        JFlight f = new JFlight();
        f.flightnumber = flightnumber;
        f.igcinfo = 0;
        f.UTCCorrection.SetOriginal(new JFlightTime(1, 0, 0));
        f.startTime.SetOriginal(new JFlightTime(hour, 0, 0));
        for (int i = 0; i < 3; i++)
        {
            // For hour 10 the time strings are 100000, 100010 and 100020, so the fixes lie at
            // 10:00:00, :10 and :20. GPS heights are 1000, 1015 and 1030, and baro heights are
            // 990, 1005 and 1020.
            JLogpoint p = new JLogpoint(String.format("%02d00%02d", hour, i * 10), 47.0 + i * 0.001, 11.0, 1000 + i * 15, 990 + i * 15, 'A');
            p.gpsspeed = 40 + i;
            p.gpsheading = 10 * i;
            f.logpointlist.add(p);
        }
        return (f);
    }

    /**
     * This is read when each test instance is created, before a test swaps the static list, so
     * Reset can put the list back.
     */
    JFlightlist oldlist = JFlightlist.flightlist;

    @After
    public void Reset()
    {
        JFlightlist.flightlist = oldlist;
        JFlightDataContainer.view_relativetime = false;
    }

    @Test
    public void DiagramsPlotTheTrack()
    {
        JFlight f = Track(7, 10);
        // The x values are milliseconds on Main.refdatum in local time: the first fix at 10:00 UTC
        // plus the one-hour correction gives 11:00.
        long t0 = new JFlightTime(11, 0, 0).GetMillisecond(Main.refdatum);
        XYSeriesCollection height = JDiagram.CreateDataset(JView.MODE_HEIGHT, Arrays.asList(f));
        assertEquals(2, height.getSeriesCount());    // GPS and baro
        assertEquals("#7 GPS", height.getSeries(0).getKey().toString());
        assertEquals(t0, height.getX(0, 0).longValue());
        assertEquals(t0 + 20000, height.getX(0, 2).longValue());
        assertEquals(1030, height.getY(0, 2).intValue());
        assertEquals(1020, height.getY(1, 2).intValue());
        XYSeriesCollection distance = JDiagram.CreateDataset(JView.MODE_DISTANCE, Arrays.asList(f));
        assertEquals(0.0, distance.getYValue(0, 0), 1e-9);
        // Each fix moves 0.001 degrees north, about 111.2 m, so after two steps the distance is
        // 0.2224 km.
        assertEquals(0.2224, distance.getYValue(0, 2), 0.001);
        // Between fix 0 and fix 1 the height climbs 15 m in 10 s, which gives 1.5 m/s.
        assertEquals(1.5, JDiagram.CreateDataset(JView.MODE_VARIO, Arrays.asList(f)).getYValue(0, 1), 1e-9);
        assertEquals(42.0, JDiagram.CreateDataset(JView.MODE_SPEED, Arrays.asList(f)).getYValue(0, 2), 1e-9);
        assertEquals(20.0, JDiagram.CreateDataset(JView.MODE_HEADING, Arrays.asList(f)).getYValue(0, 2), 1e-9);
        // two flights relative to their launches start at the same x
        f.igcinfo = 1;    // no baro: one height series
        JFlight g = Track(8, 14);
        JFlightlist.flightlist = new JFlightlist();
        JFlightlist.flightlist.numberofselectedflights = 2;
        JFlightDataContainer.view_relativetime = true;
        XYSeriesCollection both = JDiagram.CreateDataset(JView.MODE_HEIGHT, Arrays.asList(f, g));
        // f, now without baro, gives one series; g gives GPS and baro, so there are three in all.
        assertEquals(3, both.getSeriesCount());
        // f launches at 10:00 and g at 14:00, so equal first x values show that time is counted
        // from each launch.
        assertEquals(both.getX(0, 0), both.getX(1, 0));
    }

    @Test
    public void ClickSelectsTheMoment() throws Exception
    {
        final JFlight f = Track(7, 10);
        f.SetSelected(true);
        SwingUtilities.invokeAndWait(() ->
        {
            JFlightlist.flightlist = new JFlightlist();
            JFlightlist.flightlist.list.add(f);
            JFlightlist.flightlist.numberofselectedflights = 1;
            JDiagram diagram = new JDiagram(JView.MODE_HEIGHT);
            diagram.setSize(400, 300);
            diagram.Update();
            // Drawing once lays out the chart, so getScreenDataArea then returns the plot
            // rectangle that the click aims at.
            diagram.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
            Rectangle2D area = diagram.getScreenDataArea();
            int x = (int) Math.round(area.getCenterX());
            // The axis spans the 20 s of the track, 11:00:00 to 11:00:20 local, so its centre is
            // t0 + 10000 ms. The 500 ms tolerance covers rounding the centre to a whole pixel.
            diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_CLICKED, 0, 0, x, (int) area.getCenterY(), 1, false, MouseEvent.BUTTON1));
            long t0 = new JFlightTime(11, 0, 0).GetMillisecond(Main.refdatum);
            // the middle of the time axis: 10 s after the first fix
            assertEquals(t0 + 10000, JFlightlist.selected_logpoint, 500);
            assertEquals(JFlightlist.selected_logpoint, diagram.marker.getValue(), 0.0);
        });
    }
}
