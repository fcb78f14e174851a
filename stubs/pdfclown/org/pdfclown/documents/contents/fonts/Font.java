/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.fonts.Font), backed by Apache PDFBox:
 * a TrueType font file loaded as a PDFBox Type 0 font, embedded as a subset when the document is saved.
 */
package org.pdfclown.documents.contents.fonts;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.pdfclown.documents.Document;

public class Font
{
    private final PDFont pdfBoxFont;

    private Font(PDFont pdfBoxFont)
    {
        this.pdfBoxFont = pdfBoxFont;
    }

    /* Loads a TrueType font file; fails with an UncheckedIOException when it cannot be read. */
    public static Font get(Document context, String path)
    {
        try
        {
            return new Font(PDType0Font.load(context.getPdfBoxDocument(), new java.io.File(path)));
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("Cannot load font " + path, ex);
        }
    }

    /* Stand-in only: the PDFBox font behind this one. */
    public PDFont getPdfBoxFont()
    {
        return pdfBoxFont;
    }
}
