/*
 * Accepts folders, so the user can browse into them, and files ending in .asc or .arc in any
 * letter case. The description is the localised text for ASCFileFilter.
 */
package zenvefen.srtm;

import zenvefen.JLocale;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * File chooser filter for ESRI ASCII elevation grids (*.asc, *.arc).
 *
 */
public class JCustomASCFilenameFilter extends FileFilter
{

    @Override
    public boolean accept(File f)
    {
        String name = f.getName().toLowerCase();
        return f.isDirectory() || name.endsWith(".asc") || name.endsWith(".arc");
    }

    @Override
    public String getDescription()
    {
        return JLocale.International.getString("ASCFileFilter");
    }
}
