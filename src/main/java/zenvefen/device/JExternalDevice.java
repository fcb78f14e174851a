package zenvefen.device;

import zenvefen.JFlight;
import zenvefen.JWayPoint;
import zenvefen.airspace.JAirspaceArray;

import java.util.ArrayList;

/*
 * A GPS device (vario) attached to a serial port: identity, flights, waypoints and airspace.
 * 
 */
public abstract class JExternalDevice
{
    /** Asks the device to identify itself; fills model, hardware, serial number and firmware. False if it does not answer */
    public abstract boolean TestConnection();

    public abstract void SetComPort(String portname);

    /** The waypoints stored on the device; an empty list on error */
    public abstract ArrayList<JWayPoint> ReadWayPoints();

    public abstract void SendWayPoints(ArrayList<JWayPoint> wp_list);

    /** The flights stored on the device (date, start time, duration, number; no track) */
    public abstract ArrayList<JFlight> ReadFlightlist();

    /** Downloads the track of a flight of ReadFlightlist into its logpointlist; negative on failure */
    public abstract int ReadFlight(JFlight flight);

    public abstract boolean ClearAirspace();

    public abstract boolean SendAirspace(JAirspaceArray airspace);

    public abstract String GetFirmwareVersion();

    public abstract String GetHardwareVersion();

    public abstract String GetModelID();

    public abstract String GetSerialNr();
}
