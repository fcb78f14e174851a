/*
 * Shows one photo of the selected flight at a time, scaled to fit the panel and centred, with an
 * "nr / count" label in the top-left corner. Clicks only ask the view to step; the panel reads
 * view.current_photo_nr when it repaints. The last loaded picture is cached, so a repaint reloads
 * it only when the flight or the photo number changes.
 */
package zenvefen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/*
 * The photo view (viewmode 1): the selected flight's photo number view.current_photo_nr (1 = first),
 * scaled to the panel. A click in the right half shows the next photo, in the left half the previous one.
 *
 */
public class JPhotoView extends JPanel
{
    final JView view;
    private JFlight loadedflight = null;
    private int loadednr = -1;
    private ImageIcon loadedicon = null;

    public JPhotoView(JView view)
    {
        this.view = view;
        setBackground(Color.DARK_GRAY);
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Splits the panel at half its width: with a width of 400, x = 199 steps back and
                // x = 200 steps forward.
                JPhotoView.this.view.StepPhoto(e.getX() < getWidth() / 2 ? -1 : 1);
            }
        });
    }

    /** The flight whose photos are shown: the selected one */
    static JFlight Flight()
    {
        // With no flight list yet there is no flight, so NumberOfPhotos returns 0 and the
        // "NoPhoto" text is drawn.
        if (JFlightlist.flightlist == null)
        {
            return (null);
        }
        return (JFlightlist.flightlist.GetSelected());
    }

    static int NumberOfPhotos()
    {
        JFlight flight = Flight();
        if (flight == null || flight.pictureheaderlist == null)
        {
            return (0);
        }
        return (flight.pictureheaderlist.size());
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        JFlight flight = Flight();
        int count = NumberOfPhotos();
        g.setColor(Color.WHITE);
        if (count == 0)
        {
            g.drawString(JLocale.International.getString("NoPhoto"), 10, 20);
            return;
        }
        // Clamps the number for drawing only, without changing view.current_photo_nr: with 5
        // photos, 7 shows photo 5 and 0 shows photo 1.
        int nr = Math.max(1, Math.min(count, view.current_photo_nr));
        if (flight != loadedflight || nr != loadednr)
        {
            // Photo numbers count from 1, and the picture index counts from 0.
            loadedicon = JFlightDataContainer.GetPicture(flight, nr - 1, true);
            loadedflight = flight;
            loadednr = nr;
        }
        // A width of 0 or less means the image could not be loaded, so the not-found text is shown
        // instead.
        if (loadedicon != null && loadedicon.getIconWidth() > 0)
        {
            // The smaller ratio keeps the aspect ratio: a 3000x4000 photo in an 800x600 panel
            // gives min(0.267, 0.15) = 0.15, so it is drawn 450x600 at x = 175.
            double scale = Math.min((double) getWidth() / loadedicon.getIconWidth(), (double) getHeight() / loadedicon.getIconHeight());
            int w = (int) Math.round(loadedicon.getIconWidth() * scale);
            int h = (int) Math.round(loadedicon.getIconHeight() * scale);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(loadedicon.getImage(), (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
        }
        else
        {
            g.drawString(JLocale.International.getString("FileNotFound"), 10, 40);
        }
        // The counter is drawn last, on a black box, so it stays readable over the photo.
        g.setColor(Color.BLACK);
        g.fillRect(4, 4, 60, 18);
        g.setColor(Color.WHITE);
        g.drawString(nr + " / " + count, 8, 18);
    }
}
