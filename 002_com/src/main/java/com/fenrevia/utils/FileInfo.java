package com.fenrevia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Names, types and checks of the files the program reads.
 */
public class FileInfo {

    /** the name after the last / or \ */
    public static String extractFileNameWithExtension(String path) {
        // With no separator, lastIndexOf gives -1 and the whole path is returned: "a/b\c.txt"
        // gives "c.txt".
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** the name without its path or its last extension */
    public static String extractFileNameWithoutExtension(String path) {
        String name = extractFileNameWithExtension(path);
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot, so ".profile" stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** the text after the last dot of the name, or "" */
    public static String getFileType(String path) {
        String name = extractFileNameWithExtension(path);
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz", and ".profile" gives "".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /** the extension that names the file's configuration, lower case (file.PDF uses pdf.xml) */
    public static String getExtension(String path, String options) {
        return getFileType(path).toLowerCase();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * true for a file the text parser cannot read: not a PDF, and holding a zero byte or mostly
     * control characters in its first 4K
     */
    public static boolean isBinaryFile(String path) {
        // PDFs, and paths that are not regular files such as folders or missing paths, are never
        // binary.
        if (path.toLowerCase().endsWith(".pdf") || !new File(path).isFile()) {
            return false;
        }
        byte[] head = new byte[4096];
        int read;
        try (InputStream in = new FileInputStream(path)) {
            // One read may return fewer than 4096 bytes, and only those are checked. An empty file
            // gives -1, so the result is false.
            read = in.read(head);
        } catch (IOException e) {
            return false;
        }
        int control = 0;
        for (int i = 0; i < read; i++) {
            int c = head[i] & 0xFF;
            if (c == 0) {
                return true;
            }
            if (c < 32 && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
                control++;
            }
        }
        // More than one byte in ten being a control character makes the file binary: 41 of 400
        // does, 40 does not.
        return read > 0 && control * 10 > read;
    }

    /**
     * checks that the user's file has left the input queue once it was processed; throws if it is
     * still there
     */
    public static void validateUserFile(String file, String root) throws IOException {
        // Existence alone is tested, not the file's content.
        if (new File(file).exists()) {
            throw new IOException(file + " is still in the input queue of " + root);
        }
    }
}
