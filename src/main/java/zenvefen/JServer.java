package zenvefen;

import java.net.URI;

/*
 * The setting that sends every web-service request to another server:
 * -Dzenvefen.server=http://127.0.0.1:PORT replaces scheme, host and port, and keeps path and query.
 * 
 */
public class JServer
{
    public static String Rewrite(String url)
    {
        String server = System.getProperty("zenvefen.server", "");
        if (server.isEmpty())
        {
            return (url);
        }
        try
        {
            URI u = new URI(url);
            String rest = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            return (server.replaceAll("/+$", "") + rest);
        }
        catch (Exception e)
        {
            JLogger.log.error("### Could not rewrite URL " + url + ": " + e);
            return (url);
        }
    }
}
