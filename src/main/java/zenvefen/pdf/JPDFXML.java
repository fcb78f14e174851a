package zenvefen.pdf;

import java.awt.Rectangle;

import org.pdfclown.documents.contents.composition.XAlignmentEnum;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/*
 * One field of a PDF layout: which flight value it shows (ID, also the localisation key of its label),
 * the label box and the value box (points, origin top-left, y downwards), font size, colours and alignments.
 * Icons are drawn charsize x charsize at the top-left of the value box; Map, diagrams and photos fill the value box.
 * 
 */
@Root(name = "field")
public class JPDFXML
{
    @Attribute(name = "ID")
    public String ID = "";
    @Attribute(required = false)
    public int charsize = 10;

    @Attribute(required = false)
    public int id_posx = 0;
    @Attribute(required = false)
    public int id_posy = 0;
    @Attribute(required = false)
    public int id_width = 0;    // 0: no label
    @Attribute(required = false)
    public int id_height = 0;
    @Attribute(required = false)
    public int id_color_r = 0;
    @Attribute(required = false)
    public int id_color_g = 0;
    @Attribute(required = false)
    public int id_color_b = 0;
    @Attribute(required = false)
    public XAlignmentEnum id_align = XAlignmentEnum.Left;

    @Attribute(required = false)
    public int text_posx = 0;
    @Attribute(required = false)
    public int text_posy = 0;
    @Attribute(required = false)
    public int text_width = 0;
    @Attribute(required = false)
    public int text_height = 0;
    @Attribute(required = false)
    public int text_color_r = 0;
    @Attribute(required = false)
    public int text_color_g = 0;
    @Attribute(required = false)
    public int text_color_b = 0;
    @Attribute(required = false)
    public XAlignmentEnum text_align = XAlignmentEnum.Left;

    public JPDFXML()
    {
    }

    /*
     * A field with a label box and a value box; label dark blue, value black.
     * 
     */
    public JPDFXML(String id, int size, int idx, int idy, int idwidth, int idheight, XAlignmentEnum idalign,
            int textx, int texty, int textwidth, int textheight, XAlignmentEnum textalign)
    {
        ID = id;
        charsize = size;
        id_posx = idx;
        id_posy = idy;
        id_width = idwidth;
        id_height = idheight;
        id_align = idalign;
        id_color_r = 0;
        id_color_g = 51;
        id_color_b = 128;
        text_posx = textx;
        text_posy = texty;
        text_width = textwidth;
        text_height = textheight;
        text_align = textalign;
    }

    public String getID()
    {
        return (ID);
    }

    public int getCharsize()
    {
        return (charsize);
    }

    public int getID_posx()
    {
        return (id_posx);
    }

    public int getID_posy()
    {
        return (id_posy);
    }

    public int getID_width()
    {
        return (id_width);
    }

    public int getID_height()
    {
        return (id_height);
    }

    public Rectangle getIDpos()
    {
        return (new Rectangle(id_posx, id_posy, id_width, id_height));
    }

    public int getText_posx()
    {
        return (text_posx);
    }

    public int getText_posy()
    {
        return (text_posy);
    }

    public int getText_width()
    {
        return (text_width);
    }

    public int getText_height()
    {
        return (text_height);
    }
}
