package zenvefen;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Type-ahead completion for an editable combo box: while the user types at the end of the
 * text, the text is completed with the first item that starts with it (ignoring case), and the
 * completed part is selected so that further typing replaces it.
 */
public class JAutoCompletion
{
	@SuppressWarnings("rawtypes")
	public static void enable(final JComboBox combo)
	{
		if (!(combo.getEditor().getEditorComponent() instanceof JTextComponent))
		{
			return;
		}
		final JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
		editor.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				char c = e.getKeyChar();
				if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || e.isControlDown() || e.isAltDown())
				{
					return;
				}
				Complete(combo, editor);
			}
		});
	}

	/**
	 * Completes the editor text with the first matching item; returns the match or null.
	 */
	@SuppressWarnings("rawtypes")
	static String Complete(JComboBox combo, JTextComponent editor)
	{
		String text = editor.getText();
		int caret = editor.getCaretPosition();
		if (text.length() == 0 || caret != text.length())
		{
			return null;
		}
		String prefix = text.toLowerCase();
		for (int i = 0; i < combo.getItemCount(); i++)
		{
			Object item = combo.getItemAt(i);
			if (item == null)
			{
				continue;
			}
			String s = item.toString();
			if (s.length() > text.length() && s.toLowerCase().startsWith(prefix))
			{
				editor.setText(s);
				editor.setCaretPosition(s.length());
				editor.moveCaretPosition(text.length());
				return s;
			}
		}
		return null;
	}
}
