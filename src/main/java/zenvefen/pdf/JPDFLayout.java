package zenvefen.pdf;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.util.ArrayList;
import java.util.List;

import org.pdfclown.documents.contents.composition.XAlignmentEnum;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/*
 * A PDF export layout: the page size, how many flights go on one page (each further flight moved down by
 * repeat_offset_y points, its labels left out) and the fields. It is kept as SavePath/*.pdf.xml (simple-xml).
 * The four built-in layouts are written there at the first start (JPDFExport.CreateStandardLayouts).
 * 
 */
@Root(name = "pdflayout")
public class JPDFLayout
{
    @Element(required = false)
    public int page_width = 595;    // points, A4
    @Element(required = false)
    public int page_height = 842;
    @Element(required = false)
    public int number_of_flights_per_page = 1;
    @Element(required = false)
    public int repeat_offset_y = 0;
    @Element(required = false)
    public boolean debug = false;   // draws the label boxes (blue) and the value boxes (red)
    @ElementList(name = "fields", entry = "field", required = false)
    public List<JPDFXML> list = new ArrayList<JPDFXML>();

    // the value fields of the detail layouts, left column then right column
    static final String[] detail_column_left =
    {
        "Flightnumber", "Date", "Pilot", "Site", "LaunchSite", "LandingSite", "Country", "GliderType", "GliderID", "StartType", "compID", "compClass", "GPSID"
    };
    static final String[] detail_column_right =
    {
        "StartTime", "LocalStartTime", "UTCorr", "Duration", "StartHeight", "MaxHeight", "LandingHeight", "HeightGain", "AverageSpeed", "OLCCategory", "OLCKM", "OLCPoints"
    };

    public Dimension2D GetPageDimension()
    {
        return (new Dimension(page_width, page_height));
    }

    /*
     * One flight on an A5 page.
     * 
     */
    public void A5DefaultLayout()
    {
        DetailLayout(420, 595, 24, 7);
    }

    /*
     * One flight on an A4 page.
     * 
     */
    public void A4DefaultLayout()
    {
        DetailLayout(595, 842, 36, 9);
    }

    /*
     * One flight on a US Letter page.
     * 
     */
    public void LetterDefaultLayout()
    {
        DetailLayout(612, 792, 36, 9);
    }

    /*
     * A table of flights on A4 pages, one row a flight; the labels are the column heads.
     * 
     */
    public void A4ListLayout()
    {
        String[] ids =
        {
            "Flightnumber", "Date", "LocalStartTime", "Duration", "Site", "GliderType", "OLCKM", "OLCPoints", "IGCIcon", "Comment"
        };
        int[] widths =
        {
            26, 48, 38, 38, 95, 75, 44, 32, 10, 0     // 0: the rest of the line
        };
        XAlignmentEnum[] aligns =
        {
            XAlignmentEnum.Right, XAlignmentEnum.Left, XAlignmentEnum.Left, XAlignmentEnum.Left, XAlignmentEnum.Left,
            XAlignmentEnum.Left, XAlignmentEnum.Right, XAlignmentEnum.Right, XAlignmentEnum.Left, XAlignmentEnum.Left
        };
        int margin = 30;
        int size = 8;
        int gap = 4;
        int heady = margin;
        int headheight = 30;    // three label lines
        int rowy = heady + headheight + 2;
        int rowheight = 24;     // two text lines

        page_width = 595;
        page_height = 842;
        number_of_flights_per_page = 30;
        repeat_offset_y = rowheight;
        debug = false;
        list.clear();

        int x = margin;
        for (int i = 0; i < ids.length; i++)
        {
            int w = (widths[i] == 0) ? page_width - margin - x : widths[i];
            int labelwidth = ids[i].equals("IGCIcon") ? 0 : w;      // the IGC icon has no label
            list.add(new JPDFXML(ids[i], size, x, heady, labelwidth, headheight, aligns[i], x, rowy, w, rowheight - 2, aligns[i]));
            x += w + gap;
        }
    }

    /*
     * The layout of one flight a page: label/value pairs in two columns, the IGC file, tags and comment
     * across the page, then the map and below it the diagrams and the photos.
     * 
     */
    void DetailLayout(int width, int height, int margin, int size)
    {
        page_width = width;
        page_height = height;
        number_of_flights_per_page = 1;
        repeat_offset_y = 0;
        debug = false;
        list.clear();

        int rowheight = Math.round(size * 1.6f);
        int contentwidth = width - 2 * margin;
        int columngap = 2 * size;
        int columnwidth = (contentwidth - columngap) / 2;
        int labelwidth = Math.round(columnwidth * 0.42f);
        int valuewidth = columnwidth - labelwidth - 4;

        // two columns of label/value pairs
        String[][] columns =
        {
            detail_column_left, detail_column_right
        };
        for (int c = 0; c < columns.length; c++)
        {
            int x = margin + c * (columnwidth + columngap);
            for (int r = 0; r < columns[c].length; r++)
            {
                int y = margin + r * rowheight;
                XAlignmentEnum align = columns[c][r].equals("StartType") ? XAlignmentEnum.Right : XAlignmentEnum.Left;     // icon left, text right
                list.add(new JPDFXML(columns[c][r], size, x, y, labelwidth, rowheight, XAlignmentEnum.Left, x + labelwidth + 4, y, valuewidth, rowheight, align));
            }
        }
        // IGC icon in the free cell of the right column (it has no label)
        int iconx = margin + columnwidth + columngap + labelwidth + 4;
        list.add(new JPDFXML("IGCIcon", size, iconx, margin + detail_column_right.length * rowheight, 0, 0, XAlignmentEnum.Left,
                iconx, margin + detail_column_right.length * rowheight, size, size, XAlignmentEnum.Left));

        // rows across the page
        int y = margin + detail_column_left.length * rowheight;
        int widex = margin + labelwidth + 4;
        int widewidth = contentwidth - labelwidth - 4;
        list.add(new JPDFXML("IGCFILE", size, margin, y, labelwidth, rowheight, XAlignmentEnum.Left, widex, y, widewidth, rowheight, XAlignmentEnum.Left));
        y += rowheight;
        list.add(new JPDFXML("Tags", size, margin, y, labelwidth, rowheight, XAlignmentEnum.Left, widex, y, widewidth, rowheight, XAlignmentEnum.Left));
        y += rowheight;
        list.add(new JPDFXML("Comment", size, margin, y, labelwidth, rowheight, XAlignmentEnum.Left, widex, y, widewidth, 3 * rowheight, XAlignmentEnum.Justify));
        y += 3 * rowheight + rowheight / 2;

        // map, diagrams and photos
        int gap = 6;
        int graphicsheight = height - margin - y;
        int mapheight = Math.round(graphicsheight * 0.55f);
        list.add(new JPDFXML("Map", size, margin, y, 0, 0, XAlignmentEnum.Left, margin, y, contentwidth, mapheight, XAlignmentEnum.Left));
        y += mapheight + gap;

        String[] cells =
        {
            "DGR_Height", "DGR_Vario", "DGR_Speed", "DGR_Distance", "DGR_Heading", "Photos"
        };
        int cellwidth = (contentwidth - 2 * gap) / 3;
        int cellheight = (graphicsheight - mapheight - 2 * gap) / 2;
        for (int i = 0; i < cells.length; i++)
        {
            int x = margin + (i % 3) * (cellwidth + gap);
            int cy = y + (i / 3) * (cellheight + gap);
            if (cells[i].equals("Photos"))
            {
                list.add(new JPDFXML(cells[i], size, x, cy, cellwidth, rowheight, XAlignmentEnum.Left, x, cy + rowheight, cellwidth, cellheight - rowheight, XAlignmentEnum.Left));
            }
            else
            {
                list.add(new JPDFXML(cells[i], size, x, cy, 0, 0, XAlignmentEnum.Left, x, cy, cellwidth, cellheight, XAlignmentEnum.Left));
            }
        }
    }
}
