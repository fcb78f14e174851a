package zenvefen.airspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * One airspace read from an OpenAir file.
 */
public class JAirspace implements Comparable<JAirspace>
{
    /** latitude of the pointlist entry that marks where the next arc of arclist goes */
    public static final double ARC_MARKER = 1000.0;
    /** height used for unlimited ceilings, in feet */
    public static final double UNLIMITED = 99999.0;
    static final double EARTH_RADIUS_KM = 6371.0;
    static final double NM_KM = 1.852;

    private static final Pattern NUMBER = Pattern.compile("(\\d+(?:\\.\\d*)?)");

    public String AirspaceClass = "";
    public String Name = "";
    public String Floor = "";
    public String Ceiling = "";
    /** the points of the polygon; a point with latitude ARC_MARKER stands for the next arc of arclist */
    public List<GeoPosition> pointlist = new ArrayList<GeoPosition>();
    /** the arc segments, in order */
    public List<JAirspaceArc> arclist = new ArrayList<JAirspaceArc>();
    /** the whole outline to draw, arcs and circles as points */
    public List<GeoPosition> polylist = new ArrayList<GeoPosition>();
    /** centre of a circular airspace, null if none */
    public GeoPosition center = null;
    /** radius of a circular airspace in nautical miles, 0 if none */
    public double radius = 0;
    /** centre and a corner of the bounding box, to test the visibility */
    public GeoPosition drawcenter = null;
    public GeoPosition drawradius = null;

    public JAirspace()
    {
    }

    /** A comparison object for a limit, e.g. "FL200": ceiling and floor are set to it */
    public JAirspace(String limit)
    {
        Floor = limit;
        Ceiling = limit;
    }

    /** Orders by ceiling (in feet) */
    @Override
    public int compareTo(JAirspace other)
    {
        return Double.compare(getHeight(Ceiling), getHeight(other.Ceiling));
    }

    /**
     * A limit in feet: "FL95", "5000ft", "5000 ft AMSL", "1500m MSL", "1000ft AGL", "GND", "SFC", "UNL".
     * Heights above ground count as their number, ground as 0. Text without a number gives 0.
     */
    public static double getHeight(String limit)
    {
        if (limit == null)
        {
            return 0;
        }
        String s = limit.trim().toUpperCase(Locale.ROOT);
        if (s.startsWith("UNL"))
        {
            return UNLIMITED;
        }
        Matcher m = NUMBER.matcher(s);
        if (!m.find())
        {
            return 0;
        }
        double value = Double.parseDouble(m.group(1));
        if (s.startsWith("FL"))
        {
            return value * 100.0;
        }
        String unit = s.substring(m.end()).trim();
        if (unit.startsWith("M") && !unit.startsWith("MSL"))
        {
            return value / 0.3048;
        }
        return value;
    }

    /** The great circle distance in km */
    public static double CalcDistance(GeoPosition a, GeoPosition b)
    {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dlat = lat2 - lat1;
        double dlon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** The bearing from a to b in degrees, 0..360 (0 = north, clockwise) */
    static double CalcBearing(GeoPosition a, GeoPosition b)
    {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dlon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dlon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** The position at the distance (NM) and bearing (degrees) from the centre */
    static GeoPosition CalcPosition(GeoPosition centre, double bearing, double distance_nm)
    {
        double d = distance_nm * NM_KM / EARTH_RADIUS_KM;
        double b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(centre.getLatitude());
        double lon1 = Math.toRadians(centre.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new GeoPosition(Math.toDegrees(lat2), (Math.toDegrees(lon2) + 540.0) % 360.0 - 180.0);
    }

    /** Adds a polygon point */
    void AddPoint(GeoPosition p)
    {
        pointlist.add(p);
        polylist.add(p);
    }

    /** Adds an arc around the centre from the start to the end bearing (DA record) */
    void AddArc(GeoPosition centre, double radius_nm, double start, double end, boolean clockwise)
    {
        AddArc(centre, radius_nm, start, end, clockwise, CalcPosition(centre, start, radius_nm), CalcPosition(centre, end, radius_nm));
    }

    /** Adds an arc around the centre from p1 to p2 (DB record) */
    void AddArc(GeoPosition centre, GeoPosition p1, GeoPosition p2, boolean clockwise)
    {
        double r = CalcDistance(centre, p1) / NM_KM;
        AddArc(centre, r, CalcBearing(centre, p1), CalcBearing(centre, p2), clockwise, p1, p2);
    }

    private void AddArc(GeoPosition centre, double radius_nm, double start, double end, boolean clockwise, GeoPosition p1, GeoPosition p2)
    {
        JAirspaceArc arc = new JAirspaceArc();
        arc.kreisbogen[0] = centre;
        arc.kreisbogen[1] = p1;
        arc.kreisbogen[2] = p2;
        arc.radius = radius_nm;
        arc.uhrzeigersinn = clockwise;
        arc.angle_start = ((start % 360.0) + 360.0) % 360.0;
        arc.angle_end = ((end % 360.0) + 360.0) % 360.0;
        arclist.add(arc);
        pointlist.add(new GeoPosition(ARC_MARKER, 0));

        // sweep in degrees, in the arc's direction; equal angles make a full circle
        double sweep = clockwise ? arc.angle_end - arc.angle_start : arc.angle_start - arc.angle_end;
        if (sweep <= 0)
        {
            sweep += 360.0;
        }
        int steps = Math.max(1, (int) Math.ceil(sweep / 3.0));
        polylist.add(p1);
        for (int i = 1; i < steps; i++)
        {
            double angle = arc.angle_start + (clockwise ? 1 : -1) * sweep * i / steps;
            polylist.add(CalcPosition(centre, angle, radius_nm));
        }
        polylist.add(p2);
    }

    /** Makes this a circle (DC record): one full-circle arc, 0 to 360 degrees */
    void SetCircle(GeoPosition centre, double radius_nm)
    {
        center = centre;
        radius = radius_nm;
        AddArc(centre, radius_nm, 0, 0, true);
        arclist.get(arclist.size() - 1).angle_end = 360.0;
    }

    /** True if the airspace has an outline to draw */
    boolean IsValid()
    {
        return polylist.size() >= 3;
    }

    /** Sets drawcenter and drawradius from the outline's bounding box */
    void CalcDrawArea()
    {
        if (polylist.isEmpty())
        {
            return;
        }
        double minlat = 90, maxlat = -90;
        for (GeoPosition p : polylist)
        {
            minlat = Math.min(minlat, p.getLatitude());
            maxlat = Math.max(maxlat, p.getLatitude());
        }
        double minlon = most_west_coordinate();
        double maxlon = most_east_coordinate();
        drawcenter = new GeoPosition((minlat + maxlat) / 2, (minlon + maxlon) / 2);
        drawradius = new GeoPosition(maxlat, maxlon);
    }

    /** The smallest longitude of the outline in degrees */
    public double most_west_coordinate()
    {
        double west = 180;
        for (GeoPosition p : polylist)
        {
            west = Math.min(west, p.getLongitude());
        }
        return west;
    }

    /** The largest longitude of the outline in degrees */
    public double most_east_coordinate()
    {
        double east = -180;
        for (GeoPosition p : polylist)
        {
            east = Math.max(east, p.getLongitude());
        }
        return east;
    }
}
