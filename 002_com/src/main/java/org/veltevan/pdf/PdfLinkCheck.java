/*
 * Walks a file or directory tree for PDFs, checks every link found in each, and counts those whose
 * HTTP check does not return 200. Every checked link is kept in URLs across calls, so getBadLinks
 * reports the bad links of all paths this instance has checked so far, not only the last.
 */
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
    private Vector URLs = new Vector();
    private boolean debug = false;

    public PdfLinkCheck() {
    }

    public PdfLinkCheck(boolean debug) {
	this.debug = debug;
    }

    public int checkPdfsInPath(String pathName) throws Exception {
	int errors = 0;
	Vector paths = TraverseFiles.process(new File(pathName));
	Enumeration e = paths.elements();
	while (e.hasMoreElements()) {
	    // The total is the sum of the per-PDF counts; a PDF that fails to open throws and stops
	    // the rest of the traversal.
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
	PdfUrls pdfUrls = new PdfUrls(path);
	int n = pdfUrls.size();
	for (int i = 0; i < n; i++) {
	    PdfUrl pdfUrl = pdfUrls.get(i);
	    if (debug) {
		System.out.print("    " + pdfUrl.getURL());
	    }
	    if (!pdfUrl.linkOK()) {
		errors++;
		if (debug) {
		    System.out.println("-NotOK-" + pdfUrl.getResponseCode());
		}
	    } else {
		if (debug) {
		    System.out.println("-OK");
		}
	    }
	    URLs.add(pdfUrl);
	}
	return errors;
    }

    // writes comma seperated report of all bad links
    public StringBuffer getBadLinks() {
	StringBuffer buf = new StringBuffer(
		"\"PDF\",\"URL\",\"Response Code\",\"Page\",\"Error\"\n");
	PdfUrl pdfUrl;
	Enumeration en = URLs.elements();
	while (en.hasMoreElements()) {
	    pdfUrl = (PdfUrl) en.nextElement();
	    // linkOK reuses the result cached during checkPdf, so no second request is made.
	    if (!pdfUrl.linkOK()) {
		buf.append('"');
		buf.append(pdfUrl.getPdfName());
		buf.append("\",\"");
		buf.append(pdfUrl.getURL());
		buf.append("\",");
		buf.append(pdfUrl.getResponseCode());
		buf.append(",");
		buf.append(pdfUrl.getPage());
		buf.append(",\"");
		if (pdfUrl.getCheckingException() != null) {
		    buf.append(pdfUrl.getCheckingException());
		} else if (pdfUrl.getResponseCode() == 404) {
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
