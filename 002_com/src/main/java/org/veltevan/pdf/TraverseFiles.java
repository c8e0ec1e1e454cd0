package org.veltevan.pdf;

import java.io.File;
import java.util.Vector;

/*
 * Builds a Vector of paths to all PDF files under a given directory
 */
public class TraverseFiles {

    public TraverseFiles(File pathName) {
	process(pathName);
    }

    /**
     * Returns file paths of PDFs matched by a case-insensitive ".pdf" suffix, recursing through
     * subdirectories; a missing path yields an empty Vector.
     */
    static Vector process(File pathName) {
	Vector pdfs = new Vector();
	if (pathName.isFile()) {
	    String fileName = pathName.getName();
	    if (fileName.toLowerCase().endsWith(".pdf")) {
		pdfs.add(pathName.getPath());
		return pdfs;
	    }
	} else if (pathName.isDirectory()) {
	    // list() returns null if the directory cannot be read; such a directory is skipped.
	    String[] children = pathName.list();
	    for (int i = 0; children != null && i < children.length; i++) {
		pdfs.addAll(process(new File(pathName.getPath() + "/"
			+ children[i])));
	    }
	}
	return pdfs;
    }

}
