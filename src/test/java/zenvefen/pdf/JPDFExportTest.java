/*
 * Tests the PDF flight-book export and the saving of layouts. SetUp points Main.SavePath at a
 * fresh temporary folder and fills the static tag and start-icon tables, because the export reads
 * these statics. It also replaces the shared JFlightlist.flightlist. The first test builds three
 * flights, of which two are selected, runs the export worker and inspects the PDF page by page
 * with PDFBox text extraction. The second writes a modified A4 list layout to XML, reads it into a
 * new exporter and compares it field by field.
 */
package zenvefen.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pdfclown.documents.contents.composition.XAlignmentEnum;

import zenvefen.JCommon;
import zenvefen.JFlight;
import zenvefen.JFlightTime;
import zenvefen.JFlightlist;
import zenvefen.Main;

public class JPDFExportTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void SetUp()
    {
        // Backslashes become slashes so that SavePath fits the paths the test joins with "/", such
        // as SavePath + "/book.pdf".
        Main.SavePath = folder.getRoot().getAbsolutePath().replace('\\', '/');
        Main.taglist_filenames = new String[Main.taglist.length];
        for (int i = 0; i < Main.taglist.length; i++)
        {
            // Each tag gets the icon path "/resource/<tag>.gif", one entry per taglist entry.
            Main.taglist_filenames[i] = "/resource/" + Main.taglist[i] + ".gif";
        }
        Main.icon_start = new ImageIcon[]
        {
            JCommon.GetImageIcon("/resource/unknown.gif"), JCommon.GetImageIcon("/resource/mountain.gif")
        };
        // Index 1 is the start type that Flight() sets, so the first page is expected to contain
        // this description, "Mountain".
        Main.icon_start[1].setDescription("Mountain");
        // A fresh list for every test, so flights and selection counts from another test cannot
        // carry over.
        JFlightlist.flightlist = new JFlightlist();
    }

    /**
     * Builds a selected flight dated 14.07.2024 with start type 1, the first tag and no track.
     */
    static JFlight Flight(int number, String pilot, String site, String comment)
    {
        JFlight f = new JFlight();
        f.flightnumber = number;
        f.pilot.SetOriginal(pilot);
        f.site.SetOriginal(site);
        f.comment = comment;
        f.date.SetDate("14.07.2024");
        f.starttype = 1;
        f.taglist.add(Main.taglist[0]);
        f.igcinfo = -1;     // no track: no map or diagram views are needed
        f.SetSelected(true);
        return (f);
    }

    @Test
    public void ExportsTwoFlightsWithTheA4Layout() throws Exception
    {
        new JPDFExport().CreateStandardLayouts();
        // The four standard layout files are expected in this order.
        assertEquals(Arrays.asList("layoutA4.pdf.xml", "layoutA4SimpleList.pdf.xml", "layoutA5.pdf.xml", "layoutLetter.pdf.xml"), JPDFChooseLayoutDialog.LayoutFilenames());

        JFlightlist.flightlist.list.add(Flight(7, "Anna Alpin", "Fiesch", "Thermals up to 3000 m over the Eggishorn, landed near the station."));
        // 23:30:25 plus the UTC correction of 9:00:00 gives 32:30:25, past midnight, so the export
        // is expected to show 08:30:25 on 15.07.2024 (checked below).
        JFlightlist.flightlist.list.get(0).startTime.Set(new JFlightTime(23, 30, 25));
        JFlightlist.flightlist.list.get(0).UTCCorrection.Set(new JFlightTime(9, 0, 0));
        JFlightlist.flightlist.list.add(new JFlight());     // not selected: not exported
        // The negative flight number -3 is expected to appear on page 2 as "G3".
        JFlightlist.flightlist.list.add(Flight(-3, "Beat Berger", "Amden", "Gliding flight"));

        JPDFExport export = new JPDFExport();
        export.ReadXMLLayout("layoutA4.pdf.xml");
        String pdf = Main.SavePath + "/book.pdf";
        // ExportPDFThread is an inner class and so needs an exporter instance. get waits at most
        // 120 seconds, so the PDF is complete before PDFBox opens it.
        JPDFExport.ExportPDFThread thread = export.new ExportPDFThread(pdf);
        thread.execute();
        thread.get(120, TimeUnit.SECONDS);

        PDDocument document = PDDocument.load(new File(pdf));
        try
        {
            // One page per selected flight; the unselected empty flight adds none.
            assertEquals(2, document.getNumberOfPages());
            // An A4 page is 595.27 points wide, inside the 0.5 tolerance.
            assertEquals(595, document.getPage(0).getMediaBox().getWidth(), 0.5);
            PDFTextStripper stripper = new PDFTextStripper();
            // Text extraction is limited to page 1, so each flight's text is checked on its own
            // page.
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            String first = stripper.getText(document);
            assertTrue(first, first.contains("Anna Alpin"));
            assertTrue(first, first.contains("Fiesch"));
            assertTrue(first, first.contains("15.07.2024"));    // the local date
            assertTrue(first, first.contains("Mountain"));
            assertTrue(first, first.contains("Launch site"));    // a label
            assertTrue(first, first.contains("08:30:25") && !first.contains("32:30:25"));    // local start time as a time of day
            assertTrue(first, !first.contains("Beat Berger"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String second = stripper.getText(document);
            assertTrue(second, second.contains("Beat Berger"));
            assertTrue(second, second.contains("G3"));
        }
        finally
        {
            // Closed in finally so the file is released even when an assertion fails.
            document.close();
        }
        // the selection is restored
        assertTrue(JFlightlist.flightlist.list.get(0).IsSelected() && JFlightlist.flightlist.list.get(2).IsSelected());
        // After the export the list must again report exactly the two selected flights.
        assertEquals(2, JFlightlist.flightlist.numberofselectedflights);
    }

    @Test
    public void LayoutIsWrittenAndReadBack()
    {
        JPDFExport export = new JPDFExport();
        export.layout.A4ListLayout();
        // debug and the second element's alignment are set before writing, so the read-back shows
        // that these values are stored in the XML.
        export.layout.debug = true;
        export.layout.list.get(1).text_align = XAlignmentEnum.Center;
        export.WriteLayout("my.pdf.xml");

        JPDFExport read = new JPDFExport();
        read.ReadXMLLayout("my.pdf.xml");
        // 30 flights per page is the value the A4 list layout is expected to give.
        assertEquals(30, read.layout.number_of_flights_per_page);
        assertEquals(export.layout.repeat_offset_y, read.layout.repeat_offset_y);
        assertTrue(read.layout.debug);
        assertEquals(export.layout.GetPageDimension(), read.layout.GetPageDimension());
        assertEquals(export.layout.list.size(), read.layout.list.size());
        for (int i = 0; i < export.layout.list.size(); i++)
        {
            JPDFXML a = export.layout.list.get(i);
            JPDFXML b = read.layout.list.get(i);
            assertEquals(a.ID, b.ID);
            assertEquals(a.text_align, b.text_align);
            assertEquals(a.id_align, b.id_align);
            assertEquals(a.getIDpos(), b.getIDpos());
            // The numeric fields are compared as one list, so a failure shows all of them at once.
            assertEquals(Arrays.asList(a.text_posx, a.text_posy, a.text_width, a.text_height, a.charsize, a.id_color_b),
                    Arrays.asList(b.text_posx, b.text_posy, b.text_width, b.text_height, b.charsize, b.id_color_b));
        }
        assertEquals(XAlignmentEnum.Center, read.layout.list.get(1).text_align);
    }
}
