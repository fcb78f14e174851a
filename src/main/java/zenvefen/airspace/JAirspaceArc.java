package zenvefen.airspace;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * One arc segment of an airspace outline (OpenAir DA or DB record).
 */
public class JAirspaceArc
{
    /** [0] the centre, [1] the start point, [2] the end point */
    public GeoPosition[] kreisbogen = new GeoPosition[3];
    /** radius in nautical miles */
    public double radius = 0;
    /** true if the arc runs clockwise */
    public boolean uhrzeigersinn = true;
    /** bearing from the centre to the start point, degrees (0 = north, clockwise) */
    public double angle_start = 0;
    /** bearing from the centre to the end point, degrees */
    public double angle_end = 0;
}
