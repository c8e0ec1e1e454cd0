/*
 * Writes the program's usage text to standard output: the two command-line arguments and their
 * defaults, the startup_options letters read from configuration.xml, and the other settings that
 * file holds.
 */
package com.fenrevia.storypad.gui;

/**
 * Prints the options the program starts with.
 */
public class ShowOptions {

    /**
     * Prints and returns without reading any arguments or configuration. The caller decides when
     * to show it, for example on the h option listed in the text itself.
     */
    public static void displayCommandOptions() {
        // One fixed string, so any option added to or removed from the program must be changed
        // here by hand to keep the text accurate.
        System.out.println("Storypad [group_id] [config_directory]\n"
                + "  group_id          group of settings in configuration.xml (default: the first)\n"
                + "  config_directory  folder of configuration.xml (default: ./config/)\n"
                + "startup_options in configuration.xml, any of the letters:\n"
                + "  1, 2, 3  debug level\n"
                + "  d        use pdf.xml or default.xml for a file type with no settings of its own\n"
                + "  e        exit if a file type has no settings of its own\n"
                + "  s        echo the log to the screen (client)\n"
                + "  w        load the spelling dictionary to remove hyphenation\n"
                + "  C        mail a warning for characters above 128\n"
                + "  F        show a memory monitor (client)\n"
                + "  i        print the version and exit\n"
                + "  h        print these options\n"
                + "configuration.xml also sets polling_delay, input_dir, output_dir, temp_dir, processed_dir,\n"
                + "log_file, the mail lists user_messages, admin_messages, error_messages, debug_messages,\n"
                + "message_prefix and mail_host, and the database settings.");
    }
}
