package zenvefen;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A combo box whose text is left-aligned, in the list as well as in the editor.
 * It holds String items (filled by the FillComboBox* methods) and ImageIcon items.
 * Raw on purpose: subclasses override addItem(Object).
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class JCustomLeftComboBox extends JComboBox
{
	public JCustomLeftComboBox()
	{
		super();
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setHorizontalAlignment(SwingConstants.LEFT);
				return c;
			}
		});
		if (getEditor().getEditorComponent() instanceof JTextField)
		{
			((JTextField) getEditor().getEditorComponent()).setHorizontalAlignment(SwingConstants.LEFT);
		}
	}
}
