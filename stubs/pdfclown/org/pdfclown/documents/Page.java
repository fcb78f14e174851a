/*
 * Stand-in for PDF Clown (org.pdfclown.documents.Page), backed by Apache PDFBox:
 * a PDPage (A4 until setSize), sizes in PDF points.
 */
package org.pdfclown.documents;

import java.awt.geom.Dimension2D;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page
{
    private final Document document;
    private final PDPage pdfBoxPage = new PDPage(PDRectangle.A4);

    public Page(Document context)
    {
        document = context;
    }

    public void setSize(Dimension2D size)
    {
        pdfBoxPage.setMediaBox(new PDRectangle((float) size.getWidth(), (float) size.getHeight()));
    }

    /* Stand-in only: the document the page belongs to. */
    public Document getDocument()
    {
        return document;
    }

    /* Stand-in only: the PDFBox page behind this one. */
    public PDPage getPdfBoxPage()
    {
        return pdfBoxPage;
    }
}
