/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.composition.BlockComposer), backed by Apache PDFBox:
 * sets text into a frame with the PrimitiveComposer's font, size and fill colour, top-aligned, breaking rows
 * at spaces (and inside words that are wider than the frame) and at line feeds.
 * Rows below the frame are left out, except the first row, which is always shown.
 * Characters the font cannot show are printed as '?'.
 */
package org.pdfclown.documents.contents.composition;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;

public class BlockComposer
{
    private final PrimitiveComposer composer;
    private Rectangle2D frame = null;
    private XAlignmentEnum xAlignment = XAlignmentEnum.Left;
    private double rowTop = 0;      // top of the next row, in PDF Clown coordinates
    private int rowCount = 0;

    public BlockComposer(PrimitiveComposer baseComposer)
    {
        composer = baseComposer;
    }

    /**
     * The yAlignment argument is ignored in this stub, so rows always start at the frame's top
     * edge, unlike PDF Clown, which places the block's rows at the top, middle or bottom of the
     * frame by this argument.
     */
    public void begin(Rectangle2D frame, XAlignmentEnum xAlignment, YAlignmentEnum yAlignment)
    {
        this.frame = frame;
        this.xAlignment = (xAlignment == null) ? XAlignmentEnum.Left : xAlignment;
        rowTop = frame.getY();
        rowCount = 0;
    }

    /* Shows the text in the frame below the rows already shown; returns the number of characters shown. */
    public int showText(String text)
    {
        if (text == null || text.isEmpty())
        {
            return 0;
        }
        if (composer.font == null)
        {
            throw new IllegalStateException("No font set");
        }
        PDFont font = composer.font.getPdfBoxFont();
        double size = composer.fontSize;
        double ascent = font.getFontDescriptor().getAscent() / 1000.0 * size;
        double lineHeight = (font.getFontDescriptor().getAscent() - font.getFontDescriptor().getDescent()) / 1000.0 * size;
        int shown = 0;

        try
        {
            String[] paragraphs = Printable(font, text).split("\n", -1);
            for (String paragraph : paragraphs)
            {
                List<List<String>> rows = Rows(font, size, paragraph);
                for (int r = 0; r < rows.size(); r++)
                {
                    if (rowCount > 0 && rowTop + lineHeight > frame.getMaxY() + 0.5)
                    {
                        return shown;   // frame full
                    }
                    DrawRow(font, size, rows.get(r), rowTop + ascent, r == rows.size() - 1);
                    shown += String.join(" ", rows.get(r)).length() + 1;
                    rowTop += lineHeight;
                    rowCount++;
                }
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return Math.min(shown, text.length());
    }

    public void end()
    {
        frame = null;
    }

    /* Breaks one paragraph into rows of words that fit the frame width. */
    private List<List<String>> Rows(PDFont font, double size, String paragraph) throws IOException
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        double width = frame.getWidth();

        for (String word : paragraph.trim().split(" +"))
        {
            if (word.isEmpty())
            {
                continue;
            }
            row.add(word);
            if (Width(font, size, String.join(" ", row)) <= width)
            {
                continue;
            }
            row.remove(row.size() - 1);
            if (!row.isEmpty())
            {
                rows.add(row);
                row = new ArrayList<String>();
            }
            // a word wider than the frame is broken where it has to
            while (word.length() > 1 && Width(font, size, word) > width)
            {
                int n = 1;
                while (n < word.length() - 1 && Width(font, size, word.substring(0, n + 1)) <= width)
                {
                    n++;
                }
                List<String> part = new ArrayList<String>();
                part.add(word.substring(0, n));
                rows.add(part);
                word = word.substring(n);
            }
            row.add(word);
        }
        rows.add(row);
        return rows;
    }

    private void DrawRow(PDFont font, double size, List<String> words, double baseline, boolean lastRow) throws IOException
    {
        if (words.isEmpty())
        {
            return;
        }
        String line = String.join(" ", words);
        double free = frame.getWidth() - Width(font, size, line);
        float y = composer.ToPdfY(baseline);

        PDPageContentStream cs = composer.Stream();
        cs.setNonStrokingColor((float) composer.fillColor.getR(), (float) composer.fillColor.getG(), (float) composer.fillColor.getB());
        cs.beginText();
        cs.setFont(font, (float) size);
        if (xAlignment == XAlignmentEnum.Justify && !lastRow && words.size() > 1)
        {
            double gap = (frame.getWidth() - Width(font, size, String.join("", words))) / (words.size() - 1);
            double x = frame.getX();
            for (String word : words)
            {
                cs.setTextMatrix(Matrix.getTranslateInstance((float) x, y));
                cs.showText(word);
                x += Width(font, size, word) + gap;
            }
        }
        else
        {
            double x = frame.getX();
            if (xAlignment == XAlignmentEnum.Right)
            {
                x += free;
            }
            else if (xAlignment == XAlignmentEnum.Center)
            {
                x += free / 2;
            }
            cs.setTextMatrix(Matrix.getTranslateInstance((float) x, y));
            cs.showText(line);
        }
        cs.endText();
    }

    private static double Width(PDFont font, double size, String text) throws IOException
    {
        return font.getStringWidth(text) / 1000.0 * size;
    }

    /* Tabs and other control characters become spaces, characters without glyph '?'; line feeds stay. */
    private static String Printable(PDFont font, String text)
    {
        StringBuilder sb = new StringBuilder();
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        for (int i = 0; i < normalized.length(); )
        {
            int cp = normalized.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\n')
            {
                sb.append('\n');
            }
            else if (Character.isISOControl(cp))
            {
                sb.append(' ');
            }
            else
            {
                String s = new String(Character.toChars(cp));
                try
                {
                    font.encode(s);
                    sb.append(s);
                }
                catch (IllegalArgumentException | IOException ex)
                {
                    sb.append('?');
                }
            }
        }
        return sb.toString();
    }
}
