/*
 * Routes each main-menu action of the application to its handler by comparing the event's action
 * command against fixed strings and against localized labels from JLocale.International, so a menu
 * item reaches its branch only if its command text equals one of these. Most branches hand off to
 * static helpers on Main, JFlightlist, JFlightDataContainer and JSRTM. Others drive the shared
 * Main.filechooser, change settings fields kept on Main, or write layout and marker files under
 * Main.SavePath. Moving the save directory is the one long job handled here: actionPerformed
 * creates and tests the chosen folder, then passes it to the MoveSavePath worker, which relocates
 * data files and cache folders in the background and switches Main.SavePath only at the end.
 */
package zenvefen;

import zenvefen.airspace.JCustomOPENAIRFilenameFilter;
import zenvefen.olc.JOLC_Multiplier_Settings;
import zenvefen.pdf.JPDFExport;
import zenvefen.srtm.JCalcTilesDialog;
import zenvefen.srtm.JCustomASCFilenameFilter;
import zenvefen.srtm.JSRTM;

import bibliothek.gui.dock.common.CLocation;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

/**
 * A single listener serves the whole menu; it keeps no state of its own, and every branch reads or
 * writes static state held elsewhere, chiefly on Main.
 */
public class JMainMenuListener implements ActionListener
{

    /**
     * Clears the language choice by deleting the four possible marker files in the save directory;
     * File.delete only returns false for a file that is absent, so calling this when none exist
     * does no harm. The language branches call it before creating their own marker, so those
     * branches leave at most one marker behind.
     */
    private void DeleteAllLanguageFiles()
    {
        new File(Main.SavePath + "/language_es.xml").delete();
        new File(Main.SavePath + "/language_en.xml").delete();
        new File(Main.SavePath + "/language_de.xml").delete();
        new File(Main.SavePath + "/language_nl.xml").delete();
    }

    /**
     * Every branch is a separate if rather than part of an else-if chain, so the command is tested
     * against all of them, and a command equal to two labels would run both handlers. Fixed
     * strings such as "savelayout1" or "Spanish" do not change with the locale, while the other
     * labels are looked up on each event, so those menu items must carry the translated text as
     * their command.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        JLogger.log.debug("JWindowMenuListener: " + cmd);

        // The four save slots write fixed files layout1.xml to layout4.xml in the save directory,
        // overwriting whatever that slot held before. The confirmation appears as soon as
        // Main.SaveWindowLayoutSettings returns, because no result from it is checked here.
        if (cmd.equals("savelayout1"))
        {
            Main.SaveWindowLayoutSettings(Main.SavePath + "/layout1.xml");
            JOptionPane.showMessageDialog(null, JLocale.International.getString("WindowSettingsSaved"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

        }
        if (cmd.equals("savelayout2"))
        {
            Main.SaveWindowLayoutSettings(Main.SavePath + "/layout2.xml");
            JOptionPane.showMessageDialog(null, JLocale.International.getString("WindowSettingsSaved"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

        }
        if (cmd.equals("savelayout3"))
        {
            Main.SaveWindowLayoutSettings(Main.SavePath + "/layout3.xml");
            JOptionPane.showMessageDialog(null, JLocale.International.getString("WindowSettingsSaved"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

        }
            if (cmd.equals("savelayout4"))
            {
                Main.SaveWindowLayoutSettings(Main.SavePath + "/layout4.xml");
                JOptionPane.showMessageDialog(null, JLocale.International.getString("WindowSettingsSaved"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

            }

        if (cmd.equals("layout1"))
        {

            // Existence is checked first so that an empty slot gives an error naming the expected
            // path instead of handing a missing file to Main.LoadWindowLayoutSettings.
            if (!new TFile(Main.SavePath + "/layout1.xml").exists())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("FileNotFound") + ": " + Main.SavePath + "/layout1.xml", JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else
            {
                Main.LoadWindowLayoutSettings(Main.SavePath + "/layout1.xml");
            }

        }
        if (cmd.equals("layout2"))
        {

            if (!new TFile(Main.SavePath + "/layout2.xml").exists())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("FileNotFound") + ": " + Main.SavePath + "/layout2.xml", JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else
            {
                Main.LoadWindowLayoutSettings(Main.SavePath + "/layout2.xml");
            }

        }
        if (cmd.equals("layout3"))
        {

            if (!new TFile(Main.SavePath + "/layout3.xml").exists())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("FileNotFound") + ": " + Main.SavePath + "/layout3.xml", JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else
            {
                Main.LoadWindowLayoutSettings(Main.SavePath + "/layout3.xml");
            }

        }
        if (cmd.equals("layout4"))
        {

            if (!new TFile(Main.SavePath + "/layout4.xml").exists())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("FileNotFound") + ": " + Main.SavePath + "/layout4.xml", JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else
            {
                Main.LoadWindowLayoutSettings(Main.SavePath + "/layout4.xml");
            }

        }        

        // From here most commands are localized menu labels, looked up through
        // JLocale.International each time an event arrives.
        if (cmd.equals(JLocale.International.getString("ExportPDF")))
        {
            new JPDFExport().Start();
        }

        if (cmd.equals(JLocale.International.getString("GoogleEarth")))
        {
            JFlightlist.GoogleEarth();
        }
        if (cmd.equals(JLocale.International.getString("NewFlight")))
        {
            JFlightlist.AddEmptyFlight();
        }
        if (cmd.equals(JLocale.International.getString("CopyFlight")))
        {
            JFlightlist.CopyFlight();
        }

        if (cmd.equals(JLocale.International.getString("ImportIGC")))
        {
            JFlightlist.ImportIGC();
        }
        if (cmd.equals(JLocale.International.getString("ImportIGCFolder")))
        {
            JFlightlist.ImportIGCFolder();
        }
        if (cmd.equals(JLocale.International.getString("AddPicture")))
        {
            JFlightlist.AddPictureToFlight();
        }
        if (cmd.equals(JLocale.International.getString("ExportIGC")))
        {
            JFlightlist.ExportIGC();
        }
        if (cmd.equals(JLocale.International.getString("AddGlobalPicture")))
        {
            JFlightlist.AddGlobalPictures();
        }
        if (cmd.equals(JLocale.International.getString("DeleteFlight")))
        {
            JFlightlist.DeleteFlight();
        }

        if (cmd.equals(JLocale.International.getString("Renumberflights")))
        {
            JFlightlist.RenumberFlights();
        }
        if (cmd.equals(JLocale.International.getString("OLC")))
        {
            // The OLC work runs in a new JFlightlist.OLCThread; a SwingWorker instance can be
            // executed only once, so each click creates a fresh one.
            new JFlightlist.OLCThread().execute();
        }

        if (cmd.equals(JLocale.International.getString("AddView")))
        {
            // Adds a further view; the location puts it in the southern half of the base area, in
            // its eastern half, stacked with whatever already sits there.
            Main.AddView(0, CLocation.base().normalSouth(0.5).east(0.5).stack(), true, null);
        }

        if (cmd.equals(JLocale.International.getString("AddEditorView")))
        {
            // The existing flight editor dockable held in Main.FlightEditorDockable is made
            // visible again rather than a new editor being built.
            Main.FlightEditorDockable.setVisible(true);

        }

        if (cmd.equals(JLocale.International.getString("OLCUpload")))
        {
            Main.OLCSettings.OLCUpload(Main.frame);

        }

        if (cmd.equals("SaveLayoutinFile"))
        {

            // Main.filechooser is shared across the application, so title and filter are set on
            // every use; the ".xml" filter only narrows what is listed, and a typed name is
            // extended below when needed.
            Main.filechooser.setDialogTitle(JLocale.International.getString("SaveSettings"));
            Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[]
                    {
                        ".xml"
                    }));

            if (Main.filechooser.showSaveDialog(Main.frame) == JFileChooser.APPROVE_OPTION)
            {

                // The filters are reset once the user approves, before the layout is written.
                Main.filechooser.resetChoosableFileFilters();
                try
                {
                    // getCanonicalFile resolves relative parts such as ".." and may throw
                    // IOException, which is only logged with no dialog. The suffix test uses the
                    // lower-cased name, so "flights" becomes "flights.xml" while "Layout.XML" is
                    // kept as it is.
                    String filename = Main.filechooser.getSelectedFile().getCanonicalFile().toString();
                    if (!filename.toLowerCase().endsWith(".xml"))
                    {
                        filename += ".xml";
                    }
                    Main.SaveWindowLayoutSettings(filename);
                    JOptionPane.showMessageDialog(null, JLocale.International.getString("WindowSettingsSaved"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

                } catch (IOException ex)
                {
                    JLogger.log.error("### Exception in SaveLayoutinFile: " + ex);
                }

            }

        }

        if (cmd.equals("RestoreLayoutFromFile"))
        {

            Main.filechooser.setDialogTitle(JLocale.International.getString("RestoreSettings"));
            Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[]
                    {
                        ".xml"
                    }));

            if (Main.filechooser.showOpenDialog(Main.frame) == JFileChooser.APPROVE_OPTION)
            {
                // Unlike saving, the name is not canonicalised and not checked for existence; a
                // typed "mine" is read as "mine.xml".
                String filename = Main.filechooser.getSelectedFile().toString();
                if (!filename.toLowerCase().endsWith(".xml"))
                {
                    filename += ".xml";
                }
                Main.LoadWindowLayoutSettings(filename);

            }

            // This reset runs whether the dialog was approved or cancelled, so the XML filter does
            // not carry over to the next user of the shared chooser.
            Main.filechooser.resetChoosableFileFilters();

        }

//////////////////////////////////////////////////// Import ARC files ////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("ImportARCFiles")))
        {

            // The chooser is set to the ARC filter alone, with the accept-all entry removed, and
            // to multi-selection so several files can be picked at once.
            Main.filechooser.setDialogTitle(JLocale.International.getString("ImportARCFiles"));
            Main.filechooser.resetChoosableFileFilters();
            Main.filechooser.setAcceptAllFileFilterUsed(false);
            Main.filechooser.addChoosableFileFilter(new JCustomASCFilenameFilter());

            Main.filechooser.setMultiSelectionEnabled(true);

            if (Main.filechooser.showOpenDialog(Main.frame) == JFileChooser.APPROVE_OPTION)
            {

                // All selected files go to one JSRTM.ImportARCThread worker, which runs the import
                // off the event thread.
                new JSRTM.ImportARCThread(Main.filechooser.getSelectedFiles()).execute();

            }

            // Multi-selection is turned off again so later single-file dialogs on the shared
            // chooser return one file.
            Main.filechooser.setMultiSelectionEnabled(false);
        }

////////////////////////////////////////////////////////////////// Import openair files /////////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("ImportOpenAir")))
        {

            // Same chooser setup as the ARC import, but with the OpenAir filter.
            Main.filechooser.setDialogTitle(JLocale.International.getString("ImportOpenAir"));
            Main.filechooser.resetChoosableFileFilters();
            Main.filechooser.setAcceptAllFileFilterUsed(false);
            Main.filechooser.addChoosableFileFilter(new JCustomOPENAIRFilenameFilter());

            Main.filechooser.setMultiSelectionEnabled(true);

            if (Main.filechooser.showOpenDialog(Main.frame) == JFileChooser.APPROVE_OPTION)
            {

                if (Main.filechooser.getSelectedFiles() != null)
                {
                    // Each selected file is copied into the save directory under a name containing
                    // "openair."; an exception on one file is logged and the loop goes on with the
                    // rest.
                    File file[] = Main.filechooser.getSelectedFiles();

                    for (int i = 0; i < file.length; i++)
                    {
                        try
                        {

                            File src = new File(file[i].getAbsolutePath());
                            String destname = file[i].getName();

                            // A name already containing "openair." in any case is kept. Otherwise
                            // everything from the first dot onward is replaced, so "alps.txt" and
                            // "alps.v2.txt" both become "alps.openair.txt", and "alps" with no dot
                            // becomes "alps.openair.txt". Two different sources can thus map to
                            // one target, and the later copy then replaces the earlier.
                            if (!destname.toLowerCase().contains("openair."))
                            {
                                if (destname.indexOf('.') != -1)
                                {
                                    destname = destname.substring(0, destname.indexOf('.')) + ".openair.txt";
                                } else
                                {
                                    destname += ".openair.txt";
                                }
                            }

                            File dst = new File(Main.SavePath + "/" + destname);
                            // An existing target is deleted first, except when it is the very file
                            // being imported, which happens when the user picks a file already in
                            // the save directory; deleting it then would destroy the source before
                            // the copy.
                            if (dst.exists())
                            {
                                if (!dst.getAbsolutePath().equals(src.getAbsolutePath()))
                                {
                                    JLogger.log.info("Delete old file: " + dst.getAbsolutePath());
                                    dst.delete();

                                }
                            }

                            // The third argument makes the copy keep the source file's
                            // last-modified date.
                            FileUtils.copyFile(src, dst, true);

                            JLogger.log.info("Copy new openair file to: " + dst.getAbsolutePath());

                        } catch (Exception ex)
                        {
                            JLogger.log.error("### Exception in copy openair file: " + ex);
                        }
                    }

                    // The airspace list is cleared and the whole save directory rescanned, so
                    // earlier imports and the new files are read together; the map is then redrawn
                    // with the second Redraw flag set.
                    Main.airspace.list.clear();
                    Main.airspace.ScanDir(Main.SavePath);
                    Main.Redraw(false, true, false, false, false);
                }

            }

            Main.filechooser.setMultiSelectionEnabled(false);
        }

        if (cmd.equals(JLocale.International.getString("ImportWaypoint")))
        {
            Main.WayPointTable.Import();
            // The map is redrawn with the same flags as after an airspace import so imported
            // waypoints can appear.
            Main.Redraw(false, true, false, false, false);
        }

////////////////////////////////////////////////////////// XML Flightbook files /////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("SaveAsFlightbook")))
        {
            // SaveAsXML(false) and SaveAsXML(true) share one routine; the boolean alone separates
            // the "save as" command from the "copy" command.
            JFlightDataContainer.SaveAsXML(false);
        }
        if (cmd.equals(JLocale.International.getString("SaveFlightbook")))
        {
            JFlightDataContainer.SaveXML();
        }
        if (cmd.equals(JLocale.International.getString("CopyFlightbook")))
        {
            JFlightDataContainer.SaveAsXML(true);
        }
        if (cmd.equals(JLocale.International.getString("ReadFlightbook")))
        {
            // The current flightbook is saved before ReadXML runs, so edits made since the last
            // save are written out first.
            JFlightDataContainer.SaveXML();
            JFlightDataContainer.ReadXML();
        }
        if (cmd.equals(JLocale.International.getString("SaveTableLayout")))
        {
            JFlightlist.SaveTableLayout();
        }

        if (cmd.equals(JLocale.International.getString("NewFlightbook")))
        {
            JFlightDataContainer.NewFlightbook();
        }

        if (cmd.equals(JLocale.International.getString("CSVExport")))
        {
            JFlightlist.CSVExport();
        }

////////////////////////////////////////////////////////////////// Exit /////////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("Exit")))
        {
            // Instead of exiting directly, a WINDOW_CLOSING event is dispatched to the main frame,
            // so the window listeners that run when the user closes the window run here as well.
            WindowEvent closing = new WindowEvent(Main.frame, WindowEvent.WINDOW_CLOSING);
            Main.frame.dispatchEvent(closing);
        }

/////////////////////////////////////////////////////// Help --> About ////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("About")))
        {
            JAboutDialog d = new JAboutDialog();
            d.setVisible(true);
        }

        if (cmd.equals(JLocale.International.getString("Donate")))
        {

            try
            {

                // The browser is opened only after the user answers Yes; a URI syntax error or an
                // IOException from launching the browser is logged rather than shown.
                int n = JOptionPane.showConfirmDialog(null, JLocale.International.getString("DonateMoney"), JLocale.International.getString("Donate"), JOptionPane.YES_NO_OPTION);
                if (n == JOptionPane.YES_OPTION)
                {
                    Desktop.getDesktop().browse(new URI("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
                }

            } catch (URISyntaxException ex)
            {
                JLogger.log.error("### URISyntaxException in Donate: " + ex);
            } catch (IOException ex)
            {
                JLogger.log.error("### IOException in Donate: " + ex);
            }
        }

//////////////////////////////////////////////////////////////// Spanish ////////////////////////////////////////////////////
        if (cmd.equals("Spanish"))
        {
            try
            {
                // The chosen language is recorded as an empty marker file named with the language
                // code. Deleting all four markers first leaves only this one, and createNewFile
                // writes no content. Nothing changes in the running window, hence the restart
                // message. An IOException, for example from an unwritable save directory, is only
                // logged, and by then all markers are already gone.
                DeleteAllLanguageFiles();
                new File(Main.SavePath + "/language_es.xml").createNewFile();
                JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex)
            {
                JLogger.log.error("### Could not set language!");
            }
        }
////////////////////////////////////////////////////////////// German ////////////////////////////////////////////////////////
        if (cmd.equals("Deutsch"))
        {
            try
            {
                DeleteAllLanguageFiles();
                new File(Main.SavePath + "/language_de.xml").createNewFile();
                JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex)
            {
                JLogger.log.error("### Could not set language!");
            }
        }
////////////////////////////////////////////////////////////// English ////////////////////////////////////////////////////////
        if (cmd.equals("English"))
        {
            try
            {
                DeleteAllLanguageFiles();
                new File(Main.SavePath + "/language_en.xml").createNewFile();
                JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex)
            {
                JLogger.log.error("### Could not set language!");
            }

        }

////////////////////////////////////////////////////////////// Dutch ////////////////////////////////////////////////////////
        if (cmd.equals("Dutch"))
        {
            try
            {
                DeleteAllLanguageFiles();
                new File(Main.SavePath + "/language_nl.xml").createNewFile();
                JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex)
            {
                JLogger.log.error("### Could not set language!");
            }

        }

////////////////////////////////////////////////////////////// default language ////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("Auto")))
        {
            try
            {
                // The automatic choice only removes every marker, so no language file is present
                // at the next start.
                DeleteAllLanguageFiles();
                JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex)
            {
                JLogger.log.error("### Could not set language!");
            }

        }

//////////////////////////////////////////////////////////////// OLC Multiplier Settings /////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("OLCMultiplier")))
        {
            int result;
            JOLC_Multiplier_Settings multipliersettings = new JOLC_Multiplier_Settings();

            // The multiplier panel is shown inside a confirm dialog; only OK applies the three
            // text fields.
            result = JOptionPane.showConfirmDialog(null, multipliersettings.getComponent(), JLocale.International.getString("OLCMultiplier"), JOptionPane.OK_CANCEL_OPTION);

            if (result == JOptionPane.OK_OPTION)
            {
                // A clone is taken first because the three fields are parsed one after another: if
                // the second fails, the first value is already in Main.olc_multiplier. On a parse
                // error the whole array reference is replaced with the clone, undoing any partial
                // change.
                double oldolc_multiplier[] = Main.olc_multiplier.clone();
                try
                {
                    Main.olc_multiplier[0] = Double.valueOf(multipliersettings.tf_turnpoints.getText());
                    Main.olc_multiplier[1] = Double.valueOf(multipliersettings.tf_triangle.getText());
                    Main.olc_multiplier[2] = Double.valueOf(multipliersettings.tf_fai.getText());
                } catch (java.lang.NumberFormatException e1)
                {
                    JOptionPane.showMessageDialog(null, JLocale.International.getString("WrongOLCValue"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    Main.olc_multiplier = oldolc_multiplier;
                }

                // The warning shows only when a value really changed. Typing "1" where 1.0 is
                // stored parses to 1.0 and shows nothing, and after a rolled-back parse error the
                // arrays are equal too, so only the error message appears.
                if (!Arrays.equals(Main.olc_multiplier, oldolc_multiplier))
                {
                    JOptionPane.showMessageDialog(null, JLocale.International.getString("ChangeOLCMultiplierWarning"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
                }

            }
        }

//////////////////////////////////////////////////////////////// Default Values /////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("DefaultValues")))
        {
            Main.defaultValues.JDefaultValuesDialog();
        }
////////////////////////////////////////////////////////////////// Device Settings ////////////////////////////////////////////////////////////////

        if (cmd.equals(JLocale.International.getString("DeviceSettings")))
        {
            Main.DeviceSettings.JDeviceSettingsDialog();
        }

////////////////////////////////////////////////////////////////// OLC Settings ////////////////////////////////////////////////////////////////

        if (cmd.equals(JLocale.International.getString("OLCSettings")))
        {
            Main.OLCSettings.SettingsDialog(Main.frame);
        }

///////////////////////////////////////////////////////////////// Backup Setting /////////////////////////////////////////////////////////////////

        if (cmd.equals(JLocale.International.getString("BackupSetting")))
        {
            // The new checkbox state is read from the event source, so these commands must come
            // from JCheckBoxMenuItem instances or the cast throws; each value is stored on Main
            // and then applied by the matching Set method.
            Main.backup_setting = ((JCheckBoxMenuItem) e.getSource()).getState();
            Main.SetBackupSettings();

        }

        if (cmd.equals(JLocale.International.getString("DebugLogSetting")))
        {
            Main.debuglog_setting = ((JCheckBoxMenuItem) e.getSource()).getState();
            Main.SetDebugLogSettings();

        }

        if (cmd.equals(JLocale.International.getString("UpdateCheck")))
        {
            Main.checkfornewversion_setting = ((JCheckBoxMenuItem) e.getSource()).getState();
            Main.SetCheckForNewVersionSettings();

        }

        if (cmd.equals(JLocale.International.getString("importonlynewIGC")))
        {
            Main.importonlynewIGC_setting = ((JCheckBoxMenuItem) e.getSource()).getState();
            Main.SetImportOnlyNewIGCSettings();

        }

        if (cmd.equals(JLocale.International.getString("CacheTileServer")))
        {
            Main.cachetiles_setting = ((JCheckBoxMenuItem) e.getSource()).getState();
            Main.SetCacheTilesSettings();

        }

///////////////////////////////////////////////////////////////// Delete Tile Cache /////////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("DeleteTileCache")))
        {

            // One choice is built per tile server plus a final entry for all of them. Each label
            // shows the result of JCommon.getFolderSize divided by 1024 with integer division, so
            // 5000 becomes 4, and the total adds up those rounded-down figures.
            long allsize = 0;
            Object[] possibilities = new Object[Main.tileServerList.size() + 1];
            for (int i = 0; i < Main.tileServerList.size(); i++)
            {
                long size = JCommon.getFolderSize(new File(Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName)) / 1024;
                allsize += size;
                possibilities[i] = Main.tileServerList.get(i).DirectoryName + " (" + size + " kB)";
            }
            possibilities[Main.tileServerList.size()] = JLocale.International.getString("AllTileServer") + " (" + allsize + " kB)";

            final String s = (String) JOptionPane.showInputDialog(null,
                    JLocale.International.getString("AskTileCache"), JLocale.International.getString("DeleteTileCache"), JOptionPane.QUESTION_MESSAGE,
                    null, possibilities, Main.tileServerList.get(1).DirectoryName);

            // A null result means the dialog was cancelled or closed, and nothing is deleted.
            if (s != null)
            {
                // Deletion is posted with invokeLater and runs on the event thread after this
                // handler returns. The chosen label is matched as an exact string: the last "all"
                // entry makes the second test true for every index, so every existing server
                // folder is removed, while a single server's label matches only its own index.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (int i = 0; i < Main.tileServerList.size(); i++)
                        {
                            if (s.equals(possibilities[i]) || s.equals(possibilities[Main.tileServerList.size()]))
                            {
                                String path = Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName;
                                // Folders missing on disk are skipped; TFile.rm_r removes the
                                // folder and everything in it, and a failure is logged before the
                                // loop moves on to the next server.
                                if (new File(path).exists())
                                {
                                    try
                                    {
                                        TFile.rm_r(new File(path));
                                        JLogger.log.info("Delete map tile cache folder: " + path);
                                    } catch (IOException ex)
                                    {
                                        JLogger.log.error("### Excpetion in DeleteTileCache: " + ex);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

///////////////////////////////////////////////////////////////// Calculate SRTM map tiles /////////////////////////////////////////////////////////////////
        if (cmd.equals(JLocale.International.getString("CalcTiles")))
        {
            // With an empty srtm_list the user is told and no dialog opens.
            if (JSRTM.srtm_list.isEmpty())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("NoSRTM"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
            } else
            {

                JCalcTilesDialog calctilesdialog = new JCalcTilesDialog();

                int result = JOptionPane.showConfirmDialog(null, calctilesdialog.getComponent(), JLocale.International.getString("CalcTiles"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (result == JOptionPane.OK_OPTION)
                {
                    // The zoom level is parsed with no guard, so the combo box items must be
                    // integer strings. The height field is free text, and a non-integer entry such
                    // as "3000m" shows an error and returns from actionPerformed without starting
                    // the worker.
                    int zoomlevel = Integer.parseInt(calctilesdialog.comboBox.getSelectedItem().toString());
                    int maxheight;
                    try
                    {
                        maxheight = Integer.parseInt(calctilesdialog.tf_maxHeight.getText());
                    } catch (NumberFormatException ex)
                    {
                        JOptionPane.showMessageDialog(null, JLocale.International.getString("InvalidHeight"), JLocale.International.getString("CalcTiles"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    boolean recalc = calctilesdialog.recalc.isSelected();
                    JLogger.log.info("Calc SRTM Tiles: " + zoomlevel + " " + maxheight + " " + recalc);
                    // The calculation runs in a JSRTM.CalcTilesThread worker off the event thread.
                    new JSRTM.CalcTilesThread(zoomlevel, maxheight, recalc).execute();
                }
            }
        }

///////////////////////////////////////////////////////////////// Change Save Path /////////////////////////////////////////////////////////////////            
        if (cmd.equals(JLocale.International.getString("MoveSavePath")))
        {
            // JDirChooser returns null on cancel. Backslashes become forward slashes so the new
            // root uses the same separator as the file paths that MoveSavePath converts before its
            // text replacement.
            String pfad = JDirChooser.showDialog(null, JLocale.International.getString("AskSavePath"), new TFile(Main.SavePath));

            if (pfad != null)
            {
                pfad = pfad.replace("\\", "/");

                if (!pfad.isEmpty())
                {
                    TFile g = new TFile(pfad);
                    if (!g.exists())
                    {
                        // mkdir creates only the last path element, so a folder under a parent
                        // that does not exist fails. An empty pfad serves from here on as the
                        // abort signal that each later check tests.
                        if (g.mkdir() == false)
                        {
                            JOptionPane.showMessageDialog(null, "Could not create user selected save directory: " + pfad + "\nDefault directory " + Main.SavePath + " is used.", "Ok", JOptionPane.INFORMATION_MESSAGE);
                            pfad = "";
                        }

                    }

                }

                // Check that the selected directory is writable
                if (!pfad.isEmpty())
                {
                    try
                    {
                        // Writability is proven by actually writing logfile.txt, containing three
                        // dots, into the chosen folder; any existing file of that name there is
                        // overwritten by the test.
                        FileWriter f = new FileWriter(pfad + "/" + "logfile.txt");
                        f.write("...");
                        f.close();
                    } catch (IOException es)
                    {
                        JOptionPane.showMessageDialog(null, "Could not write in user selected save directory: " + pfad + "\nDefault directory " + Main.SavePath + " is used.", "Ok", JOptionPane.INFORMATION_MESSAGE);
                        pfad = "";
                    }
                }

                if (!pfad.isEmpty())
                {
                    // The MoveSavePath constructor shows its progress window before execute starts
                    // the background work.
                    new MoveSavePath(pfad).execute();
                }
            }
        }

        if (cmd.equals(JLocale.International.getString("ChangeFontSize")))
        {
            // The current size is offered as the initial text; a cancelled or empty input does
            // nothing.
            String s = (String) JOptionPane.showInputDialog(Main.frame, JLocale.International.getString("NewFontSize") + "(" + JLocale.International.getString("Default") + ": " + Main.fontsize.defaultfontsize + "pt):", JLocale.International.getString("ChangeFontSize"), JOptionPane.PLAIN_MESSAGE, null, null, Main.fontsize.fontsize);

            if (s != null && s.length() > 0)
            {
                try
                {
                    int fontsize = Integer.parseInt(s);

                    // Only 6 to 29 are accepted because both bounds are exclusive, so 5 and 30 get
                    // the same message as non-numeric input; an accepted size is saved and takes
                    // effect after a restart.
                    if (fontsize > 5 && fontsize < 30)
                    {
                        Main.fontsize.Save_UserSelectedFontSize(fontsize);
                        JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

                    } else
                    {
                        JOptionPane.showMessageDialog(null, "Not a valid font size", JLocale.International.getString("ChangeFontSize"), JOptionPane.ERROR_MESSAGE);

                    }
                } catch (NumberFormatException ex)
                {
                    JOptionPane.showMessageDialog(null, "Not a valid font size", JLocale.International.getString("ChangeFontSize"), JOptionPane.ERROR_MESSAGE);
                }

            }

        }

    }

/////////////////////////////////////////////////////////////////// Swingworker for moving Savepath ///////////////////////////////////////////////////
    public static class MoveSavePath extends SwingWorker<Integer, Void>
    {

        /**
         * Destination root with forward slashes; the caller has already created it and written a
         * test file to it.
         */
        private String SavePathNeu;
        /**
         * Set from the background thread when any data file fails to move, and read in done() to
         * choose which message to show.
         */
        private boolean failed = false;
        /**
         * Created along with the worker, so the window exists before the job starts; done() closes
         * it.
         */
        JCustomProgressWindow progress = new JCustomProgressWindow();

        /**
         * The progress window is made modal and shown at zero percent before execute() is called.
         */
        public MoveSavePath(String SavePathNeu)
        {
            this.SavePathNeu = SavePathNeu;
            progress.frame.setModal(true);
            progress.Update(JLocale.International.getString("MoveSavePath") + " ", 0);
            progress.Show();

        }

        /**
         * Moves data in a fixed order: loose data files first, then tile caches, overlay tile
         * caches and the SRTM folder, and only at the end records the new path. Main.SavePath
         * keeps the old value throughout, because every source path is built from it.
         */
        @Override
        protected Integer doInBackground() throws Exception
        {

////////////////////////////////////////////// Move data files ////////////////////////////////////////////////////////
            int opcount_all = (10 + Main.tileServerList.size() + Main.OverlayTileServerList.size() + 1);
            // opcount is a float so that opcount / opcount_all yields a real fraction. opcount_all
            // reserves ten steps for the file phase, plus one per tile server, one per overlay
            // server and one for SRTM. With 3 tile and 2 overlay servers the total is 16, so after
            // the first scan the bar shows round(1/16*100) = 6 percent.
            float opcount = 0;

            // Raw list filled by the five scans below, each adding files under the old save
            // directory that match the given suffix.
            List filelist = new ArrayList<>();

            JCommon.ScanDirectoryForfiles(new File(Main.SavePath), filelist, ".openair.txt");
            opcount += 1;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));

            JCommon.ScanDirectoryForfiles(new File(Main.SavePath), filelist, ".xml");
            opcount += 1;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));

            JCommon.ScanDirectoryForfiles(new File(Main.SavePath), filelist, ".pdf.jpg");
            opcount += 1;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));

            JCommon.ScanDirectoryForfiles(new File(Main.SavePath), filelist, ".ttf");
            opcount += 1;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));

            JCommon.ScanDirectoryForfiles(new File(Main.SavePath), filelist, ".kml");
            opcount += 1;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));

            // Each file goes to the same relative place under the new root: backslashes become
            // forward slashes, then the old root text is replaced, so "C:\data\x.xml" with old
            // root "C:/data" and new root "D:/fb" becomes "D:/fb/x.xml".
            for (int i = 0; i < filelist.size(); i++)
            {
                // Any path containing "savepath.xml" is skipped, so that file stays in the old
                // folder.
                if (!filelist.get(i).toString().contains("savepath.xml"))
                {
                    String newfile = filelist.get(i).toString().replace("\\", "/").replace(Main.SavePath, SavePathNeu);

                    try
                    {

                        // A failed move marks the whole job as failed, but the loop still tries
                        // the remaining files.
                        new TFile(filelist.get(i).toString()).mv(new TFile(newfile));

                    } catch (IOException ex)
                    {
                        JLogger.log.error("### Exception in moving data file from: " + filelist.get(i).toString() + " to: " + newfile + " " + ex);
                        failed = true;
                    }

                }

            }

            // The file phase adds five more steps, reaching the ten reserved in opcount_all; with
            // the 16-step example the bar now reads round(10/16*100) = 63 percent.
            opcount += 5;
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));
            // On this early return the new path is not stored, Main.SavePath is unchanged and the
            // cache folders stay where they are, while files already moved remain in the new
            // folder.
            if (failed)
            {
                // not all data files could be moved: keep the old save path
                return 1;
            }

////////////////////////////////////////////// Move Tile Server files ////////////////////////////////////////////////////////
            for (int i = 0; i < Main.tileServerList.size(); i++)
            {
                // Each existing tile cache folder is copied recursively, then the old one is
                // removed. If either step throws, the error is logged and progress is not
                // advanced, and unlike the data files this does not set failed.
                if (new TFile(Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName).exists())
                {

                    try
                    {
                        new TFile(Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName).cp_r(new TFile(SavePathNeu + "/" + Main.tileServerList.get(i).DirectoryName));
                        new TFile(Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName).rm_r();

                        opcount += 1;
                        progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));
                    } catch (IOException ex)
                    {
                        JLogger.log.error("### Exception in moving tileserver data from: " + Main.SavePath + "/" + Main.tileServerList.get(i).DirectoryName + " to: " + SavePathNeu + "/" + Main.tileServerList.get(i).DirectoryName + " " + ex);
                    }

                }

            }
            // Progress is set to a fixed 66 percent after the tile servers, whatever the step
            // count.
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), 66);

            for (int i = 0; i < Main.OverlayTileServerList.size(); i++)
            {
                if (new TFile(Main.SavePath + "/" + Main.OverlayTileServerList.get(i).DirectoryName).exists())
                {

                    try
                    {
                        new TFile(Main.SavePath + "/" + Main.OverlayTileServerList.get(i).DirectoryName).cp_r(new TFile(SavePathNeu + "/" + Main.OverlayTileServerList.get(i).DirectoryName));
                        new TFile(Main.SavePath + "/" + Main.OverlayTileServerList.get(i).DirectoryName).rm_r();

                        opcount += 1;
                        progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));
                    } catch (IOException ex)
                    {
                        JLogger.log.error("### Exception in moving tileserver data from: " + Main.SavePath + "/" + Main.OverlayTileServerList.get(i).DirectoryName + " to: " + SavePathNeu + "/" + Main.OverlayTileServerList.get(i).DirectoryName + " " + ex);
                    }

                }

            }

//////////////////////////////////// Move SRTM files ///////////////////////////////////////////
            if (new TFile(Main.SavePath + "/" + Main.srtm_directory).exists())
            {

                // The SRTM folder is handled the same way, a recursive copy followed by removal,
                // with errors only logged.
                try
                {
                    new TFile(Main.SavePath + "/" + Main.srtm_directory).cp_r(new TFile(SavePathNeu + "/" + Main.srtm_directory));
                    new TFile(Main.SavePath + "/" + Main.srtm_directory).rm_r();
                    opcount += 1;
                    progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), Math.round((opcount / opcount_all) * 100));
                } catch (IOException ex)
                {
                    JLogger.log.error("### Exception in moving tileserver data from: " + Main.SavePath + "/" + Main.srtm_directory + " to: " + SavePathNeu + "/" + Main.srtm_directory + " " + ex);

                }

            }

            // The bar is forced to 100 percent before the path is switched, whatever the step
            // count reached.
            progress.Update(JLocale.International.getString("MoveSavePath") + " " + JLocale.International.getString("Wait"), 100);

/////////////////////////////////////////// At the end store the new save path and change the save path variable ///////////////////////////
            JCommon.Save_UserSelectedPath(SavePathNeu);
            // The new path is saved first and then Main.SavePath is switched, so code running
            // after this point builds its paths against the new folder; done() still asks for a
            // restart.
            Main.SavePath = SavePathNeu;

            try
            {
                // TVFS.umount commits TrueZIP's pending virtual file system changes to disk; a
                // failure is logged and the job still counts as successful.
                TVFS.umount();
            } catch (Exception ex)
            {
                JLogger.log.error("### Exception in TVFS.umount() " + ex);
            }

            // done() does not read this return value; it checks failed instead.
            return 0;
        }

        /**
         * Runs on the event thread once the background work ends. The progress window is closed
         * first; on failure the message names Main.SavePath, which still holds the old folder, and
         * otherwise a restart is requested.
         */
        @Override
        protected void done()
        {
            progress.Close();
            if (failed)
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("MoveSavePathFailed") + " " + Main.SavePath, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(null, JLocale.International.getString("RestartRequired"), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);

        }
    }

}
