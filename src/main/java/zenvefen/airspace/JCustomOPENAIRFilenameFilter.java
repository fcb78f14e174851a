/*
 * Swing file-chooser filter that always shows directories, so the user can browse, and shows files
 * ending in .txt, .air or .openair in any letter case; the description text comes from the locale
 * bundle.
 */
package zenvefen.airspace;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import zenvefen.JLocale;

/**
 * File chooser filter for OpenAir airspace files (*.txt, *.air, *.openair).
 */
public class JCustomOPENAIRFilenameFilter extends FileFilter
{
    public JCustomOPENAIRFilenameFilter()
    {
        super();
    }

    @Override
    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return true;
        }
        String name = f.getName().toLowerCase();
        return name.endsWith(".txt") || name.endsWith(".air") || name.endsWith(".openair");
    }

    @Override
    public String getDescription()
    {
        return JLocale.International.getString("OpenAirFiles");
    }
}
