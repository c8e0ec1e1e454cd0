package com.fenrevia.storypad;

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
        ClientStandard.main_frame.setVisible(true);
        ClientStandard.current_splash.setVisible(false);
    }
}
