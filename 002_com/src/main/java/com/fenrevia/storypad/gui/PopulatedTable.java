package com.fenrevia.storypad.gui;

import com.fenrevia.storypad.ClientData;
import com.fenrevia.storypad.objects.ConfigurationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The editable table of a configuration dialog. Column 0 numbers the rows; column i shows
 * heading i-1. A user section row is an element whose attributes are named by the headings; a
 * system section row is a Setting whose first attribute is the setting (Field and value), with
 * its Shortcut tick and Comment. Edits are made on copies and only go into the section's list
 * when getValues is called.
 */
public class PopulatedTable extends JScrollPane {

    private final boolean userSection;

    private final String section;

    private final String[] names;

    /**
     * When prefs is given it is the caller's own map, so ticks edited here change it too; a null
     * prefs gets a private map.
     */
    private final HashMap shortcuts;

    /** the section's list, and the copies being edited */
    private final List data;

    /**
     * These are clones, so the section's list changes only in getValues; without that call every
     * edit is dropped.
     */
    private final List<Element> rows = new ArrayList<>();

    /** the rows shown, by position in rows */
    private final List<Integer> shown = new ArrayList<>();

    private final DefaultTableModel model;

    private final JTable table;

    /**
     * tableType is the licence level of the client; prefs the shortcuts (setting name to
     * "true"/"false") of system sections
     */
    public PopulatedTable(int tableType, boolean userSection, int width, String[] headings, String section, HashMap prefs, List data) {
        this.userSection = userSection;
        this.section = section;
        this.shortcuts = prefs == null ? new HashMap() : prefs;
        this.data = data;
        names = new String[headings.length];
        String[] columns = new String[headings.length + 1];
        columns[0] = "#";
        for (int i = 0; i < headings.length; i++) {
            int bar = headings[i].indexOf('|');
            // Only the text before the first bar is used: "Field|Field|FIELD-..." gives the column
            // name Field. A heading with no bar is used whole.
            names[i] = bar == -1 ? headings[i] : headings[i].substring(0, bar);
            columns[i + 1] = names[i];
        }
        for (Object row : data) {
            rows.add((Element) ((Element) row).clone());
        }
        model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Column 0 holds row numbers and is never editable. Column 1 is the setting's name
                // in a system section, so it is editable only in user sections.
                return column > 1 || (column == 1 && PopulatedTable.this.userSection);
            }

            @Override
            public Class<?> getColumnClass(int column) {
                // Giving the column the Boolean class makes the Shortcut cells show as check
                // boxes.
                return !PopulatedTable.this.userSection && "Shortcut".equals(getColumnName(column)) ? Boolean.class : Object.class;
            }
        };
        table = new JTable(model);
        table.setCellSelectionEnabled(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.getColumnModel().getColumn(0).setMaxWidth(40);
        getViewport().add(table);
        setPreferredSize(new java.awt.Dimension(width - 40, 200));
        // showAll must run first: populateTable draws only the rows listed in shown.
        showAll();
        populateTable(null);
    }

    public JTable getTable() {
        return table;
    }

    public int getSelectedRow() {
        return table.getSelectedRow();
    }

    public int getSelectedColumn() {
        return table.getSelectedColumn();
    }

    public void setValueAt(Object value, int row, int column) {
        // Negative rows and column 0 are ignored.
        if (row >= 0 && column > 0) {
            model.setValueAt(value, row, column);
        }
    }

    /** the cell's text, or "" */
    public String getValueAt(int row, int column) {
        // A row or column of -1, meaning nothing is selected, gives "" instead of an exception.
        Object value = row < 0 || column < 0 ? null : model.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    /** the value of heading name in a row */
    private Object cell(Element row, String name) {
        if (!userSection) {
            // The first attribute of a system row is the setting: its name fills the first column
            // and its value the second.
            Attribute setting = (Attribute) row.getAttributes().get(0);
            if (name.equals(names[0])) {
                return setting.getName();
            } else if (name.equals(names[1])) {
                return setting.getValue();
            } else if (name.equals("Shortcut")) {
                Object tick = shortcuts.get(setting.getName());
                // A missing tick counts as unticked; any text holding "true" counts as ticked.
                return tick != null && tick.toString().indexOf("true") != -1;
            }
        }
        String value = row.getAttributeValue(name);
        return value == null ? "" : value;
    }

    /** shows the rows held (those passing the filter) */
    public void populateTable(Object unused) {
        if (table.isEditing()) {
            // An open editor is closed before the rows are cleared.
            table.getCellEditor().stopCellEditing();
        }
        model.setRowCount(0);
        for (int position : shown) {
            Object[] line = new Object[names.length + 1];
            // This is the 1-based position in rows, not in the table, so the numbers skip when a
            // filter is on.
            line[0] = position + 1;
            for (int i = 0; i < names.length; i++) {
                line[i + 1] = cell(rows.get(position), names[i]);
            }
            model.addRow(line);
        }
    }

    /** takes the edits made in the table into the rows */
    public void updateValues() {
        if (table.isEditing()) {
            // Commits a cell still being edited; otherwise its text is not yet in the model.
            table.getCellEditor().stopCellEditing();
        }
        // Table row r maps to rows through shown, so edits land on the right element even under a
        // filter.
        for (int r = 0; r < model.getRowCount() && r < shown.size(); r++) {
            Element row = rows.get(shown.get(r));
            for (int i = 0; i < names.length; i++) {
                Object value = model.getValueAt(r, i + 1);
                String text = value == null ? "" : value.toString();
                if (!userSection) {
                    String setting = ((Attribute) row.getAttributes().get(0)).getName();
                    // Index 0, the setting's name, is never written back; index 1 is its value.
                    if (i == 1) {
                        row.setAttribute(setting, text);
                    } else if (names[i].equals("Shortcut")) {
                        // The cell holds a Boolean, so the map gets "true" or "false".
                        shortcuts.put(setting, text);
                    } else if (i > 1) {
                        row.setAttribute(names[i], text);
                    }
                } else {
                    row.setAttribute(names[i], text);
                }
            }
        }
    }

    public void redraw() {
        model.fireTableDataChanged();
        table.repaint();
    }

    /** removes the selected row */
    public void remove() {
        int selected = table.getSelectedRow();
        if (selected >= 0 && selected < shown.size()) {
            // Edits are saved first because populateTable reloads every cell from rows.
            updateValues();
            rows.remove((int) shown.get(selected));
            // Any filter is cleared, since every position after the removed row shifts down by
            // one.
            showAll();
            populateTable(null);
        }
    }

    /** adds a row after the selected one (or at the end): a copy of it if duplicate, else empty */
    public void insert(boolean duplicate) {
        int selected = table.getSelectedRow();
        // With nothing selected, at is the last row, so the new row goes at the end. With no rows
        // at all it is -1, and the row goes first.
        int at = selected >= 0 && selected < shown.size() ? shown.get(selected) : rows.size() - 1;
        Element added;
        // Duplicating needs a row to copy; when there is none, an empty row is made.
        if (duplicate && at >= 0) {
            added = (Element) rows.get(at).clone();
        } else {
            added = new Element("Rule");
            for (String name : names) {
                added.setAttribute(name, ConfigurationData.getDefaultCellValue(name));
            }
        }
        // Neither shown nor the table changes here, so the row appears only after showAll and
        // populateTable.
        rows.add(at + 1, added);
    }

    /** clears the filter */
    public void showAll() {
        shown.clear();
        for (int i = 0; i < rows.size(); i++) {
            shown.add(i);
        }
    }

    /** shows only the rows whose value in the selected column is that of the selected cell */
    public boolean filterOnSelectedCell() {
        int row = table.getSelectedRow(), column = table.getSelectedColumn();
        if (row < 0 || column < 1) {
            return false;
        }
        String value = getValueAt(row, column);
        List<Integer> matching = new ArrayList<>();
        for (int position : shown) {
            // Only the rows already shown are tested, so repeated calls narrow the filter.
            // populateTable must follow to display the result.
            if (cell(rows.get(position), names[column - 1]).toString().equals(value)) {
                matching.add(position);
            }
        }
        shown.clear();
        shown.addAll(matching);
        return true;
    }

    /** puts the edited rows into the section's list, and returns it */
    public List getValues() {
        // The list is cleared and refilled in place, so anyone holding it sees the edits.
        data.clear();
        data.addAll(rows);
        // Client parameters are applied to the client as soon as they are saved.
        if (section.indexOf("client_parameters") != -1) {
            ClientData.useParameters(data);
        }
        return data;
    }

    /** the shortcut ticks of a system section, setting name to "true" or "false" */
    public HashMap returnShortcuts() {
        HashMap ticks = new HashMap();
        if (!userSection) {
            for (Element row : rows) {
                String setting = ((Attribute) row.getAttributes().get(0)).getName();
                Object tick = shortcuts.get(setting);
                // Every row gets an entry, so a setting with no tick is returned as "false".
                ticks.put(setting, tick != null && tick.toString().indexOf("true") != -1 ? "true" : "false");
            }
        }
        return ticks;
    }
}
