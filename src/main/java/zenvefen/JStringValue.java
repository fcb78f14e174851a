package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A String flight value: the original (from file/defaults) and the current one (possibly set by the user)
 */
@Root(name = "string")
public class JStringValue
{
    @Attribute(name = "value", required = false)
    public String value = "";
    @Attribute(name = "orginal", required = false)
    public String orginal = "";
    @Attribute(name = "new", required = false)
    public boolean isnew = false;

    public String Get()
    {
        return value;
    }

    /** Sets the user value; true if it changed */
    public boolean Set(String s)
    {
        if (s == null)
        {
            s = "";
        }
        if (s.equals(value))
        {
            return false;
        }
        value = s;
        isnew = !value.equals(orginal);
        return true;
    }

    /** Sets the original value; the current value follows unless the user changed it. True if the current value changed */
    public boolean SetOriginal(String s)
    {
        if (s == null)
        {
            s = "";
        }
        orginal = s;
        if (isnew)
        {
            isnew = !value.equals(orginal);
            return false;
        }
        boolean changed = !s.equals(value);
        value = s;
        return changed;
    }

    /** Restores the original value; true if it changed */
    public boolean Reset()
    {
        boolean changed = !orginal.equals(value);
        value = orginal;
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
        return value;
    }
}
