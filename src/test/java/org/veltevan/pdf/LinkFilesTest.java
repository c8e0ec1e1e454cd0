/*
 * Checks two helpers against real I/O: link checking against a local HTTP server started for the
 * test, which answers 200 for paths beginning /ok and 404 for any other, and PDF discovery in a
 * temporary folder tree.
 */
package org.veltevan.pdf;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A server on this machine: /ok answers 200, anything else 404. */
    static HttpServer serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress, so no
        // fixed port is needed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of -1 sends the status line and headers with no body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/ok") ? 200 : 404, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void linkOkOnlyFor200() throws Exception {
        HttpServer server = serve();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PdfUrl good = new PdfUrl(base + "/ok", 1, "", "a.pdf");
            PdfUrl bad = new PdfUrl(base + "/gone", 2, "", "a.pdf");
            assertTrue(good.linkOK());
            assertFalse(bad.linkOK());
            assertEquals(404, bad.getResponseCode());
            PdfUrl mail = new PdfUrl("mailto:x@y", 1, "", "a.pdf");
            assertFalse(mail.linkOK());
            assertEquals(-2, mail.getResponseCode());
        } finally {
            // Runs in finally so the server stops, with no wait, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void findsPdfsInNestedFolders() throws Exception {
        File deep = tmp.newFolder("a", "b");
        new File(tmp.getRoot(), "one.pdf").createNewFile();
        new File(deep, "TWO.PDF").createNewFile();
        new File(deep, "notes.txt").createNewFile();
        Vector found = TraverseFiles.process(tmp.getRoot());
        // Two matches are expected: one.pdf at the root and TWO.PDF two levels down, so the match
        // must ignore letter case and skip notes.txt.
        assertEquals(2, found.size());
        assertTrue(found.toString().contains("TWO.PDF"));
    }
}
