/*
 * Drives a serial-connected flight instrument through text commands in NMEA0183 style, each ending
 * in `*`, a two-digit hex checksum and a line feed, plus a binary record stream for track
 * download. Each public operation opens its own `JSerialPort` on `comport`, exchanges commands and
 * acknowledgements, and disconnects, including on exceptions, so no connection is held between
 * calls. `TestConnection` fills the cached identity strings that the getters return. Waypoints and
 * the flight list come back as text lines parsed field by field. A flight arrives as binary key
 * and delta records that are accumulated into `JLogpoint`s, and airspace goes out as a begin,
 * definition, point or arc, and terminate command sequence.
 */
package zenvefen.device;

import zenvefen.JFlight;
import zenvefen.JLogger;
import zenvefen.JLogpoint;
import zenvefen.JWayPoint;
import zenvefen.airspace.JAirspace;
import zenvefen.airspace.JAirspaceArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device implementation whose identity strings are only meaningful after a successful
 * `TestConnection`; until then the getters return empty strings.
 */
public class JFlymaster extends JExternalDevice {

    /**
     * Timeout handed to every text read and `WaitForString` call; the binary reads in `ReadFlight`
     * pass their own value of 100 instead.
     */
    private int timeoutms = 1000;

    /**
     * Port name passed to `connect` at the start of every operation; set by the constructor or
     * `SetComPort`.
     */
    private String comport = null;
    /**
     * These four strings are overwritten only by a successful `TestConnection` and otherwise keep
     * their last value.
     */
    private String firmware = "";
    private String hardware = "";
    private String id = "";
    private String serialnr = "";


    /**
     * Only stores the port name; nothing is opened until an operation runs.
     */
    public JFlymaster(String devicename) {
        comport = devicename;
    }


    /**
     *  Calculates NMEA0183 check sum
     *
     * @param in String representing a NMEA0183 telegram  (optional with leading$ or with "*" followed by old
     *                         checksum at the end)
     * @return String with calculated Checksum without prepending $
     */
    private static String getNMEASum(String in) {
        int checksum = 0;
        if (in.startsWith("$"))
            in = in.substring(1,in.length());


        int end = in.indexOf('*');
        if (end==-1) end=in.length();

        // XORs every character between the optional leading `$` and the first `*`, so "AD" gives
        // 0x41 ^ 0x44 = 0x05.
        for(int i=0; i<end; i++)
        {
            checksum = checksum ^ in.charAt(i);
        }

        String hex = Integer.toHexString(checksum);

        // Pads single-digit results, so 0x05 becomes "05" and the sum is always two uppercase hex
        // characters.
        if(hex.length()==1)
            hex = "0" + hex;

        return hex.toUpperCase();
    }

    /**
     * adds NMEA0183 check sum to string for serial transmission
     *
     * @param in string
     * @return in with NMEA0913 check sum at the end and \n
     */
    private static String addNMEASum(String in)
    {
        // Callers pass text ending in `*`, so "$PFMCTR,*" becomes "$PFMCTR,*" plus two hex digits
        // plus a line feed.
        return in + getNMEASum(in) + (char) 0x0A;
    }

    /**
     * Returns false when there is no `*` at all; otherwise strips CR and LF so the trailing line
     * ending does not become part of the compared checksum.
     */
    private static boolean CheckStringNMEA(String in)
    {
        if(in.indexOf('*')<0)
            return false;

        in = in.replace("\n", ""); //Remove \n
        in = in.replace("\r", ""); //Remove \r


        // The received checksum must match the uppercase form exactly, so a lowercase checksum
        // from the device fails the check.
        if(in.substring(in.indexOf('*') + 1).equals(getNMEASum(in)))
            return true;
        else
            return false;

    }

    @Override
    public boolean TestConnection() {
        JSerialPort port = new JSerialPort();
        try {

            JLogger.log.info("Test Connection");
            port.connect(comport);
            // Uses a fixed request with its checksum already written out instead of `addNMEASum`.
            port.write("$PFMSNP,*3A"+(char)0x0A);
            String answer = port.readString(timeoutms);
            // The port is closed before the answer is parsed; the parsing below only works on the
            // string already read.
            port.disconnect();

            if(answer.startsWith("$PFMSNP") && CheckStringNMEA(answer))
            {
                JLogger.log.debug("Answer: " + answer);

                // Walks the comma-separated fields in order, so "$PFMSNP,X,H,S,F,*cc" yields id
                // "X", hardware "H", serial "S", firmware "F"; a missing comma after the firmware
                // field makes `substring` throw and the catch returns false.
                answer = answer.substring(answer.indexOf(',') + 1);
                id = answer.substring(0, answer.indexOf(','));
                answer = answer.substring(answer.indexOf(',') + 1);
                hardware = answer.substring(0, answer.indexOf(','));
                answer = answer.substring(answer.indexOf(',') + 1);
                serialnr = answer.substring(0, answer.indexOf(','));
                answer = answer.substring(answer.indexOf(',') + 1);
                firmware = answer.substring(0, answer.indexOf(','));

                JLogger.log.info("Flymaster found Type: " + id + "  S/N: " + serialnr + "  Firmware: " +
                        firmware);

                // The prefix is added after logging, so `GetModelID` returns the prefixed text.
                id = "Flymaster " + id;

            }
            else
                return false;

        }
        catch(Exception ex)
        {
            // Any failure, including a null or malformed answer, ends with the port closed and
            // false returned.
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
            return false;
        }

        return true;
    }

    @Override
    public void SetComPort(String portname) {
        // Affects only later operations, because each one opens the port itself.
        comport = portname;
        JLogger.log.info("COM port set: " + portname);
    }


    /**
     * Returns null for lines that are not `$PFMWPL` or fail the checksum; fields are latitude,
     * hemisphere, longitude, hemisphere, height, then name, and numbers are taken with
     * `Double.valueOf` as they stand.
     */
    private JWayPoint ParseWayPoint(String text)
    {
        if(text.startsWith("$PFMWPL") && CheckStringNMEA(text))
        {
            JWayPoint wp = new JWayPoint();

            text = text.substring(text.indexOf(',')+1);
            wp.latitude = Double.valueOf(text.substring(0, text.indexOf(',')));
            text = text.substring(text.indexOf(',')+1);
            // Any hemisphere field containing "s" or "S" negates the latitude; the longitude check
            // below does the same for "w".
            if(text.substring(0, text.indexOf(',')).toLowerCase().contains("s"))
                wp.latitude *= -1.0;
            text = text.substring(text.indexOf(',')+1);

            wp.longitude = Double.valueOf(text.substring(0, text.indexOf(',')));
            text = text.substring(text.indexOf(',')+1);
            if(text.substring(0, text.indexOf(',')).toLowerCase().contains("w"))
                wp.longitude *= -1.0;
            text = text.substring(text.indexOf(',')+1);

            wp.height = Double.valueOf(text.substring(0, text.indexOf(',')));
            text = text.substring(text.indexOf(',')+1);

            // The name must be followed by a comma, otherwise `indexOf` gives -1 and `substring`
            // throws to the caller.
            wp.name = text.substring(0, text.indexOf(','));

            return wp;
        }

        return null;

    }


    @Override
    public ArrayList<JWayPoint> ReadWayPoints() {
        JLogger.log.info("Read Waypoints");
        ArrayList<JWayPoint> wp_list = new ArrayList<JWayPoint>();
        JSerialPort port = new JSerialPort();
        try {
                port.connect(comport);
                // Clears stale input so only answers to this request are parsed.
                port.ClearInputbuffer();

                port.write("$PFMWPL,*3c"+(char)0x0A);  //Request all waypoints

                // Lines that do not parse as waypoints are skipped, so unrelated or corrupted
                // lines do not stop the transfer.
                ArrayList<String> data = port.readStringList(timeoutms);
                for (int i = 0; i < data.size(); i++)
                {
                    JWayPoint wp = ParseWayPoint(data.get(i));
                    if(wp != null)
                    {
                       JLogger.log.debug("Waypoint: " + wp.name + " " + wp.latitude + " " + wp.longitude);
                       wp_list.add(wp);
                    }
                }
                port.disconnect();

                JLogger.log.debug("Number of waypoints received: " + wp_list.size());

        }
        catch(Exception ex)
        {
            // An exception from parsing or reading stops the loop, but waypoints already added are
            // still returned.
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
        }

        return wp_list;
    }

    @Override
    public void SendWayPoints(ArrayList<JWayPoint> wp_list) {
        JSerialPort port = new JSerialPort();
        try {
            JLogger.log.info("Transfer Waypoints");

            //open serial port
            port.connect(comport);


            for (int i = 0; i < wp_list.size(); i++) {

                String text = "$PFMWPR,";

                // Writes whole degrees then decimal minutes; for latitude -47.5 this gives "47" +
                // "30.000" and then ",S,", and longitude 8.25 gives "008" + "15.000" and then
                // ",E,,".
                DecimalFormat latdeg_format = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                text += latdeg_format.format(Math.floor(Math.abs(wp_list.get(i).latitude)));

                double lat = (Math.abs(wp_list.get(i).latitude) - Math.floor(Math.abs(wp_list.get(i).latitude))) * 60;
                DecimalFormat latmin_format = new DecimalFormat("00.000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                text += latmin_format.format(lat);

                if (wp_list.get(i).latitude < 0.0)  //Nord-Sued
                    text += ",S,";
                else
                    text += ",N,";

                DecimalFormat londeg_format = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                text += londeg_format.format(Math.floor(Math.abs(wp_list.get(i).longitude)));

                double lon = (Math.abs(wp_list.get(i).longitude) - Math.floor(Math.abs(wp_list.get(i).longitude))) * 60;
                DecimalFormat lonmin_format = new DecimalFormat("00.000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                text += lonmin_format.format(lon);

                if (wp_list.get(i).longitude < 0.0)    //Ost-West
                    text += ",W,,";
                else
                    text += ",E,,";

                // Height is appended by string concatenation of the double, so 500 is sent as
                // "500.0".
                text += wp_list.get(i).name + "," + wp_list.get(i).height + "*";

                text += JFlymaster.getNMEASum(text); //Checksum


                // Input is cleared before each waypoint so an earlier acknowledgement cannot be
                // matched to this one.
                port.ClearInputbuffer();
                port.write(text + (char) 0x0A);


                String data = port.WaitForString("$PFMWPR,ACK", timeoutms);

                // A missing acknowledgement is only logged and the next waypoint is still sent;
                // only an exception aborts the remaining list.
                if (!data.startsWith("$PFMWPR,ACK")) {
                    JLogger.log.error("Sending waypoints - Wrong or missing answer: " + data);
                } else {
                    JLogger.log.debug("Waypoint transmitted");
                }

            }

            port.disconnect();
        }
        catch(Exception ex)
        {
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
        }

    }

    @Override
    public ArrayList<JFlight> ReadFlightlist()
    {
        JLogger.log.info("Read Flightlist");

        // Entries are added in the order the device lists them; on an exception the flights parsed
        // so far are returned.
        ArrayList<JFlight> flightlist = new ArrayList<JFlight>();
        int flightnumber = 0;

        JSerialPort port = new JSerialPort();
        try {

            //open serial port and get list of flights from device
            port.connect(comport);
            port.ClearInputbuffer();
            port.write("$PFMDNL,LST,*56"+(char)0x0A);

            ArrayList<String> data = port.readStringList(timeoutms);
            for(int i=0; i<data.size(); i++) {
                String text=data.get(i);
                //$PFMLST,008,012,17.05.04,08:00:20,02:17:42,*55
                if (text.startsWith("$PFMLST") && CheckStringNMEA(text)) {
                    JFlight flight = new JFlight();

                    // Fields are cut at fixed offsets, so the example line yields date "170504",
                    // start "080020", duration "021742" and flight number 12 from offsets 12 to
                    // 15; any field of another width shifts every cut.
                    String date = text.substring(16, 24).replace(".", "");
                    flight.date.SetDate(date);

                    String time = text.substring(25, 33).replace(":", "");
                    flight.startTime.SetTime(time);

                    String duration = text.substring(34, 42).replace(":", "");
                    flight.duration.SetTime(duration);
                    flight.flightnumber = Integer.parseInt(text.substring(12, 15));

                    // Counts accepted lines for the log only; it is not stored in the flights.
                    flightnumber++;

                    flightlist.add(flight);

                    JLogger.log.debug("Flight: " + text);
                }
            }

            port.disconnect();

            JLogger.log.info("Flights on device: " + flightnumber);



        }
        catch(Exception ex)
        {
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
        }


        return flightlist;

    }

    @Override
    public int ReadFlight(JFlight flight)
    {
        int flightnumber = 0;

        //Tracklogger daten
        double latitude=0, longitude=0;
        int    altitude = 0, pressure = 0, altitude_baro=0;
        long   time =0;
        char   FixType=' ';

        //Reference time 01.01.2000 00:00:00 UTC
        Calendar cal = Calendar.getInstance();
        cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);     //Year, Month (jan=0,dec=11), Day
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        long year2000 = cal.getTimeInMillis(); //Timezone already processed

        boolean requestnextblock = false;
        boolean TransmissionOk = false;

        JLogger.log.info("Read Flight");

        JSerialPort port = new JSerialPort();
        try
        {
            //open serial port and request the flight from device
            port.connect(comport);
            port.ClearInputbuffer();


            // Builds a two-digit year and zero-padded month and day, so 2017-05-04 becomes "17",
            // "05", "04".
            String year = String.valueOf(flight.date.Get().year);
            if(year.length() == 4) //2014 to 14
                year = year.substring(2);
            String month = String.valueOf(flight.date.Get().month);
            if(month.length() == 1)
                month = "0" + month;
            String day = String.valueOf(flight.date.Get().day);
            if(day.length() == 1)
                day = "0" + day;

            // With start time "08:00:20" this gives "$PFMDNL,170504080020,*", and the checksum and
            // line feed are added on writing.
            String flightid = "$PFMDNL," + year + month + day + flight.startTime.Get().toString().replace(":", "") + ",*";

            port.write(JFlymaster.addNMEASum(flightid));  //Request the flight

            // Empty the Arraylist before beginning to add new JLogpoints
            if(flight.logpointlist == null) {
                JLogger.log.error("Error: logpointlist not initialized!");
                flight.logpointlist = new ArrayList<JLogpoint>();
            }

            // Existing points are dropped so the list holds only this download.
            flight.logpointlist.clear();

            // Formats each point's time of day as UTC HHmmss; no date part is kept in the log
            // point.
            SimpleDateFormat date_format = new SimpleDateFormat("HHmmss");
            date_format.setTimeZone(TimeZone.getTimeZone("UTC"));

            //Read the Buffer till transmission finished
            while (!TransmissionOk)
            {
                // A null buffer just repeats the read; the loop ends only on the end record or an
                // exception.
                byte[] inputbuffer = port.readBytes(100);
                if(inputbuffer != null) {
                    JLogger.log.debug(" Buffersize: " + inputbuffer.length);

                    ByteBuffer bb = ByteBuffer.wrap(inputbuffer);
                    // The record id and multi-byte fields are read as little-endian, and each
                    // buffer is treated as starting with a record id.
                    bb.order(ByteOrder.LITTLE_ENDIAN);


                    int id = bb.getChar();
                    int length;
                    switch (id) {
                        case 0xA0A0:
                            //Flight information record
                            JLogger.log.debug(" Flight information record");
                            // The length byte must be exactly 63 or the record is ignored and no
                            // next block is requested.
                            length = bb.get();

                            //Check Length
                            if (length == 63) {
                                int firmware = bb.get() & 0xff;
                                int firmware_minor = bb.get() & 0xff;
                                int hardware_version = bb.getShort();
                                int serial_number = bb.getInt();

                                // The version bytes are read unsigned; for example, bytes 3 and 12
                                // give "FW:3.12".
                                flight.manufacturerGps.Set("Flymaster FW:" + firmware + "." + firmware_minor +
                                        " HW: " + hardware_version + " SN:" + serial_number);

                                JLogger.log.debug(" Firmware: " + firmware + "." + firmware_minor +
                                        "  Hardware: " + hardware_version + "  SN:" + serial_number);

                                requestnextblock = true;
                            }
                            break;


                        case 0xA1A1:
                            //Key track position record
                            JLogger.log.debug(" Key track position record");
                            length = bb.get();
                            // 17 is the payload read below: 1 flag byte + 4 + 4 + 2 + 2 + 4.
                            if (length == 17) { //Check Length

                                int fixflag = bb.get() & 0xff;

                                // Bit 0x80 set marks the point 'V', clear marks it 'A'; the type
                                // carries into the following delta points until their own flags
                                // override it.
                                if (((fixflag >> 7) & 1) != 0)  //bit[8] (0x80) = 1 => no 3D fix
                                    FixType = 'V';
                                else
                                    FixType = 'A';

                                // Raw integers are divided by 60000, so 2820000 becomes 47.0.
                                latitude = bb.getInt() / 60000.0;
                                longitude = bb.getInt() / 60000.0;
                                altitude = bb.getShort();
                                pressure = bb.getShort();


                                // Pressure is divided by 10 before the power formula; a raw 9000
                                // gives 900 / 1013.25 ≈ 0.888 and a barometric altitude of about
                                // 988.
                                altitude_baro = (int) Math.round((1.0 - Math.pow(Math.abs(pressure / 10.0 / 1013.25), 0.190284)) * 44307.69);

                                // Masking keeps all 32 bits as seconds since the 2000 reference,
                                // so values above `Integer.MAX_VALUE` stay positive.
                                time = bb.getInt() & 0xFFFFFFFFL; //convert from unsigned int to long

                                // A value of 3600 seconds is one hour past the reference and is
                                // stored as "010000".
                                cal.setTimeInMillis(time * 1000 + year2000); //additional Timezone already processed

                                flight.logpointlist.add(new JLogpoint(date_format.format(cal.getTime()), latitude, longitude, altitude, Math.round(altitude_baro), FixType));

                                requestnextblock = true;
                            }
                            break;


                        case 0xA2A2:
                            //Track position deltas
                            JLogger.log.debug(" Track position deltas");

                            // Read unsigned so block lengths up to 255 are possible.
                            length = bb.get() & 0xff;

                            // If the buffer is too short, nothing is added and no next block is
                            // requested; the next read then starts parsing afresh.
                            if ((length + 4) <= inputbuffer.length) { //Check if entire block is already in the buffer

                                // Each point takes 6 bytes, so a length of 60 yields 10 points,
                                // and leftover bytes are ignored.
                                for (int i = 0; i < length / 6; i++) {
                                    int fixflag = bb.get() & 0xff;

                                    if (((fixflag >> 7) & 1) != 0)  //bit[8] (0x80) = 1 => no 3D fix
                                        FixType = 'V';
                                    else
                                        FixType = 'A';

                                    // These four deltas are signed bytes from -128 to 127, while
                                    // the time delta is read unsigned from 0 to 255.
                                    int latitude_delta = bb.get();
                                    int longitude_delta = bb.get();
                                    int altitude_delta = bb.get();
                                    int pressure_delta = bb.get();
                                    int time_delta = bb.get() & 0xff; //time delta is unsigned

                                    // Deltas add to the values left by the last key record or
                                    // earlier delta, so the order of records matters and a delta
                                    // block before any key record starts from zero.
                                    latitude += latitude_delta / 60000.0;
                                    longitude += longitude_delta / 60000.0;
                                    altitude += altitude_delta;
                                    pressure += pressure_delta;

                                    altitude_baro = (int) Math.round((1.0 - Math.pow(Math.abs(pressure / 10.0 / 1013.25), 0.190284)) * 44307.69);

                                    time += time_delta;
                                    cal.setTimeInMillis(time * 1000 + year2000);

                                    flight.logpointlist.add(new JLogpoint(date_format.format(cal.getTime()), latitude, longitude, altitude, Math.round(altitude_baro), FixType));
                                }
                                requestnextblock = true;
                            }
                            break;

                        case 0xA3A3:
                            JLogger.log.debug(" End Transmission");
                            TransmissionOk = true;
                            break;
                    }

                    // Only a fully accepted record triggers the 0xB1 request byte; after the end
                    // record nothing more is sent.
                    if(requestnextblock){
                        byte next = (byte)0xB1; //B1 next Data block
                        port.write(next);
                        requestnextblock = false;
                        Thread.sleep(10);
                    }
                }
            }

            port.disconnect();

            JLogger.log.info("Reading done");

        }
        catch(Exception ex)
        {
            // The return value is `flightnumber`, which stays 0 after the end record, or -1 when
            // the end record was not reached because of an exception.
            JLogger.log.error("### Exception in Readflight: " + ex);
            port.disconnect();
        }

        //return
        if(TransmissionOk)
            return flightnumber;
        else
            return -1;

    }


    @Override
    public boolean ClearAirspace() {

        // Stays false unless both the begin and the terminate commands are acknowledged with valid
        // checksums.
        boolean successful = false;

        JSerialPort port = new JSerialPort();
        try {
            JLogger.log.debug("Clear Airspace data");

            //open serial port
            port.connect(comport);
            port.ClearInputbuffer();

            // Sends the begin command and then immediately the terminate command, with no
            // definitions in between.
            port.write(JFlymaster.addNMEASum("$PFMCTR,*"));

            String data = port.WaitForString("$PFMCTR,ACK",timeoutms);
            if(data.startsWith("$PFMCTR,ACK") && CheckStringNMEA(data)) {

                port.ClearInputbuffer();
                port.write(JFlymaster.addNMEASum("$PFMCTT,*"));

                String text = port.WaitForString("$PFMCTT,ACK",timeoutms);
                successful = text.startsWith("$PFMCTT,ACK") && CheckStringNMEA(text);
                if(!successful)
                    JLogger.log.info("Wrong or missing answer: " + text);

                JLogger.log.debug("Airspace data cleared");

            }
            else
                JLogger.log.debug("Wrong or missing answer: " + data);



            port.disconnect();
        }
        catch(Exception ex)
        {
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
            return false;
        }

        return successful;
    }

    @Override
    public boolean SendAirspace(JAirspaceArray airspace) {

        // Starts true and is cleared when any definition or the final terminate is not
        // acknowledged; errors on individual points or arcs are only logged.
        boolean successful = true;

        JLogger.log.info("Send AirSpace");

        JSerialPort port = new JSerialPort();
        try {

            //open serial port
            port.connect(comport);

            port.ClearInputbuffer();
            // The begin command must be acknowledged first, otherwise nothing is sent and false is
            // returned.
            port.write(JFlymaster.addNMEASum("$PFMCTR,*"));

            String text = port.WaitForString("$PFMCTR,ACK",timeoutms);
            if(text.startsWith("$PFMCTR,ACK") && CheckStringNMEA(text)) {

                for(int i=0; i<airspace.list.size(); i++) {

                    int kreisbogen = 0;

                    //class
                    String aclass = airspace.list.get(i).AirspaceClass;
                    // Comparison ignores case; any class not listed keeps number 0.
                    int aclassnumber = 0;
                    if (aclass.equalsIgnoreCase("R"))   //Restricted
                        aclassnumber = 1;
                    if (aclass.equalsIgnoreCase("Q"))   //Danger
                        aclassnumber = 2;
                    if (aclass.equalsIgnoreCase("P"))   //Prohibited
                        aclassnumber = 3;
                    if (aclass.equalsIgnoreCase("A"))   //A
                        aclassnumber = 4;
                    if (aclass.equalsIgnoreCase("B"))   //B
                        aclassnumber = 5;
                    if (aclass.equalsIgnoreCase("C"))   //C
                        aclassnumber = 6;
                    if (aclass.equalsIgnoreCase("D"))   //D
                        aclassnumber = 7;
                    if (aclass.equalsIgnoreCase("GP"))  //GP
                        aclassnumber = 8;
                    if (aclass.equalsIgnoreCase("CTR")) //CTR
                        aclassnumber = 9;
                    if (aclass.equalsIgnoreCase("W"))   //Wave
                        aclassnumber = 10;

                    // Heights are multiplied by 0.3048 and rounded, so 1000 becomes 305.
                    String Def = "$PFMCTD,"+Math.round(JAirspace.getHeight(airspace.list.get(i).Floor)*30.48/100.0);
                    Def += ","+Math.round(JAirspace.getHeight(airspace.list.get(i).Ceiling)*30.48/100.0);
                    Def += ","+aclassnumber;
                    // Degrees become radians rounded to ten decimals, so 47.0 is sent as
                    // 0.8203047484.
                    Def += ","+Math.round((airspace.list.get(i).most_west_coordinate()*2*Math.PI/360)*10000000000L)/10000000000.0;
                    Def += ","+Math.round((airspace.list.get(i).most_east_coordinate()*2*Math.PI/360)*10000000000L)/10000000000.0;
                    Def += ","+airspace.list.get(i).Name+",*";

                    JLogger.log.debug("Send AirSpace: " + airspace.list.get(i).Name);

                    port.ClearInputbuffer();
                    port.write(JFlymaster.addNMEASum(Def));

                    text = port.WaitForString("$PFMCTD,ACK",timeoutms);
                    // If a definition is not acknowledged, its points and arcs are skipped and the
                    // loop moves to the next airspace.
                    if(text.startsWith("$PFMCTD,ACK") && CheckStringNMEA(text)) {


                        //senden der Punkte
                        for (int j=0; j<airspace.list.get(i).pointlist.size(); j++) {

                            //Nur Punkt
                            if(airspace.list.get(i).pointlist.get(j).getLatitude() != JAirspace.ARC_MARKER)
                            {
                                // Each ordinary vertex is sent as latitude and longitude in
                                // radians and waits for its own acknowledgement.
                                String pt = "$PFMCTP,"+Math.round((airspace.list.get(i).pointlist.get(j).getLatitude()*2*Math.PI/360)*10000000000L)/10000000000.0;
                                pt+=","+Math.round((airspace.list.get(i).pointlist.get(j).getLongitude()*2*Math.PI/360)*10000000000L)/10000000000.0+",*";

                                port.write(JFlymaster.addNMEASum(pt));

                                text = port.WaitForString("$PFMCTP,ACK",timeoutms);
                                if(!text.startsWith("$PFMCTP,ACK") || !CheckStringNMEA(text))
                                    JLogger.log.info("Wrong or missing answer: " + text);
                            }

                            //Kreisbogen
                            else if (kreisbogen < airspace.list.get(i).arclist.size()) {

                                // A vertex whose latitude equals `JAirspace.ARC_MARKER` is
                                // replaced by the next unused `arclist` entry; markers beyond the
                                // size of `arclist` send nothing.
                                String pt = "$PFMCTC,"+Math.round((airspace.list.get(i).arclist.get(kreisbogen).kreisbogen[0].getLatitude()*2*Math.PI/360)*10000000000L)/10000000000.0;
                                pt+=","+Math.round((airspace.list.get(i).arclist.get(kreisbogen).kreisbogen[0].getLongitude()*2*Math.PI/360)*10000000000L)/10000000000.0+",";
                                // Rounded to whole units, so a radius of 2.5 becomes 4630.
                                pt+=Math.round(airspace.list.get(i).arclist.get(kreisbogen).radius*1852)+",";   //convert nautical miles to meters
                                // When `uhrzeigersinn` is true the start angle is sent first;
                                // otherwise the two angles are swapped, end before start.
                                if (airspace.list.get(i).arclist.get(kreisbogen).uhrzeigersinn) {
                                    pt+=Math.round((airspace.list.get(i).arclist.get(kreisbogen).angle_start*Math.PI/180)*10000000000L)/10000000000.0+",";
                                    pt+=Math.round((airspace.list.get(i).arclist.get(kreisbogen).angle_end*Math.PI/180)*10000000000L)/10000000000.0+",*";
                                }
                                else {
                                    pt+=Math.round((airspace.list.get(i).arclist.get(kreisbogen).angle_end*Math.PI/180)*10000000000L)/10000000000.0+",";
                                    pt+=Math.round((airspace.list.get(i).arclist.get(kreisbogen).angle_start*Math.PI/180)*10000000000L)/10000000000.0+",*";}


                                port.write(JFlymaster.addNMEASum(pt));

                                text = port.WaitForString("$PFMCTC,ACK",timeoutms);
                                if(!text.startsWith("$PFMCTC,ACK") || !CheckStringNMEA(text))
                                    JLogger.log.info("Wrong or missing answer: " + text);

                                // Advances so the next marker uses the next arc entry.
                                kreisbogen++;
                            }
                        }
                    }
                    else {
                        JLogger.log.info("Wrong or missing answer: " + text);
                        successful = false;
                    }

                }

                // The terminate command is sent even if some definitions failed.
                port.write(JFlymaster.addNMEASum("$PFMCTT,*"));

                text = port.WaitForString("$PFMCTT,ACK",timeoutms);
                boolean acknowledged = text.startsWith("$PFMCTT,ACK") && CheckStringNMEA(text);
                if(!acknowledged)
                    JLogger.log.info("Wrong or missing answer: " + text);


                // The result requires both that every definition was acknowledged and that the
                // terminate was acknowledged.
                successful = successful && acknowledged;

                port.disconnect();

            }
            else {
                JLogger.log.debug("Wrong or missing answer: " + text);
                port.disconnect();
                return false;
            }

        }
        catch(Exception ex)
        {
            JLogger.log.error("### Exception: " + ex);
            port.disconnect();
            return false;
        }

        return successful;

    }


    /**
     * These return the values cached by the last successful `TestConnection` and do not contact
     * the device.
     */
    @Override
    public String GetFirmwareVersion(){return firmware;}
    @Override
    public String GetHardwareVersion(){return hardware;}
    @Override
    public String GetModelID(){return id;}
    @Override
    public String GetSerialNr(){return serialnr;}

}
