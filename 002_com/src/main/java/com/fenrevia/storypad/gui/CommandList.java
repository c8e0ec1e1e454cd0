/*
 * Builds a fixed lookup from each menu command to the description of the dialog it opens, and a
 * few section names to the same descriptions. The constructor fills the map through two helpers:
 * system entries carry null headers, and user entries carry their header strings. Both helpers
 * store a five-element array whose key prefix is always empty. A dialog takes the text before the
 * first bar of each header as a column name, as PopulatedTable does, so that text is also the
 * attribute name its rows are read and written under.
 */
package com.fenrevia.storypad.gui;

import java.util.HashMap;

/**
 * The configuration dialogs the menu commands open. For each command (and each user section
 * name) get returns {title, column headers or null, section, key prefix, description}. A header
 * is "Name|tooltip|KIND-help", KIND being FIELD (a field name), DATA (a value found in the data)
 * or TYPE; the first header of a user section names the key column of its rows. System sections
 * have no headers of their own (null): they use ConfigurationData's system headers.
 */
public class CommandList extends HashMap<String, Object[]> {

    /**
     * Appended as the last header of every user section, so each row ends with a free-text Comment
     * column that is typed in rather than picked from fields or data.
     */
    private static final String COMMENT = "Comment|User comment|TYPE-A description of what this line does";

    /**
     * Shared first header of maximum_font_size, overwrite, rules, iteration, Default_field_value,
     * markup, aliases, encapsulation, substitution and decomposition, which makes Source_Field the
     * key column of their rows.
     */
    private static final String SOURCE = "Source_Field|Field read|FIELD-Field which the command looks for the raw data to process";

    /**
     * Keys are case-sensitive HashMap keys, so a lookup must use the exact spelling given here,
     * for example "Link_items", "TextOnlyFields" or "Filters", not an all-lower-case form.
     */
    public CommandList() {

        //system sections
        system("pdf", "Pdf settings", "Pdf", "What is extracted from a PDF and how");
        // The command and the section name can differ in case: "database" opens section
        // "Database". The section string, not the command, is what the dialog is told.
        system("database", "Database connections", "Database", "Connections to MySQL and PostgreSQL to save text and images");
        system("sorting", "Sorting", "Sorting", "Fields and order used to sort the stories");
        system("geometry", "Geometry", "Geometry", "Values used to associate items using their position and size");
        system("general", "General settings", "General", "General settings of the program");
        // Unlike most commands, this key starts with a capital letter, so a lookup must spell
        // "Link_items" exactly.
        system("Link_items", "Linked items", "Link_items", "How parts of a story on different pages are linked");
        system("incremental", "Incremental update", "Incremental", "Write out only the stories which have changed");
        system("mapping", "Mapping", "Mapping", "How stories are named and where they are written");
        system("editing", "Editing", "Editing", "How the data is parsed and edited");
        system("email_reports", "Email reports", "Email_reports", "When reports are mailed");
        system("keywords", "Keywords", "Keywords", "Fields checked against the keyword lists");
        system("token_definition", "Token definition", "Token_definition", "The token file and how tokens are added to it");
        // The section name stays lower case here. That is the same spelling
        // PopulatedTable.getValues looks for before it passes the edited rows to
        // ClientData.useParameters.
        system("client_parameters", "Client parameters", "client_parameters", "Settings, colours and look of this client");
        // Another system section whose section name keeps the command's lower-case spelling.
        system("table_extraction", "Table extraction", "table_extraction", "How tables are laid out when extracted");
        system("orphan_objects", "Orphan objects", "Orphan_objects", "Merging of items which belong to no story");

        //user sections
        user("maximum_font_size", "Maximum font size", "Maximum_Font_Size", "Text in a larger font is moved to another field",
                SOURCE, "Destination_Field|Field written|FIELD-Field where any text removed is placed",
                "Maximum_Font_size|Largest size kept|TYPE-Text in a font larger than this is removed",
                "Minimum_Content_size|Smallest text moved|TYPE-Only text longer than this is removed", COMMENT);
        // Value_to_remove is the key column of these rows, and Mandatory and Exclusion qualify it.
        user("remove_furniture", "Page furniture", "Remove_Furniture", "Text removed from the page as furniture (headers and footers)",
                "Value_to_remove|Text to find|DATA-Text which marks an item as furniture",
                "Mandatory|Also needed|DATA-Values, of which one must also be in the item",
                "Exclusion|Not allowed|DATA-Values which stop the item being removed", COMMENT);
        // A user section distinct from the system "geometry" entry, although the names are close.
        // Its thirteen data headers plus COMMENT give fourteen editable columns after the row
        // number.
        user("geometry_data", "Header fonts", "Geometry_data", "Fonts which make text a master (header), break or text item",
                "Type|master_font, break_font or text_font|TYPE-The kind of item this font marks",
                "Family|Font name|TYPE-The font face, as in the FONT tags",
                "Sizes|Font sizes|TYPE-Empty for any, a-b for a range, a,b,c for a list, >n or <n",
                "Allow_as_strap|May be a strap|TYPE-true if a master in this font may join other masters",
                "IsExclusive|Only on first line|TYPE-true if the font only counts on an item's first line",
                "MinTextLength|Fewest characters|TYPE-0 for no limit",
                "MaxTextLength|Most characters|TYPE-0 for no limit",
                "Must_be_caps|Capitals only|TYPE-true if the text must be in capitals",
                "Mandatory|Also needed|DATA-Values, of which one must be in the text",
                "Exclusion|Not allowed|DATA-Values which must not be in the text",
                "MinLineLength|Fewest lines|TYPE-0 for no limit",
                "MaxLineLength|Most lines|TYPE-0 for no limit", COMMENT);
        // Each row pairs one font name with one threshold value.
        user("font_space_thresholds", "Font space thresholds", "Font_space_thresholds", "Spacing needed in a font for a hard space",
                "Font|Font name|TYPE-The font face, as in the FONT tags",
                "Threshold|Space fraction|TYPE-Fraction of the font's space width a gap needs to count as a space", COMMENT);
        // A single data column plus COMMENT, so each row names just one field.
        user("TextOnlyFields", "Text only fields", "TextOnlyFields", "Fields whose tags are removed",
                "Field_name|Field|FIELD-Field whose formatted value has its tags removed", COMMENT);
        // The section name "Display" differs from the command. The same array is also stored under
        // "Display" at the end of the constructor.
        user("display_fields", "Display fields", "Display", "Fields shown in the client and how",
                "Field|Field|FIELD-Field shown in a pane",
                "Font_Name|Font|TYPE-Font of the pane (empty for the default)",
                "Font_Size|Size|TYPE-Font size of the pane",
                "Always_Show|Always shown|TYPE-true to show the pane even when empty",
                "Editable|Editable|TYPE-true if the user may edit the value", COMMENT);
        // The Operator column is free text of kind TYPE, not a list chosen from the data.
        user("Filters", "Filters", "Filters", "Check boxes which show only some of the stories",
                "Name|Label|TYPE-Text of the check box",
                "Field|Field|FIELD-Field tested",
                "Operator|Test|TYPE-How the field is compared with the value",
                "Value|Value|DATA-Value the field is compared with", COMMENT);
        // The attribute name is taken verbatim from the text before the bar, so stored rows must
        // use the spelling "Global_overwite" for that column to show their values.
        user("overwrite", "Overwrite", "Overwrite", "Values written into a field when another field holds a value",
                SOURCE, "Source_Value|Value found|DATA-Value which triggers the overwrite",
                "Target_Field|Field written|FIELD-Field which is overwritten",
                "Current_Value|Value replaced|DATA-Value replaced (empty for any)",
                "New_Value|New value|DATA-Value written",
                "Global_overwite|All stories|TYPE-true to overwrite in every story", COMMENT);
        // Built once because two sections use the same columns. With varargs, passing this array
        // hands over the array itself, so "rules" and "iteration" hold the same String[] object,
        // and a change to one is seen by both.
        String[] rules = {SOURCE, "DestField|Field written|FIELD-Field where the value found is placed",
                "Start_Tag|Start|DATA-Text which starts the value", "End_Tag|End|DATA-Text which ends the value",
                "IfEmpty|Only if empty|TYPE-true to write only into an empty field",
                "GlobalWrite|All stories|TYPE-true to write into every story",
                "TreatAsArray|Numbered fields|TYPE-true to write each value into the next numbered field",
                "DataMustBeCaps|Capitals only|TYPE-true if the value must be in capitals",
                "Capitalisation|Capitalise|TYPE-true to capitalise the value",
                "Mandatory|Also needed|DATA-Values, of which one must be in the value",
                "Exclusion|Not allowed|DATA-Values which must not be in the value",
                "Remove_tokens|Remove tokens|TYPE-true to take the tags out of the value",
                "Move|Move|TYPE-true to remove the value from the source field",
                "Replacement|Replacement|DATA-Text put in place of the value",
                "Prefix|Prefix|DATA-Added to the start of the value", "Suffix|Suffix|DATA-Added to the end of the value", COMMENT};
        // The rules and iteration dialogs show identical columns and differ only in title, section
        // and description.
        user("rules", "Rules", "Rules", "Use data to create derived fields", rules);
        user("iteration", "Iteration", "Iteration", "Rules applied to each of the numbered fields", rules);
        // Minimum_size counts characters, per its help text, and Field is the key column.
        user("mandatory", "Mandatory fields", "Mandatory", "Fields a story must fill to be kept",
                "Field|Field|FIELD-Field which must hold a value",
                "Minimum_size|Fewest characters|TYPE-Characters the value needs", COMMENT);
        // The help text of Maximum_size gives three cases chosen by the sign of the value: zero,
        // above zero and below zero.
        user("Default_field_value", "Default values", "Default_field_value", "Values of empty fields, and largest sizes",
                SOURCE, "Default_value|Default|DATA-Value used when the field is empty",
                "Maximum_size|Largest size|TYPE-0 no limit; above 0 truncates; below 0 uses the default", COMMENT);
        // Column order follows header order: Field_Prefix, Line_Prefix, Line_Suffix, Field_Suffix.
        // The field affixes wrap the per-line ones in the table.
        user("markup", "Markup", "Markup", "Text added around fields and lines",
                SOURCE, "Field_Prefix|Field start|DATA-Added before the field",
                "Line_Prefix|Line start|DATA-Added before each line", "Line_Suffix|Line end|DATA-Added after each line",
                "Field_Suffix|Field end|DATA-Added after the field", COMMENT);
        // The command "initial_fields" opens section "Data_dictionary". That section name is also
        // added as a key further down.
        user("initial_fields", "Data dictionary", "Data_dictionary", "Markers in the data which start each field",
                "Field|Field|FIELD-Field the text after the marker goes into",
                "Line_value|Marker|DATA-Text in the data which starts the field",
                "Type|Type|TYPE-IMAGE for a field holding an image name", COMMENT);
        // Replaces whole values of the source field, unlike the tag-based sections.
        user("aliases", "Aliases", "Aliases", "Whole values replaced by another",
                SOURCE, "Source_Value|Value|DATA-Value which is replaced",
                "Maps_to|Replacement|DATA-Value put in its place", COMMENT);
        // Only two data columns besides the source field, written around the value on output
        // according to the description.
        user("encapsulation", "Encapsulation", "Encapsulation", "Text written around a field's value on output",
                SOURCE, "Prefix|Prefix|DATA-Written before the value", "Suffix|Suffix|DATA-Written after the value", COMMENT);
        // TreatAsArray here has the same column name as in rules and decomposition, so rows of
        // each section store it under one attribute name.
        user("substitution", "Substitution", "Substitution", "Fields whose data goes into another field",
                SOURCE, "DestField|Field written|FIELD-Field the data goes into",
                "TreatAsArray|Numbered fields|TYPE-true to use the next numbered field", COMMENT);
        // Start_Value and End_Value mark the span taken from inside tokens. Remove_markers decides
        // whether that start and end text is kept.
        user("decomposition", "Decomposition", "Decomposition", "Extract data from inside tokens and place it in a field",
                SOURCE, "DestField|Field written|FIELD-Field where the data extracted is placed",
                "Start_Value|Start|DATA-Text which starts the data", "End_Value|End|DATA-Text which ends the data",
                "IfEmpty|Only if empty|TYPE-true to write only into an empty field",
                "TreatAsArray|Numbered fields|TYPE-true to use the next numbered field",
                "Prefix|Prefix|DATA-Added to the start of the data", "Suffix|Suffix|DATA-Added to the end of the data",
                "Remove_markers|Remove markers|TYPE-true to take the start and end text out", COMMENT);
        // The section name "Tag_map" differs from the command "tokens". Filter is of kind FIELD,
        // although its tooltip says it may hold a font name.
        user("tokens", "Token map", "Tag_map", "Tokens found in the data and what they are mapped to",
                "Token|Token|DATA-The token as found in the data",
                "Filter|Field or font|FIELD-Only map the token in this field or font (empty for all)",
                "Mapping|Mapped to|DATA-Text the token is replaced with", COMMENT);

        //user sections also by their section names
        put("Display", get("display_fields"));
        // This must run after the user calls above, or get would return null and the alias would
        // map to null. The alias shares the same array object as "initial_fields", as "Display"
        // does with "display_fields".
        put("Data_dictionary", get("initial_fields"));
    }

    /**
     * System entries get null headers, so a caller must supply ConfigurationData's system headers
     * for them.
     */
    private void system(String command, String title, String section, String description) {
        // Layout of every entry: index 0 title, 1 headers, 2 section, 3 key prefix (always empty
        // here), 4 description.
        put(command, new Object[]{title, null, section, "", description});
    }

    /**
     * The header strings arrive as varargs, in the order the dialog lays out its columns after the
     * row number.
     */
    private void user(String command, String title, String section, String description, String... headers) {
        // The varargs array is stored without copying, which is why "rules" and "iteration" share
        // one headers array.
        put(command, new Object[]{title, headers, section, "", description});
    }
}
