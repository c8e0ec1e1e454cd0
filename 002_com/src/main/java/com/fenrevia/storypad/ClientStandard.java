/*
 * Builds and drives the Swing window for the decoder: it creates the frame, menus, toolbars, story
 * lists and one text pane per configured field, and turns menu or toolbar clicks into decoder
 * operations such as opening, reparsing, merging, submitting and saving. Control passes from
 * actionPerformed through getCommand, which reads a button's name or a menu item's text, to
 * executeCommand, which dispatches by substring match. The display state lives in static and
 * instance fields shared with the inner listeners: three story lists, arrays of field panels and
 * text areas indexed by each field's position in configuration section 20, and flags such as
 * processing_data that silence the listeners while data is being processed. The frame, bars and
 * lists built by createClientDisplay must exist before open, setColors or any listener runs,
 * because those methods use them without null checks.
 */
package com.fenrevia.storypad;

import com.fenrevia.storypad.gui.CommandList;
import com.fenrevia.storypad.gui.ConfigDialog;
import com.fenrevia.storypad.gui.FileFilterer;
import com.fenrevia.storypad.gui.GridBagHelper;
import com.fenrevia.storypad.gui.Splash;
import com.fenrevia.storypad.gui.StoryList;
import com.fenrevia.storypad.gui.StorypadButton;
import com.fenrevia.storypad.gui.StorypadCheckBox;
import com.fenrevia.storypad.gui.StorypadMenuItem;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.utils.DoctorContent;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.FileInfo;
import com.fenrevia.utils.ToUnicode;
import com.fenrevia.utils.functions.GetComment;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.gui.HttpFiler;
import com.fenrevia.utils.gui.IconiseImage;
import com.fenrevia.utils.gui.MemoryMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;
import org.jpedal.utils.repositories.Vector_String;

/**
 * Swing client for the decoder - menus, toolbars, story lists and field display.
 */
public class ClientStandard extends Decoder implements ActionListener {

    /**
     * Type code that getFieldType returns for fields shown as editable text in a JTextArea; it is
     * also the default when section 27 has no entry for the field.
     */
    private static final int TEXT = 1;

    /**
     * Type code for fields whose section 27 entry has a Type containing "image"; such fields show
     * a stored picture panel instead of text.
     */
    private static final int IMAGE = 3;

    /**
     * The single application window; it is static so the static inner listeners and setUI can
     * reach it, and it is the parent of every dialog shown by this class.
     */
    public static JFrame main_frame;

    /**
     * vectors to hold sql data
     */
    protected Vector_String tab_sql, tab_sql_name;

    /**
     * user selected sql tab
     */
    public int sql_tabs = 1;

    public boolean sql_tab_selected = false;

    /**
     * storypad
     */
    protected JTabbedPane tabbed_pane;

    /**
     * number of current story
     */
    protected int story_number = 0;

    /**
     * reprocessing data due to change in parameters and reset flag
     */
    protected boolean is_reparse = false;

    /**
     * lists used to hold lists of stories
     */
    protected StoryList available_stories, unchanged_stories, jump_stories;

    /**
     * internal values to pass to the appropriate config screen
     */
    protected String section = "", command = "";

    /**
     * panel holding the field displays
     */
    protected JPanel text_data;

    /**
     * configuration list object for menu commands
     */
    protected final CommandList current_command_list = new CommandList();

    /**
     * Scroll pane at the south of the upper toolbar panel; show_toolbars hides or shows it
     * together with the icon and filter bars.
     */
    protected static JScrollPane pdf_bar_scroll;

    /**
     * Flags shared by every instance and inner listener. processing_data is set while decoding or
     * applying changes so the focus, filter and toggle listeners do nothing meanwhile;
     * options_altered drives the highlighted reparse colouring in setColors; options_unsaved makes
     * checkConfigSaved offer to save.
     */
    protected static boolean is_pdf = false, // is a PDF file
    options_altered = false, // user altered values
    options_unsaved = false, // options changed but not unsaved
    processing_data = false;// process data and do not allow keyboard actions

    /**
     * Map from configuration key to a value; a key whose value's string form contains "true" gets
     * an editor on the shortcut bar. Filled by initShortcuts and merged with dialog results in
     * createConfigMenu.
     */
    protected static HashMap shortcuts;

    /**
     * Panel on the west of the frame holding the available, changed and jump story lists; its
     * titled border shows the story counts set by updateStoriesNumber.
     */
    private JPanel story_list_panel;

    /**
     * Toolbar of icon buttons created by createTop; each button's name is the menu word that
     * getCommand returns when it is pressed.
     */
    private static JToolBar icon_bar;

    /**
     * Toolbar holding one StorypadCheckBox per filter; Check_Listener and display_item read which
     * boxes are ticked straight from its components.
     */
    private static JToolBar filter_bar;

    /**
     * Number of JMenu slots in main_menu; one createTop pass must not create more menus and
     * submenus than this.
     */
    private static final int max_menus = 20; // < max available menus

    /**
     * Menus created by createTop, stored at the slot number recorded in its menu_ids table so
     * later lines can add items to a menu made earlier.
     */
    private static JMenu[] main_menu;

    /**
     * Capacity of data_panel, text_holder and display_mode; configuration section 20 must list no
     * more fields than this, because each field is stored at its list position.
     */
    private final static int mfields = 36;

    /**
     * One panel per displayed field, holding a title label and the field's text area or picture;
     * index i matches element i of section 20.
     */
    private static JPanel[] data_panel;

    /**
     * Text area for each field, at the same index as its panel; handle_focus reads edited text
     * back from here.
     */
    private static JTextArea[] text_holder;

    /**
     * Panel at the north of the frame that groups the shortcut, icon, filter and PDF bars.
     */
    private static JPanel upper;

    /**
     * Toolbar rebuilt by set_shortcut_bar with a label and an editor for each enabled shortcut
     * key.
     */
    private static JToolBar shortcut_bar;

    /**
     * Frame menu bar; createTop empties and refills it whenever the menus are rebuilt.
     */
    private static JMenuBar menu_bar;

    /**
     * Splash created in the static initialiser so that initClient can show it; it is shown unless
     * the licence level is 3.
     */
    protected static Splash current_splash;

    /**
     * Takes the command line but does no work here; the arguments are handled later by initClient
     * through readArgs.
     */
    public ClientStandard(String args[]) throws IOException {

    }

    public ClientStandard() {
        // this form used by startup class to create object in two stages
    }

    /**
     * handle user options on display
     */
    @Override
    public void actionPerformed(final ActionEvent E) {
        // Asks for focus on the frame, taking it away from any field text area the user was
        // editing.
        main_frame.requestFocus();
        // getCommand both stores and returns the command; executeCommand reads the field, so this
        // assignment must come first.
        command = getCommand(E);

        executeCommand();

    }

    /**
     * Per-field flag copied from the Always_Show attribute; setPanesizes places a field whose flag
     * is set even when its text is empty.
     */
    private boolean display_mode[] = new boolean[mfields];

    static {// default l and f
        // Runs once when the class loads, before any component is built, so every Swing component
        // created later takes the system look and feel; a failure is only logged and the default
        // look and feel stays.
        try {
            UIManager.setLookAndFeel(UIManager
                    .getSystemLookAndFeelClassName());
        } catch (final Exception e) {
            LogWriter.writeLog("Error loading L&F: " + e);
        }

        // Created here so the splash exists before initClient decides whether to show it.
        current_splash = new Splash();
    }

    /**
     * When true, createTop also builds entries prefixed with Admin_ and their icons, and relabels
     * the "admin" entry as "user".
     */
    private boolean admin_mode = false;

    /**
     * When false, createTop relabels the hide_toolbars entry as show_toolbars, so the same menu
     * slot toggles the bars back on.
     */
    private boolean display_toolbars = true;

    /**
     * menu entries used when no menu.cfg file is read
     */
    private final String[] default_menu_list = {"File=open O **Open a file", "File=-",
            "File=saveTextFromPages **Save text from range of pages using current settings",
            "File=saveImagesFromPages **Save Images from range of pages",
            "File=savePagesAsThumbnails **Save Images from range of pages", "File=-",
            "File=reload_configuration **Reload configuration file from hard copy",
            "File=save_configuration\t**Backup the configuration file and update with copy from memory", "File=-",
            "File=save_profile **Backup the configuration file as a profile whch can be loaded in preference to default",
            "File=-", "File=hide_toolbars", "File=-", "File=file_information", "File=-", "File=exit **Exit program",
            "Edit=merge M **Merge any highlighted stories together",
            "Edit=structured_merge **Merge any highlighted stories together",
            "Edit=table_merge(CSV) **Merge highlighted content together preserving table layout. Output as comma separate values.",
            "Edit=table_merge(HTML) **Merge highlighted content together preserving table layout. Output as tagged HTML.",
            "Format=reparse R **Reprocess the data using the configuration in memory",
            "Tools=geometry **General values used to associate items using metrics",
            "Tools=geometry_data **Defines fonts which constitute headers in algorithms", "Tools=-",
            "Tools=font_space_thresholds **defines minimum spacinf required for a hard space",
            "Configuration=client_parameters **Configuration of the client", "Configuration=-",
            "Configuration=pdf **Pdf specific settings", "Configuration=-",
            "Configuration=table_extraction **Table specific settings for extraction",
            "Configuration=database **Setup connections for MYSQL and PostgreSQL", "Help=help **Online help",
            "Help=info **Information on the program", "null"};

    /**
     * menu items which may be added to the menus
     */
    private final String menu_values_allowed = "open#saveTextPages#reload_configuration#save_configuration#admin#hide_toolbars#file_information#exit#delete#structured_merge#merge#table_merge(CSV)#table_merge(HTML)#submit#submitAll#reparse#showtokens#maptokens#Filters#table_extraction#display_fields#keywords#incremental#sorting#geometry#geometry_data#font_space_thresholds#orphan_objects#Link_items#remove_furniture#maximum_font_size#email_reports#initial_fields#substitution#rules#iteration#mandatory#TextOnlyFields#markup#encapsulation#Default_field_value#aliases#overwrite#tokens#decomposition#mapping#editing#general#token_definition#client_parameters#pdf#info#help#saveTextFromPages#saveImagesFromPages#savePagesAsThumbnails#save_profile#database";

    /**
     * update GUI display
     */
    public static void setUI() {
        // Calls updateUI on the main bars so they pick up a changed look and feel; the four bars
        // must already exist, so this works only after createClientDisplay.
        icon_bar.updateUI();
        menu_bar.updateUI();
        upper.updateUI();
        filter_bar.updateUI();
    }

    /**
     * code to load any newly selected file
     *
     * @return true if a file was selected and decoded
     */
    protected boolean open() {
        LogWriter.writeMethod("{standard_open}", 0);

        // A newly opened file is decoded from scratch, so decodeData passes false for reparsing to
        // processFile.
        is_reparse = false;

        boolean fileExtracted = false;
        // File list from the previous chooser visit; it is non-null only after a file has been
        // chosen before, and then, for a PDF, makes the stored PDF objects be flushed.
        final String[] oldUserFiles = user_files;

        resetTextDisplay();

        // Removing extra tabs is queued on the event thread. Every tab after the first (Data or
        // Information) goes: with tabs 0 to 3, tabs 3, 2 and 1 are removed in turn and sql_tabs
        // returns to 1.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The tab count is read again after each removal, so the loop stops when one tab
                // is left.
                for (int i = tabbed_pane.getTabCount(); i > 1; i = tabbed_pane
                        .getTabCount()) {
                    tabbed_pane.remove(i - 1);
                }

                sql_tabs = 1;
                tabbed_pane.setSelectedIndex(0); // go back to start page
                updateStoriesNumber(true);
            }
        });

        String userSelectedFile;
        // The file dialog is shown again for as long as the file chosen is binary.
        do {
            userSelectedFile = selectFile(user_file);
        } while (userSelectedFile != null && FileInfo.isBinaryFile(userSelectedFile));

        // A null choice, from a cancelled chooser or a failed HTTP fetch, skips all decoding; the
        // story count is refreshed, the frame validated and false returned.
        if (userSelectedFile != null) {

            // PDF mode is chosen only by the extension, compared in lower case, so "REPORT.PDF"
            // counts as a PDF and anything else does not.
            if (userSelectedFile.toLowerCase().endsWith(".pdf")) {
                is_pdf = true;

            } else {
                is_pdf = false;
            }

            // flush pdf data
            if ((oldUserFiles != null) &
                    is_pdf) {
                // Stored PDF objects are flushed only when a file list already exists and the new
                // file is a PDF.
                ObjectStore.flush();
            }

            // For licence level 2 the log file is reset with each new file.
            if (License.getLevel() == 2) {// cut out log
                // file
                LogWriter.resetLogFile();
            }

            // After the first file, the data of the previous file is archived before user_file is
            // replaced.
            if (!first_time) {
                archiveDataFile(false);
            }

            // setup works on user_file, so it is assigned first; any exception during setup ends
            // the program through ExitDecoder.
            user_file = userSelectedFile;
            try {
                setup(); // general set up called on init and on each new file
            } catch (final Exception e) {
                ExitDecoder.exitWithMessage("Exception " + e
                        + " in initialisation");
            }

            setColors();

            // The shortcut bar and story lists are rebuilt for the new configuration before
            // decoding; resetStoryPanel shows the changed list only when incremental mode is on.
            set_shortcut_bar();
            flushStoryDisplayPanel();

            resetStoryPanel(use_incremental);

            options_altered = false;
            options_unsaved = false;

            String titleBarText = "Storypad";

            // Title example: level 1 gives "Storypad DEMO", level 2 "Storypad PERSONAL", other
            // levels plain "Storypad", followed by the version, the decoded file and the
            // configuration file.
            if (License.getLevel() == 1) {
                titleBarText = titleBarText + " DEMO";
            }
            if (License.getLevel() == 2) {
                titleBarText = titleBarText + " PERSONAL";
            }

            main_frame.setTitle(titleBarText + " ( " + "3.1.0b28" + " )"
                    + "  Decoding " + user_file + " Config File: " +
                    config_file);

            // On the first file only, every menu and item foreground is set to black, overriding
            // the menu_foreground colour createTop gave items outside show_first.
            if (first_time) {
                first_time = false;
                final MenuElement me[] = menu_bar.getSubElements();
                for (int ii = 0; ii < me.length; ii++) {
                    final JMenu jm = (JMenu) me[ii];
                    final int compCount = jm.getMenuComponentCount();
                    final Component m[] = jm.getMenuComponents();
                    for (int jj = 0; jj < compCount; jj++) {
                        m[jj].setForeground(Color.black);
                    }
                    jm.setForeground(Color.black);
                }
            }

            text_data.removeAll();

            // Level 2 shows the PDF cover instead of field panels, so buildDisplayElements and
            // setPanesizes are skipped; other levels create the panels before resetTextDisplay
            // adds them.
            if (License.getLevel() != 2) {            // create display elements
                buildDisplayElements();
                setPanesizes(true, false); // update variables and repaint text
            }

            text_data.setBackground(ClientData
                    .getClientColor("client_background"));

            resetTextDisplay(); // add text items
            main_frame.validate();

            StatusBar.resetStatus("File selected - decoding");
            // decodeData keeps processing_data set while the file is processed; alignDisplay then
            // fills the story lists from the decoded data.
            decodeData();

            alignDisplay();

            first_time = false;

            fileExtracted = true;
            updateStoriesNumber(false);

            main_frame.validate();
        }
        // Runs on both paths so the border count matches lists that may have been emptied above.
        updateStoriesNumber(false);

        main_frame.validate();

        return fileExtracted;
    }

    public void merge() {
        LogWriter.writeMethod("{merge}", 0);

        // Selected indexes are kept before merging so the same position can be selected again
        // afterwards; -1 means nothing is selected in that list.
        int available = available_stories.getSelected();
        final int unchanged = unchanged_stories.getSelected();
        boolean textOnly = true;

        // check no images in selected items
        Object[] options = available_stories.getSelectedStories();
        // Any selected item in either list whose TYPE field is "IMAGE" blocks the whole merge.
        for (int i = 0; i < options.length; i++) {
            final int id = current_data.returnID((String) options[i]);
            final String type = current_data.getField("TYPE", id);
            if (type.equals("IMAGE")) {
                textOnly = false;
            }
        }

        options = unchanged_stories.getSelectedStories();
        for (int i = 0; i < options.length; i++) {
            final int id = current_data.returnID((String) options[i]);
            final String type = current_data.getField("TYPE", id);
            if (type.equals("IMAGE")) {
                textOnly = false;
            }
        }

        if (textOnly == false) {
            ShowGUIMessage.showGUIMessage("Images cannot be merged - only text items",
                    "Image in selection");
        } else {

            // With linked items on, selected jump stories are first moved into the available list
            // and the story data, then the linked items are saved, so the moved stories take part
            // in the merge.
            if (use_link) {

                // see if moved and move if required
                moveSelectedJumpStories();
                saveLinkedItems();
            }
            story_list_panel.validate();

            // Selections are read again here because moveSelectedJumpStories may have added the
            // moved stories to the available selection.
            mergeClientStoriesTogether(available_stories.getSelectedStories(),
                    unchanged_stories.getSelectedStories());

            // alignDisplay rebuilds every list from the data, so stories merged into the primary
            // story drop out.
            alignDisplay();

            // The available index is preferred; the changed list is reselected only when nothing
            // was selected in the available list.
            if (available > -1) {
                available_stories.selectStory(available);
            } else if (unchanged > -1) {
                unchanged_stories.selectStory(unchanged);
            }

            if (((License.getLevel() != 2)
                    &
                    (available * unchanged != 1))) {
                setValues(false);
            }

            main_frame.validate();
        }
    }

    /**
     * reprocess data with changed reparse option
     */
    protected void reparse() {

        // Runs the decoder again on the same file with the configuration held in memory;
        // is_reparse makes decodeData pass true to processFile.
        LogWriter.writeMethod("{reparse}", 0);

        is_reparse = true;
        processing_data = true;
        // Clearing options_altered before setColors removes the highlighted reparse colour and the
        // status hint.
        options_altered = false;

        setColors(); // reset background colours
        setConfigValues(); // reset changes made by client

        StatusBar.resetStatus("Reparsing data");
        flushStoryDisplayPanel();

        resetTextDisplay(); // clear text

        // reset filter bar
        final Component[] filters = filter_bar.getComponents();
        // Every filter is unticked because the lists are rebuilt unfiltered by resetStoryPanel and
        // alignDisplay.
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] instanceof StorypadCheckBox) {
                ((StorypadCheckBox) filters[i]).setSelected(false);
            }
        }

        // Stored PDF objects are flushed before the file is decoded again.
        ObjectStore.flush();
        decodeData();

        resetStoryPanel(use_incremental);

        alignDisplay(); // align files

        main_frame.validate();
    }

    /**
     * set colors based on correct parameters
     */
    protected void setColors() {

        // Colours are read from ClientData on each call, so colour changes made in the client
        // parameters dialog show on the next call.
        Color toolbar_background = ClientData
                .getClientColor("client_background");
        Color menu_background = ClientData.getClientColor("admin_background");

        // When options were altered, bars, menus and panels take the config_changed colour and a
        // status message points to the reparse button.
        if (options_altered) {  // give user message icon has been altered
            toolbar_background = ClientData
                    .getClientColor("client_background_config_changed");
            StatusBar
                    .updateStatus(
                            "Changes take effect when reparse button (highlighted) is pressed",
                            4);

        }

        // reset icon_bar colours
        icon_bar.setBackground(toolbar_background);
        menu_bar.setBackground(toolbar_background);
        upper.setBackground(toolbar_background);

        // resetColors gives the story lists, the tab pane and the field panels the same
        // background.
        resetColors(toolbar_background);
        main_frame.setBackground(toolbar_background);

        // reset filter bar
        final Color filter_bar_background = ClientData
                .getClientColor("toolbar_filter_background");
        final Color filter_bar_foreground = ClientData
                .getClientColor("toolbar_filter_foreground");

        filter_bar.setForeground(filter_bar_foreground);
        filter_bar.setBackground(filter_bar_background);

        // reset all menu items
        final MenuElement[] menuItems = menu_bar.getSubElements();

        // A menu gets the admin background when at least one of its StorypadMenuItems is an admin
        // item; other items and menus take the toolbar background.
        for (int i = 0; i < menuItems.length; i++) {

            final JMenu jm = (JMenu) menuItems[i];
            final int itemCount = jm.getMenuComponentCount();
            final Component[] menus = jm.getMenuComponents();
            boolean is_admin_menu = false;

            for (int j = 0; j < itemCount; j++) {

                if (menus[j] instanceof StorypadMenuItem) {
                    final StorypadMenuItem menuItem = (StorypadMenuItem) menus[j];
                    if (menuItem.isAdminMenu()) {
                        menuItem.setBackground(menu_background);
                        is_admin_menu = true;
                    } else {
                        menuItem.setBackground(toolbar_background);
                    }
                }
            }

            if (is_admin_menu) {
                jm.setBackground(menu_background);
            } else {
                jm.setBackground(toolbar_background);
            }

        }

        // reset all icons
        final Component[] icons = icon_bar.getComponents();

        for (int i = 0; i < icons.length; i++) {
            if (icons[i] instanceof JButton) {
                final JButton currentButton = (JButton) icons[i];

                // The reparse button is found through its icon's string form, which for an
                // ImageIcon built from a resource URL in createTop is that URL and so contains
                // "reparse.gif".
                if (options_altered &&
                        (currentButton.getIcon().toString().indexOf("reparse") != -1)) {
                    currentButton.setBackground(ClientData
                            .getClientColor("highlight_reparse_icon"));
                } else {
                    currentButton.setBackground(toolbar_background);
                }
            }
        }

        //reset checkboxes
        final Component[] checkBoxes = filter_bar.getComponents();

        for (int i = 0; i < checkBoxes.length; i++) {
            if (checkBoxes[i] instanceof StorypadCheckBox) {
                ((StorypadCheckBox) checkBoxes[i]).setBackground(toolbar_background);
            }
        }
    }

    /**
     * invoked to update label with number of stories in data store
     *
     * @param isPaintedImmediately
     *            - set flag to check if update should be done on repaint and is
     *            not necessary
     */
    protected final void updateStoriesNumber(final boolean isPaintedImmediately) {
        // The label is rebuilt on each call whatever the argument.
        LogWriter.writeMethod("{updateStoriesNumber}", 1);

        final int available = available_stories.getStorySize();
        final int unchanged = unchanged_stories.getStorySize();

        // Example: 12 available and 3 changed stories give "Stories: 12/3"; with no changed
        // stories the label reads "Stories: 12".
        String stories = "Stories: " + available;

        if (unchanged > 0) {
            stories = stories + "/" + unchanged;
        }

        story_list_panel.setBorder(BorderFactory.createTitledBorder(
                new EtchedBorder(), stories));
        story_list_panel.validate();
    }

    /**
     * determine current story number from story name id can be blank if there are no values in
     * storylist
     *
     * @return -1 if there are no items as we have values starting from zero
     */
    protected final int translateID(String item) {

        // -1 means no story, since story ids start at zero.
        int current_id = -1;
        String id_string = "";

        try {
            // An empty or null name stands for the story currently selected in any of the lists.
            if ((item == null) || (item.equals(""))) {
                item = getSelectedStory();
            }

            if (item != null) {
                // current_data maps the story name to its id as text, for example "7", which is
                // parsed to 7 below.
                id_string = current_data.getStoryID(item);
            }

            if ((id_string != null) && (!id_string.equals(""))) {
                current_id = Integer.parseInt(id_string);
            }

        } catch (final Exception e) {
            // A failure, such as an id that is not a number, is logged and leaves -1.
            LogWriter.writeLog("Exception getting ID " + e);
        }

        return current_id;
    }

    /**
     * work out which command has been called either as menu item or button on the main screen
     *
     * @param E
     * @return
     */
    protected final String getCommand(final ActionEvent E) {
        // Reset so a command from an earlier event cannot be returned when nothing matches.
        command = "";

        /**
         * check toolbar buttons
         */
        final Component[] buttons = icon_bar.getComponents();
        final int toolBarCount = buttons.length;
        // Toolbar buttons are matched by identity with the event source; a match takes the
        // button's name, and setting i to the count ends the loop.
        for (int i = 0; i < toolBarCount; i++) {
            if (buttons[i] instanceof JButton) {
                final JButton button = (JButton) buttons[i];

                if (E.getSource() == button) {
                    command = button.getName();
                    i = toolBarCount;
                }
            }
        }

        /**
         * failing that it must be a menu item
         */
        if (command.equals("")) {
            // Otherwise the source is taken to be a menu item and its text used, which createTop
            // set to the menu word, or to "user" or "show_toolbars" after relabelling. A source of
            // any other type fails the cast, is logged, and leaves the command empty.
            try {
                command = ((JMenuItem) E.getSource()).getText();
            } catch (final Exception e) {
                LogWriter.writeLog("Error " + e + " identifying menu");
            }
        }

        return command;
    }

    /**
     * create story display on display
     *
     */
    protected final void resetStoryPanel(final boolean showChanged) {
        LogWriter.writeMethod("{setStoryPanel}", 1);

        // The lists are removed and added again so the changed list follows showChanged and the
        // jump list follows use_link; the list objects and their contents are kept.
        story_list_panel.removeAll();

        // GridBagHelper receives 1 plus the list's count and the list's slot: 1 for available, 2
        // for changed, 3 for jump.
        story_list_panel.add(available_stories, GridBagHelper.getGridBag(1
                +
                available_stories.getCount(), 1));

        if (showChanged) {
            story_list_panel.add(unchanged_stories,
                    GridBagHelper.getGridBag(1 +
                            unchanged_stories.getCount(), 2));
        }

        if (use_link) {
            story_list_panel.add(jump_stories, GridBagHelper.getGridBag(1 +
                    jump_stories.getCount(), 3));
        }
    }

    /**
     * read tab names and sql for extra tabs from the tab config files
     *
     * @param bgColor
     *            background colour (not used)
     */
    protected final void createSQLDisplays(final Color bgColor) {
        LogWriter.writeMethod("{createSQLdisplays}", 1);

        // Tab files are numbered from 1 and read until the first number with no file.
        int tabCount = 0;
        String tab_name = "", tab_sql_name = "";

        boolean tabs_available = true;
        BufferedReader configFile = null;

        while (tabs_available) {

            tabCount++;

            // Example: extension "pdf" and group id "a" give config_dir/tabs/pdf-a1.cfg, then
            // pdf-a2.cfg, and so on.
            final String configFileName = DecoderPaths.config_dir
                    + "/tabs/"
                    + FileInfo.getExtension(user_file, command_line_values)
                    + "-" + DecoderPaths.group_id + tabCount + ".cfg";

            final File ff = new File(configFileName);
            if (ff.exists()) {
                try {
                    configFile = getInputStream(configFileName, true);
                    // The first line holds the tab name and the second the SQL, each with its
                    // comment stripped.
                    tab_name = Strip.stripComment(configFile.readLine());
                    tab_sql_name = Strip.stripComment(configFile.readLine());

                    tab_sql.addElement(tab_sql_name);
                    // The local tab_sql_name hides the field of the same name, so the field is
                    // reached through this.
                    this.tab_sql_name.addElement(tab_name);

                } catch (final Exception e) {
                    LogWriter.writeLog("Unable to read tab name/sql " + e);
                    ShowGUIMessage.showGUIMessage(e.toString(),
                            "Unable to read tab name/sql ");
                }

                // sql_tabs counts every tab file found, including one whose read failed.
                sql_tabs++;

                try {
                    configFile.close();
                } catch (final Exception e) {
                    LogWriter.writeLog("Failed to close tab config file");
                }

            } else {
                tabs_available = false;
            }
        }
    }

    /**
     * save the text (as stories), the images or small pictures of a range of pages of the open PDF
     * in the output directory
     */
    private final void savePages() {
        // Needs an open PDF and a decoder object; otherwise the user is told and nothing is
        // written.
        if (!is_pdf || decode_pdf == null) {
            ShowGUIMessage.showGUIMessage("Please open a PDF first", "No PDF open");
            return;
        }
        final int pageCount = decode_pdf.getPageCount();
        // The suggested range covers the whole document, for example "1-12" for a 12-page file;
        // cancelling the dialog returns null and stops here.
        final String range = JOptionPane.showInputDialog(main_frame, "Pages to save (for example 2-3)", "1-" + pageCount);
        if (range == null) {
            return;
        }
        int first = -1, last = -1;
        try {
            // Example: "2-3" gives first 2 and last 3; a single "5" has one part and gives 5 to 5;
            // text such as "a-b" fails to parse, leaves -1 and is rejected below.
            final String[] ends = range.split("-");
            first = Integer.parseInt(ends[0].trim());
            last = Integer.parseInt(ends[ends.length - 1].trim());
        } catch (final Exception e) {
            LogWriter.writeLog("No page range in " + range);
        }
        // The range must lie within 1 to pageCount and must not run backwards.
        if (first < 1 || last < first || last > pageCount) {
            ShowGUIMessage.showGUIMessage("Please give pages between 1 and " + pageCount, "Page range");
            return;
        }
        new File(output_dir).mkdirs();
        // Output names start from the input file name without extension inside output_dir; a
        // thumbnail of page 4 is saved as that name plus "_page4" in PNG form.
        final String name = output_dir + FileInfo.extractFileNameWithoutExtension(user_file);
        // command still holds the menu word that started the save: "Text" selects text, "Images"
        // selects embedded images, anything else page thumbnails.
        final boolean can_save = current_license.canSave(), save_text = command.indexOf("Text") != -1;
        if (save_text) {
            // The data object is created once before the loop so stories from every page collect
            // in it and are written together after the loop.
            createDataObject();
        }
        try {
            for (int page = first; page <= last; page++) {
                // Object values from the previous page are flushed before each page is decoded.
                decode_pdf.flushObjectValues(false);
                decode_pdf.decodePage(use_client, page);
                if (save_text) {
                    extractDataAsContent();
                    //remove words from the text if full saving not allowed
                    final org.jpedal.objects.PdfData text = decode_pdf.getPdfData();
                    // When the licence does not allow saving, each text element's content
                    // attribute is passed through DoctorContent.doctorText; the loop condition
                    // tests can_save first, so nothing is changed otherwise.
                    for (int i = 0; !can_save && i < text.getTextElementCount(); i++) {
                        final org.jdom.Element element = text.getTextElementAt(i);
                        element.setAttribute("content", DoctorContent.doctorText(element.getAttributeValue("content")));
                    }
                    addPdfText();
                    processExtractedData();
                } else if (command.indexOf("Images") != -1) {
                    final org.jpedal.objects.PdfImageData images = decode_pdf.getPdfImageData();
                    for (int i = 0; i < images.getImageCount(); i++) {
                        // Only images whose page id equals the current page are written, each
                        // under its stored name in output_dir; images are doctored the same way
                        // when saving is not allowed.
                        if (images.getImagePageID(i) == page) {
                            final BufferedImage image = ObjectStore.loadStoredImage(images.getImageName(i));
                            ObjectStore.saveStoredImage(output_dir + images.getImageName(i),
                                    can_save ? image : DoctorContent.doctorImage(image), true, false, "png");
                        }
                    }
                } else {
                    // Thumbnails are rendered at a quarter of the page scale.
                    final BufferedImage thumbnail = decode_pdf.getPageAsImage(page, 0.25f);
                    ObjectStore.saveStoredImage(name + "_page" + page,
                            can_save ? thumbnail : DoctorContent.doctorImage(thumbnail), true, false, "png");
                }
            }
            if (save_text) {
                writeAllStories();
            }
            StatusBar.updateStatus("Pages " + first + " to " + last + " saved in " + output_dir, 1);
        } catch (final Exception e) {
            // Any failure stops the remaining pages, is logged and reported; pages already written
            // stay.
            LogWriter.writeLog("Exception " + e + " saving pages");
            ShowGUIMessage.showGUIMessage("Pages could not be saved: " + e, "Save pages");
        }
    }

    /**
     * invoked on appropriate button press
     *
     */
    @SuppressWarnings("unchecked")
    protected final void executeCommand() {
        // Commands are matched by substring in a fixed order and the first match wins. For example
        // "file_information" contains "info", which is why info is compared with equals, and
        // "submitAll" is tested before "submit".
        if (command.indexOf("exit") != -1) {
            exit();
        } else if (command.indexOf("open") != -1) {
            // checkConfigSaved returns true in every case after offering to save unsaved options,
            // so open always follows.
            if (checkConfigSaved()) {
                open();
            }
        } else if (command.equals("info")) {
            info();
        } else if (command.indexOf("help") != -1) {
            help();
        } else if (command.indexOf("FromPages") != -1 || command.indexOf("Thumbnails") != -1) {
            // The three save-from-pages entries contain "FromPages" or "Thumbnails" and go to
            // savePages, which reads command to choose what to save.
            savePages();
        } else if (current_configuration != null) {
            // The remaining commands need a loaded configuration; without one they are ignored.
            StatusBar.updateStatus("Executing Command - " + command,
                    3);

            try {
                // A command with an entry in the command list opens its configuration dialog; only
                // commands without one fall through to the direct actions below.
                final Object[] config = current_command_list
                        .get(command);

                if (config != null) {
                    createConfigMenu(config);
                } else if (command.indexOf("save_configuration") != -1) {
                    saveConfiguration();
                } else if (command.indexOf("save_profile") != -1) {
                    saveProfile();
                } else if (command.indexOf("reload_configuration") != -1) {
                    reloadConfiguration();
                } else if (command.indexOf("delete") != -1) {
                    delete();
                } else if (command.indexOf("merge") != -1) {
                    // "merge", "structured_merge" and both table merges reach merge unless they
                    // have a command list entry.
                    merge();
                } else if (command.indexOf("submitAll") != -1) {
                    SubmitAll();
                } else if (command.indexOf("submit") != -1) {
                    submit();
                } else if (command.indexOf("reparse") != -1) {
                    reparse();
                } else if (command.indexOf("file_information") != -1) {
                    fileInformation();
                } else if (command.indexOf("showtokens") != -1) {
                    showtokens();
                } else if (command.indexOf("maptokens") != -1) {
                    maptokens();
                } else if (command.indexOf("admin") != -1) {
                    // The admin entry turns admin mode on and the relabelled "user" entry turns it
                    // off; both rebuild the menus.
                    set_user_mode(true);
                } else if (command.indexOf("user") != -1) {
                    set_user_mode(false);
                } else if (command.indexOf("hide_toolbars") != -1) {
                    show_toolbars(false);
                } else if (command.indexOf("show_toolbars") != -1) {
                    show_toolbars(true);
                }

                // Clears the status message after a successful action.
                StatusBar.updateStatus("", 4);

            } catch (final Exception e) {
                // A failing action is logged and shown in the status bar; the story count is
                // refreshed afterwards either way.
                LogWriter.writeLog(command + " not available" + e);
                StatusBar.updateStatus(command + "failed with exception " + e,
                        3);
            }
            updateStoriesNumber(false);
        }

    }

    /**
     * code to apply changes to config file and reprocess if required
     *
     * @param isSystemList
     * @param list_name
     *            the name of the list
     * @param currentSectionList
     * @param isTagMapEditor
     *            is editing tag map
     */
    protected final void applyChanges(final boolean isSystemList,
            final String list_name, final List currentSectionList,
            final boolean isTagMapEditor) {
        LogWriter.writeMethod("{applyChanges}", 0);

        // processing_data keeps the focus and filter listeners quiet while the configuration is
        // updated.
        processing_data = true;

        // Client parameter lists are saved through ClientData instead of the configuration files.
        final boolean isClientParams = (list_name.indexOf("client_parameters") != -1);

        // Tag map edits go to the tokens, which are then reloaded from memory; every other list
        // replaces the matching configuration section.
        if (isTagMapEditor) {
            current_tokens.updateSection(currentSectionList);
            current_tokens.loadTokens(null, true, token_deliminators);
        } else {
            current_configuration.updateSection(isSystemList, list_name,
                    currentSectionList);
        }

        // Any change that is not a client parameter rewrites the configuration and token files,
        // with backups, through saveConfiguration.
        if (isClientParams) {
            ClientData.saveValues();
        } else {
            saveConfiguration();
        }

        // The filter bar is rebuilt when the list name does not contain "filters".
        if (list_name.indexOf("filters") == -1) {
            createFilters();
        }

        processing_data = false;

        // The shortcut bar is rebuilt last so it shows the updated values.
        set_shortcut_bar();
    }

    /**
     * create log display
     *
     * @param args
     */
    protected final void initClient(final String[] args) {

        // use_client and the display modes are set before anything can log or show a message, so
        // messages go to the window.
        use_client = true;
        ExitDecoder.setClientDisplay();
        ShowGUIMessage.setClientDisplay();
        StatusBar.setClientDisplay();

        // Arguments are read before ClientData.init and before the log path is looked up below.
        readArgs(args);

        /*
         * run initial settings
         */
        ClientData.init();

        final Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

        main_frame = new JFrame();
        main_frame.setTitle("Storypad ( version  3.1.0b28 )");
        main_frame.setBackground(ClientData
                .getClientColor("client_background"));

        // ensure double buffers on
        final RepaintManager currentManager = RepaintManager
                .currentManager(main_frame);
        currentManager.setDoubleBufferingEnabled(true);

        ShowGUIMessage.setParentFrame(main_frame);

        // Example: on a 1920x1080 screen the 600x300 frame is placed at (660, 390).
        final int w = 600, h = 300;
        main_frame.setSize(w, h);
        main_frame.setTitle("Loading program info");
        main_frame.getContentPane().setLayout(new BorderLayout());
        main_frame.setLocation((ScreenSize.width - w) / 2,
                (ScreenSize.height - h) / 2);

        try {
            final String loggingFile = getPath("log_file", false);

            // A log name with no slash or backslash is placed in the user directory; a name with a
            // path is taken from getPath as given.
            if ((loggingFile.indexOf("/") == -1) &
                    (loggingFile.indexOf("\\") == -1)) {
                LogWriter.log_name = DecoderPaths.user_dir + loggingFile;
            } else {
                LogWriter.log_name = getPath("log_file", true);
            }

            /**
             * exit if log file cannot be accessed
             */
            if (LogWriter.testLogFileWriteable(loggingFile, use_client)) {
                // The program ends when testLogFileWriteable reports true for the log file.
                ExitDecoder.exitWithMessage("Unable to access logfile");
            }

            // With echo_to_screen the log view is docked on the east side of the frame.
            if (echo_to_screen) {
                main_frame.getContentPane().add(LogWriter.showLog(), "East");
                main_frame.validate();
                main_frame.setTitle("Log values");
            }

            // Log setup happens after the log name is fixed, so every later log line goes to that
            // file.
            LogWriter.setupLogFile(echo_to_screen, debug_level, "3.1.0b28",
                    command_line_values, use_client);

        } catch (final Exception e) {
            ExitDecoder.exitWithMessage("Exception " + e.getMessage()
                    + " in setting log");
        }

        try {
            // Decoder setup failure ends the program; the splash is shown only after it succeeds.
            initStandardDecoder(true, user_file, null, null);

            if (use_client && (License.getLevel() != 3)) {
                current_splash.show();
            }
            LogWriter.writeLog("Decoder running");
        } catch (final Exception e) {
            ExitDecoder.exitWithMessage("Exception " + e
                    + " in setting up decoder object");
        }

        // After start-up, the temp directory is checked and the user may purge it.
        checkTempDirNotOverFull();
    }

    /**
     * use the defaults to create the GUI
     */
    protected final void createClientDisplay() {

        LogWriter.writeMethod("{init_client}", 0);

        // The frame initClient made is kept, as dialogs and the log view are already parented to it.
        if (main_frame == null) main_frame = new JFrame();

        // global storypad variables
        tab_sql = new Vector_String();
        // Collections for extra SQL tab names and their SQL, filled by createSQLDisplays.
        tab_sql_name = new Vector_String();

        tabbed_pane = new JTabbedPane();

        available_stories = new StoryList();
        unchanged_stories = new StoryList();
        jump_stories = new StoryList();

        text_data = new JPanel();

        upper = new JPanel();
        story_list_panel = new JPanel();
        // Arrays are sized to mfields; their panels and text areas stay null until
        // buildDisplayElements fills them, which is why resetColors checks for null.
        data_panel = new JPanel[mfields];
        pdf_bar_scroll = new JScrollPane();
        shortcuts = new HashMap<String, Object>();
        main_menu = new JMenu[max_menus];
        text_holder = new JTextArea[mfields];

        menu_bar = new JMenuBar();
        shortcut_bar = new JToolBar();
        icon_bar = new JToolBar();
        filter_bar = new JToolBar();

        // The frame stays hidden while components are built.
        main_frame.setVisible(false);

        main_frame.setBackground(ClientData
                .getClientColor("ClientPdf_background"));

        // Level 2 shows a single cover page in a BorderLayout; other levels place field panels on
        // a GridBagLayout.
        if (License.getLevel() != 2) {
            text_data.setLayout(new GridBagLayout());
        } else {
            text_data.setLayout(new BorderLayout());
        }

        story_list_panel.setLayout(new GridBagLayout());
        // The story panel is given a preferred width of 100 pixels.
        story_list_panel.setPreferredSize(new Dimension(100, tabbed_pane
                .getHeight()));

        // create empty lists
        resetStoryPanel(false);
        // The lists start empty, so the border reads "Stories: 0".
        updateStoriesNumber(true);

        text_data.setBackground(ClientData
                .getClientColor("client_background"));

        text_data.setBorder(BorderFactory.createTitledBorder(new EtchedBorder()));

        tabbed_pane.setBackground(ClientData
                .getClientColor("client_background"));

        tabbed_pane.setFont(new Font("SansSerif", Font.BOLD, 12));

        // The first tab holds the field panels; for level 2 it is named Information and shows the
        // PDF cover instead.
        if (License.getLevel() != 2) {
            tabbed_pane.addTab("Data", text_data);
        } else {
            tabbed_pane.addTab("Information", text_data);

            setPdfCover();  // create cover
        }

        StatusBar.initialiseStatus("Storypad software", debug_level);
        admin_mode = false;

        /* build basic GUI components */

        upper.setLayout(new BorderLayout());

        // Tells Swing to skip its system event queue check for this frame's root pane.
        main_frame.getRootPane().putClientProperty(
                "defeatSystemEventQueueCheck", Boolean.TRUE);
        menu_bar.setFont(new Font("SansSerif", Font.PLAIN, 8));

        icon_bar.setFloatable(false);
        icon_bar.setBorder(BorderFactory.createEmptyBorder());

        filter_bar.setFloatable(false);

        // Layout of the upper panel: shortcut bar east, icon bar west, filter bar centre and PDF
        // bar south; upper sits at the north of the frame.
        upper.add(shortcut_bar, "East");

        main_frame.setJMenuBar(menu_bar);
        upper.add(icon_bar, "West");

        upper.add(filter_bar, "Center");
        upper.add(pdf_bar_scroll, "South");

        // Level 2 has no story list panel in the frame.
        if (License.getLevel() != 2) {
            main_frame.getContentPane().add(story_list_panel, "West");
        }

        main_frame.getContentPane().add(tabbed_pane, "Center");

        main_frame.getContentPane()
                .add(StatusBar.getStatusObject(), "South");
        main_frame.getContentPane().add(upper, "North");

        // The letter F anywhere in the command line values adds a memory monitor on the east side.
        if (command_line_values.indexOf("F") != -1) {
            final MemoryMonitor m = new MemoryMonitor();
            m.surf.start();
            main_frame.getContentPane().add(m, "East");
        }
        try {
            // Errors while building menus are only logged, leaving the menus as far as they were
            // built.
            createTop(false);
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " creating toolbar");
        }

        setColors();

        final Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int w = 600, h = 300;
        // Example: on a 1920x1080 screen the frame becomes 1860x1020 and sits at (30, 30).
        w = ScreenSize.width - 60;
        h = ScreenSize.height - 60;

        main_frame.setSize(w, h);
        main_frame.setLocation((ScreenSize.width - w) / 2,
                (ScreenSize.height - h) / 2);

        main_frame.addComponentListener(new ComponentListener() {

            @Override
            public void componentHidden(final ComponentEvent e) {

            }

            @Override
            public void componentMoved(final ComponentEvent e) {

            }

            @Override
            public void componentResized(final ComponentEvent e) {
                // Revalidating on resize lets the layouts recompute for the new frame size.
                main_frame.validate();
            }

            @Override
            public void componentShown(final ComponentEvent e) {

            }
        });

        StatusBar.updateStatus("waiting for user to select a file",
                4);

    }

    /**
     * initialise shortcuts list to saved list or if not available use default set up
     */
    @SuppressWarnings("unchecked")
    protected final void initShortcuts() {

        // Order of preference: saved shortcuts, then the configuration defaults, then an empty map
        // when no configuration is loaded.
        shortcuts = ClientData.getSavedShortcuts();

        if (shortcuts == null) {

            if (current_configuration == null) {
                shortcuts = new HashMap<String, Object>();
            } else {
                shortcuts = current_configuration.getDefaultShortcutList();
            }
        } else {
            LogWriter.writeLog("Shortcuts restored");
        }
    }

    /**
     * code to reset tab display using current values
     * */
    protected final void setValues(final boolean isLinkedItem) {
        LogWriter.writeMethod("{setValues}", 1);

        int number_shown = 0, total_weight = 0;
        boolean truncated = false;

        // A max_text_size of zero or less turns truncation off.
        int max_size = current_configuration.getIntValue("max_text_size");

        String current_entry = "", current_field = "", stories = "";

        final List map = current_configuration.getSection(20);

        // story_number comes from the current selection and is shared with setPanesizes and
        // handle_focus.
        story_number = translateID(""); // update current number and set
        // variables

        if (isLinkedItem) {
            // For a linked item the values come from the selected jump story in
            // current_linked_items instead of current_data.
            stories = (String) jump_stories.getSelectedStory();
        }

        // Panels and text areas are recreated on every call, so each call starts with empty fields
        // and fresh listeners.
        buildDisplayElements();

        final int mapCount = map.size();

        for (int i = 0; i < mapCount; i++) {

            final Element current = (Element) map.get(i);
            current_field = current.getAttributeValue("Field");

            final int field_type = getFieldType(current_field);

            int length = 0;

            if (field_type == TEXT) {
                if (!isLinkedItem) {
                    current_entry = current_data.getField(current_field,
                            story_number);
                } else if (stories != null) {
                    current_entry = current_linked_items.getField(
                            current_field, stories);
                }

                // Example: with max_text_size 1000, a 1500-character entry is cut to its first
                // 1000 characters and a log line names the field.
                if (current_entry.length() > max_size & (max_size > 0)) {
                    LogWriter
                            .writeLog("Over allowable size.Truncating entry for "
                                    + current_field);

                    current_entry = current_entry.substring(0, max_size);
                    truncated = true;
                }

                // put configuration and filler attributes
                try {
                    // Text is shown with Unicode escapes inserted; handle_focus reverses this with
                    // remapUnicodeEscapes before storing an edit.
                    text_holder[i].setText(ToUnicode
                            .insertUnicodeEscapes(current_entry));
                } catch (final Exception e) {
                    LogWriter.writeLog("Exception in value "
                            + current_entry.length());
                    LogWriter.writeLog("Error id=" + i);
                }

            } else if (field_type == IMAGE) {

                // Image fields get a scrollable picture panel added to the field's own panel.
                final JPanel image_panel = getImageFieldDisplay(current_field,
                        story_number);
                data_panel[i].add(new JScrollPane(image_panel), "Center");

            }
        }

        StatusBar.updateStatus("", 4);

        // setPanesizes then decides which panels are placed and how much space each gets.
        setPanesizes(false, isLinkedItem);

        text_data.validate();
    }

    /**
     * rebuild the story lists from the current data
     */
    protected final void alignDisplay() {

        // The lists are emptied and refilled from the data in story order.
        available_stories.removeAllStories();
        unchanged_stories.removeAllStories();
        jump_stories.removeAll();

        final int noStories = current_data.getStoryCount();

        // longest_story starts as "sample_data", so list cells are at least that wide.
        String current_story = "", longest_story = "sample_data";
        for (int i = 0; i < noStories; i++) {
            current_story = current_data.getField("STORYNAME", i);

            if (current_story.length() > 0) {
                // Stories that isStoryChanged reports as changed go to unchanged_stories, the
                // others to available_stories; stories with an empty name are left out of both
                // lists.
                if (current_data.isStoryChanged(i)) {
                    unchanged_stories.addStory(current_story);
                } else {
                    available_stories.addStory(current_story);
                }
            }

            // The longest name seen sets the prototype cell width of all three lists.
            if (current_story.length() > longest_story.length()) {
                longest_story = current_story;
            }
        }

        // check for longer story name as need for width and reset prototype
        // on available stories
        available_stories.setPrototypeCellValue(longest_story);
        unchanged_stories.setPrototypeCellValue(longest_story);
        jump_stories.setPrototypeCellValue(longest_story);

        // Jump stories come from the linked items, in their key order.
        if (use_link) {

            for (int i = 0; i < current_linked_items.getJumpStoryKeyCount(); i++) {
                final String linked_story = current_linked_items.getJumpStoryAt(i);

                jump_stories.addStory(linked_story);
            }
        }

        updateStoriesNumber(false);
        // resetStoryPanel shows the changed list only in incremental mode.
        this.resetStoryPanel(use_incremental);
    }

    /**
     * check config, show options and save if required
     */
    protected final boolean checkConfigSaved() {

        // The result is always true; the prompt only offers to save, with No as the default
        // button.
        final boolean is_saved = true;

        if (options_unsaved) {

            final Object[] options = { "Yes", "No" };

            final int n = JOptionPane
                    .showOptionDialog(main_frame,
                            "Changes made to configuration - do you wish to save",
                            "Exiting client", JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options,
                            options[1]);

            if (n == JOptionPane.YES_OPTION) {
                saveConfiguration();
            }

        }

        return is_saved;
    }

    /**
     * show help screen to allow help menu to work
     */
    protected final void help() {
        LogWriter.writeMethod("{help}", 0);

        try {
            // The help set is loaded from a class path resource; if it is missing the constructor
            // fails and the catch shows a message.
            final HelpSet hs = new HelpSet(ClassLoader.getSystemClassLoader(),
                    ClassLoader.getSystemResource("com/res/javahelp/storypad.hs"));
            hs.setTitle("Storypad online help");

            final JHelp jh = new JHelp(hs);
            jh.setVisible(true);

            final JFrame dialog_f = new JFrame();
            dialog_f.getContentPane().add(jh);

            // The help window is 600x400 and centred on the screen.
            final int w = 600, h = 400;

            final Dimension ScreenSize = Toolkit.getDefaultToolkit()
                    .getScreenSize();

            dialog_f.setLocation((ScreenSize.width - w) / 2,
                    (ScreenSize.height - h) / 2);
            dialog_f.setSize(w, h);
            dialog_f.setVisible(true);
            dialog_f.requestFocus();

        } catch (final Exception e) {
            LogWriter.writeLog("Help cannot be run with exception " + e);
            ShowGUIMessage.showGUIMessage("Help cannot be run", "Help problem");
        }

    }

    /**
     * redraw text display
     */
    protected final void resetTextDisplay() {
        LogWriter.writeMethod("{resetTextDisplay}", 1);

        String field_name = "";

        // Without a configuration only the tab pane is revalidated.
        if (current_configuration != null) {
            try {
                // Filters are rebuilt here so the filter bar follows the current configuration; a
                // failure is only logged.
                createFilters();
            } catch (final Exception e) {
                LogWriter.writeLog("Exception " + e + " in creating display");
            }

            final List list = current_configuration.getSection(20);
            final int field_count = list.size();

            final Color client_background = ClientData
                    .getClientColor("client_background");

            // Needs buildDisplayElements to have created a text area and panel for each field of
            // section 20, since each is cleared and added without a null check.
            if (License.getLevel() != 2) {
                text_data.removeAll();

                for (int i = 0; i < field_count; i++) {
                    final Element current = (Element) list.get(i);
                    field_name = current.getAttributeValue("Field");

                    // wipe values in field
                    text_holder[i].setText("");

                    // Every panel is added regardless of content; setPanesizes later leaves out
                    // empty ones.
                    text_data.add(data_panel[i],
                            GridBagHelper.getGridBag(10, i));
                    data_panel[i].setBackground(client_background);
                }

            } else {
                setPdfCover();
            }
        }

        tabbed_pane.validate();
    }

    /**
     * show information on version
     */
    protected final void info() {
        LogWriter.writeMethod("{info}", 0);

        // The licence level indexes version_text to name the edition; licensee and serial come
        // from the licence values.
        final String infoText = "StoryPad 3.1.0b28"
                + "\n\n©Acme Software 2002" + "\nwww.acme-software.example "
                + "\nLicensed to: " + current_license.getLicenseValue("licensee")
                + " " + "\nVersion:   "
                + current_license.version_text[License.getLevel()]
                + " " + "\nSerial number: "
                + current_license.getLicenseValue("serial") + " \n";

        final JTextArea textArea = new JTextArea(infoText);
        textArea.setEditable(false);
        textArea.setAutoscrolls(false);

        final Object[] options = { "OK" };
        JOptionPane.showOptionDialog(main_frame, textArea, "Storypad",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                options, options[0]);

    }

    /* dialog methods */

    /**
     * exit program with safety prompt
     */
    protected final void exit() {
        // Offering to save comes first; leaving needs a separate Yes, with No as the default.
        checkConfigSaved();

        final Object[] options = { "Yes", "No" };

        final int n = JOptionPane.showOptionDialog(null, "Are you sure?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);

        if (n == JOptionPane.YES_OPTION) {
            ExitDecoder.exitWithMessage("User requested program exit");
        }
    }

    /* code used in menu functions */

    @SuppressWarnings("unchecked")
    private final void set_shortcut_bar() {

        // The bar is emptied and rebuilt on each call, dropping old editors and their listeners.
        shortcut_bar.setLayout(new FlowLayout());
        shortcut_bar.setFloatable(false);
        shortcut_bar.removeAll();

        String value = "";

        // add each boolean value as a shortcut or GUI option
        for (final String key : (Set<String>) shortcuts.keySet()) {

            // Only keys whose stored value contains "true", in any case, get an editor.
            if (shortcuts.get(key).toString().toLowerCase().indexOf("true") != -1) {
                value = current_configuration.getSystemValue(key);
                // an edit is saved in the section the key lives in
                ConfigurationData.getDefaultValue(key);
                // getDefaultSection is read right after getDefaultValue(key), whose result is not
                // used; the pair is kept in this order.
                final String keySection = ConfigurationData.getDefaultSection();
                final String test_value = value.toLowerCase();
                final String booleans = "truefalse";

                shortcut_bar.add(new JLabel(key));

                // The test asks whether the value appears inside "truefalse": "true" or "false"
                // get a check box, while a value such as "12" gets a text field padded with two
                // spaces on each side.
                if (booleans.indexOf(test_value) == -1) {
                    final JTextField txtField = new JTextField("  " + value + "  ");
                    shortcut_bar.add(txtField);
                    // The text field's contents are written back to the key's section on permanent
                    // focus loss.
                    txtField.addFocusListener(new Shortcut_Updated_Listener(this,
                            keySection, txtField, key));

                } else {
                    final JCheckBox cb = new JCheckBox();
                    final boolean boolVal = current_configuration.getBooleanValue(key);

                    cb.setSelected(boolVal);
                    // The listener receives the starting state so only a real change marks options
                    // as altered.
                    cb.addChangeListener(new Shortcut_Check_Listener(keySection, key, cb, boolVal));

                    shortcut_bar.add(cb);
                }
            }
        }

    }

    /**
     * reset colors on displayed components
     */
    private final void resetColors(final Color backgroundColor) {

        story_list_panel.setBackground(backgroundColor);
        tabbed_pane.setBackground(backgroundColor);
        text_data.setBackground(backgroundColor);

        // The available list takes its colour through setColor, the other two through
        // setForeground.
        available_stories.setColor(ClientData
                .getClientColor("list_unchanged_story_foreground"));
        unchanged_stories.setForeground(ClientData
                .getClientColor("list_changed_story_foreground"));

        jump_stories.setForeground(ClientData
                .getClientColor("list_jump_story_foreground"));

        // Panels and text areas are null until buildDisplayElements runs, hence the checks.
        for (int i = 0; i < mfields; i++) {
            if (data_panel[i] != null) {
                data_panel[i].setBackground(backgroundColor);
            }

            if (text_holder[i] != null) {
                text_holder[i].setForeground(ClientData
                        .getClientColor("text_foreground"));

                text_holder[i].setBackground(ClientData
                        .getClientColor("text_background"));
            }
        }
    }

    /**
     * provide information on file
     */
    private final void fileInformation() {
        LogWriter.writeMethod("{info}", 0);

        // Shown only when a decoder object exists; the dialog gives the current file name with its
        // extension.
        if (decode_pdf != null) {
            String infoText = "Current file : "
                    + FileInfo.extractFileNameWithExtension(user_file) + "   \n\n";

            final JTextArea textArea = new JTextArea(infoText);
            textArea.setEditable(false);
            textArea.setAutoscrolls(false);

            final Object[] options = { "OK" };
            JOptionPane.showOptionDialog(main_frame, textArea,
                    "File Information", JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

        }
    }

    /**
     * clear story lists held on screen and data sets
     */
    private final void flushStoryDisplayPanel() {
        LogWriter.writeMethod("{flushStoryPanel}", 1);

        // Only the three displayed lists are cleared; the story data itself stays.
        available_stories.removeAllStories();
        unchanged_stories.removeAllStories();
        jump_stories.removeAllStories();

        updateStoriesNumber(processing_data);
        story_list_panel.validate();
    }

    /*
     * move any of the selected stories in the jump list to the online area
     */
    private final void moveSelectedJumpStories() {

        // Names and indexes come back in the same order, so sec_items[i] is the index of ob[i].
        final Object[] ob = jump_stories.getSelectedStories();
        final int[] sec_items = jump_stories.getSelection();
        final int noItems = ob.length;

        int store_item = 0;
        Element current_item;
        String item_name = "";

        for (int i = 0; i < noItems; i++) {

            try {
                item_name = (String) ob[i];
                current_item = current_linked_items.getStory(item_name);
                // The moved story lands at the list size before adding; with 4 stories it gets
                // index 4.
                store_item = available_stories.getStorySize();

                available_stories.addStory(item_name);

                int[] available_list = available_stories.getSelection();
                final int availableCount = available_list.length;
                // The selection is copied into an array one longer with the new index appended, so
                // earlier selections stay selected.
                int[] new_list = new int[availableCount + 1]; // create new selection

                for (int j = 0; j < availableCount; j++) {
                    new_list[j] = available_list[j];
                }

                new_list[availableCount] = store_item;
                available_stories.setSelectedIndices(new_list);

                // The story is created in current_data from its linked element and then removed
                // from the linked items.
                current_data.createStory(item_name, current_item);

                current_linked_items.removeStory(item_name);
            } catch (final Exception e) {
                // A failure for one story is logged and the loop moves on to the next.
                LogWriter.writeLog("Exception " + e
                        + " moving story from jumplist");
            }
        }

        // Jump entries are removed from the last selected index back to the first so each removal
        // leaves the lower indexes valid; with 1 and 4 selected, 4 goes first, then 1.
        for (int i = noItems - 1; i >= 0; i--) {
            jump_stories.remove(sec_items[i]);
        }
    }

    /**
     * skip an item because it has been deleted or submitted and select the next one
     *
     * @param which_list
     *            0 for the available list, 1 for the changed list
     */
    private final void resetHighlightedItem(final int which_list) {

        LogWriter.writeMethod("{resetHighlightedItem}", 1);

        // which_list 0 is the available list and 1 the changed list; any other value removes
        // nothing from either list.
        int selected = 0, next_id = 0;

        if (which_list == 0) {
            selected = available_stories.getSelected();
        }

        if (which_list == 1) {
            selected = unchanged_stories.getSelected();
        }

        next_id = selected;

        // Removes the selected entry, then keeps removing while the list still reports a selection
        // above index 0; next_id keeps the index of the last removal.
        while (selected > -1) {
            try {

                if (which_list == 0) {
                    available_stories.removeStoryAt(selected);
                } else {
                    unchanged_stories.removeStoryAt(selected);
                }

                next_id = selected;

                if (which_list == 0) {
                    selected = available_stories.getSelected();
                }

                if (which_list == 1) {
                    selected = unchanged_stories.getSelected();
                }

                if (selected == 0) {
                    selected = -1;

                }
            } catch (final Exception e) {
                selected = -1;
            }
        }

        // The target is clamped to the last index: removing entry 4 of five leaves four entries,
        // so index 3 is selected.
        if (which_list == 0) {
            selected = available_stories.getCount() - 1;
        }

        if (which_list == 1) {
            selected = unchanged_stories.getCount() - 1;
        }

        if (next_id >= selected) {
            next_id = selected;
        }

        if (which_list == 0) {
            available_stories.selectStory(next_id);
        } else {
            unchanged_stories.selectStory(next_id);
        }

        // When the target index is 0 the fields are cleared instead of refilled.
        if (next_id == 0) {
            resetTextDisplay();
        } else {
            setValues(false);
        }
    }

    /**
     * offer to purge the temp directory if it holds many files
     */
    private final void checkTempDirNotOverFull() {

        final File temp_directory = new File(DecoderPaths.temp_dir);

        // temp_dir must name an existing directory; list gives its entry names.
        final int noFiles = temp_directory.list().length;

        // More than 30 entries prompts the user, with No as the default.
        if (noFiles > 30) {
            LogWriter.writeLog("Files in temp directory may need purging "
                    + noFiles + " files");

            final Object[] options = { "Yes", "No" };
            final int n = JOptionPane
                    .showOptionDialog(
                            main_frame,
                            "There are "
                                    + noFiles
                                    + " files in the temp directory.\nDo you wish to delete"
                                    + "\nWARNING!!\nThis may effect any other copies of the software running",
                            "Files in Storypad temp directory warning",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options,
                            options[1]);

            if (n == JOptionPane.YES_OPTION) {

                final String[] files = temp_directory.list();

                for (int i = 0; i < noFiles; i++) {
                    // Each name is appended straight to temp_dir, so temp_dir is expected to end
                    // with a separator.
                    new File(DecoderPaths.temp_dir + files[i]).delete();
                }
            }

        }

    }

    /**
     * show tokens unchanged
     */
    private final void showtokens() {
        LogWriter.writeMethod("{showtokens}", 0);

        // Setting Editing/keep_tags to true only changes the configuration in memory; it takes
        // effect on the next reparse, which the user is offered at once.
        current_configuration.setSystemValue("Editing", "keep_tags", "true");

        options_altered = true;
        options_unsaved = true;
        setColors();

        allowImmediateReparse(); // reprocess on request
    }

    /**
     * work out field type to display default is TEXT field =TEXT |IMAGE
     *
     * @param fieldName
     * @return
     */
    @SuppressWarnings("unchecked")
    private final int getFieldType(final String fieldName) {
        int i, returnType = TEXT;
        Element current = null;

        // In section 27 the first entry whose Field equals the name decides the type, and setting
        // i to listSize ends the search.
        final List list = current_configuration.getSection(27);
        final int listSize = list.size();

        for (i = 0; i < listSize; i++) {
            current = (Element) list.get(i);

            if (current.getAttributeValue("Field").equals(fieldName)) {

                // The Type test ignores case and matches any text containing "image".
                if (current.getAttributeValue("Type").toLowerCase().indexOf("image") != -1) {
                    returnType = IMAGE;
                }
                i = listSize;
            }
        }

        return returnType;
    }

    @SuppressWarnings("unchecked")
    private final void createFilters() {
        LogWriter.writeMethod("{createFilters}", 1);

        Element current;

        final Color filter_bar_foreground = ClientData
                .getClientColor("toolbar_filter_foreground");
        final Color filter_bar_background = ClientData
                .getClientColor("toolbar_filter_background");

        // The bar is emptied first, so every tick is lost when the filters are rebuilt.
        filter_bar.removeAll();
        filter_bar.setForeground(filter_bar_foreground);
        filter_bar.setFloatable(false);
        filter_bar.setBackground(filter_bar_background);
        filter_bar.setFont(new Font("SansSerif", Font.PLAIN, 8));
        filter_bar.setToolTipText("Filters allow only a subset of data to be displayed");

        // One check box per element of section 21, each built from its element's field, operand
        // and value.
        final List field_list = current_configuration.getSection(21);

        // One listener is shared by every check box, since each change re-filters every story.
        final Check_Listener fa = new Check_Listener();

        final int length = field_list.size();

        for (int i = 0; i < length; i++) {
            current = (Element) field_list.get(i);

            final StorypadCheckBox check_button = new StorypadCheckBox(current);

            check_button.setForeground(filter_bar_foreground);
            check_button.setBackground(filter_bar_background);

            filter_bar.add(check_button);
            check_button.addItemListener(fa);

        }
    }

    /**
     * submit current data to disk
     */
    private final void submit() {
        LogWriter.writeMethod("{submit}", 0);

        boolean no_error_problems = true;

        try {
            // writeStory receives the id and name of the selected story; an exception is only
            // logged and leaves the flag true.
            no_error_problems = writeStory(translateID(""), getSelectedStory());
        } catch (final Exception e) {
            LogWriter.writeLog("Error writing story");
        }

        // When writeStory returns false, delete removes the selected entries from the lists.
        if (no_error_problems == false) {
            delete();
        }

    }

    // ------------------------------------------------------------------------//
    // -------------------- methods to operate on data -----------------------------------//
    // ------------------------------------------------------------------------//

    /**
     * remove selected stories from the lists and refresh the display
     */
    private final void delete() {
        LogWriter.writeMethod("{delete}", 0);

        // The size of the changed list is taken before any removal.
        final int unchanged = unchanged_stories.getCount();
        boolean is_items = false;

        // reset displays
        if (available_stories.getSelected() != -1) {
            is_items = true;
            resetHighlightedItem(0);
        }

        if (unchanged_stories.getSelected() != -1) {
            // An entry in the changed list counts as items remaining only when that list held more
            // than one story.
            if (unchanged > 1) {
                is_items = true;
            }
            resetHighlightedItem(1);
        }

        // When items remain, the fields are refilled for the new selection, except on level 2;
        // otherwise they are cleared.
        if (is_items == true) {
            if (License.getLevel() != 2) {
                setValues(false);
            }
        } else {
            resetTextDisplay();
        }

    }

    /**
     * handle selection of -File
     */
    private final String selectFile(String inputFile) {
        LogWriter.writeMethod("{selectFile}", 0);

        String file = null;

        // A writable path opens the local file chooser; otherwise the file is fetched over HTTP,
        // and on level 1 its name passes through checkFile.
        if (IsWriteable.writeable(inputFile)) {
            file = selectFlatFile(inputFile);

        } else {
            try {
                file = new HttpFiler().getHttpFile(inputFile);

                if (License.getLevel() == 1) {
                    file = current_license.checkFile(file);
                }

            } catch (final Exception e) {

                LogWriter.writeLog("Error in selecting from http menu " + e);
            }
        }

        return file;
    }

    /**
     * allow parse to be rerun if changes made
     */
    private final void allowImmediateReparse() {

        // Configuration changes stay in memory until a reparse; No is the default, which leaves
        // the data as decoded.
        final Object[] options = { "Yes", "No" };
        final int n = JOptionPane.showOptionDialog(main_frame,
                "Do you wish to reprocess the data now?",
                "Reparse now", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options,
                options[1]);

        if (n == JOptionPane.YES_OPTION) {
            reparse();
        }
    }

    /**
     * boolean value to control menu options from user - choice is identified set admin setting and
     * retain this
     *
     * @param is_admin
     */
    private final void set_user_mode(final boolean is_admin) {
        LogWriter.writeMethod("{set_user_mode}", 0);
        // The mode is stored before the menus are rebuilt, since createTop reads admin_mode.
        admin_mode = is_admin;

        try {
            createTop(true);
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus");
        }

    }

    private final void mergeClientStoriesTogether(final Object[] available_stories, final Object[] unchanged_stories) {

        // id stays empty and is passed to every merge call.
        String available_story = "", id = "";
        int primaryId = -1, fieldsFilled = 0;

        // Highest indexes of the two name arrays; -1 means an empty array.
        final int max_file_value = unchanged_stories.length - 1;
        final int max_input_value = available_stories.length - 1;

        int start_loop = 0;

        // The first selected available story becomes the primary story into which the others are
        // merged.
        if (max_input_value >= 0) {
            available_story = (String) available_stories[0];
            primaryId = current_data.returnID(available_story);
        }

        // With no available story, the first changed story becomes primary when max_file_value is
        // above 0, and start_loop then skips it below.
        if ((primaryId == -1) && (max_file_value > 0)) {
            primaryId = current_data.returnID((String) unchanged_stories[0]);
            start_loop = 1;
        }

        if (primaryId != -1) {
            if (max_input_value > 0) {
                // Example: available a, b, c and changed x: b and c are merged into a with an
                // order flag from isOrderCorrect, then x with the flag true.
                for (int i = 0; i < max_input_value; i++) {

                    final String current_story = (String) available_stories[i + 1];
                    final int currentId = current_data.returnID(current_story);

                    final boolean availToOutOfSequence = isOrderCorrect(
                            available_story, current_story, primaryId);

                    merge(use_first_field, primaryId, currentId, id,
                            availToOutOfSequence, true, false, true);
                }
            }

            if (max_file_value >= 0) {
                for (int i = start_loop; i < max_file_value + 1; i++) {
                    final int currentId = current_data
                            .returnID((String) unchanged_stories[i]);

                    merge(use_first_field, primaryId, currentId, id,
                            true, true, false, true);
                }
            }
        } else {
            LogWriter.writeLog("No items selected");
        }
    }

    private final void saveConfiguration() {
        LogWriter.writeMethod("{saveConfiguration}", 0);

        // the options stay unsaved if the configuration file could not be written
        if (rewriteConfigurationFiles()) {
            // The options stay marked unsaved when any file write fails.
            options_altered = false;
            options_unsaved = false;
        }
    }

    private final void maptokens() {
        LogWriter.writeMethod("{maptokens}", 0);

        // Mirrors showtokens with keep_tags false; the reparse button is highlighted and a reparse
        // offered.
        options_altered = true;
        options_unsaved = true;
        setColors();

        current_configuration.setSystemValue("Editing", "keep_tags", "false");
        allowImmediateReparse(); // reprocess on request

    }

    /**
     * save settings in a doc selected by user
     **/
    private final void saveProfile() {
        LogWriter.writeMethod("{saveProfile}", 0);

        // Profiles go to a profiles folder under config_dir, created on first use.
        final File f = new File(config_dir + "profiles");
        if (!f.exists()) {
            f.mkdir();
        }

        final JFileChooser chooser = new JFileChooser(f);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // The dialog's result code is not checked; only the selected file decides whether a
        // profile is written.
        chooser.showSaveDialog(main_frame);

        final File file = chooser.getSelectedFile();

        if (file != null) {
            try {
                String fileName = file.getCanonicalPath();

                // ".xml" is appended when missing, so "draft" becomes "draft.xml".
                if (!fileName.endsWith(".xml")) {
                    fileName = fileName + ".xml";
                }

                // Profiles are written without a backup; a successful write clears the altered and
                // unsaved flags.
                if (rewriteConfigFile(fileName, false)) {
                    options_altered = false;
                    options_unsaved = false;
                }

            } catch (final Exception e) {
                LogWriter.writeLog("Exception " + e + " saving profile");
            }
        }

    }

    private final void decodeData() {
        // processing_data holds off the listeners while the file is processed; running out of
        // memory ends the program with a message.
        processing_data = true;

        try {

            processFile(user_file, true, is_reparse);

        } catch (final OutOfMemoryError error) {
            ExitDecoder
                    .exitWithMessage("Insufficient free memory to process file");
        }

        processing_data = false;
        
        // fields_have_been_rejected is read after processing, and the user is told when oversized
        // data was found.
        if (fields_have_been_rejected) {
            ShowGUIMessage.showGUIMessage(
                    "This data contains fields with data over specified lengths","Oversized data present");
        }

    }

    // ------------------------------------------------------------------------//
    // -------------------- parameter update methods-------------------------------------------//
    // ------------------------------------------------------------------------//

    /**
     * output all stories in current data store to disk
     */
    private final void SubmitAll() {
        LogWriter.writeMethod("{SubmitAll}", 0);

        // The displayed lists are cleared before every story is written; write errors are only
        // logged.
        flushStoryDisplayPanel();
        StatusBar.updateStatus("Writing out all stories to disk",
                1);

        try {
            writeAllStories();
        } catch (final Exception e) {
            LogWriter.writeLog("Error writing stories");
        }

    }

    private final void backupConfigurationFile(final String filePath,
            final boolean isConfigFile) {
        LogWriter.writeMethod("{backupConfigurationFile}", 0);

        // The backup keeps the file's own name with .backupN appended, inside the backup folder
        // under config_dir.
        final String backupFileName = FileInfo
                .extractFileNameWithExtension(filePath);

        // Files that cannot be written, such as HTTP sources, are not backed up.
        if (IsWriteable.writeable(filePath)) {
            LogWriter.writeLog("Attempting to backup configuration file "
                    + backupFileName);
            int backup_number = current_configuration
                    .getIntValue("current_backup");

            // Only the configuration file advances the counter, wrapping to 0 after max_backup;
            // the token file reuses the current number.
            if (isConfigFile) {
                /**
                 * increase backup count if configuration file
                 */
                if (backup_number >= current_configuration
                        .getIntValue("max_backup")) {
                    // Example: with max_backup 5, counter 2 becomes 3 and counter 5 becomes 0.
                    backup_number = 0;
                } else {
                    backup_number++;
                }

                // The new counter is stored in the configuration, which is saved right after, so
                // the next save continues the rotation.
                current_configuration.setSystemValue("General",
                        "current_backup", backup_number + "");
            }

            final File config_file = new File(filePath);

            final File new_config = new File(DecoderPaths.config_dir
                    + "backup/" + backupFileName + ".backup" + backup_number);

            /**
             * remove first if necessary
             */
            if (new_config.exists()) {
                // An old backup with the same number is deleted first, because File.renameTo may
                // fail when the target exists.
                new_config.delete();
            }

            // The original is moved, not copied, so the file is absent until the caller writes it
            // again.
            config_file.renameTo(new_config);
        }
    }

    private final boolean rewriteConfigFile(final String fileName, final boolean makeBackup) {
        LogWriter.writeMethod("{writeVector}", 0);

        // The backup must come before the save, since the save writes the file at the same path.
        if (makeBackup) {
            backupConfigurationFile(fileName, true);
        }

        String configuration;

        try {
            // Returns true only when the XML save finishes without an exception.
            current_configuration.saveConfigAsXML(fileName);
            LogWriter.writeLog(fileName + " saved with updated configuration");
            return true;

        } catch (final Exception e) {
            LogWriter.writeLog("Error writing to config file " + fileName);
            return false;
        }
    }

    /**
     * rewrite configuration files
     */
    private final boolean rewriteConfigurationFiles() {
        LogWriter.writeMethod("{rewriteConfigurationFile}", 0);

        // The backup folder under config_dir is created before any backup is moved into it.
        final File f = new File(DecoderPaths.config_dir + "backup");
        if (!f.exists()) {
            f.mkdir();
        }

        if (debug_level > 1) {
            LogWriter.writeLog("Attempting to rewrite configuration");
        }

        /**
         * recreate files and reset backup counter
         */
        final String configFileName = DecoderPaths.config_dir + config_file;

        /**
         * http no file write
         */
        boolean saved = true;
        // saved starts true, so a file skipped because it cannot be written does not count as a
        // failure.
        if (IsWriteable.writeable(configFileName)) {
            saved = rewriteConfigFile(configFileName, true);
        } else {
            LogWriter.writeLog("Http connection - no config file written");
        }

        /**
         * write to token file as well
         */
        if (IsWriteable.writeable(token_file_name)) {
            backupConfigurationFile(token_file_name, false);
            // The token save result is combined with the configuration result; both must succeed
            // for true.
            saved = current_tokens.saveTokensAsXML(token_file_name) & saved;
        } else {
            LogWriter.writeLog("Http connection - no token file written");
        }
        return saved;
    }

    /**
     * create display elements for items chosen in display file
     */
    @SuppressWarnings("unchecked")
    private final void buildDisplayElements() {
        LogWriter.writeMethod("{buildDisplayElements}", 1);

        int i = 0;
        Element current;
        String fieldName = "", fontName = "", fontSize = "", comment = "";

        final List entries = current_configuration.getSection(20);
        final int length = entries.size();

        // One panel, text area and title label per field of section 20, stored at the field's
        // index.
        for (i = 0; i < length; i++) {

            current = (Element) entries.get(i);

            data_panel[i] = new JPanel();
            data_panel[i].setLayout(new BorderLayout());

            text_holder[i] = new JTextArea();
            text_holder[i].setLineWrap(true);

            data_panel[i].add(new JScrollPane(text_holder[i]), "Center");

            text_holder[i].setFont(new Font("Serif", Font.PLAIN, 12));
            text_holder[i].setForeground(ClientData
                    .getClientColor("text_foreground"));

            fieldName = current.getAttributeValue("Field");

            fontName = current.getAttributeValue("Font_Name");
            fontSize = (current.getAttributeValue("Font_Size"));

            // Always_Show and Editable are parsed as booleans after upper-casing; any value other
            // than "true", in any case, gives false.
            display_mode[i] =
                    Boolean.valueOf(current.getAttributeValue("Always_Show").toUpperCase()).booleanValue();

            final boolean isEditable =
                    Boolean.valueOf(current.getAttributeValue("Editable").toUpperCase()).booleanValue();

            // Read-only fields get the tab_main background to set them apart from editable ones.
            if (!isEditable) {
                text_holder[i].setEditable(false);
                text_holder[i].setBackground(ClientData
                        .getClientColor("tab_main"));
            } else {
                text_holder[i].setEditable(true);
                text_holder[i].setBackground(ClientData
                        .getClientColor("text_background"));
            }

            comment = current.getAttributeValue("Comment");

            Font font;
            try {
                // Example: Font_Name "Courier" with size "10" gives Courier 10; a name of four
                // characters or fewer with size "14" gives Lucida 14; a size that is not a number
                // keeps Serif 12.
                if (fontName.length() > 4) {
                    font = new Font(fontName, Font.PLAIN,
                            Integer.parseInt(fontSize));

                    text_holder[i].setFont(font);

                } else if (fontSize.length() > 0) {
                    font = new Font("Lucida", Font.PLAIN,
                            Integer.parseInt(fontSize));

                    text_holder[i].setFont(font);
                }
            } catch (final Exception e) {
                LogWriter.writeLog("No user font settings - defaults used");
            }

            text_holder[i].setForeground(ClientData
                    .getClientColor("text_foreground"));

            // The focus listener writes edits back into the story data for field i.
            text_holder[i].addFocusListener(new handle_focus(this, i));

            /*
             * set tool tip so the user can see the field comment
             */
            text_holder[i].setToolTipText(comment);
            text_holder[i].setWrapStyleWord(true);

            final JLabel text_title = new JLabel(fieldName);
            data_panel[i].add(text_title, "North");
            text_title.setToolTipText("Click to toggle screen display");
            // Clicking the title toggles between this field alone and the normal layout.
            text_title.addMouseListener(new toggle_display_listener(this, i));

        }

    }

    /**
     * code to set up menus
     *
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private final void createTop(final boolean remove) throws IOException {
        // Menus and icon buttons are built from lines of the form Menu=item Key **tip, where the
        // key letter and the tip are optional.
        LogWriter.writeMethod("{createTop}", 1);

        /**
         * menu entries come from menu.cfg or, for personal licences, from the
         * default list
         */

        final String show_first = "helpexitopen";
        // Both bars are emptied so a rebuild does not duplicate entries.
        menu_bar.removeAll();
        icon_bar.removeAll();

        BufferedReader menu = null;

        // Level 2 reads the built-in default_menu_list instead of menu.cfg.
        if (License.getLevel() != 2) {
            menu = getInputStream(DecoderPaths.config_dir + "menu.cfg", true);
        }

        int no_of_menus = 0, hashVal = 0, item_count = 0, button_count = 0, menu_count = 0, shortcut = 0;
        final Hashtable<String, String> menu_ids = new Hashtable<String, String>();
        String word_one = "";
        String word_two = "", junk = "", values = "";
        final displayMenuOption mo = new displayMenuOption();

        final Color menu_background = ClientData
                .getClientColor("client_background");
        final Color admin_background = ClientData
                .getClientColor("admin_background");

        char mnemonic = 'a';

        boolean not_finished = true;
        String read_values = "";

        int default_count = 0;
        // Reading ends at the first line whose text, without its comment, contains no '='; for the
        // default list that is its final "null" entry.
        while (not_finished) {

            boolean admin_only = false;

            // each line starts from the top level menu bar
            hashVal = 0;

            // hashVal 0 means the next new menu goes on the menu bar.
            if (License.getLevel() == 2) {
                read_values = default_menu_list[default_count];
                default_count++;
            } else {
                read_values = menu.readLine();
            }

            /**
             * extract hoover over tip
             */
            final String tip = GetComment.get(read_values);
            // The tip is taken from the raw line before the comment is stripped from the values.
            values = Strip.stripComment(read_values);

            /**
             * test if only admin menu and ignore if client user
             */
            if ((values != null) && (values.indexOf("=") != -1)) {

                // Admin_ lines are built only in admin mode; the six-character prefix is cut off
                // first.
                admin_only = values.startsWith("Admin_");

                if ((admin_mode == true) | (admin_only == false)) {
                    // strip Admin_ from start to restore text
                    if (admin_only) {
                        values = values.substring(6);
                    }

                    // The line is split at '=': the first word names a menu, the last word the
                    // item.
                    final StringTokenizer token = new StringTokenizer(values.trim(),
                            "=");

                    word_one = token.nextToken();
                    word_two = token.nextToken();

                    // create menus and save then retrieve menu if possible and
                    // create menu item
                    while (true) {
                        if (word_one.length() > 0) {
                            // Example: "File=open O" gives word_one "File" and word_two "open O";
                            // the space at index 4 makes 'O' the key letter and "open" the item
                            // text.
                            shortcut = word_two.indexOf(" ");

                            if (shortcut != -1) {
                                mnemonic = word_two.charAt(shortcut + 1);
                                word_two = word_two.substring(0, shortcut).trim();
                            }
                            junk = null;
                            junk = menu_ids.get(word_one);

                            if (junk == null) {

                                // An unseen menu name gets the next slot, a mnemonic of its first
                                // letter in lower case, and an entry in menu_ids.
                                main_menu[menu_count] = new JMenu();
                                main_menu[menu_count].setText(word_one);
                                main_menu[menu_count].setBackground(menu_background);
                                final char s = word_one.toLowerCase().charAt(0);

                                main_menu[menu_count].setMnemonic(s);
                                menu_ids.put(word_one, menu_count + "");
                                // add menu to menu bar or submenu
                                if (hashVal == 0) {

                                    menu_bar.add(main_menu[menu_count]);
                                } else {
                                    main_menu[hashVal].add(main_menu[menu_count]);
                                }

                                menu_count++;
                            }

                            item_count++;
                        }

                        // hashVal becomes the slot of the menu named by word_one, which receives
                        // the item or next menu.
                        hashVal = Integer.parseInt(menu_ids.get(word_one));

                        if (token.hasMoreTokens()) {
                            word_one = word_two;
                            word_two = token.nextToken();
                        } else {
                            break;
                        }
                    }

                    // ensure menu contains something
                    if (word_two.length() > 0) {
                        // check if a '-' is present in word_two and add
                        // separator no comment
                        if (word_two.indexOf("-") != -1) {
                            // An item word containing '-' adds a separator instead of an item.
                            main_menu[hashVal].addSeparator();

                            // only add recognised menu items
                        } else if (menu_values_allowed.indexOf(word_two) != -1) {
                            /*
                             * replace values of word_two for admin_mode or
                             * display toolbars
                             */
                            if (((word_two.indexOf("admin") != -1)) & (admin_mode == true)) {
                                // In admin mode the admin entry is shown as "user"; executeCommand
                                // maps that back to leaving admin mode.
                                word_two = "user";
                            }

                            // With toolbars hidden, hide_toolbars is shown as show_toolbars.
                            if (((word_two.indexOf("hide_toolbars") != -1) & (display_toolbars == false))) {
                                word_two = "show_toolbars";
                            }

                            final StorypadMenuItem new_item = new StorypadMenuItem();

                            new_item.setText(word_two);
                            main_menu[hashVal].add(new_item);
                            // The item reports to actionPerformed; its action command holds the
                            // tip so displayMenuOption can show it while the item is armed.
                            new_item.addActionListener(this);
                            new_item.addChangeListener(mo);
                            new_item.setActionCommand(tip);
                            new_item.setBackground(menu_background);

                            // On a first build, items whose text is not found inside
                            // "helpexitopen" take the menu_foreground colour; rebuilds keep the
                            // default colour.
                            if ((remove == false) & (show_first.indexOf(word_two) == -1)) {
                                new_item.setForeground(ClientData
                                        .getClientColor("menu_foreground"));
                            }

                            // Admin items and their menu take the admin background, which
                            // setColors keeps through isAdminMenu.
                            if (admin_only) {
                                new_item.setAsAdminMenu();
                                new_item.setBackground(admin_background);
                                main_menu[hashVal].setBackground(admin_background);
                            }

                            /*
                             * add icon button if not admin only or if in admin mode
                             */
                            if (!admin_only | (admin_mode)) {
                                // An icon button is added only when com/res/icons/<word>.gif
                                // exists on the class path; its name is the command word.
                                final URL imgURL = ClassLoader.getSystemResource("com/res/icons/"
                                        + word_two + ".gif");

                                if (imgURL != null) {
                                    final StorypadButton menu_button = new StorypadButton();
                                    menu_button.setIcon(new ImageIcon(imgURL));
                                    menu_button.setName(word_two);
                                    menu_button.setToolTipText(tip);

                                    icon_bar.add(menu_button);
                                    menu_button.addActionListener(this);

                                    button_count++;
                                }
                            }

                            // shortcut holds the position of the space in the item text, so a
                            // value above 0 means a key letter was given and Ctrl plus that letter
                            // becomes the accelerator.
                            if (shortcut > 0) {
                                new_item.setAccelerator(KeyStroke
                                        .getKeyStroke(mnemonic, KeyEvent.CTRL_MASK));
                            }
                        }
                    }

                }

            } else {
                not_finished = false;

            }
        }

        // Only the menu.cfg reader exists to be closed, so level 2 skips this.
        if (License.getLevel() != 2) {
            menu.close();
        }

        // Glue after the buttons pushes them to the left of the icon bar.
        icon_bar.add(Box.createHorizontalGlue());
    }

    /**
     * create new GUI list display for user configuration
     */
    private final void createConfigMenu(final Object[] config) {
        LogWriter.writeMethod("{createConfigMenu}", 0);

        boolean isTagMap = false;

        // The config entry holds the title at 0, the headings or null at 1, the section name at 2
        // and the search value at 4.
        final String displayTitle = (String) config[0];
        final String[] heading = (String[]) config[1];
        section = (String) config[2];
        final String search = (String) config[4];

        // Decides both which default headers are used and how applyChanges updates the section.
        final boolean isSystemList = ConfigurationData.isDefaultUserSection(section);

        List currentSectionList;

        // Section names containing Tag_map edit the token list instead of a configuration section.
        if (section.indexOf("Tag_map") == -1) {
            currentSectionList = current_configuration.getSection(section);
        } else {
            currentSectionList = current_tokens.getTokenList();
            isTagMap = true;
        }

        String[] headers;

        // Without explicit headings, a section that is not a default user section gets the system
        // headers, otherwise the user headers.
        if (heading == null) {
            if (!isSystemList) {
                headers = ConfigurationData.default_system_headers;
            } else {
                headers = ConfigurationData.default_user_headers;
            }
        } else {
            headers = heading;
        }

        /**
         * wrap this up and create object
         */
        final ConfigDialog multi_choice = new ConfigDialog(DecoderPaths.temp_dir, MySQL_output,
                Postgre_output);

        // The dialog receives the field list, the current story's id and data, and the section to
        // edit.
        multi_choice.init(current_configuration.getFields(), search,
                current_data, translateID(""), section, headers,
                current_configuration);
        multi_choice.initDisplay(License.getLevel(), shortcuts,
                displayTitle, currentSectionList);

        multi_choice.showDialog();

        // Results are read after showDialog returns and before cleanupDialog.
        final List list = multi_choice.returnValues();
        final HashMap new_shortcuts = multi_choice.returnShortcuts();

        multi_choice.cleanupDialog();

        /*
         * import any new shortcuts
         */
        final Object[] keys = new_shortcuts.keySet().toArray();

        // Shortcuts from the dialog are copied into the map even when list is null, but saved to
        // ClientData only when it is not.
        for (final Object key : keys) {
            shortcuts.put(key, new_shortcuts.get(key));
        }

        setColors(); // reset colours in case changed on exit

        // A null list leaves the configuration untouched; otherwise changes are applied and saved
        // and options marked altered, which highlights reparse.
        if (list != null) {

            ClientData.saveShortcuts(shortcuts);

            applyChanges(isSystemList, section, list, isTagMap);

            options_altered = true;
            options_unsaved = true;
            setColors();
        }

        main_frame.validate();
    }

    /**
     * adjust pane size for appropriate screens
     *
     * @param show_all
     *            show every field regardless of content
     * @param linked_story
     *            use the selected jump story
     */
    @SuppressWarnings("unchecked")
    private final void setPanesizes(final boolean show_all, final boolean linked_story) {

        LogWriter.writeMethod("{setPanesizes}", 1);

        String stories = "";
        final List map = current_configuration.getSection(20);

        // For a linked story, values come from the selected jump story.
        if (linked_story) {
            stories = (String) jump_stories.getSelectedStory();
        }

        final int field_count = map.size();
        final Color client_background = ClientData
                .getClientColor("client_background");

        // The story number is refreshed from the selection, since field lengths are read for it.
        story_number = translateID(""); // update story position

        final int[] sizes = new int[field_count];
        final int[] text_len = new int[field_count];

        int length = 1, weight = 0, space = 1, size = 1, total = 0;

        String blank = "", field_name = "";

        boolean empty_stories;

        // With no story selected and no linked story the fields are cleared through
        // resetTextDisplay.
        empty_stories = ((story_number == -1) & !linked_story);

        if (empty_stories == false) {
            text_data.removeAll(); // build up new grid
            text_data.setBackground(client_background);

            // weights accumulate across the fields
            weight = space;

            // Weights start at 1 and accumulate across the fields, so a later field never gets
            // less room than an earlier one.
            for (int i = 0; i < field_count; i++) { // work out size of fields
                final Element current = (Element) map.get(i);
                field_name = current.getAttributeValue("Field");

                // work out field type and adjust length/weight accordingly
                final int field_type = getFieldType(field_name);

                // With show_all, lengths are not measured, text_len stays 0, and every panel is
                // placed because show_all is true.
                if (!show_all) {
                    if (field_type == TEXT) {
                        if (!linked_story) {
                            blank = current_data.getField(field_name,
                                    story_number);
                        } else {
                            blank = current_linked_items.getField(field_name,
                                    stories);
                        }

                        // Spaces are stripped before measuring, so a field holding only spaces
                        // counts as empty.
                        blank = Strip.stripSpaces(blank).trim();
                        length = blank.length();

                        text_len[i] = length;// keep for later when display won't
                        // render fields that would be
                        // empty
                    } else if (field_type == IMAGE) {

                        // An image field counts as length 20 when a stored image exists, otherwise
                        // 0.
                        if (current_data.hasImage(field_name, story_number)) {
                            text_len[i] = 20;
                        } else {
                            text_len[i] = 0;
                        }

                    } else {
                        text_len[i] = 20;
                    }
                }

                // Example: from weight 1, a 120-character field adds 1 then 2, giving 4 and size
                // 400; the next field of 30 characters keeps 4. Over 150 characters adds 5 in
                // total.
                if (length > 50) {
                    weight++;
                }

                if (length > 100) {
                    weight = weight + 2;
                }

                if (length > 150) {
                    weight = weight + 2;
                }

                sizes[i] = weight;
                total = total + weight;
            }

            for (int i = 0; i < field_count; i++) {
                weight = sizes[i];

                // The grid size given to GridBagHelper is 100 times the accumulated weight.
                size = 100 * weight;

                // A panel is placed when its text is non-empty, when show_all is set, or when
                // Always_Show is on for that field.
                if ((text_len[i] > 0) | show_all | display_mode[i]) {
                    text_data.add(data_panel[i],
                            GridBagHelper.getGridBag(size, i));
                    data_panel[i].setBackground(client_background);
                }
            }
        } else {
            resetTextDisplay();

        }

        main_frame.validate();
    }

    /**
     * boolean value to hide and display toolbars
     *
     * @param show_toolbar
     */
    private final void show_toolbars(final boolean show_toolbar) {
        LogWriter.writeMethod("{show_toolbars}", 0);

        // Stored first, since createTop relabels the toolbar entry from display_toolbars.
        display_toolbars = show_toolbar;

        try {
            createTop(true);

            // The bars are hidden or shown only after the menus are rebuilt; if rebuilding fails,
            // their visibility is not changed.
            icon_bar.setVisible(show_toolbar);
            filter_bar.setVisible(show_toolbar);
            pdf_bar_scroll.setVisible(show_toolbar);

        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus");
        }

        main_frame.validate();
    }

    /**
     * check if field is linked to another field full value before preview is image if no image
     * present then return blank
     *
     * @param currentField
     *            field name
     * @param story_number
     *            current story
     */
    private final JPanel getImageFieldDisplay(final String currentField, final int story_number) {

        // The picture's stored name is held in a companion field: for field PHOTO it is read from
        // IMAGE_PHOTO.
        final String link_field = "IMAGE_" + currentField;

        final String image = current_data.getField(link_field, story_number);

        final JPanel image_panel = new JPanel();
        image_panel.setLayout(new BorderLayout());

        // An empty stored name gives an empty panel.
        if (image.length() > 0) {

            BufferedImage displayImage;

            displayImage = ObjectStore.loadStoredImage(image);

            final IconiseImage icon_image = new IconiseImage(displayImage);

            // The label is added only when the stored image loaded; otherwise the panel stays
            // empty.
            if (displayImage != null) {
                final JLabel label = new JLabel(icon_image);
                image_panel.add(label, "Center");
            }
        }

        return image_panel;

    }

    /**
     * return selected story even if is in other list
     *
     * @return
     */
    private final String getSelectedStory() {

        String story;

        // The first selection found wins, in order available, changed, then jump when linked items
        // are on.
        story = (String) available_stories.getSelectedStory();
        if (story == null) {
            story = (String) unchanged_stories.getSelectedStory();
        }

        if ((story == null) && (use_link)) {
            story = (String) jump_stories.getSelectedStory();
        }

        return story;
    }

    /**
     * allow user to select file from flatfile
     *
     * @return
     */
    private final String selectFlatFile(final String default_dir) {
        LogWriter.writeMethod("{selectFlatFile}", 0);

        File file = null;
        int returnVal;

        // The chooser opens in default_dir and allows only files.
        final JFileChooser chooser = new JFileChooser(default_dir);

        /**
         * allow file selection only
         */
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        /*
         * restrict file selection depending on License
         */
        if (License.getLevel() == 2) { // define valid
            // extensions and
            // show file list
            // matching these
            final String[] exts = { "pdf" };

            // Level 2 offers a PDF-only file filter.
            final FileFilterer fileFilter = new FileFilterer(exts, "Pdf (*.pdf)");
            chooser.addChoosableFileFilter(fileFilter);

        }

        String new_file = null;

        // The dialog is shown again until it is cancelled or the chosen path is an existing
        // regular file; typing a folder name brings the chooser back.
        while (true) {
            returnVal = chooser.showOpenDialog(main_frame);

            file = chooser.getSelectedFile();

            if ((file != null) && (returnVal == JFileChooser.APPROVE_OPTION)) {

                try {
                    new_file = file.getCanonicalPath();
                    current_input_directory = (chooser.getCurrentDirectory())
                            .getCanonicalPath();
                } catch (final Exception e) {
                    LogWriter.writeLog("Excpetion " + e + " getting paths");
                }

                // The names in the chosen directory are stored in user_files, which open later
                // checks for a previous selection.
                user_files = (new File(current_input_directory)).list();

            } else if (returnVal == JFileChooser.CANCEL_OPTION) {
                JOptionPane.showMessageDialog(main_frame, "Nothing selected");
                file = null;
            } else if (returnVal == JFileChooser.ERROR_OPTION) {
                JOptionPane.showMessageDialog(main_frame, "Error!");
            }
            if ((file == null) || file.isFile()) {
                break;
            }
            chooser.grabFocus();
        }

        // On level 1 the result passes through checkFile, including a null after cancelling.
        if (License.getLevel() == 1) {
            new_file = current_license.checkFile(new_file);
        }

        return new_file;
    }

    /**
     * place message on main page rather than default tabs
     */
    private final void setPdfCover() {

        // The text tab is switched to a BorderLayout so the cover fills it.
        text_data.setLayout(new BorderLayout());

        try {
            final JEditorPane editor = new JEditorPane();
            editor.setContentType("text/html");
            // The cover is an HTML page from the class path; if it cannot be read, a logo title is
            // shown instead.
            editor.read(ClassLoader.getSystemResourceAsStream("com/res/help/shortcuts.htm"), null);

            editor.setEditable(false);
            editor.setAutoscrolls(true);

            final JScrollPane sp = new JScrollPane();
            sp.getViewport().add(editor);
            text_data.add(sp, "Center");
        } catch (final Exception e) {
            final ImageIcon storypad_logo = new ImageIcon(ClassLoader.getSystemResource("com/res/javahelp/logo.gif"));

            final JLabel text_title = new JLabel(" Pdf Extraction software",
                    storypad_logo, SwingConstants.CENTER);
            text_title.setFont(new Font("Lucida", Font.BOLD, 18));
            text_title.setForeground(Color.blue);

            text_data.add(text_title, "North");
        }

    }

    /**
     * reload configuration from hard disk, overwriting any changes in memory
     *
     * @throws IOException
     */
    private final void reloadConfiguration() throws IOException {
        LogWriter.writeMethod("{reloadConfiguration}", 0);

        try {
            // Example: a PDF gives config_dir/pdf.xml; a failure is logged and the tokens are
            // still reloaded.
            final String extension = FileInfo.getExtension(user_file, command_line_values)
                    + ".xml";

            readConfigurationFile(getInputStream(DecoderPaths.config_dir
                    + extension, true), user_file, command_line_values,
                    DecoderIO.use_default);

        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " regenerating config");
        }

        // The token file named in the configuration replaces the tokens held in memory.
        BufferedReader tokens = getInputStream(DecoderPaths.config_dir
                + current_configuration.getSystemValue("token_file"), false);

        current_tokens.loadTokens(tokens, false, token_deliminators);

        resetTextDisplay(); // refresh display
    }

    /*
     * -------------------------surfaces
     * events-------------------------------------------------
     */

    /**
     * focus listener which writes edited field text back into the story data
     */
    private static class handle_focus extends FocusAdapter {

        private boolean data_may_be_changed, focus_gained;

        private int pane_id;

        private final ClientStandard client;

        @Override
        public void focusLost(final FocusEvent E) {

            // Acts only on a permanent focus loss, with a story selected and no processing under
            // way; processing_data is set for the duration so nested events do nothing.
            if ((!E.isTemporary()) & (client.story_number != -1) &
                    (processing_data == false)) {// check
                // gained/lost events

                processing_data = true;

                // The event's string form includes its source component, which the "Text" test
                // below uses to keep only text components.
                final String name = E + "";
                String string = "", current_field_name = "";
                boolean listener_problems = false;

                // Every character of forbidden_chars is forbidden in edited text.
                final String non_keep_tags_list = client.current_configuration
                        .getSystemValue("forbidden_chars");

                // pane_id is the field's index in section 20, the same index as its text area and
                // panel.
                final int pane_count = pane_id;

                final Element current_field = (Element) client.current_configuration
                        .getSection(20).get(pane_count);
                // Edits are taken only when keep_tags is false, the field is neither RAWDATA nor
                // OBJECT_FONTS (matched as whole names between '#'), and the event came from a
                // text component.
                current_field_name = current_field
                        .getAttributeValue("Field");

                /**
                 * test for non_keep_tags not set and not valid as no sensible
                 * check
                 */
                if ((client.current_configuration
                        .getBooleanValue("keep_tags") == false)
                        & // not valid entry
                        ("#RAWDATA#OBJECT_FONTS#".indexOf("#"
                                + current_field_name + "#") == -1) &
                        (name.indexOf("Text") != -1)) {// only trap
                    // focuslost
                    // events

                    string = text_holder[pane_count].getText();

                    // Escapes inserted for display are turned back into characters and outer
                    // spaces trimmed before checking.
                    string = ToUnicode.remapUnicodeEscapes(string).trim();

                    final int char_length = non_keep_tags_list.length();

                    // Example: with forbidden characters "<>" the text "a<b" is flagged; Yes, the
                    // default, reverts to the stored value, while No keeps the edit.
                    if (char_length > 0) {
                        for (int ii = 0; ii < char_length; ii++) {
                            if (string.indexOf(non_keep_tags_list.charAt(ii)) != -1) {
                                listener_problems = true;
                            }
                        }

                        if (listener_problems == true) {
                            final Object[] options = { "Yes", "No" };
                            final int n = JOptionPane.showOptionDialog(null,
                                    "This data contains characters defined as forbidden characters in Client parameters.\nDo you wish to revert to previous version?\n\n WARNING: Selecting NO may impact on your system",
                                    "Forbidden Characters",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE, null, options,
                                    options[0]);

                            if (n == JOptionPane.NO_OPTION) {
                                listener_problems = false;
                            }
                        }
                    }

                    /*
                     * if check passes then update data
                     */
                    if (listener_problems == false) {

                        /**
                         * update configuration with field referenced
                         */
                        client.current_configuration.addField(current_field_name);

                        // The value is stored, then the story validated and its field sizes
                        // checked, in that order.
                        client.current_data.setTextFieldValue(current_field_name,
                                client.story_number, string);

                        client.validateStory(client.story_number);

                        client.testFieldForOverSize(true, "Current story",
                                client.story_number, true, true);

                    } else {
                        // Reverting restores the text area from the stored value of the field.
                        text_holder[pane_count].setText(client.current_data
                                .getField(current_field_name, client.story_number));

                        listener_problems = false;
                    }
                }

                // Cleared on this path only; events ignored above never set it.
                processing_data = false;
            }
        }

        /**
         * set up listener for the given field pane
         */
        public handle_focus(final ClientStandard client, final int pane_id) {
            this.client = client;
            data_may_be_changed = false;
            focus_gained = false;
            this.pane_id = pane_id;

        }
    }

    private class Shortcut_Check_Listener implements ChangeListener {

        private JCheckBox boolean_shortcut;

        private boolean current_state;

        private String command = "";

        private String section = "";

        @Override
        public void stateChanged(final ChangeEvent e) {

            final boolean is_selected = boolean_shortcut.isSelected();

            // ChangeListener also fires on rollover and press, so current_state lets only a real
            // change of selection write "true" or "false" into the key's section and mark options
            // altered and unsaved.
            if (current_state != is_selected) {
                if (is_selected) {
                    current_configuration.setSystemValue(section, command, "true");
                    current_state = true;
                } else {
                    current_configuration.setSystemValue(section, command, "false");
                    current_state = false;
                }

                options_altered = true;
                options_unsaved = true;
                setColors();
            }

        }

        public Shortcut_Check_Listener(final String section, final String command, final JCheckBox bb, final boolean val) {
            this.command = command;
            this.section = section;
            boolean_shortcut = bb;
            current_state = val;

        }
    }

    private static class toggle_display_listener extends MouseAdapter {
        /**
         * True while this field is shown alone.
         */
        private boolean flag;

        private int choosen_list = 0;

        private final ClientStandard client;

        @Override
        public void mouseClicked(final MouseEvent MOUSE_CLICK) {

            // Acts only when a story is selected and no processing is under way.
            if ((client.translateID("") != -1) &
                    (processing_data == false)) {
                if (flag == false) {
                    // The first click shows only this field's panel; the next click restores the
                    // normal layout through setPanesizes, except on level 2.
                    client.text_data.removeAll();
                    client.text_data.add(data_panel[choosen_list],
                            GridBagHelper.getGridBag(1, 0));
                    flag = true;

                } else {
                    flag = false;

                    if (License.getLevel() != 2) {
                        client.setPanesizes(false, false);
                    }
                }

                client.text_data.validate();
            }
        }

        /**
         * set up listener toggling display of the given field pane
         */
        public toggle_display_listener(final ClientStandard client, final int choosen_list) {
            this.client = client;
            flag = false;
            this.choosen_list = choosen_list;
        }
    }

    /**
     * set flag to allow single ItemStateChanged event, reset display, check all lists for values and
     * loop until we have found all values which pass conditions
     *
     *
     */
    private class Check_Listener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent I) {

            // Rebuilds both lists from the story data keeping only stories that pass the ticked
            // filters; nothing happens while processing.
            if (!processing_data) {

                flushStoryDisplayPanel();

                resetTextDisplay();

                final int stories_count = current_data.getStoryCount();
                String story_name = "";

                for (int i = 0; i < stories_count; i++) {

                    story_name = current_data.getField("STORYNAME", i);

                    if (story_name.length() > 0) {
                        if (display_item(story_name)) {
                            // Changed stories go to unchanged_stories and the rest to
                            // available_stories, as in alignDisplay.
                            if (current_data.isStoryChanged(i)) {
                                unchanged_stories.addStory(story_name);
                            } else {
                                available_stories.addStory(story_name);
                            }
                        }
                    }
                }
                updateStoriesNumber(false);
            }
        }

        /**
         * boolean method to see if item should be displayed item by item check
         *
         * @param stories_list
         *            list value of name of story
         * @return boolean value to indicate display or not
         */
        private boolean display_item(final String stories_list) {
            int story_id;

            boolean display_this_item = false, no_filters_set = true;

            final Component[] filters = filter_bar.getComponents();
            StorypadCheckBox check_button;

            String field, value, operand;

            final int filtersCount = filters.length;

            // Every ticked filter must pass; the first one that fails ends the loop. Example: with
            // TYPE = TEXT and HEAD contains "news" ticked, a TEXT story whose HEAD lacks "news" is
            // hidden.
            for (int i = 0; i < filtersCount; i++) {

                if (filters[i] instanceof StorypadCheckBox) {

                    check_button = (StorypadCheckBox) filters[i];

                    if (check_button.isSelected()) {
                        no_filters_set = false;

                        display_this_item = false;
                        operand = check_button.getOperand();
                        // The story's id is looked up by its name for each ticked filter.
                        story_id = translateID(stories_list);

                        if (display_this_item) {
                            i = filtersCount;
                        } else {

                            field = current_data.getField(
                                    check_button.getField(), story_id);
                            value = check_button.getValue();

                            // Operands are "=", "!=" or "not", "not contains" or "!contains", and
                            // "contains"; any other operand fails the filter.
                            if ((operand.equals("=")) & (field.equals(check_button
                                    .getValue()))) {
                                display_this_item = true;

                            } else if ((operand.equals("!=") | operand.equals("not")) & (!field.equals(value))) {

                                display_this_item = true;
                            } else if ((operand.equals("not contains") | operand
                                    .equals("!contains")) &
                                    (field.indexOf(value) == -1)) {
                                display_this_item = true;

                            } else if (operand.equals("contains") &
                                    (field.indexOf(value) != -1)) {
                                display_this_item = true;

                            }

                            if (display_this_item == false) {
                                i = filtersCount;
                            }
                        }
                    }
                }
            }

            // With no ticked filter every story is shown.
            if (no_filters_set == true) {
                display_this_item = true;
            }

            return display_this_item;
        }
    }

    private static class Shortcut_Updated_Listener extends FocusAdapter {

        private String command, section;
        private JTextField text_field;
        private final ClientStandard client;

        /**
         * set up listener storing the text field value on focus loss
         */
        public Shortcut_Updated_Listener(final ClientStandard client, final String list_name, final JTextField textBox, final String the_command) {
            this.client = client;
            text_field = textBox;
            command = the_command;
            section = list_name;
        }

        @Override
        public void focusLost(final FocusEvent e) {

            // Only a permanent focus loss stores the text, into the section set_shortcut_bar found
            // for the key.
            if (!e.isTemporary()) {
                final String values = text_field.getText();

                client.current_configuration.setSystemValue(section, command, values);
            }
        }
    }

    private class displayMenuOption implements ChangeListener {

        @Override
        public void stateChanged(final ChangeEvent e) {
            final JMenuItem selected_item = (JMenuItem) e.getSource();

            // The item's action command holds its tip, shown in the status bar while the item is
            // armed and cleared otherwise.
            if (selected_item.isArmed()) {
                StatusBar.updateStatus(selected_item.getActionCommand(),
                        4);
            } else {
                StatusBar.updateStatus("", 4);
            }

        }

    }
}
