/*
 * Starts the desktop client: builds a ClientStandard from the arguments, then calls
 * createClientDisplay and initShortcuts in turn before touching the static main_frame and
 * current_splash.
 */
package com.fenrevia.storypad;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;

/**
 * Starts the Storypad client: Storypad [group_id] [config_dir]
 */
public class Storypad {

    public static void main(String[] args) {
        ClientStandard client = new ClientStandard();
        client.initClient(args);
        client.createClientDisplay();
        client.initShortcuts();
        ClientStandard.main_frame.setTitle("Storypad");
        // the close button runs File > exit
        ClientStandard.main_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        ClientStandard.main_frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                client.command = "exit";
                client.executeCommand();
            }
        });
        ClientStandard.main_frame.setVisible(true);
        // The splash is hidden only after the main frame has been made visible.
        ClientStandard.current_splash.setVisible(false);
    }
}
