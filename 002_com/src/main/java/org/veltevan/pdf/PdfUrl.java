package org.veltevan.pdf;

import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Represents a URL link found in a PDF
 */
public class PdfUrl {
    private String URLstr; // url string for link
    private int page; // pdf page number where link found
    private String rect; // screen location rectangle on screen where link
    // located
    private boolean linkChecked = false;
    private int responseCode; // HTTP response code from checking link
    private String pdfName; // name of pdf where link found
    private Exception checkingException = null; // exception from checking link

    public PdfUrl(String URLstr, int page, String rect, String pdfName) {
	this.URLstr = URLstr;
	this.page = page;
	this.rect = rect;
	this.pdfName = pdfName;
    }

    public String getURL() {
	return URLstr;
    }

    public int getPage() {
	return page;
    }

    public String getRect() {
	return rect;
    }

    public String getPdfName() {
	return pdfName;
    }

    // returns true if url returns 200 when accessed
    public boolean linkOK() {
	// The request is made at most once; later calls reuse the cached result.
	if (!linkChecked) {
	    checkLink();
	}
	// Redirects and other 2xx codes count as failures; only exactly 200 passes.
	return (responseCode == HttpURLConnection.HTTP_OK);
    }

    // performs http request to validate URL
    private void checkLink() {
	linkChecked = true;
	try {
	    URL url = new URL(this.URLstr);
	    HttpURLConnection con = (HttpURLConnection) url.openConnection();
	    responseCode = con.getResponseCode();
	    con.disconnect();
	} catch (Exception e) {
	    checkingException = e;
	    // -2 marks a link that could not be checked at all, distinct from any HTTP code.
	    responseCode = -2;
	}
    }

    public int getResponseCode() {
	if (!linkChecked) {
	    checkLink();
	}
	return responseCode;
    }

    public Exception getCheckingException() {
	return checkingException;
    }
}
