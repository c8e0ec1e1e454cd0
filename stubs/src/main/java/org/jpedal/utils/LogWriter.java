/*
 * Stand-in for the PDF library's log writer (outside code that can't be had): appends to the log
 * file the program names in log_name, echoes to the screen when asked, and keeps a live view of
 * the log for a client window.
 */
package org.jpedal.utils;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LogWriter {

    /** set when method tracing is wanted */
    public static boolean debug = false;

    /** the log file; nothing is written to a file while it is null */
    public static String log_name = null;

    private static boolean logging = true, echo = false;

    private static final JTextArea view = new JTextArea(20, 40);

    public static void writeLog(String message) {
        write(message + System.lineSeparator());
    }

    public static void writeLogWithoutCR(String message) {
        write(message);
    }

    /** traces a method when debugging */
    public static void writeMethod(String method) {
        if (debug) {
            writeLog(method);
        }
    }

    public static void writeMethod(String method, int value) {
        if (debug) {
            writeLog(method + " " + value);
        }
    }

    /** starts the log: echo copies it to the screen; the header records the version and options */
    public static void setupLogFile(boolean echoToScreen, int debugLevel, String version, String options, boolean client) {
        echo = echoToScreen;
        debug = debugLevel > 1;
        logging = true;
        writeLog("Log started " + TimeNow.getTimeNow() + " version " + version + " options " + options
                + (client ? " (client)" : ""));
    }

    /** true when the file can NOT be used as a log */
    public static boolean testLogFileWriteable(String name, boolean client) {
        try (FileWriter test = new FileWriter(name, true)) {
            return !new File(name).canWrite();
        } catch (IOException e) {
            return true;
        }
    }

    /** a live view of the log */
    public static Component showLog() {
        view.setEditable(false);
        return new JScrollPane(view);
    }

    /** empties the log file and its view */
    public static void resetLogFile() {
        if (log_name != null) {
            try (FileWriter out = new FileWriter(log_name, false)) {
                out.write("");
            } catch (IOException e) {
                System.err.println("Unable to reset log " + log_name + " " + e);
            }
        }
        SwingUtilities.invokeLater(() -> view.setText(""));
    }

    public static void noLogging() {
        logging = false;
    }

    private static synchronized void write(String text) {
        if (!logging) {
            return;
        }
        if (echo) {
            System.out.print(text);
            SwingUtilities.invokeLater(() -> view.append(text));
        }
        if (log_name != null) {
            try (FileWriter out = new FileWriter(log_name, true)) {
                out.write(text);
            } catch (IOException e) {
                System.err.println("Unable to write log " + log_name + " " + e);
            }
        }
    }
}
