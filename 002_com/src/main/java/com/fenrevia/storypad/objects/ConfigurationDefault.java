/*
 * Holds the built-in configuration as one flat table of flag, name and default triples, cut into
 * system and user sections by header rows, and builds its lookups by walking that table in steps
 * of three. The constructor fills the static boolean and enterprise name sets and four per-section
 * counters, while loadDefaultMapping builds the section contents, the system section set and the
 * skeleton. Lookups on those maps give false, zero or null until their builder has run;
 * isDefaultUserSection starts loadDefaultMapping itself. getDefaultValue rescans the table each
 * call and stores the hit's section for getDefaultSection.
 */
package com.fenrevia.storypad.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Default parameter settings for system modules
 *
 */
public class ConfigurationDefault
{
    /**
     * Filled only by loadDefaultMapping; user sections and the banner rows under the placeholder
     * name xx get entries too, e.g. Geometry maps to algorithm_name and minimum_chars.
     */
    private static HashMap<String, Vector<String>> system_sections = new HashMap<>(); /* key=section name,value=list of entries in section */
    /**
     * Like the other three counters, filled by the constructor and read through static getters
     * that return 0 for names never stored.
     */
    private static HashMap<String, Integer> ent_boolean_count = new HashMap<>(); /* key=section name,value=number of enterprise boolean variables in section */
    private static HashMap<String, Integer> ent_nonboolean_count = new HashMap<>(); /* key=section name,value=number of enterprise non-boolean variables in section */
    /**
     * Stays null until loadDefaultMapping runs; the stored value is only a marker, since callers
     * test containsKey.
     */
    private static HashMap<String, String> mappings = null;/* key=name of each default system section */
    /**
     * Names flagged b in a system section or before the first header, filled by the constructor;
     * the value x only marks presence.
     */
    private static HashMap<String, String> is_boolean=new HashMap<>();
    private static HashMap<String, Integer> user_nonboolean_count = new HashMap<>(); /* key=section name,value=number of user non-boolean variables in section */
    /**
     * Shared by all callers: each successful getDefaultValue overwrites it with the hit's section
     * name, and a miss leaves it unchanged.
     */
    private static String section = "";
    /**
     * Read as triples of flag, name and default, so the length must stay a multiple of three or
     * the loops index past the end. A flag containing b marks a boolean and e an enterprise
     * variable. A name containing _SECTION is a header whose text after the colon, up to the next
     * space, names the section, and USER in it makes a user section whose rows are left out of the
     * counts, flag sets, shortcut list and skeleton. Defaults keep their trailing ** notes
     * verbatim.
     */
    private static String[] default_values = {
        "", "**Configuration file for Storypad", "",
        "", "**", "",
        "", "**if any values are missing, the program will use its default", "",
        "", "**Process will halt if it cannot find one", "",
        "", "**write the culprit to configuration.err in the csd", "",
        "", "**", "",
        "", "**Do not add your own lines for comments - place after any flag", "",
        "", "**", "",
        "", "**", "",
        /*PDF_SETTINGS*/
        "", "***************SYSTEM_SECTION:Pdf", "",
        "", "space_thresh_hold", "0.8 **Percentage of space character needed for space to be inserted",
        "", "image_scale", "72 **dpi to use when creating raw images. Suggested values 72 or 144",
        "b", "draw_screen_interactively", "true ** draw screen as file in decoded",
        "b", "drop_text_gap", "true **tells program to test if gap between drop and text is big enough for a space",
        "b", "process_text", "true **tell program to extract text",
        "b", "process_images", "true **tell program to extract images",
        "b", "process_shapes", "true **tell program to extract shapes",
        "e", "default_data_field", "TEXT **field data placed in for further processing", /*Default field to add text to*/
        /*ORPHAN_ITEMS*/
        "", "***************SYSTEM_SECTION:Orphan_objects", "",
        "e", "orphan_field_name", "BYLINE \t** Field which may be placed in own record",
        "e", "orphan_masterfield_name", "TEXT \t** Must be present in item we merge into and not in orphan",
        "e", "merge_orphans", "false \t\t** switch on functions",
        "e", "minimum_matches_required", "1 \t** minimum number of keywords matches needed",
        "be", "show_matches", "false \t\t** display any matches in logfile",
        //DATABASE///////////////////////////
        "", "***************SYSTEM_SECTION:Database", "",
        "", "MYSQL_text_table", "pdf_text **Name of MySQL table",
        "", "MYSQL_image_table", "pdf_images **Name of MySQL table",
        "", "MYSQL_user", "storypad **Name of user to write data (do not add @hostname)",
        "", "MYSQL_password", "storypad **Password for user",
        "", "MYSQL_driver", "org.gjt.mm.mysql.Driver **jdbc driver",
        "", "MYSQL_connection", "jdbc:mysql://dbhost.example:3306/storypad_data **jdbc connection",
        "", "PostgreSQL_text_table", "pdf_text **Name of PostgreSQL table",
        "", "PostgreSQL_image_table", "pdf_images **Name of MySQL table",
        "", "PostgreSQL_user", "storypad **Name of user to write data (do not add @hostname)",
        "", "PostgreSQL_password", "storypad **Password for user",
        "", "PostgreSQL_driver", "org.postgresql.Driver **jdbc driver for PostgreSQL",
        "", "PostgreSQL_connection", "jdbc:postgresql://dbhost.example/storypad_data **jdbc connection for PostgreSQL",
        //SORT ORDER
        "", "***************SYSTEM_SECTION:Sorting", "",
        "e", "tertiary_sort_field", "OBJECT_X1 ** Field used for sort where tertiary values equal",
        "e", "primary_sort_field", "PAGE_ID ** Field used for sort",
        "e", "secondary_sort_field", "OBJECT_Y1 ** Field used for sort where primary values equal",
        "e", "comparison_type", "numeric_value ** Type of comparison numeric value=its value as a number (excluding values)",
        "be", "use_sort", "false ** if sort is switched on",
        "be", "ignore_tags", "false ** Whether tokens are included in calculations (can be over-ridden by comparison)",
        "be", "primary_reverse_order", "false ** allows order to be reversed for primary field",
        "be", "secondary_reverse_order", "true ** allows order to be reversed for secondary field",
        "be", "tertiary_reverse_order", "false ** allows order to be reversed for tertiary field",
        //GEOMETRIC ANALYSIS
        "", "***************SYSTEM_SECTION:Geometry", "",
        "", "algorithm_name", " Objects ** if present function will apply this to page metrics",
        "", "minimum_chars", "5 ** Minimum number of characters a TEXT/MASTER/BREAK object must contain if no value set",
        //MAXIMUM_FONT_SIZE
        "", "***************USER_SECTION:Maximum_Font_Size", "",
        /*REMOVE FURNITURE/FOOTERS*/
        "", "***************USER_SECTION:Remove_Furniture", "",
        //GEOMETRY DESCRIPTION
        "", "***************USER_SECTION:Geometry_data", "",
        "", "***************USER_SECTION:Font_space_thresholds", "",
        "", "***************USER_SECTION:TextOnlyFields", "",
        "", "***************USER_SECTION:Display", "",
        "", "TEXT", "| | | | | |",
        //FILTERS
        "", "***************USER_SECTION:Filters", "",
        "", "***************USER_SECTION:Overwrite", "",
        "", "***************USER_SECTION:Iteration", "",
        "", "***************USER_SECTION:Mandatory", "",
        "", "***************USER_SECTION:Default_field_value", "",
        "", "***************USER_SECTION:Markup", "",
        "", "***************USER_SECTION:Data_dictionary", "",
        "", "ID", "<ID> | | |",
        "", "FONT_SIZE", "<FONT_SIZE> | | |",
        "", "OBJECT_X1", "<OBJECT_X1> | | |",
        "", "OBJECT_Y1", "<OBJECT_Y1> | | |",
        "", "OBJECT_X2", "<OBJECT_X2> | | |",
        "", "OBJECT_Y2", "<OBJECT_Y2> | | |",
        "", "OBJECT_FONTS", "<OBJECT_FONTS> | | |",
        "", "PAGE", "<PAGE_ID> | | |",
        "", "OBJECT_HEIGHT", "<OBJECT_HEIGHT> | | |",
        "", "IMAGE", "zz |IMAGE | |",
        "", "WIDTH", "<WIDTH> | | |",
        "", "HEIGHT", "<HEIGHT> | | |",
        "", "RAWDATA", "<RAW> | | |",
        "", "PLOT", "<PLOT> | | |",
        "", "LINE_COUNT", "<LINE_COUNT> | | |",
        "", "TEXT", "<TEXT> | | |",
        "", "TYPE", "<TYPE> | | |",
        "", "SHAPE", "<SHAPE> | | |",
        "", "***************USER_SECTION:Aliases  ", "",
        "", "***************USER_SECTION:Encapsulation", "",
        "", "***************USER_SECTION:Substitution", "",
        "", "***************USER_SECTION:Rules **Use data to create derived fields", "",
        "", "***************USER_SECTION:Decomposition **Extract data from inside tokens and place it in a field", "",
        //SYSTEM OPTIONS
        "", "***************SYSTEM_SECTION:General", "",
        "", "character_encoding", "ISO8859_1 **Type of char encoding (ie ISO8859_1,ASCII,CP1252)",
        "", "characters_allowed", "150, 134, 135 **If command line mode C is on these values are allowed",
        "", "current_backup", "1",
        "", "max_backup", "5 ** number of backup files to keep",
        "", "use_first_field", "LAYREFERENCE PAGE **fields where we use first value, don't merge both together (separate values with space)",
        "", "forbidden_characters", "./\\=? -_ ** characters which must be removed from any name",
        "b", "archive_file", "true ** If true, processed files will be placed in processed_directory",
        "b", "debug", "false ** place extra info into the log",
        "b", "lock_file", "false ** use lock file to stop multiple instances",
        "b", "user_delete", "false ** determines whether the file is deleted. Only valid in the client.",
        "b", "mandatory_as_AND_function", "false ** Mandatory section checks for ALL if true, for only ANY rule if false",
        "b", "database_is_unicode", "false ** Tells program whether to wrte out data as ASCII or unicode stream",
        "e", "story_file_template", "default.cfg ** Spooled to generate the output file",
        "e", "story_sql_template", "default_sql.cfg ** Spooled to generate the output file",
        "e", "custom_classes", "** class module we can install",
        //LINK_ITEMS/////////////
        "", "***************SYSTEM_SECTION:Link_items", "",
        "e", "linked_checksum_fields", "EDITION STORY_DATE **fields which must have same values",
        "e", "link_expiration", " 2 **days to expire after",
        "e", "field_to_check", "JUMPSTORY ** Look in this field to see if jump story",
        "e", "significant_characters", "0 ** number of characters we compare in story name 0=all -1=ignore",
        "e", "differing_field", "PAGE **Must be have 2 different values for linked items to be linked",
        "e", "common_value", "page %PAGE% ** If the value from this field is in the Field_to_check, two items will be merged back into one",
        "e", "child_string_identifier", "from ** string which will be found in story to come second",
        "be", "use_link", "false ** Switches on linked function if true",
        /*INCREMENTAL UPDATE */
        "", "***************SYSTEM_SECTION:Incremental", "",
        "e", "checksum_fields", "TEXT HEADLINE IMAGE PAGE ** fields used to generate checksum",
        "e", "key_fields", "LAYREFERENCE DAY PAGE ** Used for primary key",
        "e", "expiration", "2 ** number of DAYS item checked",
        "be", "use_incremental", "false ** use the incremental routines",
        /*MAPPING ================*/
        "", "***************SYSTEM_SECTION:Mapping", "",
        "e", "default_name", "NAME ** list of fields whose contents are used to generate the name",
        "e", "max_name_length", "60 ** maximum length of file name - longer names will be truncated",
        "e", "output_path", "** list of fields whose contents are used to generate the path below root",
        "e", "default", "ALL ** field that data goes into if there is no dd",
        "e", "composite_file", "** if a value is present, this will override for output file",
        "be", "rename_stories", "false ** stories will be renamed after rules applied using default_name",
        //EDITING SYSTEM
        "", "***************SYSTEM_SECTION:Editing", "",
        "", "values_deliminator", ", **Separates multiple values in certain fields such as exclusion/mandatory",
        "b", "add_spaces", "false ** Will add spaces to end of each line as data is parsed if required",
        "e", "other_characters", "\"' ** characters other than space/token where we break data",
        "e", "file_suffix", ".html ** File ending for ouptut files",
        "e", "token_deliminator", "| ** used internally and in the template as a marker",
        "e", "auto_merge", "0 ** files with the same first n characters are merged together, unless they also contain the merge exception string", //merges stories with same name
        "e", "merge_exception_string", "tt ** Do not merge stories containing this in its name - not case sensitive",
        "e", "post_validation_fields", "** Files with these fields filled will get a true validated field. Others will be empty.",
        "e", "file_token_deliminators", "\" - < ' ** List of characters which can end a token in the template file",
        "e", "file_filter_value", "tim ** ignore files with names containing this string",
        "be", "show_rule", "true ** Add in the rules so we can see....",
        "be", "remove_furniture", "false ** allows content to be set as furniture and removed",
        "be", "check_font_sizes", "false ** the values in maximum_font_size are applied to specified fields",
        "be", "validate_record", "false ** If true will ignore stories which do not contain at least one manatory field as psecified in the mandatory fields section.",
        "be", "force_tags", "false ** Tags are added to the start and end of each line, which can cause problems if tags over several lines. This limits such tags appearing inside tags. Se tto false if tags may be split over lines.",
        "be", "disable_rules", "false **turn off all rules",
        "be", "check_fields", "false **sets if default_field_values section applied to data",
        "be", "reject_oversize_stories", "true **If a story has an overlength field it will be rejected",
        "be", "keep_tags", "false **If tokens are left as raw values or translated to user defined settings",
        "", "***************SYSTEM_SECTION:Email_reports", "",
        "e", "minimum_number_of_stories", "0 **Send email if less than n stories generated",
        "e", "append_fields", "HEADLINE JUMPSTORY **Fields we tag on in report",
        "be", "archive_emails", "false ** generate a hard copy in email_archive",
        "", "***************SYSTEM_SECTION:table_extraction", "",
        "", "border_width", "0 **Border to put around cells (0=none)",
        "b", "keep_font_information", "true **Preserve font tokens (ie <FONT face=...> in HTML",
        "b", "keep_width_information", "true **Preserve width data extracted from table in HTML",
        "b", "keep_alignment_information", "true **Preserve alignment (left,center,right) extracted from table in HTML",
        "", "***************SYSTEM_SECTION:Keywords", "",
        //Keywords data
        "e", "valid_keyword_fields", "SECTION ** list of fields we check for keywords",
        "e", "new_keyword_fields", "SECTION ** list of fields we check for new keywords",
        "e", "punctuation", "\";.,;():-' ** Items to remove from keywords",
        "e", "keyword_deliminator", ", ** separates any entries in the keyword file",
        "be", "use_keywords", "false ** whether to have a keyword field",
        "be", "use_whole_field", "false ** if true uses whole field value rather than each word",
        "", "***************SYSTEM_SECTION:Token_definition", "",
        "e", "token_file", "deftags.xml\t**Actual file",
        "e", "transient_token_characters", ".!%, =- ** characters which indicate this tag should not be added to the token file",
        "e", "wild_cards", "** list of space deliminated token wildcards (ie <T would allow <TABLE <TR etc)",
        "be", "add_token_flag", "false **If new tags are added to token file",
        "be", "pair_tags", "false ** Make sure tags matched and eliminate duplicates",
        "", "***************SYSTEM_SECTION:client_parameters", "",
        "", "dialog_width", "500 ** width of window displaying options",
        "", "dialog_height", "500 ** heigth of window dispalying options",
        "e", "max_text_size", "0 ** truncates values over this size in display fields. useful when developing rules to speed up work 0=off",
        "e", "forbidden_chars", "[] **characters user is not allowed to enter into fields (ie token deliminators",
        "", "***************SYSTEM_SECTION:End", ""
    };
    /**
     * Names flagged e outside user sections, filled by the constructor alongside is_boolean; a be
     * row lands in both.
     */
    private static HashMap<String, String> is_enterprise = new HashMap<>();
    private static HashMap<String, Integer> user_boolean_count = new HashMap<>(); /* key=section name,value=number of user boolean variables in section */
    /**
     * Null until loadDefaultMapping runs; also holds the ** banner rows that precede the first
     * header.
     */
    private static ArrayList<String> skeleton = null; /* section headers and system section variables in file order */

    /**
     * Walks the table once, counting each row outside user sections into one of four buckets by
     * flag and storing a section's four counts when the next header is reached. Repeated
     * construction puts the same values again, so the static maps do not change. Example: Pdf has
     * two plain rows, five b rows and one e row, so its stored counts are user non-boolean 2, user
     * boolean 5, enterprise non-boolean 1 and enterprise boolean 0.
     */
    public ConfigurationDefault()
    {
        boolean usersection = false, isboolean, isenterprise;
        int default_length = default_values.length;
        // section_name starts as the placeholder xx, so the banner rows before the first header
        // are counted under xx as nine user non-boolean rows.
        String section_name = "xx", current_section = "";
        int user_boolcount = 0, user_nonboolcount = 0, ent_boolcount = 0, ent_nonboolcount = 0;

        // Steps of three land ii on each flag slot, with the name at ii + 1.
        for (int ii = 0; ii < default_length; ii += 3)
        {
            current_section = default_values[ii];
            String variable = default_values[ii + 1];
            isboolean = false;
            isenterprise = false;

            // Header rows are skipped here even in a system section, and rows after a USER header
            // stay uncounted and unflagged until a SYSTEM header resets usersection.
            if (!usersection & variable.indexOf("_SECTION") == -1)
            {
                // indexOf rather than equals lets a be flag set both the boolean and the
                // enterprise mark.
                if (current_section.indexOf("b") != -1)
                {
                    isboolean = true;
                    is_boolean.put(variable, "x");
                }
                if (current_section.indexOf("e") != -1)
                {
                    isenterprise = true;
                    is_enterprise.put(variable, "x");
                }

                /* build counts */
                if (isboolean & isenterprise)
                {
                    ent_boolcount++;
                }
                else if (!isboolean & isenterprise)
                {
                    ent_nonboolcount++;
                }
                else if (isboolean & !isenterprise)
                {
                    user_boolcount++;
                }
                else if (!isboolean & !isenterprise)
                {
                    user_nonboolcount++;
                }
            }

            // A section's counts are saved only when the next header arrives; the last section,
            // End, is never saved, and the getters report it as 0, the same as its empty row set
            // would give.
            if (variable.indexOf("_SECTION") != -1)
            {
                /* store previous section count */
                user_boolean_count.put(section_name, new Integer(user_boolcount));
                user_nonboolean_count.put(section_name, new Integer(user_nonboolcount));
                ent_boolean_count.put(section_name, new Integer(ent_boolcount));
                ent_nonboolean_count.put(section_name, new Integer(ent_nonboolcount));

                section_name = extractDefaultSectionName(variable);
                if (variable.indexOf("USER") != -1)
                {
                    usersection = true;
                }
                else
                {
                    usersection = false;
                }
                // Counters restart at zero, so a user section stores four zeros when the following
                // header saves it.
                user_boolcount = 0;
                user_nonboolcount = 0;
                ent_boolcount = 0;
                ent_nonboolcount = 0;
            }
        }
    }

    /* Creates a list of the system section variables, each set to "false" */
    public final HashMap<String, String> getDefaultShortcutList()
    {
        boolean usersection = false;
        int default_length = default_values.length;
        String section_name = "xx";
        String variable;
        HashMap<String, String> shortcut_list = new HashMap<>();

        for (int ii = 0; ii < default_length; ii += 3)
        {
            variable = default_values[ii + 1];

            // Keeps rows outside user sections that are neither headers nor ** banner lines, so
            // boolean and non-boolean system names such as space_thresh_hold alike map to false.
            if (!usersection & variable.indexOf("_SECTION") == -1 & variable.indexOf("**") == -1)
            {
                shortcut_list.put(variable, "false");
            }

            // Each header switches usersection for the rows after it, e.g. after the
            // Maximum_Font_Size header nothing is added until the General SYSTEM header.
            if (variable.indexOf("_SECTION") != -1)
            {
                section_name = extractDefaultSectionName(variable);
                if (variable.indexOf("USER") != -1)
                {
                    usersection = true;
                }
                else
                {
                    usersection = false;
                }
            }
        }
        return shortcut_list;
    }

    /**
     * Null until loadDefaultMapping has run, directly or through isDefaultUserSection; the stored
     * list itself is handed out.
     */
    public final ArrayList<String> getDefaultSkeleton()
    {
        return skeleton;
    }

    /**
     * Returns 0 for a section never stored, including unknown names and End; user sections also
     * give 0, as their counters stay at zero. Meaningful only after a constructor call.
     */
    public static final int getEnterpriseNonBooleanCount(String name)
    {
        int value = 0;
        Object obj = ent_nonboolean_count.get(name);
        if (obj != null)
        {
            value = ent_nonboolean_count.get(name).intValue();
        }
        return value;
    }

    /**
     * Scans only the name slots at indices 1, 4, 7 and so on, and returns the raw default at the
     * next index, trailing ** note included, or null on no match. Header names met on the way
     * track the current section, copied to the shared section field only on a hit. The first match
     * wins: TEXT returns the Display row of bars and sets the section to Display, never reaching
     * the Data_dictionary TEXT row.
     */
    public static final String getDefaultValue(String variable)
    {
        int default_length = default_values.length, step = 3;
        String current_section = "", hit_value = null;
        for (int ii = 1; ii < default_length; ii += step)
        {
            if (variable.equals(default_values[ii]))
            {
                hit_value = default_values[ii + 1];
                // Setting ii past the end stops the scan at the first match.
                ii = default_length + 1;
                section = current_section;
            }
            else if (default_values[ii].indexOf("SECTION") != -1)
            {
                current_section = extractDefaultSectionName(default_values[ii]);
            }
        }
        return hit_value;
    }

    /**
     * Reflects only the latest successful getDefaultValue call, since all callers share one static
     * field.
     */
    public static final String getDefaultSection()
    {
        return section;
    }

    /**
     * Same lookup as the other counters: 0 when the section was never stored; Orphan_objects gives
     * 1 from its single be row, show_matches.
     */
    public static final int getEnterpriseBooleanCount(String name)
    {
        int value = 0;
        Object obj = ent_boolean_count.get(name);
        if (obj != null)
        {
            value = ent_boolean_count.get(name).intValue();
        }
        return value;
    }

    /**
     * 0 for unknown names and for every user section; Pdf gives 5.
     */
    public static final int getUserBooleanCount(String name)
    {
        int value = 0;
        Object obj = user_boolean_count.get(name);
        if (obj != null)
        {
            value = user_boolean_count.get(name).intValue();
        }
        return value;
    }

    /**
     *
     * this creates the value strings displayed to the user. They include intstructions
     *
     */
    public static final Vector<String> getDefaultConfigurationValues()
    {
        /* return all default values */
        int default_length = default_values.length;
        // Capacity is the full table length, though only one entry per triple is added.
        Vector<String> value_list = new Vector<>(default_length);
        for (int ii = 1; ii < default_length; ii += 3)
        {

            // Every row, headers and banner lines included, becomes name, a spaced colon, then the
            // raw default, with flags left out; the image_scale row gives image_scale : 72
            // followed by its ** note.
            value_list.addElement(default_values[ii] + " : " + default_values[ii + 1]);
        }

        return value_list;
    }

    /**
     * Takes the text after the first colon up to the next space after it, trimmed: a Rules header
     * with a trailing ** note gives Rules, and Aliases with trailing spaces gives Aliases. Without
     * a colon the input comes back unchanged.
     */
    public static final String extractDefaultSectionName(String section)
    {
        /*extract section name*/
        int position = section.indexOf(":"), endpos;
        endpos = section.indexOf(" ", position);
        if (endpos == -1)
        {
            endpos = section.length();
        }

        if (position != -1)
        {
            section = section.substring(position + 1, endpos).trim();
        }
        return section;
    }

    /**
     * True only for names the constructor marked e; false for every name before any instance is
     * built.
     */
    public static final boolean isVariableEnterprise(String variable)
    {
        boolean enterprise = false;
        if (is_enterprise.get(variable) != null)
        {
            enterprise = true;
        }
        ;
        return enterprise;
    }

    /**
     * Returns the default value for a cell of the named column ("false", "true" or empty)
     *
     */
    public static final String getDefaultCellValue(String name)
    {
        // Matching is a substring search, so part of a name also hits: Move gives false, Editable
        // gives true, and a name found in neither string gets the empty value.
        String special = "#Allow_as_strap#IsExclusive#Move#Must_be_caps#Only_under_Shape##Remove_markers#Always_Show#Remove_tokens#Capitalisation#TreatAsArray#GlobalWrite#IfEmpty#DataMustBeCaps#";
        String special_true = "#Editable#";
        String value = "";
        if (special.indexOf(name) != -1)
        {
            value = "false";
        }
        // Checked after the false list, so a fragment found in both strings ends up true, e.g. it,
        // which appears in GlobalWrite and Editable.
        if (special_true.indexOf(name) != -1)
        {
            value = "true";
        }
        return value;
    }

    /**
     * True only for names the constructor marked b, such as debug or show_matches; false before
     * any instance is built.
     */
    public static final boolean isVariableBoolean(String name)
    {
        boolean boolvar = false;
        if(is_boolean.get(name)!=null)
            boolvar=true;

        return boolvar;
    }

    /**
     * Loads the mappings on first use, then reports true for any name that is not a system
     * section, so user sections, unknown names and xx all count as user sections.
     */
    public static final boolean isDefaultUserSection(String name)
    {
        boolean home = true;
        if (mappings == null)
        {
            loadDefaultMapping();
        }
        if (mappings.containsKey(name))
        {
            home = false;
        }
        return home;
    }

    /**
     * 0 for unknown names and user sections; the banner placeholder xx gives 9.
     */
    public static final int getUserNonBooleanCount(String name)
    {
        int value = 0;
        Object obj = user_nonboolean_count.get(name);
        if (obj != null)
        {
            value = user_nonboolean_count.get(name).intValue();
        }
        return value;
    }

    /**
     * Returns the stored Vector of non-header names for a section, user sections included, or null
     * before loadDefaultMapping, for unknown names and for End; Display gives just TEXT.
     */
    protected final Vector<String> getDefaultSystemSection(String name)
    {
        return system_sections.get(name);
    }

    /* to speed detection of the default sections populate these two structures */
    protected static final void loadDefaultMapping()
    {
        int default_length = default_values.length;
        boolean usersection = false, inuse;
        Vector<String> section_values = new Vector<>();

        // Rebuilds mappings and skeleton from scratch on each call, while system_sections entries
        // are overwritten with the same contents, so repeated calls give the same result.
        mappings = new HashMap<>();

        skeleton = new ArrayList<>();
        String variable, section_name = "xx";
        for (int ii = 0; ii < default_length; ii += 3)
        {
            variable = default_values[ii + 1];
            inuse = false;

            // Headers always pass, so the skeleton keeps every section name while rows inside user
            // sections are dropped; the check runs before a header updates usersection, which is
            // why a USER header itself still gets in.
            if (!usersection | variable.indexOf("_SECTION") != -1)
            {
                inuse = true;
            }

            /* add section names and system variables to an array */
            if (inuse)
            {
                skeleton.add(variable);
            }

            /* Add section values to Vector */
            if (variable.indexOf("_SECTION") != -1)
            {
                // A section's names are stored under its name when the next header arrives, so the
                // placeholder xx receives the banner rows and the final End section is never
                // stored.
                system_sections.put(section_name, section_values);
                section_values = new Vector<>();
                section_name = extractDefaultSectionName(variable);
                if (variable.indexOf("USER") != -1)
                {
                    usersection = true;
                }
                else
                {
                    usersection = false;
                    // Only SYSTEM headers enter mappings, which is what isDefaultUserSection
                    // tests.
                    mappings.put(section_name, "**"); /*acts as ident marker*/
                }
            }
            else
            {
                section_values.addElement(variable);
            }
        }
    }
}
