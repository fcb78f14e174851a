/*
 * Holds one view's settings as name-to-text pairs and writes them to, or reads them from,
 * DockingFrames' binary stream and XML forms. JViewFactory.write fills the settings from
 * JView.GetSettings, and read hands them to JView.SetSettings. The map carries no types, so the
 * text is parsed only there.
 */
package zenvefen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import bibliothek.gui.dock.common.MultipleCDockableLayout;
import bibliothek.util.xml.XAttribute;
import bibliothek.util.xml.XElement;

/*
 * The settings of one view (viewmode and the view_* options, by name) in a window layout,
 * as an element <view name="value" .../> in DockingFrames' XML, or as name/value pairs in its data stream.
 *
 */
public class JViewLayout implements MultipleCDockableLayout
{
    public Map<String, String> settings = new LinkedHashMap<String, String>();

    @Override
    public void writeStream(DataOutputStream out) throws IOException
    {
        // The count comes first so that readStream knows how many pairs follow; writeUTF throws
        // for any string over 65535 encoded bytes.
        out.writeInt(settings.size());
        for (Map.Entry<String, String> entry : settings.entrySet())
        {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    @Override
    public void readStream(DataInputStream in) throws IOException
    {
        // The map is cleared first so a reused layout keeps no names from an earlier read; each
        // key is read before its value, matching the write order.
        settings.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String name = in.readUTF();
            settings.put(name, in.readUTF());
        }
    }

    @Override
    public void writeXML(XElement element)
    {
        XElement view = element.addElement("view");
        for (Map.Entry<String, String> entry : settings.entrySet())
        {
            view.addString(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void readXML(XElement element)
    {
        settings.clear();
        // A layout without a view element leaves the settings empty, so the rebuilt view keeps its
        // field defaults.
        XElement view = element.getElement("view");
        if (view == null)
        {
            return;
        }
        for (XAttribute attribute : view.attributes())
        {
            settings.put(attribute.getName(), attribute.getString());
        }
    }
}
