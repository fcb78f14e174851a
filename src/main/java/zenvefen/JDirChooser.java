/*
 * Opens a modal open dialog that lists only directories and begins in start. It returns the chosen
 * directory's absolute path, or null when the user cancels or closes it.
 */
package zenvefen;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/*
 * Lets the user pick a directory.
 * 
 */
public class JDirChooser
{
    public static String showDialog(Component parent, String title, File start)
    {
        JFileChooser chooser = new JFileChooser(start);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
        {
            return (null);
        }
        return (chooser.getSelectedFile().getAbsolutePath());
    }
}
