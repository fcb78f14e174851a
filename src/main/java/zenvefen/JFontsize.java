package zenvefen;

import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.io.File;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/*
 * In this class we are handling changing the fontsize
 * in the menu.
 * 
 */
public class JFontsize
{
    @Element(name = "fontsize", required = false)
    public int fontsize = 0;    //Current Fontsize
    /**
     * This field has no annotation, so it is never written to fontsize.xml.
     */
    public int defaultfontsize = 12; //Default Fontsize if there is any.

    /*
     * This one saves the fontsize given as fsize in the users setting folder.
     * If fsize is the default system font size, the saved fontsize file is deleted.
     * 
     */
    public void Save_UserSelectedFontSize(int fsize)
    {
        fontsize = fsize;
        try
        {
            Serializer serializer = new Persister();
            TFileOutputStream out = new TFileOutputStream(Main.SavePath + "/fontsize.xml");
            try
            {
                serializer.write(this, out);
            }
            finally
            {
                out.close();
            }
            // The file is deleted after writing when the default size is chosen, so the next start
            // uses the JVM default. The comparison uses this instance's default, which is 12
            // unless Determine_DefaultFontSize has run.
            if (fontsize == defaultfontsize)
            {
                new File(Main.SavePath + "/fontsize.xml").delete();
            }
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception in Save_UserSelectedFontSize: " + e);
        }
    }

    /*
     * Try to determine the default font size of the current JVM.
     * 
     */
    public void Determine_DefaultFontSize()
    {
        // The menu font stands in for the JVM-wide default size.
        defaultfontsize = UIManager.getDefaults().getFont("Menu.font").getSize();
        fontsize = defaultfontsize;
        JLogger.log.info("Default font size: " + defaultfontsize);
    }

    /*
     * This sets the fontsize in the whole application.
     * 
     */
    public void SetFontSize(int fsize)
    {
        fontsize = fsize;
        JLogger.log.info("Set fontsize: " + fontsize + "pt");
        // Every FontUIResource default is rebuilt with its own family and style but the new size.
        // Components whose UI is already installed keep their old fonts until it is updated.
        for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet())
        {
            Object key = entry.getKey();
            Object value = UIManager.get(key);
            // Only look-and-feel font resources are replaced. Plain Font values put in the
            // defaults stay as they are.
            if (value != null && value instanceof FontUIResource)
            {
                FontUIResource fr = (FontUIResource) value;
                FontUIResource f = new FontUIResource(fr.getFamily(), fr.getStyle(), fontsize);
                UIManager.put(key, f);
            }
        }
    }

    /*
     * This function returns the fontsize choosen by the user.
     * If no user setting exists, it returns the current fontsize and prints a message into the log.
     * 
     */
    public int Read_UserSelectedFontSize()
    {
        // A separate instance is read, so on failure this object keeps its current size and
        // nothing is applied.
        JFontsize stored = new JFontsize();
        Serializer serializer = new Persister();

        try
        {
            TFileInputStream in = new TFileInputStream(Main.SavePath + "/fontsize.xml");
            try
            {
                // Non-strict reading ignores elements in the file that have no matching field.
                stored = serializer.read(JFontsize.class, in, false);
            }
            finally
            {
                in.close();
            }

            //Everything ok, we got the fontsize
            fontsize = stored.fontsize;
            SetFontSize(fontsize);
        }
        catch (Exception e)
        {
            JLogger.log.info("No user selected fontsize found.");
        }
        return (fontsize);
    }
}
