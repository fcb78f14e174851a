package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;

/**
 * Pictures: EXIF time and GPS, assignment to a flight by time, position from the track
 */
public class JPictureHeaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** IFD entry (big-endian): tag, type, count, value or offset */
    static void Entry(DataOutputStream d, int tag, int type, int count, int value) throws Exception
    {
        // DataOutputStream writes big-endian, matching the "MM" byte order of this TIFF header.
        d.writeShort(tag);
        d.writeShort(type);
        d.writeInt(count);
        d.writeInt(value);
    }

    /**
     * A small JPEG with a hand-built EXIF APP1: DateTimeOriginal and, with gps, 47°30'N 11°15'E.
     */
    File WriteJpeg(String name, String datetime, boolean gps) throws Exception
    {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(tiff);
        d.writeBytes("MM");
        d.writeShort(42);
        // 42 is the TIFF marker; IFD0 starts right after the 8-byte header.
        d.writeInt(8);
        // IFD0 at 8: Exif pointer (-> 38), GPS pointer (-> 76); without GPS a Software tag "ZF" keeps the layout
        d.writeShort(2);
        // IFD0 is 2 + 2 * 12 + 4 = 30 bytes, so the Exif IFD starts at 8 + 30 = 38.
        Entry(d, 0x8769, 4, 1, 38);
        // Without GPS, the GPS IFD below is still written but nothing points to it.
        Entry(d, gps ? 0x8825 : 0x0131, gps ? 4 : 2, gps ? 1 : 4, gps ? 76 : 0x5A460000);
        d.writeInt(0);
        // Exif IFD at 38: DateTimeOriginal (ASCII 20 at 56)
        d.writeShort(1);
        // The Exif IFD is 2 + 12 + 4 = 18 bytes, so the string starts at 38 + 18 = 56.
        Entry(d, 0x9003, 2, 20, 56);
        d.writeInt(0);
        // datetime must be 19 characters, so with its NUL it fills the declared 20 bytes and the
        // GPS IFD lands at 76.
        d.writeBytes(datetime);
        d.writeByte(0);
        // GPS IFD at 76: refs inline, rationals at 130 and 154
        d.writeShort(4);
        // A short ASCII value is stored inline, left-aligned in the 4-byte field, so the letter
        // goes in the high byte.
        Entry(d, 1, 2, 2, 'N' << 24);
        Entry(d, 2, 5, 3, 130);
        Entry(d, 3, 2, 2, 'E' << 24);
        Entry(d, 4, 5, 3, 154);
        d.writeInt(0);
        // The GPS IFD is 2 + 4 * 12 + 4 = 54 bytes (76 + 54 = 130); each coordinate is 3 rationals
        // of 8 bytes (130 + 24 = 154): 47/1 30/1 0/1 = 47.5, 11/1 15/1 0/1 = 11.25.
        for (int v : new int[] { 47, 1, 30, 1, 0, 1, 11, 1, 15, 1, 0, 1 })
        {
            d.writeInt(v);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] jpeg = image.toByteArray();
        File file = new File(folder.getRoot(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The APP1 segment goes right after the 2-byte SOI marker.
        out.write(jpeg, 0, 2);
        out.writeShort(0xFFE1);
        // The segment length counts itself (2), the "Exif\0\0" header (6) and the TIFF data.
        out.writeShort(2 + 6 + tiff.size());
        out.writeBytes("Exif\0\0");
        out.write(tiff.toByteArray());
        out.write(jpeg, 2, jpeg.length - 2);
        out.close();
        return file;
    }

    /** 17.05.2024, 10:00-11:00 UTC, UTC+2: local 12:00-13:00; three fixes, every 30 min */
    static JFlight Flight()
    {
        JFlight f = new JFlight();
        f.date.Get().SetDate("170524");
        f.startTime.SetTime("100000");
        f.duration.SetTime("010000");
        f.UTCCorrection.SetTime("+2");
        f.logpointlist.add(new JLogpoint("100000", 47.0, 11.0, 1000, 1000));
        f.logpointlist.add(new JLogpoint("103000", 47.1, 11.1, 2000, 2000));
        f.logpointlist.add(new JLogpoint("110000", 47.2, 11.2, 1500, 1500));
        return f;
    }

    @Test
    public void exifTimeGpsAndAssignmentByTime() throws Exception
    {
        Main.SavePath = folder.getRoot().getAbsolutePath();
        JFlight other = Flight();
        // Same times one day earlier, so only the date tells the two flights apart.
        other.date.Get().SetDate("160524");
        JFlight flight = Flight();
        List<JFlight> flights = new ArrayList<JFlight>();
        flights.add(other);
        flights.add(flight);

        // inside the flight, no EXIF GPS: position from the fix at 10:30 UTC
        JPictureHeader inside = new JPictureHeader(WriteJpeg("inside.jpg", "2024:05:17 12:30:00", false).getAbsolutePath());
        assertEquals(new JFlightDate(2024, 5, 17), inside.date);
        assertEquals("12:30:00", inside.time.toString());
        assertFalse(inside.isGPS());
        // Local 12:30 at UTC+2 is 10:30 UTC, the time of the middle fix.
        assertSame(flight, inside.FindFlight(flights));
        assertTrue(inside.SetPositionFromTrack(flight));
        assertTrue(inside.isTimeGPS());
        assertEquals(47.1, inside.GetLatitude(), 1e-9);
        assertEquals(11.1, inside.GetLongitude(), 1e-9);

        // after landing (local 13:00), with EXIF GPS: fits no flight, keeps its GPS position
        JPictureHeader outside = new JPictureHeader(WriteJpeg("outside.jpg", "2024:05:17 13:00:01", true).getAbsolutePath());
        assertTrue(outside.isGPS());
        assertEquals(47.5, outside.GetLatitude(), 1e-9);
        assertEquals(11.25, outside.GetLongitude(), 1e-9);
        // Local 13:00:01 is 11:00:01 UTC, one second after landing.
        assertNull(outside.FindFlight(flights));
        assertFalse(outside.SetPositionFromTrack(flight));

        // kept with the flight book, and loaded as a picture
        flight.pictureheaderlist.add(inside);
        StringWriter w = new StringWriter();
        new Persister().write(flight, w);
        JFlight read = new Persister().read(JFlight.class, w.toString());
        JPictureHeader p = read.pictureheaderlist.get(0);
        assertEquals(inside.GetLocalMillisecond(), p.GetLocalMillisecond());
        assertTrue(p.isTimeGPS());
        // 8 is the width of the 8x8 JPEG written above.
        assertEquals(8, JFlightDataContainer.GetPicture(read, 0, true).getIconWidth());
    }
}
