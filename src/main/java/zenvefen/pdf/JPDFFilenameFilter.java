package zenvefen.pdf;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import zenvefen.JLocale;

/*
 * File chooser filter for PDF files (*.pdf); folders stay visible.
 * 
 */
public class JPDFFilenameFilter extends FileFilter
{
    @Override
    public boolean accept(File f)
    {
        return (f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf"));
    }

    @Override
    public String getDescription()
    {
        return (JLocale.International.getString("PDFFiles"));
    }
}
