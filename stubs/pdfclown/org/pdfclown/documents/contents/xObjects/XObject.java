/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.xObjects.XObject), backed by Apache PDFBox:
 * an image XObject (PDImageXObject) that PrimitiveComposer.showXObject draws.
 */
package org.pdfclown.documents.contents.xObjects;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class XObject
{
    private final PDImageXObject image;

    /* Stand-in only: created by JpegImage.toXObject. */
    public XObject(PDImageXObject image)
    {
        this.image = image;
    }

    /* The image size in pixels. */
    public Dimension2D getSize()
    {
        return new Dimension(image.getWidth(), image.getHeight());
    }

    /* Stand-in only: the PDFBox image behind this one. */
    public PDImageXObject getPdfBoxImage()
    {
        return image;
    }
}
