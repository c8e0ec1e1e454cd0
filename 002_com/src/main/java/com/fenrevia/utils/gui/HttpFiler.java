package com.fenrevia.utils.gui;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a file named by a URL into a local temporary file, so it can be opened like any other.
 */
public class HttpFiler {

    /** the path of the local copy, named like the original */
    public String getHttpFile(String address) throws Exception {
        URL url = new URL(address);
        String name = new File(url.getPath()).getName();
        // Each call gets a new folder, so two URLs ending in the same name do not overwrite each
        // other.
        File folder = Files.createTempDirectory("storypad").toFile();
        // A URL path ending in "/" has no name, so the copy is called "download".
        File local = new File(folder, name.length() > 0 ? name : "download");
        try (InputStream in = url.openStream()) {
            Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Files registered for deletion on exit are deleted in reverse order, so the file goes
        // before its folder, which must be empty by then.
        local.deleteOnExit();
        folder.deleteOnExit();
        return local.getPath();
    }
}
