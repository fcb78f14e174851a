package zenvefen;

import bibliothek.gui.dock.common.MultipleCDockableFactory;

/*
 * DockingFrames factory of the views (registered as "JView"): it writes a view's settings into
 * a JViewLayout and builds a view again from one when a window layout is restored.
 *
 */
public class JViewFactory implements MultipleCDockableFactory<JView, JViewLayout>
{
    @Override
    public JViewLayout create()
    {
        return (new JViewLayout());
    }

    @Override
    public JViewLayout write(JView view)
    {
        JViewLayout layout = new JViewLayout();
        layout.settings.putAll(view.GetSettings());
        return (layout);
    }

    @Override
    public JView read(JViewLayout layout)
    {
        JView view = new JView(this);
        view.SetSettings(layout.settings);
        view.ReDraw();
        return (view);
    }

    /** Views are always built anew from a layout */
    @Override
    public boolean match(JView view, JViewLayout layout)
    {
        return (false);
    }
}
