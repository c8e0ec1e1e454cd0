/*
 * Keeps the client's colours, look and feel and toolbar shortcuts in static state, loaded from
 * client.xml by init and written back by saveValues. init puts every DEFAULTS colour in first and
 * then lets the file override it. saveValues rebuilds each section and swaps it into the existing
 * document, so other sections of the file are kept. The panels change the static colour map and
 * look-and-feel name directly, so their changes reach the file only when saveValues next runs.
 * Until init runs the colour map is empty, so getClientColor gives light gray and the colour
 * panels are empty.
 */
package com.fenrevia.storypad;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpedal.utils.LogWriter;

/**
 * The client's own settings, kept in client.xml beside its client_parameters: its colours, its
 * look and feel and the shortcuts shown on its toolbar.
 */
public class ClientData {

    /** colour name to default "r,g,b"; the PDF colours start with ClientPdf */
    private static final String[] DEFAULTS = {
            "client_background", "230,230,240", "admin_background", "255,220,220",
            "client_background_config_changed", "255,240,200", "toolbar_filter_background", "220,230,250",
            "toolbar_filter_foreground", "0,0,128", "highlight_reparse_icon", "255,0,0",
            "list_unchanged_story_foreground", "0,0,0", "list_changed_story_foreground", "128,128,128",
            "list_jump_story_foreground", "0,0,255", "text_foreground", "0,0,0", "text_background", "255,255,255",
            "tab_main", "240,240,240", "menu_foreground", "0,0,0", "ClientPdf_background", "200,200,200"};

    /**
     * A LinkedHashMap keeps the DEFAULTS order for the panels and the saved file; a name read from
     * the file that is not in DEFAULTS is added after them.
     */
    private static final Map<String, Color> colors = new LinkedHashMap<>();

    /**
     * Saved as it stands, so a file written before any change records the system look and feel.
     */
    private static String lookAndFeel = UIManager.getSystemLookAndFeelClassName();

    /**
     * Stays null until the file has a shortcuts section or saveShortcuts runs; while null,
     * getSavedShortcuts returns null and saveValues writes no shortcuts section.
     */
    private static HashMap savedShortcuts = null;

    /** the client_parameters settings last applied */
    private static List parameters = null;

    /** reads client.xml in the configuration folder, where present */
    public static void init() {
        // Steps by two because DEFAULTS alternates name and value; the defaults go in first so
        // that a file entry for the same name replaces them.
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            colors.put(DEFAULTS[i], parse(DEFAULTS[i + 1]));
        }
        File file = new File(DecoderPaths.config_dir + "client.xml");
        if (!file.exists()) {
            return;
        }
        try {
            Element root = new SAXBuilder().build(file).getRootElement();
            // Each Setting child holds one colour in its first attribute, the attribute name being
            // the colour name and its value "r,g,b"; a malformed value throws into the catch, so
            // the sections after it are not read.
            for (Object o : section(root, "client_colors")) {
                Attribute a = (Attribute) ((Element) o).getAttributes().get(0);
                colors.put(a.getName(), parse(a.getValue()));
            }
            for (Object o : section(root, "look_and_feel")) {
                // Each entry is applied as it is read, so with several entries the last one stays
                // in force.
                lookAndFeel = ((Attribute) ((Element) o).getAttributes().get(0)).getValue();
                setLookAndFeel(lookAndFeel);
            }
            List shortcuts = section(root, "shortcuts");
            // Tests for the element rather than the list, so an empty shortcuts section still
            // gives an empty map instead of null.
            if (root.getChild("shortcuts") != null) {
                savedShortcuts = new HashMap();
                for (Object o : shortcuts) {
                    Attribute a = (Attribute) ((Element) o).getAttributes().get(0);
                    savedShortcuts.put(a.getName(), a.getValue());
                }
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " reading client settings");
        }
    }

    /**
     * A missing section gives an empty list, so the loops over it run zero times.
     */
    private static List section(Element root, String name) {
        Element section = root.getChild(name);
        return section == null ? new ArrayList() : section.getChildren();
    }

    /**
     * Spaces around the parts are allowed, e.g. " 0, 0,128" gives Color(0,0,128); fewer than three
     * parts, a non-number or a component outside 0 to 255 throws.
     */
    private static Color parse(String rgb) {
        String[] parts = rgb.split(",");
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }

    public static Color getClientColor(String name) {
        Color color = colors.get(name);
        return color == null ? Color.lightGray : color;
    }

    /** the shortcuts saved last time, or null */
    public static HashMap getSavedShortcuts() {
        return savedShortcuts;
    }

    public static void saveShortcuts(HashMap shortcuts) {
        // Copies the caller's map, then writes the file at once.
        savedShortcuts = new HashMap(shortcuts);
        saveValues();
    }

    /** the client_parameters settings the dialog applies, saved with the client's own */
    public static void useParameters(List settings) {
        parameters = settings;
    }

    /** writes client.xml: the client_parameters, colours, look and feel and shortcuts */
    public static void saveValues() {
        File file = new File(DecoderPaths.config_dir + "client.xml");
        try {
            // Reads the existing file, so sections this class does not write survive; with no file
            // a new document is rooted at "configuration".
            Document doc = file.exists() ? new SAXBuilder().build(file) : new Document(new Element("configuration"));
            Element root = doc.getRootElement();
            // Only replaced once useParameters has been called; otherwise the section already in
            // the file is left alone.
            if (parameters != null) {
                Element section = new Element("client_parameters");
                section.setAttribute("Type", "system");
                for (Object setting : parameters) {
                    // Cloned because a JDOM element can have only one parent.
                    section.addContent((Element) ((Element) setting).clone());
                }
                replace(root, section);
            }
            Element colorSection = new Element("client_colors");
            for (Map.Entry<String, Color> c : colors.entrySet()) {
                Color color = c.getValue();
                colorSection.addContent(setting(c.getKey(), color.getRed() + "," + color.getGreen() + "," + color.getBlue()));
            }
            replace(root, colorSection);
            Element feel = new Element("look_and_feel");
            feel.addContent(setting("class", lookAndFeel));
            replace(root, feel);
            if (savedShortcuts != null) {
                Element shortcuts = new Element("shortcuts");
                // HashMap order, so the order of shortcuts in the file is not fixed.
                for (Object key : savedShortcuts.keySet()) {
                    shortcuts.addContent(setting(key.toString(), savedShortcuts.get(key).toString()));
                }
                replace(root, shortcuts);
            }
            XMLOutputter out = new XMLOutputter();
            out.setIndent("  ");
            out.setNewlines(true);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                out.output(doc, stream);
            }
            LogWriter.writeLog("Saved: " + file);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing client settings " + file);
        }
    }

    private static Element setting(String name, String value) {
        return new Element("Setting").setAttribute(name, value);
    }

    /**
     * Removes every child of that name before adding, so each section appears once, at the end of
     * the root.
     */
    private static void replace(Element root, Element section) {
        root.removeChildren(section.getName());
        root.addContent(section);
    }

    /** buttons that choose the client's colours: the PDF ones or the others */
    public static Component getColorPanel(boolean pdf) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        for (String name : colors.keySet()) {
            // pdf true takes only the names starting with ClientPdf, false only the others.
            if (name.startsWith("ClientPdf") == pdf) {
                JButton button = new JButton(" ");
                button.setBackground(colors.get(name));
                button.addActionListener(e -> {
                    // A cancelled chooser returns null and leaves the colour unchanged.
                    Color chosen = JColorChooser.showDialog(button, name, colors.get(name));
                    if (chosen != null) {
                        colors.put(name, chosen);
                        button.setBackground(chosen);
                    }
                });
                panel.add(new JLabel(name));
                panel.add(button);
            }
        }
        return panel;
    }

    /** a choice of the installed looks and feels, applied to the client at once */
    public static Component getFeelPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JComboBox<String> feels = new JComboBox<>();
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            feels.addItem(info.getClassName());
        }
        feels.setSelectedItem(lookAndFeel);
        // Applied on each selection, but only saved when saveValues runs.
        feels.addActionListener(e -> {
            lookAndFeel = (String) feels.getSelectedItem();
            setLookAndFeel(lookAndFeel);
        });
        panel.add(new JLabel("Look and feel"));
        panel.add(feels);
        return panel;
    }

    private static void setLookAndFeel(String name) {
        try {
            UIManager.setLookAndFeel(name);
            // Before the main frame exists only the UIManager setting changes; afterwards the
            // frame's component tree is updated and ClientStandard.setUI is called.
            if (ClientStandard.main_frame != null) {
                SwingUtilities.updateComponentTreeUI(ClientStandard.main_frame);
                ClientStandard.setUI();
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " setting look and feel " + name);
        }
    }
}
