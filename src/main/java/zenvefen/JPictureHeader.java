package zenvefen;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A photo attached to a flight, with its EXIF date/time and position
 */
@Root(name = "picture")
public class JPictureHeader
{
    @Attribute(name = "filename", required = false)
    public String filename = "";
    @Attribute(name = "lat", required = false)
    public double latitude = 0.0;
    @Attribute(name = "lon", required = false)
    public double longitude = 0.0;
    /** The photo has GPS coordinates */
    @Attribute(name = "gps", required = false)
    public boolean gps = false;
    /** A position was derived from the photo time and the track */
    @Attribute(name = "timegps", required = false)
    public boolean timegps = false;
    /** Photo time (EXIF, local time of the camera) */
    @Element(name = "time", required = false)
    public JFlightTime time = new JFlightTime();
    /** Photo date (EXIF, local); null if the picture has no EXIF date/time */
    @Element(name = "date", required = false)
    public JFlightDate date = null;

    public JPictureHeader()
    {
    }

    /**
     * A picture file with its EXIF date/time and GPS position (if it has them).
     */
    public JPictureHeader(String filename)
    {
        this.filename = filename;
        ReadExif();
    }

    /**
     * Reads the EXIF date/time (original, else the file's date/time) and the GPS position of the file.
     * Returns false if the file has no readable metadata.
     */
    public boolean ReadExif()
    {
        try
        {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(filename));
            // the EXIF time has no zone: read it as UTC to keep the camera's wall time
            TimeZone utc = TimeZone.getTimeZone("UTC");
            Date d = null;
            ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exif != null)
            {
                d = exif.getDateOriginal(utc);
            }
            ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (d == null && ifd0 != null)
            {
                d = ifd0.getDate(ExifIFD0Directory.TAG_DATETIME, utc);
            }
            if (d != null)
            {
                Calendar cal = Calendar.getInstance(utc);
                cal.setTime(d);
                date = new JFlightDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                time = new JFlightTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            }
            GpsDirectory gpsdir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            GeoLocation location = (gpsdir == null) ? null : gpsdir.getGeoLocation();
            if (location != null && !location.isZero())
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                gps = true;
            }
            JLogger.log.debug("Picture " + filename + ": date " + date + " " + time + ", GPS " + gps);
            return true;
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception in JPictureHeader.ReadExif(" + filename + "): " + e);
            return false;
        }
    }

    /** The EXIF local date/time in ms (the wall time counted as UTC); -1 without EXIF time */
    public long GetLocalMillisecond()
    {
        return (date == null) ? -1 : time.GetMillisecond(date);
    }

    /** Whether the picture was taken between the flight's start and landing (local time: UTC plus the flight's UTCCorrection) */
    public boolean IsTakenDuring(JFlight flight)
    {
        if (date == null)
        {
            return false;
        }
        long start = flight.startTime.Get().GetMillisecond(flight.date.Get()) + flight.UTCCorrection.Get().GetSeconds() * 1000L;
        long end = start + flight.duration.Get().GetSeconds() * 1000L;
        long t = GetLocalMillisecond();
        return t >= start && t <= end;
    }

    /** The first flight during which the picture was taken, or null */
    public JFlight FindFlight(List<JFlight> flights)
    {
        for (JFlight flight : flights)
        {
            if (IsTakenDuring(flight))
            {
                return flight;
            }
        }
        return null;
    }

    /**
     * Lets the user pick JPEG pictures with Main.filechooser; null on cancel.
     */
    public static File[] ChoosePictures(String title)
    {
        Main.filechooser.setDialogTitle(title);
        Main.filechooser.resetChoosableFileFilters();
        Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[] { ".jpg", ".jpeg" }));
        Main.filechooser.setMultiSelectionEnabled(true);
        int result = Main.filechooser.showOpenDialog(Main.frame);
        File[] files = Main.filechooser.getSelectedFiles();
        Main.filechooser.setMultiSelectionEnabled(false);
        Main.filechooser.resetChoosableFileFilters();
        if (result != JFileChooser.APPROVE_OPTION || files == null || files.length == 0)
        {
            return null;
        }
        return files;
    }

    /**
     * Without EXIF GPS: the position of the flight's fix at the picture's time (isTimeGPS),
     * if the time lies within the track. Returns true if a position was set.
     */
    public boolean SetPositionFromTrack(JFlight flight)
    {
        if (gps || date == null || flight.logpointlist == null || flight.logpointlist.isEmpty())
        {
            return false;
        }
        // seconds of the picture's UTC time on the flight's (UTC) date, as the fix times are counted
        long utc = GetLocalMillisecond() - flight.UTCCorrection.Get().GetSeconds() * 1000L;
        long seconds = (utc - new JFlightTime().GetMillisecond(flight.date.Get())) / 1000L;
        if (seconds < flight.logpointlist.get(0).time.GetSeconds() || seconds > flight.logpointlist.get(flight.logpointlist.size() - 1).time.GetSeconds())
        {
            return false;
        }
        JLogpoint p = flight.logpointlist.get(flight.GetLogpointFromTime(new JFlightTime(seconds)));
        latitude = p.lattitude;
        longitude = p.longitude;
        timegps = true;
        return true;
    }

    public boolean isGPS()
    {
        return gps;
    }

    public boolean isTimeGPS()
    {
        return timegps;
    }

    public double GetLatitude()
    {
        return latitude;
    }

    public double GetLongitude()
    {
        return longitude;
    }
}
