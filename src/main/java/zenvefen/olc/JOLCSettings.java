/*
 * Keeps the pilot's login for the online contest as XML and uploads a selected flight's IGC file
 * with it. Load reads the file and decrypts the stored password into the in-memory password field.
 * Save encrypts it back before writing, so Save has to run after password changes or the file
 * keeps the old value. SettingsDialog edits the fields and saves them. OLCUpload checks for a
 * selected flight and a login, then runs Upload on a SwingWorker thread, which builds the whole
 * multipart body in memory, posts it and returns the answer that done() shows on the event thread.
 */
package zenvefen.olc;

import zenvefen.JFlight;
import zenvefen.JFlightlist;
import zenvefen.JLocale;
import zenvefen.JLogger;
import zenvefen.JServer;
import zenvefen.Main;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.jasypt.util.text.BasicTextEncryptor;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/*
 * The pilot's OLC login and the OLC upload. Kept in SavePath/olcsettings.xml; the password is stored
 * encrypted with Jasypt, never as plain text.
 * The upload is an HTTP multipart POST (fields user, password, firstname, surname, birthday and the file igcfile)
 * to UPLOAD_URL, passed through JServer.Rewrite.
 * 
 */
@Root(name = "olcsettings")
public class JOLCSettings
{
    /**
     * Load and Save both pass this same name to Main.ReadXML and Main.WriteXML, so they always
     * address one file.
     */
    static final String FILENAME = "/olcsettings.xml";
    static final String UPLOAD_URL = "https://www.onlinecontest.org/olc-3.0/gliding/flightupload.html";
    /**
     * Passphrase for every encryptor built by Encryptor; Load can only decrypt what Save wrote
     * with the same value, and if it cannot, Load logs the failure and does not set password.
     */
    private static final String KEY = "ZenveFen.OLC.7f3a91c2";

    /**
     * required = false lets a file that lacks an element still load, with the field keeping its
     * empty default.
     */
    @Element(name = "user", required = false)
    public String username = "";
    /** plain password, only in memory */
    public String password = "";
    @Element(name = "password", required = false)
    private String password_encrypted = "";
    @Element(name = "firstname", required = false)
    public String firstname = "";
    @Element(name = "surname", required = false)
    public String surname = "";
    @Element(name = "birthday", required = false)
    public String birthday = "";

    /*
     * Reads the OLC settings from SavePath; empty settings if there are none.
     * 
     */
    public static JOLCSettings Load()
    {
        // A null result, for instance when there is no file yet, gives fresh settings with every
        // field empty.
        JOLCSettings settings = Main.ReadXML(JOLCSettings.class, FILENAME);
        if (settings == null)
        {
            return (new JOLCSettings());
        }
        try
        {
            // Decryption is skipped for a null or empty stored value, so password stays as the
            // reader created it.
            if (settings.password_encrypted != null && settings.password_encrypted.length() > 0)
            {
                settings.password = Encryptor().decrypt(settings.password_encrypted);
            }
        }
        catch (Exception e)
        {
            // A failed decryption is only logged; the other fields are still returned, so the user
            // can retype the password.
            JLogger.log.error("### Exception in JOLCSettings.Load: " + e);
        }
        return (settings);
    }

    /*
     * Writes the OLC settings to SavePath, the password encrypted.
     * 
     */
    public boolean Save()
    {
        // An empty or null password is stored as an empty string rather than encrypted, which Load
        // then skips.
        password_encrypted = (password == null || password.isEmpty()) ? "" : Encryptor().encrypt(password);
        return (Main.WriteXML(this, FILENAME));
    }

    private static BasicTextEncryptor Encryptor()
    {
        // A new encryptor is made on each call; all of them share KEY, which is what lets Save and
        // Load agree.
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(KEY);
        return (encryptor);
    }

    /*
     * The OLC login dialog; OK saves the settings.
     * 
     */
    public void SettingsDialog(JFrame frame)
    {
        JTextField tf_user = new JTextField(username, 20);
        JPasswordField tf_password = new JPasswordField(password, 20);
        JTextField tf_firstname = new JTextField(firstname, 20);
        JTextField tf_surname = new JTextField(surname, 20);
        JTextField tf_birthday = new JTextField(birthday, 20);
        JPanel panel = new JPanel(new GridBagLayout());
        AddRow(panel, 0, "OLCUser", tf_user);
        AddRow(panel, 1, "OLCPassword", tf_password);
        AddRow(panel, 2, "OLCFirstname", tf_firstname);
        AddRow(panel, 3, "OLCSurname", tf_surname);
        AddRow(panel, 4, "OLCBirthday", tf_birthday);

        if (JOptionPane.showConfirmDialog(frame, panel, JLocale.International.getString("OLCSettings"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
        {
            // Only the OK button copies the fields back; Cancel or closing the dialog leaves the
            // object unchanged.
            username = tf_user.getText().trim();
            // Unlike the text fields, the password is not trimmed, so leading or trailing spaces
            // are kept.
            password = new String(tf_password.getPassword());
            firstname = tf_firstname.getText().trim();
            surname = tf_surname.getText().trim();
            birthday = tf_birthday.getText().trim();
            // The new values stay in memory even when saving fails, so an upload right after this
            // still uses them.
            if (!Save())
            {
                JOptionPane.showMessageDialog(frame, JLocale.International.getString("OLCSettingsNotSaved"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void AddRow(JPanel panel, int row, String key, JComponent field)
    {
        // The label takes the row's left cell, right aligned; the field goes into column 1 and
        // takes all extra width. key is a resource name looked up in JLocale.International.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel(JLocale.International.getString(key)), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(field, gbc);
    }

    /*
     * Uploads the selected flight's IGC file in the background and shows the service's answer.
     * 
     */
    public void OLCUpload(final JFrame frame)
    {
        if (JFlightlist.flightlist == null || JFlightlist.flightlist.NumberOfFlightSelected() == 0)
        {
            JOptionPane.showMessageDialog(frame, JLocale.International.getString("MessageNoFlightSelect"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // With no login the dialog opens; if the user cancels or leaves a field empty, the second
        // check returns without a further message.
        if (username.isEmpty() || password.isEmpty())
        {
            JOptionPane.showMessageDialog(frame, JLocale.International.getString("OLCNoLogin"), JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
            SettingsDialog(frame);
            if (username.isEmpty() || password.isEmpty())
            {
                return;
            }
        }
        // The flight is taken here, on the event thread, so changing the selection during the
        // upload does not change what is sent.
        final JFlight flight = JFlightlist.flightlist.GetSelected();
        if (frame != null)
        {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        // doInBackground runs Upload off the event thread; done runs back on it, where the cursor
        // is reset and the dialogs are shown.
        new SwingWorker<String, Void>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                return (Upload(flight));
            }

            @Override
            protected void done()
            {
                if (frame != null)
                {
                    frame.setCursor(Cursor.getDefaultCursor());
                }
                try
                {
                    // get() returns Upload's answer or throws an ExecutionException that wraps the
                    // IOException Upload threw.
                    JTextArea text = new JTextArea(get(), 8, 50);
                    text.setEditable(false);
                    text.setLineWrap(true);
                    text.setWrapStyleWord(true);
                    JOptionPane.showMessageDialog(frame, new JScrollPane(text), JLocale.International.getString("OLCUpload"), JOptionPane.INFORMATION_MESSAGE);
                }
                catch (InterruptedException | ExecutionException e)
                {
                    // The cause's message is used because it carries the user text from Upload,
                    // for example the OLCUploadFailed text plus the network error.
                    String message = (e.getCause() != null ? e.getCause() : e).getMessage();
                    JOptionPane.showMessageDialog(frame, message, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /*
     * Sends the flight's IGC file with the login to the OLC upload service and returns the service's answer.
     * IOException (with a message for the user) if the flight has no IGC file or the service can't be reached.
     * 
     */
    public String Upload(JFlight flight) throws IOException
    {
        if (flight == null)
        {
            throw new IOException(JLocale.International.getString("MessageNoFlightSelect"));
        }
        if (flight.IGCFilename == null || flight.IGCFilename.isEmpty() || !new TFile(flight.IGCFilename).isFile())
        {
            throw new IOException(JLocale.International.getString("OLCNoIGCFile"));
        }
        // The IGC file is read whole into memory; this happens before the try below, so a read
        // error is passed on without the upload-failed prefix.
        byte[] igc = ReadFile(flight.IGCFilename);
        String url = JServer.Rewrite(UPLOAD_URL);
        JLogger.log.info("OLC upload of " + flight.IGCFilename + " to " + url);

        // The header set below must name this same boundary, because the form fields and the file
        // part are separated by it.
        String boundary = "----ZenveFen" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        AddField(body, boundary, "user", username);
        AddField(body, boundary, "password", password);
        AddField(body, boundary, "firstname", firstname);
        AddField(body, boundary, "surname", surname);
        AddField(body, boundary, "birthday", birthday);
        // Only the file's name, not its path, goes into the part header.
        Write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"igcfile\"; filename=\"" + new TFile(flight.IGCFilename).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        body.write(igc);
        // The closing delimiter ends in two dashes, which marks the end of the multipart body.
        Write(body, "\r\n--" + boundary + "--\r\n");

        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body is complete, so its exact length is declared and streamed without further
            // buffering; exactly body.size() bytes must be written.
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            try
            {
                body.writeTo(out);
            }
            finally
            {
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the error stream is read
            // instead; it may be null, which leaves the answer empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String answer = "";
            if (in != null)
            {
                try
                {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                finally
                {
                    in.close();
                }
            }
            if (answer.toLowerCase().contains("<html"))
            {
                // Script and style blocks are dropped, tags become spaces, runs of spaces and tabs
                // collapse, and blanks around line breaks go. "<p>OK <b>done</b></p>" becomes " OK
                // done  ", then " OK done ", and finally "OK done".
                answer = answer.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
            }
            JLogger.log.info("OLC upload answer (" + code + "): " + answer);
            if (code >= 300)
            {
                // A 404, for example, is shown as "HTTP 404" followed by the cleaned answer.
                answer = "HTTP " + code + "\n" + answer;
            }
            return (answer);
        }
        catch (IOException e)
        {
            JLogger.log.error("### Exception in OLC upload: " + e);
            // Only connection and transfer errors are rewrapped here; the original exception stays
            // as the cause.
            throw new IOException(JLocale.International.getString("OLCUploadFailed") + "\n" + e.getMessage(), e);
        }
    }

    private static void AddField(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException
    {
        // A null value is sent as an empty field rather than the text "null".
        Write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n");
    }

    private static void Write(ByteArrayOutputStream body, String text) throws IOException
    {
        // Every header and field is written as UTF-8, the same charset the answer is decoded with.
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] ReadFile(String filename) throws IOException
    {
        TFileInputStream in = new TFileInputStream(filename);
        try
        {
            return (in.readAllBytes());
        }
        finally
        {
            in.close();
        }
    }
}
