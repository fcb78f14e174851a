/*
 * Checks the OLC multiplier dialog, the storage of OLC login data and the flight upload. Each test
 * points Main.SavePath at a fresh temporary folder, so olcsettings.xml is written and read there.
 * The upload test starts a local HttpServer and sets the zenvefen.server property to it so Upload
 * posts there. The property is cleared in finally, so later code does not reach the stopped
 * server.
 */
package zenvefen.olc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import zenvefen.JFlight;
import zenvefen.JLocale;
import zenvefen.Main;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JOLCSettingsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void SetUp()
    {
        // Runs before each test, so a settings file written by one test is never read by another.
        Main.SavePath = folder.getRoot().getAbsolutePath();
    }

    @Test
    public void MultiplierDialogRoundTrip()
    {
        // Index 0 maps to tf_turnpoints, 1 to tf_triangle and 2 to tf_fai, as the round trip below
        // shows.
        Main.olc_multiplier = new double[]
        {
            1.5, 1.75, 2.0
        };
        // The form reads Main.olc_multiplier when it is built, so tf_triangle shows index 1 as
        // "1.75".
        JOLC_Multiplier_Settings form = new JOLC_Multiplier_Settings();
        assertEquals("1.75", form.tf_triangle.getText());
        form.tf_turnpoints.setText("1.2");
        form.tf_fai.setText("2.5");
        // as JMainMenuListener takes the values over
        Main.olc_multiplier[0] = Double.valueOf(form.tf_turnpoints.getText());
        Main.olc_multiplier[1] = Double.valueOf(form.tf_triangle.getText());
        Main.olc_multiplier[2] = Double.valueOf(form.tf_fai.getText());
        // A freshly built form shows the values written back.
        form = new JOLC_Multiplier_Settings();
        assertEquals("1.2", form.tf_turnpoints.getText());
        assertEquals("2.5", form.tf_fai.getText());
    }

    @Test
    public void LoginIsStoredEncryptedAndReadBack() throws Exception
    {
        JOLCSettings settings = new JOLCSettings();
        settings.username = "pilot1";
        settings.password = "Thermik-2024";
        assertTrue(settings.Save());
        String xml = new String(Files.readAllBytes(new File(Main.SavePath, "olcsettings.xml").toPath()), StandardCharsets.UTF_8);
        // The user name is stored as plain text and the password is not, yet Load returns the
        // password unchanged.
        assertTrue(xml.contains("pilot1"));
        assertFalse(xml.contains("Thermik-2024"));
        JOLCSettings read = JOLCSettings.Load();
        assertEquals("pilot1", read.username);
        assertEquals("Thermik-2024", read.password);
    }

    @Test
    public void UploadRefusedWithoutIGCFile()
    {
        JOLCSettings settings = new JOLCSettings();
        settings.username = "pilot1";
        settings.password = "pw";
        JFlight flight = new JFlight();
        // An empty file name is refused with the localized OLCNoIGCFile message. A path to a file
        // that does not exist also throws IOException, whatever its message.
        flight.IGCFilename = "";
        IOException e = assertThrows(IOException.class, () -> settings.Upload(flight));
        assertEquals(JLocale.International.getString("OLCNoIGCFile"), e.getMessage());
        flight.IGCFilename = new File(folder.getRoot(), "missing.igc").getAbsolutePath();
        assertThrows(IOException.class, () -> settings.Upload(flight));
    }

    @Test
    public void UploadSendsLoginAndIGCFile() throws Exception
    {
        final StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex ->
        {
            // Records the request path and raw body so the multipart form can be checked after
            // Upload returns.
            received.append(ex.getRequestURI().getPath()).append('\n').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "accepted".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        System.setProperty("zenvefen.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            File igc = folder.newFile("flight.igc");
            Files.write(igc.toPath(), "AXXX001\r\nB1200004700000N01100000EA0100001000\r\n".getBytes(StandardCharsets.US_ASCII));
            JOLCSettings settings = new JOLCSettings();
            settings.username = "pilot1";
            settings.password = "pw";
            JFlight flight = new JFlight();
            flight.IGCFilename = igc.getAbsolutePath();
            assertEquals("accepted", settings.Upload(flight));
            // Upload posts to this path on the configured server and returns the response body.
            // The body carries a user field holding the name and the IGC file under its own file
            // name.
            assertTrue(received.toString().startsWith("/olc-3.0/gliding/flightupload.html\n"));
            assertTrue(received.toString().contains("name=\"user\"\r\n\r\npilot1\r\n"));
            assertTrue(received.toString().contains("filename=\"flight.igc\""));
            assertTrue(received.toString().contains("B1200004700000N01100000EA0100001000"));
        }
        finally
        {
            // Reset so later code uses the default server again.
            System.clearProperty("zenvefen.server");
            server.stop(0);
        }
    }
}
