package zenvefen.olc;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

/**
 * The OLC evaluation of a flight. category -1 = none; 0 turnpoints/free distance, 1 free triangle, 2 FAI triangle.
 * FlightDistance in m, FlightPoints in points x 1000, FlightWp[category][0..4] logpoint indices.
 */
@Root(name = "olc")
public class JOLCResult
{
    /**
     * Stays -1 when the category attribute is absent from the XML.
     */
    @Attribute(name = "category", required = false)
    public int category = -1;
    @ElementArray(name = "distance", required = false)
    public int[] FlightDistance = new int[3];
    @ElementArray(name = "points", required = false)
    public int[] FlightPoints = new int[3];
    @ElementArray(name = "wp", required = false)
    public int[][] FlightWp = new int[3][5];
}
