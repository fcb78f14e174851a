/*
 * Starts the program: it fixes the data folder, reads the settings, then on the Swing event thread
 * builds the data, the main window, the menu bar and four dockables in a grid. It holds most of
 * the shared state in static fields that the other classes read directly, such as the frame, the
 * docking control, the waypoint table and the settings flags. Small XML files in the data folder
 * are read and written through ReadXML and WriteXML. Redraw is the common way to refresh the
 * flight list, editor, waypoint table and every view after a change, and the update check runs
 * after the window is shown.
 */
package zenvefen;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import zenvefen.airspace.JAirspaceArray;
import zenvefen.device.JDeviceSettings;
import zenvefen.olc.JOLCSettings;
import zenvefen.pdf.JPDFExport;
import zenvefen.srtm.JSRTM;

/*
 * The start of ZenveFen: the main window with its menu bar and dockables,
 * the program wide settings and the redraw of the views.
 * 
 */
public class Main
{
    public static String version = "ZenveFen 1.0";
    public static String[] supporter =
    {
        "The paragliding community"
    };
    /**
     * Empty until main sets it; every path built by ReadXML, WriteXML and the data loading starts
     * from it.
     */
    public static String SavePath = "";
    public static JFrame frame;
    public static JFileChooser filechooser;
    public static CControl control;
    public static DefaultSingleCDockable FlightEditorDockable;
    public static JFlightEditorPanel FlightEditor;
    public static JViewFactory multidockablefactory = new JViewFactory();
    public static JAirspaceArray airspace = new JAirspaceArray();
    public static JWaypointsTable WayPointTable;
    public static JWayPointList dhvThermalPointlist = new JWayPointList();
    public static JOLCSettings OLCSettings;
    public static JDefaultValues defaultValues;
    public static JDeviceSettings DeviceSettings;
    public static List<JTileServer> tileServerList = new ArrayList<JTileServer>();
    public static List<JTileServer> OverlayTileServerList = new ArrayList<JTileServer>();
    /**
     * A fixed date of the first of January 2000 kept for the program's flight date handling.
     */
    public static JFlightDate refdatum = new JFlightDate(2000, 1, 1);
    public static ImageIcon icon_wait;
    public static ImageIcon[] icon_start;
    /**
     * Each entry names a tag; the same index is used in tagicons and taglist_filenames, which
     * CreateGUI fills from this list.
     */
    public static String[] taglist =
    {
        "tag_thermal", "tag_soaring", "tag_xc", "tag_competition", "tag_tandem", "tag_training", "tag_hikefly", "tag_winter", "tag_wave", "tag_evening",
        "tag_sunrise", "tag_coast", "tag_snow", "tag_rain", "tag_wind", "tag_turbulence", "tag_reserve", "tag_treelanding", "tag_toplanding", "tag_record"
    };
    public static ImageIcon[] tagicons;
    public static String[] taglist_filenames;
    /**
     * Always three factors; ReadSettings only accepts a stored array of that length.
     */
    public static double[] olc_multiplier =
    {
        1.5, 1.75, 2.0
    };
    public static boolean backup_setting = true;
    public static boolean debuglog_setting = false;
    public static boolean checkfornewversion_setting = false;
    public static boolean importonlynewIGC_setting = false;
    public static boolean cachetiles_setting = true;
    public static String srtm_directory = "srtm";
    public static JFontsize fontsize = new JFontsize();
    /**
     * The index of a name is the start type number: icon i gets the localized description
     * "starttype" + i.
     */
    static String[] starticons =
    {
        "unknown", "mountain", "winch", "ultralight", "other", "powered", "estart", "gh", "trike"
    };
    static String update_url = "http://project-site.example/revision.txt";

    /*
     * The settings that are kept in SavePath/settings.xml.
     * 
     */
    @Root(name = "settings")
    public static class Settings
    {
        /**
         * Every element is optional, so an older settings file lacking some entries keeps the
         * defaults for them.
         */
        @Element(required = false)
        public boolean backup = true;
        @Element(required = false)
        public boolean debuglog = false;
        @Element(required = false)
        public boolean checkfornewversion = false;
        @Element(required = false)
        public boolean importonlynewIGC = false;
        @Element(required = false)
        public boolean cachetiles = true;
        @ElementArray(required = false)
        public double[] olc_multiplier;
    }

    public static void main(String[] args)
    {
        String path = JCommon.Read_UserSelectedPath();
        // SavePath must be known before ReadSettings, since ReadXML builds the settings path from
        // it, and mkdirs creates the folder on a first start.
        SavePath = path.isEmpty() ? JCommon.DetermineSavePath() : path;
        new File(SavePath).mkdirs();
        ReadSettings();
        JLogger.Init();
        JLogger.log.info(version + " R" + JCommon.getRevision() + ", data in " + SavePath);
        JLocale.Init();
        fontsize.Determine_DefaultFontSize();
        fontsize.Read_UserSelectedFontSize();
        try
        {
            // Builds and shows the window on the event thread while main waits; any failure there
            // is logged and ends the program with exit code 1.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    CreateGUI();
                    frame.setVisible(true);
                }
            });
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not start: " + e, e);
            System.exit(1);
        }
        // Runs on the main thread after the window is visible, so the network request does not
        // hold up the user interface.
        if (checkfornewversion_setting)
        {
            CheckForNewVersion();
        }
    }

    /*
     * Builds the data, the main window, its menu bar and the dockables.
     * 
     */
    public static void CreateGUI()
    {
        filechooser = new JFileChooser();
        icon_wait = JCommon.GetImageIcon("/resource/wait.gif");
        icon_start = new ImageIcon[starticons.length];
        for (int i = 0; i < starticons.length; i++)
        {
            icon_start[i] = JCommon.GetImageIcon("/resource/" + starticons[i] + ".gif");
            // The description is the localized start type name, so it follows the language chosen
            // in JLocale.Init.
            icon_start[i].setDescription(JLocale.International.getString("starttype" + i));
        }
        tagicons = new ImageIcon[taglist.length];
        taglist_filenames = new String[taglist.length];
        for (int i = 0; i < taglist.length; i++)
        {
            taglist_filenames[i] = "/resource/" + taglist[i] + ".gif";
            tagicons[i] = JCommon.GetImageIcon(taglist_filenames[i]);
        }

        JTileServer.CreateTileServerLists();
        // The data is loaded before the frame exists; the waypoint table is built here and later
        // added as a dockable.
        airspace.ScanDir(SavePath);
        JSRTM.ReadSRTMDirectory();
        WayPointTable = new JWaypointsTable();
        dhvThermalPointlist = JWaypointsTable.ReadThermalHotspots();
        defaultValues = JDefaultValues.Load();
        OLCSettings = JOLCSettings.Load();
        DeviceSettings = JDeviceSettings.Load();

        frame = new JFrame(version);
        frame.setIconImage(JCommon.GetImageIcon("/resource/flightmanager.gif").getImage());
        // Closing is handled by the listener, so the window stays open when AskSaveChanges returns
        // false.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                if (JFlightDataContainer.AskSaveChanges())
                {
                    // Settings are written just before exiting, only when the user has agreed to
                    // close.
                    SaveSettings();
                    frame.dispose();
                    System.exit(0);
                }
            }
        });

        control = new CControl(frame);
        // Registered under "JView" before any layout is loaded, so saved views can be rebuilt
        // through the factory.
        control.addMultipleDockableFactory("JView", multidockablefactory);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(control.getContentArea(), BorderLayout.CENTER);

        JFlightlist.flightlist = new JFlightlist();
        FlightEditor = new JFlightEditorPanel();

        DefaultSingleCDockable flightlistDockable = new DefaultSingleCDockable("Flightlist", JLocale.International.getString("Flightlist"), JFlightlist.flightlist);
        FlightEditorDockable = new DefaultSingleCDockable("FlightEditor", JLocale.International.getString("FlightEditor"), new JScrollPane(FlightEditor));
        FlightEditorDockable.setCloseable(true);
        DefaultSingleCDockable waypointDockable = new DefaultSingleCDockable("Waypoints", JLocale.International.getString("Waypoints"), WayPointTable);
        JView mapview = new JView(multidockablefactory);
        mapview.viewmode = JView.MODE_MAP;

        CGrid grid = new CGrid(control);
        // Column, row, width and height are in grid units: flight list and editor share the top
        // 40, map and waypoints the lower 60, split 60/40 and 70/30.
        grid.add(0, 0, 60, 40, flightlistDockable);
        grid.add(60, 0, 40, 40, FlightEditorDockable);
        grid.add(0, 40, 70, 60, mapview);
        grid.add(70, 40, 30, 60, waypointDockable);
        control.getContentArea().deploy(grid);

        frame.setJMenuBar(CreateMenuBar());
        frame.setSize(1200, 850);
        frame.setLocationRelativeTo(null);

        JFlightDataContainer.ReadLastFlightbook();
        // The standard PDF layouts are created only when the A4 layout file is absent, so edited
        // layouts are kept.
        if (!new TFile(SavePath + "/layoutA4.pdf.xml").exists())
        {
            new JPDFExport().CreateStandardLayouts();
        }
        mapview.ReDraw();
    }

    static JMenuItem Item(JMenu menu, String key)
    {
        // Text and action command are both the localized string, so the menu listener sees the
        // translated text as command.
        return (Item(menu, JLocale.International.getString(key), JLocale.International.getString(key)));
    }

    static JMenuItem Item(JMenu menu, String text, String command)
    {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(menulistener);
        menu.add(item);
        return (item);
    }

    static void CheckItem(JMenu menu, String key, boolean state)
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(JLocale.International.getString(key), state);
        // The check box uses the localized text as its command too, and starts in the state of the
        // given setting flag.
        item.setActionCommand(JLocale.International.getString(key));
        item.addActionListener(menulistener);
        menu.add(item);
    }

    static JMainMenuListener menulistener = new JMainMenuListener();

    static JMenuBar CreateMenuBar()
    {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu(JLocale.International.getString("menu.File"));
        file.setMnemonic(KeyEvent.VK_F);
        Item(file, "NewFlightbook");
        Item(file, "ReadFlightbook");
        Item(file, "SaveFlightbook");
        Item(file, "SaveAsFlightbook");
        Item(file, "CopyFlightbook");
        file.addSeparator();
        Item(file, "ImportIGC");
        Item(file, "ImportIGCFolder");
        Item(file, "ImportOpenAir");
        Item(file, "ImportWaypoint");
        Item(file, "ImportARCFiles");
        file.addSeparator();
        Item(file, "ExportIGC");
        Item(file, "ExportPDF");
        Item(file, "CSVExport");
        Item(file, "GoogleEarth");
        file.addSeparator();
        Item(file, "Exit");
        bar.add(file);

        JMenu flights = new JMenu(JLocale.International.getString("menu.Flights"));
        Item(flights, "NewFlight");
        Item(flights, "CopyFlight");
        Item(flights, "DeleteFlight");
        Item(flights, "Renumberflights");
        flights.addSeparator();
        Item(flights, "AddPicture");
        Item(flights, "AddGlobalPicture");
        flights.addSeparator();
        Item(flights, "OLC");
        Item(flights, "OLCUpload");
        bar.add(flights);

        JMenu view = new JMenu(JLocale.International.getString("menu.View"));
        Item(view, "AddView");
        Item(view, "AddEditorView");
        view.add(JTileServer.CreateMenu());
        Item(view, "CalcTiles");
        Item(view, "DeleteTileCache");
        view.addSeparator();
        JMenu savelayout = new JMenu(JLocale.International.getString("menu.SaveLayout"));
        JMenu loadlayout = new JMenu(JLocale.International.getString("menu.LoadLayout"));
        // Four numbered slots each for saving and loading, with commands "savelayout1" to
        // "savelayout4" and "layout1" to "layout4".
        for (int i = 1; i <= 4; i++)
        {
            Item(savelayout, JLocale.International.getString("menu.Layout") + " " + i, "savelayout" + i);
            Item(loadlayout, JLocale.International.getString("menu.Layout") + " " + i, "layout" + i);
        }
        Item(savelayout, JLocale.International.getString("SaveSettings") + "...", "SaveLayoutinFile");
        Item(loadlayout, JLocale.International.getString("RestoreSettings") + "...", "RestoreLayoutFromFile");
        view.add(savelayout);
        view.add(loadlayout);
        Item(view, "SaveTableLayout");
        bar.add(view);

        JMenu settings = new JMenu(JLocale.International.getString("menu.Settings"));
        Item(settings, "DefaultValues");
        Item(settings, "OLCMultiplier");
        Item(settings, "OLCSettings");
        Item(settings, "DeviceSettings");
        Item(settings, "ChangeFontSize");
        Item(settings, "MoveSavePath");
        settings.addSeparator();
        CheckItem(settings, "BackupSetting", backup_setting);
        CheckItem(settings, "importonlynewIGC", importonlynewIGC_setting);
        CheckItem(settings, "CacheTileServer", cachetiles_setting);
        CheckItem(settings, "UpdateCheck", checkfornewversion_setting);
        CheckItem(settings, "DebugLogSetting", debuglog_setting);
        settings.addSeparator();
        JMenu language = new JMenu(JLocale.International.getString("menu.Language"));
        Item(language, "Auto");
        // Language entries use fixed commands instead of translations, so they are recognised in
        // every language.
        Item(language, "English", "English");
        Item(language, "Deutsch", "Deutsch");
        Item(language, "Español", "Spanish");
        Item(language, "Nederlands", "Dutch");
        settings.add(language);
        bar.add(settings);

        JMenu help = new JMenu(JLocale.International.getString("menu.Help"));
        Item(help, "About");
        Item(help, "Donate");
        bar.add(help);
        return (bar);
    }

    public static void SaveWindowLayoutSettings(String file)
    {
        try
        {
            // Writes the positions of all dockables to the file; a failure is only logged.
            control.writeXML(new File(file));
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not save the window layout " + file + ": " + e);
        }
    }

    public static void LoadWindowLayoutSettings(String file)
    {
        try
        {
            // Views rebuilt by the factory are redrawn afterwards; a missing or bad file is logged
            // and the layout stays as it was.
            control.readXML(new File(file));
            Redraw(false, true, false, false, false);
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not load the window layout " + file + ": " + e);
        }
    }

    public static void AddView(int viewmode, CLocation location, boolean visible, JView copyfrom)
    {
        JView view = new JView(multidockablefactory);
        view.viewmode = viewmode;
        if (copyfrom != null)
        {
            // Settings are copied before the view is added and placed, so it appears with them on
            // its first ReDraw.
            copyfrom.CopySettings(view);
        }
        control.addDockable(view);
        view.setLocation(location);
        view.setVisible(visible);
        view.ReDraw();
    }

    /*
     * Redraws the parts of the GUI that the flags name.
     * all: everything; views: the map and diagram views; list: the flight list, sorted again;
     * editor: the flight editor; listvalues: the flight list's values.
     * 
     */
    public static void Redraw(boolean all, boolean views, boolean list, boolean editor, boolean listvalues)
    {
        // Calls made before the docking control exists do nothing, so data loading during start
        // cannot reach the GUI too early.
        if (control == null)
        {
            return;
        }
        if (all || list || listvalues)
        {
            // list sorts again, listvalues only refreshes the values: Redraw(false, false, false,
            // false, true) calls RefreshTable(false).
            JFlightlist.flightlist.RefreshTable(all || list);
        }
        if (all || editor)
        {
            FlightEditor.SetData();
        }
        if (all)
        {
            // The waypoint table is only refreshed with all, since its own edits refresh it
            // through Changed.
            WayPointTable.RefreshTable();
        }
        if (all || views)
        {
            for (int i = 0; i < control.getCDockableCount(); i++)
            {
                if (control.getCDockable(i) instanceof JView)
                {
                    ((JView) control.getCDockable(i)).ReDraw();
                }
            }
        }
    }

    public static void SetMapRepositioning()
    {
        // Passes the call on to every view dockable, whatever its mode.
        for (int i = 0; i < control.getCDockableCount(); i++)
        {
            if (control.getCDockable(i) instanceof JView)
            {
                ((JView) control.getCDockable(i)).SetMapRepositioning();
            }
        }
    }

    /*
     * Reads a small XML file of the data folder (name with its leading "/") with simple-xml;
     * null when there is none or it can't be read.
     * 
     */
    public static <T> T ReadXML(Class<T> type, String name)
    {
        // A missing file gives null without a log entry; only a failing read is logged.
        if (!new TFile(SavePath + name).exists())
        {
            return (null);
        }
        try
        {
            TFileInputStream in = new TFileInputStream(SavePath + name);
            try
            {
                // The false turns off simple-xml's strict mode, so elements the class does not
                // know are ignored instead of failing the read.
                return (new Persister().read(type, in, false));
            }
            finally
            {
                // The stream is closed even when reading throws; the exception then reaches the
                // outer catch and gives null.
                in.close();
            }
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not read " + SavePath + name + ": " + e);
            return (null);
        }
    }

    /*
     * Writes a small XML file into the data folder (name with its leading "/") with simple-xml; false when it fails.
     * 
     */
    public static boolean WriteXML(Object value, String name)
    {
        try
        {
            // The output stream replaces the file; a failing write is logged and returns false
            // instead of throwing.
            TFileOutputStream out = new TFileOutputStream(SavePath + name);
            try
            {
                new Persister().write(value, out);
            }
            finally
            {
                out.close();
            }
            return (true);
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not write " + SavePath + name + ": " + e);
            return (false);
        }
    }

    static void ReadSettings()
    {
        Settings s = ReadXML(Settings.class, "/settings.xml");
        if (s == null)
        {
            //No settings yet: the defaults stay.
            return;
        }
        backup_setting = s.backup;
        debuglog_setting = s.debuglog;
        checkfornewversion_setting = s.checkfornewversion;
        importonlynewIGC_setting = s.importonlynewIGC;
        cachetiles_setting = s.cachetiles;
        // A stored array of another length, or none, keeps the three built-in factors.
        if (s.olc_multiplier != null && s.olc_multiplier.length == 3)
        {
            olc_multiplier = s.olc_multiplier;
        }
    }

    static void SaveSettings()
    {
        Settings s = new Settings();
        s.backup = backup_setting;
        s.debuglog = debuglog_setting;
        s.checkfornewversion = checkfornewversion_setting;
        s.importonlynewIGC = importonlynewIGC_setting;
        s.cachetiles = cachetiles_setting;
        s.olc_multiplier = olc_multiplier;
        // The result of the write is not checked; a failure is only logged by WriteXML.
        WriteXML(s, "/settings.xml");
    }

    public static void SetBackupSettings()
    {
        SaveSettings();
    }

    public static void SetDebugLogSettings()
    {
        // The logger is switched to the new debug state before the setting is stored.
        JLogger.SetDebug(debuglog_setting);
        SaveSettings();
    }

    public static void SetCheckForNewVersionSettings()
    {
        SaveSettings();
    }

    public static void SetImportOnlyNewIGCSettings()
    {
        SaveSettings();
    }

    public static void SetCacheTilesSettings()
    {
        SaveSettings();
    }

    /*
     * Asks the project's site for the newest revision and tells the user when it is newer than this one.
     * 
     */
    static void CheckForNewVersion()
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(JServer.Rewrite(update_url)).openStream())))
        {
            String line = in.readLine();
            // Keeps only the digits of the first line, so "R1234" gives 1234; an empty file or a
            // line without digits throws and ends as a logged warning.
            int newest = Integer.valueOf(line.replaceAll("[^0-9]", ""));
            JLogger.log.info("Newest revision: " + newest + ", this one: " + JCommon.getRevisionNumber());
            if (newest > JCommon.getRevisionNumber())
            {
                // The dialog is posted to the event thread because this method runs on the main
                // thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog(frame, JLocale.International.getString("NewVersion") + " (R" + newest + ")", JLocale.International.getString("UpdateCheck"), JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        }
        catch (Exception e)
        {
            JLogger.log.warn("Update check failed: " + e);
        }
    }
}
