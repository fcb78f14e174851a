/*
 * FlymasterStandIn: a stand-in for a Flymaster vario, to try and test ZenveFen's device settings
 * (zenvefen.device.JFlymaster) without the instrument. It is not a Flymaster and not part of ZenveFen:
 * it speaks only the part of the Flymaster serial protocol that JFlymaster uses, on one end of a
 * pseudo-terminal pair made by socat, and ZenveFen is given the other end as its port:
 *
 *   socat -d -d pty,raw,echo=0,link=/tmp/ttyZF0 pty,raw,echo=0,link=/tmp/ttyZF1 &
 *   java stubs/flymaster/FlymasterStandIn.java /tmp/ttyZF1 flight1.igc flight2.igc
 *   (in ZenveFen: Settings > Device settings, port /tmp/ttyZF0)
 *
 * What it holds (in memory only; every change is printed on stdout as a line starting with "held:"):
 * - the flights of the IGC files given at start: flight list ($PFMDNL,LST), and the download of one
 *   flight ($PFMDNL,<yymmddhhmmss>) as binary records 0xA0A0 flight info, 0xA1A1 key position,
 *   0xA2A2 position deltas and 0xA3A3 end; each record follows the host's 0xB1 "next block" byte;
 *   a position's fix flag is 0x80 (no 3D fix) where the IGC fix validity is V;
 *   a record is id (2 bytes), length, data, check byte (XOR of length and data);
 * - the waypoints it is sent ($PFMWPR, acknowledged; read back with $PFMWPL in decimal degrees);
 * - the airspace it is sent ($PFMCTR start/clear, $PFMCTD area, $PFMCTP point, $PFMCTC arc, $PFMCTT end).
 * Identity ($PFMSNP): model StandIn, hardware 1, serial number 4711, firmware 2.3.
 * NMEA sentences with a wrong checksum are ignored.
 */

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class FlymasterStandIn
{
    static final String MODEL = "StandIn";
    static final String HARDWARE = "1";
    static final int SERIAL = 4711;
    static final int FW_MAJOR = 2;
    static final int FW_MINOR = 3;

    /** seconds from 1970-01-01 to 2000-01-01 UTC */
    static final long EPOCH2000 = LocalDate.of(2000, 1, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();

    static class Fix
    {
        long time;       // seconds since 2000-01-01 UTC
        int lat;         // 1/1000 minute, south negative
        int lon;         // 1/1000 minute, west negative
        int alt;         // GPS altitude m
        int pressure;    // 0.1 hPa
        int flag;        // fix flag: 0x80 no 3D fix (IGC validity V)
    }

    static class Flight
    {
        String file;
        String ddmmyy;
        List<Fix> fixes = new ArrayList<Fix>();
    }

    static class Waypoint
    {
        String name;
        double lat;
        double lon;
        double height;
    }

    static class Area
    {
        String name;
        String floor;
        String ceiling;
        String aclass;
        List<String> points = new ArrayList<String>();
        List<String> arcs = new ArrayList<String>();
    }

    final List<Flight> flights = new ArrayList<Flight>();
    final List<Waypoint> waypoints = new ArrayList<Waypoint>();
    final List<Area> airspace = new ArrayList<Area>();
    Deque<byte[]> transfer = null;
    RandomAccessFile port;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: java FlymasterStandIn.java <pty device> [file.igc ...]");
            System.exit(2);
        }
        FlymasterStandIn device = new FlymasterStandIn();
        for (int i = 1; i < args.length; i++)
        {
            device.flights.add(ReadIGC(args[i]));
        }
        device.Run(args[0]);
    }

    void Run(String portname) throws IOException
    {
        port = new RandomAccessFile(portname, "rw");
        System.out.println("ready: Flymaster stand-in on " + portname + " with " + flights.size() + " flights");
        for (int i = 0; i < flights.size(); i++)
        {
            System.out.println("held: flight " + ListEntry(i));
        }
        StringBuilder line = new StringBuilder();
        byte[] data = new byte[1024];
        while (true)
        {
            int n;
            try
            {
                n = port.read(data);
            }
            catch (IOException e)
            {
                n = -1;
            }
            if (n < 0)
            {
                System.out.println("port closed, stopping");
                return;
            }
            for (int i = 0; i < n; i++)
            {
                int b = data[i] & 0xff;
                if (b == 0xB1 && transfer != null)
                {
                    SendNextRecord();
                }
                else if (b == '\n' || b == '\r')
                {
                    if (line.length() > 0)
                    {
                        Handle(line.toString());
                    }
                    line.setLength(0);
                }
                else if (b >= 0x20 && b < 0x7f)
                {
                    line.append((char) b);
                }
            }
        }
    }

    // ------------------------------------------------------------------ NMEA

    static String Checksum(String body)
    {
        int cs = 0;
        for (int i = 0; i < body.length(); i++)
        {
            cs ^= body.charAt(i);
        }
        return String.format("%02X", cs);
    }

    void Send(String body) throws IOException
    {
        port.write(("$" + body + "*" + Checksum(body) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    void Handle(String line) throws IOException
    {
        int start = line.indexOf('$');
        int star = line.lastIndexOf('*');
        if (start < 0 || star < start || line.length() < star + 3
                || !Checksum(line.substring(start + 1, star)).equalsIgnoreCase(line.substring(star + 1, star + 3)))
        {
            System.out.println("ignored: " + line);
            return;
        }
        transfer = null;
        try
        {
            Answer(line, line.substring(start + 1, star).split(",", -1));
        }
        catch (RuntimeException e)
        {
            System.out.println("ignored (" + e + "): " + line);
        }
    }

    void Answer(String line, String[] f) throws IOException
    {
        switch (f[0])
        {
            case "PFMSNP":
                Send("PFMSNP," + MODEL + "," + HARDWARE + "," + SERIAL + "," + FW_MAJOR + "." + FW_MINOR + ",");
                break;
            case "PFMDNL":
                if (f.length > 1 && f[1].equals("LST"))
                {
                    for (int i = 0; i < flights.size(); i++)
                    {
                        Send(ListEntry(i));
                    }
                }
                else if (f.length > 1 && f[1].matches("[0-9]{12}"))
                {
                    StartTransfer(f[1]);
                }
                break;
            case "PFMWPL":
                for (Waypoint wp : waypoints)
                {
                    Send(String.format(Locale.ROOT, "PFMWPL,%.6f,%s,%.6f,%s,%.1f,%s,", Math.abs(wp.lat), wp.lat < 0 ? "S" : "N",
                            Math.abs(wp.lon), wp.lon < 0 ? "W" : "E", wp.height, wp.name));
                }
                break;
            case "PFMWPR":
                StoreWaypoint(f);
                Send("PFMWPR,ACK");
                break;
            case "PFMCTR":
                airspace.clear();
                Send("PFMCTR,ACK");
                break;
            case "PFMCTD":
                Area a = new Area();
                a.floor = f[1];
                a.ceiling = f[2];
                a.aclass = f[3];
                a.name = f[6];
                airspace.add(a);
                Send("PFMCTD,ACK");
                break;
            case "PFMCTP":
                if (!airspace.isEmpty())
                {
                    airspace.get(airspace.size() - 1).points.add(f[1] + " " + f[2]);
                }
                Send("PFMCTP,ACK");
                break;
            case "PFMCTC":
                if (!airspace.isEmpty())
                {
                    airspace.get(airspace.size() - 1).arcs.add(f[1] + " " + f[2] + " r=" + f[3] + " " + f[4] + ".." + f[5]);
                }
                Send("PFMCTC,ACK");
                break;
            case "PFMCTT":
                Send("PFMCTT,ACK");
                System.out.println("held: airspace " + airspace.size() + " areas");
                for (Area ar : airspace)
                {
                    System.out.println("held: area " + ar.name + " class " + ar.aclass + " floor " + ar.floor + " ceiling "
                            + ar.ceiling + " points " + ar.points.size() + " arcs " + ar.arcs.size());
                }
                break;
            default:
                System.out.println("unknown: " + line);
        }
    }

    /** $PFMWPR,DDMM.MMM,N,DDDMM.MMM,E,,name,height */
    void StoreWaypoint(String[] f)
    {
        Waypoint wp = new Waypoint();
        double lat = Double.parseDouble(f[1]);
        wp.lat = Math.floor(lat / 100) + (lat % 100) / 60.0;
        if (f[2].equalsIgnoreCase("S"))
        {
            wp.lat = -wp.lat;
        }
        double lon = Double.parseDouble(f[3]);
        wp.lon = Math.floor(lon / 100) + (lon % 100) / 60.0;
        if (f[4].equalsIgnoreCase("W"))
        {
            wp.lon = -wp.lon;
        }
        wp.name = f[6];
        wp.height = f.length > 7 && !f[7].isEmpty() ? Double.parseDouble(f[7]) : 0;
        waypoints.removeIf(w -> w.name.equals(wp.name));
        waypoints.add(wp);
        System.out.println(String.format(Locale.ROOT, "held: waypoint %s %.6f %.6f %.1f (%d waypoints)", wp.name, wp.lat, wp.lon,
                wp.height, waypoints.size()));
    }

    /** $PFMLST,<count>,<number>,DD.MM.YY,HH:MM:SS,HH:MM:SS, */
    String ListEntry(int i)
    {
        Flight fl = flights.get(i);
        String d = fl.ddmmyy;
        return String.format("PFMLST,%03d,%03d,%s.%s.%s,%s,%s,", flights.size(), i + 1, d.substring(0, 2), d.substring(2, 4),
                d.substring(4, 6), Hms(fl.fixes.get(0).time), Hms(fl.fixes.get(fl.fixes.size() - 1).time - fl.fixes.get(0).time));
    }

    static String Hms(long seconds)
    {
        long s = ((seconds % 86400) + 86400) % 86400;
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    // ------------------------------------------------------------------ track download

    void StartTransfer(String yymmddhhmmss) throws IOException
    {
        for (Flight fl : flights)
        {
            String d = fl.ddmmyy;
            String key = d.substring(4, 6) + d.substring(2, 4) + d.substring(0, 2) + Hms(fl.fixes.get(0).time).replace(":", "");
            if (key.equals(yymmddhhmmss))
            {
                System.out.println("sending flight " + fl.file + " (" + fl.fixes.size() + " fixes)");
                transfer = Records(fl);
                SendNextRecord();
                return;
            }
        }
        System.out.println("no flight " + yymmddhhmmss);
        port.write(Record(0xA3, new byte[0]));
    }

    void SendNextRecord() throws IOException
    {
        byte[] r = transfer.poll();
        if (r == null)
        {
            transfer = null;
            port.write(Record(0xA3, new byte[0]));
            System.out.println("flight sent");
            return;
        }
        port.write(r);
    }

    static byte[] Record(int id, byte[] data)
    {
        byte[] r = new byte[data.length + 4];
        r[0] = (byte) id;
        r[1] = (byte) id;
        r[2] = (byte) data.length;
        int cs = data.length;
        for (int i = 0; i < data.length; i++)
        {
            r[3 + i] = data[i];
            cs ^= data[i] & 0xff;
        }
        r[r.length - 1] = (byte) cs;
        return r;
    }

    static void PutShort(byte[] b, int i, int v)
    {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    static void PutInt(byte[] b, int i, long v)
    {
        for (int k = 0; k < 4; k++)
        {
            b[i + k] = (byte) (v >> (8 * k));
        }
    }

    static boolean FitsByte(int v)
    {
        return v >= -128 && v <= 127;
    }

    /** Flight info, then key records, each followed by delta records as long as the changes fit in a byte */
    static Deque<byte[]> Records(Flight fl)
    {
        Deque<byte[]> records = new ArrayDeque<byte[]>();
        byte[] info = new byte[63];
        info[0] = (byte) FW_MAJOR;
        info[1] = (byte) FW_MINOR;
        PutShort(info, 2, Integer.parseInt(HARDWARE));
        PutInt(info, 4, SERIAL);
        records.add(Record(0xA0, info));

        Fix last = null;
        List<byte[]> deltas = new ArrayList<byte[]>();
        for (Fix x : fl.fixes)
        {
            if (last != null && FitsDelta(x, last))
            {
                if (deltas.size() == 42)
                {
                    FlushDeltas(records, deltas);
                }
                deltas.add(new byte[] { (byte) x.flag, (byte) (x.lat - last.lat), (byte) (x.lon - last.lon), (byte) (x.alt - last.alt),
                        (byte) (x.pressure - last.pressure), (byte) (x.time - last.time) });
            }
            else
            {
                FlushDeltas(records, deltas);
                byte[] key = new byte[17];
                key[0] = (byte) x.flag;
                PutInt(key, 1, x.lat);
                PutInt(key, 5, x.lon);
                PutShort(key, 9, x.alt);
                PutShort(key, 11, x.pressure);
                PutInt(key, 13, x.time);
                records.add(Record(0xA1, key));
            }
            last = x;
        }
        FlushDeltas(records, deltas);
        return records;
    }

    static boolean FitsDelta(Fix x, Fix last)
    {
        return FitsByte(x.lat - last.lat) && FitsByte(x.lon - last.lon) && FitsByte(x.alt - last.alt)
                && FitsByte(x.pressure - last.pressure) && x.time - last.time >= 0 && x.time - last.time <= 255;
    }

    static void FlushDeltas(Deque<byte[]> records, List<byte[]> deltas)
    {
        if (deltas.isEmpty())
        {
            return;
        }
        byte[] data = new byte[deltas.size() * 6];
        for (int i = 0; i < deltas.size(); i++)
        {
            System.arraycopy(deltas.get(i), 0, data, i * 6, 6);
        }
        records.add(Record(0xA2, data));
        deltas.clear();
    }

    // ------------------------------------------------------------------ IGC

    /** Date (HFDTE) and B records; the pressure is derived from the baro altitude */
    static Flight ReadIGC(String file) throws IOException
    {
        Flight fl = new Flight();
        fl.file = file;
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
        for (String l : lines)
        {
            if (l.startsWith("HFDTE"))
            {
                String digits = l.substring(5).replaceAll("[^0-9,]", "");
                fl.ddmmyy = digits.substring(0, 6);
            }
        }
        if (fl.ddmmyy == null)
        {
            throw new IOException(file + ": no HFDTE date");
        }
        LocalDate date = LocalDate.of(2000 + Integer.parseInt(fl.ddmmyy.substring(4, 6)), Integer.parseInt(fl.ddmmyy.substring(2, 4)),
                Integer.parseInt(fl.ddmmyy.substring(0, 2)));
        long day = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() - EPOCH2000;
        long lasttime = -1;
        for (String l : lines)
        {
            if (!l.startsWith("B") || l.length() < 35)
            {
                continue;
            }
            Fix x = new Fix();
            long t = day + Integer.parseInt(l.substring(1, 3)) * 3600 + Integer.parseInt(l.substring(3, 5)) * 60
                    + Integer.parseInt(l.substring(5, 7));
            if (t < lasttime - 43200)
            {
                day += 86400;   // past midnight UTC
                t += 86400;
            }
            if (t <= lasttime)
            {
                continue;
            }
            lasttime = t;
            x.time = t;
            x.lat = Integer.parseInt(l.substring(7, 9)) * 60000 + Integer.parseInt(l.substring(9, 14));
            if (l.charAt(14) == 'S')
            {
                x.lat = -x.lat;
            }
            x.lon = Integer.parseInt(l.substring(15, 18)) * 60000 + Integer.parseInt(l.substring(18, 23));
            if (l.charAt(23) == 'W')
            {
                x.lon = -x.lon;
            }
            int baro = Integer.parseInt(l.substring(25, 30));
            x.alt = Integer.parseInt(l.substring(30, 35));
            x.flag = l.charAt(24) == 'V' ? 0x80 : 0;
            x.pressure = (int) Math.round(10 * 1013.25 * Math.pow(1.0 - baro / 44307.69, 1.0 / 0.190284));
            fl.fixes.add(x);
        }
        if (fl.fixes.isEmpty())
        {
            throw new IOException(file + ": no B records");
        }
        return fl;
    }
}
