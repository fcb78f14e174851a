/*
 * Tests the elevation-grid code: importing Esri ASCII grid files, reading them back, interpolating
 * heights and rendering coloured map tiles. setUp gives Main.SavePath a fresh "save" folder and
 * empties the static JSRTM.srtm_list, which would otherwise keep grids from an earlier test.
 * Source grids are written to the temporary root, outside SavePath, so imported copies and
 * originals stay apart.
 */
package zenvefen.srtm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import zenvefen.Main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSRTMTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws IOException
    {
        Main.SavePath = tmp.newFolder("save").getPath().replace("\\", "/");
        JSRTM.srtm_list.clear();
    }

    private File Write(String name, String text) throws IOException
    {
        // Files go to the temporary root, not into SavePath, the way a user would pick them from
        // elsewhere.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    public void importReadAndHeights() throws IOException
    {
        // Grid a covers lon 10..13 and lat 45..48 in 1-degree cells; its first row is the northern
        // one, lat 47..48. The NODATA cell covers lon 12..13 and lat 46..47.
        File a = Write("a.asc", "ncols 3\nnrows 3\nxllcorner 10\nyllcorner 45\ncellsize 1\nNODATA_value -9999\n"
                + "100 200 300\n400 500 -9999\n700 800 900\n");
        // Upper-case keys, CRLF line ends, exponent notation (1.0e3 = 1000) and a lower-left cell
        // centre of 20.5/45.5, so the cell centres lie at lon 20.5 and 21.5.
        File b = Write("b.asc", "NCOLS 2\r\nNROWS 1\r\nXLLCENTER 20.5\r\nYLLCENTER 45.5\r\nCELLSIZE 1.0\r\n1.0e3 2000.0\r\n");
        File junk = Write("c.asc", "this is not a grid\n");
        // Announces 3×3 = 9 values but holds only 4.
        File shortgrid = Write("d.asc", "ncols 3\nnrows 3\nxllcorner 0\nyllcorner 0\ncellsize 1\n1 2 3 4\n");

        // ImportFiles is expected to return the names of the rejected files and to copy only the
        // valid ones into the srtm directory.
        assertEquals(java.util.Arrays.asList("c.asc", "d.asc"), JSRTM.ImportFiles(new File[]
        {
            a, b, junk, shortgrid
        }, null));
        String[] stored = new File(Main.SavePath + "/" + Main.srtm_directory).list();
        java.util.Arrays.sort(stored);
        assertArrayEquals(new String[]
        {
            "a.asc", "b.asc"
        }, stored);

        // as at the next start
        JSRTM.srtm_list.clear();
        JSRTM.ReadSRTMDirectory();
        assertEquals(2, JSRTM.srtm_list.size());

        // Cell centres lie at lon 10.5, 11.5, 12.5 and lat 47.5, 46.5, 45.5.
        assertEquals(100, JSRTM.getHeight(10.5, 47.5), 1e-9);    // on a cell centre
        // Between the grid edge and the first cell centre the height stays that of the cell: 100.
        assertEquals(100, JSRTM.getHeight(10.1, 47.9), 1e-9);    // edge half cell
        // The point lies midway between four centres: (100+200+400+500)/4 = 300.
        assertEquals(300, JSRTM.getHeight(11.0, 47.0), 1e-9);    // between 100 200 400 500
        // Midway between 500 at lat 46.5 and 800 at lat 45.5 gives 650.
        assertEquals(650, JSRTM.getHeight(11.5, 46.0), 1e-9);    // between 500 and 800
        // The neighbours are 200, 300, 500 and the NODATA cell; the nearest centre is (11.5,
        // 47.5), which is 200.
        assertEquals(200, JSRTM.getHeight(11.9, 47.1), 1e-9);    // a NODATA neighbour: nearest cell
        assertTrue(JSRTM.getHeight(12.5, 46.5) < 0);             // NODATA cell
        assertTrue(JSRTM.getHeight(9.9, 46.0) < 0);              // outside
        assertTrue(JSRTM.getHeight(11.0, 48.5) < 0);
        assertEquals(2000, JSRTM.getHeight(21.5, 45.5), 1e-9);   // xllcenter grid
        // Midway between 1000 at lon 20.5 and 2000 at lon 21.5 gives 1500.
        assertEquals(1500, JSRTM.getHeight(21.0, 45.5), 1e-9);
    }

    /**
     * Converts lon/lat to fractional tile coordinates at zoom z, opens that tile's PNG and reads
     * the pixel at the fraction times 256.
     */
    private int Pixel(double lon, double lat, int z) throws IOException
    {
        double gx = JSRTM.TileX(lon, z);
        double gy = JSRTM.TileY(lat, z);
        int x = (int) Math.floor(gx);
        int y = (int) Math.floor(gy);
        BufferedImage img = ImageIO.read(new File(Main.SavePath + "/srtmtiles/" + z + "/" + x + "/" + y + ".png"));
        return img.getRGB((int) ((gx - x) * 256), (int) ((gy - y) * 256));
    }

    @Test
    public void calcTilesColourSkipAndRecalc() throws IOException
    {
        new File(Main.SavePath + "/" + Main.srtm_directory).mkdirs();
        // Grid g covers lon 8..10 and lat 46..47 in 0.5-degree cells: 500 in the west, 2500 in the
        // east, and NODATA at lon 9.5..10, lat 46..46.5.
        Files.write(new File(Main.SavePath + "/" + Main.srtm_directory + "/g.asc").toPath(),
                ("ncols 4\nnrows 2\nxllcorner 8\nyllcorner 46\ncellsize 0.5\nNODATA_value -9999\n"
                + "500 500 2500 2500\n500 500 2500 -9999\n").getBytes(StandardCharsets.US_ASCII));
        JSRTM.ReadSRTMDirectory();

        // The result is the number of tile files written, and 3000 is the height passed on as the
        // top of the colour scale, as in HeightColor(h, 3000).
        int written = JSRTM.CalcTiles(7, 3000, false, null);
        File z7 = new File(Main.SavePath + "/srtmtiles/7");
        int tiles7 = 0;
        for (File col : z7.listFiles())
        {
            tiles7 += col.list().length;
        }
        assertEquals(2, tiles7);                                   // lon 8..10 spans x 66 and 67 at zoom 7
        assertEquals(7 + tiles7, written);                        // one tile each at zoom 0..6

        int low = Pixel(8.5, 46.5, 7);
        // All the valid neighbours of this point are 2500.
        int high = Pixel(9.6, 46.6, 7);
        assertEquals(JSRTM.HeightColor(500, 3000), low);
        assertEquals(JSRTM.HeightColor(2500, 3000), high);
        assertNotEquals(low, high);
        assertEquals(0, Pixel(9.85, 46.15, 7) >>> 24);             // NODATA cell: transparent
        assertEquals(0, Pixel(7.5, 46.5, 7) >>> 24);               // outside the grid: transparent

        // existing tiles are skipped, recalc draws them again
        File tile = new File(Main.SavePath + "/srtmtiles/7/" + (int) JSRTM.TileX(8.5, 7) + "/" + (int) JSRTM.TileY(46.5, 7) + ".png");
        Files.write(tile.toPath(), new byte[]
        {
            1, 2, 3
        });
        // Without recalc every tile already exists, so none is written and the 3-byte file stays.
        assertEquals(0, JSRTM.CalcTiles(7, 3000, false, null));
        assertEquals(3, tile.length());
        // With recalc all tiles are drawn again, and the same count as before is returned.
        assertEquals(written, JSRTM.CalcTiles(7, 3000, true, null));
        assertEquals(JSRTM.HeightColor(500, 3000), Pixel(8.5, 46.5, 7));
    }
}
