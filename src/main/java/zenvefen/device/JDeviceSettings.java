/*
 * Holds the GPS device settings and runs the dialog that talks to the device. The device type and
 * serial port are stored as XML through Simple XML annotations, with Load and Save going through
 * Main.ReadXML and Main.WriteXML. Every dialog button starts a DeviceJob subclass. Start saves the
 * settings and creates a fresh driver, then runs the job on a SwingWorker thread. The worker first
 * tests the connection and then calls Work. Finished receives the result on the event thread, and
 * only there are flights and waypoints added to the application's lists. IdentityText writes the
 * GPS text that DeviceIdentity later splits apart again.
 */
package zenvefen.device;

import zenvefen.JFlight;
import zenvefen.JFlightDataContainer;
import zenvefen.JFlightDate;
import zenvefen.JFlightlist;
import zenvefen.JIGC;
import zenvefen.JLocale;
import zenvefen.JLogger;
import zenvefen.JLogpoint;
import zenvefen.JWayPoint;
import zenvefen.Main;
import zenvefen.JIGCImport;


import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.fazecast.jSerialComm.SerialPort;

/*
 * The GPS device settings (device type and serial port, kept in SavePath/devicesettings.xml)
 * and the dialog that works with the device: test the connection, import flights, read and
 * send waypoints, send and clear the airspace.
 * 
 */
@Root(name = "devicesettings")
public class JDeviceSettings
{
    /**
     * Name of the settings file given to Main.ReadXML and Main.WriteXML.
     */
    static final String FILENAME = "/devicesettings.xml";
    /**
     * The choices offered in the device box; the device field defaults to the first entry.
     */
    static final String[] DEVICES = { "Flymaster" };

    /**
     * required = false lets an XML file without this element load, keeping the default value.
     */
    @Element(name = "device", required = false)
    public String device = DEVICES[0];
    @Element(name = "port", required = false)
    public String port = "";

    /**
     * Reads the settings from SavePath; the defaults if there are none.
     */
    public static JDeviceSettings Load()
    {
        // Main.ReadXML returning null (no readable file) yields a settings object with the default
        // values.
        JDeviceSettings settings = Main.ReadXML(JDeviceSettings.class, FILENAME);
        return (settings == null ? new JDeviceSettings() : settings);
    }

    /**
     * Passes on whatever Main.WriteXML reports; the dialog ignores this result.
     */
    public boolean Save()
    {
        return (Main.WriteXML(this, FILENAME));
    }

    /** The driver of the chosen device on the chosen port (Flymaster is the only one) */
    public JExternalDevice CreateDevice()
    {
        // The device field is not consulted: a JFlymaster on the stored port is always created.
        return new JFlymaster(port);
    }

    /**
     * The GPS text of a flight read from the device: "<model> FW:<firmware> HW:<hardware> SN:<serial>".
     */
    public static String IdentityText(JExternalDevice d)
    {
        return d.GetModelID() + " FW:" + d.GetFirmwareVersion() + " HW:" + d.GetHardwareVersion() + " SN:" + d.GetSerialNr();
    }

    /**
     * Splits a GPS text "<model> FW:<firmware> HW:<hardware> SN:<serial>" (parts may be missing, in any order)
     * into {model, hardware, firmware, serial}, the device arguments of JIGC.ExportIGC. Missing parts are "".
     */
    public static String[] DeviceIdentity(String gps)
    {
        // Order is {model, hardware, firmware, serial}; a null text returns four empty strings.
        String[] id = { "", "", "", "" };
        if (gps == null)
        {
            return id;
        }
        String[] marker = { "HW:", "FW:", "SN:" };
        int[] pos = new int[3];
        int modelend = gps.length();
        for (int i = 0; i < 3; i++)
        {
            // indexOf finds only the first occurrence of each marker; the model part ends at the
            // earliest marker found, or runs to the end if there is none.
            pos[i] = gps.indexOf(marker[i]);
            if (pos[i] >= 0 && pos[i] < modelend)
            {
                modelend = pos[i];
            }
        }
        id[0] = gps.substring(0, modelend).trim();
        for (int i = 0; i < 3; i++)
        {
            if (pos[i] < 0)
            {
                continue;
            }
            int end = gps.length();
            // Each part ends at the nearest marker after it, or at the end of the text. For "M5
            // FW:1.2 HW:3 SN:77" the markers sit at 10, 3 and 15, giving {"M5", "3", "1.2", "77"}.
            for (int j = 0; j < 3; j++)
            {
                if (pos[j] > pos[i] && pos[j] < end)
                {
                    end = pos[j];
                }
            }
            // The + 3 skips the three-character marker itself.
            id[i + 1] = gps.substring(pos[i] + 3, end).trim();
        }
        return id;
    }

    /**
     * Downloads a flight of the device's flight list into a new flight and gives it the figures of an
     * IGC import (default values, height check, speeds, start and landing, flight parameters, height gain,
     * OLC). identity (IdentityText) becomes its GPS text if not null. Returns null if no track arrived.
     * Runs in a background thread; the flight is not added to the book.
     */
    static JFlight ReadFlight(JExternalDevice device, JFlight listed, String identity)
    {
        JFlight flight = new JFlight();
        // Defaults are applied first, so the values read from the device below take precedence
        // over them.
        if (Main.defaultValues != null)
        {
            Main.defaultValues.SetDefaultValues(flight);
        }
        JFlightDate d = listed.date.Get();
        // Sets the date as two digits each of day, month and year modulo 100.
        flight.date.Get().SetDate(String.format("%02d%02d%02d", d.day, d.month, d.year % 100));
        // Start time and duration come from the list entry for now; once fixes arrive they are
        // replaced by values taken from the track.
        flight.startTime.SetOriginal(listed.startTime.Get());
        flight.duration.SetOriginal(listed.duration.Get());

        // A negative return, a null track or an empty track all count as failure; the null
        // returned here is counted as failed by ImportFlights.
        if (device.ReadFlight(flight) < 0 || flight.logpointlist == null || flight.logpointlist.isEmpty())
        {
            JLogger.log.error("### Device: flight " + d + " " + listed.startTime.Get() + " could not be read");
            return null;
        }
        List<JLogpoint> track = flight.logpointlist;
        flight.startTime.SetOriginal(track.get(0).time);
        // Duration is the time of the last fix minus the time of the first; start and landing
        // heights are the barometric heights of those two fixes.
        flight.duration.SetOriginal(track.get(track.size() - 1).time.minus(track.get(0).time));
        flight.startHeight.SetOriginal(track.get(0).baroHeight);
        flight.landingHeight.SetOriginal(track.get(track.size() - 1).baroHeight);
        JIGC.ExamineFlight(flight, track);

        JIGCImport.DetermineFigures(flight, "device flight " + d);

        // the device's text is the original GPS value (JFlymaster sets it as a user value)
        flight.manufacturerGps.SetOriginal(identity != null ? identity : flight.manufacturerGps.Get());
        flight.manufacturerGps.Reset();

        JLogger.log.info("Device: flight " + flight.date.Get() + " " + flight.startTime.Get() + " read (" + track.size() + " fixes)");
        return flight;
    }

    /**
     * Menu "DeviceSettings": the device dialog. The settings are saved when a job starts and when it closes.
     */
    public void JDeviceSettingsDialog()
    {
        // The dialog is modal, so setVisible blocks until it closes; closing saves the settings
        // through windowClosed.
        DeviceDialog dialog = new DeviceDialog();
        dialog.setVisible(true);
    }

    /**
     * Looks up a localized text by key in the application's resource bundle.
     */
    private static String Text(String key)
    {
        return JLocale.International.getString(key);
    }

    /** The dialog; every device job runs in a SwingWorker while the buttons are disabled */
    @SuppressWarnings("serial")
    class DeviceDialog extends JDialog
    {
        JComboBox<String> deviceBox = new JComboBox<String>(DEVICES);
        /**
         * Editable, so a port path that is not currently listed can still be typed in.
         */
        JComboBox<String> portBox = new JComboBox<String>();
        JLabel identityLabel = new JLabel(" ");
        JLabel statusLabel = new JLabel(" ");
        /**
         * Holds the entries of the device's flight list, which are summaries until ImportFlights
         * downloads them.
         */
        DefaultListModel<JFlight> flightModel = new DefaultListModel<JFlight>();
        JList<JFlight> flightList = new JList<JFlight>(flightModel);
        DefaultListModel<JWayPoint> waypointModel = new DefaultListModel<JWayPoint>();
        JList<JWayPoint> waypointList = new JList<JWayPoint>(waypointModel);
        /**
         * Every button made through Button is collected here so SetBusy can disable all of them at
         * once.
         */
        List<JButton> buttons = new ArrayList<JButton>();

        DeviceDialog()
        {
            super(Main.frame, Text("DeviceSettings"), true);
            // DISPOSE_ON_CLOSE makes windowClosed fire both for the window's close box and for the
            // Close button's dispose(), so the settings are saved either way.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    ApplySettings();
                }
            });

            // deviceBox is not editable, so an unknown stored device name leaves the selection
            // unchanged.
            deviceBox.setSelectedItem(device);
            portBox.setEditable(true);
            for (SerialPort p : SerialPort.getCommPorts())
            {
                portBox.addItem(p.getSystemPortPath());
            }
            // Because the box is already editable, a stored port that is not plugged in is still
            // shown as the selection.
            portBox.setSelectedItem(port);

            // Labels go in column 0, the two boxes stretch in column 1, the test button sits in
            // column 2 on the port row, and the identity label spans all three columns in row 2.
            JPanel top = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            top.add(new JLabel(Text("DeviceType")), c);
            c.gridy = 1;
            top.add(new JLabel(Text("DevicePort")), c);
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            top.add(deviceBox, c);
            c.gridy = 1;
            top.add(portBox, c);
            c.gridx = 2;
            c.weightx = 0;
            top.add(Button("DeviceTestConnection", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    TestConnection();
                }
            }), c);
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 3;
            top.add(identityLabel, c);

            JPanel flights = new JPanel(new BorderLayout());
            flights.setBorder(BorderFactory.createTitledBorder(Text("DeviceFlights")));
            JPanel flightButtons = new JPanel(new GridLayout(1, 2, 5, 5));
            flightButtons.add(Button("DeviceReadFlightlist", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ReadFlightlist();
                }
            }));
            flightButtons.add(Button("DeviceImportFlights", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ImportFlights();
                }
            }));
            flights.add(flightButtons, BorderLayout.NORTH);
            flightList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            flightList.setCellRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
                {
                    JFlight f = (JFlight) value;
                    // Row text: flight number padded to three places, then date, start time marked
                    // UTC, and duration.
                    String text = String.format("%3d   %s   %s UTC   %s", f.flightnumber, f.date.Get(), f.startTime.Get(), f.duration.Get());
                    return super.getListCellRendererComponent(list, text, index, selected, focus);
                }
            });
            flights.add(new JScrollPane(flightList), BorderLayout.CENTER);

            JPanel waypoints = new JPanel(new BorderLayout());
            waypoints.setBorder(BorderFactory.createTitledBorder(Text("DeviceWaypoints")));
            JPanel waypointButtons = new JPanel(new GridLayout(1, 2, 5, 5));
            waypointButtons.add(Button("DeviceReadWaypoints", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ReadWaypoints();
                }
            }));
            waypointButtons.add(Button("DeviceSendWaypoints", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    SendWaypoints();
                }
            }));
            waypoints.add(waypointButtons, BorderLayout.NORTH);
            waypointList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            waypointList.setCellRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
                {
                    JWayPoint wp = (JWayPoint) value;
                    // Locale.ROOT keeps '.' as the decimal sign; 47.5, 11.25 and 812.4 m show as
                    // "47.50000 11.25000 812 m".
                    String text = String.format(Locale.ROOT, "%s   %.5f %.5f   %.0f m", wp.name, wp.latitude, wp.longitude, wp.height);
                    return super.getListCellRendererComponent(list, text, index, selected, focus);
                }
            });
            waypoints.add(new JScrollPane(waypointList), BorderLayout.CENTER);
            // Shows the waypoint table as it is when the dialog opens; ReadWaypoints refreshes it.
            FillWaypoints();

            JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
            lists.add(flights);
            lists.add(waypoints);

            JPanel airspace = new JPanel(new FlowLayout(FlowLayout.LEFT));
            airspace.setBorder(BorderFactory.createTitledBorder(Text("DeviceAirspace")));
            airspace.add(Button("DeviceSendAirspace", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    SendAirspace();
                }
            }));
            airspace.add(Button("DeviceClearAirspace", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ClearAirspace();
                }
            }));

            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(airspace, BorderLayout.NORTH);
            bottom.add(statusLabel, BorderLayout.CENTER);
            JButton close = Button("DeviceClose", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
            bottom.add(close, BorderLayout.EAST);

            JPanel content = new JPanel(new BorderLayout(5, 5));
            content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            content.add(top, BorderLayout.NORTH);
            content.add(lists, BorderLayout.CENTER);
            content.add(bottom, BorderLayout.SOUTH);
            getContentPane().add(content);
            setSize(880, 540);
            setLocationRelativeTo(Main.frame);
        }

        JButton Button(String key, ActionListener action)
        {
            JButton b = new JButton(Text(key));
            b.addActionListener(action);
            buttons.add(b);
            return b;
        }

        void ApplySettings()
        {
            device = (String) deviceBox.getSelectedItem();
            // The port is read from the editor, so text typed but not yet committed with Enter is
            // still used; null becomes "".
            Object p = portBox.getEditor().getItem();
            port = p == null ? "" : p.toString().trim();
            Save();
        }

        void FillWaypoints()
        {
            waypointModel.clear();
            // Without a loaded waypoint table the list stays empty.
            if (Main.WayPointTable != null && Main.WayPointTable.WayPointlist.wplist != null)
            {
                for (JWayPoint wp : Main.WayPointTable.WayPointlist.wplist)
                {
                    waypointModel.addElement(wp);
                }
            }
        }

        void SetBusy(boolean busy)
        {
            for (JButton b : buttons)
            {
                b.setEnabled(!busy);
            }
            // SetBusy(false) leaves the status text alone, because Finished or Error sets it
            // afterwards.
            setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
            if (busy)
            {
                statusLabel.setText(Text("Wait"));
            }
        }

        void Status(String text)
        {
            statusLabel.setText(text);
        }

        void Error(String text)
        {
            Status(text);
            JOptionPane.showMessageDialog(this, text, Text("Error"), JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Clears the identity line and names the port that was tried; Start has just copied that
         * port into the field.
         */
        void NoAnswer()
        {
            identityLabel.setText(" ");
            Error(Text("DeviceNoAnswer") + " " + port);
        }

        /**
         * Fills the identity line from the driver after a successful connection test.
         */
        void ShowIdentity(JExternalDevice d)
        {
            identityLabel.setText(d.GetModelID() + "   " + Text("DeviceSerialNr") + ": " + d.GetSerialNr() + "   "
                    + Text("DeviceFirmware") + ": " + d.GetFirmwareVersion());
        }

        /**
         * Starts a job: the device answers TestConnection first (else "no device answered"), then Work
         * runs in the background and Finished with its result on the event thread.
         */
        abstract class DeviceJob extends SwingWorker<Object, Void>
        {
            /**
             * Each job creates its own driver in Start, so no connection state carries over
             * between jobs.
             */
            JExternalDevice dev;
            /**
             * Set on the worker thread and read in done only after get() has returned.
             */
            boolean answered = false;

            abstract Object Work();

            abstract void Finished(Object result);

            /**
             * The settings are applied first so CreateDevice uses the port just typed. The buttons
             * are disabled before execute, so no second job can start while this one runs.
             */
            void Start()
            {
                ApplySettings();
                dev = CreateDevice();
                SetBusy(true);
                execute();
            }

            @Override
            protected Object doInBackground() throws Exception
            {
                // Work runs only when the test succeeds; otherwise the result is null and answered
                // stays false.
                answered = dev.TestConnection();
                if (!answered)
                {
                    return null;
                }
                return Work();
            }

            @Override
            protected void done()
            {
                // The buttons are re-enabled before anything else, so the dialog stays usable
                // after every outcome below.
                SetBusy(false);
                Object result = null;
                try
                {
                    // get rethrows any exception from the worker; it is logged, a generic error is
                    // shown and Finished is not called.
                    result = get();
                }
                catch (Exception e)
                {
                    JLogger.log.error("### Exception in device job: " + e);
                    Error(Text("DeviceJobFailed"));
                    return;
                }
                // answered, not a null result, decides between "no answer" and success, since some
                // jobs return null on success.
                if (!answered)
                {
                    NoAnswer();
                    return;
                }
                ShowIdentity(dev);
                Finished(result);
            }
        }

        void TestConnection()
        {
            new DeviceJob()
            {
                // The connection test in doInBackground is the whole job; Finished only reports
                // the model.
                Object Work()
                {
                    return null;
                }

                void Finished(Object result)
                {
                    Status(Text("DeviceFound") + " " + dev.GetModelID());
                }
            }.Start();
        }

        void ReadFlightlist()
        {
            new DeviceJob()
            {
                Object Work()
                {
                    return dev.ReadFlightlist();
                }

                @SuppressWarnings("unchecked")
                void Finished(Object result)
                {
                    // Replaces the shown list with the device's current flight list.
                    flightModel.clear();
                    for (JFlight f : (List<JFlight>) result)
                    {
                        flightModel.addElement(f);
                    }
                    Status(Text("DeviceFlightsFound") + " " + flightModel.size());
                }
            }.Start();
        }

        void ImportFlights()
        {
            // The selection is taken on the event thread before the job starts, because Work runs
            // on the worker thread.
            final List<JFlight> chosen = flightList.getSelectedValuesList();
            if (chosen.isEmpty())
            {
                Error(Text("DeviceNoSelection"));
                return;
            }
            new DeviceJob()
            {
                // Incremented in Work on the worker thread and read in Finished after done.
                int failed = 0;

                Object Work()
                {
                    // The identity text is built once per job and given to every flight read in
                    // it.
                    String identity = IdentityText(dev);
                    List<JFlight> read = new ArrayList<JFlight>();
                    for (JFlight listed : chosen)
                    {
                        // Flights are downloaded one after another; one that fails does not stop
                        // the rest.
                        JFlight flight = ReadFlight(dev, listed, identity);
                        if (flight == null)
                        {
                            failed++;
                        }
                        else
                        {
                            read.add(flight);
                        }
                    }
                    return read;
                }

                @SuppressWarnings("unchecked")
                void Finished(Object result)
                {
                    List<JFlight> read = (List<JFlight>) result;
                    for (JFlight flight : read)
                    {
                        // Numbering and adding to the flight book happen on the event thread, in
                        // selection order; each flight takes NextFlightnumber just before it is
                        // added.
                        flight.flightnumber = JFlightlist.flightlist.NextFlightnumber();
                        JFlightlist.flightlist.list.add(flight);
                        // Start and landing places are looked up in the waypoint database, and
                        // each flight counts as one change.
                        JFlightlist.SearchStartPlacefromWaypointDatabase(flight, true);
                        JFlightlist.SearchLandingPlacefromWaypointDatabase(flight, true);
                        JFlightDataContainer.AddChanges(1);
                    }
                    // The view is redrawn once after all flights are added, not once per flight.
                    Main.Redraw(false, true, true, true, true);
                    Status(Text("DeviceFlightsImported") + " " + read.size());
                    // On partial success the status shows how many were imported and a dialog
                    // shows how many failed.
                    if (failed > 0)
                    {
                        Error(Text("DeviceFlightsFailed") + " " + failed);
                    }
                }
            }.Start();
        }

        void ReadWaypoints()
        {
            new DeviceJob()
            {
                Object Work()
                {
                    return dev.ReadWayPoints();
                }

                @SuppressWarnings("unchecked")
                void Finished(Object result)
                {
                    List<JWayPoint> read = (List<JWayPoint>) result;
                    int added = 0;
                    for (JWayPoint wp : read)
                    {
                        // New waypoints are judged against the list shown in the dialog, and
                        // matches are not added again.
                        if (!IsInTable(wp))
                        {
                            // The type is set before the waypoint enters the table.
                            wp.type = JWayPoint.Type_Waypoint;
                            Main.WayPointTable.Add(wp);
                            added++;
                        }
                    }
                    FillWaypoints();
                    Status(Text("DeviceWaypointsRead") + " " + read.size() + ", " + Text("DeviceWaypointsNew") + " " + added);
                }
            }.Start();
        }

        /** Whether the waypoint table has a waypoint of the same name at the same place */
        boolean IsInTable(JWayPoint wp)
        {
            for (int i = 0; i < waypointModel.size(); i++)
            {
                JWayPoint old = waypointModel.get(i);
                // The name must match exactly, including case, and both coordinates must lie
                // within 1e-4 degrees, roughly 11 m in latitude.
                if (old.name.equals(wp.name) && Math.abs(old.latitude - wp.latitude) < 1e-4 && Math.abs(old.longitude - wp.longitude) < 1e-4)
                {
                    return true;
                }
            }
            return false;
        }

        void SendWaypoints()
        {
            // The selection is copied on the event thread before the job starts; the job sends
            // only these waypoints.
            final ArrayList<JWayPoint> chosen = new ArrayList<JWayPoint>(waypointList.getSelectedValuesList());
            if (chosen.isEmpty())
            {
                Error(Text("DeviceNoSelection"));
                return;
            }
            new DeviceJob()
            {
                Object Work()
                {
                    dev.SendWayPoints(chosen);
                    return null;
                }

                void Finished(Object result)
                {
                    Status(Text("DeviceWaypointsSent") + " " + chosen.size());
                }
            }.Start();
        }

        void SendAirspace()
        {
            // Checked before any connection, so an empty or missing airspace set never reaches the
            // device.
            if (Main.airspace == null || Main.airspace.list.isEmpty())
            {
                Error(Text("DeviceNoAirspace"));
                return;
            }
            new DeviceJob()
            {
                Object Work()
                {
                    return dev.SendAirspace(Main.airspace);
                }

                void Finished(Object result)
                {
                    // Only Boolean.TRUE counts as success; false or null from the driver is
                    // reported as a failed job.
                    if (Boolean.TRUE.equals(result))
                    {
                        Status(Text("DeviceAirspaceSent") + " " + Main.airspace.list.size());
                    }
                    else
                    {
                        Error(Text("DeviceJobFailed"));
                    }
                }
            }.Start();
        }

        void ClearAirspace()
        {
            new DeviceJob()
            {
                Object Work()
                {
                    return dev.ClearAirspace();
                }

                void Finished(Object result)
                {
                    // As with sending, anything other than Boolean.TRUE from the driver is shown
                    // as a failed job.
                    if (Boolean.TRUE.equals(result))
                    {
                        Status(Text("DeviceAirspaceCleared"));
                    }
                    else
                    {
                        Error(Text("DeviceJobFailed"));
                    }
                }
            }.Start();
        }
    }
}
