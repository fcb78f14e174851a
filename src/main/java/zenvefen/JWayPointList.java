package zenvefen;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A list of waypoints (flight task, waypoint database, thermal hotspots)
 */
@Root(name = "waypointlist")
public class JWayPointList
{
    @ElementList(name = "wplist", inline = true, required = false, entry = "waypoint", type = JWayPoint.class)
    public List<JWayPoint> wplist = new ArrayList<JWayPoint>();
}
