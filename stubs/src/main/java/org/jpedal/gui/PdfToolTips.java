/*
 * Stand-in for the PDF library's tool tips of grouped objects (outside code that can't be had):
 * nothing reads them back, so they go to the log.
 */
package org.jpedal.gui;

import org.jpedal.utils.LogWriter;

public class PdfToolTips {

    public void master_message(int rule, String name) {
        LogWriter.writeLog(name + (rule > -1 ? " matches master rule " + rule : " is not a master"));
    }

    public void text_message(int rule, String name) {
        LogWriter.writeLog(name + (rule > -1 ? " matches text rule " + rule : " is not text"));
    }

    public void addMasterToolTip(String plot, String shape, String message) {
        LogWriter.writeMethod(message + " at " + shape);
    }

    public void addTextToolTip(String plot, String shape, String message) {
        LogWriter.writeMethod(message + " at " + shape);
    }
}
