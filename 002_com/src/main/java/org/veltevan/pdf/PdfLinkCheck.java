package org.veltevan.pdf;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/* 
 * Traverses a directory, checking each included file that is a PDF for
 * URL links that do not return 200.
 * 
 */
public class PdfLinkCheck {
    /**
     * Accumulates every link checked across all calls, both good and bad, in visit order.
     */
    private Vector URLs = new Vector();
    private boolean debug = false;

    public PdfLinkCheck() {
    }

    public PdfLinkCheck(boolean debug) {
	this.debug = debug;
    }

    /**
     * Returns the count of non-200 links over every PDF found under the path; a path with no PDFs
     * gives 0.
     */
    public int checkPdfsInPath(String pathName) throws Exception {
	int errors = 0;
	Vector paths = TraverseFiles.process(new File(pathName));
	Enumeration e = paths.elements();
	while (e.hasMoreElements()) {
	    errors += checkPdf((String) e.nextElement());
	}
	return errors;
    }

    // Checks all PDF URLS in a given PDF
    private int checkPdf(String path) throws Exception {
	if (debug) {
	    System.out.println("Checking: " + path);
	}
	int errors = 0;
	PdfUrls pids = new PdfUrls(path);
	int n = pids.size();
	for (int i = 0; i < n; i++) {
	    PdfUrl pid = pids.get(i);
	    if (debug) {
		System.out.print("    " + pid.getURL());
	    }
	    if (!pid.linkOK()) {
		errors++;
		if (debug) {
		    System.out.println("-NotOK-" + pid.getResponseCode());
		}
	    } else {
		if (debug) {
		    System.out.println("-OK");
		}
	    }
	    // Added after linkOK, so getBadLinks reuses the cached response and makes no second
	    // request.
	    URLs.add(pid);
	}
	return errors;
    }

    // writes comma seperated report of all bad links
    public StringBuffer getBadLinks() {
	// CSV with a header row; PDF, URL and error text are quoted, code and page are bare numbers.
	StringBuffer buf = new StringBuffer(
		"\"PDF\",\"URL\",\"Response Code\",\"Page\",\"Error\"\n");
	PdfUrl pid;
	Enumeration en = URLs.elements();
	while (en.hasMoreElements()) {
	    pid = (PdfUrl) en.nextElement();
	    if (!pid.linkOK()) {
		buf.append('"');
		buf.append(pid.getPdfName());
		buf.append("\",\"");
		buf.append(pid.getURL());
		buf.append("\",");
		buf.append(pid.getResponseCode());
		buf.append(",");
		buf.append(pid.getPage());
		buf.append(",\"");
		// An exception takes priority over the code, since a failed check records -2.
		if (pid.getCheckingException() != null) {
		    buf.append(pid.getCheckingException());
		} else if (pid.getResponseCode() == 404) {
		    buf.append("Page Not Found");
		} else {
		    buf.append("Unknown Error");
		}
		buf.append("\"\n");
	    }
	}
	return buf;
    }

}
