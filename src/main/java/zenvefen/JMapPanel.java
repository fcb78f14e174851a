/*
 * Swing panel that wraps a SwingX JXMapKit and paints everything above the base map through one
 * overlay painter: overlay tile layers, thermal points, waypoints, selected flights with their
 * task and OLC lines, photo markers, airspace shapes, a distance ruler and a colour scale for the
 * track. Painting sets the per-flight scale range in SKAL_MIN and SKAL_MAX. It also rebuilds the
 * screen positions of photos, waypoints and airspace vertices in foto_points, wp_waypoints and
 * airspace_x/airspace_y. The mouse-motion listener reads those lists to show hover boxes and to
 * start a background worker that loads a photo preview, so hover results always follow the last
 * paint. Mouse clicks change the zoom and feed a right-click menu that adds a waypoint or a
 * launch-site position at the clicked spot, and SetNew together with CalcMapPositionFromFlightlist
 * fits the view to the selected flights once, on the next paint.
 */
package zenvefen;

import zenvefen.airspace.JAirspace;
import zenvefen.srtm.JSRTM;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.JCustomTileFactory;
import org.jdesktop.swingx.mapviewer.Tile;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.painter.ShapePainter;

public class JMapPanel extends JPanel {
    /**
     * Lower and upper ends of the track colour scale, in the unit picked by view_trackcolortype.
     * drawRoute sets both right before drawing each selected flight, and drawLogPointlist and
     * DrawTrackRuler read them, so the ruler shows the range of the last flight handled in that
     * paint.
     */
    int SKAL_MIN = 0;
    int SKAL_MAX = 0;
    public JXMapKit mapKit;
    private HashSet<GeoPosition> calculatezoom_pointlist; // List with waypoints for calculating zoom
    boolean isNewMap = false; // new map, zoom to flightlist
    boolean ShowAirspace = true; // Show Airspace
    boolean view_showruler = true; // draw ruler
    boolean view_showolc = true; // draw olc
    boolean view_showtask = true; // draw task
    boolean view_antialias = true; // use antialias
    boolean view_airspace_ctr = true;
    boolean view_airspace_c = true;
    boolean view_airspace_d = true;
    boolean view_airspace_danger = true;
    boolean view_airspace_restricted = true;
    boolean view_airspace_tmz = true;
    boolean view_airspace_wave = true;
    boolean view_airspace_other = true;
    boolean view_airspace_label = true; // draw labels in airspace
    boolean view_reducelogpoints = false;
    boolean view_wpother = false;
    boolean view_wplanding = false;
    boolean view_wplaunch = false;
    boolean view_wpwaypoint = false;
    boolean view_wpthermal = false;
    /**
     * Chooses what colours the track and the scale: 0 vario, 1 height, 2 speed, 3 distance, as the
     * switches in drawRoute, drawLogPointlist and DrawTrackRuler read it; any other value leaves
     * SKAL_MIN/SKAL_MAX and the current drawing colour unchanged.
     */
    int view_trackcolortype = 0;
    /**
     * Row index into hmap and hcol that picks the track palette; only rows 0, 1 and 2 exist.
     */
    int view_trackcolor = 0;
    /**
     * Flight level that drawAirSpace turns into a JAirspace built from "FL" plus this value, to
     * filter which airspaces are drawn.
     */
    int view_flightlevel = 200;

    /**
     * Vertex positions, in world pixels at the current zoom, of each airspace drawn in the last
     * paint, indexed like Main.airspace.list. drawAirSpace recreates both arrays on every paint
     * and leaves null for airspaces it skipped, and the hover listener tests the mouse against the
     * stored vertices.
     */
    int airspace_x[][] = null;
    int airspace_y[][] = null;
    /**
     * Description of the tile server now in use; SetTileFactory compares against it to skip
     * switching to the same server again.
     */
    String current_factory = "";
    JXLabel photoLabel = new JXLabel("Photo");
    /**
     * Photo number the preview label currently belongs to, or -1 when none is shown; the hover
     * listener starts a new load only when the hovered photo differs from this.
     */
    int photoLabel_nr = -1;
    JXLabel hoverLabel = new JXLabel("Airspace");
    ImageIcon icon_foto = JCommon.GetImageIcon("/resource/photos.gif");
    List<JPhotoPunkt> foto_points = new ArrayList<JPhotoPunkt>(); // Save display position of photos
    ImageIcon icon_wp0 = JCommon.GetImageIcon("/resource/unknown.gif");
    ImageIcon icon_wp1 = JCommon.GetImageIcon("/resource/wp1.gif");
    ImageIcon icon_wp2 = JCommon.GetImageIcon("/resource/wp2.gif");
    ImageIcon icon_wp3 = JCommon.GetImageIcon("/resource/wp3.gif");
    ImageIcon icon_wp4 = JCommon.GetImageIcon("/resource/wp4.gif");
    ImageIcon icon_wp5 = JCommon.GetImageIcon("/resource/wpthermal.gif");
    List<JPhotoPunkt> wp_waypoints = new ArrayList<JPhotoPunkt>(); // Save display position of waypoints
    /**
     * Source icon drawn at the top right by the overlay painter; null until SetTileFactory has
     * chosen one.
     */
    ImageIcon icon_map = null;
    ImageIcon icon_bing = JCommon.GetImageIcon("/resource/bing.png");
    ImageIcon icon_osm = JCommon.GetImageIcon("/resource/osm.png");
    ImageIcon icon_opentopo = JCommon.GetImageIcon("/resource/opentopo.png");
    ImageIcon icon_kk7 = JCommon.GetImageIcon("/resource/kk7.png");
    ImageIcon icon_openaip = JCommon.GetImageIcon("/resource/openaip.png");

    Font RulerFont = new Font("Arial", Font.PLAIN, 10); // Ruler Font
    Font hoverLabelFont = new Font("Arial", Font.BOLD, 13); // Font for HoverLabel
    Font OLCFont = new Font("Arial", Font.PLAIN, 18); // Font for OLC Marker
    BasicStroke AirSpaceStroke = new BasicStroke(2); // linewidth for AirSpace-lines
    BasicStroke OLCStroke = new BasicStroke(10); // linewidth for OLC-lines
    BasicStroke TaskStroke = new BasicStroke(5); // linewidth for Task-lines
    BasicStroke LogPointStroke = new BasicStroke(2); // linewidth for Logpoints-lines
    /**
     * Worker that loads the current photo preview. The hover listener creates a new one only when
     * this is null or finished, so at most one preview load started by the listener runs at a
     * time.
     */
    ShowPhotoMouseOverlay ShowPhotoMouseOverlayThread = null;
    JPopupMenu RightClickMenu = new JPopupMenu(JLocale.International.getString("Map")); // Rightklick-Menu
    GeoPosition MouseRightClickPos = new GeoPosition(0.0, 0.0); // GeoPosition of mouse-RightClick

    /** liear interolation of color, with alpha-Channel support */
    public Color linearcolor(Color eins, Color zwei, int trans, double pos) {
        // Each RGB channel moves from eins toward zwei by the fraction pos and is truncated to
        // int, with trans used as the fixed alpha. For eins (0,0,0), zwei (200,100,50) and pos 0.5
        // the result is (100,50,25). pos is expected between 0 and 1, because the Color
        // constructor throws for any channel outside 0..255.
        int r = (int) (eins.getRed() + (zwei.getRed() - eins.getRed()) * pos);
        int g = (int) (eins.getGreen() + (zwei.getGreen() - eins.getGreen()) * pos);
        int b = (int) (eins.getBlue() + (zwei.getBlue() - eins.getBlue()) * pos);
        return (new Color(r, g, b, trans));
    }

    /** return linear interpolation od color without Alpha-Channel support */
    public Color linearcolor(Color eins, Color zwei, double pos) {
        // Same channel interpolation as the four-argument version, but the result is fully opaque;
        // GetPaletteColor uses this one, so the alpha values stored in hcol are dropped.
        int r = (int) (eins.getRed() + (zwei.getRed() - eins.getRed()) * pos);
        int g = (int) (eins.getGreen() + (zwei.getGreen() - eins.getGreen()) * pos);
        int b = (int) (eins.getBlue() + (zwei.getBlue() - eins.getBlue()) * pos);
        return (new Color(r, g, b));
    }
    /**
     * Track palettes: row k of hmap lists ascending stop positions from 0 to 1, and row k of hcol
     * gives the colour at each stop. Both rows must therefore have the same length, which here is
     * 4, 6 and 3 entries.
     */
    final double[][] hmap = {{0, 0.23529411764705882, 0.6078431372549019, 1}, {0, 0.12549019607843137, 0.3764705882352941, 0.6274509803921569, 0.8784313725490196, 1}, {0, 0.5, 1}};
    final Color[][] hcol = {{new Color(0xff, 0xff, 0xff, 0xff), new Color(0xff, 0xff, 0, 0xff), new Color(0xff, 0x00, 0, 0xff), new Color(0x03, 0, 0, 0xff)},
        {new Color(0x00, 0x00, 0x83, 0xff), new Color(0x00, 0x00, 0xff, 0xff), new Color(0x00, 0xff, 0xff, 0xff), new Color(0xff, 0xff, 0x00, 0xff), new Color(0xff, 0x00, 0x00, 0xff), new Color(0x80, 0x00, 0x00, 0xff)},
        {new Color(0x00, 0xff, 0xff, 0xff), new Color(0x00, 0x00, 0xff, 0xff), new Color(0xff, 0x00, 0xff, 0xff)},};

    /** Return Color for an position between 0 and 1 of the palette of the current opened flight */
    public Color GetPaletteColor(double position) {
        // Position is clamped to 0..1 first, and every hmap row ends at 1, so the loop always
        // finds a stop. The black fallback is reached only for a NaN position, which passes both
        // clamps and matches no stop.
        if(position > 1.0) position = 1;
        if(position < 0.0) position = 0;
        // Finds the first stop at or above position and interpolates inside that segment. For
        // palette 2 (stops 0, 0.5, 1) and position 0.75, the segment runs from stop 1 to stop 2
        // with fraction (0.75-0.5)/0.5 = 0.5, giving halfway between (0,0,255) and (255,0,255),
        // which is (127,0,255).
        for(int i = 1; i < hmap[view_trackcolor].length; i++) {
            if(position <= hmap[view_trackcolor][i]) {

                return (linearcolor(hcol[view_trackcolor][i - 1], hcol[view_trackcolor][i], (position - hmap[view_trackcolor][i - 1]) / (hmap[view_trackcolor][i] - hmap[view_trackcolor][i - 1])));
            }
        }
        return (new Color(0, 0, 0));
    }

    /** Loading Photo - for Thread for not blocking the user interface during loading pictures for preview*/
    public class ShowPhotoMouseOverlay extends SwingWorker<ImageIcon, Void> {
        /**
         * Inputs captured when the hover began: the flight, the photo index inside it, the marker
         * position in viewport pixels and the viewport rectangle used to keep the preview on
         * screen.
         */
        private JFlight flug;
        private int number;
        private Point converted_gp_pt;
        private Rectangle rect;

        public ShowPhotoMouseOverlay(JFlight flug, int number, Point converted_gp_pt, Rectangle rect) {
            this.flug = flug;
            this.number = number;
            this.converted_gp_pt = converted_gp_pt;
            this.rect = rect;
        }

        /**
         * Runs off the event thread, so the interface stays responsive while
         * JFlightDataContainer.GetPicture loads the picture; done() reads the result.
         */
        @Override
        protected ImageIcon doInBackground() throws Exception {
            return (JFlightDataContainer.GetPicture(flug, number, true));
        }

        /**
         * done() runs on the event thread, so the Swing labels and views can be changed here.
         * get() rethrows any failure from the load, which the catch block logs, skipping the rest
         * of the update.
         */
        @Override
        protected void done() {
            try {
                ImageIcon bild = get();
                // now scaling the longer side to goalsize
                int goalsize = 120; // Goalsize px
                // maximiere eine seite auf Goalsize un skaliere andere relativ
                int scal_x = 0;
                int scal_y = 0;
                // Scales the longer side to goalsize and the other side in proportion. A 400x300
                // image gives scal_x 120 and scal_y 300*120/400 = 90, and a 300x400 portrait gives
                // 90x120.
                if(bild.getIconWidth() > bild.getIconHeight()) {
                    scal_y = (int) (bild.getIconHeight() * goalsize / (1.0 * bild.getIconWidth()));
                    scal_x = goalsize;
                } else {
                    scal_x = (int) (bild.getIconWidth() * goalsize / (1.0 * bild.getIconHeight()));
                    scal_y = goalsize;
                }
                // SCALE_FAST trades quality for speed on the small preview. The text is cleared so
                // only the image and the rounded grey background remain, and that background is 10
                // px larger than the image on each axis.
                photoLabel.setIcon(new ImageIcon(bild.getImage().getScaledInstance(scal_x, scal_y, java.awt.Image.SCALE_FAST)));
                photoLabel.setText(null);
                photoLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, scal_x + 10, scal_y + 10, 15, 15), new Color(200, 200, 200, 200)));

                // Places the preview up and to the left of the marker with a 15 px gap, then
                // clamps it into the viewport. For a 120x90 image at marker (100,60), posx is -35
                // and posy is -45, and both are clamped to 0.
                int posx = converted_gp_pt.x - scal_x - 15;
                int posy = converted_gp_pt.y - scal_y - 15;
                if(posx < 0) posx = 0;
                if(posx + scal_x + 10 > rect.width) posx = rect.width - scal_x - 10;
                if(posy < 0) posy = 0;
                if(posy + scal_y + 10 > rect.height) posy = rect.height - scal_y - 10;
                photoLabel.setBounds(posx, posy, scal_x + 10, scal_y + 10);
                // move current open view in this flight - allow scrolling in photos
                for(int i = 1; i < Main.control.getCDockableCount(); i++) {
                    if(Main.control.getCDockable(i).getClass().equals(JView.class)) {
                        if(((JView) Main.control.getCDockable(i)).viewmode == JView.MODE_PHOTO) {
                            ((JView) Main.control.getCDockable(i)).current_photo_nr = number + 1;
                            ((JView) Main.control.getCDockable(i)).ReDraw();
                        }
                    }
                }
                // The label is made visible only after its icon, background and bounds are set.
                photoLabel.setVisible(true);
            } catch(Exception e) {
                JLogger.log.error("### Error in ShowPhotoMouseOverlay: " + e);
            }
        }
    }
    /** Update Airspace-Info on Hover over AirSpace */
    MouseMotionListener AirSpaceHover = new MouseMotionListener() {

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
            // hoverset records whether any waypoint or airspace hit should make the shared
            // hoverLabel visible at the end. Later hits overwrite the label's contents, so an
            // airspace vertex under the cursor wins over a waypoint, and among waypoints the last
            // hit wins.
            Boolean hoverset = false;
            JXMapViewer map = mapKit.getMainMap();
            // Viewport origin in world pixels. The stored positions are world pixels, so
            // subtracting rect.x and rect.y makes them comparable with the mouse event point.
            Rectangle rect = map.getViewportBounds();
            Boolean startnewthread = false;
            // begin thread
            if(ShowPhotoMouseOverlayThread == null) {
                startnewthread = true;
            } else if(ShowPhotoMouseOverlayThread.isDone()) {
                startnewthread = true;
            }
            // update photos
            Boolean showphotolabel = false;
            for(int anr = 0; anr < foto_points.size(); anr++) {
                Point converted_gp_pt = new Point(foto_points.get(anr).x - rect.x, foto_points.get(anr).y - rect.y);
                if(startnewthread) // check only if new thread started
                {
                    // Photo hit radius is 8 px. A worker is created only if the hovered photo
                    // differs from the one already shown, and the wait icon is displayed while it
                    // loads.
                    if(converted_gp_pt.distance(e.getPoint()) < 8) {
                        showphotolabel = true;
                        if(foto_points.get(anr).photonr != photoLabel_nr) {
                            photoLabel_nr = foto_points.get(anr).photonr;
                            photoLabel.setIcon(Main.icon_wait);
                            ShowPhotoMouseOverlayThread = new ShowPhotoMouseOverlay(JFlightlist.flightlist.list.get(foto_points.get(anr).flightnr), foto_points.get(anr).photonr, converted_gp_pt, rect);
                            ShowPhotoMouseOverlayThread.execute();
                        }
                    }
                }
            }
            if(!showphotolabel) {
                photoLabel.setVisible(false);
                photoLabel_nr = -1;
            }
            // update wp
            for(int anr = 0; anr < wp_waypoints.size(); anr++) {
                Point converted_gp_pt = new Point(wp_waypoints.get(anr).x - rect.x, wp_waypoints.get(anr).y - rect.y);
                // Waypoint hit radius is 5 px. The box is sized from all four lines before the
                // type switch decides whether that type's view flag allows showing it.
                if(converted_gp_pt.distance(e.getPoint()) < 5) {
                    String text0 = wp_waypoints.get(anr).waypoint.name;
                    // An empty name or site is replaced by a single space before it is measured
                    // and shown.
                    if(text0.equals("")) text0 = " ";
                    String text1 = wp_waypoints.get(anr).waypoint.site;
                    if(text1.equals("")) text1 = " ";
                    String text2 = wp_waypoints.get(anr).waypoint.description;
                    String text3 = (int) wp_waypoints.get(anr).waypoint.height + "m";
                    FontMetrics fontMetrics = hoverLabel.getFontMetrics(hoverLabel.getFont());
                    Rectangle2D rect0 = fontMetrics.getStringBounds(text0, hoverLabel.getGraphics());
                    // Box width is the widest of the four lines plus 10 px padding and 25 px for
                    // the icon, and the height is four line heights plus 15. With a widest line of
                    // 80 px and a 16 px line height the box is 115 x 79.
                    int boxbreite = (int) rect0.getWidth();
                    Rectangle2D rect1 = fontMetrics.getStringBounds(text1, hoverLabel.getGraphics());
                    if(rect1.getWidth() > boxbreite) boxbreite = (int) rect1.getWidth();
                    Rectangle2D rect2 = fontMetrics.getStringBounds(text2, hoverLabel.getGraphics());
                    if(rect2.getWidth() > boxbreite) boxbreite = (int) rect2.getWidth();
                    rect2 = fontMetrics.getStringBounds(text3, hoverLabel.getGraphics());
                    if(rect2.getWidth() > boxbreite) boxbreite = (int) rect2.getWidth();
                    boxbreite = boxbreite + 10 + 25; // 25: +Breite Icon
                    int boxhoehe = (int) rect1.getHeight() * 4 + 15;
                    // The type picks text colour, background and icon, but hoverset is raised only
                    // when that type's view flag is on. Otherwise the bounds and text below are
                    // still updated, and the label stays hidden unless another hit sets hoverset.
                    switch(wp_waypoints.get(anr).waypoint.type) {
                        case JWayPoint.Type_Unknown:
                            if(view_wpother) {
                                hoverLabel.setForeground(new Color(200, 200, 200, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(100, 100, 100, 200)));
                                hoverLabel.setIcon(icon_wp0);
                                hoverset = true;
                            }
                            break;
                        case JWayPoint.Type_Start: // Launch
                            if(view_wplaunch) {
                                hoverLabel.setForeground(new Color(0, 158, 11, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(107, 255, 117, 200)));
                                hoverLabel.setIcon(icon_wp2);
                                hoverset = true;
                            }
                            break;
                        case JWayPoint.Type_Landing:
                            if(view_wplanding) {
                                hoverLabel.setForeground(new Color(204, 0, 00, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(255, 173, 43, 200)));
                                hoverLabel.setIcon(icon_wp1);
                                hoverset = true;
                            }
                            break;
                        case JWayPoint.Type_Other:
                            if(view_wpother) {
                                hoverLabel.setForeground(new Color(200, 200, 200, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(100, 100, 100, 200)));
                                hoverLabel.setIcon(icon_wp3);
                                hoverset = true;
                            }
                            break;
                        case JWayPoint.Type_Waypoint:
                            if(view_wpwaypoint) {
                                hoverLabel.setForeground(new Color(0, 109, 202, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(139, 202, 255, 200)));
                                hoverLabel.setIcon(icon_wp4);
                                hoverset = true;
                            }
                            break;
                        case JWayPoint.Type_Thermal:
                            if(view_wpthermal) {
                                hoverLabel.setForeground(new Color(205, 170, 170, 200));
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), new Color(205, 5, 5, 200)));
                                hoverLabel.setIcon(icon_wp5);
                                hoverset = true;
                            }
                            break;
                    }

                    // The box sits to the left of the point and is vertically centred on it, then
                    // it is pushed back inside the viewport edges.
                    int posx = converted_gp_pt.x - boxbreite;
                    int posy = converted_gp_pt.y - boxhoehe / 2;
                    if(posx < 0) posx = 0;
                    if(posx + boxbreite > rect.width) posx = rect.width - boxbreite;
                    if(posy < 0) posy = 0;
                    if(posy + boxhoehe > rect.height) posy = rect.height - boxhoehe;
                    hoverLabel.setBounds(posx, posy, boxbreite, boxhoehe);
                    hoverLabel.setText("<html>" + text0 + "<br>" + text1 + "<br>" + text2 + "<br>" + text3 + "</html>");

                }
            }
            // Airspace hover needs the vertex arrays from an earlier drawAirSpace. Slots left null
            // for airspaces not drawn are skipped, and any vertex within 5 px of the mouse counts
            // as a hit.
            if(ShowAirspace && airspace_x != null && airspace_y != null) {
                for(int anr = 0; anr < Main.airspace.list.size(); anr++) {
                    if(airspace_x[anr] != null) {
                        for(int i = 0; i < airspace_x[anr].length; i++) {
                            Point converted_gp_pt = new Point(airspace_x[anr][i] - rect.x, airspace_y[anr][i] - rect.y);
                            if(converted_gp_pt.distance(e.getPoint()) < 5) {
                                hoverLabel.setIcon(null);
                                // Text uses the class fill colour and the box uses the frame
                                // colour, both at alpha 200. The box is the wider of the two lines
                                // plus 10 px, and its height is two line heights plus 10.
                                Color col = GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, true);
                                Color col_trans = new Color(col.getRed(), col.getGreen(), col.getBlue(), 200);
                                hoverLabel.setForeground(col_trans);
                                Color bcol = GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, false);
                                Color bcol_trans = new Color(bcol.getRed(), bcol.getGreen(), bcol.getBlue(), 200);
                                String text1 = "[" + Main.airspace.list.get(anr).AirspaceClass + "] " + Main.airspace.list.get(anr).Name;
                                String text2 = Main.airspace.list.get(anr).Floor + "-" + Main.airspace.list.get(anr).Ceiling;
                                FontMetrics fontMetrics = hoverLabel.getFontMetrics(hoverLabel.getFont());
                                Rectangle2D rect1 = fontMetrics.getStringBounds(text1, hoverLabel.getGraphics());
                                int boxbreite = (int) rect1.getWidth();
                                Rectangle2D rect2 = fontMetrics.getStringBounds(text2, hoverLabel.getGraphics());
                                if(rect2.getWidth() > boxbreite) boxbreite = (int) rect2.getWidth();
                                boxbreite = boxbreite + 10;
                                int boxhoehe = (int) rect1.getHeight() * 2 + 10;
                                hoverLabel.setBackgroundPainter(new ShapePainter(new RoundRectangle2D.Double(0, 0, boxbreite - 1, boxhoehe - 1, 10, 10), bcol_trans));
                                int posx = converted_gp_pt.x - boxbreite;
                                int posy = converted_gp_pt.y - boxhoehe / 2;
                                if(posx < 0) posx = 0;
                                if(posx + boxbreite > rect.width) posx = rect.width - boxbreite;
                                if(posy < 0) posy = 0;
                                if(posy + boxhoehe > rect.height) posy = rect.height - boxhoehe;
                                hoverLabel.setBounds(posx, posy, boxbreite, boxhoehe);
                                hoverLabel.setText("<html>" + text1 + "<br>" + text2 + "</html>");
                                hoverset = true;
                            }
                        }
                    }
                }
            }
            // The label's visibility is decided once, after all photo, waypoint and airspace tests
            // have run.
            if(!hoverset) {
                hoverLabel.setVisible(false);
            } else {
                hoverLabel.setVisible(true);
            }
        }
    };

    JMapPanel() {
        // Builds the map kit with tile server 1 as the base layer, at a fixed start position and
        // zoom 5.
        super();
        JLogger.log.debug("JMapPanel()");
        setLayout(new BorderLayout());
        mapKit = new JXMapKit();
        mapKit.setName(JLocale.International.getString("Map"));
        add(mapKit);
        // tile servers
        mapKit.setTileFactory(Main.tileServerList.get(1).GetFactory());
        mapKit.setCenterPosition(new GeoPosition(47.717304, 11.7344));
        mapKit.setZoom(5);
        // Shared scratch set for both zoom-fitting methods; as a HashSet it drops repeated
        // positions, such as identical corners of several flights.
        calculatezoom_pointlist = new HashSet<GeoPosition>();
        calculatezoom_pointlist.clear();
        // Both labels start hidden and non-opaque, so only their background painters show once the
        // hover code makes them visible.
        hoverLabel.setHorizontalAlignment(SwingConstants.CENTER);
        hoverLabel.setVisible(false);
        hoverLabel.setOpaque(false);
        hoverLabel.setFont(hoverLabelFont);
        photoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        photoLabel.setVisible(false);
        photoLabel.setOpaque(false);
        photoLabel.setFont(hoverLabelFont);
        // A null layout on the main map means hoverLabel, photoLabel and the zoom slider are
        // placed only by setBounds, which the hover code and the overlay painter do.
        mapKit.getMainMap().setLayout(null);
        mapKit.getMainMap().add(hoverLabel);
        mapKit.getMainMap().add(photoLabel);
        mapKit.getMainMap().add(mapKit.getZoomSlider());
        // MapOverlay paints all extra layers after the main map has drawn the tiles of its own
        // factory.
        mapKit.getMainMap().setOverlayPainter(MapOverlay);
        ShowAirSpaceHover(true);
        // contextmenu
        RightClickMenu.add(new JMenuItem(new AbstractAction(JLocale.International.getString("AddWaypoint"), JCommon.GetImageIcon("/resource/addwpt.gif")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the position that mouseReleased stored when the menu opened. The SRTM
                // height is looked up at that point and a negative result becomes 0, then a new
                // waypoint of type Type_Unknown is added to the waypoint table.
                double wp_longitude = MouseRightClickPos.getLongitude();
                double wp_latitude = MouseRightClickPos.getLatitude();
                double wp_height = JSRTM.getHeight(wp_longitude, wp_latitude);
                if(wp_height < 0) wp_height = 0;
                Main.WayPointTable.Add(new JWayPoint(wp_longitude, wp_latitude, wp_height, "", JLocale.International.getString("Unknown"), JLocale.International.getString("Unknown"), JWayPoint.Type_Unknown));
            }
        }));
        RightClickMenu.add(new JMenuItem(new AbstractAction(JLocale.International.getString("AddGPSCoordinate"), JCommon.GetImageIcon("/resource/target.gif")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the clicked position with height 0 to the flight list as a launch-site
                // GPS position.
                JFlightlist.SetLaunchSiteGPSPosition(new JWayPoint(MouseRightClickPos.getLongitude(), MouseRightClickPos.getLatitude(), 0, "", ""));
            }
        }));
        mapKit.getMainMap().addMouseListener(MapMouseClick);
    }

    public void SetPaintSize(int w, int h) {
        // Hides the mini map, zoom buttons and slider, and forces both the kit and its main map to
        // w x h, so the map is painted at exactly that size without controls.
        mapKit.setMiniMapVisible(false);
        mapKit.setZoomButtonsVisible(false);
        mapKit.setZoomSliderVisible(false);
        mapKit.setSize(w, h);
        mapKit.getMainMap().setSize(w, h);
    }

    // finished loading tiles in both "world" servers
    public boolean isMapFinished() {
        // True only when tile server 0's factory and the factory now on the main map both report
        // that loading is finished. The main map's factory must be a JCustomTileFactory, or the
        // cast throws ClassCastException.
        if(
            Main.tileServerList.get(0).GetFactory().isFinishedLoading() && 
            ((JCustomTileFactory) mapKit.getMainMap().getTileFactory()).isFinishedLoading()) {
            JLogger.log.debug("Finished loading tiles");
            return (true);
        }
        return (false);
    }

    public void ShowAirSpaceHover(boolean enabled) {
        // Removing before adding keeps the listener registered once. AWT would call a listener
        // added twice twice per event, and removing a listener that is absent does nothing.
        if(enabled) {
            mapKit.getMainMap().removeMouseMotionListener(AirSpaceHover);
            mapKit.getMainMap().addMouseMotionListener(AirSpaceHover);
        } else {
            mapKit.getMainMap().removeMouseMotionListener(AirSpaceHover);

        }
    }

    public void ShowMiniMap(boolean enabled) {
        mapKit.setMiniMapVisible(enabled);
    }

    public void ShowZoomControl(boolean enabled) {
        mapKit.setZoomSliderVisible(enabled);
    }

    public boolean LuftraumCheck(String name) {
        // Maps an airspace class string to its visibility flag; any string not listed falls to
        // view_airspace_other, and a null name throws NullPointerException.
        if(name.equals("CTR")) {
            return (view_airspace_ctr);
        }
        if(name.equals("R")) {
            return (view_airspace_restricted);
        }
        if(name.equals("C")) {
            return (view_airspace_c);
        }
        if(name.equals("D")) {
            return (view_airspace_d);
        }
        if(name.equals("TMZ")) {
            return (view_airspace_tmz);
        }
        if(name.equals("W")) {
            return (view_airspace_wave);
        }
        if(name.equals("Q")) {
            return (view_airspace_danger);
        }
        return (view_airspace_other);
    }

    // second parameter: true=fill false=frame
    private Color GetAirspaceColor(String name, boolean area) {
        // Uses the same class strings as LuftraumCheck. area true gives the lighter fill colour
        // and false the darker outline colour, and unlisted classes get a grey fill with a
        // near-black outline. C and D share the same outline blue.
        if(name.equals("CTR")) {
            if(area) {
                return (new Color(255, 80, 80));
            }
            return (new Color(128, 0, 0));
        }
        if(name.equals("R")) {
            if(area) {
                return (new Color(225, 0, 100));
            }
            return (new Color(80, 0, 30));
        }
        if(name.equals("C")) {
            if(area) {
                return (new Color(190, 238, 254));
            }
            return (new Color(24, 36, 252));
        }
        if(name.equals("D")) {
            if(area) {
                return (new Color(252, 185, 254));
            }
            return (new Color(24, 36, 252));
        }
        if(name.equals("TMZ")) {
            if(area) {
                return (new Color(255, 100, 0));
            }
            return (new Color(128, 50, 0));
        }
        if(name.equals("W")) {
            if(area) {
                return (new Color(240, 200, 0));
            }
            return (new Color(120, 100, 0));
        }
        if(name.equals("Q")) {
            if(area) {
                return (new Color(255, 0, 0));
            }
            return (new Color(80, 0, 0));
        }
        if(area) {
            return (new Color(150, 150, 150));
        }
        return (new Color(20, 20, 20));

    }
    MouseListener MapMouseClick = new MouseListener() {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only double clicks change the zoom: the left button lowers the zoom number by one
            // and the right button raises it. Other buttons leave the number as it is, but setZoom
            // is still called with it.
            if(e.getClickCount() == 2) {
                int zoomlevel = mapKit.getMainMap().getZoom();
                if(e.getButton() == MouseEvent.BUTTON1) zoomlevel--;
                if(e.getButton() == MouseEvent.BUTTON3) zoomlevel++;
                mapKit.setZoom(zoomlevel);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // On right-button release the viewport offset plus the event point gives a world
            // pixel, which is converted to a GeoPosition at the current zoom. It is stored before
            // the menu opens, so both menu actions use the clicked spot.
            if(e.getButton() == MouseEvent.BUTTON3) {
                Rectangle pos = mapKit.getMainMap().getViewportBounds();
                MouseRightClickPos = (mapKit.getMainMap().getTileFactory().pixelToGeo(new java.awt.geom.Point2D.Double(pos.x + e.getX(), pos.y + e.getY()), mapKit.getMainMap().getZoom()));
                RightClickMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }
    };

    public void SetNew(boolean automap) {
        // Flags that the next paint should fit the view to the selected flights;
        // CalcMapPositionFromFlightlist clears the flag after one run.
        isNewMap = automap;
    }

    public JWayPoint GetCenterPosition() {
        // Returns a new JWayPoint holding only the main map's centre latitude and longitude; all
        // other fields keep whatever the no-argument constructor gives.
        JWayPoint center = new JWayPoint();
        center.latitude = mapKit.getMainMap().getCenterPosition().getLatitude();
        center.longitude = mapKit.getMainMap().getCenterPosition().getLongitude();

        return (center);
    }

    /** Center and zoom map to flight if set isNewMap*/
    public void CalcMapPositionFromFlightlist() {
        // Called on every paint through drawRoute, but it acts only while isNewMap is set and then
        // resets it, so later paints do not undo the user's panning and zooming.
        if(isNewMap) {
            calculatezoom_pointlist.clear();
            for(int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++) {
                // A flight whose logpoint_maxlatitude is 0 is treated as having no track bounds.
                // Otherwise the four corners of its latitude/longitude box are added.
                if(JFlightlist.flightlist.list.get(nr).IsSelected() && JFlightlist.flightlist.list.get(nr).logpoint_maxlatitude != 0) {
                    calculatezoom_pointlist.add(new GeoPosition(JFlightlist.flightlist.list.get(nr).logpoint_maxlatitude, JFlightlist.flightlist.list.get(nr).logpoint_maxlongitude));
                    calculatezoom_pointlist.add(new GeoPosition(JFlightlist.flightlist.list.get(nr).logpoint_minlatitude, JFlightlist.flightlist.list.get(nr).logpoint_maxlongitude));
                    calculatezoom_pointlist.add(new GeoPosition(JFlightlist.flightlist.list.get(nr).logpoint_maxlatitude, JFlightlist.flightlist.list.get(nr).logpoint_minlongitude));
                    calculatezoom_pointlist.add(new GeoPosition(JFlightlist.flightlist.list.get(nr).logpoint_minlatitude, JFlightlist.flightlist.list.get(nr).logpoint_minlongitude));

                }
                // Task turnpoints are added only while tasks are shown, so a task reaching beyond
                // the track widens the fitted view.
                if(JFlightlist.flightlist.list.get(nr).IsSelected() && view_showtask && JFlightlist.flightlist.list.get(nr).tasklist.wplist.size() > 0) {
                    for(int j = 0; j < JFlightlist.flightlist.list.get(nr).tasklist.wplist.size(); j++) {
                        calculatezoom_pointlist.add(new GeoPosition(JFlightlist.flightlist.list.get(nr).tasklist.wplist.get(j).latitude, JFlightlist.flightlist.list.get(nr).tasklist.wplist.get(j).longitude));
                    }
                }
            }
            // With no points the view stays unchanged. Otherwise the zoom is set to 1 before
            // calculateZoomFrom chooses the zoom and centre for the collected points.
            if(calculatezoom_pointlist.size() > 0) {
                mapKit.setZoom(1);
                mapKit.getMainMap().calculateZoomFrom(calculatezoom_pointlist);
            }
            isNewMap = false;
        }
    }

    /** Center and zoom to show all WayPoints and Positions*/
    public void CalcMapPositionFromWayPoints(List<Integer> Waypointnumber) {
        // Indices refer to Main.WayPointTable.WayPointlist.wplist; an index out of range throws
        // IndexOutOfBoundsException.
        calculatezoom_pointlist.clear();
        // A single waypoint only recentres the map and keeps the zoom, since one point has no
        // extent to fit. An empty list reaches the else branch, adds nothing and changes nothing.
        if(Waypointnumber.size() == 1) {
            JWayPoint wp = Main.WayPointTable.WayPointlist.wplist.get(Waypointnumber.get(0));
            mapKit.getMainMap().setCenterPosition(new GeoPosition(wp.latitude, wp.longitude));
        } else {

            for(int nr = 0; nr < Waypointnumber.size(); nr++) {
                JWayPoint wp = Main.WayPointTable.WayPointlist.wplist.get(Waypointnumber.get(nr));
                calculatezoom_pointlist.add(new GeoPosition(wp.latitude, wp.longitude));
            }
            if(calculatezoom_pointlist.size() > 0) {
                mapKit.setZoom(1);
                mapKit.getMainMap().calculateZoomFrom(calculatezoom_pointlist);
            }
        }
    }

    /** AirSpaceinView

    Check if AirSpace is in view - uses a square around the draw center
     */
    public boolean AirSpaceinView(int anr) {
        try {
            // Approximates the airspace by a square centred on drawcenter, with a half side equal
            // to the larger pixel distance to drawradius on either axis. It returns false only
            // when the square lies wholly outside the viewport. Example: centre (1000,500) and
            // radius point (1030,540) give dx 30, dy 40 and a half side of 40; with rect.x 1050
            // the right edge at 1040 is left of the view, so the result is false.
            Rectangle rect = mapKit.getMainMap().getViewportBounds();
            // circel
            java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(Main.airspace.list.get(anr).drawcenter, mapKit.getMainMap().getZoom());
            java.awt.geom.Point2D pt1 = mapKit.getMainMap().getTileFactory().geoToPixel(Main.airspace.list.get(anr).drawradius, mapKit.getMainMap().getZoom());
            // radius
            double dx = Math.abs(pt.getX() - pt1.getX());
            double dy = Math.abs(pt.getY() - pt1.getY());
            if(dx > dy) {
                dy = dx;
            } else {
                dx = dy;
            }
            if(pt.getX() + dx < rect.x || pt.getY() + dy < rect.y || pt.getX() - dx > rect.x + rect.width || pt.getY() - dy > rect.y + rect.height) {
                return (false);
            }
            return (true);
        } catch(Exception ex) {
            // Any exception is logged with the airspace index, and the airspace is then treated as
            // out of view.
            JLogger.log.error("### JMapPanel.AirSpaceinView nr:" + anr + " " + ex);
            return (false);
        }
    }

    /**Draw Map-Overlay*/
    Painter<JXMapViewer> MapOverlay = new Painter<JXMapViewer>() {

        public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
            // Runs after the main map has drawn its tiles. Everything is wrapped in one try, so an
            // exception in any layer is logged instead of leaving the map's paint, but the layers
            // after the failing step are skipped for that paint.
            try {
                // Keeps the mini map at 100x100, 5 px from the bottom right, and the slider at
                // 35x190, 5 px from the bottom left. Both are recomputed on each paint so they
                // follow resizes.
                mapKit.getMiniMap().setBounds(mapKit.getWidth() - 100 - 5, mapKit.getHeight() - 100 - 5, 100, 100);
                mapKit.getZoomSlider().setBounds(5, mapKit.getHeight() - 190 - 5, 35, 190);
                final Dimension gr = map.getSize();
                // display raster-map
                drawOverlayTiles(g, mapKit.getMainMap().getZoom(), mapKit.getMainMap().getViewportBounds());
                // offset beachten
                Rectangle rect = mapKit.getMainMap().getViewportBounds();
                // After translating by the negative viewport origin, world pixels from geoToPixel
                // can be drawn directly. The draw order puts thermal points at the bottom, then
                // waypoints, tracks and photos, with airspace on top.
                g.translate(-rect.x, -rect.y); // save translate position
                DrawThermalWP(g);
                DrawWP(g);
                // when zoom, check if flights are in view
                drawRoute(g, map, w, h);
                drawPhotos(g, map, w, h);
                // show airspace
                if(ShowAirspace) {
                    drawAirSpace(g);
                }
                // The translation is undone before the corner icons and rulers, which use fixed
                // screen positions.
                g.translate(rect.x, rect.y); // restore translate position
                // The 0.8 alpha set here stays in force for the source icons and for both rulers.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.8));
                // The base map icon sits at the top right. icon_kk7 goes left of it when overlay 1
                // or 2 is on. icon_openaip goes left of both, or directly next to the base icon
                // when neither overlay 1 nor 2 is on.
                g.drawImage(icon_map.getImage(), gr.width - icon_map.getIconWidth() - 2, 2, null);
                if(Main.OverlayTileServerList.get(1).cbutton.isSelected() || Main.OverlayTileServerList.get(2).cbutton.isSelected()) {
                    g.drawImage(icon_kk7.getImage(), gr.width - icon_map.getIconWidth() - icon_kk7.getIconWidth() - 4, 2, null);
                }
                if(Main.OverlayTileServerList.get(3).cbutton.isSelected()) {
                    if(Main.OverlayTileServerList.get(1).cbutton.isSelected() || Main.OverlayTileServerList.get(2).cbutton.isSelected()) {
                        g.drawImage(icon_openaip.getImage(), gr.width - icon_map.getIconWidth() - icon_openaip.getIconWidth() - 4 - icon_kk7.getIconWidth() - 4, 2, null);
                    } else {
                        g.drawImage(icon_openaip.getImage(), gr.width - icon_map.getIconWidth() - icon_openaip.getIconWidth() - 4, 2, null);
                    }
                }
                if(view_showruler) {
                    DrawRuler(g);
                    // The colour scale is drawn only when at most one flight is selected, matching
                    // drawLogPointlist, which draws each flight in a single colour when several
                    // are selected.
                    if(!JFlightlist.flightlist.IsMoreThanOneFlightSelected()) {
                        DrawTrackRuler(g);
                    }
                }
            } catch(Exception ex) {
                JLogger.log.error("### JMapPanel.paint: " + ex);
            }
        }

        /** Draw Map-Ruler */
        private void DrawRuler(Graphics2D g) {
            // Get pixel position
            Rectangle rect = mapKit.getMainMap().getViewportBounds();
            // Measures the ground distance across the left third of the viewport at mid height.
            // CalcDistance's result times 1000 is handled as metres by the labels below.
            GeoPosition xx1 = mapKit.getMainMap().getTileFactory().pixelToGeo(new java.awt.geom.Point2D.Double(rect.x, rect.y + rect.height / 2), mapKit.getMainMap().getZoom());

            JLogpoint x1 = new JLogpoint("00:00:00", xx1.getLatitude(), xx1.getLongitude(), 0, 0);
            GeoPosition xx2 = mapKit.getMainMap().getTileFactory().pixelToGeo(new java.awt.geom.Point2D.Double(rect.x + rect.width / 3, rect.y + rect.height / 2), mapKit.getMainMap().getZoom());
            JLogpoint x2 = new JLogpoint("00:00:00", xx2.getLatitude(), xx2.getLongitude(), 0, 0);
            double dist = Math.abs(x1.CalcDistance(x2) * 1000.0);

            // distruler is the largest power of ten not above dist. For dist 3700, log10 is 3.57
            // and its floor is 3, so the ruler shows 1000 m and is labelled 1 km.
            long exp = Math.round(Math.floor(Math.log10(dist)));
            double distruler = Math.pow(10, exp);
            int breite = 6;
            g.setStroke(new BasicStroke(breite));
            g.setColor(new Color(255, 255, 255, 220));
            Dimension gr = mapKit.getMainMap().getSize();
            // Pixels for distruler are (width/3)*distruler/dist, halved to make two equal bars. A
            // width of 900 with dist 3700 gives 300*1000/3700 = 81, so the half is 40.
            int halbelaenge = new Double(gr.width * distruler / dist / 3 / 2).intValue();
            // BasicStroke(6) has square caps that reach 3 px past each end, so the 3 px insets
            // make the white bar cover 10 to 10+half and the black bar the next half. With half 40
            // these are 10..50 and 50..90.
            g.drawLine(13, 9, 10 + halbelaenge - 3, 9);
            g.setColor(new Color(0, 0, 0, 220));
            g.drawLine(10 + halbelaenge + 3, 9, 10 + 2 * halbelaenge - 3, 9);
            g.setFont(RulerFont);
            // Ruler lengths of 1000 and more are labelled in rounded km; shorter ones are labelled
            // in metres.
            if(distruler >= 1000.0) {
                g.drawString("" + Math.round(distruler / 1000) + " km", 10, 22);
            } else {
                g.drawString("" + Math.round(distruler) + " m", 10, 22);
            }
        }

        /** Draw Ruler for Track**/
        private void DrawTrackRuler(Graphics2D g) {
            int breite = 6;
            g.setStroke(new BasicStroke(breite));
            g.setColor(new Color(255, 255, 255, 220));
            Dimension gr = mapKit.getMainMap().getSize();
            // The colour bar starts at y 64 and runs down for height - 184 pixels, 10 px from the
            // right edge.
            int laenge = gr.height - 64 - 120;
            g.setStroke(new BasicStroke(breite));
            // tune antialias
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            double steps = 20.0; // 20 steps
            // Segment i spans i/20 to (i+1)/20 of the bar in colour GetPaletteColor(i/20), and its
            // end is pulled up by the stroke width to offset the square cap. Position 0 is at the
            // top, matching the track colouring, where SKAL_MAX maps to position 0.
            for(int i = 0; i < steps; i++) {
                g.setColor(GetPaletteColor((double) i / steps));
                g.drawLine(gr.width - 10, (int) Math.round(64 + ((double) i / steps) * laenge), gr.width - 10, (int) Math.round(64 + ((double) (i + 1) / steps) * laenge) - breite);
            }
            if(view_antialias) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }


            g.setColor(new Color(0, 0, 0));
            g.setFont(RulerFont);
            FontMetrics fontMetrics = g.getFontMetrics(g.getFont());
            double rundungsfaktor = 1.0;
            String einheit = "";
            // Picks the unit and the rounding step for the labels. Distance normally rounds to 10,
            // but uses a step of 1 when SKAL_MAX is under 10.
            switch(view_trackcolortype) {
                case 0: {
                    rundungsfaktor = 1.0;
                    einheit = "m/s";
                    break;
                }
                case 1: {
                    rundungsfaktor = 100.0;
                    einheit = "m";
                    break;
                }
                case 2: {
                    rundungsfaktor = 10.0;
                    einheit = "km/h";
                    break;
                }
                case 3: {
                    rundungsfaktor = 10.0;
                    if(SKAL_MAX < 10) rundungsfaktor = 1.0;
                    einheit = "km";
                    break;
                }
            }

            // Round min and max inward so they can be shown pretty on the scale
            long min = Math.round(Math.ceil(SKAL_MIN / rundungsfaktor) * rundungsfaktor);
            long max = Math.round(Math.floor(SKAL_MAX / rundungsfaktor) * rundungsfaktor);

            // Label offsets follow the track mapping, with SKAL_MAX at the top. With laenge 600
            // and a range of 1664, max_pos is round(87/1664*600) = 31, and min_pos is 600 -
            // round(77/1664*600) = 600 - 28 = 572.
            long max_pos = Math.round(((double) SKAL_MAX - max) / (1.0 * SKAL_MAX - SKAL_MIN) * laenge);
            long min_pos = laenge - Math.round(((double) min - SKAL_MIN) / (1.0 * SKAL_MAX - SKAL_MIN) * laenge);

            String text = "" + min + einheit;

            Rectangle2D rect1 = fontMetrics.getStringBounds(text, g);
            // Labels are right-aligned one stroke width left of the bar, with their baseline at 64
            // + offset.
            g.drawString(text, gr.width - 10 - breite - (int) rect1.getWidth(), 64 + min_pos);
            text = "" + max + einheit;

            rect1 = fontMetrics.getStringBounds(text, g);
            g.drawString(text, gr.width - 10 - breite - (int) rect1.getWidth(), 64 + max_pos);
        }

        /** Draw WayPoints */
        private void DrawWP(Graphics2D g) {
            // Rebuilt on every paint with only the waypoints strictly inside the viewport, stored
            // in world pixels. The hover listener reads this list, so an entry is added even when
            // the type's flag hides the icon.
            wp_waypoints.clear();
            Rectangle rect = mapKit.getMainMap().getViewportBounds();
            for(int i = 0; i < Main.WayPointTable.WayPointlist.wplist.size(); i++) { // to draw WP
                GeoPosition gp = new GeoPosition(Main.WayPointTable.WayPointlist.wplist.get(i).latitude, Main.WayPointTable.WayPointlist.wplist.get(i).longitude);
                java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                if(pt.getX() > rect.x && pt.getX() < rect.x + rect.width && pt.getY() > rect.y && pt.getY() < rect.y + rect.height) {
                    switch(Main.WayPointTable.WayPointlist.wplist.get(i).type) {
                        // Unknown waypoints are drawn without checking a flag, while every other
                        // type needs its view flag. Icons are offset 8 px up and to the left of
                        // the point.
                        case JWayPoint.Type_Unknown: {
                            g.drawImage(icon_wp0.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            break;
                        }
                        case JWayPoint.Type_Start: // Launch
                            if(view_wplaunch) {
                                g.drawImage(icon_wp2.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            }
                            break;
                        case JWayPoint.Type_Landing:
                            if(view_wplanding) {
                                g.drawImage(icon_wp1.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            }
                            break;
                        case JWayPoint.Type_Other:
                            if(view_wpother) {
                                g.drawImage(icon_wp3.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            }
                            break;
                        case JWayPoint.Type_Waypoint:
                            if(view_wpwaypoint) {
                                g.drawImage(icon_wp4.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            }
                            break;
                        case JWayPoint.Type_Thermal:
                            if(view_wpthermal) {
                                g.drawImage(icon_wp5.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                            }
                            break;
                    }
                    // saveposition for mouseoverlay
                    wp_waypoints.add(new JPhotoPunkt(i, i, (int) pt.getX(), (int) pt.getY(), Main.WayPointTable.WayPointlist.wplist.get(i)));
                }
            }
        }

        /** draw Thermal WayPoints**/
        private void DrawThermalWP(Graphics2D g) {
            // Each entry's name drives its marker. The first letter's distance k from 'A' shrinks
            // the radius and alpha, and the second letter places a 20 degree gap in a filled pie.
            // Example: name "BN" at zoom 4 gives k 1, radius 14*7/4 = 24, alpha 130, and a colour
            // 0.325 of the way from orange to red.
            Rectangle rect = mapKit.getMainMap().getViewportBounds();
            g.setColor(new Color(255, 70, 12, 150));
            for(int i = 0; i < Main.dhvThermalPointlist.wplist.size(); i++) {
                GeoPosition gp = new GeoPosition(Main.dhvThermalPointlist.wplist.get(i).latitude, Main.dhvThermalPointlist.wplist.get(i).longitude);
                java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                if(pt.getX() > rect.x && pt.getX() < rect.x + rect.width && pt.getY() > rect.y && pt.getY() < rect.y + rect.height) {
                    // Radius starts at 8 and alpha at 150 for 'A', and both drop with each later
                    // letter. The radius is also divided by the zoom number, so it shrinks as that
                    // number rises.
                    int radius = (8 - (Main.dhvThermalPointlist.wplist.get(i).name.charAt(0) - 'A'));
                    radius = 14 * radius / mapKit.getMainMap().getZoom();
                    int trans = 150 - 20 * (Main.dhvThermalPointlist.wplist.get(i).name.charAt(0) - 'A');
                    g.setColor(linearcolor(Color.orange, Color.red, trans, (0.2 + (double) (Main.dhvThermalPointlist.wplist.get(i).name.charAt(0) - 'A') / 8.0)));
                    // Java arcs count degrees counterclockwise from three o'clock, so the 340
                    // degree arc leaves its gap centred on 90 for 'N' (up), 180 for 'W' (left),
                    // 270 for 'S' (down) and 0 for 'E' (right). Any other second letter draws
                    // nothing.
                    switch(Main.dhvThermalPointlist.wplist.get(i).name.charAt(1)) {
                        case 'N':
                            g.fillArc((int) pt.getX() - radius / 2, (int) pt.getY() - radius / 2, radius - 1, radius - 1, 90 + 10, 360 - 20);
                            break;

                        case 'W':
                            g.fillArc((int) pt.getX() - radius / 2, (int) pt.getY() - radius / 2, radius - 1, radius - 1, 180 + 10, 360 - 20);
                            break;

                        case 'S':
                            g.fillArc((int) pt.getX() - radius / 2, (int) pt.getY() - radius / 2, radius - 1, radius - 1, 270 + 10, 360 - 20);
                            break;

                        case 'E':
                            g.fillArc((int) pt.getX() - radius / 2, (int) pt.getY() - radius / 2, radius - 1, radius - 1, 10, 360 - 20);
                            break;
                    }

                }
            }
        }

        public void drawAirSpace(Graphics2D g) {
            // Fills and outlines use the 0.3 alpha set here; label drawing switches to full
            // opacity and back to 0.3 for each label.
            float transparenz = 0.3f;
            g.setColor(Color.RED);
            if(view_antialias) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            } else {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
            g.setStroke(AirSpaceStroke);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparenz));
            // Vertex arrays are recreated on every paint with one null slot per airspace, so only
            // airspaces drawn in this paint become hover targets.
            airspace_x = new int[Main.airspace.list.size()][];
            airspace_y = new int[Main.airspace.list.size()][];
            // Label font size is 16 minus the zoom number, so zoom 5 gives 11 pt; the same value
            // spaces the second label row.
            int size = 16 - mapKit.getMainMap().getZoom();
            Font myFont = new Font("Arial", Font.PLAIN, size);
            g.setFont(myFont);
            for(int anr = 0; anr < Main.airspace.list.size(); anr++) {
                try {
                    // Filters are applied in order: comparison with the flight-level airspace,
                    // class visibility, then the square view test. The try block is per airspace,
                    // so one failing entry does not stop the rest.
                    if(Main.airspace.list.get(anr).compareTo(new JAirspace("FL" + view_flightlevel)) >= 0) {
                        if(LuftraumCheck(Main.airspace.list.get(anr).AirspaceClass)) {
                            if(AirSpaceinView(anr)) {
                                // Polygon airspaces have points and no centre, while circles have
                                // a centre and a positive radius. Both kinds are drawn from
                                // polylist, filled and then outlined, and both store their vertex
                                // arrays for hover.
                                if(Main.airspace.list.get(anr).pointlist.size() > 0 && Main.airspace.list.get(anr).center == null) {
                                    int xx[] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    int yy[] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    for(int h = 0; h < Main.airspace.list.get(anr).polylist.size(); h++) {
                                        java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(Main.airspace.list.get(anr).polylist.get(h), mapKit.getMainMap().getZoom());
                                        xx[h] = (int) pt.getX();
                                        yy[h] = (int) pt.getY();
                                    }
                                    // zuordnung aktuelle Koordinaten fürs hover saven
                                    airspace_x[anr] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    airspace_y[anr] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    airspace_x[anr] = xx;
                                    airspace_y[anr] = yy;
                                    Polygon airspace = new Polygon(xx, yy, Main.airspace.list.get(anr).polylist.size());
                                    g.setColor(GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, true));
                                    g.fill(airspace);
                                    g.setColor(GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, false));
                                    g.draw(airspace);


                                    if(view_airspace_label) {
                                        // Polygon labels sit at the midpoint between the first and
                                        // last vertex, and the second row with floor and ceiling
                                        // is one font size lower.
                                        int px = (xx[0] + xx[(Main.airspace.list.get(anr).polylist.size() - 1)]) / 2;
                                        int py = (yy[0] + yy[(Main.airspace.list.get(anr).polylist.size() - 1)]) / 2;
                                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1.0));
                                        g.drawString("[" + Main.airspace.list.get(anr).AirspaceClass + "] " + Main.airspace.list.get(anr).Name, px, py);
                                        g.drawString(Main.airspace.list.get(anr).Floor + "-" + Main.airspace.list.get(anr).Ceiling, px, py + size);
                                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparenz));
                                    }
                                }
                                if(Main.airspace.list.get(anr).radius > 0 && Main.airspace.list.get(anr).center != null) {
                                    int xx[] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    int yy[] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    for(int h = 0; h < Main.airspace.list.get(anr).polylist.size(); h++) {
                                        java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(Main.airspace.list.get(anr).polylist.get(h), mapKit.getMainMap().getZoom());
                                        xx[h] = (int) pt.getX();
                                        yy[h] = (int) pt.getY();
                                    }
                                    Polygon airspace = new Polygon(xx, yy, Main.airspace.list.get(anr).polylist.size());
                                    g.setColor(GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, true));
                                    g.fill(airspace);
                                    g.setColor(GetAirspaceColor(Main.airspace.list.get(anr).AirspaceClass, false));
                                    g.draw(airspace);
                                    // zuordnung aktuelle Koordinaten fürs hover saven
                                    airspace_x[anr] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    airspace_y[anr] = new int[Main.airspace.list.get(anr).polylist.size()];
                                    airspace_x[anr] = xx;
                                    airspace_y[anr] = yy;
                                    if(view_airspace_label) {
                                        // Circle labels start at the converted centre point
                                        // instead of at a vertex midpoint.
                                        java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(Main.airspace.list.get(anr).center, mapKit.getMainMap().getZoom());
                                        int px = (int) pt.getX();
                                        int py = (int) pt.getY();
                                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1.0));
                                        g.drawString("[" + Main.airspace.list.get(anr).AirspaceClass + "] " + Main.airspace.list.get(anr).Name, px, py);
                                        g.drawString(Main.airspace.list.get(anr).Floor + "-" + Main.airspace.list.get(anr).Ceiling, px, py + size);
                                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparenz));
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    JLogger.log.error("### JMapPanel.drawAirSpace " + Main.airspace.list.get(anr).Name + ": " + ex);
                }
            }
        }

        /** draw numbered marker i (shown as i+1) next to the given position, used for OLC and task points */
        private void drawOLCMarker(Graphics2D g, int i, int lastX, int lastY, Color background, Color foreground) {

            // The diamond is nudged 7 px and the 21x21 box 17 px from the point, in a direction
            // chosen by i: 0 and 5 right, 1 and 6 down, 2, 4, 7 and 9 left, 3 and 8 up. Any other
            // i keeps the box centred on the point. Example: i 0 at (100,100) puts the diamond
            // centre at (107,100) and the box corner at (107,90).
            int mx = lastX;
            int my = lastY;
            int bx = lastX - 10;
            int by = lastY - 10;
            switch(i) {
                case 0:
                    mx += 7;
                    bx += 17;
                    break;
                case 1:
                    my += 7;
                    by += 17;
                    break;
                case 2:
                    mx -= 7;
                    bx -= 17;
                    break;
                case 3:
                    my -= 7;
                    by -= 17;
                    break;
                case 4:
                    mx -= 7;
                    bx -= 17;
                    break;
                case 5:
                    mx += 7;
                    bx += 17;
                    break;
                case 6:
                    my += 7;
                    by += 17;
                    break;
                case 7:
                    mx -= 7;
                    bx -= 17;
                    break;
                case 8:
                    my -= 7;
                    by -= 17;
                    break;
                case 9:
                    mx -= 7;
                    bx -= 17;
                    break;

            }

            // setBackground only affects clearRect, so the fills below take their colour from
            // setColor.
            g.setBackground(background);
            g.setColor(background);
            int ax[] = {-6 + mx, 0 + mx, 6 + mx, 0 + mx};
            int ay[] = {0 + my, 6 + my, 0 + my, -6 + my};
            g.fillPolygon(ax, ay, 4);
            g.fillRoundRect(bx, by, 21, 21, 8, 8);
            g.setColor(foreground);
            // Two-digit numbers start at the box edge instead of 5 px inside, so they fit the 21
            // px box.
            if(i + 1 > 9) {
                g.drawString("" + (i + 1), bx + 0, by + 17);
            } else {
                g.drawString("" + (i + 1), bx + 5, by + 17);
            }
        }

        /** draw task for flight */
        private void drawTask(Graphics2D g, JFlight flug) {
            // Each turnpoint after the first draws the leg from the previous point and then that
            // previous point's marker, so markers lie above the leg leading out. The last point's
            // marker is added after the loop, and the points are numbered 1 to n.
            if(flug != null && view_showtask) {
                int lastX = -1;
                int lastY = -1;
                g.setStroke(TaskStroke);
                g.setFont(OLCFont);
                for(int i = 0; i < flug.tasklist.wplist.size(); i++) {
                    GeoPosition gp = new GeoPosition(flug.tasklist.wplist.get(i).latitude, flug.tasklist.wplist.get(i).longitude);
                    java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                    if(lastX != -1 && lastY != -1) {
                        // draw path in front
                        g.setColor(new Color(0, 0, 180, 150));
                        g.drawLine(lastX, lastY, (int) pt.getX(), (int) pt.getY());
                        drawOLCMarker(g, i - 1, lastX, lastY, new Color(0, 0, 100, 150), new Color(200, 200, 255, 255));
                    }
                    lastX = (int) pt.getX();
                    lastY = (int) pt.getY();
                }
                if(flug.tasklist.wplist.size() > 0) {
                    drawOLCMarker(g, flug.tasklist.wplist.size() - 1, lastX, lastY, new Color(0, 0, 100, 150), new Color(200, 200, 255, 255));
                }
            }
        }

        /** @param g Graphics;
        @param flug the current Flight object
        @param useunicolorpath true=unicolor track, false=multicolored fixes
        @param colornr colornumber for different tracks*/
        private void drawLogPointlist(Graphics2D g, JFlight flug, boolean useunicolorpath, int colornr) {
            // Requires at least two fixes, because the sampling step below reads the time of fix
            // 1.
            if(flug.logpointlist.size() > 1) {
                int selected = -1;
                int[] polyline_x = null;
                int[] polyline_y = null;
                int polyline_counter = 0;
                int lastX = -1;
                int lastY = -1;
                // The fix indices at take-off and at take-off plus duration bound the part
                // coloured from the palette; fixes outside that range are drawn grey.
                int logpoint_start = flug.GetLogpointFromTime(flug.startTime.Get());
                int logpoint_landing = flug.GetLogpointFromTime(flug.startTime.Get().add(flug.duration.Get()));
                // ref is the start time of day, so subtracting it measures fix times from each
                // flight's own start and lines several flights up. With one flight selected, or
                // relative time off, ref is 0 and absolute times are compared with
                // JFlightlist.selected_logpoint.
                long ref = flug.startTime.Get().add(flug.UTCCorrection.Get()).GetMillisecond(Main.refdatum) - new JFlightTime(0, 0, 0).GetMillisecond(Main.refdatum);
                if(JFlightlist.flightlist.numberofselectedflights == 1 || !JFlightDataContainer.view_relativetime) ref = 0;

                // OLC legs are drawn first with a wide stroke, so the track is painted over them.
                // Markers 1 to 4 are drawn with the legs, and the fifth point gets its marker
                // after the loop unless the category is 2.
                if(flug.olc.category >= 0 && view_showolc) {
                    // draw olc path in background color
                    g.setStroke(OLCStroke);
                    g.setFont(OLCFont);
                    for(int i = 0; i < 5; i++) {

                        // An index outside the fix list is logged and skipped. lastX and lastY
                        // still hold the previous point, so the next leg connects across the gap.
                        int nr = flug.olc.FlightWp[flug.olc.category][i];
                        if(nr < flug.logpointlist.size()) {
                            GeoPosition gp = new GeoPosition(flug.logpointlist.get(nr).lattitude, flug.logpointlist.get(nr).longitude);
                            java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());

                            if(lastX != -1 && lastY != -1) {
                                // draw path in front
                                g.setColor(new Color(64, 64, 0, 150));
                                g.drawLine(lastX, lastY, (int) pt.getX(), (int) pt.getY());
                                drawOLCMarker(g, i - 1, lastX, lastY, new Color(0, 0, 0, 150), new Color(200, 200, 0, 255));
                            }
                            lastX = (int) pt.getX();
                            lastY = (int) pt.getY();
                        } else {
                            JLogger.log.error("### Wrong OLC-Coordinate in drawLogPointlist: Recalculate OLC data! " + nr + " " + flug.logpointlist.size());
                        }
                    }
                    if(flug.olc.category != 2) {
                        drawOLCMarker(g, 4, lastX, lastY, new Color(0, 0, 0, 150), new Color(200, 200, 0, 255));
                    }
                }

                // now draw track
                g.setStroke(LogPointStroke);
                lastX = -1;
                lastY = -1;
                // Sampling step: when view_reducelogpoints is on, fixes are taken about every 10
                // s. With 2 s between the first two fixes add is 5; with 20 s it is 0 and is
                // raised to 1. A non-positive interval counts as 1 s.
                int delta_t = (int) (flug.logpointlist.get(1).time.GetMillisecondDelta(flug.logpointlist.get(0).time) / 1000);
                if(delta_t <= 0) delta_t = 1;
                int add = 10 / delta_t;
                if(add <= 0) add = 1;

                // Reduce LogPoints only if enabled
                if(!view_reducelogpoints) add = 1;
                // Single-colour paths collect the sampled points and draw one polyline. The arrays
                // are sized to the full list, which always suffices because the step is at least
                // 1.
                if(useunicolorpath) {
                    polyline_x = new int[flug.logpointlist.size()];
                    polyline_y = new int[flug.logpointlist.size()];
                }
                for(int i = 0; i < flug.logpointlist.size(); i = i + add) {
                    // set color
                    if(!useunicolorpath) {
                        double position;
                        // Inside the flight the palette position is (SKAL_MAX - value)/(SKAL_MAX -
                        // SKAL_MIN), so high values map toward 0 at the top of the scale. Height
                        // and speed read the previous fix, vario uses GetVario(i, 5), and distance
                        // is measured from fix 0.
                        if(i > logpoint_start && i <= logpoint_landing) {
                            switch(view_trackcolortype) {
                                case 0: // Vario
                                    double v = flug.GetVario(i, 5);
                                    position = ((JMapPanel.this.SKAL_MAX - v) / (1.0f * JMapPanel.this.SKAL_MAX - JMapPanel.this.SKAL_MIN));
                                    g.setColor(GetPaletteColor(position));
                                    break;
                                case 1: // Height
                                    position = ((JMapPanel.this.SKAL_MAX - flug.logpointlist.get(i - 1).GetHeight()) / (1.0f * JMapPanel.this.SKAL_MAX - JMapPanel.this.SKAL_MIN));
                                    g.setColor(GetPaletteColor(position));
                                    break;
                                case 2: // Speed
                                    double speed = flug.logpointlist.get(i - 1).gpsspeed;
                                    position = ((JMapPanel.this.SKAL_MAX - speed) / (1.0f * JMapPanel.this.SKAL_MAX - JMapPanel.this.SKAL_MIN));
                                    g.setColor(GetPaletteColor(position));
                                    break;
                                case 3: // Distance
                                    double dist = flug.logpointlist.get(i).CalcDistance(flug.logpointlist.get(0));
                                    position = ((JMapPanel.this.SKAL_MAX - dist) / (1.0f * JMapPanel.this.SKAL_MAX - JMapPanel.this.SKAL_MIN));
                                    g.setColor(GetPaletteColor(position));
                                    break;
                            }
                        } else {
                            g.setColor(new Color(128, 128, 128));
                        }
                    }
                    // selected logpoint
                    if(i < flug.logpointlist.size() - 1) {
                        // The selected fix is the sampled i whose shifted time is at or before
                        // selected_logpoint while fix i+1 is after it; a later match overwrites an
                        // earlier one.
                        if(flug.logpointlist.get(i).time.add(flug.UTCCorrection.Get()).GetMillisecond(Main.refdatum) - ref <= JFlightlist.selected_logpoint && flug.logpointlist.get(i + 1).time.add(flug.UTCCorrection.Get()).GetMillisecond(Main.refdatum) - ref > JFlightlist.selected_logpoint) {
                            selected = i;
                        }
                    }
                    GeoPosition gp = new GeoPosition(flug.logpointlist.get(i).lattitude, flug.logpointlist.get(i).longitude);
                    java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                    // In multi-colour mode each segment takes the colour set for its end point.
                    if(!useunicolorpath) {
                        if(lastX != -1 && lastY != -1) {
                            g.drawLine(lastX, lastY, (int) pt.getX(), (int) pt.getY());

                        }
                        lastX = (int) pt.getX();
                        lastY = (int) pt.getY();
                    } else {
                        polyline_x[polyline_counter] = (int) pt.getX();
                        polyline_y[polyline_counter] = (int) pt.getY();
                        polyline_counter++;
                    }
                }
// Einfarbig wenn mehr als ein Flug ausgewählt ist
                if(useunicolorpath) {
                    // colornr is the flight's position among the selected flights, so each flight
                    // keeps its own GetDiffColor colour.
                    g.setColor(JCommon.GetDiffColor(colornr, 1.0f));
                    g.drawPolyline(polyline_x, polyline_y, polyline_counter);
                }

                if(selected >= 0) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.8));
                    g.setColor(Color.ORANGE);
                    GeoPosition gp = new GeoPosition(flug.logpointlist.get(selected).lattitude, flug.logpointlist.get(selected).longitude);
                    java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                    // The highlight radius shrinks with the square root of the zoom number: zoom 4
                    // gives 10, which is an oval 21 px across. Alpha is set back to 1.0
                    // afterwards.
                    int radius = (int) (20.0 / Math.sqrt(mapKit.getMainMap().getZoom()));
                    g.fillOval((int) pt.getX() - radius, (int) pt.getY() - radius, 2 * radius + 1, 2 * radius + 1);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1.0));
                }
            }
        }

        /** draw Flight-Route */
        public void drawRoute(Graphics2D g, JXMapViewer map, int w, int h) {
            if(view_antialias) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            } else {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
            // Zoom fitting for a new map happens here, once per SetNew(true), before any flight is
            // drawn.
            CalcMapPositionFromFlightlist();
            int flightnr = 0;
            for(int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++) {
                if(JFlightlist.flightlist.list.get(nr).IsSelected()) {
                    // Only flights whose igcinfo is not -1 get a track, and for each of them
                    // SKAL_MIN and SKAL_MAX are set right before drawing it.
                    if(JFlightlist.flightlist.list.get(nr).igcinfo != -1) {
                        switch(view_trackcolortype) {
                            case 0: {
                                // The vario range is ±1.5 standard deviations rounded outward, so
                                // a std of 1.2 gives -2..2.
                                SKAL_MIN = (int) Math.floor(-1.5 * JFlightlist.flightlist.list.get(nr).meanVario_std);
                                SKAL_MAX = (int) Math.ceil(1.5 * JFlightlist.flightlist.list.get(nr).meanVario_std);
                                break;
                            }
                            case 1: {
                                SKAL_MIN = JFlightlist.flightlist.list.get(nr).minHeight;
                                SKAL_MAX = JFlightlist.flightlist.list.get(nr).maxHeight.Get();
                                break;
                            }
                            case 2: {
                                // The speed range is the mean ±1.5 std, with the lower end clamped
                                // at 0; a mean of 30 and a std of 8 give 18..42.
                                SKAL_MIN = (int) Math.floor(JFlightlist.flightlist.list.get(nr).meanSpeed - 1.5 * JFlightlist.flightlist.list.get(nr).meanSpeed_std);
                                if(SKAL_MIN < 0) SKAL_MIN = 0;
                                SKAL_MAX = (int) Math.ceil(JFlightlist.flightlist.list.get(nr).meanSpeed + 1.5 * JFlightlist.flightlist.list.get(nr).meanSpeed_std);
                                break;
                            }
                            case 3: {
                                // The distance range starts at 0, and its top is at least 1.
                                SKAL_MIN = 0;
                                SKAL_MAX = JFlightlist.flightlist.list.get(nr).maxDistance;
                                if(SKAL_MAX < 1) SKAL_MAX = 1;
                                break;
                            }
                        }
                        drawTask(g, JFlightlist.flightlist.list.get(nr));
                        // The single-colour flag is true whenever more than one flight is
                        // selected.
                        drawLogPointlist(g, JFlightlist.flightlist.list.get(nr), JFlightlist.flightlist.IsMoreThanOneFlightSelected(), flightnr);
                    }
                    // A selected flight with bounds gets a '#number' label at the centre of its
                    // box, in its GetDiffColor colour at alpha 150. laenge counts the digits plus
                    // one for '#', so the width is 2 + laenge*10 + 2, and flight 12 gets 34 px.
                    if(JFlightlist.flightlist.list.get(nr).logpoint_maxlatitude != 0) {
                        GeoPosition gp = new GeoPosition((JFlightlist.flightlist.list.get(nr).logpoint_maxlatitude + JFlightlist.flightlist.list.get(nr).logpoint_minlatitude) / 2, (JFlightlist.flightlist.list.get(nr).logpoint_maxlongitude + JFlightlist.flightlist.list.get(nr).logpoint_minlongitude) / 2);
                        java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                        Color col = JCommon.GetDiffColor(flightnr, (float) 1.0);
                        Color background = new Color(col.getRed(), col.getGreen(), col.getBlue(), 150);
                        Color foreground = new Color(255, 255, 200, 255);
                        g.setBackground(background);
                        g.setColor(background);
                        int laenge = Integer.valueOf(JFlightlist.flightlist.list.get(nr).flightnumber).toString().length() + 1;
                        g.fillRoundRect((int) pt.getX(), (int) pt.getY(), 2 + laenge * 10 + 2, 22, 8, 8);
                        g.setColor(foreground);
                        g.setFont(OLCFont);
                        g.drawString("#" + JFlightlist.flightlist.list.get(nr).flightnumber, (int) pt.getX() + 2, (int) pt.getY() + 18);
                    }
                    // flightnr counts every selected flight, including those without a track, so
                    // the label colours match the positions passed to drawLogPointlist.
                    flightnr++;

                }
            }
        }

        /** Draw Photos on map*/
        public void drawPhotos(Graphics2D g, JXMapViewer map, int w, int h) {
            // Rebuilt on every paint. Every picture of a selected flight for which isGPS or
            // isTimeGPS is true gets an icon. It also gets an entry holding the picture index,
            // flight index and world pixel position, which the hover test uses.
            foto_points.clear();
            for(int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++) {
                if(JFlightlist.flightlist.list.get(nr).IsSelected()) {
                    if(JFlightlist.flightlist.list.get(nr).pictureheaderlist.size() > 0) {
                        for(int i = 0; i < JFlightlist.flightlist.list.get(nr).pictureheaderlist.size(); i++) {
                            if(JFlightlist.flightlist.list.get(nr).pictureheaderlist.get(i).isGPS() || JFlightlist.flightlist.list.get(nr).pictureheaderlist.get(i).isTimeGPS()) {
                                GeoPosition gp = new GeoPosition(JFlightlist.flightlist.list.get(nr).pictureheaderlist.get(i).GetLatitude(), JFlightlist.flightlist.list.get(nr).pictureheaderlist.get(i).GetLongitude());
                                
                                java.awt.geom.Point2D pt = mapKit.getMainMap().getTileFactory().geoToPixel(gp, mapKit.getMainMap().getZoom());
                                g.drawImage(icon_foto.getImage(), (int) pt.getX() - 8, (int) pt.getY() - 8, null);
                                // saveposition for mouseoverlay
                                foto_points.add(new JPhotoPunkt(i, nr, (int) pt.getX(), (int) pt.getY()));
                            }
                        }
                    }
                }
            }
        }

        /**Load each tile of every selected overlay server as image and draw it to the graphics object.
         *
         * @param g the graphics object to be painted to. This is assumed to be fulled sized for the current viewport
         * @param zoom the zoom level at which to paint the tiles
         * @param viewportBounds a Rectangle which defines the current bounds of the
         * map being viewed. The viewportBounds coordinates are in "Map Coordinate Space",
         * which means they are the pixel coordinates at the current zoom.
         */
        protected void drawOverlayTiles(Graphics g, int zoom, Rectangle viewportBounds) {
            // Selected overlay servers are drawn in list order, so later servers cover earlier
            // ones; a failure is logged per server and the next server is still drawn.
            for(int overlaynr = 0; overlaynr < Main.OverlayTileServerList.size(); overlaynr++) {
                if(Main.OverlayTileServerList.get(overlaynr).cbutton.isSelected()) {


                    try {
                        //figure out which tiles to draw based on the ViewportBounds -- the upper left corner and the width/height
                        /* calculate the "visible" viewport area in tiles */
                        int size = Main.OverlayTileServerList.get(overlaynr).GetFactory().getTileSize(zoom);
                        Dimension mapSize = Main.OverlayTileServerList.get(overlaynr).GetFactory().getMapSize(zoom);
                        int numWide = viewportBounds.width / size + 2;
                        int numHigh = viewportBounds.height / size + 2;
                        // to make sure that if the map is translated 2 the right a bit, we see the previous tile
                        TileFactoryInfo info = Main.OverlayTileServerList.get(overlaynr).GetFactory().getInfo();
                        // The first tile column and row come from the viewport origin divided by
                        // the server's zoom-0 tile size.
                        int tpx = (int) Math.floor(viewportBounds.getX() / info.getTileSize(0));
                        int tpy = (int) Math.floor(viewportBounds.getY() / info.getTileSize(0));
                        // draw bg tiles for each tile-position
                        for(int x = 0; x <= numWide; x++) {
                            for(int y = 0; y <= numHigh; y++) {
                                int itpx = x + tpx;
                                int itpy = y + tpy;
                                // Only tiles intersecting the clip are fetched. Positions are in
                                // screen coordinates (tile origin minus viewport origin), which is
                                // why this runs before the painter translates g.
                                if(g.getClipBounds().intersects(new Rectangle(itpx * size - viewportBounds.x, itpy * size - viewportBounds.y, size, size))) {
                                    Tile tile = Main.OverlayTileServerList.get(overlaynr).GetFactory().getTile(itpx, itpy, zoom);
                                    // Registering the shared listener without duplicates lets a
                                    // tile that finishes loading later trigger a repaint.
                                    tile.addUniquePropertyChangeListener("loaded", tileLoadListener);
                                    int ox = itpx *
                                        Main.OverlayTileServerList.get(overlaynr).GetFactory().getTileSize(zoom) -
                                        viewportBounds.x;
                                    int oy = itpy * Main.OverlayTileServerList.get(overlaynr).GetFactory().getTileSize(zoom) -
                                        viewportBounds.y;
                                    // Tile rows outside the map get the main map's background when
                                    // it is opaque; columns are not tested here.
                                    if(!isTileOnMap(itpx, itpy, mapSize)) {
                                        if(mapKit.getMainMap().isOpaque()) {
                                            // dark gray(ish) for opaque control
                                            g.setColor(mapKit.getMainMap().getBackground());
                                            g.fillRect(ox, oy, size, size);
                                        }
                                    } else {
                                        // the tile may still be loading, then a loading image is shown
                                        if(tile.isLoaded()) {
                                            g.drawImage(tile.getImage(), ox, oy, null);
                                        } else {
                                            //use this to center the "loading" image
                                            int imageX = (Main.OverlayTileServerList.get(overlaynr).GetFactory().getTileSize(zoom) - mapKit.getMainMap().getLoadingImage().getWidth(null)) / 2;
                                            int imageY = (Main.OverlayTileServerList.get(overlaynr).GetFactory().getTileSize(zoom) - mapKit.getMainMap().getLoadingImage().getHeight(null)) / 2;
                                            g.setColor(Color.GRAY);
                                            g.fillRect(ox, oy, size, size);
                                            g.drawImage(mapKit.getMainMap().getLoadingImage(), ox + imageX, oy + imageY, null);
                                        }
                                    }

                                    // With tile borders on, each tile gets a frame, a centre
                                    // square and its column, row and zoom. The text is drawn three
                                    // times with small offsets for a dark and light outline.
                                    if(mapKit.getMainMap().isDrawTileBorders()) {
                                        g.setColor(Color.black);
                                        g.drawRect(ox, oy, size, size);
                                        g.drawRect(ox + size / 2 - 5, oy + size / 2 - 5, 10, 10);
                                        g.setColor(Color.white);
                                        g.drawRect(ox + 1, oy + 1, size, size);
                                        String text = itpx + ", " + itpy + ", " + mapKit.getMainMap().getZoom();
                                        g.setColor(Color.BLACK);
                                        g.drawString(text, ox + 10, oy + 30);
                                        g.drawString(text, ox + 10 + 2, oy + 30 + 2);
                                        g.setColor(Color.WHITE);
                                        g.drawString(text, ox + 10 + 1, oy + 30 + 1);
                                    }
                                }

                            }
                        }
                    } catch(Exception e) {
                        JLogger.log.error("### Exception in JMapPanel.drawOverlayTiles: " + e);
                    }
                }

            }
        }

        private boolean isTileOnMap(int x, int y, Dimension mapSize) {
            // Only the row index is checked, against the height of mapSize.
            return (y >= 0 && y < mapSize.getHeight());
        }
        // One listener instance is shared by all tiles, so addUniquePropertyChangeListener can
        // skip tiles it already watches.
        private TileLoadListener tileLoadListener = new TileLoadListener();

        final class TileLoadListener implements PropertyChangeListener {

            public void propertyChange(PropertyChangeEvent evt) {
                try {
                    // Reacts only when "loaded" becomes true, and asks for a repaint only if the
                    // tile belongs to the zoom now shown.
                    if("loaded".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
                        Tile t = (Tile) evt.getSource();
                        if(!t.isLoaded()) {
                            JLogger.log.debug("Draw tile but it is not marked as loaded: " + t.getURL() +
                                " " + t.isLoaded() + " " + t.isLoading());
                        }
                        if(t.getZoom() == mapKit.getMainMap().getZoom()) {
                            mapKit.getMainMap().repaint();
                        }
                    }
                } catch(Exception e) {
                    JLogger.log.error("### Exception in PropertyChange: " + e);
                }
            }
        }
    };

    /** Change Map TileFactory */
    public void SetTileFactory(JTileServer factory) {
        // check if name is set at all
        if(factory != null) {
            // Nothing happens for null, or for a server whose Description equals the current one,
            // so choosing the same server again keeps its cache.
            if(!current_factory.equals(factory.Description)) {
                JLogger.log.debug("Change to tile factory: " + factory.Description);
// Reset Cache
                JLogger.log.debug("Reset Tile Cache: ");
                // Clears the caches of the new server's factory and of server 0's factory before
                // switching.
                factory.GetFactory().ResetTileCache();

                Main.tileServerList.get(0).GetFactory().ResetTileCache();
                current_factory = factory.Description;
                // Centre and zoom are read before setTileFactory and reapplied after it, so the
                // view keeps the same place and zoom.
                GeoPosition center = mapKit.getCenterPosition();
                int zoomlevel = mapKit.getMainMap().getZoom();
                mapKit.setTileFactory(factory.GetFactory());
                mapKit.setZoom(zoomlevel);
                mapKit.setCenterPosition(center);
                // The source icon shown by the painter is chosen by a substring of baseURL, with
                // icon_osm as the fallback for any other server.
                if(factory.baseURL.contains("virtualearth")) {
                    icon_map = icon_bing;
                } else if(factory.baseURL.contains("opentopo")) {
                    icon_map = icon_opentopo;
                } else {
                    icon_map = icon_osm;
                }
            }
        }
    }
}
