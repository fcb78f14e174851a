/*
 * Holds one waypoint's position, height, names, type and country, which Simple XML maps to
 * attributes of a waypoint element. Every attribute is optional, so any attribute missing from the
 * XML keeps its field default: 0.0 for numbers, empty text for strings, and Type_Unknown for the
 * type.
 */
package zenvefen;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A geographic waypoint. In every constructor the longitude comes before the latitude.
 */
@Root(name = "waypoint")
public class JWayPoint
{
    public static final int Type_Unknown = 0;
    public static final int Type_Start = 1;
    public static final int Type_Landing = 2;
    public static final int Type_Other = 3;
    public static final int Type_Waypoint = 4;
    public static final int Type_Thermal = 5;

    @Attribute(name = "lat", required = false)
    public double latitude = 0.0;
    @Attribute(name = "lon", required = false)
    public double longitude = 0.0;
    @Attribute(name = "height", required = false)
    public double height = 0.0;
    /** Short name */
    @Attribute(name = "name", required = false)
    public String name = "";
    @Attribute(name = "site", required = false)
    public String site = "";
    /** Place within the site */
    @Attribute(name = "description", required = false)
    public String description = "";
    @Attribute(name = "type", required = false)
    public int type = Type_Unknown;
    @Attribute(name = "country", required = false)
    public String country = "";

    /**
     * Simple XML builds the object through this no-argument constructor and then sets the
     * attributes it finds.
     */
    public JWayPoint()
    {
    }

    /**
     * Null names and sites become empty text, so these fields are not null after this constructor.
     */
    public JWayPoint(double longitude, double latitude, double height, String name, String site)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.height = height;
        this.name = (name == null) ? "" : name;
        this.site = (site == null) ? "" : site;
    }

    public JWayPoint(double longitude, double latitude, double height, String name, String site, String description, int type)
    {
        // Each longer constructor delegates to the shorter one, so the null handling is done once
        // per field; type is stored as given, without checking it against the Type_ constants.
        this(longitude, latitude, height, name, site);
        this.description = (description == null) ? "" : description;
        this.type = type;
    }

    public JWayPoint(double longitude, double latitude, double height, String name, String site, String description, int type, String country)
    {
        this(longitude, latitude, height, name, site, description, type);
        this.country = (country == null) ? "" : country;
    }
}
