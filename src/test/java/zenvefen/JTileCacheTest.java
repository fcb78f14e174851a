/*
 * Starts a local HttpServer on a free loopback port and names it in the zenvefen.server property,
 * then checks what JTileServer factories do with the tiles it serves. Each request is counted and
 * held until the release latch opens, so a test can see a factory while a load is still pending.
 * The tests check isFinishedLoading, the tile image, the cache folder under SavePath, and how base
 * and overlay servers treat a 404. @After clears the property, stops the server and resets
 * cachetiles_setting and SavePath for later tests.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jdesktop.swingx.mapviewer.JCustomTileFactory;
import org.jdesktop.swingx.mapviewer.Tile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/*
 * Tile loading state and tile cache of JCustomTileFactory, with tiles from a small local HTTP server
 * (the tile URLs are redirected to it by the zenvefen.server setting).
 *
 */
public class JTileCacheTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * Counts every request the server gets, so a test can show that a tile came from disk rather
     * than from the server.
     */
    AtomicInteger requests = new AtomicInteger();
    /**
     * Holds each answer until counted down; without a count-down the answer goes out after 10
     * seconds.
     */
    CountDownLatch release = new CountDownLatch(1);
    String oldsavepath = Main.SavePath;

    @Before
    public void StartServer() throws Exception
    {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        final byte[] data = png.toByteArray();
        // Port 0 lets the system choose a free port, read back below to build the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            requests.incrementAndGet();
            try
            {
                // An interrupt is swallowed and the answer is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            // A length of -1 sends the 404 with no body; a 200 carries the PNG bytes.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : data.length);
            if (!missing)
            {
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("zenvefen.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // Forward slashes match the "/"-joined cache paths the tests check.
        Main.SavePath = tmp.getRoot().getPath().replace("\\", "/");
    }

    @After
    public void StopServer()
    {
        System.clearProperty("zenvefen.server");
        server.stop(0);
        Main.cachetiles_setting = true;
        Main.SavePath = oldsavepath;
    }

    static void WaitLoaded(JCustomTileFactory factory) throws InterruptedException
    {
        // Polls at most 100 times 50 ms, about 5 seconds, then fails if loading has not finished.
        for (int i = 0; i < 100 && !factory.isFinishedLoading(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(factory.isFinishedLoading());
    }

    @Test
    public void TilesAreLoadedInBackgroundAndCached() throws Exception
    {
        Main.cachetiles_setting = true;
        JTileServer ts = new JTileServer("test", "https://tile.example.org/{z}/{x}/{y}.png", "tiles_test", false, false);
        JCustomTileFactory factory = ts.GetFactory();
        assertTrue(factory.isFinishedLoading());
        // With zoom TOTAL_ZOOM - 4 the cache file checked below lies in folder 4, so the folder
        // level is TOTAL_ZOOM minus the factory zoom; x 3 and y 5 follow as folder and file name.
        Tile tile = factory.getTile(3, 5, JCustomTileFactory.TOTAL_ZOOM - 4);
        // The request is still held on the latch, so loading cannot have finished.
        assertFalse(factory.isFinishedLoading());   // the server holds the answer back
        release.countDown();
        WaitLoaded(factory);
        assertTrue(tile.isLoaded());
        assertEquals(256, tile.getImage().getWidth());
        assertTrue(new File(Main.SavePath + "/tiles_test/4/3/5.png").exists());
        // after a reset the tile comes from the cache on disk, not from the server
        factory.ResetTileCache();
        Tile again = factory.getTile(3, 5, JCustomTileFactory.TOTAL_ZOOM - 4);
        WaitLoaded(factory);
        assertTrue(again != tile && again.isLoaded());
        assertEquals(1, requests.get());
        // The quad key 213 for x 3, y 5, zoom 3 takes one digit per level, the x bit plus twice
        // the y bit; {-y} is the flipped row, 2^3 - 1 - 5 = 2.
        assertEquals("https://t/a213.jpeg", JCustomTileFactory.BuildURL("https://t/a{q}.jpeg", 3, 5, 3));
        assertEquals("k/3/1/2.png", JCustomTileFactory.BuildURL("k/{z}/{x}/{-y}.png", 1, 5, 3));
    }

    @Test
    public void WithoutCacheSettingNothingIsWrittenAndMissingOverlayTilesAreEmpty() throws Exception
    {
        release.countDown();
        // With caching off the tile still loads, but no tiles_base folder is made.
        Main.cachetiles_setting = false;
        JTileServer base = new JTileServer("base", "https://tile.example.org/{z}/{x}/{y}.png", "tiles_base", false, false);
        Tile tile = base.GetFactory().getTile(1, 1, JCustomTileFactory.TOTAL_ZOOM - 2);
        WaitLoaded(base.GetFactory());
        assertTrue(tile.isLoaded());
        assertFalse(new File(Main.SavePath + "/tiles_base").exists());
        // a base map tile the server does not have stays unloaded, an overlay tile becomes transparent
        JTileServer missingbase = new JTileServer("mb", "https://x.org/missing/{z}/{x}/{y}.png", "tiles_mb", false, false);
        // This server differs from the one above only in its fourth argument, true here, which
        // makes it the overlay.
        JTileServer missingoverlay = new JTileServer("mo", "https://x.org/missing/{z}/{x}/{y}.png", "tiles_mo", true, false);
        Tile t1 = missingbase.GetFactory().getTile(0, 0, JCustomTileFactory.TOTAL_ZOOM - 1);
        Tile t2 = missingoverlay.GetFactory().getTile(0, 0, JCustomTileFactory.TOTAL_ZOOM - 1);
        WaitLoaded(missingbase.GetFactory());
        WaitLoaded(missingoverlay.GetFactory());
        assertFalse(t1.isLoaded());
        assertTrue(t2.isLoaded());
        // An alpha byte of 0 at a sample pixel shows that the missing overlay tile got a fully
        // transparent image.
        assertEquals(0, t2.getImage().getRGB(10, 10) >>> 24);
    }
}
