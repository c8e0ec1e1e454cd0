/*
 * Starts the client three ways: through its start class, through the same set-up calls without
 * showing the window, and as a batch task through TestFiles.run. config copies the configuration
 * folder under the given root and points its input, output, temp and processed folders there, and
 * every start in this class uses it. main is run apart from the test runner, because answering the
 * close question ends the program.
 */
package com.fenrevia.storypad;

import static com.fenrevia.TestFiles.pdf;
import static com.fenrevia.TestFiles.text;
import static org.junit.Assert.*;

import com.fenrevia.TestFiles;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import javax.swing.JFrame;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the client on the shipped configuration, with its folders in a temporary folder. */
public class StorypadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a copy of the shipped configuration whose folders lie under the temporary folder */
    static String config(File root) throws Exception {
        Path config = root.toPath().resolve("config");
        // Files.walk gives each folder before its contents, so folders are created before files
        // are copied into them; the try closes the stream.
        try (Stream<Path> files = Files.walk(Paths.get("002_com/config"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // Rebuilds each path relative to the source folder under the new config folder.
                Path to = config.resolve(Paths.get("002_com/config").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy fails when the target exists, so each root must not already hold
                    // a config folder.
                    Files.copy(from, to);
                }
            }
        }
        String settings = new String(Files.readAllBytes(config.resolve("configuration.xml")));
        for (String dir : new String[]{"input", "output", "temp", "processed"}) {
            new File(root, dir).mkdirs();
            // Only empty settings are filled: input_dir="" becomes input_dir="<root>/input/",
            // ending in a slash.
            settings = settings.replace(dir + "_dir=\"\"", dir + "_dir=\"" + new File(root, dir) + "/\"");
        }
        Files.write(config.resolve("configuration.xml"), settings.getBytes());
        // The returned folder name ends with the separator, the form passed as the second start
        // argument.
        return config + File.separator;
    }

    /** a client set up as the start class does, not yet shown */
    static ClientStandard client(File root) throws Exception {
        ClientStandard client = new ClientStandard();
        client.initClient(new String[]{"storypad", config(root)});
        client.createClientDisplay();
        client.initShortcuts();
        return client;
    }

    @Test
    public void theClientWindowOpens() throws Exception {
        Storypad.main(new String[]{"storypad", config(tmp.getRoot())});
        JFrame frame = ClientStandard.main_frame;
        assertTrue(frame.isVisible());
        assertEquals("Storypad", frame.getTitle());
        // Six menus are expected, with File first.
        assertEquals(6, frame.getJMenuBar().getMenuCount());
        assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
        // The splash must be hidden once the main window is up.
        assertFalse(ClientStandard.current_splash.isVisible());
        frame.dispose();
    }

    /** starts the client as a user does and closes its window, answering exit's questions */
    public static void main(String[] args) throws Exception {
        Storypad.main(new String[]{"storypad", config(new File(args[0]))});
        JFrame frame = ClientStandard.main_frame;
        // Sends WINDOW_CLOSING as the close button does; Yes and OK answer, in turn, the dialogs
        // that the close raises.
        ClientDriver.answer(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)),
                ClientDriver.press("Yes"), ClientDriver.press("OK"));
    }

    @Test
    public void theCloseButtonAsksThenEndsTheProgram() throws Exception {
        // Runs main with the temporary folder as its root; result[1] is shown if either check
        // fails.
        String[] result = TestFiles.run(new File("."), "com.fenrevia.storypad.StorypadTest", tmp.getRoot().getPath());
        assertEquals(result[1], "1", result[0]);
        assertTrue(result[1], result[1].contains("User requested program exit"));
    }

    @Test
    public void opensAPdfAndATextFile() throws Exception {
        ClientStandard client = client(tmp.getRoot());
        File pdf = pdf(new File(tmp.getRoot(), "input/page.pdf"),
                (d, p, c) -> text(c, PDType1Font.HELVETICA, 12, 72, 700, "One"),
                (d, p, c) -> text(c, PDType1Font.HELVETICA, 12, 72, 700, "Two"));
        // Each file is named in user_file, then setup runs before processFile, in that order, for
        // both files.
        client.user_file = pdf.getPath();
        client.setup();
        client.processFile(pdf.getPath(), true, false);
        // A PDF is given pdf.xml, which must exist in the config folder afterwards.
        assertEquals("pdf.xml", client.config_file);
        assertTrue(new File(DecoderPaths.config_dir, "pdf.xml").exists());
        // Two pages were drawn, with one word each.
        assertEquals(2, client.decode_pdf.getPageCount());

        File stories = new File(tmp.getRoot(), "input/stories.txt");
        // Copied into input so the text file lies in the folder the configuration points to.
        Files.copy(Paths.get("002_com/examples/stories.txt"), stories.toPath());
        client.user_file = stories.getPath();
        client.setup();
        client.processFile(stories.getPath(), true, false);
        // the shipped startup option d: a file type with no configuration of its own uses default.xml
        assertEquals("default.xml", client.config_file);
        // The example text holds two stories; the checks below read field TEXT of story 0 and ID
        // of story 1.
        assertEquals(2, client.current_data.getStoryCount());
        assertTrue(client.current_data.getField("TEXT", 0).contains("The harbour wall was finished"));
        assertTrue(client.current_data.getField("ID", 1).contains("market"));
        ClientStandard.main_frame.dispose();
    }

    @Test
    public void theBatchStartStopsAtTheLicence() throws Exception {
        String config = config(tmp.getRoot());
        new File(tmp.getRoot(), "input/page.pdf").createNewFile();
        // The batch class runs with the temporary folder as its working folder and the same two
        // arguments the window start gets.
        String[] result = TestFiles.run(tmp.getRoot(), "com.fenrevia.storypad.StorypadBatch", "storypad", config);
        assertEquals("1", result[0]);
        assertTrue(result[1], result[1].contains("Storypad not licensed to run as a batch task"));
    }
}
