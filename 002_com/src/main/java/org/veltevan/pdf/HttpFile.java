/*
 * Downloads a URL into a new temporary file and returns that file, throwing if the server answers
 * anything other than 200. Bytes are copied one at a time, and the output stream, input stream and
 * connection are closed in the finally block even when the copy fails.
 */
package org.veltevan.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFile {
	// copies Internet file to a local temp file
	public static File copyToFile(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
		if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
			connection.disconnect();
			throw new Exception("Invalid http response: " + connection.getResponseCode() + " for " + url);
		}
		// create local file to download to
		File f = File.createTempFile("pdfLink", "pdf");
		FileOutputStream out = new FileOutputStream(f);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			int read;
			while (-1 != (read = in.read()))
				out.write(read);
		} finally {
			out.close();
			if (in != null)
				in.close();
			connection.disconnect();
		}
		return f;
	}
}
