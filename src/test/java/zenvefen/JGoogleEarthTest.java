/*
 * Exports one known flight to KML and checks the parts of the written file: the escaped placemark
 * name, absolute altitudes, the coordinate lines, the line colour and that there is exactly one
 * Placemark.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Google Earth export of a known flight
 */
public class JGoogleEarthTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void kmlOfKnownFlight() throws Exception
    {
        Main.SavePath = folder.getRoot().getAbsolutePath();
        JFlight f = JPictureHeaderTest.Flight();
        f.flightnumber = 12;
        // The ampersand in the site name must appear as &amp; in the name element.
        f.site.Set("Brauneck & Co");
        String path = Main.SavePath + "/zenvefen.kml";
        JFlightlist.WriteKML(Arrays.asList(f), path);

        String kml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(kml.contains("<name>12 17.05.2024 Brauneck &amp; Co</name>"));
        assertTrue(kml.contains("<altitudeMode>absolute</altitudeMode>"));
        // Each fix becomes longitude,latitude,height, with six decimals and the height as a whole
        // number.
        assertTrue(kml.contains("<coordinates>\n11.000000,47.000000,1000\n11.100000,47.100000,2000\n11.200000,47.200000,1500\n</coordinates>"));
        // GetDiffColor(0) is red: aabbggrr
        assertTrue(kml.contains("<color>ff0000ff</color>"));
        // Splitting on the tag gives one more piece than there are tags, so the result is one
        // Placemark.
        assertEquals(1, kml.split("<Placemark>").length - 1);
    }
}
