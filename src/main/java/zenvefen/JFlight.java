package zenvefen;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import zenvefen.olc.JOLCResult;

/**
 * One flight of the flight book: header values (current + original), track, task, tags, pictures,
 * OLC result and the figures computed from the track.
 */
@Root(name = "flight")
public class JFlight
{
    /** Window of fixes used for the vario */
    private static final int VARIO_FIXES = 5;
    /** Ground speed (km/h) above which the glider is flying */
    private static final double FLYING_SPEED = 10.0;
    /** Vertical speed (m/s) above which the glider is flying */
    private static final double FLYING_VARIO = 1.0;

    // ---- selection in the flight list (not saved)
    private boolean selected = false;

    // ---- plain values
    @Attribute(name = "flightnumber", required = false)
    public int flightnumber = 0;
    @Attribute(name = "starttype", required = false)
    public int starttype = 0;
    /** -1 no IGC track, 0 baro and GPS heights, 1 no baro, 2 no GPS height */
    @Attribute(name = "igcinfo", required = false)
    public int igcinfo = -1;
    @Element(name = "IGCFilename", required = false)
    public String IGCFilename = "";
    @Element(name = "startplatz", required = false)
    public String startplatz = "";
    @Element(name = "landingsite", required = false)
    public String landingsite = "";
    @Element(name = "country", required = false)
    public String country = "";
    @Element(name = "comment", required = false, data = true)
    public String comment = "";

    // ---- value wrappers
    @Element(name = "date", required = false)
    public JDateValue date = new JDateValue();
    @Element(name = "startTime", required = false)
    public JTimeValue startTime = new JTimeValue();
    @Element(name = "duration", required = false)
    public JTimeValue duration = new JTimeValue();
    @Element(name = "UTCCorrection", required = false)
    public JTimeValue UTCCorrection = new JTimeValue();
    @Element(name = "pilot", required = false)
    public JStringValue pilot = new JStringValue();
    @Element(name = "gliderTyp", required = false)
    public JStringValue gliderTyp = new JStringValue();
    @Element(name = "gliderID", required = false)
    public JStringValue gliderID = new JStringValue();
    @Element(name = "competitionID", required = false)
    public JStringValue competitionID = new JStringValue();
    @Element(name = "competitionClass", required = false)
    public JStringValue competitionClass = new JStringValue();
    @Element(name = "manufacturerGps", required = false)
    public JStringValue manufacturerGps = new JStringValue();
    @Element(name = "site", required = false)
    public JStringValue site = new JStringValue();
    @Element(name = "startHeight", required = false)
    public JIntValue startHeight = new JIntValue();
    @Element(name = "maxHeight", required = false)
    public JIntValue maxHeight = new JIntValue();
    @Element(name = "landingHeight", required = false)
    public JIntValue landingHeight = new JIntValue();
    @Element(name = "heightgain", required = false)
    public JIntValue heightgain = new JIntValue();
    /** 1/10 m/s */
    @Element(name = "minvario", required = false)
    public JIntValue minvario = new JIntValue();
    /** 1/10 m/s */
    @Element(name = "maxvario", required = false)
    public JIntValue maxvario = new JIntValue();
    /** 1/100 km/h */
    @Element(name = "avgspeed", required = false)
    public JIntValue avgspeed = new JIntValue();

    // ---- lists
    @ElementList(name = "tags", required = false, entry = "tag", type = String.class)
    public List<String> taglist = new ArrayList<String>();
    @Element(name = "task", required = false)
    public JWayPointList tasklist = new JWayPointList();
    @ElementList(name = "pictures", required = false, entry = "picture", type = JPictureHeader.class)
    public List<JPictureHeader> pictureheaderlist = new ArrayList<JPictureHeader>();
    @Element(name = "olc", required = false)
    public JOLCResult olc = new JOLCResult();
    @ElementList(name = "track", required = false, entry = "p", type = JLogpoint.class)
    public List<JLogpoint> logpointlist = new ArrayList<JLogpoint>();

    // ---- figures computed from the track
    @Attribute(name = "maxlat", required = false)
    public double logpoint_maxlatitude = 0;
    @Attribute(name = "minlat", required = false)
    public double logpoint_minlatitude = 0;
    @Attribute(name = "maxlon", required = false)
    public double logpoint_maxlongitude = 0;
    @Attribute(name = "minlon", required = false)
    public double logpoint_minlongitude = 0;
    /** m/s */
    @Attribute(name = "meanVario_std", required = false)
    public double meanVario_std = 0;
    /** km/h */
    @Attribute(name = "meanSpeed", required = false)
    public double meanSpeed = 0;
    @Attribute(name = "meanSpeed_std", required = false)
    public double meanSpeed_std = 0;
    /** m */
    @Attribute(name = "minHeight", required = false)
    public int minHeight = 0;
    /** km from the start */
    @Attribute(name = "maxDistance", required = false)
    public int maxDistance = 0;

    public JFlight()
    {
    }

    public boolean IsSelected()
    {
        return selected;
    }

    public void SetSelected(boolean selected)
    {
        this.selected = selected;
    }

    private boolean HasTrack()
    {
        return logpointlist != null && !logpointlist.isEmpty();
    }

    /** The index of the first fix at or after the time (the last fix if none); 0 without track */
    public int GetLogpointFromTime(JFlightTime time)
    {
        if (!HasTrack() || time == null)
        {
            return 0;
        }
        int t = time.GetSeconds();
        for (int i = 0; i < logpointlist.size(); i++)
        {
            if (logpointlist.get(i).time.GetSeconds() >= t)
            {
                return i;
            }
        }
        return logpointlist.size() - 1;
    }

    /** The altitude used for vertical figures: baro height, GPS height if the flight has no baro */
    private int VarioHeight(JLogpoint p)
    {
        if (igcinfo == 1 || p.baroHeight == 0)
        {
            return p.height;
        }
        return p.baroHeight;
    }

    /** Vertical speed in m/s at fix index, over a window of n fixes around it */
    public double GetVario(int index, int n)
    {
        if (!HasTrack() || logpointlist.size() < 2)
        {
            return 0.0;
        }
        int a = Math.max(0, index - n / 2);
        int b = Math.min(logpointlist.size() - 1, a + Math.max(n, 2) - 1);
        a = Math.max(0, Math.min(a, b - 1));
        double dt = logpointlist.get(b).time.GetMillisecondDelta(logpointlist.get(a).time) / 1000.0;
        if (dt <= 0)
        {
            return 0.0;
        }
        return (VarioHeight(logpointlist.get(b)) - VarioHeight(logpointlist.get(a))) / dt;
    }

    /** The index of the first fix at least seconds after (dir 1) or before (dir -1) fix i */
    private int WindowEnd(int i, int seconds, int dir)
    {
        int t = logpointlist.get(i).time.GetSeconds();
        int j = i;
        while (j + dir >= 0 && j + dir < logpointlist.size())
        {
            j += dir;
            if (Math.abs(logpointlist.get(j).time.GetSeconds() - t) >= seconds)
            {
                break;
            }
        }
        return j;
    }

    /** Whether the glider moves between fix i and the fix about 10 s later */
    private boolean IsFlying(int i)
    {
        int j = WindowEnd(i, 10, 1);
        if (j == i)
        {
            return false;
        }
        double dt = logpointlist.get(j).time.GetMillisecondDelta(logpointlist.get(i).time) / 1000.0;
        if (dt <= 0)
        {
            return false;
        }
        double speed = logpointlist.get(j).CalcDistance(logpointlist.get(i)) / dt * 3600.0;
        double vario = (VarioHeight(logpointlist.get(j)) - VarioHeight(logpointlist.get(i))) / dt;
        return speed > FLYING_SPEED || Math.abs(vario) > FLYING_VARIO;
    }

    /**
     * Detects takeoff (first fix from which the glider moves for at least 30 s) and landing (last such fix),
     * and sets startTime and duration from them (the whole track if none is found).
     */
    public void DetermineStartAndLanding()
    {
        if (!HasTrack())
        {
            return;
        }
        int last = logpointlist.size() - 1;
        int start = -1;
        for (int i = 0; i < last && start < 0; i++)
        {
            if (IsFlying(i) && IsFlying(WindowEnd(i, 30, 1)))
            {
                start = i;
            }
        }
        int landing = -1;
        for (int i = last; i > 0 && landing < 0; i--)
        {
            int k = WindowEnd(i, 30, -1);
            if (IsFlying(i) && IsFlying(k))
            {
                landing = WindowEnd(i, 10, 1);
            }
        }
        if (start < 0 || landing <= start)
        {
            start = 0;
            landing = last;
        }
        JLogger.log.debug("DetermineStartAndLanding: fix " + start + " - " + landing + " of " + logpointlist.size());
        startTime.SetOriginal(logpointlist.get(start).time);
        startTime.Reset();
        duration.SetOriginal(logpointlist.get(landing).time.minus(logpointlist.get(start).time));
        duration.Reset();
    }

    /**
     * Recomputes the figures of the track between start and landing: start/landing/max/min height,
     * min/max vario, the spread of vario and speed, mean speed, max distance from the start and the bounding box.
     */
    public void DetermineFlightParameters()
    {
        if (!HasTrack())
        {
            return;
        }
        int a = GetLogpointFromTime(startTime.Get());
        int b = GetLogpointFromTime(startTime.Get().add(duration.Get()));
        if (b < a)
        {
            b = a;
        }
        JLogpoint first = logpointlist.get(a);

        int maxh = Integer.MIN_VALUE, minh = Integer.MAX_VALUE;
        double maxdist = 0, minv = 0, maxv = 0;
        double sumv = 0, sumv2 = 0, sums = 0, sums2 = 0;
        int n = 0;
        for (int i = a; i <= b; i++)
        {
            JLogpoint p = logpointlist.get(i);
            maxh = Math.max(maxh, p.GetHeight());
            minh = Math.min(minh, p.GetHeight());
            maxdist = Math.max(maxdist, p.CalcDistance(first));
            double v = GetVario(i, VARIO_FIXES);
            minv = Math.min(minv, v);
            maxv = Math.max(maxv, v);
            sumv += v;
            sumv2 += v * v;
            sums += p.gpsspeed;
            sums2 += p.gpsspeed * p.gpsspeed;
            n++;
        }
        double meanv = sumv / n;
        meanVario_std = Math.sqrt(Math.max(0, sumv2 / n - meanv * meanv));
        meanSpeed = sums / n;
        meanSpeed_std = Math.sqrt(Math.max(0, sums2 / n - meanSpeed * meanSpeed));
        minHeight = minh;
        maxDistance = (int) Math.round(maxdist);
        maxHeight.SetOriginal(maxh);
        startHeight.SetOriginal(first.GetHeight());
        landingHeight.SetOriginal(logpointlist.get(b).GetHeight());
        minvario.SetOriginal((int) Math.round(minv * 10));
        maxvario.SetOriginal((int) Math.round(maxv * 10));

        logpoint_minlatitude = logpoint_maxlatitude = first.lattitude;
        logpoint_minlongitude = logpoint_maxlongitude = first.longitude;
        for (JLogpoint p : logpointlist)
        {
            logpoint_minlatitude = Math.min(logpoint_minlatitude, p.lattitude);
            logpoint_maxlatitude = Math.max(logpoint_maxlatitude, p.lattitude);
            logpoint_minlongitude = Math.min(logpoint_minlongitude, p.longitude);
            logpoint_maxlongitude = Math.max(logpoint_maxlongitude, p.longitude);
        }
        DetermineHeightGain();
    }

    /**
     * Height gain between start and landing: the sum of the climbs, each counted once the altitude
     * rose more than a noise threshold above the last low.
     */
    public void DetermineHeightGain()
    {
        if (!HasTrack())
        {
            return;
        }
        int a = GetLogpointFromTime(startTime.Get());
        int b = GetLogpointFromTime(startTime.Get().add(duration.Get()));
        boolean baro = igcinfo != 1 && logpointlist.get(a).baroHeight != 0;
        int threshold = baro ? 5 : 10;
        int gain = 0;
        int low = VarioHeight(logpointlist.get(a));
        for (int i = a + 1; i <= b; i++)
        {
            int h = VarioHeight(logpointlist.get(i));
            if (h < low)
            {
                low = h;
            }
            else if (h - low > threshold)
            {
                gain += h - low;
                low = h;
            }
        }
        heightgain.SetOriginal(gain);
    }

    /** Days between the UTC date and the local date of the start */
    private int DayShift()
    {
        return Math.floorDiv(startTime.Get().GetSeconds() + UTCCorrection.Get().GetSeconds(), 86400);
    }

    /** The local date of the flight (UTC date plus correction), a new object */
    public JFlightDate GetDateUTCCorrected()
    {
        return date.Get().AddDays(DayShift());
    }

    /** Sets the date from a local date; true if it changed */
    public boolean SetDateUTCCorrected(JFlightDate local)
    {
        if (local == null)
        {
            return false;
        }
        return date.Set(local.AddDays(-DayShift()));
    }
}
