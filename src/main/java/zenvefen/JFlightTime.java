package zenvefen;

import java.util.Calendar;
import java.util.TimeZone;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A time of day (UTC), a duration or an offset (e.g. the UTC correction).
 * A negative value is kept as positive components plus the flag negative.
 * second == -1 marks a time that could not be determined.
 */
@Root(name = "time")
public class JFlightTime
{
    @Attribute(name = "h", required = false)
    public int hour = 0;
    @Attribute(name = "m", required = false)
    public int minute = 0;
    @Attribute(name = "s", required = false)
    public int second = 0;
    @Attribute(name = "neg", required = false)
    public boolean negative = false;

    public JFlightTime()
    {
    }

    public JFlightTime(int hour, int minute, int second)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /** Builds a time from a signed number of seconds */
    public JFlightTime(long seconds)
    {
        SetSeconds(seconds);
    }

    public JFlightTime(JFlightTime t)
    {
        hour = t.hour;
        minute = t.minute;
        second = t.second;
        negative = t.negative;
    }

    private void SetSeconds(long seconds)
    {
        negative = seconds < 0;
        long s = Math.abs(seconds);
        hour = (int) (s / 3600);
        minute = (int) ((s % 3600) / 60);
        second = (int) (s % 60);
    }

    /**
     * Parses "HHmmss", "HH:MM:SS", "HH:MM" (each with an optional sign) and the IGC HFTZN value
     * in hours ("+2", "2.00", "-3.5", "UTC+2"). Returns false if the text cannot be read.
     */
    public boolean SetTime(String text)
    {
        if (text == null)
        {
            return false;
        }
        String t = text.trim();
        if (t.toUpperCase().startsWith("UTC"))
        {
            t = t.substring(3).trim();
        }
        if (t.isEmpty())
        {
            return false;
        }
        boolean neg = false;
        if (t.charAt(0) == '-' || t.charAt(0) == '+')
        {
            neg = t.charAt(0) == '-';
            t = t.substring(1).trim();
        }
        try
        {
            long seconds;
            if (t.contains(":"))
            {
                String[] parts = t.split(":");
                if (parts.length < 2 || parts.length > 3)
                {
                    return false;
                }
                seconds = Integer.parseInt(parts[0].trim()) * 3600L + Integer.parseInt(parts[1].trim()) * 60L;
                if (parts.length == 3)
                {
                    seconds += Integer.parseInt(parts[2].trim());
                }
            }
            else if (t.length() == 6 && t.matches("[0-9]{6}"))
            {
                seconds = Integer.parseInt(t.substring(0, 2)) * 3600L + Integer.parseInt(t.substring(2, 4)) * 60L
                        + Integer.parseInt(t.substring(4, 6));
            }
            else
            {
                // time zone in hours (IGC HFTZN)
                double hours = Double.parseDouble(t.replace(',', '.'));
                if (Math.abs(hours) > 24)
                {
                    return false;
                }
                seconds = Math.round(hours * 3600);
            }
            SetSeconds(neg ? -seconds : seconds);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** Total signed seconds */
    public int GetSeconds()
    {
        int s = hour * 3600 + minute * 60 + second;
        return negative ? -s : s;
    }

    public JFlightTime add(JFlightTime t)
    {
        return new JFlightTime((long) GetSeconds() + t.GetSeconds());
    }

    public JFlightTime minus(JFlightTime t)
    {
        return new JFlightTime((long) GetSeconds() - t.GetSeconds());
    }

    /** Epoch milliseconds of this (UTC) time on the given date */
    public long GetMillisecond(JFlightDate date)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(date.year, date.month - 1, date.day, 0, 0, 0);
        return cal.getTimeInMillis() + GetSeconds() * 1000L;
    }

    /** this - t in milliseconds */
    public long GetMillisecondDelta(JFlightTime t)
    {
        return (GetSeconds() - (long) t.GetSeconds()) * 1000L;
    }

    /** Short form, e.g. "+2h" or "-3:30h" */
    public String ShortString()
    {
        String s = (negative ? "-" : "+") + hour;
        if (minute != 0 || second != 0)
        {
            s += ":" + String.format("%02d", minute);
        }
        return s + "h";
    }

    /** "HH:MM:SS" as a time of day: a sum past midnight (or before it) wraps round into 00:00:00..23:59:59 */
    public String TimeOfDayString()
    {
        return new JFlightTime(((GetSeconds() % 86400L) + 86400L) % 86400L).toString();
    }

    /** "HHMMSS" for IGC B records */
    public String IGCString()
    {
        long s = ((GetSeconds() % 86400) + 86400) % 86400;
        return String.format("%02d%02d%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof JFlightTime))
        {
            return false;
        }
        return ((JFlightTime) o).GetSeconds() == GetSeconds();
    }

    @Override
    public int hashCode()
    {
        return GetSeconds();
    }

    @Override
    public String toString()
    {
        return (negative ? "-" : "") + String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
