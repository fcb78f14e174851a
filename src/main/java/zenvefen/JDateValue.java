package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The flight date value. Get() returns the live date object (the IGC import changes it in place);
 * the original is taken when the user first sets a date, so Reset() restores the imported date.
 */
@Root(name = "datevalue")
public class JDateValue
{
    @Element(name = "value", required = false)
    public JFlightDate value = new JFlightDate();
    @Element(name = "orginal", required = false)
    public JFlightDate orginal = null;
    @Attribute(name = "new", required = false)
    public boolean isnew = false;

    /** The current value (the stored object) */
    public JFlightDate Get()
    {
        return value;
    }

    /** Sets the user value; true if it changed */
    public boolean Set(JFlightDate d)
    {
        if (d == null || d.equals(value))
        {
            return false;
        }
        if (!isnew)
        {
            orginal = new JFlightDate(value);
        }
        value = new JFlightDate(d);
        isnew = !value.equals(orginal);
        return true;
    }

    /** Sets the original value (from a file or device); the current value follows unless the user changed it */
    public boolean SetOriginal(JFlightDate d)
    {
        if (d == null)
        {
            return false;
        }
        orginal = new JFlightDate(d);
        if (isnew)
        {
            isnew = !value.equals(orginal);
            return false;
        }
        boolean changed = !d.equals(value);
        value = new JFlightDate(d);
        return changed;
    }

    /** Parses "DDMMYY" (or "dd.MM.yyyy") as the original date. Throws IllegalArgumentException on bad text */
    public void SetDate(String text)
    {
        JFlightDate d = new JFlightDate();
        d.SetDate(text);
        SetOriginal(d);
    }

    /** Restores the original value; true if it changed */
    public boolean Reset()
    {
        if (!isnew || orginal == null)
        {
            isnew = false;
            return false;
        }
        boolean changed = !orginal.equals(value);
        value = new JFlightDate(orginal);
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
