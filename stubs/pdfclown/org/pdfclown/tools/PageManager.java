/*
 * Stand-in for PDF Clown (org.pdfclown.tools.PageManager), backed by Apache PDFBox:
 * the data size of a page, i.e. of the PDFBox objects it refers to (contents, images, fonts).
 * Stream data counts with its encoded length; other objects with a rough estimate.
 */
package org.pdfclown.tools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.pdfclown.documents.Page;
import org.pdfclown.objects.PdfReference;

public class PageManager
{
    /* The full data size of the page in bytes. */
    public static long getSize(Page page)
    {
        return getSize(page, new HashSet<PdfReference>());
    }

    /* The data size of the page in bytes without the objects in visitedReferences; adds the page's objects to it. */
    public static long getSize(Page page, Set<PdfReference> visitedReferences)
    {
        return Size(page.getPdfBoxPage().getCOSObject(), visitedReferences);
    }

    private static long Size(COSBase object, Set<PdfReference> visited)
    {
        if (object instanceof COSObject)
        {
            object = ((COSObject) object).getObject();
        }
        if (object == null)
        {
            return 0;
        }
        if (object instanceof COSDictionary || object instanceof COSArray)
        {
            if (!visited.add(new PdfReference(object)))
            {
                return 0;   // already counted
            }
        }

        long size = 0;
        if (object instanceof COSStream)
        {
            try
            {
                size += ((COSStream) object).getLength();
            }
            catch (IllegalStateException ex)
            {
                // the stream is still being written: its length is not known yet
            }
        }
        if (object instanceof COSDictionary)
        {
            for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) object).entrySet())
            {
                if (!COSName.PARENT.equals(entry.getKey()))   // not up the page tree
                {
                    size += entry.getKey().getName().length() + 2 + Size(entry.getValue(), visited);
                }
            }
            size += 4;
        }
        else if (object instanceof COSArray)
        {
            for (COSBase element : (COSArray) object)
            {
                size += 1 + Size(element, visited);
            }
            size += 2;
        }
        else if (object instanceof COSString)
        {
            size += ((COSString) object).getBytes().length + 2;
        }
        else if (object instanceof COSName)
        {
            size += ((COSName) object).getName().length() + 1;
        }
        else
        {
            size += 8;  // number, boolean, null
        }
        return size;
    }
}
