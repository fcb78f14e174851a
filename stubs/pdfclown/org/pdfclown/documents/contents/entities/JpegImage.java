/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.entities.JpegImage), backed by Apache PDFBox:
 * a JPEG file read into memory, turned into a PDFBox image XObject (DCT-encoded, not re-compressed).
 */
package org.pdfclown.documents.contents.entities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.pdfclown.documents.Document;
import org.pdfclown.documents.contents.xObjects.XObject;

public class JpegImage
{
    private final byte[] data;

    private JpegImage(byte[] data)
    {
        this.data = data;
    }

    /* Reads the JPEG file at once, so it may be deleted right afterwards. */
    public static JpegImage get(String path) throws IOException
    {
        return new JpegImage(Files.readAllBytes(Paths.get(path)));
    }

    public XObject toXObject(Document context) throws IOException
    {
        return new XObject(JPEGFactory.createFromByteArray(context.getPdfBoxDocument(), data));
    }
}
