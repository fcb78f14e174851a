/*
 * Builds the main window on the Swing event thread and checks that its menu bar and docking layout
 * are complete. Collect walks every menu recursively into a map keyed by action command. Localized
 * commands are looked up through JLocale.International, while layout and language items are looked
 * up by their literal commands. The save path and logger are set ahead of CreateGUI, and the
 * checks then read the static fields Main.frame and Main.control that CreateGUI fills.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainTest
{
    /**
     * Recurses into submenus so nested items are found. Items are keyed by action command, and
     * check-box items count as well because they are JMenuItem subclasses. A duplicate command
     * overwrites the earlier entry, and other components such as separators are skipped.
     */
    static void Collect(JMenu menu, Map<String, JMenuItem> items)
    {
        for (Component c : menu.getMenuComponents())
        {
            if (c instanceof JMenu)
            {
                Collect((JMenu) c, items);
            }
            else if (c instanceof JMenuItem)
            {
                items.put(((JMenuItem) c).getActionCommand(), (JMenuItem) c);
            }
        }
    }

    @Test
    public void MainWindowOffersEveryCommandAndTheDockables() throws Exception
    {
        Main.SavePath = Files.createTempDirectory("zf").toString();
        JLogger.Init();
        // invokeAndWait blocks until CreateGUI has finished on the event thread, so the frame is
        // complete before the menus are read.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Main.CreateGUI();
            }
        });
        Map<String, JMenuItem> items = new HashMap<String, JMenuItem>();
        for (int i = 0; i < Main.frame.getJMenuBar().getMenuCount(); i++)
        {
            Collect(Main.frame.getJMenuBar().getMenu(i), items);
        }
        // Resource keys whose translated text in the current locale must be some item's action
        // command.
        String[] keys =
        {
            "ExportPDF", "GoogleEarth", "NewFlight", "CopyFlight", "ImportIGC", "ImportIGCFolder", "AddPicture", "ExportIGC", "AddGlobalPicture",
            "DeleteFlight", "Renumberflights", "OLC", "AddView", "AddEditorView", "OLCUpload", "ImportARCFiles", "ImportOpenAir", "ImportWaypoint",
            "SaveAsFlightbook", "SaveFlightbook", "CopyFlightbook", "ReadFlightbook", "SaveTableLayout", "NewFlightbook", "CSVExport", "Exit", "About",
            "Donate", "Auto", "OLCMultiplier", "DefaultValues", "DeviceSettings", "OLCSettings", "DeleteTileCache", "CalcTiles", "MoveSavePath",
            "ChangeFontSize"
        };
        for (String key : keys)
        {
            assertTrue(key, items.containsKey(JLocale.International.getString(key)));
        }
        // Commands that are matched verbatim, without translation.
        String[] plain =
        {
            "savelayout1", "savelayout4", "layout1", "layout4", "SaveLayoutinFile", "RestoreLayoutFromFile", "Spanish", "Deutsch", "English", "Dutch"
        };
        for (String command : plain)
        {
            assertTrue(command, items.containsKey(command));
        }
        for (String key : new String[]
        {
            "BackupSetting", "DebugLogSetting", "UpdateCheck", "importonlynewIGC", "CacheTileServer"
        })
        {
            // A missing item gives null here, and null instanceof fails the assertion just as a
            // wrong item type does.
            assertTrue(key, items.get(JLocale.International.getString(key)) instanceof JCheckBoxMenuItem);
        }
        // Exactly one dockable may be a JView in map mode; the count of at least four leaves room
        // for other dockables beside it.
        int views = 0;
        for (int i = 0; i < Main.control.getCDockableCount(); i++)
        {
            if (Main.control.getCDockable(i) instanceof JView && ((JView) Main.control.getCDockable(i)).viewmode == JView.MODE_MAP)
            {
                views++;
            }
        }
        assertEquals(1, views);
        assertTrue(Main.control.getCDockableCount() >= 4);
        assertTrue(SwingUtilities.isDescendingFrom(JFlightlist.flightlist, Main.frame));
        assertTrue(SwingUtilities.isDescendingFrom(Main.WayPointTable, Main.frame));
        assertTrue(SwingUtilities.isDescendingFrom(Main.FlightEditor, Main.frame));
    }
}
