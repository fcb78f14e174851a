/*
 * Builds a docking CControl on a new JFrame, adds a map view and a height view made from it, saves
 * the window layout to a file under a temporary SavePath, changes and closes a view, and loads the
 * layout back. The tests then check that both views return with the settings they had when saved.
 * Main.control and Main.SavePath are statics replaced here, so @After restores the values taken
 * when the test object was built.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bibliothek.gui.dock.common.CControl;

/*
 * A view's settings go through a window layout file (Main.SaveWindowLayoutSettings / LoadWindowLayoutSettings).
 *
 */
public class JViewLayoutTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CControl oldcontrol = Main.control;
    String oldsavepath = Main.SavePath;

    @After
    public void Reset()
    {
        Main.control = oldcontrol;
        Main.SavePath = oldsavepath;
    }

    /**
     * Keeps only the dockables of Main.control that are JViews, in the control's order.
     */
    static List<JView> Views()
    {
        List<JView> views = new ArrayList<JView>();
        for (int i = 0; i < Main.control.getCDockableCount(); i++)
        {
            if (Main.control.getCDockable(i) instanceof JView)
            {
                views.add((JView) Main.control.getCDockable(i));
            }
        }
        return (views);
    }

    @Test
    public void LayoutRestoresViewsWithTheirSettings() throws Exception
    {
        Main.SavePath = tmp.getRoot().getPath().replace("\\", "/");
        final String file = Main.SavePath + "/layout2.xml";
        JTileServer.CreateTileServerLists();
        // The docking work runs on the event dispatch thread; invokeAndWait returns only after the
        // layout has been loaded back, so the checks below see the final state.
        SwingUtilities.invokeAndWait(() ->
        {
            JFrame frame = new JFrame();
            Main.control = new CControl(frame);
            // Registering the factory under the id JView lets loading the layout recreate views of
            // that kind.
            Main.control.addMultipleDockableFactory("JView", Main.multidockablefactory);
            frame.add(Main.control.getContentArea());
            Main.AddView(0, bibliothek.gui.dock.common.CLocation.base().normal(), true, null);
            JView map = Views().get(0);
            map.view_flightlevel = 100;
            map.view_wpthermal = true;
            map.view_trackcolortype = 2;
            map.view_minimap = false;
            map.ReDraw();
            Main.AddView(JView.MODE_HEIGHT, bibliothek.gui.dock.common.CLocation.base().normalSouth(0.5), true, map);
            Main.SaveWindowLayoutSettings(file);
            // change and close views, then restore the layout
            map.view_flightlevel = 300;
            Main.control.removeDockable(Views().get(1));
            // Loading brings back the height view that was just removed, giving two views again.
            Main.LoadWindowLayoutSettings(file);
        });
        assertTrue(new File(file).exists());
        List<JView> views = Views();
        assertEquals(2, views.size());
        // The views may return in either order, so they are told apart by viewmode.
        JView map = views.get(0).viewmode == JView.MODE_MAP ? views.get(0) : views.get(1);
        JView height = views.get(0) == map ? views.get(1) : views.get(0);
        assertEquals(JView.MODE_MAP, map.viewmode);   // mode 0 is the map
        assertTrue(map.panel instanceof JMapPanel);
        assertEquals(100, map.view_flightlevel);
        // The map panel holds 100 as well, so the loaded setting reached the JMapPanel too.
        assertEquals(100, ((JMapPanel) map.panel).view_flightlevel);
        assertTrue(map.view_wpthermal);
        assertEquals(2, map.view_trackcolortype);
        assertFalse(map.view_minimap);
        // the second view was a copy of the map's settings, in height mode, with its own minimap option
        assertEquals(JView.MODE_HEIGHT, height.viewmode);
        assertEquals(100, height.view_flightlevel);
        assertTrue(height.view_minimap);
    }
}
