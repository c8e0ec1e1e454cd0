package org.veltevan.pdf;

import static com.fenrevia.TestFiles.link;
import static com.fenrevia.TestFiles.pdf;
import static com.fenrevia.TestFiles.run;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckLinksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer web;

    private ServerSocket smtp;

    /** each mail received: the envelope recipients, then the message */
    private final List<String> mails = new CopyOnWriteArrayList<>();

    private String base;

    /** a web server and an SMTP server on this machine (the program fixes port 25) */
    @Before
    public void servers() throws Exception {
        web = LinkFilesTest.serve();
        // base uses the port the web server is bound to.
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        // Bound on the loopback address only, with a backlog of 5.
        smtp = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!smtp.isClosed()) {
                // One connection at a time: each is read to its end before the next accept.
                try (Socket s = smtp.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    // SMTP replies end in CRLF, so print and an explicit flush are used instead of
                    // println.
                    out.print("220 test\r\n");
                    out.flush();
                    StringBuilder mail = new StringBuilder();
                    // RCPT lines are added to the mail before its data, so the recipients can be
                    // checked in the same text.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("DATA")) {
                            out.print("354 go\r\n");
                            out.flush();
                            // Message lines are collected up to the lone dot that ends the DATA
                            // part in SMTP.
                            for (String data; !(data = in.readLine()).equals("."); ) {
                                mail.append(data).append('\n');
                            }
                            mails.add(mail.toString());
                        } else if (line.startsWith("RCPT")) {
                            mail.append(line).append('\n');
                        }
                        // After DATA this 250 answers the finished message, not the DATA line
                        // itself.
                        out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM running while it is still blocked in accept.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        web.stop(0);
        // Closing the socket frees port 25 for the next test and ends the server thread's loop.
        smtp.close();
    }

    @Test
    public void propertiesFormMailsTheBrokenLinks() throws Exception {
        File docs = tmp.newFolder("docs");
        pdf(new File(docs, "links.pdf"), (doc, page, c) -> {
            link(page, 72, 700, base + "/ok");
            link(page, 72, 600, base + "/gone");
        });
        File props = tmp.newFile("check.properties");
        // Sets lists the set names, and each set X needs X-Path and X-ReportTo.
        Files.write(props.toPath(), ("Sets=docs\ndocs-Path=" + docs + "\ndocs-ReportTo=team@example.com\n"
                + "FromAddress=checker@example.com\nMailServer=127.0.0.1\n").getBytes());
        String[] result = run(tmp.getRoot(), "org.veltevan.pdf.CheckLinks", props.getPath());
        assertTrue(result[1], result[1].contains("done"));
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail, mail.contains("RCPT TO:<team@example.com>"));
        // Only /gone is broken, so the subject counts 1.
        assertTrue(mail, mail.contains("Subject: Bad Links (1) for"));
        assertTrue(mail, mail.contains("From: checker@example.com"));
        // The report line quotes the URL and gives the 404 status and the reason text.
        assertTrue(mail, mail.contains(base + "/gone\",404,1,\"Page Not Found\""));
        assertFalse(mail, mail.contains(base + "/ok"));
    }

    @Test
    public void pathFormMailsThatNoLinkIsBad() throws Exception {
        File docs = tmp.newFolder("good");
        pdf(new File(docs, "good.pdf"), (doc, page, c) -> link(page, 72, 700, base + "/ok"));
        // Without a properties file, the folder and the report address are the two arguments.
        String[] result = run(tmp.getRoot(), "org.veltevan.pdf.CheckLinks", docs.getPath(), "team@example.com");
        assertFalse(result[1], result[1].contains("Exception"));
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains("Subject: No Bad Links for"));
        assertTrue(mails.get(0), mails.get(0).contains(":)"));
    }

    @Test
    public void missingKeysGiveTheirMessages() throws Exception {
        File props = tmp.newFile("check.properties");
        // Each case supplies the keys before the one left out, so the messages come in order:
        // Sets, then a-Path, then a-ReportTo.
        String[][] cases = {{"", "Sets property must be defined"}, {"Sets=a", "a-Path property must be defined"},
                {"Sets=a\na-Path=x", "a-ReportTo property must be defined"}};
        for (String[] c : cases) {
            Files.write(props.toPath(), c[0].getBytes());
            assertTrue(run(tmp.getRoot(), "org.veltevan.pdf.CheckLinks", props.getPath())[1].contains(c[1]));
        }
        // No case reaches sending, so no mail arrives.
        assertTrue(mails.isEmpty());
    }
}
