package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A JFlightTime flight value (start time, duration, UTC correction): original and current value
 */
@Root(name = "timevalue")
public class JTimeValue
{
    @Element(name = "value", required = false)
    public JFlightTime value = new JFlightTime();
    @Element(name = "orginal", required = false)
    public JFlightTime orginal = new JFlightTime();
    @Attribute(name = "new", required = false)
    public boolean isnew = false;

    /** The current value (the stored object) */
    public JFlightTime Get()
    {
        return value;
    }

    /** Sets the user value; true if it changed */
    public boolean Set(JFlightTime t)
    {
        if (t == null || t.equals(value))
        {
            return false;
        }
        value = new JFlightTime(t);
        isnew = !value.equals(orginal);
        return true;
    }

    /** Parses "HHmmss", "HH:MM:SS", "HH:MM" or hours and sets it as user value; false if unreadable or unchanged */
    public boolean SetTime(String text)
    {
        JFlightTime t = new JFlightTime();
        if (!t.SetTime(text))
        {
            return false;
        }
        return Set(t);
    }

    /** Sets the original value; the current value follows unless the user changed it. True if the current value changed */
    public boolean SetOriginal(JFlightTime t)
    {
        if (t == null)
        {
            return false;
        }
        orginal = new JFlightTime(t);
        if (isnew)
        {
            isnew = !value.equals(orginal);
            return false;
        }
        boolean changed = !t.equals(value);
        value = new JFlightTime(t);
        return changed;
    }

    /** Restores the original value; true if it changed */
    public boolean Reset()
    {
        boolean changed = !orginal.equals(value);
        value = new JFlightTime(orginal);
        isnew = false;
        return changed;
    }

    public boolean isNew()
    {
        return isnew;
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
