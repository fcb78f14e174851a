/*
 * Hosts one docked window whose content panel is swapped according to viewmode: a map, a photo
 * viewer or a diagram. ReDraw is the central step: it corrects viewmode, reuses or replaces the
 * panel, pushes the view_* options into a map, retitles the window and then syncs the menu. The
 * settings are plain public fields reached by reflection through SettingFields, so GetSettings and
 * SetSettings turn them into name-to-text maps. The menu's check boxes and radio buttons read and
 * write the same fields by name. Menu callbacks write a field and call ReDraw. UpdateMenu runs the
 * stored updaters with updatingmenu set, so writing values back into the widgets does not fire
 * those callbacks again.
 */
package zenvefen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import bibliothek.gui.dock.common.DefaultMultipleCDockable;
import bibliothek.gui.dock.common.action.CButton;
import bibliothek.gui.dock.common.action.CCheckBox;
import bibliothek.gui.dock.common.action.CMenu;
import bibliothek.gui.dock.common.action.CRadioButton;
import bibliothek.gui.dock.common.action.CRadioGroup;

/*
 * A view dockable. It shows one thing, chosen by viewmode:
 * 1 photos, 2 height, 3 distance, 4 vario, 5 map (panel is a JMapPanel), 6 speed, 8 heading.
 * 0 (Main.AddView's default) means the map.
 * viewmode, current_photo_nr and every view_* field are kept with the window layout (JViewLayout).
 *
 */
public class JView extends DefaultMultipleCDockable
{
    /**
     * The mode numbers are the values stored in viewmode and in saved layouts; 7 has no mode, so
     * ModeIndex(7) is -1 and ReDraw turns it into MODE_MAP.
     */
    public static final int MODE_PHOTO = 1;
    public static final int MODE_HEIGHT = 2;
    public static final int MODE_DISTANCE = 3;
    public static final int MODE_VARIO = 4;
    public static final int MODE_MAP = 5;
    public static final int MODE_SPEED = 6;
    public static final int MODE_HEADING = 8;
    /**
     * This is the menu order of the mode radio buttons, and modekeys holds the localisation key at
     * the same index, so both arrays must stay the same length and in step; for example
     * ModeIndex(MODE_SPEED) is 4 and modekeys[4] is "ViewSpeed".
     */
    static final int[] modes =
    {
        MODE_MAP, MODE_HEIGHT, MODE_DISTANCE, MODE_VARIO, MODE_SPEED, MODE_HEADING, MODE_PHOTO
    };
    /**
     * ReDraw uses these keys for the window title and CreateMenu uses them for the button labels.
     */
    static final String[] modekeys =
    {
        "Map", "ViewHeight", "ViewDistance", "ViewVario", "ViewSpeed", "ViewHeading", "ViewPhoto"
    };
    /**
     * These are the choices for view_flightlevel, shown as "FL0" to "FL500"; the default 200 is
     * one of them, and a loaded value outside this list leaves every level button unselected.
     */
    static final int[] flightlevels =
    {
        0, 50, 100, 150, 200, 300, 500
    };

    /**
     * 0 is not in modes, so the first ReDraw of a new view maps it to MODE_MAP.
     */
    public int viewmode = 0;
    public int current_photo_nr = 1;    // photo shown in the photo view, 1 = first
    public JPanel panel;
    // view options, read by the map (JMapPanel's fields of the same names)
    public boolean view_minimap = true;
    public boolean view_zoomtocutflight = true;    // zoom the map to the selected flights when they change
    public boolean view_airspace = true;           // JMapPanel.ShowAirspace
    public boolean view_showruler = true;
    public boolean view_showolc = true;
    public boolean view_showtask = true;
    public boolean view_antialias = true;
    public boolean view_airspace_ctr = true;
    public boolean view_airspace_c = true;
    public boolean view_airspace_d = true;
    public boolean view_airspace_danger = true;
    public boolean view_airspace_restricted = true;
    public boolean view_airspace_tmz = true;
    public boolean view_airspace_wave = true;
    public boolean view_airspace_other = true;
    public boolean view_airspace_label = true;
    public boolean view_reducelogpoints = false;
    public boolean view_wpother = false;
    public boolean view_wplanding = false;
    public boolean view_wplaunch = false;
    public boolean view_wpwaypoint = false;
    public boolean view_wpthermal = false;
    public int view_trackcolortype = 0;    // 0 vario, 1 height, 2 speed, 3 distance
    public int view_trackcolor = 0;        // palette
    public int view_flightlevel = 200;

    /**
     * Set when the map should be zoomed to the selected flights; ApplyMapSettings reads it and
     * clears it on every map redraw.
     */
    boolean maprepositioning = true;
    /**
     * Holds the flights selected at the last map redraw; it is null at first, so the first map
     * redraw always counts as a new selection.
     */
    private List<JFlight> lastselection = null;
    /**
     * True while UpdateMenu pushes field values into the widgets, so the widgets' changed()
     * callbacks do nothing during that time.
     */
    private boolean updatingmenu = false;
    /**
     * One updater per menu widget, each copying its field's current value into the widget;
     * CreateMenu fills the list and UpdateMenu runs it.
     */
    private final List<Runnable> menuupdaters = new ArrayList<Runnable>();

    /**
     * The view starts with an empty placeholder panel and the title "Map"; the real panel appears
     * only with the first ReDraw, which JViewFactory.read calls after SetSettings.
     */
    public JView(JViewFactory factory)
    {
        super(factory);
        setCloseable(true);
        setRemoveOnClose(true);
        setTitleText(JLocale.International.getString("Map"));
        getContentPane().setLayout(new BorderLayout());
        panel = new JPanel();
        getContentPane().add(panel, BorderLayout.CENTER);
        // CreateMenu registers the updaters but does not run them, so the widgets reflect the
        // fields only once ReDraw or SetSettings calls UpdateMenu.
        CreateMenu();
    }

    /*
     * Rebuilds the view: the panel of the viewmode, with the current settings and data.
     *
     */
    public void ReDraw()
    {
        // An unknown mode, such as the 0 default or a bad saved value, falls back to the map; this
        // also keeps modekeys[ModeIndex(viewmode)] below in range.
        if (ModeIndex(viewmode) < 0)
        {
            viewmode = MODE_MAP;
        }
        try
        {
            if (viewmode == MODE_MAP)
            {
                JMapPanel map;
                // An existing map panel is reused, so its position and zoom survive redraws; only
                // a switch from another mode builds a new one.
                if (panel instanceof JMapPanel)
                {
                    map = (JMapPanel) panel;
                }
                else
                {
                    map = new JMapPanel();
                    SetPanel(map);
                }
                // The options are copied on every redraw because the menu changes only this view's
                // fields, not the map's.
                ApplyMapSettings(map);
                map.repaint();
            }
            else if (viewmode == MODE_PHOTO)
            {
                if (!(panel instanceof JPhotoView))
                {
                    SetPanel(new JPhotoView(this));
                }
                // The photo number is clamped to the photo count: with 3 photos a saved 7 becomes
                // 3, and with no photos it is left as it is.
                int count = JPhotoView.NumberOfPhotos();
                if (count > 0)
                {
                    current_photo_nr = Math.max(1, Math.min(count, current_photo_nr));
                }
                panel.repaint();
            }
            else
            {
                // A diagram is rebuilt when the panel is not a diagram or shows another mode, so
                // switching from height to vario replaces it; otherwise the same diagram is only
                // updated.
                if (!(panel instanceof JDiagram) || ((JDiagram) panel).viewmode != viewmode)
                {
                    SetPanel(new JDiagram(viewmode));
                }
                ((JDiagram) panel).Update();
            }
        }
        catch (Exception e)
        {
            // Any failure while building or updating the panel is logged, and the title and menu
            // are still refreshed below.
            JLogger.log.error("### JView.ReDraw mode " + viewmode + ": " + e, e);
        }
        setTitleText(JLocale.International.getString(modekeys[ModeIndex(viewmode)]));
        // UpdateMenu marks the radio button of the possibly corrected viewmode and shows the
        // current option values.
        UpdateMenu();
    }

    /** The next ReDraw zooms the map to the selected flights again (when view_zoomtocutflight) */
    public void SetMapRepositioning()
    {
        // ApplyMapSettings reads the flag on the next map redraw and then clears it.
        maprepositioning = true;
    }

    /** Shows the photo dir (+1 next, -1 previous) steps on, within the selected flight's photos */
    public void StepPhoto(int dir)
    {
        // With no photos nothing happens; otherwise the step stops at the ends, so with 5 photos a
        // step of +1 from 5 stays at 5 and -1 from 1 stays at 1.
        int count = JPhotoView.NumberOfPhotos();
        if (count > 0)
        {
            current_photo_nr = Math.max(1, Math.min(count, current_photo_nr + dir));
            ReDraw();
        }
    }

    /** After JFlightlist.selected_logpoint changed: the diagrams move their marker, the maps draw the fix */
    static void ShowSelectedLogpoint()
    {
        // With no docking control yet there are no views to update.
        if (Main.control == null)
        {
            return;
        }
        // Every docked JView is visited: diagrams move their marker, map panels are repainted, and
        // photo views are left alone.
        for (int i = 0; i < Main.control.getCDockableCount(); i++)
        {
            if (Main.control.getCDockable(i) instanceof JView)
            {
                JPanel p = ((JView) Main.control.getCDockable(i)).panel;
                if (p instanceof JDiagram)
                {
                    ((JDiagram) p).ShowSelectedLogpoint();
                }
                else if (p instanceof JMapPanel)
                {
                    p.repaint();
                }
            }
        }
    }

    /*
     * Copies this view's settings into target: every view_* option except view_minimap and
     * view_zoomtocutflight (the caller sets those for the target).
     *
     */
    public void CopySettings(JView target)
    {
        // This goes through the same text map as saved layouts, so only the setting fields are
        // copied; the target is not redrawn here, and SetSettings only refreshes its menu.
        Map<String, String> settings = GetSettings();
        // The target keeps its own mode and photo number, so only display options carry over.
        settings.remove("viewmode");
        settings.remove("current_photo_nr");
        settings.remove("view_minimap");
        settings.remove("view_zoomtocutflight");
        target.SetSettings(settings);
    }

    /** viewmode, current_photo_nr and every view_* field by name, as text */
    public Map<String, String> GetSettings()
    {
        // The LinkedHashMap keeps the field order of SettingFields, which is also the order in
        // which JViewLayout writes the settings.
        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (Field field : SettingFields())
        {
            try
            {
                // Booleans become "true" or "false" and ints their decimal text, the forms that
                // SetSettings parses back.
                settings.put(field.getName(), String.valueOf(field.get(this)));
            }
            catch (Exception e)
            {
                JLogger.log.error("### JView.GetSettings " + field.getName() + ": " + e);
            }
        }
        return (settings);
    }

    /** Sets the settings found in the map; unknown names and bad values are ignored */
    public void SetSettings(Map<String, String> settings)
    {
        // Only names that match a setting field are looked up, so extra keys in the map are
        // skipped without a message.
        for (Field field : SettingFields())
        {
            String value = settings.get(field.getName());
            if (value == null)
            {
                continue;
            }
            try
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // text sets the field to false; int text that does not parse throws, is logged,
                // and leaves the field unchanged.
                if (field.getType() == boolean.class)
                {
                    field.setBoolean(this, Boolean.parseBoolean(value.trim()));
                }
                else
                {
                    field.setInt(this, Integer.parseInt(value.trim()));
                }
            }
            catch (Exception e)
            {
                JLogger.log.warn("View setting " + field.getName() + "=" + value + " ignored: " + e);
            }
        }
        // The fields changed without a ReDraw, so the menu is synced here; the panel still needs a
        // ReDraw to show the new values.
        UpdateMenu();
    }

    /**
     * Collects the instance fields named view_* plus viewmode and current_photo_nr, so a new
     * view_* field is saved, loaded and copied with no further code; the order is that of
     * getDeclaredFields, which Java does not fix.
     */
    static List<Field> SettingFields()
    {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : JView.class.getDeclaredFields())
        {
            String name = field.getName();
            if (!Modifier.isStatic(field.getModifiers()) && (name.startsWith("view_") || name.equals("viewmode") || name.equals("current_photo_nr")))
            {
                fields.add(field);
            }
        }
        return (fields);
    }

    /**
     * A linear search of modes, where -1 means the mode is unknown.
     */
    static int ModeIndex(int mode)
    {
        for (int i = 0; i < modes.length; i++)
        {
            if (modes[i] == mode)
            {
                return (i);
            }
        }
        return (-1);
    }

    /**
     * Swaps the dockable's content, removing the old panel from the content pane.
     */
    private void SetPanel(JPanel newpanel)
    {
        if (panel != null)
        {
            getContentPane().remove(panel);
        }
        panel = newpanel;
        getContentPane().add(panel, BorderLayout.CENTER);
        // Swing does not lay out or repaint a container again after add and remove on its own, so
        // without these calls the new panel may not appear until the window is resized.
        getContentPane().revalidate();
        getContentPane().repaint();
    }

    /**
     * Pushes this view's options into the map panel, picks the tile servers, and decides whether
     * the map zooms to the selected flights.
     */
    private void ApplyMapSettings(JMapPanel map)
    {
        map.ShowAirspace = view_airspace;
        map.view_showruler = view_showruler;
        map.view_showolc = view_showolc;
        map.view_showtask = view_showtask;
        map.view_antialias = view_antialias;
        map.view_airspace_ctr = view_airspace_ctr;
        map.view_airspace_c = view_airspace_c;
        map.view_airspace_d = view_airspace_d;
        map.view_airspace_danger = view_airspace_danger;
        map.view_airspace_restricted = view_airspace_restricted;
        map.view_airspace_tmz = view_airspace_tmz;
        map.view_airspace_wave = view_airspace_wave;
        map.view_airspace_other = view_airspace_other;
        map.view_airspace_label = view_airspace_label;
        map.view_reducelogpoints = view_reducelogpoints;
        map.view_wpother = view_wpother;
        map.view_wplanding = view_wplanding;
        map.view_wplaunch = view_wplaunch;
        map.view_wpwaypoint = view_wpwaypoint;
        map.view_wpthermal = view_wpthermal;
        map.view_trackcolortype = view_trackcolortype;
        map.view_trackcolor = view_trackcolor;
        map.view_flightlevel = view_flightlevel;
        // The main map takes the tile server chosen by JTileServer.selected when that index is
        // within the list; otherwise its tile factory is left unchanged.
        if (JTileServer.selected < Main.tileServerList.size())
        {
            map.SetTileFactory(Main.tileServerList.get(JTileServer.selected));
        }
        // the mini map shows the world map server
        if (map.mapKit.getMiniMap().getTileFactory() != Main.tileServerList.get(0).GetFactory())
        {
            map.mapKit.getMiniMap().setTileFactory(Main.tileServerList.get(0).GetFactory());
            // setTileFactory resets the mini map's zoom; JXMapKit keeps it 4 levels above the main map
            map.mapKit.getMiniMap().setZoom(map.mapKit.getMainMap().getZoom() + 4);
            map.mapKit.getMiniMap().setCenterPosition(map.mapKit.getMainMap().getCenterPosition());
        }
        map.ShowMiniMap(view_minimap);
        // another choice of flights: zoom to them again
        List<JFlight> selection = new ArrayList<JFlight>();
        // Without a flight list the selection is empty.
        if (JFlightlist.flightlist != null)
        {
            for (JFlight flight : JFlightlist.flightlist.list)
            {
                if (flight.IsSelected())
                {
                    selection.add(flight);
                }
            }
        }
        // List equality compares the flights in order, so any change in which flights are selected
        // sets maprepositioning, as does the first redraw while lastselection is null.
        if (!selection.equals(lastselection))
        {
            maprepositioning = true;
            lastselection = selection;
        }
        // With view_zoomtocutflight off, a pending reposition is dropped rather than kept for
        // later, because the flag is cleared below either way.
        if (maprepositioning && view_zoomtocutflight)
        {
            map.SetNew(true);
        }
        maprepositioning = false;
    }

    /////////////////////////////////////////// the view's menu ///////////////////////////////////////////

    private void CreateMenu()
    {
        // Builds the view's menu: mode radio buttons, relative time, photo stepping and the map
        // option submenus. Each widget writes its field and redraws, and registers an updater so
        // that UpdateMenu can show the field's value.
        CMenu menu = new CMenu(JLocale.International.getString("ViewMenu"), null);
        menu.setShowTextOnButtons(true);
        CRadioGroup modegroup = new CRadioGroup();
        for (int i = 0; i < modes.length; i++)
        {
            final int mode = modes[i];
            CRadioButton item = new CRadioButton(JLocale.International.getString(modekeys[i]), null)
            {
                @Override
                protected void changed()
                {
                    // The viewmode != mode test avoids a second redraw when the mode already shown
                    // is selected again.
                    if (!updatingmenu && isSelected() && viewmode != mode)
                    {
                        viewmode = mode;
                        ReDraw();
                    }
                }
            };
            modegroup.add(item);
            menu.add(item);
            Bind(item, "viewmode", mode);
        }
        menu.addSeparator();
        // Relative time is a static field of JFlightDataContainer, so it is shared by all views;
        // changing it triggers a redraw through Main rather than of this view alone.
        final CCheckBox relativetime = new CCheckBox(JLocale.International.getString("ViewRelativeTime"), null)
        {
            @Override
            protected void changed()
            {
                if (!updatingmenu)
                {
                    JFlightDataContainer.view_relativetime = isSelected();
                    Main.Redraw(false, true, false, false, false);
                }
            }
        };
        menu.add(relativetime);
        // Each view's box is synced from the shared field whenever that view's menu is updated.
        menuupdaters.add(new Runnable()
        {
            @Override
            public void run()
            {
                relativetime.setSelected(JFlightDataContainer.view_relativetime);
            }
        });
        // The photo buttons are in the menu in every mode; with no photos StepPhoto does nothing.
        CButton previous = new CButton(JLocale.International.getString("PhotoPrevious"), null);
        previous.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                StepPhoto(-1);
            }
        });
        menu.add(previous);
        CButton next = new CButton(JLocale.International.getString("PhotoNext"), null);
        next.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                StepPhoto(1);
            }
        });
        menu.add(next);
        menu.addSeparator();

        CMenu mapmenu = new CMenu(JLocale.International.getString("Map"), null);
        AddCheckBox(mapmenu, "ViewMiniMap", "view_minimap");
        AddCheckBox(mapmenu, "ViewZoomToFlight", "view_zoomtocutflight");
        AddCheckBox(mapmenu, "ViewRuler", "view_showruler");
        AddCheckBox(mapmenu, "ViewOLC", "view_showolc");
        AddCheckBox(mapmenu, "ViewTask", "view_showtask");
        AddCheckBox(mapmenu, "ViewAntialias", "view_antialias");
        AddCheckBox(mapmenu, "ViewReduceLogpoints", "view_reducelogpoints");
        CMenu colormenu = new CMenu(JLocale.International.getString("ViewTrackColor"), null);
        // Track colour type and palette are two separate radio groups in one submenu, so one
        // button of each group is selected.
        AddRadioGroup(colormenu, "view_trackcolortype", new String[]
        {
            "ViewVario", "ViewHeight", "ViewSpeed", "ViewDistance"
        }, new int[]
        {
            0, 1, 2, 3
        });
        colormenu.addSeparator();
        AddRadioGroup(colormenu, "view_trackcolor", new String[]
        {
            "ViewPalette1", "ViewPalette2", "ViewPalette3"
        }, new int[]
        {
            0, 1, 2
        });
        mapmenu.add(colormenu);
        CMenu wpmenu = new CMenu(JLocale.International.getString("Waypoints"), null);
        AddCheckBox(wpmenu, "ViewWPLaunch", "view_wplaunch");
        AddCheckBox(wpmenu, "ViewWPLanding", "view_wplanding");
        AddCheckBox(wpmenu, "ViewWPWaypoint", "view_wpwaypoint");
        AddCheckBox(wpmenu, "ViewWPOther", "view_wpother");
        AddCheckBox(wpmenu, "ViewWPThermal", "view_wpthermal");
        mapmenu.add(wpmenu);
        CMenu airspacemenu = new CMenu(JLocale.International.getString("ViewAirspace"), null);
        AddCheckBox(airspacemenu, "ViewAirspace", "view_airspace");
        AddCheckBox(airspacemenu, "ViewAirspaceLabel", "view_airspace_label");
        airspacemenu.addSeparator();
        AddCheckBox(airspacemenu, "ViewAirspaceCTR", "view_airspace_ctr");
        AddCheckBox(airspacemenu, "ViewAirspaceC", "view_airspace_c");
        AddCheckBox(airspacemenu, "ViewAirspaceD", "view_airspace_d");
        AddCheckBox(airspacemenu, "ViewAirspaceDanger", "view_airspace_danger");
        AddCheckBox(airspacemenu, "ViewAirspaceRestricted", "view_airspace_restricted");
        AddCheckBox(airspacemenu, "ViewAirspaceTMZ", "view_airspace_tmz");
        AddCheckBox(airspacemenu, "ViewAirspaceWave", "view_airspace_wave");
        AddCheckBox(airspacemenu, "ViewAirspaceOther", "view_airspace_other");
        airspacemenu.addSeparator();
        // Labels are built from the levels, so 200 gives "FL200"; these are not localisation keys,
        // and AddRadioGroup shows them as they are.
        String[] levelnames = new String[flightlevels.length];
        for (int i = 0; i < flightlevels.length; i++)
        {
            levelnames[i] = "FL" + flightlevels[i];
        }
        AddRadioGroup(airspacemenu, "view_flightlevel", levelnames, flightlevels);
        mapmenu.add(airspacemenu);
        menu.add(mapmenu);
        addAction(menu);
    }

    /** A check box in the menu that switches the boolean field and redraws */
    private void AddCheckBox(CMenu menu, String key, final String fieldname)
    {
        // The field is named as text and reached by reflection, so a misspelt name only logs an
        // error in GetField or SetField, and the box reads as off.
        final CCheckBox item = new CCheckBox(JLocale.International.getString(key), null)
        {
            @Override
            protected void changed()
            {
                if (!updatingmenu)
                {
                    // The boolean is passed as 1 or 0 because SetField takes an int for both field
                    // types.
                    SetField(fieldname, isSelected() ? 1 : 0);
                    ReDraw();
                }
            }
        };
        menu.add(item);
        menuupdaters.add(new Runnable()
        {
            @Override
            public void run()
            {
                item.setSelected(GetField(fieldname) != 0);
            }
        });
    }

    /** Radio buttons that set the int field to one of values and redraw; keys are localisation keys or plain names */
    private void AddRadioGroup(CMenu menu, final String fieldname, String[] keys, int[] values)
    {
        // keys and values are paired by index, so values needs at least as many entries as keys.
        CRadioGroup group = new CRadioGroup();
        for (int i = 0; i < keys.length; i++)
        {
            final int value = values[i];
            // Text without a localisation entry is shown as it stands, for example "FL200".
            String text = JLocale.International.containsKey(keys[i]) ? JLocale.International.getString(keys[i]) : keys[i];
            CRadioButton item = new CRadioButton(text, null)
            {
                @Override
                protected void changed()
                {
                    // isSelected() skips the call for the button being deselected, so a switch
                    // redraws only once, from the newly selected button.
                    if (!updatingmenu && isSelected())
                    {
                        SetField(fieldname, value);
                        ReDraw();
                    }
                }
            };
            group.add(item);
            menu.add(item);
            Bind(item, fieldname, value);
        }
    }

    /**
     * Registers an updater that selects the button exactly when the field holds its value; if the
     * field holds none of a group's values, no button is shown as selected.
     */
    private void Bind(final CRadioButton item, final String fieldname, final int value)
    {
        menuupdaters.add(new Runnable()
        {
            @Override
            public void run()
            {
                item.setSelected(GetField(fieldname) == value);
            }
        });
    }

    /** Shows the current settings in the menu */
    void UpdateMenu()
    {
        // The flag is reset in finally, so an exception in an updater cannot leave every menu
        // callback disabled.
        updatingmenu = true;
        try
        {
            for (Runnable updater : menuupdaters)
            {
                updater.run();
            }
        }
        finally
        {
            updatingmenu = false;
        }
    }

    /** Value of an int or boolean (1/0) setting field */
    int GetField(String fieldname)
    {
        try
        {
            // getDeclaredField finds only fields declared in JView itself, not inherited ones.
            Field field = JView.class.getDeclaredField(fieldname);
            if (field.getType() == boolean.class)
            {
                return (field.getBoolean(this) ? 1 : 0);
            }
            return (field.getInt(this));
        }
        catch (Exception e)
        {
            JLogger.log.error("### JView.GetField " + fieldname + ": " + e);
            // Unknown names and unreadable fields read as 0, which check boxes treat as off.
            return (0);
        }
    }

    void SetField(String fieldname, int value)
    {
        try
        {
            Field field = JView.class.getDeclaredField(fieldname);
            if (field.getType() == boolean.class)
            {
                // Any non-zero value sets a boolean field to true.
                field.setBoolean(this, value != 0);
            }
            else
            {
                field.setInt(this, value);
            }
        }
        catch (Exception e)
        {
            JLogger.log.error("### JView.SetField " + fieldname + ": " + e);
        }
    }
}
