/*
 * STAND-IN for the outside web services that ZenveFen talks to and that this machine can't reach:
 * the map tile servers (OpenStreetMap, OpenTopoMap, Bing, kk7, OpenAIP), AskGeo's time zone service,
 * the OLC upload and the project's update check. It is not part of ZenveFen.
 *
 * Start:  java stubs/webservices/ZenveFenWebServices.java [port] [newest-revision] [upload-folder]
 *         (defaults: 8089, 1000, /tmp/zenvefen-olc-uploads)
 * Then start ZenveFen with -Dzenvefen.server=http://127.0.0.1:8089 ; it keeps the path and query of each request.
 *
 * - tiles: any path ending in /z/x/y.png|.jpg (or a Bing quadkey "a<digits>.jpeg") gets a tile with its grid
 *   lines and z/x/y drawn, in the format asked for;
 * - /v1/.../query.xml?databases=TimeZone&points=lat,lon : AskGeo's XML with the time zone of that longitude;
 * - /revision.txt : the newest revision number given at start;
 * - POST of an OLC upload (multipart form): kept in the upload folder, answered "accepted" when user name,
 *   password and an IGC file with B records are present, else "refused".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ZenveFenWebServices
{
    static String revision = "1000";
    static File uploads = new File("/tmp/zenvefen-olc-uploads");

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        if (args.length > 1)
        {
            revision = args[1];
        }
        if (args.length > 2)
        {
            uploads = new File(args[2]);
        }
        uploads.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ZenveFenWebServices::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("ZenveFen web services stand-in on http://127.0.0.1:" + port + " (revision " + revision + ", uploads in " + uploads + ")");
    }

    static void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try
        {
            if (ex.getRequestMethod().equals("POST"))
            {
                upload(ex);
            }
            else if (path.endsWith("/revision.txt"))
            {
                send(ex, 200, "text/plain", revision.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.endsWith("query.xml") && query.contains("TimeZone"))
            {
                timezone(ex, query);
            }
            else
            {
                tile(ex, path);
            }
        }
        catch (Exception e)
        {
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void timezone(HttpExchange ex, String query) throws IOException
    {
        Matcher m = Pattern.compile("points=([-0-9.]+)(?:,|%2C)([-0-9.]+)").matcher(query);
        if (!m.find())
        {
            send(ex, 400, "text/plain", "no points".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double lon = Double.parseDouble(m.group(2));
        int hours = (int) Math.round(lon / 15.0);
        // Etc/GMT zones have the inverted sign: Etc/GMT-1 is UTC+1.
        String zone = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AskGeoResponse code=\"0\" message=\"ok\"><data><result><TimeZone TimeZoneId=\""
                + zone + "\" ShortName=\"\" CurrentOffsetMs=\"" + hours * 3600000L + "\"/></result></data></AskGeoResponse>";
        send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    static void tile(HttpExchange ex, String path) throws IOException
    {
        int z, x, y;
        String format = path.toLowerCase().matches(".*\\.(jpg|jpeg)$") ? "jpg" : "png";
        Matcher quad = Pattern.compile("[a-z]([0-3]+)\\.(jpeg|jpg|png)$").matcher(path);
        Matcher zxy = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.(png|jpg|jpeg)$").matcher(path);
        if (zxy.find())
        {
            z = Integer.parseInt(zxy.group(1));
            x = Integer.parseInt(zxy.group(2));
            y = Integer.parseInt(zxy.group(3));
        }
        else if (quad.find())
        {
            String key = quad.group(1);
            z = key.length();
            x = 0;
            y = 0;
            for (int i = 0; i < z; i++)
            {
                int d = key.charAt(i) - '0';
                x = (x << 1) | (d & 1);
                y = (y << 1) | ((d >> 1) & 1);
            }
        }
        else
        {
            send(ex, 404, "text/plain", ("unknown service: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(256, 256, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(230, 240, 225));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(120, 140, 120));
        g.drawRect(0, 0, 255, 255);
        g.drawLine(128, 0, 128, 255);
        g.drawLine(0, 128, 255, 128);
        g.setColor(Color.DARK_GRAY);
        g.drawString("z " + z + "  x " + x + "  y " + y, 10, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        send(ex, 200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    static void upload(HttpExchange ex) throws IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        File kept = new File(uploads, System.currentTimeMillis() + ".upload");
        Files.write(kept.toPath(), body);
        String user = field(text, "user");
        String password = field(text, "password");
        boolean igc = Pattern.compile("(?m)^B\\d{6}\\d{7}[NS]\\d{8}[EW]").matcher(text).find();
        String answer;
        if (user.isEmpty() || password.isEmpty())
        {
            answer = "refused: no login";
        }
        else if (!igc)
        {
            answer = "refused: no IGC track";
        }
        else
        {
            answer = "accepted: flight of " + user + " received";
        }
        System.out.println("upload kept in " + kept + ": " + answer);
        send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    static String field(String text, String name)
    {
        Matcher m = Pattern.compile("name=\"" + name + "\"\\r?\\n\\r?\\n([^\\r\\n]*)").matcher(text);
        return (m.find() ? m.group(1).trim() : "");
    }
}
