/*
 * Collects one entry per page image into template parameters and renders them through the template
 * "template/html.tmpl" into an HTML index file. The constructor loads the template, open names the
 * target and creates the "Images" loop, writeHeader sets the title, and each addImage call appends
 * a row. Calls must come in that order, since addImage uses the loop made in open. Only close
 * binds the parameters and writes the file.
 */
package de.lantero.pdfconv.document;

import com.willfork.htmltemplate.Params;
import com.willfork.htmltemplate.Template;
import com.willfork.htmltemplate.TemplateException;
import com.willfork.htmltemplate.TemplateOptions;

import java.io.FileWriter;
import java.io.IOException;

public class HTMLWriter extends DocumentWriter {
	Template _template = null;
	String _targetFilename = null;
	
	Params _parameter = null;
	Params.Loop _imageLoop = null;
	int _pageCount = 0; 

	public HTMLWriter() {
		super();

		try {
			TemplateOptions to = new TemplateOptions();
			to.setDieOnBadParams(false);
			to.setGlobalVars(true);
			to.setLoopContextVars(true);
			
			// A template that can't be loaded fails the writer here, before any page is added.
			_template = new Template("template/html.tmpl", to);
		} catch (IOException e) {
			throw new IllegalStateException("template/html.tmpl could not be loaded", e);
		}catch (TemplateException e) {
			throw new IllegalStateException("template/html.tmpl could not be loaded", e);
		}
		_parameter = new Params();
	}
	
	
	/* (non-Javadoc)
	 * @see de.lantero.pdfconv.document.DocumentWriter#open(java.lang.String)
	 */
	@Override
	public void open(String fileBaseName) throws IOException {
		// The index file is named after the base name, so "report" becomes "report_index.html".
		_targetFilename = fileBaseName + "_index.html";
		
		_imageLoop = _parameter.makeLoop("Images");
	}

	public void writeHeader(String targetBaseName) {
		_parameter.set("Title", targetBaseName);
	}


	public void writeFooter() {		
	}

	public void addImage(String fileName, int width,int height) {
		// Rows appear in the loop in the order addImage is called.
		Params row = _imageLoop.makeRow();		
		
		row.set("FileName", fileName);
		row.set("Width", Integer.toString(width));
		row.set("Heigth", Integer.toString(height));
		// Page numbers start at zero: the first image gets 0, the third gets 2, and after three
		// images _pageCount is 3.
		row.set("PageNum", Integer.toString(_pageCount));
		
		_pageCount++;
	}

	public void close() {
		try {
			// The count of added images is set last, so it covers every row added before close.
			_parameter.set("ImageCount", Integer.toString(_pageCount));
			
			_template.param(_parameter);			
			FileWriter writer = new FileWriter(_targetFilename);
			try {
				_template.output(writer);
			} finally {
				writer.close();
			}
		} catch (TemplateException e) {
			// Template and I/O failures are printed here and not thrown, so the caller gets no
			// exception.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
