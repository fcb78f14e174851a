/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.colorSpaces.DeviceRGBColor), backed by Apache PDFBox:
 * an RGB colour with components 0..1, set on the PDFBox content stream by PrimitiveComposer.
 */
package org.pdfclown.documents.contents.colorSpaces;

public class DeviceRGBColor
{
    private final double r;
    private final double g;
    private final double b;

    public DeviceRGBColor(double r, double g, double b)
    {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public double getR()
    {
        return r;
    }

    public double getG()
    {
        return g;
    }

    public double getB()
    {
        return b;
    }
}
