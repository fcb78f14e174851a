package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One track fix. Saved compactly as attributes of one element.
 */
@Root(name = "p")
public class JLogpoint
{
    /** Fix time (UTC) */
    public JFlightTime time = new JFlightTime();
    @Attribute(name = "lat")
    public double lattitude;
    @Attribute(name = "lon")
    public double longitude;
    /** GPS altitude in m */
    @Attribute(name = "h", required = false)
    public int height;
    /** Pressure altitude in m */
    @Attribute(name = "b", required = false)
    public int baroHeight;
    @Attribute(name = "f", required = false)
    public char fixtype = 'A';
    @Attribute(name = "tas", required = false)
    public int trueairspeed = 0;
    @Attribute(name = "ias", required = false)
    public int indicatedairspeed = 0;
    @Attribute(name = "wsp", required = false)
    public int windspeed = 0;
    @Attribute(name = "wdi", required = false)
    public int winddirection = 0;
    @Attribute(name = "hdm", required = false)
    public int heading = 0;
    /** Ground speed in km/h (computed) */
    @Attribute(name = "v", required = false)
    public double gpsspeed = 0.0;
    /** Heading from the track (computed) */
    @Attribute(name = "c", required = false)
    public double gpsheading = 0.0;

    public JLogpoint()
    {
    }

    /**
     * \param time "HHMMSS" or "HH:MM:SS"; IllegalArgumentException if unreadable
     */
    public JLogpoint(String time, double latitude, double longitude, int gpsHeight, int baroHeight, char fixValidity)
    {
        if (!this.time.SetTime(time))
        {
            throw new IllegalArgumentException("Invalid logpoint time: " + time);
        }
        this.lattitude = latitude;
        this.longitude = longitude;
        this.height = gpsHeight;
        this.baroHeight = baroHeight;
        this.fixtype = fixValidity;
    }

    public JLogpoint(String time, double latitude, double longitude, int gpsHeight, int baroHeight)
    {
        this(time, latitude, longitude, gpsHeight, baroHeight, 'A');
    }

    @Attribute(name = "t")
    public String getXMLTime()
    {
        return String.valueOf(time.GetSeconds());
    }

    @Attribute(name = "t")
    public void setXMLTime(String seconds)
    {
        time = new JFlightTime(Long.parseLong(seconds));
    }

    /** Distance in km (great circle) */
    public double CalcDistance(JLogpoint other)
    {
        double lat1 = Math.toRadians(lattitude), lat2 = Math.toRadians(other.lattitude);
        double dlat = lat2 - lat1;
        double dlon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Ground speed in km/h since the earlier fix; -1 if the time difference is not positive */
    public double CalcSpeed(JLogpoint earlier)
    {
        double dt = time.GetMillisecondDelta(earlier.time) / 1000.0;
        if (dt <= 0)
        {
            return -1.0;
        }
        return CalcDistance(earlier) / dt * 3600.0;
    }

    /** Heading (0..360 degrees) from the earlier fix; exactly 180.0 if it cannot be determined (same position) */
    public double CalcHeading(JLogpoint earlier)
    {
        if (earlier.lattitude == lattitude && earlier.longitude == longitude)
        {
            return 180.0;
        }
        double lat1 = Math.toRadians(earlier.lattitude), lat2 = Math.toRadians(lattitude);
        double dlon = Math.toRadians(longitude - earlier.longitude);
        double y = Math.sin(dlon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);
        double h = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        if (h == 180.0)
        {
            h = 180.000001;
        }
        return h;
    }

    /** The altitude used for display: GPS height, or baro height if there is no GPS height */
    public int GetHeight()
    {
        return (height != 0) ? height : baroHeight;
    }
}
