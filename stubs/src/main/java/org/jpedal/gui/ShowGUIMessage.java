/*
 * Stand-in for the PDF library's message display (outside code that can't be had): a message
 * dialog over the parent frame once the program has set client display, the log otherwise.
 */
package org.jpedal.gui;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import org.jpedal.utils.LogWriter;

public class ShowGUIMessage {

    private static boolean client = false;

    private static JFrame parent = null;

    public static void setClientDisplay() {
        client = true;
    }

    public static void setParentFrame(JFrame frame) {
        parent = frame;
    }

    public static void showGUIMessage(String text, String title) {
        show(text, title);
    }

    /** the message with a label of extra detail under it */
    public static void showGUIMessage(String text, JLabel detail, String title) {
        if (!client) {
            show(text + " " + detail.getText(), title);
        } else {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel(text), BorderLayout.NORTH);
            panel.add(detail, BorderLayout.CENTER);
            JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static void show(String text, String title) {
        if (client) {
            JOptionPane.showMessageDialog(parent, text, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            LogWriter.writeLog(title + ": " + text);
        }
    }
}
