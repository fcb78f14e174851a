/*
 * Keeps the waypoint database in memory, stores it in the data folder after every change, and
 * shows it in an editable, sortable table with a toolbar and popup menu. Edits, imports, name
 * swaps and deletions all end in Save, a table refresh and a redraw of the map views. Selecting
 * rows centres the map views on those waypoints, except while RefreshTable restores the selection.
 * The static part reads SeeYou .cup files with or without a header line, and picks the classed
 * thermal hotspots out of the data folder's hotspot files.
 */
package zenvefen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.mapviewer.GeoPosition;

import zenvefen.airspace.JAirspace;
import zenvefen.airspace.JAirspaceArray;

/**
 * The waypoint database (SavePath/waypoints.xml) and the table that shows and edits it.
 */
@SuppressWarnings("serial")
public class JWaypointsTable extends JPanel
{
    /**
     * File name inside Main.SavePath; Load and Save put a "/" in front because Main.ReadXML and
     * Main.WriteXML append it directly to SavePath.
     */
    static final String WAYPOINT_FILE = "waypoints.xml";

    /**
     * Two degree digits, then minutes with optional decimals, then the hemisphere: "4730.500N"
     * gives groups "47", "30.500" and "N".
     */
    private static final Pattern CUP_LATITUDE = Pattern.compile("(\\d{2})(\\d{2}(?:\\.\\d+)?)([NS])");
    /**
     * Same as the latitude but with three degree digits, so "01015.000E" gives "010", "15.000" and
     * "E".
     */
    private static final Pattern CUP_LONGITUDE = Pattern.compile("(\\d{3})(\\d{2}(?:\\.\\d+)?)([EW])");
    /**
     * A signed number with an optional unit after optional spaces; the text is upper-cased first,
     * so "1200ft" and "1200 M" both match and no unit means metres.
     */
    private static final Pattern CUP_ELEVATION = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*(M|FT)?");

    /**
     * Replaced as a whole by Load when the file can be read, so the table model always reads it
     * through this field rather than keeping its own reference.
     */
    public JWayPointList WayPointlist = new JWayPointList();

    WaypointTableModel model = new WaypointTableModel();
    /**
     * Once sorting is on, view rows and model rows differ; every index into wplist must go through
     * convertRowIndexToModel, as GetSelectedRows does.
     */
    JTable table = new JTable(model);
    /** true while RefreshTable restores the selection, so that the maps are not moved */
    private boolean refreshing = false;

    public JWaypointsTable()
    {
        super(new BorderLayout());
        // Loads before the table is set up so the model already has its rows when the table first
        // asks for them.
        Load();

        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The editor offers the same localized names that setValueAt looks up by position, so the
        // chosen entry's index becomes the waypoint type.
        table.getColumnModel().getColumn(7).setCellEditor(new DefaultCellEditor(new JComboBox<String>(TypeNames())));
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Skips the intermediate events of a drag selection and the re-selection done by
                // RefreshTable, so the maps only move once the user's selection is final.
                if (!e.getValueIsAdjusting() && !refreshing)
                {
                    CenterMaps(GetSelectedRows());
                }
            }
        });

        Action switchAction = new SwitchShortNameSiteAction(this, JLocale.International.getString("SwitchShortNameSite"), JCommon.GetImageIcon("/resource/restore.gif"));
        Action deleteAction = new AbstractAction(JLocale.International.getString("DeleteWaypoint"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Does nothing with an empty selection; the question is only asked when at least
                // one row is selected.
                if (table.getSelectedRowCount() > 0 && JOptionPane.showConfirmDialog(Main.frame, JLocale.International.getString("DeleteWaypointQuestion"), JLocale.International.getString("DeleteWaypoint"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    DeleteSelected();
                }
            }
        };
        Action importAction = new AbstractAction(JLocale.International.getString("ImportWaypoint"), JCommon.GetImageIcon("/resource/db_import.gif"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Import();
            }
        };

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(importAction);
        toolbar.add(switchAction);
        toolbar.add(deleteAction);

        JPopupMenu popup = new JPopupMenu();
        popup.add(switchAction);
        popup.add(deleteAction);
        table.setComponentPopupMenu(popup);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // a right click on an unselected row selects it before the popup is used
                int row = table.rowAtPoint(e.getPoint());
                if (e.getButton() == MouseEvent.BUTTON3 && row >= 0 && !table.isRowSelected(row))
                {
                    table.setRowSelectionInterval(row, row);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                // the press (or, on other systems, the release) that opens the popup menu is not passed on: the other one is
                mousePressed(e);
            }
        });
        // Binds the Delete key while the table has the focus to the same action as the toolbar and
        // popup entry, so it also asks for confirmation.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DeleteWaypoint");
        table.getActionMap().put("DeleteWaypoint", deleteAction);

        add(toolbar, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Returns a fresh array of the six localized type names "WPType0" to "WPType5"; the index of a
     * name equals the type number stored in a waypoint.
     */
    static String[] TypeNames()
    {
        String[] names = new String[6];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = JLocale.International.getString("WPType" + i);
        }
        return names;
    }

    /** Reads the waypoints from SavePath/waypoints.xml; none if it is missing or unreadable */
    void Load()
    {
        // ReadXML returns null both for a missing and for an unreadable file; either way the empty
        // list created with the field stays.
        JWayPointList list = Main.ReadXML(JWayPointList.class, "/" + WAYPOINT_FILE);
        if (list == null)
        {
            return;
        }
        WayPointlist = list;
        // A file without any waypoint entries can deserialize to a null list, so it is replaced by
        // an empty one before the model and the loops use it.
        if (WayPointlist.wplist == null)
        {
            WayPointlist.wplist = new ArrayList<JWayPoint>();
        }
        JLogger.log.info("Waypoints loaded: " + WayPointlist.wplist.size());
    }

    /** Writes the waypoints to SavePath/waypoints.xml */
    void Save()
    {
        Main.WriteXML(WayPointlist, "/" + WAYPOINT_FILE);
    }

    /** Adds a waypoint (map right-click, the editor's site buttons) */
    public void Add(JWayPoint wp)
    {
        // The new waypoint goes to the end of the list; Changed then saves the file and refreshes
        // the table and map views.
        WayPointlist.wplist.add(wp);
        Changed();
    }

    /** Imports the waypoints of a SeeYou .cup file the user picks */
    public void Import()
    {
        Main.filechooser.setDialogTitle(JLocale.International.getString("ImportWaypoint"));
        Main.filechooser.resetChoosableFileFilters();
        Main.filechooser.setAcceptAllFileFilterUsed(false);
        Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[]
        {
            ".cup"
        }));
        Main.filechooser.setMultiSelectionEnabled(false);
        // Cancelling the dialog or confirming without a file imports nothing and shows no message.
        if (Main.filechooser.showOpenDialog(Main.frame) == JFileChooser.APPROVE_OPTION && Main.filechooser.getSelectedFile() != null)
        {
            int n = ImportFile(Main.filechooser.getSelectedFile().getAbsolutePath());
            JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("WaypointsImported") + " " + n, JLocale.International.getString("ImportWaypoint"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Adds the waypoints of a .cup file that are not in the table yet; returns how many were added */
    int ImportFile(String filename)
    {
        int added = 0;
        // ReadCupFile returns an empty list if the file can't be read, in which case nothing is
        // added but the table is still saved and refreshed.
        for (JWayPoint wp : ReadCupFile(filename))
        {
            boolean known = false;
            for (JWayPoint old : WayPointlist.wplist)
            {
                // A waypoint counts as already known only when the name and both coordinates are
                // exactly equal, so the same point with a rounded coordinate is added again.
                if (old.name.equals(wp.name) && old.latitude == wp.latitude && old.longitude == wp.longitude)
                {
                    known = true;
                    break;
                }
            }
            if (!known)
            {
                // Points added earlier in this same loop are also checked, so a duplicate line
                // inside one file is added only once.
                WayPointlist.wplist.add(wp);
                added++;
            }
        }
        JLogger.log.info("Waypoints imported from " + filename + ": " + added);
        Changed();
        return added;
    }

    /** Swaps the short name and the site of the selected waypoints */
    public void SwitchShortNameSite()
    {
        // The selected indices are model indices, so the swap hits the right waypoints even when
        // the table is sorted.
        for (int row : GetSelectedRows())
        {
            JWayPoint wp = WayPointlist.wplist.get(row);
            String name = wp.name;
            wp.name = wp.site;
            wp.site = name;
        }
        Changed();
    }

    /** Deletes the selected waypoints */
    void DeleteSelected()
    {
        List<Integer> rows = GetSelectedRows();
        // Removes from the highest index down: with rows [2, 5], removing 5 first keeps index 2
        // valid, whereas removing 2 first would shift the old row 5 to 4.
        for (int i = rows.size() - 1; i >= 0; i--)
        {
            // The cast to int selects remove(int index); remove(Integer) would look for an equal
            // element instead.
            WayPointlist.wplist.remove((int) rows.get(i));
        }
        // Cleared so that RefreshTable does not try to restore rows that no longer exist or now
        // hold other waypoints.
        table.clearSelection();
        Changed();
    }

    /** Saves, shows and draws the changed waypoints */
    private void Changed()
    {
        Save();
        RefreshTable();
        // Only the map and diagram views are redrawn, since waypoints change nothing in the flight
        // list or editor.
        Main.Redraw(false, true, false, false, false);
    }

    /** Shows the current waypoints, keeping the selection */
    public void RefreshTable()
    {
        // Read before fireTableDataChanged because that event clears the table's selection.
        List<Integer> rows = GetSelectedRows();
        refreshing = true;
        try
        {
            model.fireTableDataChanged();
            for (int row : rows)
            {
                // Rows beyond the new end, for example after deletions, are dropped instead of
                // being selected.
                if (row < model.getRowCount())
                {
                    // The saved rows are model indices; they are turned back into the current
                    // sorted view positions before being selected.
                    int view = table.convertRowIndexToView(row);
                    table.addRowSelectionInterval(view, view);
                }
            }
        }
        finally
        {
            // Reset in finally so a failure while reselecting cannot leave map centering switched
            // off for good.
            refreshing = false;
        }
    }

    /** The selected waypoints' indices in WayPointlist.wplist, ascending */
    List<Integer> GetSelectedRows()
    {
        List<Integer> rows = new ArrayList<Integer>();
        for (int view : table.getSelectedRows())
        {
            rows.add(table.convertRowIndexToModel(view));
        }
        // Sorted ascending because the view order depends on the row sorter; DeleteSelected relies
        // on this order.
        java.util.Collections.sort(rows);
        return rows;
    }

    /** Centres every map view on the given waypoints */
    void CenterMaps(List<Integer> rows)
    {
        // An empty selection or a call before the docking control exists leaves the maps as they
        // are.
        if (rows.isEmpty() || Main.control == null)
        {
            return;
        }
        try
        {
            for (int i = 0; i < Main.control.getCDockableCount(); i++)
            {
                if (Main.control.getCDockable(i) instanceof JView)
                {
                    JView view = (JView) Main.control.getCDockable(i);
                    // Only views in map mode whose panel is a map panel get the indices; diagram
                    // views are skipped.
                    if (view.viewmode == JView.MODE_MAP && view.panel instanceof JMapPanel)
                    {
                        ((JMapPanel) view.panel).CalcMapPositionFromWayPoints(rows);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An exception in one view ends the loop for the remaining views; it is logged and not
            // passed to the selection listener.
            JLogger.log.error("### Exception in JWaypointsTable.CenterMaps: " + ex);
        }
    }

    /** The nearest waypoint of the type within maxdistance km of the position, or null */
    public JWayPoint FindNearest(double latitude, double longitude, int type, double maxdistance)
    {
        JWayPoint nearest = null;
        // Starts at maxdistance, so a point farther away than that is never taken and null comes
        // back when none is close enough.
        double best = maxdistance;
        GeoPosition pos = new GeoPosition(latitude, longitude);
        for (JWayPoint wp : WayPointlist.wplist)
        {
            if (wp.type == type)
            {
                // The distance is compared in whatever unit JAirspace.CalcDistance returns, which
                // maxdistance has to match.
                double d = JAirspace.CalcDistance(pos, new GeoPosition(wp.latitude, wp.longitude));
                // Uses <=, so of two points at the same distance the later one in the list wins.
                if (d <= best)
                {
                    best = d;
                    nearest = wp;
                }
            }
        }
        return nearest;
    }

    /**
     * The thermal hotspots: the waypoints of the SeeYou files in SavePath whose name contains "hotspot" (*hotspot*.cup).
     * Only points whose name begins with the class letter A-H and the side N, W, S or E are kept. Empty when there is none.
     */
    public static JWayPointList ReadThermalHotspots()
    {
        JWayPointList hotspots = new JWayPointList();
        // listFiles returns null when SavePath is not a readable directory, which gives the empty
        // list.
        File[] files = new File(Main.SavePath).listFiles();
        if (files == null)
        {
            return hotspots;
        }
        // Sorted so that the hotspots of several files always come in the same order of file
        // names.
        Arrays.sort(files);
        for (File f : files)
        {
            // Lower-cased so "Hotspots.CUP" is found as well as "hotspots.cup".
            String filename = f.getName().toLowerCase();
            if (!f.isFile() || !filename.endsWith(".cup") || !filename.contains("hotspot"))
            {
                continue;
            }
            for (JWayPoint wp : ReadCupFile(f.getAbsolutePath()))
            {
                // the class and side may be in the long name or in the code
                String name = IsHotspotName(wp.site) ? wp.site : wp.name;
                if (IsHotspotName(name))
                {
                    // The part with class and side becomes the short name that the rest of the
                    // program shows, whether it came from the site or the code.
                    wp.name = name;
                    wp.type = JWayPoint.Type_Thermal;
                    hotspots.wplist.add(wp);
                }
                else
                {
                    JLogger.log.warn("Thermal hotspot without class and side skipped: " + wp.site);
                }
            }
        }
        JLogger.log.info("Thermal hotspots loaded: " + hotspots.wplist.size());
        return hotspots;
    }

    private static boolean IsHotspotName(String name)
    {
        // Checks only the first two characters: "CS Ridge" passes with class C and side S, while
        // "Ridge" fails because 'R' is past 'H'; null and names shorter than two characters fail.
        return name != null && name.length() >= 2 && name.charAt(0) >= 'A' && name.charAt(0) <= 'H' && "NWSE".indexOf(name.charAt(1)) >= 0;
    }

    /**
     * Reads the waypoints of a SeeYou .cup file. name gets the code (the long name if there is none), site the long name,
     * description the cup description (the long name if there is none). Bad lines are logged and skipped.
     */
    static List<JWayPoint> ReadCupFile(String filename)
    {
        List<JWayPoint> list = new ArrayList<JWayPoint>();
        String[] lines;
        try
        {
            // Splits on Windows, old Mac and Unix line ends, so files from any system give the
            // same lines.
            lines = JAirspaceArray.ReadText(filename).split("\r\n|\r|\n");
        }
        catch (Exception ex)
        {
            JLogger.log.error("### Exception in JWaypointsTable.ReadCupFile " + filename + ": " + ex);
            return list;
        }
        // column order of the classic format; a header line may give another
        Map<String, Integer> columns = new HashMap<String, Integer>();
        String[] standard =
        {
            "name", "code", "country", "lat", "lon", "elev", "style", "rwdir", "rwlen", "freq", "desc"
        };
        for (int i = 0; i < standard.length; i++)
        {
            // Preset positions for files without a header line; for example the latitude is taken
            // from the fourth field.
            columns.put(standard[i], i);
        }
        boolean first = true;
        for (int n = 0; n < lines.length; n++)
        {
            // Removes a byte order mark, which would otherwise sit in front of the first field and
            // hide a "name" header.
            String line = lines[n].replace("\uFEFF", "").trim();
            if (line.isEmpty())
            {
                continue;
            }
            if (line.startsWith("-----"))
            {
                // Lines from the first dashed separator on are not read as waypoints.
                break; // the tasks follow
            }
            try
            {
                List<String> fields = SplitCupLine(line);
                // Only the first non-empty line can be a header; after it, or after a first data
                // line, a later "name" line is parsed as a waypoint.
                if (first && fields.get(0).equalsIgnoreCase("name"))
                {
                    columns.clear();
                    for (int i = 0; i < fields.size(); i++)
                    {
                        // Header names are trimmed and lower-cased so "Lat" or " lat" map to the
                        // same key that Field looks up.
                        columns.put(fields.get(i).trim().toLowerCase(Locale.ROOT), i);
                    }
                    first = false;
                    continue;
                }
                first = false;
                list.add(ParseCupWaypoint(fields, columns));
            }
            catch (Exception ex)
            {
                // A failing line is reported with its number counted from one and then skipped, so
                // one bad row does not stop the import.
                JLogger.log.warn("Waypoint file " + new File(filename).getName() + " line " + (n + 1) + " skipped (" + ex.getMessage() + "): " + line);
            }
        }
        return list;
    }

    private static String Field(List<String> fields, Map<String, Integer> columns, String column)
    {
        Integer i = columns.get(column);
        // A missing column or a short row gives an empty string, which the callers treat as an
        // absent value.
        if (i == null || i >= fields.size())
        {
            return "";
        }
        return fields.get(i).trim();
    }

    private static JWayPoint ParseCupWaypoint(List<String> fields, Map<String, Integer> columns) throws Exception
    {
        String longname = Field(fields, columns, "name");
        String code = Field(fields, columns, "code");
        String desc = Field(fields, columns, "desc");

        // Upper-cased so that lower-case hemisphere letters match the pattern too.
        Matcher lat = CUP_LATITUDE.matcher(Field(fields, columns, "lat").toUpperCase(Locale.ROOT));
        Matcher lon = CUP_LONGITUDE.matcher(Field(fields, columns, "lon").toUpperCase(Locale.ROOT));
        if (!lat.matches() || !lon.matches())
        {
            throw new Exception("bad coordinate");
        }
        double latmin = Double.parseDouble(lat.group(2));
        double lonmin = Double.parseDouble(lon.group(2));
        // Degrees plus minutes over sixty: "4730.500N" gives 47 + 30.5 / 60 = 47.508333, and
        // "01015.000E" gives 10 + 15 / 60 = 10.25.
        double latitude = Integer.parseInt(lat.group(1)) + latmin / 60.0;
        double longitude = Integer.parseInt(lon.group(1)) + lonmin / 60.0;
        // Rejects minutes of sixty or more and totals beyond the poles or the date line, such as
        // "9130.000N"; the check comes before the sign so it works on the unsigned value.
        if (latmin >= 60 || lonmin >= 60 || latitude > 90 || longitude > 180)
        {
            throw new Exception("bad coordinate");
        }
        if (lat.group(3).equals("S"))
        {
            latitude = -latitude;
        }
        if (lon.group(3).equals("W"))
        {
            longitude = -longitude;
        }

        double height = 0;
        String elev = Field(fields, columns, "elev").toUpperCase(Locale.ROOT);
        if (!elev.isEmpty())
        {
            Matcher m = CUP_ELEVATION.matcher(elev);
            if (!m.matches())
            {
                throw new Exception("bad elevation");
            }
            height = Double.parseDouble(m.group(1));
            if ("FT".equals(m.group(2)))
            {
                // Feet to metres: "1200FT" gives 1200 × 0.3048 = 365.76.
                height = height * 0.3048;
            }
        }

        int style = 0;
        try
        {
            // A missing or non-numeric style becomes 0, and so an unknown type instead of a
            // skipped line.
            style = Integer.parseInt(Field(fields, columns, "style"));
        }
        catch (NumberFormatException ex)
        {
            style = 0;
        }
        int type;
        switch (style)
        {
            case 0:
                type = JWayPoint.Type_Unknown;
                break;
            case 1:
                type = JWayPoint.Type_Waypoint;
                break;
            case 20: // paragliding take off
                type = JWayPoint.Type_Start;
                break;
            case 21: // paragliding landing zone
            case 3: // outlanding
                type = JWayPoint.Type_Landing;
                break;
            default:
                type = JWayPoint.Type_Other;
        }
        // A line needs at least a code or a long name; checked after the coordinates, so a line
        // lacking both is reported as a bad coordinate if those are bad too.
        if (longname.isEmpty() && code.isEmpty())
        {
            throw new Exception("no name");
        }
        // The code is preferred as short name: a line with long name "Hill" and code "HIL" gives
        // name "HIL", site "Hill" and, with no description, description "Hill".
        String name = code.isEmpty() ? longname : code;
        return new JWayPoint(longitude, latitude, height, name, longname, desc.isEmpty() ? longname : desc, type, Field(fields, columns, "country"));
    }

    /** Splits a .cup line at the commas outside of quotes; "" inside quotes is a quote */
    static List<String> SplitCupLine(String line) throws Exception
    {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // A quote opens quoted text anywhere in a field and the text outside quotes is kept, so
        // `"Alp, ""Top""",ALP` gives the two fields `Alp, "Top"` and `ALP`.
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                if (c == '"')
                {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"')
                    {
                        field.append('"');
                        // Skips the second quote of a doubled pair so it is not read as the
                        // closing quote.
                        i++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    field.append(c);
                }
            }
            else if (c == '"')
            {
                quoted = true;
            }
            else if (c == ',')
            {
                fields.add(field.toString());
                field.setLength(0);
            }
            else
            {
                field.append(c);
            }
        }
        if (quoted)
        {
            throw new Exception("unterminated quote");
        }
        // The last field is always added, so "a," gives ["a", ""] and an empty line gives one
        // empty field.
        fields.add(field.toString());
        return fields;
    }

    class SwitchShortNameSiteAction extends AbstractAction
    {

        /**
         * Holds the table passed in; actionPerformed acts on Main.WayPointTable.
         */
        final JWaypointsTable waypointsTable;

        SwitchShortNameSiteAction(JWaypointsTable table, String name, Icon icon)
        {
            super(name, icon);
            waypointsTable = table;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Main.WayPointTable.SwitchShortNameSite();
        }
    }

    /** The table's view of WayPointlist.wplist; every cell is editable */
    class WaypointTableModel extends AbstractTableModel
    {
        /**
         * Resource keys of the column titles; their order fixes the column numbers used in
         * getValueAt, setValueAt and the type editor in column seven.
         */
        final String[] keys =
        {
            "WPShortName", "WPSite", "WPDescription", "Country.text", "WPLatitude", "WPLongitude", "WPHeight", "WPType"
        };

        @Override
        public int getRowCount()
        {
            return WayPointlist.wplist.size();
        }

        @Override
        public int getColumnCount()
        {
            return keys.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return JLocale.International.getString(keys[column]);
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            // Columns four to six report Double so the table uses a number editor and setValueAt
            // receives a Number it can cast.
            return (column >= 4 && column <= 6) ? Double.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            JWayPoint wp = WayPointlist.wplist.get(row);
            switch (column)
            {
                case 0:
                    return wp.name;
                case 1:
                    return wp.site;
                case 2:
                    return wp.description;
                case 3:
                    return wp.country;
                case 4:
                    return wp.latitude;
                case 5:
                    return wp.longitude;
                case 6:
                    return wp.height;
                default:
                    // Types 0 to 5 show their localized name; any other number is shown as digits
                    // so the cell is never empty.
                    return (wp.type >= 0 && wp.type <= 5) ? TypeNames()[wp.type] : String.valueOf(wp.type);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column)
        {
            // A null from the editor leaves the waypoint unchanged and nothing is saved.
            if (value == null)
            {
                return;
            }
            JWayPoint wp = WayPointlist.wplist.get(row);
            switch (column)
            {
                case 0:
                    wp.name = value.toString();
                    break;
                case 1:
                    wp.site = value.toString();
                    break;
                case 2:
                    wp.description = value.toString();
                    break;
                case 3:
                    wp.country = value.toString();
                    break;
                case 4:
                    double lat = ((Number) value).doubleValue();
                    // A latitude beyond ±90 is ignored without a message and the cell keeps its
                    // old value; longitudes beyond ±180 are handled the same way.
                    if (Math.abs(lat) > 90)
                    {
                        return;
                    }
                    wp.latitude = lat;
                    break;
                case 5:
                    double lon = ((Number) value).doubleValue();
                    if (Math.abs(lon) > 180)
                    {
                        return;
                    }
                    wp.longitude = lon;
                    break;
                case 6:
                    wp.height = ((Number) value).doubleValue();
                    break;
                default:
                    // Looks the chosen text up among the current localized names; text that
                    // matches none of them leaves the type unchanged.
                    int type = Arrays.asList(TypeNames()).indexOf(value.toString());
                    if (type < 0)
                    {
                        return;
                    }
                    wp.type = type;
            }
            // Every accepted cell edit writes the whole file at once, then updates only that row
            // and the map views.
            Save();
            fireTableRowsUpdated(row, row);
            Main.Redraw(false, true, false, false, false);
        }
    }
}
