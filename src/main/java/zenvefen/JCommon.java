/*
 * Static helpers shared across the program: locating a writable settings directory and storing a
 * user-chosen save path there as XML, reading the build revision, working out application and
 * temporary paths, spreading colours over the hue circle, loading, labelling and overlaying icons,
 * copying classpath resources to files, totalling folder sizes, guessing a file's character set
 * and collecting files by extension. Both Read_UserSelectedPath and Save_UserSelectedPath call
 * DetermineSavePath on every call, so each call probes the directories again and can end the
 * program if none is writable. The only instance state is the userselected_savepath field, which
 * the Simple XML Persister reads and writes.
 */
package zenvefen;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class JCommon
{

    /**
     * Optional in the XML, so a file without this element still loads and the field keeps its
     * empty default.
     */
    @Element(name = "userselected_savepath", required = false)
    public String userselected_savepath = "";

    /**
     * Loads savepath.xml from the settings directory and returns the stored path only if that
     * directory exists or can be made and a test file can be written into it; otherwise it shows a
     * dialog and returns an empty string, which the messages describe as using Main.SavePath
     * instead.
     */
    public static String Read_UserSelectedPath()
    {
        JCommon target = new JCommon();
        Serializer serializer = new Persister();
        String SavePath = DetermineSavePath();

        // A missing, unreadable or unparsable file is ignored, which leaves target as a fresh
        // instance holding an empty path.
        try
        {
            TFileInputStream in = new TFileInputStream(SavePath + "/savepath.xml");
            try
            {
                // The false argument turns off strict mode, so XML elements with no matching field
                // are skipped instead of failing the read.
                target = serializer.read(JCommon.class, in, false);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            //Continue with default...
        }
        if (!target.userselected_savepath.isEmpty())
        {
            TFile g = new TFile(target.userselected_savepath);
            // mkdir creates only the last directory of the path, so a chosen path whose parent is
            // missing is rejected here.
            if (!g.exists())
            {
                if (!g.mkdir())
                {
                    javax.swing.JOptionPane.showMessageDialog(null, "Could not create user selected save directory: " + target.userselected_savepath + "\nDefault directory " + Main.SavePath + " is used.", "Ok", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    target.userselected_savepath = "";
                }
            }
        }

        // The write check runs only if the path survived the step above; it creates or overwrites
        // logfile.txt in the chosen directory with a short marker.
        if (!target.userselected_savepath.isEmpty())
        {
            try
            {
                FileWriter f = new FileWriter(target.userselected_savepath + "/" + "logfile.txt");
                f.write("...");
                f.close();
            }
            catch (IOException e)
            {
                javax.swing.JOptionPane.showMessageDialog(null, "Could not write in user selected save directory: " + target.userselected_savepath + "\nDefault directory " + Main.SavePath + " is used.", "Ok", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                target.userselected_savepath = "";
            }
        }

        return (target.userselected_savepath);
    }

    /**
     * Stores the given path, wrapped in a new instance, as savepath.xml in the settings directory;
     * any failure is logged and not reported to the caller.
     */
    public static void Save_UserSelectedPath(String path)
    {
        JCommon target = new JCommon();
        target.userselected_savepath = path;
        String SavePath = DetermineSavePath();
        try
        {
            Serializer serializer = new Persister();
            TFileOutputStream out = new TFileOutputStream(SavePath + "/savepath.xml");
            try
            {
                serializer.write(target, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception in Save_UserSelectedPath: " + e);
        }
    }

    /**
     * Returns the value of the revision key from the resource/revision bundle, or an empty string
     * with a log entry if the key is missing; the bundle itself must exist, because getBundle is
     * called outside the try.
     */
    public static String getRevision()
    {
        ResourceBundle rb = ResourceBundle.getBundle("resource/revision");
        String msg = "";
        try
        {
            msg = rb.getString("revision");
        }
        catch (MissingResourceException e)
        {
            JLogger.log.error("### Revision number not in propertyfile: " + e);
        }
        return (msg);
    }

    /**
     * Keeps only the digit characters of the revision text and parses them, so a revision such as
     * "R 1.2-3" gives 123. A revision with no digits gives an empty string, and Integer.valueOf
     * then throws NumberFormatException.
     */
    public static int getRevisionNumber()
    {
        String msg = getRevision();
        String number = "";

        for (int i = 0; i < msg.length(); i++)
        {
            if (Character.isDigit(msg.charAt(i)))
            {
                number += msg.charAt(i);
            }
        }
        return (Integer.valueOf(number));
    }

    /**
     * Looks for a classpath entry ending in ZenveFen.jar and returns the text before the jar name,
     * including its trailing separator. For example, /opt/app/ZenveFen.jar gives /opt/app/, and a
     * bare ZenveFen.jar gives ./.
     */
    public static String getApplicationPath()
    {
        //Try to determine the path from classpath
        String programName = "ZenveFen.jar";
        String pathSep = System.getProperties().getProperty("path.separator");
        String[] classPath = System.getProperties().getProperty("java.class.path").split(pathSep);
        for (String cp : classPath)
        {

            if (cp.endsWith(programName))
            {

                String pwd = cp.substring(0, (cp.length() - programName.length()));
                if (pwd.isEmpty())
                {
                    pwd = "./";
                }
                return (pwd);
            }
        }

        //Could not be determined: try to take the user dir as a reserve
        String pwd = System.getProperties().getProperty("user.dir") + System.getProperties().getProperty("file.separator");
        if (pwd.isEmpty())
        {
            pwd = "./";
        }
        return (pwd);
    }

    /**
     * Makes sure the temporary directory ends with the platform separator, so callers can append a
     * file name directly; for example, /tmp becomes /tmp/.
     */
    public static String DetermineTmpDirectory()
    {
        String tmp_directory = System.getProperty("java.io.tmpdir");
        if (!tmp_directory.endsWith(System.getProperties().getProperty("file.separator")))
        {
            tmp_directory = tmp_directory + System.getProperties().getProperty("file.separator");
        }
        return (tmp_directory);
    }

    /**
     * Picks the settings directory in this order: zenvefen.userdir in the working directory
     * (except on Mac OS X), then zenvefen.userdir in the user's home folder (under
     * Library/Preferences on Mac OS X). A directory counts only if it exists or can be created and
     * a test file can be written into it. If neither qualifies, the method shows a dialog and ends
     * the JVM with status -1, so it never returns an unusable path.
     */
    public static String DetermineSavePath()
    {
        String SavePath = "";
        Boolean use_userdir = true;
        Boolean use_homedir = true;

        //On OSX the starting directory is not used
        if (System.getProperty("os.name").contains("Mac OS X"))
        {
            JLogger.log.info("This is OSX, ZenveFen is not using starting directory.");
            use_userdir = false;
        }
        else
        {
            TFile g;
            g = new TFile(System.getProperties().getProperty("user.dir") + "/" + "zenvefen.userdir");
            if (!g.exists())
            {
                if (!g.mkdir())
                {
                    JLogger.log.warn("Could not create directory: " + g.getAbsolutePath());
                    use_userdir = false;
                }
            }
            // The test write runs even when the directory already existed, because an existing
            // directory may still be read-only.
            try
            {
                FileWriter f;
                f = new FileWriter(System.getProperties().getProperty("user.dir") + "/" + "zenvefen.userdir" + "/" + "logfile.txt");
                f.write("...");
                f.close();
            }
            catch (IOException e)
            {
                use_userdir = false;
            }
        }
        if (use_userdir)
        {
            SavePath = System.getProperties().getProperty("user.dir") + "/" + "zenvefen.userdir";
        }
        else
        {
            //Try our setting folder in user.home
            TFile g;
            if (System.getProperty("os.name").contains("Mac OS X"))
            {
                //Try to use OSX standard settings directory
                g = new TFile(System.getProperties().getProperty("user.home") + "/Library/Preferences/" + "zenvefen.userdir");
                JLogger.log.info("Using OSX specific path: " + g.getAbsolutePath());
            }
            else
            {
                g = new TFile(System.getProperties().getProperty("user.home") + "/" + "zenvefen.userdir");
            }
            // On Mac OS X this point is reached on every call, because use_userdir was already set
            // to false above.
            if (!g.exists())
            {
                if (!g.mkdir())
                {
                    JLogger.log.warn("Could not create directory: " + g.getAbsolutePath());
                    use_homedir = false;
                }
            }
            //Check that a file can be written into the directory
            try
            {
                FileWriter f;
                if (System.getProperty("os.name").contains("Mac OS X"))
                {
                    f = new FileWriter(System.getProperties().getProperty("user.home") + "/Library/Preferences/" + "zenvefen.userdir" + "/" + "logfile.txt");
                }
                else
                {
                    f = new FileWriter(System.getProperties().getProperty("user.home") + "/" + "zenvefen.userdir" + "/" + "logfile.txt");
                }
                f.write("...");
                f.close();
            }
            catch (IOException e)
            {
                use_homedir = false;
            }

            if (use_homedir)
            {
                if (System.getProperty("os.name").contains("Mac OS X"))
                {
                    SavePath = System.getProperties().getProperty("user.home") + "/Library/Preferences/" + "zenvefen.userdir";
                }
                else
                {
                    SavePath = System.getProperties().getProperty("user.home") + "/" + "zenvefen.userdir";
                }
            }
            else
            {
                javax.swing.JOptionPane.showMessageDialog(null, "Zenvefen could not find a directory with writing permission and will exit now.", "Sorry", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                System.exit(-1);
            }
        }
        // Turns backslashes into forward slashes, so a Windows home such as C:\Users\x gives
        // C:/Users/x/zenvefen.userdir, matching the slash joins callers use.
        SavePath = SavePath.replace("\\", "/"); //Change to Unix Style path
        return (SavePath);
    }

    /**
     * Returns a fully saturated colour whose hue depends on a zero-based index, so neighbouring
     * indices stay far apart on the hue circle. After the increment, 1 gives hue 0 and 2 gives hue
     * 0.5; above that, s = ceil(log2 n) picks a band, and the band's hues fall midway between
     * earlier ones. Traced: n=3 gives s=2, delta=0.5, start=0.25, t=1, hue 0.25; n=4 gives t=0,
     * hue 0.75; n=5 gives s=3, delta=0.25, start=0.125, t=3, hue 0.125. Negative indices also end
     * in the first branch and give hue 0.
     */
    public static Color GetDiffColor(int nr, float brightness)
    {
        nr++;
        if (nr <= 1)
        {
            return (Color.getHSBColor(0f, 1f, brightness));
        }
        if (nr == 2)
        {
            return (Color.getHSBColor(0.5f, 1f, brightness));
        }
        double s = Math.ceil(Math.log(nr) / Math.log(2));
        double delta = 1 / Math.pow(2, s - 1);
        double start = delta / 2;
        double t = (Math.pow(2, s) - nr);
        return (Color.getHSBColor((float) (1 - start - (t * delta)), 1f, brightness));
    }

    /**
     * The name is resolved against Main's class loader, so a leading slash means a path from the
     * classpath root.
     */
    public static ImageIcon GetImageIcon(String name
    )
    {
        return (new ImageIcon(Main.class
                .getResource(name)));
    }

    /**
     * Loads an icon and sets its description to the localized string for the key text; an empty
     * key gives an empty description without a bundle lookup.
     */
    public static ImageIcon GetImageIconWithText(String name, String text)
    {
        ImageIcon icon = JCommon.GetImageIcon(name);
        if (icon
                != null)
        {
            if (text.isEmpty())
            {
                icon.setDescription("");
            }
            else
            {
                icon.setDescription(JLocale.International.getString(text));
            }
        }
        return (icon);
    }

    /**
     * Decodes the resource with ImageIO and re-encodes it as JPEG, so the written file is a new
     * encoding and not a byte copy; any failure is only logged.
     */
    static public void CopyJPGFromRessource(String name, String file)
    {
        try (InputStream in = new java.io.BufferedInputStream(Main.class
                .getResourceAsStream(name)))
        {
            BufferedImage read = javax.imageio.ImageIO.read(in);
            javax.imageio.ImageIO.write(read
                    , "jpg", new java.io.File(file));
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception copying ressource to file: " + name + " -> " + file + " :" + e);
        }
    }

    /**
     * Copies the resource byte for byte in 1 KB chunks until read returns no more data;
     * try-with-resources closes both streams, and failures are only logged.
     */
    static public void CopyFileFromRessource(String name, String file)
    {
        try (InputStream is = new java.io.BufferedInputStream(Main.class
                    .getResourceAsStream(name));
             OutputStream os = new FileOutputStream(new java.io.File(file)))
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
        }
        catch (Exception e)
        {
            JLogger.log.error("### Exception copying ressource to file: " + name + " -> " + file + " :" + e);
        }
    }

    /**
     * Draws second over first, both at the top-left corner, on a transparent canvas as large as
     * the bigger width and height. For example, 16x16 and 8x24 icons give a 16x24 result, and
     * areas neither icon covers stay transparent.
     */
    public static ImageIcon AddingImageIcon(ImageIcon first, ImageIcon second)
    {
        // We find the width and height of both icons
        int w = java.lang.Math.max(first.getIconWidth(), second
                .getIconWidth());
        int h = java.lang.Math.max(first.getIconHeight(), second
                .getIconHeight());
        // Create buffered image that supports transparency
        java.awt.image.BufferedImage combined = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // Create a graphics which can be used to draw into the buffered image
        java.awt.Graphics g = combined
                .getGraphics();
        // draw images
        g.drawImage(first.getImage(), 0, 0, null);
        g.drawImage(second
                .getImage(), 0, 0, null);
        return (new ImageIcon(combined));
    }

    /**
     * Adds up the lengths of all files below folder, recursing into subdirectories; a folder that
     * is missing or cannot be listed counts as 0.
     */
    public static long getFolderSize(File folder
    )
    {
        long foldersize = 0;
        if (folder.exists())
        {
            File[] filelist = folder.listFiles();
            if (filelist == null)
            {
                return (foldersize);
            }
            for (int i = 0; i < filelist.length; i++
                    )
            {
                if (filelist[i].isDirectory())
                {
                    foldersize += getFolderSize(filelist[i]);
                }
                else
                {
                    foldersize += filelist[i].length();
                }
            }
        }
        return (foldersize);
    }

    /**
     * Feeds the file to the universalchardet detector in 4096-byte chunks until the end of the
     * file or until the detector is sure. It returns the detected charset name, or UTF8 if nothing
     * is detected or reading fails.
     */
    public static String DetectCharSet(String filename
    )
    {
        FileInputStream fis = null;
        String encoding = "UTF8";
        try
        {
            byte[] buf = new byte[
                    4096];
            fis = new FileInputStream(filename);
            org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
            int nread;
            while ((nread = fis.read(buf)
                    ) >
                    0 && !detector.isDone())
            {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            encoding = detector.getDetectedCharset();
            if (encoding != null)
            {
                JLogger.log.debug("DetectCharSet: " + encoding + " for: " + filename);
            }
            else
            {
                JLogger.log.debug("DetectCharSet failed. Try UTF8");
                encoding = "UTF8"; //try UTF8 as default
            }
            // Clears the detector's state after the result has been read.
            detector.reset();

        }
        catch (IOException ex)
        {
            JLogger.log.error("### DetectCharSet IOException: " + filename);
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ex)
            {
                JLogger.log.error("### DetectCharSet IOException: " + filename);
            }
        }
        return encoding;
    }

    /**
     * Walks directory recursively and appends the absolute path of every file whose lower-cased
     * name ends with extension, so extension must be given in lower case, such as .txt, to match
     * anything.
     */
    public static void ScanDirectoryForfiles(File directory, List filelist, String extension
    )
    {
        File[] files;
        files = directory.listFiles();
        // Directories that cannot be listed, and empty ones, end this branch of the recursion
        // without adding anything.
        if (files == null || files.length < 1)
        {
            return;
        }
        for (int i = 0; i < files.length; i++
                )
        {
            if (files[i].isDirectory())
            {
                ScanDirectoryForfiles(files[i], filelist, extension);
            }
            else
            {
                if (files[i].getName().toLowerCase().endsWith(extension))
                {
                    filelist.add(files[i].getAbsolutePath());
                }
            }

        }
    }
}
