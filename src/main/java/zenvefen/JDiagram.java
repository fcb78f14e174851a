package zenvefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/*
 * The diagram of a view: height (2), distance from the launch (3), vario (4), speed (6) or heading (8)
 * of the selected flights over time, each flight in its colour. The time axis is the local time
 * (ms on Main.refdatum, as JFlightlist.selected_logpoint), relative to each launch when several flights
 * are selected and JFlightDataContainer.view_relativetime is on. A click selects that moment.
 *
 */
public class JDiagram extends ChartPanel
{
    int viewmode;
    XYPlot plot = null;
    ValueMarker marker = null;

    public JDiagram(int viewmode)
    {
        super(null, false, true, true, true, false);
        this.viewmode = viewmode;
        addChartMouseListener(new ChartMouseListener()
        {
            @Override
            public void chartMouseClicked(ChartMouseEvent e)
            {
                if (plot != null && e.getTrigger().getButton() == java.awt.event.MouseEvent.BUTTON1)
                {
                    Rectangle2D area = getScreenDataArea();
                    double x = plot.getDomainAxis().java2DToValue(e.getTrigger().getX(), area, plot.getDomainAxisEdge());
                    JFlightlist.selected_logpoint = Math.round(x);
                    ShowSelectedLogpoint();
                    JView.ShowSelectedLogpoint();
                }
            }

            @Override
            public void chartMouseMoved(ChartMouseEvent e)
            {
            }
        });
    }

    /** Builds the chart again from the selected flights */
    public void Update()
    {
        List<JFlight> flights = new ArrayList<JFlight>();
        if (JFlightlist.flightlist != null)
        {
            for (JFlight flight : JFlightlist.flightlist.list)
            {
                if (flight.IsSelected())
                {
                    flights.add(flight);
                }
            }
        }
        XYSeriesCollection dataset = CreateDataset(viewmode, flights);
        DateAxis timeaxis = new DateAxis(JLocale.International.getString("DiagramTime"));
        timeaxis.setTimeZone(TimeZone.getTimeZone("UTC"));    // the x values are local times written as UTC
        NumberAxis valueaxis = new NumberAxis(JLocale.International.getString(AxisKey(viewmode)));
        valueaxis.setAutoRangeIncludesZero(viewmode == JView.MODE_DISTANCE || viewmode == JView.MODE_SPEED);
        if (viewmode == JView.MODE_HEADING)
        {
            valueaxis.setRange(0, 360);
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(viewmode != JView.MODE_HEADING, viewmode == JView.MODE_HEADING);
        for (int i = 0; i < dataset.getSeriesCount(); i++)
        {
            SeriesKey key = (SeriesKey) dataset.getSeries(i).getKey();
            int flightnr = key.flightnr;
            boolean baro = key.baro;
            renderer.setSeriesPaint(i, JCommon.GetDiffColor(flightnr, baro ? 0.6f : 1.0f));
            renderer.setSeriesStroke(i, baro ? new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[]
            {
                4.0f, 3.0f
            }, 0.0f) : new BasicStroke(1.5f));
            renderer.setSeriesShape(i, new Rectangle2D.Double(-1, -1, 2, 2));
        }
        plot = new XYPlot(dataset, timeaxis, valueaxis, renderer);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        marker = new ValueMarker(JFlightlist.selected_logpoint, Color.ORANGE, new BasicStroke(2.0f));
        plot.addDomainMarker(marker);
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, dataset.getSeriesCount() > 1);
        chart.setBackgroundPaint(getBackground());
        setChart(chart);
    }

    /** Moves the marker of the selected moment */
    public void ShowSelectedLogpoint()
    {
        if (marker != null)
        {
            marker.setValue(JFlightlist.selected_logpoint);
        }
    }

    static String AxisKey(int viewmode)
    {
        switch (viewmode)
        {
            case JView.MODE_DISTANCE:
                return ("DiagramDistance");
            case JView.MODE_VARIO:
                return ("DiagramVario");
            case JView.MODE_SPEED:
                return ("DiagramSpeed");
            case JView.MODE_HEADING:
                return ("DiagramHeading");
            default:
                return ("DiagramHeight");
        }
    }

    /** Key of a series: the shown text, the flight's colour number and whether it is the baro height */
    static class SeriesKey implements Comparable<SeriesKey>
    {
        String text;
        int flightnr;
        boolean baro;

        SeriesKey(String text, int flightnr, boolean baro)
        {
            this.text = text;
            this.flightnr = flightnr;
            this.baro = baro;
        }

        @Override
        public int compareTo(SeriesKey other)
        {
            return (Integer.compare(flightnr * 2 + (baro ? 1 : 0), other.flightnr * 2 + (other.baro ? 1 : 0)));
        }

        @Override
        public String toString()
        {
            return (text);
        }
    }

    /*
     * The time offset (ms) subtracted from a flight's fix times: its launch time when several flights
     * are shown relative to their launches, else 0 (the same rule as the map's selected fix).
     *
     */
    static long TimeOffset(JFlight flight)
    {
        if (JFlightlist.flightlist == null || JFlightlist.flightlist.numberofselectedflights == 1 || !JFlightDataContainer.view_relativetime)
        {
            return (0);
        }
        return (flight.startTime.Get().add(flight.UTCCorrection.Get()).GetMillisecond(Main.refdatum) - new JFlightTime(0, 0, 0).GetMillisecond(Main.refdatum));
    }

    /** The x value (ms) of a fix: its local time on Main.refdatum minus the flight's offset */
    static long FixTime(JFlight flight, JLogpoint p, long offset)
    {
        return (p.time.add(flight.UTCCorrection.Get()).GetMillisecond(Main.refdatum) - offset);
    }

    /*
     * The series of a diagram: per flight with a track one series (height: GPS, and baro when the flight
     * has both), named "#flightnumber [GPS|Baro]".
     *
     */
    static XYSeriesCollection CreateDataset(int viewmode, List<JFlight> flights)
    {
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (int nr = 0; nr < flights.size(); nr++)
        {
            JFlight flight = flights.get(nr);
            if (flight.igcinfo == -1 || flight.logpointlist == null || flight.logpointlist.size() < 2)
            {
                continue;
            }
            String name = "#" + flight.flightnumber;
            long offset = TimeOffset(flight);
            if (viewmode == JView.MODE_HEIGHT)
            {
                XYSeries gps = new XYSeries(new SeriesKey(name + (flight.igcinfo == 2 ? "" : " " + JLocale.International.getString("DiagramGPS")), nr, false), false, true);
                XYSeries baro = new XYSeries(new SeriesKey(name + " " + JLocale.International.getString("DiagramBaro"), nr, true), false, true);
                for (JLogpoint p : flight.logpointlist)
                {
                    long t = FixTime(flight, p, offset);
                    if (flight.igcinfo == 2)
                    {
                        gps.add(t, p.baroHeight, false);    // no GPS height: the baro height is the only one
                    }
                    else
                    {
                        gps.add(t, p.height, false);
                    }
                    if (flight.igcinfo == 0)
                    {
                        baro.add(t, p.baroHeight, false);
                    }
                }
                dataset.addSeries(gps);
                if (baro.getItemCount() > 0)
                {
                    dataset.addSeries(baro);
                }
                continue;
            }
            XYSeries series = new XYSeries(new SeriesKey(name, nr, false), false, true);
            JLogpoint launch = flight.logpointlist.get(flight.GetLogpointFromTime(flight.startTime.Get()));
            for (int i = 0; i < flight.logpointlist.size(); i++)
            {
                JLogpoint p = flight.logpointlist.get(i);
                double value;
                switch (viewmode)
                {
                    case JView.MODE_DISTANCE:
                        value = p.CalcDistance(launch);
                        break;
                    case JView.MODE_VARIO:
                        value = flight.GetVario(i, 5);
                        break;
                    case JView.MODE_SPEED:
                        value = p.gpsspeed;
                        break;
                    default:
                        value = p.gpsheading;
                        break;
                }
                series.add(FixTime(flight, p, offset), value, false);
            }
            dataset.addSeries(series);
        }
        return (dataset);
    }
}
