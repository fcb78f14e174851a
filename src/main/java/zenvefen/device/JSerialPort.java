package zenvefen.device;

import zenvefen.JLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.fazecast.jSerialComm.SerialPort;

/*
 * The serial port a device is attached to (jSerialComm, 57600 baud 8N1, no flow control).
 * Received bytes are kept in a buffer, so text lines and binary records can be taken out
 * one at a time. It also opens pseudo terminals such as /tmp/ttyZF0 made by socat
 * (jSerialComm follows the link to /dev/pts/N).
 * 
 */
class JSerialPort
{
    static final int BAUDRATE = 57600;

    /** readBytes gives up (throws) when the device has sent nothing for this long */
    static final int NO_ANSWER_MS = 10000;

    private SerialPort port = null;
    private String portname = "";
    /**
     * It holds bytes received but not yet taken. buffered is their count from index 0, and Fill
     * doubles the array when it is full.
     */
    private byte[] buffer = new byte[4096];
    private int buffered = 0;
    /**
     * Updated by every write and every read of at least one byte. readBytes compares it with
     * NO_ANSWER_MS.
     */
    private long lastactivity = 0;

    /**
     * Opens the port (57600 8N1) and discards whatever was waiting in it.
     */
    public void connect(String name) throws IOException
    {
        if (name == null || name.trim().isEmpty())
        {
            throw new IOException("No port given");
        }
        portname = name.trim();
        SerialPort p;
        try
        {
            p = SerialPort.getCommPort(portname);
        }
        catch (Exception e)
        {
            throw new IOException("Invalid port " + portname + ": " + e.getMessage());
        }
        p.setComPortParameters(BAUDRATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        if (!p.openPort())
        {
            throw new IOException("Could not open port " + portname + " (error " + p.getLastErrorCode() + ")");
        }
        port = p;
        // Data that was waiting before the open is dropped, so the first answer read belongs to
        // the first command.
        port.flushIOBuffers();
        buffered = 0;
        lastactivity = System.currentTimeMillis();
        JLogger.log.debug("Serial port opened: " + portname);
    }

    public void disconnect()
    {
        if (port != null)
        {
            port.closePort();
            port = null;
            JLogger.log.debug("Serial port closed: " + portname);
        }
        // The buffer is emptied even when no port was open.
        buffered = 0;
    }

    public void write(String text) throws IOException
    {
        // ISO-8859-1 gives one byte per character; characters it cannot encode are sent as '?'.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        WriteRaw(data);
    }

    public void write(byte b) throws IOException
    {
        WriteRaw(new byte[] { b });
    }

    /**
     * Discards everything received so far.
     */
    public void ClearInputbuffer() throws IOException
    {
        CheckOpen();
        buffered = 0;
        byte[] trash = new byte[1024];
        // This drains only what is already there; bytes still on the way are not waited for.
        while (port.bytesAvailable() > 0)
        {
            if (port.readBytes(trash, trash.length) <= 0)
            {
                break;
            }
        }
    }

    /**
     * One line (without CR/LF, empty lines are skipped). On timeout it returns the text received so far, possibly "".
     */
    public String readString(int timeoutms) throws IOException
    {
        long deadline = System.currentTimeMillis() + timeoutms;
        while (true)
        {
            String line = TakeLine();
            if (line != null)
            {
                if (!line.isEmpty())
                {
                    return line;
                }
                // An empty line does not extend the deadline.
                continue;
            }
            if (Fill(deadline) == 0 && System.currentTimeMillis() >= deadline)
            {
                return TakeRest();
            }
        }
    }

    /**
     * All lines (without CR/LF, empty ones left out) until nothing arrived for timeoutms.
     */
    public ArrayList<String> readStringList(int timeoutms) throws IOException
    {
        ArrayList<String> lines = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + timeoutms;
        while (true)
        {
            String line = TakeLine();
            if (line != null)
            {
                if (!line.isEmpty())
                {
                    lines.add(line);
                }
                continue;
            }
            if (Fill(deadline) > 0)
            {
                // Every byte received pushes the deadline out again, so timeoutms is an idle time,
                // not a total time.
                deadline = System.currentTimeMillis() + timeoutms;
            }
            else if (System.currentTimeMillis() >= deadline)
            {
                break;
            }
        }
        // A last line without a newline is still returned.
        String rest = TakeRest();
        if (!rest.isEmpty())
        {
            lines.add(rest);
        }
        return lines;
    }

    /**
     * The first line starting with prefix; lines before it are dropped. On timeout it returns
     * the last other line (or ""), which does not start with prefix.
     */
    public String WaitForString(String prefix, int timeoutms) throws IOException
    {
        long deadline = System.currentTimeMillis() + timeoutms;
        String last = "";
        while (true)
        {
            String line = TakeLine();
            if (line != null)
            {
                if (line.startsWith(prefix))
                {
                    return line;
                }
                if (!line.isEmpty())
                {
                    last = line;
                }
                continue;
            }
            // Once the deadline has passed, no further read is attempted and the last other line
            // is returned.
            if (System.currentTimeMillis() >= deadline || Fill(deadline) == 0 && System.currentTimeMillis() >= deadline)
            {
                return last;
            }
        }
    }

    /**
     * One binary record of a track download: 2 byte id (0xA0A0..0xA3A3), length byte, data and
     * check byte; the end record 0xA3A3 is returned as its 2 id bytes. Bytes in front of a record
     * header are skipped. Returns null if no whole record arrived within timeoutms (the bytes
     * received stay for the next call); throws if the device sent nothing for NO_ANSWER_MS.
     */
    public byte[] readBytes(int timeoutms) throws IOException
    {
        long deadline = System.currentTimeMillis() + timeoutms;
        while (true)
        {
            // skip to a record header
            int skip = 0;
            // The scan stops one byte short of the end because a header takes two bytes.
            while (skip < buffered - 1 && !IsRecordHeader(skip))
            {
                skip++;
            }
            if (skip > 0)
            {
                JLogger.log.debug("Serial port: skipped " + skip + " bytes");
                Consume(skip);
            }
            if (buffered >= 2 && IsRecordHeader(0))
            {
                int size = -1;
                // The end record 0xA3A3 has no length byte or data.
                if ((buffer[0] & 0xff) == 0xA3)
                {
                    size = 2;
                }
                else if (buffered >= 3)
                {
                    // 2 id bytes + 1 length byte + data + 1 check byte; a length byte of 16 gives
                    // 20 bytes.
                    size = 3 + (buffer[2] & 0xff) + 1;
                }
                // A record that is not complete yet stays in the buffer for the next call.
                if (size > 0 && buffered >= size)
                {
                    byte[] record = new byte[size];
                    System.arraycopy(buffer, 0, record, 0, size);
                    Consume(size);
                    return record;
                }
            }
            if (Fill(deadline) == 0 && System.currentTimeMillis() >= deadline)
            {
                // Writes also count as activity, so this throws only when neither side did
                // anything for 10 seconds.
                if (System.currentTimeMillis() - lastactivity > NO_ANSWER_MS)
                {
                    throw new IOException("No answer from the device on " + portname);
                }
                return null;
            }
        }
    }

    private boolean IsRecordHeader(int i)
    {
        int b = buffer[i] & 0xff;
        // Both header bytes must be equal and between 0xA0 and 0xA3.
        return buffer[i] == buffer[i + 1] && b >= 0xA0 && b <= 0xA3;
    }

    private void CheckOpen() throws IOException
    {
        if (port == null)
        {
            throw new IOException("Serial port not open");
        }
    }

    private void WriteRaw(byte[] data) throws IOException
    {
        CheckOpen();
        int written = port.writeBytes(data, data.length);
        if (written != data.length)
        {
            throw new IOException("Could not write to " + portname);
        }
        lastactivity = System.currentTimeMillis();
    }

    /**
     * Reads what arrives until the deadline (at least one byte, if any) into the buffer.
     * Returns the number of bytes read.
     */
    private int Fill(long deadline) throws IOException
    {
        CheckOpen();
        // At least 1 ms, since a semi-blocking read timeout of 0 in jSerialComm waits without
        // limit.
        int wait = (int) (deadline - System.currentTimeMillis());
        if (wait < 1)
        {
            wait = 1;
        }
        // The buffer grows before the read, so there is always room for at least one byte.
        if (buffered == buffer.length)
        {
            byte[] bigger = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, bigger, 0, buffered);
            buffer = bigger;
        }
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, wait, 0);
        int n = port.readBytes(buffer, buffer.length - buffered, buffered);
        if (n < 0)
        {
            throw new IOException("Could not read from " + portname);
        }
        if (n > 0)
        {
            buffered += n;
            lastactivity = System.currentTimeMillis();
        }
        return n;
    }

    private void Consume(int n)
    {
        // The remaining bytes move to the front, so index 0 is always the oldest unread byte.
        System.arraycopy(buffer, n, buffer, 0, buffered - n);
        buffered -= n;
    }

    /** The next complete line without CR/LF, or null */
    private String TakeLine()
    {
        for (int i = 0; i < buffered; i++)
        {
            if (buffer[i] == '\n')
            {
                String line = new String(buffer, 0, i, StandardCharsets.ISO_8859_1);
                Consume(i + 1);
                // Every CR in the line is removed, not only one at its end.
                return line.replace("\r", "");
            }
        }
        return null;
    }

    /** Everything buffered as text, without CR/LF */
    private String TakeRest()
    {
        String rest = new String(buffer, 0, buffered, StandardCharsets.ISO_8859_1);
        buffered = 0;
        return rest.replace("\r", "").replace("\n", "");
    }
}
