package com.fenrevia.utils.functions;

import java.io.File;
import org.jpedal.utils.LogWriter;

/**
 * Tells whether the program may write to a location: never to one read over http.
 */
public class IsWriteable {

    /** false for an http or file: URL; otherwise true when the file, or its folder, can be written */
    public static boolean writeable(String path) {
        // Null and URL forms are never writable, even when they point at a local file.
        if (path == null || path.startsWith("http:") || path.startsWith("https:") || path.startsWith("file:")) {
            return false;
        }
        File file = new File(path);
        // A path that does not exist yet is judged by its nearest existing folder, so a new file
        // in a writable folder counts as writable.
        while (!file.exists() && file.getAbsoluteFile().getParentFile() != null) {
            file = file.getAbsoluteFile().getParentFile();
        }
        return file.canWrite();
    }

    /** creates the folder if needed and reports whether it can be written */
    public static boolean pathIsWritable(String path) {
        File folder = new File(path);
        // The result of mkdirs is not needed: isDirectory covers both a new folder and one that
        // already existed.
        folder.mkdirs();
        boolean ok = folder.isDirectory() && folder.canWrite();
        if (!ok) {
            LogWriter.writeLog("Path " + path + " cannot be written to");
        }
        return ok;
    }
}
