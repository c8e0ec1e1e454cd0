package com.fenrevia.utils;

import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.utils.LogWriter;

/**
 * Ends the program with a message: shown in the client's window when there is one, always logged.
 */
public class ExitDecoder {

    private static boolean client = false;

    /** messages are shown in the client's window from now on */
    public static void setClientDisplay() {
        client = true;
    }

    public static void exitWithMessage(String message) {
        // The message is logged and printed before the window is shown.
        LogWriter.writeLog("Program terminating: " + message);
        System.err.println(message);
        if (client) {
            ShowGUIMessage.showGUIMessage(message, "Program terminating");
        }
        // Status 1 marks a failed end, and this method never returns.
        System.exit(1);
    }
}
