/*
 * Picks the language of the localised texts: English until Init runs, then the system language,
 * unless a language marker file in SavePath overrides it.
 */
package zenvefen;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/*
 * The localised texts. A language_xx.xml marker file in SavePath chooses the language,
 * none means the system's language.
 * 
 */
public class JLocale
{
    public static ResourceBundle International = ResourceBundle.getBundle("resource/International", Locale.ENGLISH);

    public static void Init()
    {
        Locale locale = Locale.getDefault();
        String[] languages =
        {
            "es", "en", "de", "nl"
        };
        // Every marker is checked and the last match wins, so with both language_es.xml and
        // language_nl.xml present Dutch is used.
        for (String language : languages)
        {
            if (new File(Main.SavePath + "/language_" + language + ".xml").exists())
            {
                locale = new Locale(language);
            }
        }
        JLogger.log.info("Language: " + locale);
        // The no-fallback control never falls back to the system's default locale when the chosen
        // language has no bundle of its own.
        International = ResourceBundle.getBundle("resource/International", locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }
}
