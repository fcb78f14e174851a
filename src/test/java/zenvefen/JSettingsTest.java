/*
 * Checks three paths through Main's settings, each against a temporary SavePath: flags saved with
 * the Set...Settings methods come back through ReadSettings; JLocale.Init picks its resource
 * bundle from a language_xx.xml marker in SavePath, or else from the default locale; and a
 * MoveSavePath worker carries settings, flight book, airspace, tile and SRTM files to a new
 * folder. The tests write statics of Main and JLogger, the default Locale and the user.dir
 * property, and put them back in finally blocks because later tests in the same JVM see these
 * values. The move test waits first for the worker's result and then for the message dialog it
 * shows, which CloseMessage finds and closes.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Settings kept across a restart, the language chosen by its marker, moving the save path.
 *
 */
public class JSettingsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void SettingsAreKeptAcrossARestart() throws Exception
    {
        // A fresh folder per test keeps the settings written here out of the real data folder and
        // apart from other tests.
        Main.SavePath = tmp.newFolder().getPath();
        try
        {
            Main.importonlynewIGC_setting = true;
            Main.SetImportOnlyNewIGCSettings();
            Main.debuglog_setting = true;
            Main.SetDebugLogSettings();
            // The debug setting takes effect when it is saved: the logger is already at DEBUG
            // before anything is read back.
            assertEquals(Level.DEBUG, JLogger.log.getLevel());
            // Clearing both flags and the logger level in memory makes the checks below prove that
            // the values came from the saved file.
            Main.importonlynewIGC_setting = false;
            Main.debuglog_setting = false;
            JLogger.SetDebug(false);
            Main.ReadSettings();
            // The logger was switched off above, so the DEBUG level checked next can only come
            // from the debug flag that ReadSettings loaded.
            JLogger.Init();
            assertTrue(Main.importonlynewIGC_setting);
            assertEquals(Level.DEBUG, JLogger.log.getLevel());
        }
        finally
        {
            Main.importonlynewIGC_setting = false;
            Main.debuglog_setting = false;
            JLogger.SetDebug(false);
        }
    }

    @Test
    public void LanguageIsChosenByItsMarker() throws Exception
    {
        Main.SavePath = tmp.newFolder().getPath();
        // The default locale is changed further down, so it is kept for the finally block.
        Locale old = Locale.getDefault();
        // Each pair is the code used in the marker file name and the text menu.File has in that
        // language.
        String[][] languages =
        {
            {"de", "Datei"}, {"es", "Archivo"}, {"nl", "Bestand"}
        };
        try
        {
            for (String[] language : languages)
            {
                File marker = new File(Main.SavePath, "language_" + language[0] + ".xml");
                // Only the marker's presence counts; an empty file is enough.
                marker.createNewFile();
                JLocale.Init();
                assertEquals(language[1], JLocale.International.getString("menu.File"));
                // Deleting each marker before the next pass leaves at most one in the folder, so
                // every Init sees only the language under test.
                marker.delete();
            }
            new File(Main.SavePath, "language_de.xml").createNewFile();
            JLocale.Init();
            assertEquals("Flugbuch speichern", JLocale.International.getString("SaveFlightbook"));
            new File(Main.SavePath, "language_de.xml").delete();
            // With no marker left, Init falls back to the default locale, here English.
            Locale.setDefault(Locale.ENGLISH);
            JLocale.Init();
            assertEquals("Save flight book", JLocale.International.getString("SaveFlightbook"));
        }
        finally
        {
            // The bundle is set up again in English before the old default locale returns, so
            // later tests do not find International in the last language tried.
            Locale.setDefault(Locale.ENGLISH);
            JLocale.Init();
            Locale.setDefault(old);
        }
    }

    @Test
    public void SavePathMoveTakesTheDataToTheNewFolder() throws Exception
    {
        // The move reports through message dialogs, so the test is skipped where there is no
        // display.
        assumeFalse(GraphicsEnvironment.isHeadless());
        String userdir = System.getProperty("user.dir");
        File home = tmp.newFolder();
        // The save path is determined while user.dir points at a temporary folder, so the data
        // created and moved here stays out of the real working folder.
        System.setProperty("user.dir", home.getPath());
        try
        {
            Main.SavePath = JCommon.DetermineSavePath();
            String old = Main.SavePath;
            JTileServer.CreateTileServerLists();
            Main.importonlynewIGC_setting = true;
            Main.SaveSettings();
            // Cleared in memory after saving, so the later ReadSettings proves the moved
            // settings.xml was read.
            Main.importonlynewIGC_setting = false;
            // One file for each kind of data the move must carry: flight book, airspace text, a
            // cached tile in nested folders and an SRTM file.
            Files.write(new File(old, "flightbook.xml").toPath(), "<flightbook/>".getBytes());
            Files.write(new File(old, "alps.openair.txt").toPath(), "AC D".getBytes());
            new File(old, "tiles_osm/1/0").mkdirs();
            Files.write(new File(old, "tiles_osm/1/0/0.png").toPath(), new byte[]
            {
                1
            });
            new File(old, Main.srtm_directory).mkdirs();
            Files.write(new File(old, Main.srtm_directory + "/N46E011.asc").toPath(), "ncols 1".getBytes());
            // Forward slashes make the string comparable with Main.SavePath and the stored user
            // path after the move, on Windows too.
            String target = new File(home, "moved").getPath().replace("\\", "/");
            new File(target).mkdirs();

            JMainMenuListener.MoveSavePath worker = new JMainMenuListener.MoveSavePath(target);
            worker.execute();
            // get waits at most 30 seconds for the background worker; 0 is the result of a
            // complete move.
            assertEquals(0, (int) worker.get(30, TimeUnit.SECONDS));
            // The dialog has to be closed, or it would stay open for the rest of the run.
            assertTrue(CloseMessage(JLocale.International.getString("RestartRequired")));

            for (String name : new String[]
            {
                "settings.xml", "flightbook.xml", "alps.openair.txt", "tiles_osm/1/0/0.png", Main.srtm_directory + "/N46E011.asc"
            })
            {
                // The file must be at the target and gone from the old folder, so it was moved,
                // not copied; the name serves as the failure message.
                assertTrue(name, new File(target, name).exists());
                assertFalse(name, new File(old, name).exists());
            }
            assertEquals(target, Main.SavePath);
            assertEquals(target, JCommon.Read_UserSelectedPath());
            Main.ReadSettings();
            assertTrue(Main.importonlynewIGC_setting);

            // a data file that can't be moved (a folder of its name in the way): the data folder stays
            String blocked = new File(home, "blocked").getPath().replace("\\", "/");
            // A folder named flightbook.xml takes the name the flight book file would need in the
            // new folder.
            new File(blocked, "flightbook.xml").mkdirs();
            worker = new JMainMenuListener.MoveSavePath(blocked);
            worker.execute();
            // The failed move returns 1, and its message names the folder that stays in use.
            assertEquals(1, (int) worker.get(30, TimeUnit.SECONDS));
            assertTrue(CloseMessage(JLocale.International.getString("MoveSavePathFailed") + " " + target));
            assertTrue(new File(target, "flightbook.xml").isFile());
            assertEquals(target, Main.SavePath);
            assertEquals(target, JCommon.Read_UserSelectedPath());
        }
        finally
        {
            System.setProperty("user.dir", userdir);
            Main.importonlynewIGC_setting = false;
        }
    }

    /* Waits for the message the move ends with, and closes it. */
    static boolean CloseMessage(final String text) throws Exception
    {
        // Up to 100 tries 100 ms apart give the dialog about 10 seconds to appear.
        for (int i = 0; i < 100; i++)
        {
            // A one-element array lets the Runnable hand its result out, since the locals it
            // captures must be final.
            final boolean[] found = new boolean[1];
            // Windows are read and disposed on the event dispatch thread; invokeAndWait returns
            // only when that pass is done.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                    {
                        // Only a showing JDialog whose first content component is a JOptionPane
                        // with exactly this message matches; other dialogs stay open.
                        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
                                && text.equals(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()))
                        {
                            // Every matching dialog found in this pass is closed, not just the
                            // first.
                            w.dispose();
                            found[0] = true;
                        }
                    }
                }
            });
            if (found[0])
            {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
