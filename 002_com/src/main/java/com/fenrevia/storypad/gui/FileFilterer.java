/*
 * Decides which files a Swing file chooser lists, by matching the file name's ending against the
 * given extensions, and supplies the label the chooser shows for the filter.
 */
package com.fenrevia.storypad.gui;

import java.io.File;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on a list of extensions; folders always show.
 */
public class FileFilterer extends FileFilter {

    /**
     * Extensions without the dot, in any case.
     */
    private final String[] extensions;

    private final String description;

    public FileFilterer(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        // Folders pass whatever their name, so the user can still browse into them.
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            // Both sides are lower-cased and a dot is prepended, so "pdf" matches "Report.PDF" but
            // not "mypdf".
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
