/*
 * Stand-in for PDF Clown (org.pdfclown.documents.Pages), backed by Apache PDFBox:
 * the pages of a document; adding a page appends it to the PDDocument.
 */
package org.pdfclown.documents;

import java.util.ArrayList;
import java.util.List;

public class Pages
{
    private final Document document;
    private final List<Page> list = new ArrayList<Page>();

    Pages(Document document)
    {
        this.document = document;
    }

    public boolean add(Page page)
    {
        document.getPdfBoxDocument().addPage(page.getPdfBoxPage());
        return list.add(page);
    }

    public int size()
    {
        return list.size();
    }

    public Page get(int index)
    {
        return list.get(index);
    }
}
