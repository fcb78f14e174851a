/*
 * Stand-in for PDF Clown (org.pdfclown.files.File), backed by Apache PDFBox:
 * a new, empty PDF file whose document is a PDFBox PDDocument.
 */
package org.pdfclown.files;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.pdfclown.documents.Document;

public class File
{
    private final Document document;

    public File()
    {
        document = new Document(new PDDocument());
    }

    public Document getDocument()
    {
        return document;
    }

    /*
     * Writes the file. Content composers must have been flushed before (as with PDF Clown).
     * The PDFBox document is released afterwards: the file cannot be changed or saved again.
     */
    public void save(String path, SerializationModeEnum mode) throws IOException
    {
        try
        {
            document.getPdfBoxDocument().save(path);
        }
        finally
        {
            document.getPdfBoxDocument().close();
        }
    }
}
