/*
 * Shows a dialog over the main window with one text line and a 0 to 100 percent bar that the user
 * cannot close. Update, Show and Close each queue their work on the Swing event thread with
 * invokeLater. A background job can therefore call them from its own thread, and they run in the
 * order they were called.
 */
package zenvefen;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/*
 * A small window showing a message and a progress bar while a background job runs.
 * 
 */
public class JCustomProgressWindow
{
    public JDialog frame = new JDialog(Main.frame, JLocale.International.getString("Wait"));
    JLabel label = new JLabel(" ");
    JProgressBar bar = new JProgressBar(0, 100);

    public JCustomProgressWindow()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(label, BorderLayout.NORTH);
        bar.setStringPainted(true);
        panel.add(bar, BorderLayout.CENTER);
        frame.getContentPane().add(panel);
        frame.setSize(400, 110);
        frame.setLocationRelativeTo(Main.frame);
        // The close box does nothing; only Close hides and disposes the dialog.
        frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Text and percent are final so the queued Runnable can read them after this method returns.
     */
    public void Update(final String text, final int percent)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                label.setText(text);
                // The bar's model keeps the value within 0 to 100, so 120 shows as 100%.
                bar.setValue(percent);
            }
        });
    }

    public void Show()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        });
    }

    /**
     * Queued after any earlier Show, so a job that finishes quickly still ends with the dialog
     * hidden.
     */
    public void Close()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setVisible(false);
                frame.dispose();
            }
        });
    }
}
