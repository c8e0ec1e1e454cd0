/*
 * Builds a borderless window holding the program name and version, centred on the screen, for
 * display while the program loads.
 */
package com.fenrevia.storypad.gui;

import com.fenrevia.storypad.DecoderPaths;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the program loads.
 */
public class Splash extends JWindow {

    /**
     * The constructor only lays out and positions the window. A caller must make it visible and
     * later dispose of it.
     */
    public Splash() {
        // HTML is used in the label to get the line break and the centred, smaller version line.
        JLabel title = new JLabel("<html><center>Storypad<br><small>version " + DecoderPaths.version
                + "</small></center></html>", SwingConstants.CENTER);
        title.setFont(new Font("SansSerif", Font.BOLD, 24));
        title.setBorder(BorderFactory.createLineBorder(Color.darkGray, 2));
        title.setOpaque(true);
        title.setBackground(Color.white);
        getContentPane().add(title, BorderLayout.CENTER);
        setSize(320, 160);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // This centres the window using the same 320 by 160 size set above. On a 1920 by 1080
        // screen it lands at (800, 460).
        setLocation((screen.width - 320) / 2, (screen.height - 160) / 2);
    }
}
