/*
 * Stand-in for PDF Clown (org.pdfclown.objects.PdfReference), backed by Apache PDFBox:
 * identifies one PDFBox object (by identity) in the visited sets of PageManager.getSize.
 */
package org.pdfclown.objects;

import org.apache.pdfbox.cos.COSBase;

public class PdfReference
{
    private final COSBase object;

    /* Stand-in only: created by PageManager. */
    public PdfReference(COSBase object)
    {
        this.object = object;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof PdfReference) && ((PdfReference) other).object == object;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(object);
    }
}
