package zenvefen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import de.schlichtherle.truezip.file.TFile;

/**
 * The IGC menu actions of the flight list: import IGC files, import an IGC folder, export IGC files.
 * JFlightlist.ImportIGC/ImportIGCFolder/ExportIGC call the static methods here.
 */
public class JIGCImport
{
    /** Ident used in the exported IGC file names */
    static final String EXPORT_UID = "ZF";

    /** Menu "Import IGC": the user picks one or more .igc files */
    public static void ImportIGC()
    {
        Main.filechooser.setDialogTitle(JLocale.International.getString("ImportIGC"));
        Main.filechooser.resetChoosableFileFilters();
        Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[] { ".igc" }));
        Main.filechooser.setMultiSelectionEnabled(true);
        int answer = Main.filechooser.showOpenDialog(Main.frame);
        File[] files = Main.filechooser.getSelectedFiles();
        Main.filechooser.setMultiSelectionEnabled(false);
        Main.filechooser.resetChoosableFileFilters();
        if (answer != JFileChooser.APPROVE_OPTION || files == null)
        {
            return;
        }
        List<String> failed = new ArrayList<String>();
        List<JFlight> imported = new ArrayList<JFlight>();
        for (File file : files)
        {
            JFlight flight = ImportFile(CanonicalPath(file));
            if (flight == null)
            {
                failed.add(file.getName());
            }
            else
            {
                imported.add(flight);
            }
        }
        if (!imported.isEmpty())
        {
            JFlightlist.flightlist.SelectFlights(imported);
        }
        ShowFailed(failed);
        Main.Redraw(false, true, true, true, true);
    }

    /** Menu "Import IGC folder": every .igc below a chosen folder, in the background with a progress window */
    public static void ImportIGCFolder()
    {
        String folder = JDirChooser.showDialog(Main.frame, JLocale.International.getString("ImportIGCFolder"), new TFile(Main.SavePath));
        if (folder == null || folder.isEmpty())
        {
            return;
        }
        new ImportFolderThread(new File(folder)).execute();
    }

    /** Menu "Export IGC": the selected flights into a chosen folder */
    public static void ExportIGC()
    {
        if (JFlightlist.flightlist.NumberOfFlightSelected() == 0)
        {
            JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("MessageNoFlightSelect"),
                    JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        String folder = JDirChooser.showDialog(Main.frame, JLocale.International.getString("ExportIGC"), new TFile(Main.SavePath));
        if (folder == null || folder.isEmpty())
        {
            return;
        }
        int n = ExportSelected(folder.replace("\\", "/"));
        JLogger.log.info("ExportIGC: " + n + " flight(s) exported to " + folder);
    }

    /**
     * Exports every selected flight with a track into the folder; the n-th flight of a date gets number n.
     * Returns the number of exported flights.
     */
    static int ExportSelected(String folder)
    {
        List<JFlightDate> dates = new ArrayList<JFlightDate>();
        int count = 0;
        for (JFlight flight : JFlightlist.flightlist.list)
        {
            if (!flight.IsSelected() || flight.logpointlist == null || flight.logpointlist.isEmpty())
            {
                continue;
            }
            dates.add(flight.date.Get());
            int flightofday = Collections.frequency(dates, flight.date.Get());
            // model, hardware, firmware, serial number from the GPS text (as left by a device import: "<model> FW:.. HW:.. SN:..")
            String[] device = zenvefen.device.JDeviceSettings.DeviceIdentity(flight.manufacturerGps.Get());
            JIGC.ExportIGC(folder, EXPORT_UID, flightofday, flight, device[0], device[1], device[2], device[3]);
            count++;
        }
        return count;
    }

    /**
     * The figures of a new flight with a track, as an IGC or device import gives them: start and landing,
     * flight parameters (with the height gain), OLC scoring and the average speed of the OLC distance.
     */
    public static void DetermineFigures(JFlight flight, String name)
    {
        flight.DetermineStartAndLanding();
        flight.DetermineFlightParameters();
        int start = flight.GetLogpointFromTime(flight.startTime.Get());
        int landing = flight.GetLogpointFromTime(flight.startTime.Get().add(flight.duration.Get()));
        try
        {
            flight.olc = new zenvefen.olc.JOLC(flight.logpointlist, start, landing).Start(true);
        }
        catch (RuntimeException e)
        {
            JLogger.log.error("### OLC scoring failed for " + name + ": " + e);
        }
        if (flight.olc == null)
        {
            flight.olc = new zenvefen.olc.JOLCResult();
        }
        double hours = flight.duration.Get().GetSeconds() / 3600.0;
        if (flight.olc.category >= 0 && hours > 0)
        {
            flight.avgspeed.SetOriginal((int) (100 * ((flight.olc.FlightDistance[flight.olc.category] / 1000.0) / hours)));
        }
    }

    /**
     * Imports one IGC file as a new flight of the flight book: track, header, task, default values,
     * start and landing, figures, sites from the waypoint database and the OLC scoring.
     * Returns the flight, or null if the file could not be read.
     */
    public static JFlight ImportFile(String filename)
    {
        final JFlight flight = new JFlight();
        JFlightlistIGCInfo info = JIGC.ImportIGCfile(filename, flight, flight.logpointlist);
        if (info.igcinfo < 0 || flight.logpointlist.isEmpty())
        {
            JLogger.log.error("### ImportIGC: could not import " + filename);
            return null;
        }
        DetermineFigures(flight, filename);
        RunOnEDT(new Runnable()
        {
            public void run()
            {
                flight.flightnumber = JFlightlist.flightlist.NextFlightnumber();
                JFlightlist.flightlist.list.add(flight);
                JFlightlist.SearchStartPlacefromWaypointDatabase(flight, true);
                JFlightlist.SearchLandingPlacefromWaypointDatabase(flight, true);
                JFlightDataContainer.AddChanges(1);
            }
        });
        JLogger.log.info("ImportIGC: " + filename + " imported (" + flight.logpointlist.size() + " fixes)");
        return flight;
    }

    /**
     * Imports every .igc file below the folder (sorted). With Main.importonlynewIGC_setting, files whose
     * name is already the IGCFilename of a flight in the book are skipped. progress may be null.
     * Returns the names of the files that could not be read.
     */
    static List<String> ImportFolder(File folder, JCustomProgressWindow progress)
    {
        List<File> files = new ArrayList<File>();
        FindIGCFiles(folder, files);
        List<String> failed = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++)
        {
            String filename = CanonicalPath(files.get(i));
            if (progress != null)
            {
                progress.Update(JLocale.International.getString("ImportIGCFolder") + ": " + files.get(i).getName(), 100 * i / files.size());
            }
            if (Main.importonlynewIGC_setting && IsInBook(filename))
            {
                JLogger.log.debug("ImportIGCFolder: skip " + filename + " (already in the flight book)");
                continue;
            }
            if (ImportFile(filename) == null)
            {
                failed.add(files.get(i).getName());
            }
        }
        return failed;
    }

    /** Whether a flight of the book was imported from this file */
    static boolean IsInBook(String filename)
    {
        for (JFlight flight : JFlightlist.flightlist.list)
        {
            if (flight.IGCFilename != null && !flight.IGCFilename.isEmpty()
                    && CanonicalPath(new File(flight.IGCFilename)).equals(filename))
            {
                return true;
            }
        }
        return false;
    }

    private static void FindIGCFiles(File folder, List<File> files)
    {
        File[] entries = folder.listFiles();
        if (entries == null)
        {
            return;
        }
        List<File> sorted = new ArrayList<File>();
        Collections.addAll(sorted, entries);
        Collections.sort(sorted);
        for (File f : sorted)
        {
            if (f.isDirectory())
            {
                FindIGCFiles(f, files);
            }
            else if (f.getName().toLowerCase().endsWith(".igc"))
            {
                files.add(f);
            }
        }
    }

    private static String CanonicalPath(File file)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return file.getAbsolutePath();
        }
    }

    private static void RunOnEDT(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception in JIGCImport.RunOnEDT: " + e);
        }
    }

    private static void ShowFailed(List<String> failed)
    {
        if (!failed.isEmpty())
        {
            JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("IGCImportFailed") + "\n" + String.join("\n", failed),
                    JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Background folder import with a modal progress window */
    static class ImportFolderThread extends SwingWorker<List<String>, Void>
    {
        private final File folder;
        JCustomProgressWindow progress = new JCustomProgressWindow();

        ImportFolderThread(File folder)
        {
            this.folder = folder;
            progress.frame.setModal(true);
            progress.Update(JLocale.International.getString("ImportIGCFolder") + " ", 0);
            progress.Show();
        }

        @Override
        protected List<String> doInBackground() throws Exception
        {
            return ImportFolder(folder, progress);
        }

        @Override
        protected void done()
        {
            progress.Close();
            try
            {
                ShowFailed(get());
            }
            catch (Exception e)
            {
                JLogger.log.error("### Exception in ImportIGCFolder: " + e);
            }
            Main.Redraw(false, true, true, true, true);
        }
    }
}
