/*
 * Builds the modal Swing dialogs used to edit configuration tables, ask yes/no or okay questions,
 * and view or save extracted field text and images. For the options editor, init must run first:
 * it stores the section, headings, sizes and data and wires every button listener. initDisplay
 * then builds the PopulatedTable, the toolbar and the dialog, and showDialog blocks until apply or
 * cancel disposes it; returnValues and cleanupDialog then report the result. Clicking a table cell
 * calls displayFurtherInfoPanel, which parses that column's heading to choose a help panel.
 * showGraphicArea and showField build viewer dialogs whose Save button runs saveItem, which picks
 * a format from the file chooser and passes the work to saveImage or saveText. Each builder
 * replaces the shared dialog field, reuses the buttons toolbar, and shares the static
 * returned_data and headings with every other instance.
 */
package com.fenrevia.storypad.gui;

import com.fenrevia.grouping.PdfAlgorithm;
import com.fenrevia.storypad.ClientData;
import com.fenrevia.storypad.ClientStandard;
import com.fenrevia.storypad.DecoderPaths;
import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.utils.DoctorContent;
import com.fenrevia.utils.SQL;
import com.fenrevia.utils.functions.OneItemSort;
import com.fenrevia.utils.gui.IconiseImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jpedal.fonts.Fonts;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ObjectStore;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.TimeNow;

/**
 * Class which manages Options tabs
 */
public class ConfigDialog{

    /**
     * Loaded by showField from ObjectStore, clipped under the image name and raw under "R" plus
     * that name; saveImage falls back to them by tab title when it is given no image.
     */
    public BufferedImage raw_image, clipped_image;

    /**
     * Applied by setButtonValue to each button it configures, so all dialog buttons share one
     * look.
     */
    final private Font button_font = new Font("SansSerif",Font.PLAIN,14);

    /**
     * table_contents becomes the content of the options dialog in initDisplay; source_panel is
     * emptied and refilled by the help methods for each clicked cell and is shown only while
     * addFurtherHelp has placed it in bottom_panel.
     */
    protected JPanel table_contents = new JPanel(),source_panel = new JPanel();
    /**
     * Created only in initDisplay, yet the listeners wired in init dereference it, so initDisplay
     * must run before the user can click any of those buttons.
     */
    protected PopulatedTable display_table;
    
    /**
     * Supplies dialog_width and dialog_height when init runs.
     */
    ConfigurationData current_configuration;
    
    //current data set
    Content current_data;
    /**
     * Index of the story whose raw data setDataPanel shows; -1 means no story is selected, which
     * swaps the data view for a blue hint and hides the "Use highlighted text" button.
     */
    int selected_story;

    /**
     * Created by showField; saveItem reads format_pane (tags hidden) when the Text tab is selected
     * and raw_pane (tags shown) otherwise.
     */
    private JTextPane format_pane,raw_pane;

    //toolbase components
    private JToolBar buttons = new JToolBar(),filter_panel =  new JToolBar(SwingConstants.HORIZONTAL);

    /**
     * Labels, tooltips and mouse listeners for these buttons are set in init, so a dialog built
     * without init shows them blank and inert.
     */
    private JButton apply = new JButton();
    private JButton cancel = new JButton();
    private JButton remove = new JButton();
    private JButton duplicate = new JButton();
    private JButton insert = new JButton();
    private JButton use_selected_button = new JButton();
    /**
     * showGraphicArea replaces this pane while showField adds tabs to whatever it already holds;
     * saveItem and saveImage choose what to save by the title of the selected tab.
     */
    private JTabbedPane panes = new JTabbedPane();
    /**
     * Read-only view of a story's raw field data filled by setDataPanel; its selected text is what
     * use_selected_button copies into the table.
     */
    private JEditorPane source_field = new JEditorPane();
    /**
     * Help text area reused by every help panel; it is made read-only, word-wrapped and blue in
     * init.
     */
    private JTextArea help_information = new JTextArea();
    private JScrollPane source_field_scroll = new JScrollPane();
    private JCheckBox filter = new JCheckBox(),further_help = new JCheckBox();
    /**
     * fields supplies the keys listed as possible values by setSourcePanel; common_descriptions
     * maps the token that follows "%%" in a heading to the help text replaceTokens substitutes.
     */
    private HashMap fields,common_descriptions = new HashMap();
    /**
     * temp_dir prefixes the temporary PNG path in saveImage's database branch and is empty when
     * the no-argument constructor is used; descriptor is the general help shown when no described
     * column is clicked.
     */
    private String descriptor,section,temp_dir="";
    /**
     * The 380 by 200 defaults are overwritten by init from the configuration; initDisplay then
     * uses the values both for the initial size and as the minimum its resize listener enforces.
     */
    private int max_rows = 0, dialog_width=380,dialog_height = 200;
    /**
     * is_yes_flag is cleared by createDialog and set by the yes listener; is_user_section gates
     * the filter box and editing buttons; may_be_changed is set by apply and returned by
     * cleanupDialog, and nothing here clears it again.
     */
    private boolean is_yes_flag,is_user_section=false,may_be_changed = false;
    /**
     * Database targets saveItem selects when the user picks the MySQL or PostgreSQL filter; the
     * first two constructors leave both null.
     */
    private SQL MySQL_output,Postgre_output;

    /**
     * Created in initDisplay and given Main, Color and Pdf Color tabs only for client_parameters
     * sections; updateUI dereferences it, so it needs initDisplay to have run.
     */
    private JTabbedPane client_values;
    /**
     * Bold label whose text getTooltipLabel sets from a column heading.
     */
    private JLabel tooltip_label = new JLabel();
    /**
     * Holds the toolbar at NORTH and, while further help is on, source_panel at CENTER.
     */
    private JPanel bottom_panel = new JPanel();

    /**
     * okay is offered by createDialog when yes_no is false; yes and no when it is true.
     */
    private JButton okay = new JButton();
    private JButton no = new JButton();
    private JButton yes = new JButton();
    /**
     * Static, so it is shared by every instance: apply stores the table values here and
     * initDisplay clears it to null, so returnValues reports the last apply made by any dialog
     * since the last initDisplay.
     */
    private static List returned_data;

    //define column header names
    private static String[] headings;

    /**
     * Replaced by each builder method, so showDialog and cleanupDialog act on whichever dialog was
     * built last.
     */
    private JDialog dialog;

    //set buttons behaviour for all buttons
    private Border button_border_unpressed = new BevelBorder(BevelBorder.RAISED,Color.lightGray,Color.black);
    /**
     * Listeners set the pressed border and restore the raised one within the same click handler.
     */
    private Border button_border_pressed = new BevelBorder(BevelBorder.LOWERED,Color.lightGray,Color.black);

    /**
     * id becomes temp_dir, the prefix for temporary image files; both database targets stay null.
     */
    public ConfigDialog(String id){
        temp_dir = id;
    }

    /**
     * Leaves temp_dir empty and both database targets null.
     */
    public ConfigDialog(){

    }

    /**
     * Stores the database targets that saveItem picks when the user chooses a database filter in
     * the Save dialog.
     */
    public ConfigDialog(String id,SQL mysqlOutput,SQL postgreOutput){
        MySQL_output=mysqlOutput;
        Postgre_output=postgreOutput;
        temp_dir = id;
    }

    /**
     * update the look of the main components
     */
    public final void updateUI() {

        // client_values is only created in initDisplay, so this must be called after it.
        client_values.updateUI();

        apply.updateUI();
        cancel.updateUI();
    }

    /**
     * create simple dialog Panel which is displayed - OK and cancel buttons
     * cannot do demo saving
     * @param component /swing component to be displayed
     * @param title /displayed as window title
     * @param yes_no - are  yes and no buttons needed or just ok
     * @return - value of yes_flag
     */
	  public final boolean createDialog(Component component, String title,boolean yes_no) {

        // Cleared first so an answer from an earlier dialog on this instance is not returned
        // again.
        is_yes_flag=false;

        //put tabbedtable in frame and add as component
        final JPanel dialog_panel = new JPanel();
        // The component fills CENTER and the toolbar goes SOUTH, below it.
        dialog_panel.setLayout(new BorderLayout());

        dialog_panel.add(component, BorderLayout.CENTER);
        dialog_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //set dialog screen cover
        int pane_width=(int)component.getPreferredSize().getWidth() + 20,
                pane_height=(int)component.getPreferredSize().getHeight()*2 + 50;

        //set toolbase
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER,10,1));
        // A fixed toolbar keeps the buttons inside the dialog rather than letting them be dragged
        // out.
        buttons.setFloatable(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //add yes/no buttons if needed
        if(yes_no){
            // Only the yes listener sets is_yes_flag, so no, okay and closing the window all leave
            // it false.
            buttons.add(yes);
            buttons.add(no);
        }else{
                    buttons.add(okay);
        }

        /**
         * set/display the frame
         */
        dialog_panel.add(buttons, BorderLayout.SOUTH);
        // Modal and owned by the main frame, so show below blocks the caller until a button
        // disposes the dialog.
        dialog = new JDialog(ClientStandard.main_frame,title, true);
        // Width is the component's preferred width plus 20 and height twice its preferred height
        // plus 50; a 300 by 100 component gives a fixed 320 by 250 dialog.
        dialog.setSize(pane_width, pane_height);
        dialog.setResizable(false);
        // Centred by halving the spare screen space; a 320 by 250 dialog on a 1280 by 1024 screen
        // is placed at (480, 387).
        Dimension  screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        //center screen
        dialog.setLocation((screenSize.width - pane_width) / 2,(screenSize.height - pane_height) / 2);

        // Only hiding has an action: focus moves on to the next component once the dialog is
        // hidden.
        dialog.addComponentListener(new ComponentListener() {
            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
                e.getComponent().transferFocus();
            }

            public void componentResized(ComponentEvent e) {
            }
        });

        dialog.getContentPane().add(dialog_panel);

        // Returns only after the modal dialog is closed, so the flag read next reflects the button
        // used.
        dialog.show();

        return is_yes_flag;
    }

    /**
     * Null until apply is clicked after the latest initDisplay, including when the user cancelled.
     */
    public final List returnValues(){
        return returned_data;
    }

    /**
     * Must follow showDialog; returns true if apply was clicked on this instance at any time,
     * since may_be_changed is only ever set.
     */
    public final boolean cleanupDialog(){
        dialog.dispose();
        return may_be_changed;
    }
    /**
     * create base dialog Panel which is displayed but waits for methods to populate
     */
    public final void init(HashMap fields,String descriptor,Content current_data,int selected_story,String the_section,String[] the_headings,ConfigurationData current_configuration) {

        // section decides the layout in initDisplay and whether editing buttons and the filter
        // appear; headings is static, so this replaces them for every instance.
        section = the_section;
        headings = the_headings;

        //get width/heights from configuration
         dialog_width=current_configuration.getIntValue("dialog_width");
         // Both sizes come from the configuration as integers and later size the dialog built by
         // initDisplay.
         dialog_height=current_configuration.getIntValue("dialog_height");
         this.current_configuration = current_configuration;

        // -1 means no story, which changes what setDataPanel shows.
        this.selected_story = selected_story;
        this.current_data = current_data;
        this.descriptor = descriptor;
        // Its keys are later listed as the possible values for FIELD columns.
        this.fields = fields;

        //user sections get the filter and editing buttons
        is_user_section = ConfigurationData.isDefaultUserSection(section);

        // BorderLayout lets initDisplay place the filter bar NORTH, the table CENTER and the
        // button area SOUTH.
        table_contents.setLayout(new BorderLayout());

        table_contents.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //setup common descriptions
        this.common_descriptions.put("source_field", "Field which the command looks for the raw data to process");

        // These keys are what a heading may name after "%%" for replaceTokens to swap in the
        // shared description.
        common_descriptions.put("destination_field", "Field where any data extracted will be placed");

        common_descriptions.put("comment", "A user description of what this command does");

        common_descriptions.put("prefix", "Added to start of data if it is written to destination field");

        common_descriptions.put("suffix", "Added to end of data if it is written to destination field");

        common_descriptions.put("mandatory", "Value which must be in the extracted data");

        common_descriptions.put("exclusion", "Value which must NOT be in the extracted data");


        // Bold 12-point text for the header tooltip label.
        tooltip_label.setFont(new Font("SansSerif",Font.BOLD,12));

        //setup common centre panel
        help_information.setEditable(false);
        // Word wrapping keeps long help text inside the width of the help panel.
        help_information.setWrapStyleWord(true);
        help_information.setLineWrap(true);
        help_information.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "General Information"));
        help_information.setForeground(Color.blue);

        // The padded labels give the buttons some width; each also gets the shared font and raised
        // border.
        setButtonValue(apply," apply ","Click to use changes in program");
        setButtonValue(cancel," cancel ","Click to remove window without using any changes");
        setButtonValue(duplicate," duplicate ","Click to copy selected line in display");
        setButtonValue(insert," insert ","Click to insert empty line in display");
        setButtonValue(remove," remove ","Click to remove line from display");
        setButtonValue(no," no ","Click to reject");
        setButtonValue(okay," okay ","Click to accept");
        setButtonValue(yes," yes ","Click to select");

        //source panel for options
        source_panel = new JPanel();
        // A fresh panel is made on each init, so help built by an earlier init on this instance is
        // discarded.
        source_panel.setLayout(new BorderLayout());

        //get a scrollable text area to hold raw data for extraction
        source_field.setEditable(false);
        // source_field scrolls vertically only; setDataPanel places this scroll pane in the help
        // area.
        source_field_scroll.getViewport().add(source_field);
        source_field_scroll.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        source_field_scroll.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Shown by setDataPanel only when a story is selected.
        setButtonValue(use_selected_button,"Use highlighted text ","Puts any text highlighted into the field as the value");

        /**
         * selected text from data  and  make it the selected value
         */
        use_selected_button.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            // Copies the highlighted story text into the selected table cell; with no highlight
            // getSelectedText returns null and nothing changes. Being a mouse listener, it does
            // not fire on keyboard activation of the button.
            public void mouseClicked(MouseEvent e) {
              final int row=display_table.getSelectedRow(),col=display_table.getSelectedColumn();
              final String value=source_field.getSelectedText();
  
              if(value!=null){
                  display_table.setValueAt(value,row,col);
                  display_table.updateValues();
                  display_table.redraw();
              }
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });


        /**
         * reset yes button and quit dialog on click and confirms yes
         */
        yes.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // Disposes the dialog, then records the yes answer that createDialog returns.
                yes.setBorder(button_border_pressed);
                dialog.dispose();
                yes.setBorder(button_border_unpressed);
                is_yes_flag=true;
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        no.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // Closes the dialog without touching is_yes_flag, so createDialog returns false.
                no.setBorder(button_border_pressed);
                dialog.dispose();
                no.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        okay.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // Closes the dialog; okay carries no answer, so createDialog returns false.
                okay.setBorder(button_border_pressed);
                dialog.dispose();
                okay.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        /**
         * flag row for removal and no change
         */
        remove.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // Row removal is done by the table itself; no display refresh follows here.
                remove.setBorder(button_border_pressed);
                display_table.remove();
                remove.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        /**
         * insert new row
         */
        insert.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // insert(false) adds an empty row; showAll then drops any filter so the new row is
                // visible, the table is repopulated, and the filter box is unticked to match.
                insert.setBorder(button_border_pressed);
                display_table.insert(false);
                display_table.showAll();
                display_table.populateTable(null);
                if(filter.isSelected())
                    filter.setSelected(false);
                insert.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        /**
         * duplicate current row
         */
        duplicate.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // insert(true) copies the selected row; as with insert, the filter is dropped and
                // its box unticked so the copy can be seen.
                duplicate.setBorder(button_border_pressed);
                final int col=display_table.getSelectedColumn();
                final int row=display_table.getSelectedRow();
                display_table.insert(true);

                    display_table.updateValues();

                display_table.showAll();
               display_table.populateTable(null);
                if(filter.isSelected())
                    filter.setSelected(false);

                duplicate.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        apply.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // updateValues runs before getValues so edits still held in the table are included
                // in the values stored in the static returned_data.
                apply.setBorder(button_border_pressed);
                display_table.updateValues();
                returned_data =display_table.getValues();

                //reset button
                apply.setBorder(button_border_unpressed);
                dialog.dispose();
                //flag as changed
                may_be_changed = true;
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        cancel.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
                // Closes without storing values, so returned_data stays null from initDisplay and
                // may_be_changed is unchanged.
                cancel.setBorder(button_border_pressed);

                dialog.dispose();

                //reset button
                cancel.setBorder(button_border_unpressed);
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        //setup bottom panel
        filter_panel.setLayout(new FlowLayout(FlowLayout.CENTER,10,1));
        // Same fixed, padded flow layout as the button toolbar.
        filter_panel.setFloatable(false);
        filter_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // Only user sections can filter; the further-help box is added for every section.
        if(is_user_section)
            filter_panel.add(filter,BorderLayout.CENTER);

        filter_panel.add(further_help);

        // The filter shows only rows matching the text of the selected cell.
        filter.setText("Filter on selected cell");
        filter.setToolTipText("Displays only rows matching text in selected cell");
        filter.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            // The checkbox has already toggled when a click arrives: unticked restores all rows,
            // ticked filters, and a failed filter unticks the box again. updateValues first saves
            // any pending edits.
            public void mouseClicked(MouseEvent e) {

                display_table.updateValues();

                if(!filter.isSelected()){
                        display_table.showAll();
                        display_table.populateTable(null);
                    }
                    else{
                        // filterOnSelectedCell returning false means no filter was applied, so the
                        // box must not stay ticked.
                        if(!display_table.filterOnSelectedCell())
                            filter.setSelected(false);
                        display_table.populateTable(null);
                    }
               }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        further_help.setText("Display further help");
        further_help.setToolTipText("Displays further help on commands");
        further_help.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            // The help panel is rebuilt for the selected cell before it is added or removed, so
            // turning help on shows current content.
            public void mouseClicked(MouseEvent e) {

                displayFurtherInfoPanel();

               //set help on screen
                if(further_help.isSelected())
                    addFurtherHelp();
                else
                    removeFurtherHelp();

                }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });


        // NORTH holds the toolbar and CENTER holds source_panel while help is shown.
        bottom_panel.setLayout(new BorderLayout());
    }
    /**
      * base display table and main panel for screen
      */
     public final void initDisplay(int table_type,HashMap prefs,String title,List data) {

        // Cleared so a dialog closed with cancel leaves returnValues null rather than an earlier
        // result.
        returned_data = null;

        //display table
        display_table = new PopulatedTable(table_type,is_user_section,dialog_width, headings,section,prefs,data);
        // Each click in the table rebuilds the help panel for the clicked cell, then repaints and
        // lays out the dialog again.
        display_table.getTable().addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                displayFurtherInfoPanel();
                dialog.repaint();
                table_contents.validate();
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });


        // A fresh tab pane per call; it is filled only in the client_parameters branch.
        client_values = new JTabbedPane();

        // Adds apply and cancel, plus remove, insert and duplicate for user sections, to the
        // shared toolbar.
        buttons=getToolbar();

        // Sections other than client_parameters get the filter bar, the table and the bottom
        // button area; client_parameters puts the table and buttons in a Main tab beside two
        // colour tabs, with a feel panel above.
        if(section.indexOf("client_parameters")==-1){
            table_contents.add(filter_panel,BorderLayout.NORTH);
            table_contents.add(display_table,BorderLayout.CENTER);
            bottom_panel.add(buttons,BorderLayout.NORTH);
            table_contents.add(bottom_panel,BorderLayout.SOUTH);
        }else{

            //put display into panel so scroll bar works
            final JPanel display_panel = new JPanel();
            display_panel.setLayout(new BorderLayout());
            // Horizontal scrolling is enabled so wide client tables can be scrolled sideways in
            // their tab.
            display_table.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
            display_panel.setLayout(new BorderLayout());
            display_panel.add(display_table,BorderLayout.CENTER);
            display_panel.add(buttons,BorderLayout.SOUTH);
            client_values.addTab("Main", display_panel);
            client_values.addTab("Color", ClientData.getColorPanel(false));
            client_values.addTab("Pdf Color", ClientData.getColorPanel(true));

            table_contents.add(client_values,BorderLayout.CENTER);
           table_contents.add(ClientData.getFeelPanel(),BorderLayout.NORTH);
        }

        // Built here but not shown; showDialog displays it and blocks while it is open.
        dialog = new JDialog(ClientStandard.main_frame,title, true);

        Dimension  screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Centred using the configured size; 380 by 200 on a 1280 by 1024 screen gives (450, 412).
        dialog.setLocation((screenSize.width - dialog_width) / 2,(screenSize.height - dialog_height) / 2);

        dialog.getContentPane().add(table_contents);
        dialog.setSize(dialog_width, dialog_height);

        dialog.addComponentListener(new ComponentListener() {
            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
                e.getComponent().transferFocus();
            }

            // Keeps the dialog from shrinking below the configured size; x holds the height and y
            // the width. With 380 by 200 configured, dragging to 300 by 150 resets it to 380 by
            // 200, while 500 by 150 becomes 500 by 200.
            public void componentResized(ComponentEvent e) {
                //keep at appropriate settings if resized by user
                final Component comp=e.getComponent();

                int x=comp.getHeight(),y=comp.getWidth();

                if(x<dialog_height)
                    x=dialog_height;

                if(y<dialog_width)
                    y=dialog_width;

                comp.setSize(y,x);

                // Lays the content out again for the clamped size.
                dialog.validate();
            }
        });
    }

    /**
     * create dialog Panel for displaying image/text
     * @param can_save - false overprints saved images with DEMO
     */
    public final void showGraphicArea(int basis_width, int basis_height,boolean can_save,BufferedImage image) {

        //put tabbedtable in frame and add as component
        final JPanel image_panel = new JPanel();
        // Tabs fill CENTER and the shared toolbar carrying Save goes SOUTH.
        image_panel.setLayout(new BorderLayout());

        // A new pane, so tabs from an earlier viewer on this instance are not kept.
        panes = new JTabbedPane();

        final JButton savebutton = new JButton("Save");
        savebutton.setToolTipText("Save text/image as file");

        // The tab title is not "Text" or "XHTML", so the Save dialog offers image formats for it.
        panes.addTab("Selected Area with Text",getImagePanel(image));

        image_panel.add(panes, BorderLayout.CENTER);
        image_panel.setToolTipText("Image can be saved to local drive/database");
        image_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));


        //set dialog screen cover
        JPanel button_panel=new JPanel();
        button_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        button_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // Switches the shared toolbar to BorderLayout so Save can sit at EAST.
        buttons.setLayout(new BorderLayout());

        buttons.setFloatable(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        buttons.add(savebutton,BorderLayout.EAST);

        // The image constructor leaves table_type at -1, so only the image and database branches
        // of saveItem apply, and saveImage receives the image directly.
        savebutton.addActionListener(new ConfigDialog.saveItem(can_save,panes,image));

        image_panel.add(buttons,BorderLayout.SOUTH);

        // Modal and resizable; show below blocks until the window is closed.
        dialog = new JDialog(ClientStandard.main_frame,"Graphics in selected area", true);
        dialog.setSize(basis_width, basis_height);

        dialog.setResizable(true);
        Dimension  screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        //center screen
        dialog.setLocation((screenSize.width - basis_width) / 2,(screenSize.height - basis_height) / 2);

        dialog.addComponentListener(new ComponentListener() {
            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
                e.getComponent().transferFocus();
            }

            public void componentResized(ComponentEvent e) {
            }
        });

        dialog.getContentPane().add(image_panel);


        dialog.show();
    }

     /**
     * display Panel for the options
     */
     public final void showDialog() {
         // Shows the dialog built by initDisplay; being modal, it returns after apply or cancel,
         // when returnValues and cleanupDialog can be read.
         dialog.show();
     }

    /**
     * display field text and any stored images in tabs
     * @param basis_width, basis_height - size of the dialog
     *
     */
    public final void showField(int table_type,String original,String display,int basis_width, int basis_height,boolean can_save,String[] image_names) {

        //put tabbedtable in frame and add as component
        final JPanel field_panel = new JPanel();
        // Tabs fill CENTER and the shared toolbar carrying Save goes SOUTH.
        field_panel.setLayout(new BorderLayout());

        final JButton savebutton = new JButton("Save");

        // The title tells the user that text can be copied with the mouse and Ctrl-C.
        String title="Field data",target="";
        title +=  " - text data can be selected with mouse and Ctrl-C";

        savebutton.setToolTipText("Save text/image as file");

        target="Text and images can be saved to local drive";

        // The formatted pane hides markup tags and the raw pane shows them in blue; can_save
        // becomes each pane's enabled state.
        format_pane=createPane(target,display,can_save,true);
        raw_pane=createPane(target,original,can_save,false);


        // Each text pane scrolls vertically only.
        final JScrollPane pane_scroll = addScrollPane(format_pane),pane_original = addScrollPane(raw_pane);

        //get datasets ordered correctly
        if(table_type!=PdfAlgorithm.TABLE_HTML)
        panes.addTab("Text",pane_scroll);

        // HTML tables get only the XHTML tab and CSV tables only the Text tab; other table types
        // get both, Text first. Tabs are added to the existing panes, not a new one.
        if(table_type!=PdfAlgorithm.TABLE_CSV)
        panes.addTab("XHTML",pane_original);

        // An image name longer than one character adds two image tabs; image_names must have at
        // least one entry.
        if(image_names[0].length()>1){

            raw_image= ObjectStore.loadStoredImage("R"+image_names[0]);

            clipped_image= ObjectStore.loadStoredImage(image_names[0]);

            // The clipped tab is titled with the bare name and the raw tab with "RAW image-" plus
            // the name; saveImage uses this, so for name "img1" the tab "img1" saves clipped_image
            // and "RAW image-img1" saves raw_image.
            panes.addTab(image_names[0],getImagePanel(image_names[0], clipped_image));

            panes.addTab("RAW image-"+image_names[0], getImagePanel(("R" + image_names[0]), raw_image));
        }

        field_panel.add(panes, BorderLayout.CENTER);

        field_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //set dialog screen cover
        JPanel button_panel=new JPanel();
        button_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        button_panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        buttons.setLayout(new BorderLayout());

        buttons.setFloatable(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // The listener built just after receives the table type and both image names; its image
        // stays null so saveImage resolves the image from the selected tab.
        buttons.add(savebutton,BorderLayout.EAST);

        /**
          * finish setting button and add listener for final ones
          */
        savebutton.addActionListener(new saveItem(table_type,can_save,panes,original,display,image_names[0],("R" + image_names[0])));


        field_panel.add(buttons,BorderLayout.SOUTH);

        // Modal and resizable; show below blocks until the window is closed.
        dialog = new JDialog(ClientStandard.main_frame,title, true);
        dialog.setSize(basis_width, basis_height);

        dialog.setResizable(true)  ;
        Dimension  screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        //center screen
        dialog.setLocation((screenSize.width - basis_width) / 2,(screenSize.height - basis_height) / 2);

        dialog.addComponentListener(new ComponentListener() {
            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
                e.getComponent().transferFocus();
            }

            public void componentResized(ComponentEvent e) {
            }
        });

        dialog.getContentPane().add(field_panel);

        dialog.show();
    }

    /**
      * get hashmap holding parsing queries stored as Keys in String format
      */
    public final HashMap returnShortcuts() {
        // Delegates to the table built by initDisplay.
        return display_table.returnShortcuts();
    }

    /**
    * add scrollbars to tabbed panes
    */
    private JScrollPane addScrollPane(Component the_panel){
        // Horizontal scrolling is off, so wide content is not scrolled sideways.
        final JScrollPane scrollpane = new JScrollPane();

        scrollpane.getViewport().add(the_panel);

        scrollpane.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollpane.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        return scrollpane;

    }

    /**
      * add helpArea to panel
      */
    private void addFurtherHelp(){

        // Puts the help panel under the toolbar; validate makes the layout take in the new child.
        bottom_panel.add(source_panel,BorderLayout.CENTER);

        table_contents.validate();

    }

    /**
      * check for string tokens and flag as substituting from common
      */
     private String replaceTokens(final String line){
        // When the line holds "%%", the whole line is replaced by the description for the key
        // after it; "See %%prefix" returns the prefix description. A key missing from
        // common_descriptions yields null, and a line without "%%" is returned unchanged.
        int p=line.indexOf("%%");
        String value=line;
        if(p!=-1){
            final String key=line.substring(p+2,line.length()),front=line.substring(0,p);

            value =(String)this.common_descriptions.get(key);
        }

        return value;
    }

    /**
    * copy image with DEMO overprinted in red
    */
   private BufferedImage doctorImage(BufferedImage image){
       // Used for demo saving, where full saving is not allowed.
       return DoctorContent.doctorImage(image);
   }

    /**
    * display list of values for selection to columns full of boxes
    */
    private void setSourcePanel(String text,String value){
        // Emptied first because each clicked FIELD cell rebuilds this panel.
        source_panel.removeAll();

        // Starts as the list heading, so the list is at least wide enough for it.
        String longest_value="--POSSIBLE VALUES--",item;

        int p=-1;

        // The listener puts any value clicked in the list into the selected table cell.
        final StoryList list = new StoryList();

        list.story_list.addMouseListener(new ConfigDialog.story_mouse_listener(this));
        list.story_list.setToolTipText("Click on  a value to make it the selected field");

        // The keys are copied into an array so OneItemSort can order them for display.
        final Iterator iter=this.fields.keySet().iterator();
        final int max_fields=this.fields.keySet().size();
        final String[] field=new String[max_fields];

        for(int i=0;i<max_fields;i++){
            field[i]=(String)iter.next();
            item=field[i];
            // Tracks the longest key so the prototype cell below sizes the list to fit every
            // value.
            if(item.length()>longest_value.length())
                longest_value=item;
        }

        final String []new_fields=OneItemSort.sort(field);

        /** set heading and name */
        list.story_list.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "Possible Values"));

        list.setPrototypeCellValue(longest_value);

        /** add values from hashmap */
        for(int i=0;i<max_fields;i++){
            // An exact match with the cell's current value records its sorted position, so that
            // value is preselected.
            if(new_fields[i].compareTo(value)==0){
                p=i;
            }
           list.addStory(new_fields[i]);
        }

        if(p!=-1)
            list.selectStory(p);

        // The help text appears above the instructions for choosing a field.
        help_information.setText("\n"+text+"\n\nClick on a field from the list on RIGHT >> \nto select a field "+
            " - or type the name of a field into the chosen field.\n");


        //add scrolling to main panel
            final JScrollPane text_panel = new JScrollPane();
            text_panel.getViewport().add(help_information);
            source_panel.add(text_panel,BorderLayout.CENTER);


        // The value list sits EAST of the help text.
        source_panel.add(list,BorderLayout.EAST);

        source_panel.validate();
    }

    /**
    * add image to a single tab
    */
    private JScrollPane getImagePanel(BufferedImage image){
        // Builds the icon even for a null image but adds a label only for a real one; null gives
        // an empty scroll pane.
        final JPanel the_panel = new JPanel();
        the_panel.setLayout(new BorderLayout());

        final IconiseImage icon = new IconiseImage(image);

        if(image!=null){
            final JLabel label = new JLabel(icon);
            the_panel.add(label,BorderLayout.CENTER);
        }

        final JScrollPane scrollpane=new JScrollPane();
        scrollpane.getViewport().add(the_panel);
        return scrollpane;
    }

    /**
    * add image to a single tab
    */
    private JScrollPane getImagePanel(String image_name,BufferedImage image){
        // An empty name or a null image gives an empty panel inside the scroll pane.
        final JPanel the_panel = new JPanel();
        the_panel.setLayout(new BorderLayout());

        if(image_name.length()>0){

            final IconiseImage icon = new IconiseImage(image);

            if(image!=null){
                final JLabel label = new JLabel(icon);
                the_panel.add(label,BorderLayout.CENTER);
             }
        }

        final JScrollPane scrollpane=new JScrollPane();
        scrollpane.getViewport().add(the_panel);
        return scrollpane;
    }

    /**
    * save a single tab
    */
    private void saveImage(boolean can_save,String suffix,boolean use_database,SQL database,String name,String image_name,BufferedImage image){

        int count=0;

        // The selected tab title decides the image when none was passed in; demo mode overprints
        // it, then it is written to the database through a temporary PNG or directly to a file.
        final String title=panes.getTitleAt(panes.getSelectedIndex());
        try{

            //get image
            if(image==null){
                /**
                 * set from selection on screen
                 */
                if(title.equals(image_name)){
                    // Title equal to the name means the clipped tab; a title merely containing the
                    // name means the raw tab.
                    image=clipped_image;
                }else if(title.indexOf(image_name)!=-1)
                    image=raw_image;
            }

            /** overprint with DEMO if full saving not allowed */
            if(can_save==false)
                image=doctorImage(image);

            /**
             * write to temporary png and send bytes to database
             */
            if(use_database){

                // The temporary file name comes from temp_dir plus the current short time; the PNG
                // is read back in 1024-byte chunks and the bytes are sent to the database.
                String file = temp_dir + TimeNow.getShortTimeNow() + ".png";
                ObjectStore.saveStoredImage(file, image, ".png");
                FileInputStream fis=new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
                byte[] buf = new byte[ 1024 ];

                int new_count=-1;
                while( ( new_count = fis.read( buf ) ) != -1 )
                    bos.write( buf, 0, new_count );

                // A false result only shows a message; cleanup below still runs.
                if(database.writeImage(name,bos.toByteArray())==false)
                    ShowGUIMessage.showGUIMessage("Unable to save image to database as "+name,"Image data NOT saved");

                /** cleanup */
                bos.close();
                fis.close();

                // The temporary PNG is removed once its bytes have been sent.
                new File(file).delete();

            }else{
                // When saveStoredImage returns true, the user is told to use JPEG and that the
                // image was not saved.
                boolean save_as_jpg=ObjectStore.saveStoredImage(name, image,suffix);

                if(save_as_jpg)
                 ShowGUIMessage.showGUIMessage("Please use JPEG format to save this image","Image NOT Saved");
            }
        }catch(OutOfMemoryError e1){
            // A garbage collection is requested before the memory warning so the application can
            // keep running.
            System.gc();
            ShowGUIMessage.showGUIMessage("Insufficient memory to process and save clip","Memory warning");
        }catch(Exception e2){
            // Any other failure is reported to the user rather than thrown.
            ShowGUIMessage.showGUIMessage("Exception "+e2,"Exception warning");
        }

    }

    /**
 * display general help text
 */
private void setGenericPanel(String text){

    // Replaces the panel's contents with just the help text; layout is refreshed by the callers.
    source_panel.removeAll();

    help_information.setText("\n"+text+"\n");

    source_panel.add(help_information,BorderLayout.SOUTH);
}


    /**
     * add default set of buttons to a panel
     */
        private JToolBar getToolbar(){
            // Resets the layout because showGraphicArea and showField switch this shared toolbar
            // to BorderLayout.
            buttons.setLayout(new FlowLayout(FlowLayout.CENTER,10,1));
            buttons.setFloatable(false);
            buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));



            // apply and cancel are added for every section.
            buttons.add(apply);

            apply.setBorder(button_border_unpressed);

            buttons.add(cancel);

            cancel.setBorder(button_border_unpressed);

            //editing buttons only for user sections
             final ConfigurationData config=this.current_configuration;
             final String temp_section=section;

            // Only default user sections get the row editing buttons.
            if(ConfigurationData.isDefaultUserSection(temp_section)){
                buttons.add(remove);

                remove.setBorder(button_border_unpressed);

                buttons.add(insert);

                insert.setBorder(button_border_unpressed);

                 buttons.add(duplicate);

                duplicate.setBorder(button_border_unpressed);
            }

            return buttons;
        }

    /**
    * populate source panel for story and help information
    */
   private void setDataPanel(String text,String value){

       // Emptied first because each clicked DATA cell rebuilds this panel.
       source_panel.removeAll();
       String data="";
       int point=0;
       // len is the cell value's length and row the selected table row.
       final int len=value.length(),row=display_table.getSelectedRow();

       // An empty cell value shows only the help text, with no story data.
       if(len>0){
           // Column 1 of the selected row names the field; the story's raw text is read from
           // "RAW_" plus that name.
           final String key=display_table.getValueAt(row,1).trim();

           /**
            * get any data to display
            */
           if(selected_story!=-1){

               data=current_data.getField("RAW_"+key,selected_story);

               source_field.setText(data);
               source_field.setForeground(Color.black);

               /**
                * highlight text from options in the story
                */
               while(true){
                   // Selects each match of the cell value in turn and leaves the last one
                   // selected. For "ab" in "xxabyyab", the first match selects 2 to 4 and point
                   // becomes 4; the second selects 6 to 8 and point becomes 8; the next search
                   // finds nothing. Since len is above zero, point always moves forward and the
                   // loop ends.
                   final int p=data.indexOf(value,point);
                   if(p==-1)
                       break;

                   // The caret is placed at the match start, so the selection covers the match.
                   source_field.setCaretPosition(p);
                   point=p+len;

                   source_field.moveCaretPosition(point);
               }
           }else{
               // Without a selected story there is no raw data, so a blue hint is shown instead.
               source_field.setText("If a story is selected, raw data from the appropriate field appears here");
               source_field.setForeground(Color.blue);
           }
       }

       // Help text goes SOUTH and the raw data scroll pane CENTER.
       help_information.setText(text +" \nSelected data can be used as a value ");

       source_panel.add(help_information,BorderLayout.SOUTH);

       source_panel.add(source_field_scroll,BorderLayout.CENTER);

       // The copy button is only useful when there is story text to highlight.
       if(selected_story!=-1)
           source_panel.add(use_selected_button,BorderLayout.NORTH);
   }

   /**
    * save text to a file or database
    */
   private void saveText(int table_type, boolean unicode, final String text,boolean xml,boolean use_database,SQL database,final String name,final String suffix){

       // A database save needs a configured target; a null one only shows an error.
       if(use_database){
           if(database==null)
               ShowGUIMessage.showGUIMessage("Database not setup","Database error");
           else
            if(database.writeText(name,text)==false)
                ShowGUIMessage.showGUIMessage("Unable to save to database as "+name,"Text data NOT saved");
        }else{

            try{

                // The suffix is added unless the name already ends with it, ignoring case:
                // "report" with "xml" becomes "report.xml", while "Report.XML" stays as is.
                String name_check=name;
                if(name_check.toLowerCase().endsWith("."+suffix)==false)
                    name_check += "." + suffix;
            OutputStreamWriter output_stream;
            // Unicode takes priority and uses UTF-16; otherwise XML uses UTF-8 and everything else
            // the platform's default file encoding.
            if(unicode)
                    output_stream=new OutputStreamWriter(new FileOutputStream(name_check),"UTF-16");
            else if(xml)
            output_stream=new OutputStreamWriter(new FileOutputStream(name_check),"UTF-8");
            else
                output_stream=new OutputStreamWriter(new FileOutputStream(name_check),System.getProperty("file.encoding"));

                //table type 24 is written as html
                if(table_type==PdfAlgorithm.TABLE_HTML){
                    // HTML tables are wrapped in HTML and BODY tags around the exported text.
                    output_stream.write("<HTML>\n<BODY><!-- Table exported from Storypad -->\n");
                      output_stream.write(text);
                    output_stream.write("</HTML>\n");
                } else if(xml){
                    // The XML declaration names the same encoding the writer uses.
                    if(unicode)
                    output_stream.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n\n");
                    else
                    output_stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");

                    output_stream.write("<ARTICLE title=\"Exported content\">\n");
                    output_stream.write("\n<!-- Content exported from Storypad -->\n");

                    output_stream.write(text);

                    output_stream.write("\n\n</ARTICLE>\n");
                } else
                    output_stream.write(text);

                // Closing flushes the writer; any failure while opening or writing is shown as a
                // message.
                output_stream.close();
            }catch(Exception e){
                ShowGUIMessage.showGUIMessage("Exception "+e+" in writing file","Output text data");
            }

        }

    }
    /**
   * set the label with the tooltip for the table header
   */
  private JLabel getTooltipLabel(final int table_header){

      // Takes the text between the first and second "|" of the column's heading. For "Name|Field
      // name|FIELD" the result is "Field name"; with no second bar it runs to the end, and with no
      // bar at all the whole heading is used.
      int p1=headings[table_header-1].indexOf("|")+1,p2=headings[table_header-1].indexOf("|",p1);

      if(p2<1)
          p2=headings[table_header-1].length();

      final String value=headings[table_header-1].substring(p1,p2);

      tooltip_label.setText(value);

      return tooltip_label;
  }

    /**
     * remove helpArea from panel
     */
    private void removeFurtherHelp(){

        // Rebuilds bottom_panel with only the toolbar, dropping the help panel.
        bottom_panel.removeAll();
        bottom_panel.add(buttons,BorderLayout.NORTH);

        table_contents.validate();
    }

    //if in further_help mode, change to add info window
    private void displayFurtherInfoPanel(){

        String header="";

        // Column 0 and an unselected column (-1) fall through to the general help.
        final int col=display_table.getSelectedColumn(),row=display_table.getSelectedRow();

        if(col>0){

            final int like=headings[col-1].indexOf("|");
            final String command=display_table.getValueAt(row,col);
            // value is the text after the last "|" and text is what follows the first "-" after
            // it. For heading "Src|source|FIELD - %%source_field", value is "FIELD -
            // %%source_field", which opens the field list, and text becomes the source_field
            // description. With no "-", text is empty.
            int p1=headings[col-1].lastIndexOf("|")+1,p2=headings[col-1].indexOf("-",p1)+1;

            if(p2<1)
                p2=headings[col-1].length();

            final String value=headings[col-1].substring(p1,headings[col-1].length()).trim(),
                text=replaceTokens(headings[col-1].substring(p2,headings[col-1].length()).trim());

            //update infoarea with information on command
            if(value.startsWith("FIELD"))
                setSourcePanel(text,command);
            else if(value.startsWith("DATA"))
                setDataPanel(text,command);
            else
                setGenericPanel(text);
        }else
            setGenericPanel(this.descriptor+"\n\nClick in a cell for more information on specific value");

    }


    /**
     * set components to fixed format
     */
    private void setButtonValue(JButton the_button,String text,String tooltip){
        // One place gives every button the same text style, tooltip and raised border.
        the_button.setText(text);
        the_button.setToolTipText(tooltip);
        the_button.setFont(button_font);
        the_button.setBorder(button_border_unpressed);
    }

/**
     * create text pane showing the display text, with tags in blue
     * @param tip - tooltip for the pane
     * @param display - text to show
     * @param enabled - is the pane enabled
     * @param hide_tags - leave the tags out of the pane
     * @return - the populated pane
     */
    public JTextPane createPane(String tip,final String display,boolean enabled,boolean hide_tags){

        final String blob="";
        final JTextPane the_pane= new JTextPane();

        // The pane is editable, but the enabled flag passed in can turn it off.
        the_pane.setEditable(true);
        the_pane.setFont(new Font("Lucida", Font.PLAIN, 14));

        the_pane.setEnabled(enabled);
        the_pane.setToolTipText(tip);

        final Document doc = the_pane.getDocument();

        the_pane.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "Extracted Data"));
        the_pane.setForeground(Color.black);

        //get ready to manipulate text in pane
        final SimpleAttributeSet attribute = new SimpleAttributeSet(),
                a2 = new SimpleAttributeSet();

                // Tags are drawn blue and ordinary text black.
                StyleConstants.setForeground(attribute, Color.blue);
                StyleConstants.setForeground(a2, Color.black);

        try {
            //break out HTML codes
            final StringTokenizer html = new StringTokenizer(display,"<>",true);
            int len=0;

            String token;

            while (html.hasMoreTokens()) {

                // len tracks the document length so each token is appended at the end.
                token=html.nextToken();

                //check for payload
                if (token.equals("<") & html.hasMoreTokens()) {

                    // The tag's text and its ">", which text ending in "<" and one token lacks.
                    token+=html.nextToken();
                    // Guards a tag left unclosed at the end of the text.
                    if (html.hasMoreTokens())
                        token+=html.nextToken();

                    //check for font in token
                    if(token.startsWith("<FONT")){

                            Fonts.extractFontName(token);

                            Fonts.extractFontSize(token);
                        }

                    // Tags are shown only when hide_tags is false, and tags containing FONT_SIZE
                    // are dropped either way. For "<b>Hi</b>", "<b>" and "</b>" are blue around a
                    // black "Hi"; with hide_tags true only "Hi" is inserted.
                    if(!hide_tags && token.indexOf("FONT_SIZE")==-1){
                        doc.insertString(len, token, attribute);
                        len+=token.length();
                    }
                } else {
                    // A token that is not a tag, including a lone final "<", is inserted as black
                    // text.
                    doc.insertString(len, token, a2);
                    len+=token.length();
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the pane is returned with the text inserted so far.
            LogWriter.writeLog("exception in pane "+e);
        }

    return the_pane;
}

/**
 * put the clicked list value into the selected cell
 */
private static class story_mouse_listener extends MouseAdapter {

    /**
     * Kept so the listener can reach the dialog's display table.
     */
    private final ConfigDialog config_dialog;

    public story_mouse_listener(final ConfigDialog config_dialog){
        super();
        this.config_dialog=config_dialog;
    }

    public void mouseClicked(MouseEvent e) {

        // The source is the value list built in setSourcePanel.
        final JList field = (JList) e.getSource();

        final int row=config_dialog.display_table.getSelectedRow(),col=config_dialog.display_table.getSelectedColumn();

        final Object value=field.getSelectedValue();

        // Puts the clicked value into the selected table cell and redraws the table.
        config_dialog.display_table.setValueAt(value,row,col);
        config_dialog.display_table.redraw();
    }
}

/**
    * create listener for item and get which
    * format to save as
    */
    class saveItem implements ActionListener {

       //values passed in and user settings
       private JTabbedPane panes;
       /**
        * Stays -1 for image saves, which matches neither table type tested in actionPerformed.
        */
       private int table_type=-1;
       private BufferedImage image=null;
       /**
        * image_name is what saveImage matches against tab titles to pick the clipped or raw image.
        */
       private String original=null,display=null,image_name="",raw_image_name="";
       /**
        * False triggers the demo warning and DEMO overprinting.
        */
       private boolean can_save=false;

        //process for saving image/text
         public void actionPerformed(ActionEvent e1) {

            // Flags derived from the chosen filter description and passed on to saveText.
            boolean unicode=false,use_database = false,xml=false;

            // the table type of this save; the listener keeps its own for the next one
            int saveType=table_type;

            // The chooser starts in the user's directory.
            final JFileChooser savedialog = new JFileChooser(DecoderPaths.user_dir);
            // saving stays 1 for image tabs and is set to 0 for the Text and XHTML tabs.
            int result,saving=1;

            SQL sql=null;

            // png is the format used when no other branch matches.
            String format="png",type,file;

            //get item where menu selection was made
            final String title=panes.getTitleAt(panes.getSelectedIndex());

            // Extension pairs for each filter; the database filters share one placeholder entry.
            final String csv_suffix[] = { "csv", "csv" },
            html_suffix[] = { "htm", "html" },
            txt_suffix[] = { "txt", "html" },
            xml_suffix[]={"xml","xml"}, db_suffix[]={"Database export"}, jpg_suffix[] = {"jpeg", "jpg" },png_suffix[]=
            {"png","png"},tif_suffix[]={"tiff","tif"};

            // Warns up front that demo saving is limited.
            if(can_save==false)
                ShowGUIMessage.showGUIMessage("Demo will save data with limitations:-\n1.Words will be removed from Text in output files\n2.Text cannot be copied from popup window\n3.Images will be overprinted with the word DEMO",
                    "Demo limitations");

            // The two database targets are offered for every tab.
            savedialog.addChoosableFileFilter(new FileFilterer(db_suffix, "MySQL"));

            savedialog.addChoosableFileFilter(new FileFilterer(db_suffix, "PostgreSQL"));

            //text formats for text tabs, image formats otherwise
            //table types: 23 saved as csv, 24 as html
            if(title.equals("Text")| title.equals("XHTML")){
               // CSV and HTML tables get their own text filters; other tables get Unicode and
               // plain XML or TXT.
               if ( table_type==PdfAlgorithm.TABLE_CSV){

                   savedialog.addChoosableFileFilter(new FileFilterer(csv_suffix, "CSV file/Unicode XML Text (*.csv)"));
                   savedialog.addChoosableFileFilter(new FileFilterer(csv_suffix, "CSV file/Plain Text (*.csv)"));
               }else if(table_type==PdfAlgorithm.TABLE_HTML){
                   savedialog.addChoosableFileFilter(new FileFilterer(html_suffix, "HTML file/Unicode Text (*.html)"));
                   savedialog.addChoosableFileFilter(new FileFilterer(html_suffix, "HTML file/Plain Text (*.html)"));
               }else{
                   savedialog.addChoosableFileFilter(new FileFilterer(xml_suffix, "Unicode XML Text (*.xml)"));
                   savedialog.addChoosableFileFilter(new FileFilterer(txt_suffix, "Unicode Plain Text (*.txt)"));
                   savedialog.addChoosableFileFilter(new FileFilterer(xml_suffix, "XML Text (*.xml)"));
                   savedialog.addChoosableFileFilter(new FileFilterer(txt_suffix, "Plain Text (*.txt)"));
               }
                // Marks this as a text save.
                saving=0;
            } else {
                // Image tabs are offered JPEG, TIFF and PNG.
                savedialog.addChoosableFileFilter(new FileFilterer(jpg_suffix, "Images (*.jpg ,*.jpeg)"));
                savedialog.addChoosableFileFilter(new FileFilterer(tif_suffix, "Images (*.tif ,*.tif)"));
                savedialog.addChoosableFileFilter(new FileFilterer(png_suffix, "Images (*.png ,*.png)"));
            }

            result = savedialog.showSaveDialog(ClientStandard.main_frame);

            if (result == JFileChooser.APPROVE_OPTION) {

                //get format from type of file and extension
                type = savedialog.getFileFilter().getDescription();

                // Full path for file saves; the database branches below replace it with the bare
                // file name.
                file = savedialog.getSelectedFile().getPath();

                // Checked in order: TIFF first, then a CSV or HTML table, then the filter's
                // extension or database name. The "Images (*.tif ,*.tif)" filter gives "tif"; a
                // CSV table gives "csv".
                if (type.indexOf("tif") != -1)
                    format = "tif";
                else if (this.table_type==PdfAlgorithm.TABLE_CSV) {

                    format = "csv";

                } else if(table_type==PdfAlgorithm.TABLE_HTML){
                    // An HTML table saved from the XHTML tab keeps "html"; from the Text tab it
                    // becomes "txt", and saveType -1 stops saveText adding the HTML wrapper.
                    if(!title.equals("Text"))
                        format = "html";
                    else{
                        format = "txt";
                        // A type 24 table saved from the Text tab is saved as plain text.
                        saveType=-1;
                        ShowGUIMessage.showGUIMessage("To save a table with formatting select the XHTML tab",
                        "Table saved as text file");
                    }

                } else if (type.indexOf("jpg") != -1) {
                    // clipped_image is converted to RGB when present, before it can be written as
                    // JPEG.
                    format = "jpg";
                    //convert to RGB
                    if(clipped_image!=null)
                        clipped_image = ObjectStore.convertToRGB(clipped_image);
                } else if (type.indexOf("png") != -1) {
                    format = "png";
                } else if (type.indexOf("txt") != -1) {
                    format = "txt";

                } else if (type.indexOf("xml") != -1) {
                    format = "xml";
                    xml=true;
                }else if (type.indexOf("MySQL") != -1) {
                    // The chosen file name, without directory, becomes the name stored in the
                    // MySQL target.
                    format = "MySQL";
                    use_database=true;
                    sql=MySQL_output;

                    //need to type name to add as
                    file = savedialog.getSelectedFile().getName();

                }else if (type.indexOf("Postgre") != -1) {
                    // The chosen file name, without directory, becomes the name stored in the
                    // PostgreSQL target.
                    format = "Postgre";
                    use_database=true;
                    sql=Postgre_output;

                    //need to type name to add as
                    file = savedialog.getSelectedFile().getName();

                }

                // A description containing "Uni" selects UTF-16 output; "Unicode XML Text (*.xml)"
                // gives xml and unicode together, so saveText writes a UTF-16 XML file.
                if(type.indexOf("Uni")!=-1)
                    unicode=true;

                //save image or text depending on selected tab
                if(saving==1){
                    // Image save using this listener's image, which is null for showField and is
                    // then resolved from the tab title.
                    saveImage(can_save, format, use_database, sql, file, image_name, image);
                }else{
                    /** get text from correct type of screen */

                    String value;
                    if(title.equals("Text"))
                        value= format_pane.getText();
                    else
                        value= raw_pane.getText();

                    // The Text tab saves the tag-free format_pane text and the XHTML tab the
                    // raw_pane text with tags.
                    saveText(saveType,unicode,value, xml,use_database,sql,file,format);
                }
            }
        }

         //set up class
         public saveItem(int table_type,boolean can_save,JTabbedPane panes,String original,String display,String image_name,String raw_image_name){
             // Used by showField; the image stays null so saveImage picks clipped_image or
             // raw_image from the selected tab.
             this.can_save=can_save;
             this.panes=panes;
             this.original=original;
             this.display=display;
             this.image_name=image_name;
             this.raw_image_name=raw_image_name;
             this.table_type=table_type;
         }

         //set up job
         public saveItem(boolean can_save,JTabbedPane panes,BufferedImage image){
             // Used by showGraphicArea with the image passed in; table_type stays -1.
             this.can_save=can_save;
             this.panes=panes;
             this.image=image;
         }
    }
}
