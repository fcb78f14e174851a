/*
 * Shows a modal dialog that lists the PDF layout files found in Main.SavePath, previews the
 * selected one beside the list, and returns the chosen file name. The file list is read once when
 * the dialog is created, and the display names are built from it in the same order, so a list
 * index is also an index into filenames. Selecting an entry loads its preview. Double-click, OK or
 * Enter store the choice and hide the dialog, which lets the blocking call in Choose return.
 * Cancel or closing the window leaves the choice null.
 */
package zenvefen.pdf;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zenvefen.JLocale;
import zenvefen.JLogger;
import zenvefen.Main;

/*
 * Lets the user pick one of the PDF layouts (*.pdf.xml) in Main.SavePath; the preview picture of the
 * selected layout (the *.pdf.jpg of the same name) is shown beside the list.
 * 
 */
public class JPDFChooseLayoutDialog
{
    static final String layout_extension = ".pdf.xml";
    static final String preview_extension = ".pdf.jpg";
    static final int preview_width = 300;
    static final int preview_height = 424;

    JDialog dialog;
    JList<String> layoutlist;
    JLabel preview = new JLabel("", SwingConstants.CENTER);
    /**
     * A field initializer, so it runs before the constructor body that builds the list entries
     * from it.
     */
    List<String> filenames = LayoutFilenames();
    /**
     * Set only by Accept; Choose returns it unchanged, so it stays null after Cancel or closing
     * the window.
     */
    String chosen = null;

    public JPDFChooseLayoutDialog()
    {
        dialog = new JDialog(Main.frame, JLocale.International.getString("ChoosePDFLayout"), true);

        List<String> names = new ArrayList<String>();
        for (String filename : filenames)
        {
            // Cuts by length rather than by text, because the extension matched
            // case-insensitively: "Club.PDF.XML" shows as "Club". LayoutFilenames keeps only names
            // longer than the extension, so the result is never empty.
            names.add(filename.substring(0, filename.length() - layout_extension.length()));
        }
        layoutlist = new JList<String>(names.toArray(new String[0]));
        layoutlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        layoutlist.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                ShowPreview();
            }
        });
        layoutlist.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The selection check keeps Accept from calling filenames.get(-1).
                if (e.getClickCount() == 2 && layoutlist.getSelectedIndex() >= 0)
                {
                    Accept();
                }
            }
        });

        preview.setPreferredSize(new Dimension(preview_width, preview_height));
        preview.setBorder(BorderFactory.createEtchedBorder());

        JButton ok = new JButton(JLocale.International.getString("OK"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (layoutlist.getSelectedIndex() >= 0)
                {
                    Accept();
                }
            }
        });
        JButton cancel = new JButton(JLocale.International.getString("Cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JScrollPane scroll = new JScrollPane(layoutlist);
        scroll.setPreferredSize(new Dimension(200, preview_height));
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(scroll, BorderLayout.WEST);
        panel.add(preview, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        // Enter anywhere in the dialog acts as OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(Main.frame);

        if (!names.isEmpty())
        {
            // Registered before this line, the selection listener fires here, so the first preview
            // is already loaded when the dialog appears.
            layoutlist.setSelectedIndex(0);
        }
    }

    /*
     * Shows the dialog; returns the file name (relative to Main.SavePath) of the chosen layout, or null.
     * 
     */
    public String Choose()
    {
        // With no layouts the dialog is never shown. It is disposed because the constructor has
        // already packed it.
        if (filenames.isEmpty())
        {
            JLogger.log.warn("No PDF layout in " + Main.SavePath);
            JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("NoPDFLayout"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return (null);
        }
        // Blocks until Accept, Cancel or closing the window hides the dialog.
        dialog.setVisible(true);    // modal: returns when closed
        dialog.dispose();
        JLogger.log.debug("PDF layout chosen: " + chosen);
        return (chosen);
    }

    void Accept()
    {
        // Callers check that the selection is at least 0 before calling.
        chosen = filenames.get(layoutlist.getSelectedIndex());
        dialog.setVisible(false);
    }

    void ShowPreview()
    {
        int i = layoutlist.getSelectedIndex();
        // Cleared first, so a missing or unreadable preview leaves no stale picture from the
        // previous entry.
        preview.setIcon(null);
        preview.setText("");
        if (i < 0)
        {
            return;
        }
        String filename = filenames.get(i);
        // The layout extension is replaced by the preview extension: "Club.pdf.xml" gives
        // "Club.pdf.jpg" in the same folder.
        TFile file = new TFile(Main.SavePath + "/" + filename.substring(0, filename.length() - layout_extension.length()) + preview_extension);
        try
        {
            BufferedImage image = null;
            if (file.exists())
            {
                InputStream in = new TFileInputStream(file);
                try
                {
                    // ImageIO.read returns null when no reader can decode the data. That case is
                    // handled below as a missing preview.
                    image = ImageIO.read(in);
                }
                finally
                {
                    in.close();
                }
            }
            if (image == null)
            {
                preview.setText(JLocale.International.getString("NoPreview"));
                return;
            }
            // The smaller factor fits the whole image in the box and keeps its aspect ratio. A
            // 600x800 image gives min(0.5, 0.53) = 0.5, so it is shown at 300x400. A 150x212 image
            // is enlarged by 2 to 300x424.
            double scale = Math.min((double) preview_width / image.getWidth(), (double) preview_height / image.getHeight());
            // At least 1 pixel, so a very thin image still gives a valid scaled size.
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            preview.setIcon(new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
        }
        catch (Exception e)
        {
            // Any failure while reading or scaling is logged and shown the same way as a missing
            // preview.
            JLogger.log.error("### Exception reading layout preview " + file + ": " + e);
            preview.setText(JLocale.International.getString("NoPreview"));
        }
    }

    /*
     * The names of the *.pdf.xml files in Main.SavePath, sorted.
     * 
     */
    static List<String> LayoutFilenames()
    {
        List<String> names = new ArrayList<String>();
        // list() returns null when the path is not a readable directory, and then the result is an
        // empty list.
        String[] files = new TFile(Main.SavePath).list();
        if (files != null)
        {
            for (String name : files)
            {
                // The length check drops a file named only by the extension, and isFile drops
                // directories whose names match.
                if (name.toLowerCase().endsWith(layout_extension) && name.length() > layout_extension.length() && new TFile(Main.SavePath + "/" + name).isFile())
                {
                    names.add(name);
                }
            }
        }
        // Sorting ignores case, so the list reads in alphabetical order whatever the
        // capitalisation.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return (names);
    }
}
