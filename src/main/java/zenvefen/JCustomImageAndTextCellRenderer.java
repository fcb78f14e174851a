/*
 * Draws every list cell by reconfiguring and returning this one opaque label. The selection state
 * picks the list's selection colours or its normal colours, and the value decides the icon and the
 * text. An ImageIcon with no description and a null value both give an empty text.
 */
package zenvefen;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Renders combo box items: an ImageIcon item as its image plus its description as text,
 * any other item as its text.
 */
@SuppressWarnings({ "serial", "rawtypes" })
public class JCustomImageAndTextCellRenderer extends JLabel implements ListCellRenderer
{
	public JCustomImageAndTextCellRenderer()
	{
		super();
		// Needed so the background set for each cell is painted, because a JLabel is transparent
		// by default.
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if (isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setFont(list.getFont());
		// The same label serves every cell, so both icon and text are set on each call; otherwise
		// a text item would keep the icon of the item drawn before it.
		if (value instanceof ImageIcon)
		{
			ImageIcon icon = (ImageIcon) value;
			setIcon(icon);
			setText(icon.getDescription() == null ? "" : icon.getDescription());
		}
		else
		{
			setIcon(null);
			setText(value == null ? "" : value.toString());
		}
		return this;
	}
}
