/*
 * Stand-in for the PDF library's time stamps (outside code that can't be had).
 */
package org.jpedal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeNow {

    /** a stamp that is safe in a file name */
    public static String getShortTimeNow() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    public static String getTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
