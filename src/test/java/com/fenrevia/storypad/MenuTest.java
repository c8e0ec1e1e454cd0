/*
 * Drives the client's menu commands through a ClientDriver rooted in a temporary folder. Each test
 * starts from a three-page PDF opened in openAPdf and ends with the main frame disposed. Dialogs
 * are answered by Consumer<JDialog> callbacks such as edit and press. Results are checked in the
 * config folder's XML files and backups, in the live configuration read back by setting, in the
 * driver's seen list and in the menu bar. exitEndsTheProgram runs this class's main through
 * TestFiles.run, because exit ends the program.
 */
package com.fenrevia.storypad;

import static com.fenrevia.storypad.ClientDriver.*;
import static org.junit.Assert.*;

import com.fenrevia.TestFiles;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.jdom.Element;
import org.jpedal.utils.LogWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The level-2 menu, run through executeCommand on a PDF opened with File > open. */
public class MenuTest {

    /**
     * A fresh folder for each test holds the config and input folders read below, so saved files
     * and backups never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientDriver driver;

    /**
     * config is the folder whose saved XML and backup files the tests read; pdf is the three-page
     * document, kept so a test can reopen it.
     */
    private File config, pdf;

    @Before
    public void openAPdf() throws Exception {
        driver = new ClientDriver(tmp.getRoot());
        config = new File(tmp.getRoot(), "config");
        pdf = new File(tmp.getRoot(), "input/three.pdf");
        // Builds the same three-page document SavePagesTest uses, each page with a 20 by 10
        // picture, before File > open reads it.
        SavePagesTest.TestFilesPages.draw(pdf, new java.awt.image.BufferedImage(20, 10, 1));
        driver.open(pdf);
    }

    @After
    public void close() {
        // main_frame is static, so disposing it here keeps one test's window from lingering into
        // the next.
        ClientStandard.main_frame.dispose();
    }

    /** sets a cell of the dialog's table, then presses apply */
    private static Consumer<JDialog> edit(int row, String value) {
        return d -> {
            // Column 1 of the dialog's table holds a setting's name, as the first test reads it,
            // and column 2 its value; row 0 is the first setting.
            find(d, JTable.class, null).setValueAt(value, row, 2);
            press("apply").accept(d);
        };
    }

    private String file(String name) throws Exception {
        // Reads a saved configuration file as text, so a test can search it for an attribute.
        return new String(Files.readAllBytes(new File(config, name).toPath()));
    }

    private String setting(String section, String name) {
        // Returns the attribute of the first element in the live section that carries it, or null
        // when none does; section names are capitalised, for example Pdf.
        for (Object o : driver.client.current_configuration.getSection(section)) {
            if (((Element) o).getAttributeValue(name) != null) return ((Element) o).getAttributeValue(name);
        }
        return null;
    }

    @Test
    public void eachDialogOpensWithItsSectionsValues() throws Exception {
        // Each pair is a command and the setting name expected in row 0, column 1 of its dialog's
        // table; null means the table opens with no rows.
        String[][] dialogs = {{"geometry", "algorithm_name"}, {"geometry_data", null}, {"font_space_thresholds", null},
                {"client_parameters", "dialog_width"}, {"pdf", "space_thresh_hold"}, {"table_extraction", "border_width"},
                {"database", "MYSQL_text_table"}};
        for (String[] dialog : dialogs) {
            // A one-element array lets the lambda hand the value out, since captured locals must
            // be effectively final.
            String[] first = new String[1];
            driver.run(dialog[0], d -> {
                JTable table = find(d, JTable.class, null);
                first[0] = table.getRowCount() == 0 ? null : table.getValueAt(0, 1).toString();
                // Cancel closes each dialog without applying, so no dialog changes the
                // configuration before the next one opens.
                press("cancel").accept(d);
            });
            assertEquals(dialog[0], dialog[1], first[0]);
        }
    }

    @Test
    public void anAppliedValueIsSavedWithABackupAndUsedByTheNextReparse() throws Exception {
        // Row 0 of the geometry dialog is algorithm_name, as the first test shows.
        driver.run("geometry", edit(0, "Standard pages (as paragraphs)"));
        assertTrue(file("pdf.xml").contains("algorithm_name=\"Standard pages (as paragraphs)\""));
        assertTrue(new File(config, "backup/pdf.xml.backup2").exists());
        // Reparse must copy the applied value into the client's algorithm_name, so the edit is
        // checked in use and not only in the file.
        driver.run("reparse");
        assertEquals("Standard pages (as paragraphs)", driver.client.algorithm_name);
    }

    @Test
    public void clientParametersAreSavedInClientXml() throws Exception {
        driver.run("client_parameters", edit(0, "640"));
        assertTrue(file("client.xml").contains("dialog_width=\"640\""));
        // client_parameters are written to client.xml, so applying them leaves no backup of
        // pdf.xml.
        assertFalse(new File(config, "backup/pdf.xml.backup2").exists());
    }

    @Test
    public void savedConfigurationsAreBackedUpInTurn() throws Exception {
        for (int i = 0; i < 5; i++) {
            driver.run("save_configuration");
        }
        String[] backups = new File(config, "backup").list();
        Arrays.sort(backups);
        // Five saves give each of the two files backup0 and backup2 to backup5, with no backup1,
        // and the saved pdf.xml names 0 as current_backup.
        assertEquals(Arrays.asList("deftags.xml.backup0", "deftags.xml.backup2", "deftags.xml.backup3", "deftags.xml.backup4",
                "deftags.xml.backup5", "pdf.xml.backup0", "pdf.xml.backup2", "pdf.xml.backup3", "pdf.xml.backup4", "pdf.xml.backup5"),
                Arrays.asList(backups));
        assertTrue(file("pdf.xml").contains("current_backup=\"0\""));
    }

    @Test
    public void reloadingTakesTheSavedConfigurationBack() throws Exception {
        // Only the live value changes; reload reads the saved configuration again, so the saved 5
        // comes back.
        driver.client.current_configuration.setSystemValue("Geometry", "minimum_chars", "9");
        driver.run("reload_configuration");
        assertEquals("5", driver.client.current_configuration.getSystemValue("minimum_chars"));
    }

    @Test
    public void aSavedProfileIsOfferedOnTheNextOpen() throws Exception {
        // choose answers the save dialog with a file under profiles.
        driver.run("save_profile", choose(new File(config, "profiles/mine.xml")));
        assertTrue(new File(config, "profiles/mine.xml").exists());
        // seen is cleared so the count of 2 covers only the reopening: one choose picks the PDF
        // and the other the offered profile.
        driver.seen.clear();
        driver.run("open", choose(pdf), choose(new File(config, "profiles/mine.xml")));
        assertEquals(2, driver.seen.size());
    }

    @Test
    public void toolbarsHideAndShow() throws Exception {
        driver.run("hide_toolbars");
        // The item's text names the opposite command, so after hiding it reads show_toolbars.
        assertEquals("show_toolbars", toolbarsItem());
        driver.run("show_toolbars");
        assertEquals("hide_toolbars", toolbarsItem());
    }

    private static String toolbarsItem() {
        // Only the first menu is searched, for an item whose text ends in _toolbars; null when
        // there is none.
        for (java.awt.Component item : ClientStandard.main_frame.getJMenuBar().getMenu(0).getMenuComponents()) {
            if (item instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) item).getText().endsWith("_toolbars")) {
                return ((javax.swing.JMenuItem) item).getText();
            }
        }
        return null;
    }

    @Test
    public void helpOpensTheHelpWindow() throws Exception {
        driver.run("help");
        boolean shown = false;
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            // A window counts only if it is showing, is a JFrame and has a JHelp as the first
            // component of its content pane.
            shown |= w.isShowing() && w instanceof javax.swing.JFrame && ((javax.swing.JFrame) w).getContentPane().getComponent(0) instanceof javax.help.JHelp;
        }
        assertTrue(shown);
    }

    @Test
    public void infoAndFileInformationShowTheirOwn() throws Exception {
        driver.run("info", press("OK"));
        // Entry 0 of seen comes from openAPdf, so the info text is entry 1 and the file
        // information entry 2.
        assertTrue(driver.seen.get(1), driver.seen.get(1).contains("Licensed to: Demo version of Storypad \nVersion:   Personal \nSerial number: 0"));
        driver.run("file_information", press("OK"));
        assertTrue(driver.seen.get(2), driver.seen.get(2).startsWith("File Information: Current file : three.pdf"));
    }

    @Test
    public void mergingWithNothingSelectedEndsWithoutError() throws Exception {
        for (String merge : new String[]{"merge", "structured_merge", "table_merge(CSV)", "table_merge(HTML)"}) {
            driver.run(merge);
        }
        // Only the entry from openAPdf is in seen, so none of the four merges showed a dialog.
        assertEquals(1, driver.seen.size());
        assertFalse(new String(Files.readAllBytes(new File(LogWriter.log_name).toPath())).contains("merge not available"));
    }

    @Test
    public void aShortcutEditIsSavedInTheSectionOfItsSetting() throws Exception {
        driver.run("pdf", d -> {
            // Column 3 is ticked in row 0 of the pdf dialog; after applying, the main frame holds
            // a text field that edits space_thresh_hold.
            find(d, JTable.class, null).setValueAt(true, 0, 3);
            press("apply").accept(d);
        });
        // table_extraction is applied after it, so the check below shows the field's edit going to
        // Pdf, its setting's section, and not to the last dialog's section.
        driver.run("table_extraction", press("apply"));
        JTextField field = find(ClientStandard.main_frame, JTextField.class, null);
        field.setText("0.6");
        // The field's focus listeners commit its text, so each one is sent a FOCUS_LOST event, as
        // if focus had left the field.
        for (java.awt.event.FocusListener l : field.getFocusListeners()) {
            l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
        assertEquals("0.6", setting("Pdf", "space_thresh_hold"));
        driver.run("save_configuration");
        assertTrue(file("pdf.xml").contains("space_thresh_hold=\"0.6\""));
    }

    /** answers File > exit with Yes; the program then ends */
    public static void main(String[] args) throws Exception {
        ClientDriver driver = new ClientDriver(new File(args[0]));
        // OK dismisses the message that follows the Yes; args[0] is the root folder that
        // exitEndsTheProgram passes in.
        driver.run("exit", press("Yes"), press("OK"));
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        File root = tmp.newFolder("exit");
        // Runs this class's main through TestFiles.run with root as its only argument; the first
        // result must be "1", and the second, shown when a check fails, must hold the exit
        // message.
        String[] result = TestFiles.run(new File("."), "com.fenrevia.storypad.MenuTest", root.getPath());
        assertEquals(result[1], "1", result[0]);
        assertTrue(result[1], result[1].contains("User requested program exit"));
    }
}
