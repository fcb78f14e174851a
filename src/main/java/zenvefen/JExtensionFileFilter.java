/*
 * Accepts directories, so the chooser can still move through folders, and files whose names end
 * with any of the extensions, ignoring case. The description joins the extensions with commas.
 */
package zenvefen;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * A file chooser filter for the given extensions (with their leading dot).
 * 
 */
public class JExtensionFileFilter extends FileFilter
{
    String[] extensions;

    public JExtensionFileFilter(String[] extensions)
    {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return (true);
        }
        for (String extension : extensions)
        {
            // Both sides are lower-cased, so ".igc" also matches FLIGHT.IGC.
            if (f.getName().toLowerCase().endsWith(extension.toLowerCase()))
            {
                return (true);
            }
        }
        return (false);
    }

    @Override
    public String getDescription()
    {
        return (String.join(", ", extensions));
    }
}
