package zenvefen;

/*
 * A remembered icon position on the map (a photo or a waypoint) for the mouse hover.
 *
 */
public class JPhotoPunkt
{
    public int photonr;
    public int flightnr;     // index in JFlightlist.flightlist.list
    public int x;
    public int y;
    public JWayPoint waypoint = null;

    public JPhotoPunkt(int photonr, int flightnr, int x, int y)
    {
        this.photonr = photonr;
        this.flightnr = flightnr;
        this.x = x;
        this.y = y;
    }

    public JPhotoPunkt(int photonr, int flightnr, int x, int y, JWayPoint waypoint)
    {
        this(photonr, flightnr, x, y);
        this.waypoint = waypoint;
    }
}
