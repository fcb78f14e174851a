/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.composition.PrimitiveComposer), backed by Apache PDFBox:
 * draws on a page through a PDPageContentStream that is opened on the first drawing operation and closed by flush().
 * Coordinates as in PDF Clown: points, origin at the top-left corner of the page, y growing downwards.
 * Input/output failures of PDFBox are thrown as UncheckedIOException (PDF Clown declares no checked exceptions here).
 */
package org.pdfclown.documents.contents.composition;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.pdfclown.documents.Page;
import org.pdfclown.documents.contents.colorSpaces.DeviceRGBColor;
import org.pdfclown.documents.contents.fonts.Font;
import org.pdfclown.documents.contents.xObjects.XObject;

public class PrimitiveComposer
{
    private final Page page;
    private PDPageContentStream stream = null;
    private boolean pathOpen = false;

    Font font = null;
    double fontSize = 10;
    DeviceRGBColor fillColor = new DeviceRGBColor(0, 0, 0);
    private DeviceRGBColor strokeColor = new DeviceRGBColor(0, 0, 0);
    private double lineWidth = 1;

    public PrimitiveComposer(Page page)
    {
        this.page = page;
    }

    public void setFont(Font font, double size)
    {
        this.font = font;
        fontSize = size;
    }

    public void setFillColor(DeviceRGBColor color)
    {
        fillColor = color;
    }

    public void setStrokeColor(DeviceRGBColor color)
    {
        strokeColor = color;
    }

    public void setLineWidth(double width)
    {
        lineWidth = width;
    }

    /* Adds a rectangle to the current path; stroke() paints it. */
    public void drawRectangle(RectangularShape rectangle)
    {
        try
        {
            PDPageContentStream cs = Stream();
            if (!pathOpen)
            {
                // Stroke colour and line width take effect only when a new path starts, unlike PDF
                // Clown, whose setters write their operators at once.
                cs.setStrokingColor((float) strokeColor.getR(), (float) strokeColor.getG(), (float) strokeColor.getB());
                cs.setLineWidth((float) lineWidth);
            }
            cs.addRect((float) rectangle.getX(), ToPdfY(rectangle.getY() + rectangle.getHeight()), (float) rectangle.getWidth(), (float) rectangle.getHeight());
            pathOpen = true;
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /* Strokes the current path; does nothing without one. */
    public void stroke()
    {
        // Without an open path nothing is written, unlike PDF Clown, which always adds the stroke
        // operator.
        if (pathOpen)
        {
            try
            {
                Stream().stroke();
                pathOpen = false;
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /* Draws the image with its top-left corner at location, scaled to size. A null image draws nothing. */
    public void showXObject(XObject xObject, Point2D location, Dimension2D size)
    {
        if (xObject == null)
        {
            return;
        }
        try
        {
            Stream().drawImage(xObject.getPdfBoxImage(), (float) location.getX(), ToPdfY(location.getY() + size.getHeight()), (float) size.getWidth(), (float) size.getHeight());
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /* Writes what was drawn so far into the page; later drawing goes into a further content stream. */
    public void flush()
    {
        if (stream != null)
        {
            try
            {
                if (pathOpen)
                {
                    stream.stroke();
                    pathOpen = false;
                }
                stream.close();
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
            finally
            {
                stream = null;
            }
        }
    }

    /* The open content stream of the page (opened when needed). */
    PDPageContentStream Stream() throws IOException
    {
        if (stream == null)
        {
            stream = new PDPageContentStream(page.getDocument().getPdfBoxDocument(), page.getPdfBoxPage(), PDPageContentStream.AppendMode.APPEND, true, true);
        }
        return stream;
    }

    /* PDF Clown y (from the top, downwards) to PDF y (from the bottom, upwards). */
    float ToPdfY(double y)
    {
        return (float) (page.getPdfBoxPage().getMediaBox().getUpperRightY() - y);
    }
}
