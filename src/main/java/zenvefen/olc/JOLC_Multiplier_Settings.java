/*
 * Shows the current OLC multipliers from Main.olc_multiplier in a three-row form of localised
 * labels and editable text fields. Index 0 is turnpoints, 1 is triangle and 2 is FAI. The
 * constructor fills the fields before adding one row per category through AddRow. getComponent
 * hands the finished panel to the dialog.
 */
package zenvefen.olc;

import zenvefen.JLocale;
import zenvefen.Main;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * The form behind the "OLCMultiplier" dialog: one text field per OLC category, showing Main.olc_multiplier.
 * The caller (JMainMenuListener) parses the fields and stores them.
 * 
 */
public class JOLC_Multiplier_Settings
{
    /**
     * Public so that the dialog's caller can read the edited text once the dialog is closed; each
     * field is 8 columns wide.
     */
    public JTextField tf_turnpoints = new JTextField(8);
    public JTextField tf_triangle = new JTextField(8);
    public JTextField tf_fai = new JTextField(8);
    private JPanel panel = new JPanel(new GridBagLayout());

    public JOLC_Multiplier_Settings()
    {
        // Needs at least three entries in Main.olc_multiplier, and their order must match the
        // three rows below.
        tf_turnpoints.setText(String.valueOf(Main.olc_multiplier[0]));
        tf_triangle.setText(String.valueOf(Main.olc_multiplier[1]));
        tf_fai.setText(String.valueOf(Main.olc_multiplier[2]));
        AddRow(0, "OLCMultiplierTurnpoints", tf_turnpoints);
        AddRow(1, "OLCMultiplierTriangle", tf_triangle);
        AddRow(2, "OLCMultiplierFAI", tf_fai);
    }

    /**
     * A new GridBagConstraints for each row keeps one row's settings from leaking into the next.
     * The label is right-aligned against the field. Only the field column takes extra width
     * (weightx 1.0, horizontal fill).
     */
    private void AddRow(int row, String key, JTextField field)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel(JLocale.International.getString(key)), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(field, gbc);
    }

    public Component getComponent()
    {
        return (panel);
    }
}
