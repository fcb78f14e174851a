/*
 * Sets up the shared log4j logger so that each message goes to the console and to a log file, with
 * the level taken from the debug setting.
 */
package zenvefen;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/*
 * The program's logger: log4j, writing to the console and to SavePath/logfile.txt.
 * 
 */
public class JLogger
{
    public static Logger log = Logger.getLogger("zenvefen");

    public static void Init()
    {
        PatternLayout layout = new PatternLayout("%d{HH:mm:ss} %-5p %m%n");
        // Clearing the appenders first keeps a repeated Init from printing every line twice.
        log.removeAllAppenders();
        log.addAppender(new ConsoleAppender(layout));
        try
        {
            // The false flag overwrites the log file on each run instead of appending to it.
            log.addAppender(new FileAppender(layout, Main.SavePath + "/logfile.txt", false));
        }
        catch (Exception e)
        {
            // This still reaches the console appender added just before.
            log.error("### Could not open logfile: " + e);
        }
        SetDebug(Main.debuglog_setting);
    }

    public static void SetDebug(boolean debug)
    {
        log.setLevel(debug ? Level.DEBUG : Level.INFO);
    }
}
