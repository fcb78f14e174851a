package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An int flight value: the original (from file or computed) and the current one (possibly set by the user)
 */
@Root(name = "int")
public class JIntValue
{
    @Attribute(name = "value", required = false)
    public int value = 0;
    @Attribute(name = "orginal", required = false)
    public int orginal = 0;
    @Attribute(name = "new", required = false)
    public boolean isnew = false;

    public int Get()
    {
        return value;
    }

    /** Sets the user value; true if it changed */
    public boolean Set(int v)
    {
        if (v == value)
        {
            return false;
        }
        value = v;
        isnew = value != orginal;
        return true;
    }

    /** Sets the original value; the current value follows unless the user changed it. True if the current value changed */
    public boolean SetOriginal(int v)
    {
        orginal = v;
        if (isnew)
        {
            isnew = value != orginal;
            return false;
        }
        boolean changed = v != value;
        value = v;
        return changed;
    }

    /** Restores the original value; true if it changed */
    public boolean Reset()
    {
        boolean changed = orginal != value;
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
        return String.valueOf(value);
    }
}
