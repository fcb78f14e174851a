/*
 * Exports the flights selected in the global flight list to a PDF file, placing each flight's data
 * according to an XML layout read from the save path. Start asks for the target file and a layout
 * and loads that layout into the shared layout field. It then runs ExportPDFThread, which builds a
 * PDF Clown document, loads the font, creates the icon XObjects through CreateIcons, and calls
 * populate once per flight. populate walks the layout entries, drawing text through DrawField and
 * images through the JPEG helpers, including snapshots of JView diagrams and maps.
 * CreateStandardLayouts writes the built-in layouts back as XML through WriteLayout.
 */
package zenvefen.pdf;

import zenvefen.JCommon;
import zenvefen.JCustomProgressWindow;
import zenvefen.JFlight;
import zenvefen.JFlightDataContainer;
import zenvefen.JFlightlist;
import zenvefen.JLocale;
import zenvefen.JLogger;
import zenvefen.JMapPanel;
import zenvefen.JView;
import zenvefen.Main;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.pdfclown.documents.Document;
import org.pdfclown.documents.Page;
import org.pdfclown.documents.contents.colorSpaces.DeviceRGBColor;
import org.pdfclown.documents.contents.composition.BlockComposer;
import org.pdfclown.documents.contents.composition.PrimitiveComposer;
import org.pdfclown.documents.contents.composition.YAlignmentEnum;
import org.pdfclown.documents.contents.entities.JpegImage;
import org.pdfclown.documents.contents.fonts.Font;
import org.pdfclown.documents.contents.xObjects.XObject;
import org.pdfclown.files.SerializationModeEnum;
import org.pdfclown.objects.PdfReference;
import org.pdfclown.tools.PageManager;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Export state shared by all steps of one run: ReadXMLLayout replaces layout, and the worker
 * replaces font and the icon arrays on every export.
 */
public class JPDFExport {
    
    /**
     * Factor by which photos and views are rendered in pixels before being placed at layout size.
     * For example, a 200×100 field gets a 600×300 bitmap, which is drawn into 200×100 PDF units
     * for sharper output.
     */
    int image_magnification = 3;


    /**
     * JPEG quality passed to the image writer for view snapshots in GetJView; the range is 0 to 1,
     * and higher means less compression.
     */
    final float jpeg_compression = 0.9f;  // high quality
    
    /**
     * Resource paths whose array position is the value of flug.igcinfo; populate uses that value
     * as an index, so the order decides which icon a flight shows.
     */
    String[] icon_igc = { "/resource/igc.gif", "/resource/igc_og.gif", "/resource/igc_ob.gif"};
    /**
     * Filled by CreateIcons, index for index parallel to icon_igc.
     */
    XObject[] icon_x_igc = null;

    /**
     * Icon order matches flug.olc.category, which populate uses as an index whenever the category
     * is not negative.
     */
    String[] icon_olc = { "/resource/icon_turnpoints.gif", "/resource/icon_triangle_free.gif", "/resource/icon_triangle_fai.gif"};
    XObject[] icon_x_olc = null;

    /**
     * Indexed by flug.starttype; populate checks the index against the length of icon_x_start
     * before drawing.
     */
    String[] icon_start = { "/resource/unknown.gif", "/resource/mountain.gif", "/resource/winch.gif", "/resource/ultralight.gif", "/resource/other.gif", "/resource/powered.gif", "/resource/estart.gif", "/resource/gh.gif", "/resource/trike.gif"};
    XObject[] icon_x_start = null;

    /**
     * Built from Main.taglist_filenames, but populate indexes it with positions in Main.taglist,
     * so the two arrays must line up.
     */
    XObject[] icon_x_tag = null;

    /**
     * Shown after the tag icons whenever a flight has at least one picture header.
     */
    String icon_foto = "/resource/photos.gif";
    XObject icon_x_foto = null;

    /**
     * Loaded once per export in doInBackground; every DrawField call sets it at the entry's
     * charsize.
     */
    Font font = null;

    /**
     * Entries carry an ID plus label and text boxes; number_of_flights_per_page and
     * repeat_offset_y control how flights are stacked on a page.
     */
    JPDFLayout layout = new JPDFLayout();
    
    
    /**
     * Entry point of the export: checks the selection, asks for a PDF file name and a layout,
     * loads the layout, and starts the background worker. Cancelling either dialog ends the export
     * without creating a file.
     */
    public void Start() {
        
        // With nothing selected, only the error dialog appears and no file dialog opens.
        if (0 == JFlightlist.flightlist.NumberOfFlightSelected()) {
            JOptionPane.showMessageDialog(null, JLocale.International.getString("MessageNoFlightSelect"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
        } else {

            Main.filechooser.setDialogTitle(JLocale.International.getString("ExportPDF"));
            // The chooser is shared through Main, so its filters are reset before only the PDF
            // filter is offered.
            Main.filechooser.resetChoosableFileFilters();
            Main.filechooser.setAcceptAllFileFilterUsed(false);
            Main.filechooser.addChoosableFileFilter(new JPDFFilenameFilter());
                        
            if (Main.filechooser.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
                // Resets the filters again so later users of the shared chooser do not inherit the
                // PDF filter.
                Main.filechooser.resetChoosableFileFilters();
                try {
                    // The canonical path can throw IOException, which the catch below only logs.
                    String filename = Main.filechooser.getSelectedFile().getCanonicalFile().toString();
                    
                    // The extension check ignores case: "flights" becomes "flights.pdf", while
                    // "A.PDF" stays as it is.
                    if (!filename.toLowerCase().endsWith(".pdf")) {
                        filename += ".pdf";
                    }

                    // Layout XML auswählen
                    JPDFChooseLayoutDialog dialog = new JPDFChooseLayoutDialog();
                    // Returns null when the layout dialog is cancelled, which leads to the abort
                    // log below.
                    String layoutfilename = dialog.Choose();
 
                    if (layoutfilename != null) {
                        // ReadXMLLayout logs its errors and returns normally, so an empty entry
                        // list is the only sign here that the layout could not be used.
                        ReadXMLLayout(layoutfilename);
                        if (layout.list.isEmpty()) {
                            // Layout nicht lesbar: kein leeres PDF erzeugen
                            JOptionPane.showMessageDialog(null, JLocale.International.getString("PDFLayoutUnreadable") + " " + layoutfilename, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Export als Hintergrund Thread
                        ExportPDFThread thread = new ExportPDFThread(filename);
                        // execute returns at once; doInBackground runs on a worker thread and done
                        // runs afterwards on the event thread.
                        thread.execute();   // starte Export Thread
                    } else {
                        JLogger.log.info("PDF Export abort");
                    }

                } catch (IOException ex) {
                    JLogger.log.error("### Exception in PDF Export: "+ex);
                }
            }
        }
    }
    
    
        
    // Hintergrund Thread führt Export im Hintergrund aus
    public class ExportPDFThread extends SwingWorker<Integer, Void> {
    /**
     * Progress window owned by this worker; done closes it.
     */
    JCustomProgressWindow progress = new JCustomProgressWindow();
    String filename = "";

        /**
         * The constructor runs on the caller's thread, so the progress window is prepared and
         * shown before the worker starts, beginning at 1 percent.
         */
        public ExportPDFThread(String fname) { 
            filename = fname;
            progress.frame.setModal(true);     //fenster immer im Vordergrund bis zum Ende der Aktion
            progress.Update(JLocale.International.getString("Wait") + ":  " + JLocale.International.getString("ExportPDF"), 1);
            progress.Show();
        }

        @Override
        protected Integer doInBackground() throws Exception {

            JLogger.log.info("Export to PDF: " + filename);

            org.pdfclown.files.File file;
            Document document;
            PrimitiveComposer composer = null;

            file = new org.pdfclown.files.File();
            document = file.getDocument();


            // The font file in Main.SavePath is the one that CreateStandardLayouts copies there.
            // If loading it throws, the exception ends the worker and done logs it.
            font = Font.get(document, Main.SavePath + "/genr102.ttf");  // load font from file

            // Icons erzeugen
            CreateIcons(document);

            // Selektierte Flüge in eine eigene Liste speichern und die Selektion aufheben
            List<Integer> selection = new ArrayList<Integer>();
            // Records the list indices of the selected flights before the selection is changed.
            for (int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++) {
                if (JFlightlist.flightlist.list.get(nr).IsSelected()) {
                    selection.add(nr);
                }
            }
            // Clears the selection so each flight can be made the only selected flight while
            // populate runs. The views rendered in GetJView and the map positioning read the
            // global flight list.
            JFlightlist.flightlist.ClearSelection();    // Selektion aufheben

            for (int nr = 0; nr < selection.size(); nr++) {
                JFlightlist.flightlist.list.get(selection.get(nr)).SetSelected(true);  // wieder selektieren
                JFlightlist.flightlist.selectedflight = selection.get(nr);
                JFlightlist.flightlist.numberofselectedflights = 1;

                JLogger.log.debug("Logpoints: "+JFlightlist.flightlist.list.get(selection.get(nr)).logpointlist.size());

                // check memory
                long heapSize = Runtime.getRuntime().totalMemory();
                // Usable heap is estimated as max − total + free. For example, with max 256 MB,
                // total 200 MB and free 10 MB, that gives 66 MB, which passes the 30 MB limit.
                long heapMaxSize = Runtime.getRuntime().maxMemory();
                long heapFreeSize = Runtime.getRuntime().freeMemory();
                if (((heapMaxSize-heapSize+heapFreeSize)) < 30 * 1024 * 1024) { // Ab 30 MB freier Heap space Meldung
                    JLogger.log.info("Heap space (max:" + heapMaxSize/1024/1024 + "M): " + heapSize / 1024 / 1024 + "M  - Free Heap: " + heapFreeSize / 1024 / 1024 + "M");
                    JLogger.log.error("### Memory too low! Skip following flights in PDF-Export: Call Java Runtime with -Xms Option to increase Heap Size!");
                    JOptionPane.showMessageDialog(null, JLocale.International.getString("MessageHeapMemoryLow"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    JFlightlist.flightlist.list.get(selection.get(nr)).SetSelected(false); // flag zurücksetzen
                    // Setting the counter to the list size ends the loop; flights already placed
                    // on pages are still saved below.
                    nr = selection.size();  // Export beenden
                } else {

                    // Starts a new page whenever the flight's position is a multiple of the
                    // per-page count; with 2 per page, flights 0, 2 and 4 open pages. The count
                    // must be at least 1 because it is a divisor here and below.
                    if ((nr == 0) || ((nr % layout.number_of_flights_per_page) == 0)) {
                        // Neue Page erzeugen
                        Page page = new Page(document);
                        document.getPages().add(page);
                        page.setSize(layout.GetPageDimension());
                        composer = new PrimitiveComposer(page);
                    }

                    // Page Size Debug Ausgabe Section
                    for(int j = 0; j < document.getPages().size(); j++) {
                         Set<PdfReference> visitedReferences = new HashSet<PdfReference>();

                        long pageFullDataSize = PageManager.getSize(document.getPages().get(j));
                        long pageDifferentialDataSize = PageManager.getSize(document.getPages().get(j), visitedReferences);
                        JLogger.log.debug("Page Size (" + j + "): " + pageFullDataSize/1024 + "/" + pageDifferentialDataSize / 1024);
                    }


                    // The vertical offset is the flight's slot on the page times repeat_offset_y.
                    // With 3 per page and an offset of 250, flight 4 sits in slot 1 at offset 250.
                    populate(document, composer, JFlightlist.flightlist.list.get(selection.get(nr)), (nr % layout.number_of_flights_per_page) * layout.repeat_offset_y);
                    // Percent is 100·(nr+1)/(count+2), so 3 flights report 20, 40 and 60, leaving
                    // room for the save step at 100.
                    progress.Update(JLocale.International.getString("Wait") + ":  " + JLocale.International.getString("ExportPDF"), (int) (100.0 * (nr + 1) / (selection.size() + 2)));

                    // Deselects the flight again so only the next flight is selected during its
                    // own populate call.
                    JFlightlist.flightlist.list.get(selection.get(nr)).SetSelected(false);  // flag zurücksetzen
                }
            }

            progress.Update(JLocale.International.getString("Wait") + ":  " + JLocale.International.getString("Save"), 100);
            try {
                // A save error is reported to the user, but the code continues so the selection is
                // still restored.
                file.save(filename, SerializationModeEnum.Standard);
            } catch (IOException ex) {
                JLogger.log.error("### Error in ExportPDFThread.filesave: " + ex);
                JOptionPane.showMessageDialog(null, JLocale.International.getString("MessageCouldNotSavePDF"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }

            // Selektion wiederherstellen
            for (int nr = 0; nr < selection.size(); nr++) {
                JFlightlist.flightlist.list.get(selection.get(nr)).SetSelected(true);  // selektieren
                JFlightlist.flightlist.selectedflight = selection.get(nr);
            }
            JFlightlist.flightlist.numberofselectedflights = selection.size();

            return 0;
        }

        @Override
        protected void done() {
            JLogger.log.debug("Finshed Export PDF");
            progress.Close();

            // Falls 'doInBackground' eine Exception geworfen hat, wirft get eine ExecutionException.
            try {
                get();
            } catch (Exception ex) {
                JLogger.log.error("### Error in PDF Export Thread: "+ex);
            }
        }
    }




    /**
     * Serializes the current layout field as XML with Simple XML into Main.SavePath; every error
     * is logged and none is thrown.
     */
    public void WriteLayout(String filename) {
        try {
            TFileOutputStream tfos = new TFileOutputStream(Main.SavePath+"/"+filename);
            Serializer serializer = new Persister();
            try {
                serializer.write(layout, tfos);
            } catch (Exception e) {
                JLogger.log.error("### Exception in serialize.write PDFLayout: "+e);
            }finally {
                // Closing in finally releases the file even when serialization fails.
                tfos.close();
            }
        } catch (Exception e) {
            JLogger.log.error("### Exception in write PDFLayout: "+e);
        }
    }


    /**
     * Replaces layout with a new JPDFLayout before reading, so a failed read never leaves the
     * previous layout in place. The false flag selects Simple XML's non-strict mode, in which XML
     * elements without a matching field are ignored.
     */
    public void ReadXMLLayout(String filename) {
        layout = new JPDFLayout();

        try {
            TFileInputStream tfis = new TFileInputStream(Main.SavePath + "/" + filename);
            Serializer serializer = new Persister();
            try {
                layout = serializer.read(JPDFLayout.class, tfis, false);
            } catch (Exception e) {
                JLogger.log.error("### Exception in serialize.read PDFLayout: "+e);
            }finally {
                tfis.close();
            }
        } catch (Exception e) {
            JLogger.log.error("### Exception in read PDFLayout: "+e);
        }
    }



    /**
     * Embeds a resource icon at its natural size with JPEG quality 1.0.
     */
    private XObject GetImagefromRessource(String name, Document document) {
        return GetImagefromImageIcon(JCommon.GetImageIcon(name), document, 1.0f);
    }

    /**
     * Width and height of 0 mean the image keeps its own pixel size.
     */
    private XObject GetImagefromImageIcon(ImageIcon icon, Document document, float compression) {
        return GetImagefromImageIcon(icon, document, compression, 0, 0);
    }

    /**
     * Draws the icon into an RGB bitmap, writes it as a JPEG temporary file at the given quality,
     * and turns that file into an XObject of the document. Returns null if writing or reading the
     * file fails with IOException.
     */
    private XObject GetImagefromImageIcon(ImageIcon icon, Document document, float compression, int width, int height) {

        XObject ret = null;

        Image ii = icon.getImage();
        int w = ii.getWidth(null);
        int h = ii.getHeight(null);

        // The override applies only when both sizes are non-zero; (300, 0) keeps the natural size.
        if (0 != width && 0 != height) {
            w = width;
            h = height;
        }

        // draw image with own size
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Scales the source image to w×h, so a requested size that differs from the original
        // image's shape distorts it.
        g2.drawImage(ii, 0, 0, w, h, Color.white, null);
        g2.dispose();

        try {
            // JPEG mit vorgegebener Qualität schreiben
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionQuality(compression);

            // The JPEG is passed to JpegImage by path, so it goes through a temporary file that is
            // deleted once the XObject exists.
            File fos = TFile.createTempFile("convert", "jpg");
            FileImageOutputStream output = new FileImageOutputStream(fos);
            writer.setOutput(output);
            IIOImage image = new IIOImage(bi, null, null);
            writer.write(null, image, iwp);
            writer.dispose();
            output.close();
            JLogger.log.debug("Image File size: (" + compression + ") " + new TFile(fos.getAbsolutePath()).length() / 1024 + " kB");

            // The XObject is created within the given document, so it can only be used on that
            // document's pages.
            ret = JpegImage.get(fos.getAbsolutePath()).toXObject(document);
            fos.delete();

       } catch (IOException ex) {
            JLogger.log.error("### Exception in GetImagefromRessource: ", ex);
        }
        return ret;
    }




    /**
     * Renders a JView of the given mode off screen at aspectx×aspecty pixels, copying settings
     * from open views of the same mode. Painting happens on the event thread through
     * invokeAndWait, so this method must be called from another thread, as the export worker does.
     * The result is embedded as a JPEG at jpeg_compression, or null if an IOException occurs.
     */
    private XObject GetJView(int viewmode, int aspectx, int aspecty, Document document) {

        XObject ret = null;

        JView jView = new JView(Main.multidockablefactory);
        jView.viewmode = viewmode;
        jView.view_minimap = false;
        jView.view_zoomtocutflight = true;  // Kartenflug auf selektiertem Flug zentrieren.
        // Settings von offenen Views mit gleichem Viewmode übernehmen
        for (int i = 1; i < Main.control.getCDockableCount(); i++) {
            if (Main.control.getCDockable(i).getClass().equals(JView.class)) {
                if (((JView) Main.control.getCDockable(i)).viewmode == viewmode) {
                    ((JView) Main.control.getCDockable(i)).CopySettings(jView);
                }
            }
        }
        // darf erst nach den Copy aufgerufen werden
        jView.ReDraw();

        final JFrame frame = new JFrame();
        frame.add(jView.panel);
        // The frame is 20 pixels larger than the panel in each direction and is never made
        // visible; it only hosts the panel while painting.
        frame.setSize(aspectx +20, aspecty +20);

        jView.panel.setVisible(true);
        jView.panel.setSize(aspectx, aspecty);

        // Conversion Map in BufferedImage
        final BufferedImage bi = new BufferedImage(jView.panel.getWidth(), jView.panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D big2d = bi.createGraphics();

        // Map tiles arrive asynchronously: the first paint starts loading them, the loop waits for
        // them, and the second paint draws whatever has arrived.
        if (viewmode == JView.MODE_MAP) {    // Karte

            ((JMapPanel) jView.panel).SetPaintSize(aspectx, aspecty);
            ((JMapPanel) jView.panel).CalcMapPositionFromFlightlist(); // Pos neu berechnen wegen neuer painsize

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                        JLogger.log.debug("First Paint");
                    frame.createBufferStrategy(1);
                        ((JMapPanel) jView.panel).paint(big2d);
                }
                 });
            } catch (Exception ex) {
                JLogger.log.error("### First Paint ", ex);
            }

            try {
                int w = 0;
                int maxwait = 5000;     //ms
                // Polls every 100 ms for at most 5000 ms; tiles finished after 1.3 s end the wait
                // after 13 rounds.
                while (!((JMapPanel) jView.panel).isMapFinished() && w < maxwait) {
                    JLogger.log.debug("Wait for tiles");
                    Thread.sleep(100);
                    w += 100;
                }
                // On timeout, the export continues and the second paint draws the tiles loaded so
                // far.
                if (w >= maxwait) {
                    JLogger.log.warn("Tile loading timeout!");
                }

            } catch (Exception ex) {
                JLogger.log.error("### Exception during Wait for tiles: "+ex);
            }

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                        JLogger.log.debug("Second Paint");
                    frame.createBufferStrategy(1);
                        ((JMapPanel) jView.panel).paint(big2d);
                        JLogger.log.debug("Finished Second Paint");
                }
                 });
            } catch (Exception ex) {
                JLogger.log.error("### Second Paint ", ex);
            }


        } else {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.createBufferStrategy(1);
                    jView.panel.paint(big2d);
                }
            });
        } catch (Exception ex) {
            JLogger.log.error("### JView Paint ", ex);
        }
        }

        // The frame is disposed later on the event thread; the bitmap has already been painted by
        // then and is encoded below.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
        

        try {
            // JPEG mit vorgegebener Qualität schreiben
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionQuality(jpeg_compression);
         
            File fos = TFile.createTempFile("convert", "jpg");
            FileImageOutputStream output = new FileImageOutputStream(fos);
            writer.setOutput(output);
            IIOImage image = new IIOImage(bi, null, null);
            writer.write(null, image, iwp);
            writer.dispose();
            output.close();
            JLogger.log.debug("JView File size: (" + jpeg_compression + ") " + fos.length() / 1024 + " kB");
            ret = JpegImage.get(fos.getAbsolutePath()).toXObject(document);
            fos.delete();
        } catch (IOException ex) {
            JLogger.log.error("### Exception in GetImagefromRessource: "+ex);
        }
        // Releases the bitmap's graphics only after the JPEG has been written.
        big2d.dispose();

        return ret;
    }



    
// Text Block einfügen
    private void DrawField(PrimitiveComposer comp, JPDFXML lay, String text, int y_offset) {

        comp.setFont(font, lay.charsize);
        BlockComposer blockComposer = new BlockComposer(comp);
        Rectangle2D pos;

        // The label is drawn only when its width is non-zero and only for the first flight slot,
        // so stacked list rows share one header.
        if ((lay.id_width != 0) && (y_offset == 0)) {
            // Layout colours are 0–255 per channel and are scaled to 0–1; for example, 128 becomes
            // about 0.502.
            comp.setFillColor(new DeviceRGBColor(lay.id_color_r/255.0,lay.id_color_g/255.0,lay.id_color_b/255.0));
            pos = new Rectangle2D.Double(lay.getID_posx(),lay.getID_posy()+y_offset,lay.getID_width(),lay.getID_height());
            blockComposer.begin(pos, lay.id_align, YAlignmentEnum.Top);
            blockComposer.showText(JLocale.International.getString(lay.getID()));
            blockComposer.end();
        }
        comp.setFillColor(new DeviceRGBColor(lay.text_color_r/255.0,lay.text_color_g/255.0,lay.text_color_b/255.0));
        pos = new Rectangle2D.Double(lay.getText_posx(),lay.getText_posy()+y_offset,lay.getText_width(),lay.getText_height());
        blockComposer.begin(pos, lay.text_align, YAlignmentEnum.Top);

        // A failure while placing the text is logged, and end runs in finally so the block is
        // always closed.
        try {
            blockComposer.showText(text);
        } catch (Exception ex) {
            JLogger.log.error("### Exception in DrawField: "+ex);
        } finally {
            blockComposer.end();
        }
    }


    /**
     * Builds every icon XObject within the given document. Because they belong to that document,
     * the worker calls this again for each export before any populate call.
     */
    private void CreateIcons(Document document) {

        // Icons erzeugen
        icon_x_igc = new XObject[icon_igc.length];
        for (int i=0; i<icon_igc.length; i++) {
            icon_x_igc[i] = GetImagefromRessource(icon_igc[i], document);
        }

        icon_x_olc = new XObject[icon_olc.length];
        for (int i = 0; i < icon_olc.length; i++) {
            icon_x_olc[i] = GetImagefromRessource(icon_olc[i], document);
        }

        icon_x_start = new XObject[icon_start.length];
        for (int i = 0; i < icon_start.length; i++) {
            icon_x_start[i] = GetImagefromRessource(icon_start[i], document);
        }

        // Tag Icons erzeugen
        icon_x_tag = new XObject[Main.taglist_filenames.length];
        for (int i = 0; i < Main.taglist_filenames.length; i++) {
            icon_x_tag[i] = GetImagefromRessource(Main.taglist_filenames[i], document);
        }
        
        icon_x_foto = GetImagefromRessource(icon_foto,document);
    }


    /**
     * Draws one flight: each layout entry is compared with a fixed set of IDs and filled with the
     * matching text, icon, photo grid or rendered view. An entry whose ID matches none draws
     * nothing apart from the debug boxes. Ends by flushing the composer.
     */
    private void populate(Document document, PrimitiveComposer composer, JFlight flug, int y_offset) {

        for (int i = 0; i < layout.list.size(); i++) {

            if (layout.list.get(i).ID.equals("Flightnumber")) {
                // A negative flight number is shown with a G prefix: −12 becomes "G12".
                if (flug.flightnumber < 0) {    // gliding
                    DrawField(composer, layout.list.get(i), "G" + String.valueOf(-flug.flightnumber), y_offset);
                } else {
                    DrawField(composer, layout.list.get(i), String.valueOf(flug.flightnumber), y_offset);
                }
            }

            if (layout.list.get(i).ID.equals("Date")) {
                DrawField(composer, layout.list.get(i), flug.GetDateUTCCorrected().toString(), y_offset); // lokale Uhrzeit
            }

            if (layout.list.get(i).ID.equals("Pilot")) {
                DrawField(composer, layout.list.get(i), flug.pilot.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("Site")) {
                DrawField(composer, layout.list.get(i), flug.site.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("LaunchSite")) {
                DrawField(composer, layout.list.get(i), flug.startplatz, y_offset);
            }

            if (layout.list.get(i).ID.equals("LandingSite")) {
                DrawField(composer, layout.list.get(i), flug.landingsite, y_offset);
            }

            if (layout.list.get(i).ID.equals("Country")) {
                DrawField(composer, layout.list.get(i), flug.country, y_offset);
            }

            if (layout.list.get(i).ID.equals("GliderID")) {
                DrawField(composer, layout.list.get(i), flug.gliderID.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("GliderType")) {
                DrawField(composer, layout.list.get(i), flug.gliderTyp.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("StartTime")) {
                DrawField(composer, layout.list.get(i), flug.startTime.Get().toString(), y_offset);
            }

            if (layout.list.get(i).ID.equals("LocalStartTime")) {
                // Local start time is the UTC start time plus the flight's UTC correction, shown
                // as time of day only.
                DrawField(composer, layout.list.get(i), flug.startTime.Get().add(flug.UTCCorrection.Get()).TimeOfDayString(), y_offset);
            }

            if (layout.list.get(i).ID.equals("StartHeight")) {
                DrawField(composer, layout.list.get(i), String.valueOf(flug.startHeight.Get()) + " m", y_offset);
            }

            if (layout.list.get(i).ID.equals("Duration")) {
                DrawField(composer, layout.list.get(i), flug.duration.Get().toString(), y_offset);
            }

            if (layout.list.get(i).ID.equals("HeightGain")) {
                DrawField(composer, layout.list.get(i), String.valueOf(flug.heightgain.Get()) + " m", y_offset);
            }

            if (layout.list.get(i).ID.equals("MaxHeight")) {
                DrawField(composer, layout.list.get(i), String.valueOf(flug.maxHeight.Get()) + " m", y_offset);
            }
            
            if (layout.list.get(i).ID.equals("LandingHeight")) {
                DrawField(composer, layout.list.get(i), String.valueOf(flug.landingHeight.Get()) + " m", y_offset);
            }

            if (layout.list.get(i).ID.equals("GPSID")) {
                DrawField(composer, layout.list.get(i), flug.manufacturerGps.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("compID")) {
                DrawField(composer, layout.list.get(i), flug.competitionID.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("compClass")) {
                DrawField(composer, layout.list.get(i), flug.competitionClass.Get(), y_offset);
            }

            if (layout.list.get(i).ID.equals("UTCorr")) {
                DrawField(composer, layout.list.get(i), flug.UTCCorrection.Get().toString(), y_offset);
            }

            if (layout.list.get(i).ID.equals("IGCFILE")) {
                DrawField(composer, layout.list.get(i), flug.IGCFilename, y_offset);
            }

            if (layout.list.get(i).ID.equals("Comment")) {
                DrawField(composer, layout.list.get(i), flug.comment, y_offset);
            }

            // StartType is handled twice: here its description text is drawn, and further down an
            // icon is drawn at the same spot. Each branch checks the index against a different
            // array.
            if (layout.list.get(i).ID.equals("StartType")) {
                if ((flug.starttype >= 0) && (flug.starttype < Main.icon_start.length)) {
                    DrawField(composer, layout.list.get(i), Main.icon_start[flug.starttype].getDescription(), y_offset); // mit Text
                }
            }

            if (layout.list.get(i).ID.equals("AverageSpeed")) {
                // A negative OLC category means no scoring result; an empty field is still drawn
                // so its label appears.
                if (flug.olc.category < 0) {
                    DrawField(composer, layout.list.get(i), "", y_offset);
                } else {
                    // The stored speed is divided by 100, so 4235 is printed as 42.35 km/h.
                    DrawField(composer, layout.list.get(i), String.valueOf(flug.avgspeed.Get() / 100.0) + " km/h", y_offset);
                }
            }

            if (layout.list.get(i).ID.equals("OLCCategory")) {
                if (flug.olc.category < 0) {
                    DrawField(composer, layout.list.get(i), "", y_offset);
                } else {
                    DrawField(composer, layout.list.get(i), "", y_offset);
                    // The icon is a square of charsize placed at the top-left of the text box.
                    composer.showXObject(icon_x_olc[flug.olc.category], new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(layout.list.get(i).getCharsize(), layout.list.get(i).getCharsize()));
                }
            }

            if (layout.list.get(i).ID.equals("StartType")) {
                if ((flug.starttype >= 0) && (flug.starttype < icon_x_start.length)) {
                    DrawField(composer, layout.list.get(i), "", y_offset);  // ohne Text
                    composer.showXObject(icon_x_start[flug.starttype], new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(layout.list.get(i).getCharsize(), layout.list.get(i).getCharsize()));
                }
            }

            if (layout.list.get(i).ID.equals("OLCPoints")) {
                if (flug.olc.category < 0) {
                    DrawField(composer, layout.list.get(i), "", y_offset);
                } else {
                    // Points are divided by 10 and rounded, then divided by 100, giving two
                    // decimals: 123456 becomes 12346 and then 123.46.
                    DrawField(composer, layout.list.get(i), String.valueOf((Math.round(flug.olc.FlightPoints[flug.olc.category] / 10.0)) / 100.0), y_offset);
                }
            }

            if (layout.list.get(i).ID.equals("OLCKM")) {
                if (flug.olc.category < 0) {
                    DrawField(composer, layout.list.get(i), "", y_offset);
                } else {
                    // Same scaling as the points: a stored 45678 is shown as 45.68 km.
                    DrawField(composer, layout.list.get(i), String.valueOf((Math.round(flug.olc.FlightDistance[flug.olc.category] / 10.0)) / 100.0) + " km", y_offset);
                }
            }

            if (layout.list.get(i).ID.equals("Tags")) {
                DrawField(composer, layout.list.get(i), "", y_offset);
                // Each tag keeps its fixed slot, j times charsize from the left, so missing tags
                // leave gaps; the photo icon takes the slot after the last tag.
                for (int j = 0; j < Main.taglist.length; j++) {
                    if (flug.taglist.contains(Main.taglist[j])) {
                        composer.showXObject(icon_x_tag[j], new Point2D.Double(layout.list.get(i).text_posx + j * layout.list.get(i).getCharsize(), layout.list.get(i).text_posy + y_offset), new Dimension(layout.list.get(i).getCharsize(), layout.list.get(i).getCharsize()));
                    }
                }
                if (flug.pictureheaderlist.size() > 0) {
                    composer.showXObject(icon_x_foto, new Point2D.Double(layout.list.get(i).text_posx + Main.taglist.length * layout.list.get(i).getCharsize(), layout.list.get(i).text_posy + y_offset), new Dimension(layout.list.get(i).getCharsize(), layout.list.get(i).getCharsize()));
                }
            }

            if (layout.list.get(i).ID.equals("IGCIcon")) {
                // −1 means the flight has no IGC info; any other value is used directly as an
                // index into icon_x_igc.
                if (flug.igcinfo != -1) {
                    composer.showXObject(icon_x_igc[flug.igcinfo], new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(layout.list.get(i).getCharsize(), layout.list.get(i).getCharsize()));
                }
            }

            if (layout.list.get(i).ID.equals("Photos")) {
                DrawField(composer, layout.list.get(i), "", y_offset);

                // Placeholder cell size and column count; the first photo replaces them with
                // computed values.
                int bildy = 50;
                int bildx = 100;
                int modulo = 1;

                // For the first photo, three grids are tried (one, two and three columns), each
                // fitted to the text box by height and then by width. The grid with the least
                // leftover area wins. For a 300×200 box and four 4:3 photos, the leftovers are
                // 46600, 6800 and 30000, so the 2-column grid with 133×100 cells is used.
                for (int j = 0; j < flug.pictureheaderlist.size(); j++) {
                    XObject bild = GetImagefromImageIcon(JFlightDataContainer.GetPicture(flug, j, true), document, 0.9f);
                    if (j == 0) {
                        // Anzahl Bilder pro Zeile und pro Spalte, so dass sie optimal Platz braucht
                        // variante 1
                        Dimension2D bild_size = bild.getSize();
                        double sizex = layout.list.get(i).text_width;
                        double sizey = layout.list.get(i).text_height;
                        // Bild nach Höhe anpassen
                        bildy = (int) Math.round(sizey / flug.pictureheaderlist.size());
                        // errechne Breite mit Bildverhältnis
                        bildx = (int) Math.round((double) bildy / bild_size.getHeight() * bild_size.getWidth());
                        // Falls zu breit nach Breite anpassen
                        if (bildx > sizex) {
                            bildx = (int) Math.round(sizex);
                            bildy = (int) Math.round((bildx / bild_size.getWidth()) * bild_size.getHeight());
                        }
                        double restplatz = sizex * sizey - flug.pictureheaderlist.size() * bildx * bildy;

                        // variante 2, feste anzahl Breite
                        int bildy2 = (int) Math.round(sizey / Math.ceil(flug.pictureheaderlist.size() / 2.0));
                        // errechne Breite mit Bildverhältnis
                        int bildx2 = (int) Math.round((double) bildy2 / bild_size.getHeight() * bild_size.getWidth());
                        // Falls zu breit nach Breite anpassen
                        if (bildx2 > sizex / 2.0) {
                            bildx2 = (int) Math.round(sizex / 2.0);
                            bildy2 = (int) Math.round((bildx2 / bild_size.getWidth()) * bild_size.getHeight());
                        }
                        double restplatz2 = sizex * sizey - flug.pictureheaderlist.size() * bildx2 * bildy2;

                        // variante 3, feste anzahl Breite
                        int bildy3 = (int) Math.round(sizey / Math.ceil(flug.pictureheaderlist.size() / 3.0));
                        // errechne Breite mit Bildverhältnis
                        int bildx3 = (int) Math.round(bildy3 / bild_size.getHeight() * bild_size.getWidth());
                        // Falls zu breit nach Breite anpassen
                        if (bildx3 > sizex / 3.0) {
                            bildx3 = (int) Math.round(sizex / 3.0);
                            bildy3 = (int) Math.round((bildx3 / bild_size.getWidth()) * bild_size.getHeight());
                        }
                        double restplatz3 = sizex * sizey - flug.pictureheaderlist.size() * bildx3 * bildy3;

                        // Both comparisons are strict, so on a tie for the smallest leftover, the
                        // earlier variant is kept.
                        if ((restplatz2 < restplatz) && (restplatz2 < restplatz3)) {
                            bildx = bildx2;
                            bildy = bildy2;
                            modulo = 2;
                        }
                        if ((restplatz3 < restplatz) && (restplatz3 < restplatz2)) {
                            bildx = bildx3;
                            bildy = bildy3;
                            modulo = 3;
                        }

                        

                        JLogger.log.debug(restplatz  + " " + restplatz2 + " " + restplatz3);
                    }

                    // mit grösserer Grösse nochmals laden
                    bild = GetImagefromImageIcon(JFlightDataContainer.GetPicture(flug, j, true), document, 0.9f, bildx*image_magnification, bildy*image_magnification);

                    // optimal Fit
                    int aspecty = Math.round(bildy);
                    // Fits the reloaded image into the cell by height first, then by width if it
                    // would be too wide, keeping that image's ratio.
                    int aspectx = (int) Math.round((double) aspecty / bild.getSize().getHeight() * bild.getSize().getWidth());
                    if (aspectx > bildx) {
                        aspectx = Math.round(bildx);
                        aspecty = (int) Math.round((bildx / bild.getSize().getWidth()) * bild.getSize().getHeight());
                    }

                    // Photos fill rows left to right: column is j % modulo and row is j / modulo,
                    // so with 2 columns, photo 3 lands at (x+133, y+100) in the example above.
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx + bildx * (j % modulo), layout.list.get(i).text_posy + bildy * (j / modulo) + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            if (layout.list.get(i).ID.equals("DGR_Distance")) {
                if (flug.igcinfo != -1) {
                    // Views are only drawn for flights with IGC info. They are rendered at field
                    // size times image_magnification, then placed at field size.
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_DISTANCE, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            if (layout.list.get(i).ID.equals("DGR_Height")) {
                if (flug.igcinfo != -1) {
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_HEIGHT, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            if (layout.list.get(i).ID.equals("DGR_Vario")) {
                if (flug.igcinfo != -1) {
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_VARIO, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            if (layout.list.get(i).ID.equals("DGR_Speed")) {
                if (flug.igcinfo != -1) {
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_SPEED, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            if (layout.list.get(i).ID.equals("DGR_Heading")) {
                if (flug.igcinfo != -1) {
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_HEADING, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            // The map uses the same sizing, but GetJView also waits up to 5 s for map tiles.
            if (layout.list.get(i).ID.equals("Map")) {
                if (flug.igcinfo != -1) {
                    int aspectx = (int) Math.round(layout.list.get(i).text_width);
                    int aspecty = (int) Math.round(layout.list.get(i).text_height);
                    XObject bild = GetJView(JView.MODE_MAP, aspectx*image_magnification, aspecty*image_magnification, document);
                    composer.showXObject(bild, new Point2D.Double(layout.list.get(i).text_posx, layout.list.get(i).text_posy + y_offset), new Dimension(aspectx, aspecty));
                }
            }

            // Debug mode outlines the boxes: the blue label box only for the first slot and when
            // it has a width, the red text box for every slot.
            if (layout.debug) {
                // draw Layout Boxen
                composer.setLineWidth(1);
                Rectangle2D pos;

                if (y_offset == 0) { // nicht 2x malen
                    composer.setStrokeColor(new DeviceRGBColor(0,0,1));     // blue
                    pos = new Rectangle2D.Double(layout.list.get(i).getID_posx(),layout.list.get(i).getID_posy()+y_offset,layout.list.get(i).getID_width(),layout.list.get(i).getID_height());
                    if ((layout.list.get(i).getIDpos().width != 0) && (y_offset == 0)) {
                        composer.drawRectangle(pos); //nur mit Breite ungleich 0
                    }
	    	    composer.stroke();
                }

	    	pos = new Rectangle2D.Double(layout.list.get(i).getText_posx(),layout.list.get(i).getText_posy()+y_offset,layout.list.get(i).getText_width(),layout.list.get(i).getText_height());
                composer.setStrokeColor(new DeviceRGBColor(1,0,0));     // red
                composer.drawRectangle(pos);
	    	composer.stroke();
            }
        }
        // Writes this flight's drawing operations to the current page's contents.
        composer.flush();
    }


    /**
     * Writes the four built-in layouts as XML, each with a preview JPG, and copies the font used
     * by the export into Main.SavePath. Each layout overwrites the layout field in turn, so
     * afterwards it holds the A4 list layout.
     */
    public void CreateStandardLayouts() {
        // Standard Layouts erzeugen
        
        JLogger.log.info("Create PDF Layout: layoutA5.pdf.xml");
        layout.A5DefaultLayout();
        WriteLayout("layoutA5.pdf.xml");
        JCommon.CopyJPGFromRessource("/resource/layoutA5.pdf.jpg", Main.SavePath + "/" + "layoutA5.pdf.jpg");

        JLogger.log.info("Create PDF Layout: layoutA4.pdf.xml");
        layout.A4DefaultLayout();
        WriteLayout("layoutA4.pdf.xml");
        JCommon.CopyJPGFromRessource("/resource/layoutA4.pdf.jpg", Main.SavePath + "/" + "layoutA4.pdf.jpg");
        
        JLogger.log.info("Create PDF Layout: layoutLetter.pdf.xml");
        layout.LetterDefaultLayout();
        WriteLayout("layoutLetter.pdf.xml");
        JCommon.CopyJPGFromRessource("/resource/layoutLetter.pdf.jpg", Main.SavePath + "/" + "layoutLetter.pdf.jpg");

        JLogger.log.info("Create PDF Layout: layoutA4SimpleList.pdf.xml");
        layout.A4ListLayout();
        WriteLayout("layoutA4SimpleList.pdf.xml");
        JCommon.CopyJPGFromRessource("/resource/layoutA4SimpleList.pdf.jpg", Main.SavePath + "/" + "layoutA4SimpleList.pdf.jpg");

        JCommon.CopyFileFromRessource("/resource/genr102.ttf", Main.SavePath + "/genr102.ttf");  // copy font to config dir
    }

}
