/*
 * Loads airspace outlines from OpenAir text files into the public list. ScanDir clears the list
 * and passes each matching file, in sorted order, to ReadFile. ReadFile decodes the file with
 * ReadText, splits it into lines and feeds them one at a time to ParseLine. ParseLine is a small
 * state machine over three fields: current (the airspace being built), centre (set by V X=) and
 * clockwise (set by V D=). Each AC record, and the end of each file, calls Finish, which adds
 * current to the list if its IsValid check passes; a bad line is logged and skipped without ending
 * the file.
 */
package zenvefen.airspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdesktop.swingx.mapviewer.GeoPosition;

import de.schlichtherle.truezip.file.TFileInputStream;
import zenvefen.JLogger;

/**
 * The loaded airspaces, read from the OpenAir files (*.openair.txt) of a directory.
 */
public class JAirspaceArray
{
    /**
     * Only Finish appends here and only ScanDir clears it, so calling ReadFile on its own adds to
     * whatever is already loaded.
     */
    public List<JAirspace> list = new ArrayList<JAirspace>();

    /** one coordinate component: degrees[:minutes[:seconds]] followed by N, S, E or W */
    private static final Pattern COORDINATE = Pattern.compile("(\\d+(?:\\.\\d+)?)(?::(\\d+(?:\\.\\d+)?))?(?::(\\d+(?:\\.\\d+)?))?\\s*([NSEW])");

    // parser state
    private JAirspace current = null;
    /**
     * Reset only at the start of each file, not by AC, so an arc in a later airspace without its
     * own V X= uses the last centre set earlier in the same file.
     */
    private GeoPosition centre = null;
    /**
     * Reset to true at the start of each file and by every AC; V D=- makes the following arcs
     * counter-clockwise until V D=+ or the next AC.
     */
    private boolean clockwise = true;

    /** Re-reads every *.openair.txt file of the directory into list */
    public void ScanDir(String dir)
    {
        // Cleared first so a rescan replaces the airspaces instead of appending duplicates.
        list.clear();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the path is not a readable directory; the list then stays
        // empty.
        if (files == null)
        {
            return;
        }
        // Sorting by path makes the order of the list the same on every scan.
        Arrays.sort(files);
        for (File f : files)
        {
            // The suffix test ignores case, so a name ending in .OPENAIR.TXT matches, but a plain
            // .txt file is not read here.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".openair.txt"))
            {
                ReadFile(f.getAbsolutePath());
            }
        }
        JLogger.log.info("Airspaces loaded: " + list.size());
    }

    /** Reads one OpenAir file and adds its airspaces to list */
    public void ReadFile(String filename)
    {
        try
        {
            // A failure while reading the whole file goes to the outer catch, and nothing from
            // that file is added.
            String text = ReadText(filename);
            // The parser state is reset so a half-read airspace or a centre from the previous file
            // cannot carry over.
            current = null;
            centre = null;
            clockwise = true;
            // Splits on Windows, old Mac and Unix line endings alike; i + 1 in the warning gives a
            // 1-based line number.
            String[] lines = text.split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++)
            {
                // Each line has its own try, so one bad record costs only that line. A blank AC
                // throws after Finish has cleared current, so every following record up to the
                // next AC is also skipped as outside an airspace.
                try
                {
                    ParseLine(lines[i]);
                }
                catch (Exception ex)
                {
                    JLogger.log.warn("OpenAir " + new File(filename).getName() + " line " + (i + 1) + " skipped (" + ex.getMessage() + "): " + lines[i]);
                }
            }
            // Needed because the last airspace of a file has no following AC to close it.
            Finish();
        }
        catch (Exception ex)
        {
            JLogger.log.error("### Exception in JAirspaceArray.ReadFile " + filename + ": " + ex);
        }
    }

    /** Reads a text file as UTF-8, or as windows-1252 if it is not valid UTF-8 (also used for .cup files) */
    public static String ReadText(String filename) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new TFileInputStream(filename);
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
        }
        finally
        {
            // Closed in finally so the stream is released even when a read throws.
            in.close();
        }
        try
        {
            // The strict decoder throws on any malformed UTF-8 sequence, and the whole file is
            // then decoded again as windows-1252. For example, a lone byte 0xE4 is not valid UTF-8
            // and forces the fallback. A UTF-8 byte order mark survives as U+FEFF, which ParseLine
            // strips.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        }
        catch (CharacterCodingException ex)
        {
            return new String(bytes.toByteArray(), Charset.forName("windows-1252"));
        }
    }

    /** Parses one record; throws if the record is bad */
    private void ParseLine(String line) throws Exception
    {
        // Removes a leading U+FEFF left by the decoder, and trims whitespace; blank lines and
        // lines starting with * are ignored.
        String s = line.replace("\uFEFF", "").trim();
        if (s.isEmpty() || s.startsWith("*"))
        {
            return;
        }
        int space = s.indexOf(' ');
        // For "dp 47:30:00 N 011:20:30 E", record is "DP" and value is "47:30:00 N 011:20:30 E"; a
        // line without a space gets value "".
        String record = (space < 0 ? s : s.substring(0, space)).toUpperCase(Locale.ROOT);
        String value = (space < 0 ? "" : s.substring(space + 1)).trim();

        if (record.equals("AC"))
        {
            // The previous airspace is closed before the class is checked, so even a bad AC line
            // ends it.
            Finish();
            if (value.isEmpty())
            {
                throw new Exception("no class");
            }
            current = new JAirspace();
            current.AirspaceClass = value.toUpperCase(Locale.ROOT);
            clockwise = true;
            return;
        }
        // records without an airspace of their own: labels, pens and further OpenAir extensions
        if (record.equals("AT") || record.equals("AY") || record.equals("AF") || record.equals("AG") || record.equals("SP") || record.equals("SB"))
        {
            return;
        }
        if (current == null)
        {
            throw new Exception("record outside an airspace");
        }
        // Name, floor and ceiling are kept as raw text; a repeated record overwrites the earlier
        // value.
        if (record.equals("AN"))
        {
            current.Name = value;
        }
        else if (record.equals("AL"))
        {
            current.Floor = value;
        }
        else if (record.equals("AH"))
        {
            current.Ceiling = value;
        }
        else if (record.equals("V"))
        {
            ParseVariable(value);
        }
        else if (record.equals("DP"))
        {
            current.AddPoint(ParseCoordinate(value));
        }
        else if (record.equals("DA"))
        {
            String[] parts = value.split(",");
            if (parts.length != 3)
            {
                throw new Exception("DA needs radius, start and end angle");
            }
            // "DA 5,270,90" gives radius 5.0, start 270.0 and end 90.0 around the current centre,
            // in the current direction.
            current.AddArc(Centre(), Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim()), clockwise);
        }
        else if (record.equals("DB"))
        {
            String[] parts = value.split(",");
            if (parts.length != 2)
            {
                throw new Exception("DB needs two coordinates");
            }
            // The two DB coordinates are separated by the comma; a coordinate itself contains no
            // comma.
            current.AddArc(Centre(), ParseCoordinate(parts[0]), ParseCoordinate(parts[1]), clockwise);
        }
        else if (record.equals("DC"))
        {
            double r = Double.parseDouble(value.trim());
            if (r <= 0)
            {
                throw new Exception("radius must be positive");
            }
            current.SetCircle(Centre(), r);
        }
        else
        {
            // An unrecognised record throws, so ReadFile logs the line and skips it.
            throw new Exception("unknown record " + record);
        }
    }

    /** V X=centre, V D=+/- ; other variables (W, Z) are not used */
    private void ParseVariable(String value) throws Exception
    {
        int eq = value.indexOf('=');
        if (eq < 0)
        {
            throw new Exception("V without =");
        }
        // "X = 47:30N 11:20E" gives name "X" and value "47:30N 11:20E"; names other than X and D
        // fall through silently.
        String name = value.substring(0, eq).trim().toUpperCase(Locale.ROOT);
        String v = value.substring(eq + 1).trim();
        if (name.equals("X"))
        {
            centre = ParseCoordinate(v);
        }
        else if (name.equals("D"))
        {
            if (v.equals("+"))
            {
                clockwise = true;
            }
            else if (v.equals("-"))
            {
                clockwise = false;
            }
            else
            {
                throw new Exception("direction must be + or -");
            }
        }
    }

    /**
     * Guards DA, DB and DC so they fail with a clear message when no V X= has been read yet in
     * this file.
     */
    private GeoPosition Centre() throws Exception
    {
        if (centre == null)
        {
            throw new Exception("no centre (V X=) set");
        }
        return centre;
    }

    /** Parses "47:30:00 N 011:20:30 E", "47:30.5N 11:20.5E" and similar */
    static GeoPosition ParseCoordinate(String text) throws Exception
    {
        // Upper-casing lets lower-case hemisphere letters match; the first two matches in the text
        // are taken and any later text is ignored.
        Matcher m = COORDINATE.matcher(text.toUpperCase(Locale.ROOT));
        double[] values = new double[2];
        char[] hemispheres = new char[2];
        for (int i = 0; i < 2; i++)
        {
            if (!m.find())
            {
                throw new Exception("bad coordinate");
            }
            double deg = Double.parseDouble(m.group(1));
            double min = m.group(2) == null ? 0 : Double.parseDouble(m.group(2));
            double sec = m.group(3) == null ? 0 : Double.parseDouble(m.group(3));
            if (min >= 60 || sec >= 60)
            {
                throw new Exception("bad coordinate");
            }
            // "47:30.5N" gives 47 + 30.5/60 = 47.508333 degrees; minutes or seconds of 60 or more
            // are rejected above.
            values[i] = deg + min / 60.0 + sec / 3600.0;
            hemispheres[i] = m.group(4).charAt(0);
        }
        boolean latfirst = hemispheres[0] == 'N' || hemispheres[0] == 'S';
        boolean lonsecond = hemispheres[1] == 'E' || hemispheres[1] == 'W';
        // The first part must be N or S and the second E or W, so "11:20E 47:30N" is rejected, as
        // are latitudes over 90 and longitudes over 180.
        if (!latfirst || !lonsecond || values[0] > 90 || values[1] > 180)
        {
            throw new Exception("bad coordinate");
        }
        // South latitudes and west longitudes become negative.
        double lat = hemispheres[0] == 'S' ? -values[0] : values[0];
        double lon = hemispheres[1] == 'W' ? -values[1] : values[1];
        return new GeoPosition(lat, lon);
    }

    /** Adds the airspace being read to list if it has an outline */
    private void Finish()
    {
        if (current == null)
        {
            return;
        }
        // Only an airspace that passes IsValid gets CalcDrawArea and enters the list; the others
        // are logged by name.
        if (current.IsValid())
        {
            current.CalcDrawArea();
            list.add(current);
        }
        else
        {
            JLogger.log.warn("OpenAir airspace without outline skipped: " + current.Name);
        }
        // Cleared so records after this point are rejected until the next AC.
        current = null;
    }
}
