/*
 * Opens a PDF with PdfDecoder, decodes pages 1 to pageCount, and records one PdfUrl per annotation
 * element with its URI and Rect attributes, its page number and the PDF path. Any exception closes
 * the file before being rethrown; on success the cached page data is cleared and the file closed.
 */
package org.veltevan.pdf;

import java.util.ArrayList;

import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.objects.PdfAnnots;

/*
 * Represents a collection of URL elements in given PDF
 */
public class PdfUrls {
    private ArrayList URLs = new ArrayList(); // PdfUrl elements
    public PdfUrls(String pdf) throws Exception {
	PdfDecoder decode_pdf = null;
	try{
	  decode_pdf = new PdfDecoder(false);
	  decode_pdf.openPdfFile(pdf);
	  int pageCount = decode_pdf.getPageCount();
	  // Pages are numbered from 1, so the loop runs through pageCount inclusive.
	  for (int i = 1; i < pageCount + 1; i++) {
	    decode_pdf.decodePage(false, i);
	    PdfAnnots data=decode_pdf.getPdfAnnotsData();
	    int link_count = data.getTextElementCount();
	    for (int ii = 0; ii < link_count; ii++) {
	      Element ann = data.getTextElementAt(ii);
	      URLs.add(new PdfUrl(ann.getAttributeValue("URI"), i, ann.getAttributeValue("Rect"), pdf));
	    }
	    decode_pdf.flushObjectValues(false);
	  }
	} catch (Exception e) {
	  decode_pdf.closePdfFile();
	  throw e;
	}
	decode_pdf.markAllPagesAsUnread();
	decode_pdf.flushObjectValues(false);
	decode_pdf.closePdfFile();
	}
    public int size() {
	return URLs.size();
    }

    public PdfUrl get(int i) {
	return (PdfUrl) URLs.get(i);
    }
}
