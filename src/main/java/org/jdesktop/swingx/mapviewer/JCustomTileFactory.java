package org.jdesktop.swingx.mapviewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.mapviewer.util.GeoUtil;

import zenvefen.JLogger;
import zenvefen.JServer;
import zenvefen.Main;

/**
 * Tile factory of one tile server (Web Mercator z/x/y tiles, 256 px).
 * Tiles are loaded in background threads. With Main.cachetiles_setting the tiles are
 * read from and written to Main.SavePath/directoryname/z/x/y.ext; a local server reads
 * its tiles only from there (e.g. the SRTM relief tiles). The URL template knows
 * {z}, {x}, {y}, {-y} (TMS row) and {q} (Bing quadkey).
 * It lives in this package because the Tile constructor with URL and Tile.image are package private.
 */
public class JCustomTileFactory extends TileFactory
{
    /** swingx zoom 0 is the most detailed level, OSM zoom = TOTAL_ZOOM - swingx zoom */
    public static final int TOTAL_ZOOM = 17;
    /**
     * Upper bound for the tile map below. Because the map is access-ordered, the least recently
     * requested tile is dropped first.
     */
    static final int MAX_TILES_IN_MEMORY = 600;
    private final String directoryname;
    private final boolean local;
    private final boolean overlay;
    private final AtomicInteger loading = new AtomicInteger(0);
    /**
     * Access order (third argument true) means even get() reorders the entries, so every use is
     * inside synchronized(tilemap). The map is keyed by tile URL, so map views asking for the same
     * tile share one Tile.
     */
    private final Map<String, Tile> tilemap = new LinkedHashMap<String, Tile>(64, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Tile> eldest)
        {
            return (size() > MAX_TILES_IN_MEMORY);
        }
    };
    private final ExecutorService service;

    /** TileFactoryInfo that builds the tile URL from the template */
    static class TemplateInfo extends TileFactoryInfo
    {
        TemplateInfo(String name, String template)
        {
            // Zoom range 0..16 in swingx numbering, 17 levels in total, 256 px tiles.
            super(name, 0, TOTAL_ZOOM - 1, TOTAL_ZOOM, 256, true, true, template, "x", "y", "z");
        }

        @Override
        public String getTileUrl(int x, int y, int zoom)
        {
            // swingx zoom counts down from the most detailed level. For example, swingx zoom 5
            // becomes OSM zoom 17 - 5 = 12.
            return (BuildURL(baseURL, x, y, getTotalMapZoom() - zoom));
        }
    }

    /**
     * @param name server name (for log and threads)
     * @param template URL template, for a local server the path below SavePath/directoryname
     * @param directoryname tile cache folder below Main.SavePath
     * @param local tiles only from SavePath/directoryname, never from the network
     * @param overlay a tile that cannot be had is shown transparent instead of "loading"
     */
    public JCustomTileFactory(final String name, String template, String directoryname, boolean local, boolean overlay)
    {
        super(new TemplateInfo(name, template));
        this.directoryname = directoryname;
        this.local = local;
        this.overlay = overlay;
        final AtomicInteger threadnr = new AtomicInteger(0);
        // Four loader threads. They are daemon threads so pending downloads do not keep the
        // program alive, and run at lowest priority so the user interface stays responsive.
        service = Executors.newFixedThreadPool(4, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "TileLoader " + name + " " + threadnr.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return (t);
            }
        });
    }

    /** Replace the placeholders of a tile URL template with OSM zoom z and tile x, y */
    public static String BuildURL(String template, int x, int y, int z)
    {
        // Quadkey: one digit per level, starting at the coarsest; the bit of x adds 1 and the bit
        // of y adds 2. For example, x=3, y=5, z=3 gives "213", and z=0 gives an empty key.
        StringBuilder quadkey = new StringBuilder();
        for(int i = z; i > 0; i--)
        {
            int digit = 0;
            int mask = 1 << (i - 1);
            if((x & mask) != 0) digit += 1;
            if((y & mask) != 0) digit += 2;
            quadkey.append(digit);
        }
        // {-y} is the row counted from the bottom. With z=3 and y=5 it is 8 - 1 - 5 = 2.
        return (template.replace("{z}", "" + z).replace("{x}", "" + x).replace("{-y}", "" + ((1 << z) - 1 - y)).replace("{y}", "" + y).replace("{q}", quadkey.toString()));
    }

    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        // wrap the tiles horizontally
        int numtileswide = (int) getMapSize(zoom).getWidth();
        int tilex = x;
        if(numtileswide > 0)
        {
            // Negative columns wrap from the right end, and the second modulo maps -numtileswide
            // back to 0. With 4 tiles: -1 becomes 3; -4 becomes 4 and then 0.
            if(tilex < 0) tilex = numtileswide - (Math.abs(tilex) % numtileswide);
            tilex = tilex % numtileswide;
        }
        if(!GeoUtil.isValidTile(tilex, y, zoom, getInfo()))
        {
            // Outside the map: an empty tile that is neither kept in tilemap nor loaded.
            return (new Tile(tilex, y, zoom));
        }
        String url = getInfo().getTileUrl(tilex, y, zoom);
        Tile tile;
        boolean newtile = false;
        synchronized(tilemap)
        {
            tile = tilemap.get(url);
            if(tile == null)
            {
                tile = new Tile(tilex, y, zoom, url, Tile.Priority.High, this)
                {
                    /** Several map views share a tile: each keeps its load listener (Tile keeps only the last one) */
                    @Override
                    public void addUniquePropertyChangeListener(String name, java.beans.PropertyChangeListener listener)
                    {
                        removePropertyChangeListener(name, listener);
                        addPropertyChangeListener(name, listener);
                    }
                };
                tilemap.put(url, tile);
                newtile = true;
            }
        }
        // Loading starts outside the lock, so tilemap is not held while a task is queued.
        if(newtile) startLoading(tile);
        return (tile);
    }

    @Override
    protected void startLoading(final Tile tile)
    {
        synchronized(this)
        {
            // Check and set happen under one lock, so a tile is queued at most once. The counter
            // rises before submit, so isFinishedLoading never sees zero while a task waits.
            if(tile.isLoading()) return;
            tile.setLoading(true);
            loading.incrementAndGet();
        }
        service.submit(new Runnable()
        {
            @Override
            public void run()
            {
                LoadTile(tile);
            }
        });
    }

    /** true when no tile is waiting or loading */
    public boolean isFinishedLoading()
    {
        return (loading.get() == 0);
    }

    /** Forget the tiles in memory, they are loaded again when shown */
    public void ResetTileCache()
    {
        synchronized(tilemap)
        {
            tilemap.clear();
        }
    }

    /** The cache file of a tile: SavePath/directoryname/z/x/y.ext */
    public File GetCacheFile(int x, int y, int zoom)
    {
        int z = getInfo().getTotalMapZoom() - zoom;
        // The extension comes from the last path segment of the template, without its query. For
        // example, ".../{y}.jpg?key=..." gives ".jpg", and a segment without a dot gives ".png".
        String name = ((TemplateInfo) getInfo()).baseURL;
        if(name.contains("?")) name = name.substring(0, name.indexOf('?'));
        name = name.substring(name.lastIndexOf('/') + 1);
        String ext = ".png";
        if(name.contains(".")) ext = name.substring(name.lastIndexOf('.'));
        // The folder levels use OSM zoom.
        return (new File(Main.SavePath + "/" + directoryname + "/" + z + "/" + x + "/" + y + ext));
    }

    private void LoadTile(final Tile tile)
    {
        BufferedImage img = null;
        try
        {
            img = ReadTile(tile);
        }
        catch(Throwable e)
        {
            // Every failure ends here, including an Error thrown by the decoder, so the counter
            // below is always decremented.
            tile.setError(e);
            JLogger.log.debug("Could not load tile " + tile.getURL() + ": " + e);
        }
        if(img == null && overlay)
        {
            // A new ARGB image is fully transparent, so an overlay shows nothing instead of the
            // loading picture.
            img = new BufferedImage(getInfo().getTileSize(0), getInfo().getTileSize(0), BufferedImage.TYPE_INT_ARGB);
        }
        final BufferedImage image = img;
        // Tile state and the counter change on the event thread, where the views react to the
        // tile's property changes. isFinishedLoading turns true only after the image is set.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if(image != null)
                {
                    // Soft reference: the image may be dropped under memory pressure.
                    tile.image = new SoftReference<BufferedImage>(image);
                    tile.setLoaded(true);
                }
                tile.setLoading(false);
                loading.decrementAndGet();
            }
        });
    }

    /** Image of the tile from the disk cache, the local folder or the server; null if there is none */
    private BufferedImage ReadTile(Tile tile) throws IOException
    {
        File file = GetCacheFile(tile.getX(), tile.getY(), tile.getZoom());
        if(local)
        {
            // A local server never downloads. A missing file gives null, which shows as
            // transparent with overlay.
            if(!file.exists()) return (null);
            return (ImageIO.read(file));
        }
        boolean cache = Main.cachetiles_setting;
        if(cache && file.exists())
        {
            BufferedImage img = ImageIO.read(file);
            // An unreadable cache file falls through to a new download, and writing that download
            // replaces the file.
            if(img != null) return (img);
        }
        byte[] data = Download(JServer.Rewrite(tile.getURL()));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        // The data is decoded before caching, so a response that is not an image never lands in
        // the cache.
        if(img == null) throw new IOException("no image: " + tile.getURL());
        if(cache)
        {
            try
            {
                file.getParentFile().mkdirs();
                // Writing under a per-thread temporary name and then moving means a reader never
                // sees a half-written tile. It also means two threads loading the same tile never
                // write into one file.
                File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
                Files.write(tmp.toPath(), data);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch(IOException e)
            {
                // A failed cache write only loses the cache entry; the downloaded image is still
                // returned.
                JLogger.log.error("### Could not write tile cache " + file + ": " + e);
            }
        }
        return (img);
    }

    private static byte[] Download(String url) throws IOException
    {
        URLConnection con = new URL(url).openConnection();
        // Connect within 10 s and read within 20 s; otherwise an IOException marks the tile as
        // failed.
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent", "ZenveFen");
        if(con instanceof HttpURLConnection)
        {
            // getResponseCode sends the request, and any code other than 200 counts as failure.
            // Non-HTTP URLs skip this check.
            int code = ((HttpURLConnection) con).getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
            {
                ((HttpURLConnection) con).disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        try(InputStream in = con.getInputStream())
        {
            return (in.readAllBytes());
        }
    }
}
