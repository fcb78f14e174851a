/*
 * Loads ESRI ASCII elevation grids into the shared srtm_list, answers ground-height queries from
 * them and renders coloured relief PNG tiles. ReadSRTMDirectory at start and ImportFiles later
 * both parse through ReadGrid, which uses the ASCReader tokenizer and stores heights as shorts.
 * Height lookups ask the grids in list order and take the first one that has data. CalcTiles lists
 * the Web Mercator tiles covering every grid's bounding box, draws each with DrawTile and
 * HeightColor, and writes it to disk. The two SwingWorker classes run import and tile drawing on a
 * background thread behind a progress window and show failures in dialogs when done.
 */
package zenvefen.srtm;

import zenvefen.JCustomProgressWindow;
import zenvefen.JLocale;
import zenvefen.JLogger;
import zenvefen.Main;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/*
 * SRTM terrain data: elevation grids in the ESRI ASCII grid format (.asc),
 * stored in Main.SavePath/Main.srtm_directory and loaded at start.
 * Gives the ground height of a position and draws relief map tiles
 * (Web Mercator z/x/y, 256 px) into Main.SavePath/srtmtiles.
 *
 */
public class JSRTM
{

    /**
     * Tiles are stored under SavePath in this folder as z/x/y.png; see TileFilename.
     */
    public static final String TILE_DIRECTORY = "srtmtiles"; // read by the SRTM overlay tile server
    /**
     * getHeight returns this number instead of NaN, so callers get a plain double.
     */
    public static final double NO_HEIGHT = -9999;             // getHeight result where no grid has data
    /**
     * Short.MIN_VALUE (-32768) is reserved for this marker. ReadGrid clamps real heights to the
     * range -32767..32767, so a stored height never equals it.
     */
    private static final short NODATA = Short.MIN_VALUE;     // NODATA marker inside a grid
    private static final int TILESIZE = 256;
    /**
     * The top byte of every coloured tile pixel, 160 of 255 (about 63 percent opacity). Pixels
     * without data are fully transparent instead.
     */
    private static final int TILE_ALPHA = 160;                // opacity of the relief colours

    /**
     * A CopyOnWriteArrayList, so the import thread can add and remove grids while height queries
     * and the tile thread iterate a snapshot without ConcurrentModificationException. Order
     * matters: where grids overlap, the earlier one wins.
     */
    public static List<SRTMGrid> srtm_list = new CopyOnWriteArrayList<SRTMGrid>();

    /*
     * One elevation grid. Rows run from north to south, heights in metres.
     *
     */
    public static class SRTMGrid
    {

        public String filename;
        public int ncols;
        public int nrows;
        public double xllcorner;    // west edge (longitude)
        public double yllcorner;    // south edge (latitude)
        public double cellsize;     // degrees
        /**
         * Row-major, with ncols*nrows heights at index row*ncols+col; row 0 is the northern edge.
         */
        short[] data;

        public double West()
        {
            return xllcorner;
        }

        /**
         * East and North are derived from the corner, the cell count and the cell size. For
         * example, xllcorner 6 with 1200 columns of 1/1200 degree gives East 7.
         */
        public double East()
        {
            return xllcorner + ncols * cellsize;
        }

        public double South()
        {
            return yllcorner;
        }

        public double North()
        {
            return yllcorner + nrows * cellsize;
        }

        /**
         * Has no bounds check, so callers must keep col within 0..ncols-1 and row within
         * 0..nrows-1.
         */
        short Get(int col, int row)
        {
            return data[row * ncols + col];
        }

        /*
         * Height at the position: bilinear between the four nearest cell centres,
         * or the nearest cell if one of them has no data. NaN if outside or no data.
         *
         */
        double Height(double longitude, double latitude)
        {
            // The edges are inclusive. A point exactly on East or North still maps to a valid cell
            // because the indices are clamped below.
            if (longitude < West() || longitude > East() || latitude < South() || latitude > North())
            {
                return Double.NaN;
            }
            // Cell centres lie at (col+0.5)*cellsize from the west edge, so subtracting 0.5 gives
            // a fractional index whose whole values are centres. Clamping to 0..ncols-1 extends
            // the edge cell over the outer half cell. Example: xll 0, cellsize 1, longitude 2.75
            // gives fx 2.25, that is columns 2 and 3 with weight 0.25 on column 3.
            double fx = Math.min(Math.max((longitude - xllcorner) / cellsize - 0.5, 0), ncols - 1);
            // Rows count from the north, so fy is measured downward from North().
            double fy = Math.min(Math.max((North() - latitude) / cellsize - 0.5, 0), nrows - 1);
            int c0 = (int) Math.floor(fx);
            int r0 = (int) Math.floor(fy);
            // When fx is a whole number, including after clamping to ncols-1, c1 stays at c0. This
            // also keeps the index from reaching column ncols.
            int c1 = fx > c0 ? c0 + 1 : c0;   // a neighbour of weight 0 is not needed
            int r1 = fy > r0 ? r0 + 1 : r0;
            short h00 = Get(c0, r0);
            short h10 = Get(c1, r0);
            short h01 = Get(c0, r1);
            short h11 = Get(c1, r1);
            // Interpolates only when all four corner cells have data; otherwise it falls back to
            // the single containing cell.
            if (h00 != NODATA && h10 != NODATA && h01 != NODATA && h11 != NODATA)
            {
                double tx = fx - c0;
                double ty = fy - r0;
                // Interpolates along x in both rows, then along y. Example: h00 100, h10 200, h01
                // 300, h11 400, tx 0.25 and ty 0.5 give a top row of 125, a bottom row of 325 and
                // a result of 225.
                return (h00 * (1 - tx) + h10 * tx) * (1 - ty) + (h01 * (1 - tx) + h11 * tx) * ty;
            }
            // The fallback uses the cell that contains the point (no half-cell shift). The minimum
            // keeps a point on the east or south edge inside the grid, since dividing there gives
            // exactly ncols or nrows.
            int c = Math.min((int) Math.floor((longitude - xllcorner) / cellsize), ncols - 1);
            int r = Math.min((int) Math.floor((North() - latitude) / cellsize), nrows - 1);
            short h = Get(Math.max(c, 0), Math.max(r, 0));
            // A containing cell without data makes this grid answer NaN, so the list lookup moves
            // on to the next grid.
            return h == NODATA ? Double.NaN : h;
        }
    }

    /*
     * The ground height in metres at the position, from the first loaded grid
     * that has data there. NO_HEIGHT (negative) if there is none.
     *
     */
    public static double getHeight(double longitude, double latitude)
    {
        // Turns the NaN of "no grid has data" into NO_HEIGHT.
        double h = Height(longitude, latitude);
        return Double.isNaN(h) ? NO_HEIGHT : h;
    }

    /**
     * Returns NaN instead of NO_HEIGHT. DrawTile relies on this to make pixels without data
     * transparent.
     */
    private static double Height(double longitude, double latitude)
    {
        // Grids are asked in list order, and the first that is not NaN wins.
        for (SRTMGrid grid : srtm_list)
        {
            double h = grid.Height(longitude, latitude);
            if (!Double.isNaN(h))
            {
                return h;
            }
        }
        return Double.NaN;
    }

    private static String SRTMDirectory()
    {
        // Read at each call, so it follows the current values of Main.SavePath and
        // Main.srtm_directory.
        return Main.SavePath + "/" + Main.srtm_directory;
    }

    private static boolean isGridFile(File f)
    {
        String name = f.getName().toLowerCase();
        // Matches case-insensitively; isFile excludes folders named like grid files.
        return f.isFile() && (name.endsWith(".asc") || name.endsWith(".arc"));
    }

    /*
     * Loads every grid stored in the SRTM folder into srtm_list. Called by Main at start.
     *
     */
    public static void ReadSRTMDirectory()
    {
        // Clearing first means a second call reloads the folder instead of adding duplicates.
        srtm_list.clear();
        // listFiles returns null when the folder is missing or cannot be read; the list then stays
        // empty.
        File[] files = new File(SRTMDirectory()).listFiles();
        if (files == null)
        {
            JLogger.log.info("No SRTM folder: " + SRTMDirectory());
            return;
        }
        // Sorting by path makes the load order the same on every start, and with it the grid that
        // wins where grids overlap.
        Arrays.sort(files);
        for (File f : files)
        {
            if (isGridFile(f))
            {
                // A broken file, including one too large for memory, is logged and skipped while
                // the rest still load.
                try
                {
                    srtm_list.add(ReadGrid(f));
                    JLogger.log.info("SRTM grid loaded: " + f);
                } catch (Exception | OutOfMemoryError ex)
                {
                    JLogger.log.error("### Exception in ReadSRTMDirectory, skipped " + f + ": " + ex);
                }
            }
        }
    }

    /*
     * Reads and checks an ESRI ASCII grid. Throws IOException if the file is not such a grid.
     *
     */
    static SRTMGrid ReadGrid(File file) throws IOException
    {
        // The stream is closed in the finally block, whether parsing succeeds or throws.
        InputStream in = new TFileInputStream(file);
        try
        {
            ASCReader reader = new ASCReader(in);
            SRTMGrid grid = new SRTMGrid();
            grid.filename = file.getName();
            // NaN marks a required header key that has not been seen yet. If the header has no
            // NODATA_value, nodata defaults to -9999.
            double ncols = Double.NaN, nrows = Double.NaN, xll = Double.NaN, yll = Double.NaN, cellsize = Double.NaN;
            double nodata = -9999;
            boolean xcenter = false, ycenter = false;
            int headerlines = 0;
            // The header ends at the first token that does not start with a letter. Keys are
            // compared case-insensitively, and unknown keys are read and ignored.
            while (reader.NextIsKey())
            {
                // Stops after ten key/value pairs, so a file that is only text is rejected instead
                // of being read as one long header.
                if (++headerlines > 10)
                {
                    throw new IOException("no ESRI ASCII grid header");
                }
                String key = reader.NextWord().toLowerCase();
                // Every key must be followed by a number; otherwise NextNumber throws and the file
                // is rejected.
                double value = reader.NextNumber();
                if (key.equals("ncols"))
                {
                    ncols = value;
                } else if (key.equals("nrows"))
                {
                    nrows = value;
                } else if (key.equals("xllcorner") || key.equals("xllcenter"))
                {
                    xll = value;
                    // Records whether the value gives a cell centre; it is turned into a corner
                    // once cellsize is known.
                    xcenter = key.equals("xllcenter");
                } else if (key.equals("yllcorner") || key.equals("yllcenter"))
                {
                    yll = value;
                    ycenter = key.equals("yllcenter");
                } else if (key.equals("cellsize"))
                {
                    cellsize = value;
                } else if (key.equals("nodata_value"))
                {
                    nodata = value;
                }
            }
            // If a key appears twice, the last value wins.
            if (Double.isNaN(ncols) || Double.isNaN(nrows) || Double.isNaN(xll) || Double.isNaN(yll) || Double.isNaN(cellsize))
            {
                throw new IOException("ESRI ASCII grid header incomplete");
            }
            // The counts must be positive whole numbers and cellsize must be positive; the
            // !(cellsize > 0) form also rejects NaN. The product must fit a Java array, so 50000 x
            // 50000 = 2.5e9 cells is rejected.
            if (ncols < 1 || nrows < 1 || ncols != Math.floor(ncols) || nrows != Math.floor(nrows) || !(cellsize > 0)
                    || ncols * nrows > Integer.MAX_VALUE - 8)
            {
                throw new IOException("wrong grid size");
            }
            grid.ncols = (int) ncols;
            grid.nrows = (int) nrows;
            grid.cellsize = cellsize;
            // The centre of the lower-left cell lies half a cell inside the corner. For example,
            // xllcenter 6.0005 with cellsize 0.001 gives a corner of 6.0.
            grid.xllcorner = xcenter ? xll - cellsize / 2 : xll;
            grid.yllcorner = ycenter ? yll - cellsize / 2 : yll;
            // Allows one cell beyond ±180 and ±90, so grids whose edge cells slightly overhang
            // still load.
            if (grid.West() < -180 - cellsize || grid.East() > 180 + cellsize || grid.South() < -90 - cellsize || grid.North() > 90 + cellsize)
            {
                throw new IOException("grid outside of longitude/latitude range");
            }
            // The int product cannot overflow here, because the size check above has passed.
            grid.data = new short[grid.ncols * grid.nrows];
            // Reads exactly ncols*nrows values. Too few values make NextNumber throw at end of
            // file; values beyond the last cell are ignored.
            for (int i = 0; i < grid.data.length; i++)
            {
                double v = reader.NextNumber();
                // Compares against nodata with a relative tolerance of 1e-6 of its size (at least
                // 1e-6 absolute). So -9999, -9999.0 and -9.999e3 all match.
                if (Math.abs(v - nodata) <= 1e-6 * Math.max(1, Math.abs(nodata)))
                {
                    grid.data[i] = NODATA;
                } else
                {
                    // Rounds to whole metres and clamps to ±32767, keeping -32768 free for NODATA.
                    // For example, 1234.6 becomes 1235 and 40000 becomes 32767.
                    grid.data[i] = (short) Math.max(-32767, Math.min(32767, Math.round(v)));
                }
            }
            return grid;
        } finally
        {
            in.close();
        }
    }

    /*
     * Minimal fast tokenizer for ESRI ASCII grids.
     *
     */
    private static class ASCReader
    {

        private final InputStream in;
        /**
         * A 64 KiB read buffer, so the stream is read in large blocks instead of byte by byte.
         */
        private final byte[] buffer = new byte[1 << 16];
        private int pos = 0;
        private int len = 0;
        /**
         * The one-character lookahead: the next unconsumed byte, or -1 at end of file. Every
         * method leaves it on the first character it did not consume.
         */
        private int c;

        ASCReader(InputStream in) throws IOException
        {
            this.in = in;
            // Primes the lookahead before the first token is read.
            c = Read();
        }

        private int Read() throws IOException
        {
            // Refills only when every buffered byte has been used.
            if (pos == len)
            {
                len = in.read(buffer);
                pos = 0;
                // At end of stream, len is reset to 0 so the next call tries in.read again and
                // keeps returning -1.
                if (len <= 0)
                {
                    len = 0;
                    return -1;
                }
            }
            // Masking gives 0..255, so a byte of 128 or more is not negative and is never confused
            // with the -1 end marker.
            return buffer[pos++] & 0xff;
        }

        private void SkipSpace() throws IOException
        {
            // Commas count as separators, so comma-separated values parse as well.
            while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == ',')
            {
                c = Read();
            }
        }

        boolean NextIsKey() throws IOException
        {
            SkipSpace();
            // Decides only by the first character. A digit or sign means the data has begun, and
            // -1 at end of file also gives false.
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }

        String NextWord() throws IOException
        {
            SkipSpace();
            StringBuilder sb = new StringBuilder();
            // Reads up to the first space or control character, or at most 32 characters. The rest
            // of a longer word is left for the next call, which then fails as a number.
            while (c > ' ' && sb.length() < 32)
            {
                sb.append((char) c);
                c = Read();
            }
            return sb.toString();
        }

        double NextNumber() throws IOException
        {
            SkipSpace();
            // -1 means end of file, where a number is still required.
            if (c < 0)
            {
                throw new IOException("unexpected end of file");
            }
            boolean negative = false;
            // Accepts a single optional sign.
            if (c == '-' || c == '+')
            {
                negative = c == '-';
                c = Read();
            }
            double value = 0;
            int digits = 0;
            // Accumulates in a double, so a long run of digits cannot overflow.
            while (c >= '0' && c <= '9')
            {
                value = value * 10 + (c - '0');
                digits++;
                c = Read();
            }
            // Both "5." and ".5" are accepted, because digits counts the characters on both sides
            // of the point.
            if (c == '.')
            {
                c = Read();
                double f = 0.1;
                while (c >= '0' && c <= '9')
                {
                    value += (c - '0') * f;
                    f /= 10;
                    digits++;
                    c = Read();
                }
            }
            // Needs at least one digit, so a lone "-" or "." is rejected.
            if (digits == 0)
            {
                throw new IOException("number expected");
            }
            if (c == 'e' || c == 'E')
            {
                c = Read();
                boolean eneg = false;
                if (c == '-' || c == '+')
                {
                    eneg = c == '-';
                    c = Read();
                }
                int exp = 0;
                int edigits = 0;
                while (c >= '0' && c <= '9')
                {
                    // The exponent is capped at 400 so a long digit string cannot overflow int.
                    // 10^400 is already Infinity as a double, and 10^-400 is 0.
                    exp = Math.min(exp * 10 + (c - '0'), 400);
                    edigits++;
                    c = Read();
                }
                if (edigits == 0)
                {
                    throw new IOException("number expected");
                }
                // For example, "1.5e3" gives 1.5 * 1000 = 1500.
                value *= Math.pow(10, eneg ? -exp : exp);
            }
            // A number must end at whitespace, a comma or end of file (-1 is below ' '), so
            // "12abc" is rejected.
            if (c > ' ' && c != ',')
            {
                throw new IOException("number expected");
            }
            // The sign is applied last, to the whole magnitude including the exponent.
            return negative ? -value : value;
        }
    }

    /*
     * Checks and loads the files, copies them into the SRTM folder and adds them to srtm_list
     * (a grid of the same name is replaced). Returns the names of the files that are not
     * ESRI ASCII grids; they are skipped.
     *
     */
    static List<String> ImportFiles(File[] files, JCustomProgressWindow progress)
    {
        // Names of skipped files are collected instead of thrown, so one bad file does not stop
        // the others.
        List<String> failed = new ArrayList<String>();
        // Creates the SRTM folder if it is missing, so the copy below has a destination.
        new File(SRTMDirectory()).mkdirs();
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];
            if (progress != null)
            {
                // The percentage counts the files done before this one; the third of four files
                // shows 50.
                progress.Update(JLocale.International.getString("ImportARCFiles") + " " + f.getName(), Math.round(100f * i / files.length));
            }
            SRTMGrid grid;
            try
            {
                // Parses before copying, so only readable grids end up in the SRTM folder.
                grid = ReadGrid(f);
            } catch (Exception | OutOfMemoryError ex)
            {
                JLogger.log.error("### Not an ESRI ASCII grid, skipped: " + f + ": " + ex);
                failed.add(f.getName());
                continue;
            }
            File dest = new File(SRTMDirectory(), f.getName());
            try
            {
                // Comparing canonical paths skips the copy when the imported file already is the
                // file in the SRTM folder.
                if (!dest.getCanonicalFile().equals(f.getCanonicalFile()))
                {
                    TFile.cp(f, dest);
                }
            } catch (IOException ex)
            {
                JLogger.log.error("### Exception in ImportARCFiles, could not copy " + f + " to " + dest + ": " + ex);
                failed.add(f.getName());
                continue;
            }
            // Grids are identified by file name, the same name as the destination file. The list's
            // iterator is a snapshot, so removing inside the loop is allowed, and every entry with
            // that name is removed.
            for (SRTMGrid old : srtm_list)
            {
                if (old.filename.equals(grid.filename))
                {
                    srtm_list.remove(old);
                }
            }
            // The new grid goes to the end, so where it overlaps grids already loaded, those still
            // win in height lookups.
            srtm_list.add(grid);
            JLogger.log.info("SRTM grid imported: " + f + " -> " + dest);
        }
        return failed;
    }

    /*
     * Imports ESRI ASCII grid files with a progress window.
     *
     */
    public static class ImportARCThread extends SwingWorker<List<String>, Void>
    {

        private final File[] files;
        /**
         * Created and shown in the constructor, before the worker runs, so it is visible during
         * doInBackground.
         */
        JCustomProgressWindow progress = new JCustomProgressWindow();

        public ImportARCThread(File[] files)
        {
            this.files = files;
            progress.frame.setModal(true);
            progress.Update(JLocale.International.getString("ImportARCFiles") + " " + JLocale.International.getString("Wait"), 0);
            progress.Show();
        }

        @Override
        protected List<String> doInBackground() throws Exception
        {
            // Runs on the SwingWorker background thread and passes the progress window along for
            // per-file updates.
            return ImportFiles(files, progress);
        }

        @Override
        protected void done()
        {
            // Runs after doInBackground returns or throws; the progress window is closed in either
            // case.
            progress.Close();
            List<String> failed;
            try
            {
                // get rethrows any failure of doInBackground wrapped in an exception, which ends
                // in the error dialog below.
                failed = get();
            } catch (Exception ex)
            {
                JLogger.log.error("### Exception in ImportARCThread: " + ex);
                JOptionPane.showMessageDialog(null, JLocale.International.getString("ImportARCError") + "\n" + ex, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Lists the files that were not grids or could not be copied, one name per line.
            if (!failed.isEmpty())
            {
                JOptionPane.showMessageDialog(null, JLocale.International.getString("NoASCGrid") + "\n" + String.join("\n", failed), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /*
     * Web Mercator: global tile coordinates (tile number plus fraction) of a position at zoom level z.
     *
     */
    static double TileX(double longitude, int z)
    {
        // x is linear in longitude: (lon+180)/360 * 2^z. For example, longitude 0 at z 1 gives
        // 1.0, the left edge of tile 1.
        return (longitude + 180) / 360 * (1 << z);
    }

    static double TileY(double latitude, int z)
    {
        // Clamps to ±85.0511°, where Web Mercator reaches the edge of its square. Toward the poles
        // the logarithm grows without bound.
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        // y = (1 - ln(tan φ + sec φ)/π)/2 * 2^z. The equator gives 2^(z-1), and the northern clamp
        // gives 0.
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << z);
    }

    static double TileLongitude(double x, int z)
    {
        // The inverse of TileX; tile coordinate 2^(z-1) gives longitude 0.
        return x / (1 << z) * 360 - 180;
    }

    static double TileLatitude(double y, int z)
    {
        // The inverse of TileY; tile coordinate 2^(z-1) gives latitude 0.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (1 << z)))));
    }

    /*
     * The relief colour (ARGB) of a height: green, yellow, brown, white at maxheight and above.
     *
     */
    static int HeightColor(double height, int maxheight)
    {
        // Colour stops for the height fraction: 0 dark green, 0.25 light green, 0.5 yellow, 0.75
        // brown and 1 white.
        final double[] stops = {0, 0.25, 0.5, 0.75, 1};
        final int[][] colors = {{0, 140, 70}, {140, 200, 60}, {240, 220, 90}, {170, 100, 40}, {255, 255, 255}};
        // The fraction is clamped to 0..1, so heights below 0 take the first colour. A maxheight
        // under 1 counts as 1, which avoids dividing by zero.
        double f = Math.max(0, Math.min(1, height / Math.max(1, maxheight)));
        int i = 0;
        // Finds the segment with stops[i] ≤ f ≤ stops[i+1]. i stops at 3, so i+1 stays inside the
        // array.
        while (i < stops.length - 2 && f > stops[i + 1])
        {
            i++;
        }
        // Example: maxheight 4000 and height 1500 give f 0.375, i 1 and t 0.5, so r 190, g 210, b
        // 75.
        double t = (f - stops[i]) / (stops[i + 1] - stops[i]);
        int r = (int) Math.round(colors[i][0] + (colors[i + 1][0] - colors[i][0]) * t);
        int g = (int) Math.round(colors[i][1] + (colors[i + 1][1] - colors[i][1]) * t);
        int b = (int) Math.round(colors[i][2] + (colors[i + 1][2] - colors[i][2]) * t);
        // Puts TILE_ALPHA in the top byte, then red, green and blue.
        return (TILE_ALPHA << 24) | (r << 16) | (g << 8) | b;
    }

    private static String TileFilename(int z, int x, int y)
    {
        return Main.SavePath + "/" + TILE_DIRECTORY + "/" + z + "/" + x + "/" + y + ".png";
    }

    /*
     * Draws one tile: every pixel coloured by the height at its centre, transparent where no data.
     *
     */
    private static BufferedImage DrawTile(int z, int x, int y, int maxheight)
    {
        BufferedImage img = new BufferedImage(TILESIZE, TILESIZE, BufferedImage.TYPE_INT_ARGB);
        double[] lon = new double[TILESIZE];
        for (int px = 0; px < TILESIZE; px++)
        {
            // Longitude depends only on the column, so it is computed once per column; the +0.5
            // samples the pixel centre.
            lon[px] = TileLongitude(x + (px + 0.5) / TILESIZE, z);
        }
        for (int py = 0; py < TILESIZE; py++)
        {
            // Latitude is not linear in Mercator y, so it is computed per row, also at the pixel
            // centre.
            double lat = TileLatitude(y + (py + 0.5) / TILESIZE, z);
            for (int px = 0; px < TILESIZE; px++)
            {
                double h = Height(lon[px], lat);
                // 0 is fully transparent where no grid has data.
                img.setRGB(px, py, Double.isNaN(h) ? 0 : HeightColor(h, maxheight));
            }
        }
        return img;
    }

    /*
     * Draws the relief tiles of the loaded area for zoom levels 0..zoomlevel into
     * SavePath/srtmtiles/{z}/{x}/{y}.png. Existing tiles are kept unless recalc.
     * Returns the number of tiles written.
     *
     */
    static int CalcTiles(int zoomlevel, int maxheight, boolean recalc, JCustomProgressWindow progress) throws IOException
    {
        // Collects every tile before drawing, so the progress window can show the total count.
        List<int[]> tiles = new ArrayList<int[]>();
        for (int z = 0; z <= zoomlevel; z++)
        {
            // Keys x*n+y are unique within a zoom level because y < n. This stops a tile shared by
            // several grids from being listed twice.
            Set<Long> seen = new LinkedHashSet<Long>();
            int n = 1 << z;
            for (SRTMGrid grid : srtm_list)
            {
                // Turns the grid's bounding box into a tile range, clamped to 0..n-1; an east edge
                // at 180° would otherwise give n. Example: a grid from 6° to 7° E at z 8 gives
                // TileX 132.27 to 132.98, so only x 132.
                int x0 = Math.max(0, (int) Math.floor(TileX(grid.West(), z)));
                int x1 = Math.min(n - 1, (int) Math.floor(TileX(grid.East(), z)));
                // Tile y grows southward, so the north edge gives the first row.
                int y0 = Math.max(0, (int) Math.floor(TileY(grid.North(), z)));
                int y1 = Math.min(n - 1, (int) Math.floor(TileY(grid.South(), z)));
                for (int x = x0; x <= x1; x++)
                {
                    for (int y = y0; y <= y1; y++)
                    {
                        // Every tile the box touches is drawn; parts outside the grids come out
                        // transparent.
                        if (seen.add((long) x * n + y))
                        {
                            tiles.add(new int[]
                            {
                                z, x, y
                            });
                        }
                    }
                }
            }
        }
        int written = 0;
        int lastpercent = -1;
        for (int i = 0; i < tiles.size(); i++)
        {
            int z = tiles.get(i)[0], x = tiles.get(i)[1], y = tiles.get(i)[2];
            // The percentage is based on the tiles done, and the window is updated only when it
            // changes, not for every tile.
            int percent = Math.round(100f * i / tiles.size());
            if (progress != null && percent != lastpercent)
            {
                lastpercent = percent;
                progress.Update(JLocale.International.getString("CalcTiles") + " " + (i + 1) + "/" + tiles.size(), percent);
            }
            TFile file = new TFile(TileFilename(z, x, y));
            // Without recalc, existing tiles are skipped and not counted as written.
            if (file.exists() && !recalc)
            {
                continue;
            }
            // Creates the z and x folders on demand.
            file.getParentFile().mkdirs();
            OutputStream out = new TFileOutputStream(file);
            try
            {
                // ImageIO.write returns false when no PNG writer exists, and this is turned into
                // an exception. Any exception aborts the remaining tiles and reaches
                // CalcTilesThread.done.
                if (!ImageIO.write(DrawTile(z, x, y, maxheight), "png", out))
                {
                    throw new IOException("no PNG writer");
                }
            } finally
            {
                // The stream is closed even when drawing or writing throws.
                out.close();
            }
            written++;
        }
        JLogger.log.info("SRTM tiles: " + tiles.size() + " tiles up to zoom level " + zoomlevel + ", " + written + " written");
        return written;
    }

    /*
     * Calculates the SRTM relief tiles with a progress window and refreshes the overlay.
     *
     */
    public static class CalcTilesThread extends SwingWorker<Integer, Void>
    {

        private final int zoomlevel;
        private final int maxheight;
        private final boolean recalc;
        JCustomProgressWindow progress = new JCustomProgressWindow();

        public CalcTilesThread(int zoomlevel, int maxheight, boolean recalc)
        {
            this.zoomlevel = zoomlevel;
            this.maxheight = maxheight;
            this.recalc = recalc;
            progress.frame.setModal(true);
            progress.Update(JLocale.International.getString("CalcTiles") + " " + JLocale.International.getString("Wait"), 0);
            progress.Show();
        }

        @Override
        protected Integer doInBackground() throws Exception
        {
            // An IOException from CalcTiles is handled in done through get.
            return CalcTiles(zoomlevel, maxheight, recalc, progress);
        }

        @Override
        protected void done()
        {
            // Closed before any dialog appears, whatever the outcome.
            progress.Close();
            try
            {
                get();
            } catch (Exception ex)
            {
                JLogger.log.error("### Exception in CalcTilesThread: " + ex);
                JOptionPane.showMessageDialog(null, JLocale.International.getString("CalcTilesError") + "\n" + ex, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            try
            {
                // Resets the cache of the first overlay tile server, so the newly written tiles
                // are fetched again.
                if (!Main.OverlayTileServerList.isEmpty())
                {
                    Main.OverlayTileServerList.get(0).GetFactory().ResetTileCache();
                }
                // The refresh also runs after a failed calculation, because tiles written before
                // the failure stay on disk. Being in its own try means a refresh problem is only
                // logged.
                Main.Redraw(false, true, false, false, false);
            } catch (Exception ex)
            {
                JLogger.log.error("### Exception in CalcTilesThread, refreshing the SRTM overlay: " + ex);
            }
        }
    }
}
