package zenvefen;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class JWaypointsTableClosure10 extends AbstractAction
{

    final JWaypointsTable waypointsTable;

    JWaypointsTableClosure10(JWaypointsTable table, String name, Icon icon)
    {
        super(name, icon);
        waypointsTable = table;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Main.WayPointTable.SwitchShortNameSite();
    }
}
