/*
 * Holds the defaults for new flights, reads and writes them as XML through Main.ReadXML and
 * Main.WriteXML under FILENAME, and edits them in a modal dialog. SetDefaultValues copies them
 * into a JFlight: the text values only when they are non-empty and through the flight's value
 * wrappers, while country and launch type go into plain fields. OK in the dialog copies the
 * trimmed fields back into this object and saves at once; Cancel drops the edits.
 */
package zenvefen;


import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The values new and imported flights get (pilot, glider, competition class/ID, launch type, country).
 * Kept in SavePath/defaultvalues.xml.
 */
@Root(name = "defaultvalues")
public class JDefaultValues
{
	static final String FILENAME = "/defaultvalues.xml";

	@Element(name = "pilot", required = false)
	public String pilot = "";
	@Element(name = "glidertype", required = false)
	public String gliderTyp = "";
	@Element(name = "gliderid", required = false)
	public String gliderID = "";
	@Element(name = "compclass", required = false)
	public String competitionClass = "";
	@Element(name = "compid", required = false)
	public String competitionID = "";
	@Element(name = "country", required = false)
	public String country = "";
	/**
	 * Index into Main.icon_start, the same index the dialog's launch-type combo box selects.
	 */
	@Element(name = "starttype", required = false)
	public int starttype = 0;

	/**
	 * Reads the default values from SavePath; empty defaults if there are none.
	 */
	public static JDefaultValues Load()
	{
		// When ReadXML returns null, fresh empty defaults are returned, so callers always get an
		// object.
		JDefaultValues values = Main.ReadXML(JDefaultValues.class, FILENAME);
		return values == null ? new JDefaultValues() : values;
	}

	/**
	 * Writes the default values to SavePath.
	 */
	public boolean Save()
	{
		return Main.WriteXML(this, FILENAME);
	}

	/**
	 * Gives a new flight the default values (as its original values, so the IGC header may replace them).
	 */
	public void SetDefaultValues(JFlight flight)
	{
		try
		{
			// An empty string means no default, so the flight's existing value is not replaced by
			// a blank one.
			if (pilot.length() > 0)
			{
				flight.pilot.SetOriginal(pilot);
			}
			if (gliderTyp.length() > 0)
			{
				flight.gliderTyp.SetOriginal(gliderTyp);
			}
			if (gliderID.length() > 0)
			{
				flight.gliderID.SetOriginal(gliderID);
			}
			if (competitionClass.length() > 0)
			{
				flight.competitionClass.SetOriginal(competitionClass);
			}
			if (competitionID.length() > 0)
			{
				flight.competitionID.SetOriginal(competitionID);
			}
			if (country.length() > 0)
			{
				flight.country = country;
			}
			// Always copied, even 0, because an index has no empty state.
			flight.starttype = starttype;
		}
		catch (Exception e)
		{
			// An exception stops the copying at that field, leaves the fields set before it in
			// place, and is only logged.
			JLogger.log.error("### Exception in SetDefaultValues: " + e);
		}
	}

	/**
	 * The dialog that edits the default values; OK saves them.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void JDefaultValuesDialog()
	{
		final JDialog dialog = new JDialog(Main.frame, JLocale.International.getString("DefaultValues"), true);
		final JTextField tf_pilot = new JTextField(pilot, 20);
		final JTextField tf_glidertype = new JTextField(gliderTyp, 20);
		final JTextField tf_gliderid = new JTextField(gliderID, 20);
		final JTextField tf_compclass = new JTextField(competitionClass, 20);
		final JTextField tf_compid = new JTextField(competitionID, 20);
		final JTextField tf_country = new JTextField(country, 20);
		// Filled with the launch-type icons in order, so that the item index equals starttype.
		final JComboBox cb_starttype = new JCustomLeftComboBox();
		if (Main.icon_start != null)
		{
			for (int i = 0; i < Main.icon_start.length; i++)
			{
				cb_starttype.addItem(Main.icon_start[i]);
			}
			cb_starttype.setRenderer(new JCustomImageAndTextCellRenderer());
			// For an index out of range the first added icon stays selected; for example,
			// starttype 5 with four icons shows the first icon, and OK would then save 0.
			if (starttype >= 0 && starttype < Main.icon_start.length)
			{
				cb_starttype.setSelectedIndex(starttype);
			}
		}

		// With zero rows, GridLayout adds rows as needed; each row is a label followed by its
		// field.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 3));
		AddRow(fields, "name.text", tf_pilot);
		AddRow(fields, "glidertyp.text", tf_glidertype);
		AddRow(fields, "gliderid.text", tf_gliderid);
		AddRow(fields, "CompClass.text", tf_compclass);
		AddRow(fields, "compID.text", tf_compid);
		AddRow(fields, "Country.text", tf_country);
		AddRow(fields, "StartType.text", cb_starttype);

		JButton ok = new JButton(JLocale.International.getString("OK"));
		JButton cancel = new JButton(JLocale.International.getString("Cancel"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pilot = tf_pilot.getText().trim();
				gliderTyp = tf_glidertype.getText().trim();
				gliderID = tf_gliderid.getText().trim();
				competitionClass = tf_compclass.getText().trim();
				competitionID = tf_compid.getText().trim();
				country = tf_country.getText().trim();
				// -1 means nothing is selected, for example when no icons were loaded, and keeps
				// the previous starttype.
				if (cb_starttype.getSelectedIndex() >= 0)
				{
					starttype = cb_starttype.getSelectedIndex();
				}
				// The dialog closes whatever Save returns; the new values stay in this object
				// either way.
				Save();
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter in any field triggers OK.
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(Main.frame);
		// The dialog is modal, so this call blocks until the dialog is closed.
		dialog.setVisible(true);
	}

	private static void AddRow(JPanel panel, String key, java.awt.Component field)
	{
		// key is a resource key in JLocale.International; the label is right-aligned so it sits
		// next to its field.
		JLabel label = new JLabel(JLocale.International.getString(key));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(label);
		panel.add(field);
	}
}
