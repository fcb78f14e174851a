package zenvefen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.jdesktop.swingx.mapviewer.JCustomTileFactory;

import zenvefen.srtm.JSRTM;

/*
 * One map tile server: a base map (Main.tileServerList) or an overlay (Main.OverlayTileServerList).
 * Its tiles are cached in Main.SavePath/DirectoryName.
 *
 */
public class JTileServer
{
    public String Description;
    public String baseURL;          // tile URL template ({z}, {x}, {y}, {-y}, {q}), for a local server the path below DirectoryName
    public String DirectoryName;    // tile cache folder below Main.SavePath
    public JCheckBoxMenuItem cbutton;   // menu item: the chosen base map, or the overlay switched on
    boolean local;
    boolean overlay;
    private JCustomTileFactory factory = null;
    /** index in Main.tileServerList of the base map of all map views */
    public static int selected = 1;

    public JTileServer(String description, String baseURL, String directoryname, boolean overlay, boolean local)
    {
        this.Description = description;
        this.baseURL = baseURL;
        this.DirectoryName = directoryname;
        this.overlay = overlay;
        this.local = local;
        this.cbutton = new JCheckBoxMenuItem(description);
    }

    public synchronized JCustomTileFactory GetFactory()
    {
        if (factory == null)
        {
            factory = new JCustomTileFactory(DirectoryName, baseURL, DirectoryName, local, overlay);
        }
        return (factory);
    }

    /*
     * Fills Main.tileServerList (0: world map of the mini maps, 1: default OpenStreetMap, OpenTopoMap, Bing)
     * and Main.OverlayTileServerList (0: SRTM relief from SavePath, 1 and 2: kk7 thermal maps, 3: OpenAIP).
     *
     */
    public static void CreateTileServerLists()
    {
        Main.tileServerList.clear();
        Main.OverlayTileServerList.clear();
        Main.tileServerList.add(new JTileServer(JLocale.International.getString("TileServerWorld"), "https://tile.openstreetmap.org/{z}/{x}/{y}.png", "tiles_world", false, false));
        Main.tileServerList.add(new JTileServer(JLocale.International.getString("TileServerOSM"), "https://tile.openstreetmap.org/{z}/{x}/{y}.png", "tiles_osm", false, false));
        Main.tileServerList.add(new JTileServer(JLocale.International.getString("TileServerOpenTopoMap"), "https://a.tile.opentopomap.org/{z}/{x}/{y}.png", "tiles_opentopomap", false, false));
        Main.tileServerList.add(new JTileServer(JLocale.International.getString("TileServerBing"), "https://ecn.t0.tiles.virtualearth.net/tiles/a{q}.jpeg?g=1", "tiles_bing", false, false));
        Main.OverlayTileServerList.add(new JTileServer(JLocale.International.getString("OverlaySRTM"), "{z}/{x}/{y}.png", JSRTM.TILE_DIRECTORY, true, true));
        Main.OverlayTileServerList.add(new JTileServer(JLocale.International.getString("OverlayThermals"), "https://thermal.kk7.ch/tiles/thermals_all_all/{z}/{x}/{-y}.png?src=zenvefen", "tiles_kk7thermals", true, false));
        Main.OverlayTileServerList.add(new JTileServer(JLocale.International.getString("OverlaySkyways"), "https://thermal.kk7.ch/tiles/skyways_all_all/{z}/{x}/{-y}.png?src=zenvefen", "tiles_kk7skyways", true, false));
        Main.OverlayTileServerList.add(new JTileServer(JLocale.International.getString("OverlayOpenAIP"), "https://api.tiles.openaip.net/api/data/openaip/{z}/{x}/{y}.png", "tiles_openaip", true, false));
        if (selected < 1 || selected >= Main.tileServerList.size())
        {
            selected = 1;
        }
    }

    /*
     * The menu with the base maps (one chosen) and the overlays (switched on and off).
     *
     */
    public static JMenu CreateMenu()
    {
        JMenu menu = new JMenu(JLocale.International.getString("TileServer"));
        ButtonGroup group = new ButtonGroup();
        for (int i = 1; i < Main.tileServerList.size(); i++)
        {
            final int nr = i;
            JCheckBoxMenuItem item = Main.tileServerList.get(i).cbutton;
            item.setSelected(i == selected);
            group.add(item);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    selected = nr;
                    JLogger.log.info("Base map: " + Main.tileServerList.get(nr).Description);
                    Main.Redraw(false, true, false, false, false);
                }
            });
            menu.add(item);
        }
        menu.addSeparator();
        for (int i = 0; i < Main.OverlayTileServerList.size(); i++)
        {
            JCheckBoxMenuItem item = Main.OverlayTileServerList.get(i).cbutton;
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Main.Redraw(false, true, false, false, false);
                }
            });
            menu.add(item);
        }
        return (menu);
    }
}
