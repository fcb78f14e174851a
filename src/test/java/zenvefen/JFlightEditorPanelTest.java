/*
 * Checks the flight editor with two flights selected at once. A changed UTC correction is saved to
 * both flights while each keeps its own launch type, and a launch type picked afterwards is set on
 * both. The test needs the full GUI, so it first points SavePath at a temporary folder,
 * initialises the logger and builds the window on the Swing event thread.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JFlightEditorPanelTest
{
    @Test
    public void editOfSeveralFlightsKeepsTheirDifferingLaunchTypes() throws Exception
    {
        Main.SavePath = Files.createTempDirectory("zf").toString();
        JLogger.Init();
        SwingUtilities.invokeAndWait(() ->
        {
            Main.CreateGUI();
            JFlight a = new JFlight();
            JFlight b = new JFlight();
            a.starttype = 1;
            b.starttype = 2;
            JFlightlist.flightlist.list.add(a);
            JFlightlist.flightlist.list.add(b);
            JFlightlist.flightlist.RefreshTable(true);
            // Selecting one row and then widening the selection to two moves the editor into
            // multi-flight mode. Because the two launch types differ, the combo box shows no
            // selection.
            JFlightlist.flightlist.table.setRowSelectionInterval(0, 0);
            JFlightlist.flightlist.table.setRowSelectionInterval(0, 1);
            assertEquals(-1, Main.FlightEditor.jComboBox_starttype.getSelectedIndex());

            Main.FlightEditor.jTextField_UTC.setText("02:00:00");
            // With the combo box still at -1, saving writes the UTC field but leaves starttype
            // untouched on each flight.
            Main.FlightEditor.SaveData();
            assertEquals("02:00:00", a.UTCCorrection.Get().toString());
            assertEquals("02:00:00", b.UTCCorrection.Get().toString());
            assertEquals(1, a.starttype);
            assertEquals(2, b.starttype);

            // a launch type chosen for both is set on both
            Main.FlightEditor.jComboBox_starttype.setSelectedIndex(3);
            // No SaveData call follows the selection here, so choosing an index in the combo box
            // writes the launch type by itself.
            assertEquals(3, a.starttype);
            assertEquals(3, b.starttype);
        });
    }
}
