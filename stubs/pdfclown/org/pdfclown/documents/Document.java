/*
 * Stand-in for PDF Clown (org.pdfclown.documents.Document), backed by Apache PDFBox:
 * wraps a PDDocument and its page collection.
 */
package org.pdfclown.documents;

import org.apache.pdfbox.pdmodel.PDDocument;

public class Document
{
    private final PDDocument pdfBoxDocument;
    private final Pages pages;

    /* Stand-in only: created by org.pdfclown.files.File. */
    public Document(PDDocument pdfBoxDocument)
    {
        this.pdfBoxDocument = pdfBoxDocument;
        pages = new Pages(this);
    }

    public Pages getPages()
    {
        return pages;
    }

    /* Stand-in only: the PDFBox document behind this one. */
    public PDDocument getPdfBoxDocument()
    {
        return pdfBoxDocument;
    }
}
