/*
 * Stand-in for the PDF library's progress display (outside code that can't be had): a status
 * line and progress bar in the client window once the program has set client display, the log
 * otherwise.
 */
package org.jpedal.io;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import org.jpedal.utils.LogWriter;

public class StatusBar {

    private static boolean client = false;

    private static int debugLevel = 0;

    private static final JLabel message = new JLabel(" ");

    private static final JProgressBar progress = new JProgressBar(0, 100);

    public static void setClientDisplay() {
        client = true;
    }

    /** shows the message; level is its importance (0 detail, 1 step) */
    public static void updateStatus(String text, int level) {
        if (client) {
            SwingUtilities.invokeLater(() -> message.setText(text));
        } else if (level > 0 || debugLevel > 0) {
            LogWriter.writeLog(text);
        }
    }

    public static void setProgress(int percent) {
        if (client) {
            SwingUtilities.invokeLater(() -> progress.setValue(percent));
        }
    }

    public static void resetStatus(String text) {
        setProgress(0);
        updateStatus(text, 1);
    }

    public static void initialiseStatus(String text, int debug) {
        debugLevel = debug;
        resetStatus(text);
    }

    /** the status line with its progress bar */
    public static Component getStatusObject() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.add(message, BorderLayout.CENTER);
        bar.add(progress, BorderLayout.EAST);
        return bar;
    }
}
