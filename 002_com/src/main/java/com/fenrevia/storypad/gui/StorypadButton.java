package com.fenrevia.storypad.gui;

import java.awt.Dimension;
import java.awt.Insets;
import javax.swing.JButton;

/**
 * A toolbar button of the client: an icon with no border padding.
 */
public class StorypadButton extends JButton {

    public StorypadButton() {
        setMargin(new Insets(2, 2, 2, 2));
        setFocusPainted(false);
        // Caps the button at 32x32 so layouts that honour maximum size do not stretch it.
        setMaximumSize(new Dimension(32, 32));
    }
}
