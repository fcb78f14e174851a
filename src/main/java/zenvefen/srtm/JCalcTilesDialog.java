/*
 * Builds the form for drawing relief tiles: a zoom-level combo box, a height field and a check box
 * for recalculating, laid out in a two-column grid. The constructor fills the combo box, puts a
 * digit-only filter on the height field and then places the components. The caller reads the
 * public components after the dialog closes.
 */
package zenvefen.srtm;

import zenvefen.JLocale;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/*
 * The form of the "CalcTiles" dialog: highest zoom level, height of the top colour, recalculate existing tiles.
 *
 */
public class JCalcTilesDialog
{

    public JComboBox<String> comboBox = new JComboBox<String>();
    public JTextField tf_maxHeight = new JTextField("4000", 6);
    public JCheckBox recalc = new JCheckBox(JLocale.International.getString("RecalcTiles"));
    private JPanel panel = new JPanel(new GridBagLayout());

    public JCalcTilesDialog()
    {
        // The items are the strings "1" to "15", so zoom level 0 is not offered and the selection
        // must be set by string.
        for (int z = 1; z <= 15; z++)
        {
            comboBox.addItem(Integer.toString(z));
        }
        comboBox.setSelectedItem("11");

        // only digits, so that the caller can parse the text as an int
        ((AbstractDocument) tf_maxHeight.getDocument()).setDocumentFilter(new DocumentFilter()
        {
            // Typed and pasted text both go through replace, so one rule covers every insertion.
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
            {
                replace(fb, offset, 0, text, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
            {
                // Removes every non-digit character, and null text becomes empty. For example,
                // pasting "4,500 m" inserts "4500".
                String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
                // The resulting length is the current length, minus the replaced characters, plus
                // the new digits. If that exceeds five, the whole edit is dropped rather than cut
                // short. This keeps the largest value at 99999, well inside int range, but the
                // field can still be left empty.
                if (fb.getDocument().getLength() - length + digits.length() <= 5)
                {
                    super.replace(fb, offset, length, digits, attrs);
                }
            }
        });

        // One constraints object is reused for every add, because GridBagLayout copies it on each
        // add. Changing gridx and gridy between the adds moves the next component.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel(JLocale.International.getString("ZoomLevel")), c);
        c.gridx = 1;
        panel.add(comboBox, c);
        c.gridx = 0;
        c.gridy = 1;
        panel.add(new JLabel(JLocale.International.getString("MaxHeightMeter")), c);
        c.gridx = 1;
        panel.add(tf_maxHeight, c);
        c.gridx = 0;
        c.gridy = 2;
        // The check box spans both columns, under the label and the input.
        c.gridwidth = 2;
        panel.add(recalc, c);
    }

    public JPanel getComponent()
    {
        return panel;
    }
}
