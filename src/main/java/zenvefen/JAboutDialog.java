/*
 * Builds a window that shows the program's credits as HTML above a splash image, with an Ok button
 * that disposes the window. The constructor first calls initComponents to create, wire and lay out
 * the widgets, then builds one HTML string from Main.version, the revision from
 * JCommon.getRevision, the Main.supporter entries and fixed translator and library sections, and
 * loads it into the read-only text pane. The order matters: jAboutText exists only after
 * initComponents, and the constructor's close operation replaces the one set there.
 */
package zenvefen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

/**
 * A top-level JFrame rather than a modal dialog, so it does not block other windows while open.
 */
public class JAboutDialog extends JFrame
{
    /**
     * Set to HTML content type in initComponents, so the string passed to setText is rendered
     * rather than shown as markup.
     */
    private JTextPane jAboutText;
    private JButton jButton_ok;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;

    public JAboutDialog()
    {
        // Must run first: every field is null until initComponents creates it, and jAboutText is
        // used below.
        initComponents();
        ImageIcon icon = JCommon.GetImageIcon("/resource/flightmanager.gif");
        setIconImage(icon.getImage());
        String infotext = "";

        // The version line joins Main.version, a literal R and the revision string, the same
        // pattern used for the window title further down.
        infotext += "<html><body><center>"
                + "<b><big>" + Main.version + " R" + JCommon.getRevision() + "</b><br>"
                + "Copyright 2010-2015 by Max Mustermann<br>"
                + "contact@project-site.example<br>"
                + "http://project-site.example/<hr>"
                + "<b>ZenveFen is supported by:</b>";

        // One small-font line per supporter entry; an empty array leaves only the heading before
        // the next rule.
        for (int i = 0; i < Main.supporter.length; i++)
        {
            infotext += "<br><small>" + Main.supporter[i];
        }
        infotext += "<hr><b>Translation:</b>";

        infotext += "<br><small>Pedro Ejemplo (spanish)";
        infotext += "<br><small>Jan Voorbeeld (dutch)";

        infotext += "<hr><b>ZenveFen uses the following libraries:</b><br>"
                + "<small><b>Docking Frames</b><br>Copyright 2010 Tom Sample<br>Licensed under LGPL 2.1<br>Source code available at: http://dock.javaforge.com<hr>"
                + "<small><b>JFreeChart</b><br>Copyright 2000-2009, by Object Refinery Limited and Contributors<br>Licensed under LGPL<hr>"
                + "<small><b>Simple XML Serilization</b><br>Copyright 2010 Sam Placeholder sam@mail.example<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>TrueZIP Virtual File System Library</b><br>Copyright 2009 Kim Sample<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>FileDrop</b><br> Copyright by Lee Sample<br>Rreleased as Public Domain<hr>"
                + "<small><b>Swingx 1.6.1 and Swingx-ws 1.0</b><br>Copyright(c) 2005-2009 Sun Microsystems<br>Licensed under LGPL 2.1<br>Source code available at: http://swinglabs.org<hr>"
                + "<small><b>Apache Commons IO</b><br>Copyright 2002-2010 The Apache Software Foundation<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>Metadata Extractor</b><br>Copyright Dana Sample<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>KML Framework</b><br>Copyright Ola Nordmann<br>Licensed under the new BSD License<br>http://www.opensource.org/licenses/bsd-license.php<hr>"
                + "<small><b>PDF Clown</b><br>Copyright Mario Rossi<br>Licensed under LGPL<br>http://www.gnu.org/copyleft/lgpl.html<hr>"
                + "<small><b>log4j</b><br>Copyright Apache Foundation<br>Licensed under the Apache License, Version 2.0<br>http://logging.apache.org/log4j/1.2/index.html<hr>"
                + "<small><b>juniversalchardet</b><br>Copyright Mozilla<br>Licensed under LGPL 2.1<br>http://http://code.google.com/p/juniversalchardet<hr>"
                + "<small><b>jmovie-db</b><br>Copyright by Otto Normal<br>Licensed under the new BSD License<br>http://www.opensource.org/licenses/bsd-license.php<hr>"
                + "<small><b>DirChooser</b><br>Copyright Ravi Sample<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>HTTP Components</b><br>Copyright The Apache Software Foundation<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>Jasypt</b><br>Copyright Juan Perez<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<small><b>GSon</b><br>Copyright Google Inc.<br>Licensed under the Apache License, Version 2.0<br>http://www.apache.org/licenses/LICENSE-2.0<hr>"
                + "<b>ZenveFen is part of the Aperture Science Enrichment Center run by GLaDOS</b><br>"
                + "</center></small></body></html>";

        jAboutText.setText(infotext);
        // Puts the caret back at the start so the scroll pane opens at the top of the long text
        // rather than where setText left it.
        jAboutText.setCaretPosition(0);
        // Passing null centres the window on the screen; this works here because pack in
        // initComponents has already fixed its size.
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        setTitle("ZenveFen " + Main.version + " R" + JCommon.getRevision());
        // Replaces the EXIT_ON_CLOSE set in initComponents, so closing the window from its frame
        // hides it instead of ending the program.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Creates the four widgets, connects the button to jButton_okActionPerformed, arranges them
     * with a GroupLayout and sizes the frame with pack.
     */
    private void initComponents()
    {

        jButton_ok = new JButton();
        jScrollPane1 = new JScrollPane();
        jAboutText = new JTextPane();
        jLabel1 = new JLabel();

        // Only temporary, because the constructor later changes it to HIDE_ON_CLOSE.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jButton_ok.setText("Ok");
        jButton_ok.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButton_okActionPerformed(evt);
            }
        });

        // The content type must be set before any setText call, or the HTML string would be
        // treated as plain text.
        jAboutText.setContentType("text/html");
        jAboutText.setEditable(false);
        jScrollPane1.setViewportView(jAboutText);

        // The image is loaded from the classpath root, so the resource must be packaged with the
        // program.
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/resource/splash.png"))); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the image starts at the left edge, while the text area and the button sit
        // inside container margins; the zero-minimum, unbounded gap pushes the button to the right
        // edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jButton_ok)))
                .addContainerGap()));
        // Vertically the order is image, text area, button; the text area can shrink to its
        // minimum, prefers 113 pixels and takes all extra height when the window grows.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton_ok)
                .addContainerGap()));

        // Sizes the frame from the components' preferred sizes; the constructor relies on this
        // when it centres the window.
        pack();
    }

    /**
     * Disposes the window and frees its resources, unlike the frame's close box, which only hides
     * it.
     */
    private void jButton_okActionPerformed(ActionEvent evt)
    {
        dispose();
    }
}
