/*
 * Turns raw decoded field text into formatted output by tokenising it on configured delimiters,
 * separating tag tokens from plain text, and replacing both through the token tables.
 * formatAllFields drives one data row: it dehyphenates DEFAULT_DATA, saves raw copies, runs
 * decomposition rules, moves oversized-font text to other fields, then calls format (licence level
 * 3) or strips tags, and collects keywords. format relies on singleCharFormat, removeHyphenation
 * and remapValue, and adds to the shared words buffer, while keywordScan grows keyword_field;
 * formatAllFields writes both out and resets them only after its last field. font_family,
 * current_weight and last_weight_token are reset when format starts and are read by remapValue and
 * singleCharFormat during that call.
 */
package com.fenrevia.storypad;

import com.fenrevia.storypad.expansion.Custom;
import com.fenrevia.storypad.objects.KeyWords;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.objects.XHTMLTagging;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.ToUnicode;
import com.fenrevia.utils.functions.RemoveNonTokenChars;
import com.fenrevia.utils.functions.SendEmail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * formats decoded field data using the configured tokens, keywords and rules
 */
public class DecoderFormatter extends DecoderIO {

    /**
     * Keyword list used for ignore-word checks when building WORDS, for keyword matches and as one
     * of the sources that confirm a dehyphenated root word.
     */
    protected KeyWords current_keywords;

    //custom class and flags to show it exists
    protected Custom current_custom = null;
    /**
     * In hermes mode, holds the mapped value of the most recent token containing "<CF", so that a
     * later "</CF>" can emit the matching closing bold and italic tags.
     */
    protected String last_selection = "";
    /**
     * When true, formatAllFields passes every non-PDF field through current_custom.preFormatData
     * before any other rule, so current_custom must then be set.
     */
    protected boolean hasCustomCode = false;
    
    /**
     * Separator placed between keywords appended by keywordScan; it is only inserted once
     * keyword_field already holds more than one character.
     */
    protected String keyword_deliminator = " ";
    /**
     * When true, keywords come from the whole tag-stripped field value instead of from the
     * word-by-word scan in keywordScan.
     */
    protected boolean use_whole_field = false;
    /**
     * Any unmapped tag whose text contains one of these characters is discarded, so it is never
     * learned as a new token.
     */
    protected String transient_tokens = "";
    /**
     * Delimiters handed to the StringTokenizer in format with returnDelims on, so each delimiter
     * arrives as its own token; the tag start and end characters must be among them for tags to be
     * recognised.
     */
    protected String format_token_deliminators = "";
    /**
     * Turns on keyword collection; it also forces fields to be formatted even when keep_tags is
     * set.
     */
    protected boolean use_keywords = false;

    /**
     * Characters that split stripped field text into keyword candidates; with these defaults
     * spaces do not split, so a candidate is the whole run of text between punctuation marks.
     */
    protected String keyword_deliminators = ".,:/\\";

    protected char internal_end_char = '>';

    protected String post_validation_fields = "";
    /**
     * Passed to wordExists to decide which fields may contribute keywords.
     */
    protected String valid_keyword_fields = "";
    /**
     * remapValue applies its hermes tag rules when this contains "hermes"; it must be non-null
     * before remapValue runs.
     */
    protected String custom_module;

    /**
     * Passed unchanged to the custom preFormatData routine.
     */
    protected boolean first_time = false;

    /**
     * Enables per-token hyphen removal inside format; DEFAULT_DATA is dehyphenated by
     * formatAllFields regardless of this flag.
     */
    protected boolean remove_hyphenation = false;

    /**
     * An unmapped tag that begins with this character followed by '~' is dropped rather than
     * learned as a token.
     */
    protected char internal_start_char = '<';

    /**
     * A token found in this string is handled as a delimiter in format, never as text; it must be
     * set before format is called.
     */
    protected String token_deliminators;

    /**
     * Space-separated fragments; in remapValue a token containing any of them maps to itself, so
     * it is output unchanged.
     */
    protected String wild_cards = "";
    
    /**
     * Words from these fields are not added to WORDS; the field name is matched by substring
     * search over this whole string.
     */
    protected final String geometric_fields = "#OBJECT_FONTS#PAGE#LINE_COUNT#OBJECT_X1#"
            + "OBJECT_Y1#OBJECT_X2#OBJECT_Y2#OBJECT_WIDTH#OBJECT_HEIGHT#COLUMNS#";

    /**
     * Characters treated as hyphens by the checks in format, removeHyphenatedWords and
     * removeHyphenation.
     */
    protected final String hyphen_values = "-\u00ad-\u2020\u0097";

    /**
     * Static, so shared by all instances; a token found in this string makes the following token
     * overwrite the last output character.
     */
    protected static String escape_character = "";

    /**
     * When pair_tags is set, tracks tags emitted during format so that tags left open can be
     * closed and empty pairs removed at the end.
     */
    XHTMLTagging html = new XHTMLTagging();

    /**
     * Weight last returned by getWeight for a tag; combined with last_weight_token into lookup
     * keys of the form "tag.weight".
     */
    private String current_weight = "0";

    /**
     * Most recent tag that has a mapping under "tag.0"; later weighted tags are resolved against
     * it.
     */
    private String last_weight_token = "";

    /**
     * When an escaped delimiter follows the escape character, the character at the same position
     * in these strings replaces it, so the first start delimiter becomes '(' and the first end
     * delimiter ')'.
     */
    private String replace_start_deliminator = "(((";
    private String replace_end_deliminator = ")))";
  
    /**
     * Font name taken from the latest tag containing FONT; used as a key prefix in remapValue and
     * singleCharFormat.
     */
    private String font_family = "";
    
    /**
     * Collects "#word#" entries from every format call for a row; formatAllFields writes it to
     * WORDS and replaces it afterwards.
     */
    private StringBuffer words = new StringBuffer();
    /**
     * Keywords gathered for the current row; formatAllFields writes it to KEYWORDS and clears it
     * after all fields are done.
     */
    private String keyword_field = "";
    
    /**
     * return true if not OBJECT_FONTS or RAWDATA or PLOT or SHAPE
     */
    protected final boolean isNotPdfField(final String fieldname){
        // Non-short-circuit & evaluates all four comparisons; the result is true only when the
        // name matches none of them, and a null name throws.
        return !fieldname.equals("OBJECT_FONTS") & !fieldname.equals("RAWDATA") &
            !fieldname.equals("PLOT") & !fieldname.equals("SHAPE");
    }
    
    /**
     * pass in raw text and use rules to return formatted version
     */
    protected final String format(String data, final String field_name) {

        // Clear per-call state so a font or weight seen in an earlier field cannot change the
        // lookups made for this one.
        last_weight_token = "";
        font_family = "";
        current_weight = "0";

        // Read once per call; when set, the HTML tracker is reset here, fed each mapped tag, and
        // asked to close open tags after the main loop.
        final boolean pairTags = this.current_configuration.getBooleanValue("pair_tags");

        if (pairTags) {
            html.setupHTML();
        }

        int levels = 0;

        String last_token = "";
        String last_tag = "";
        String newToken = "";
        String newToken2 = "";
        StringBuffer current_tag = new StringBuffer();
        StringBuffer output = new StringBuffer();
        StringBuffer test_buf;

        //roll along char by char looking for tags and neaten output
        String converted;
        // returnDelims is true, so delimiters such as tag start and end characters come back as
        // separate tokens that the loop can test.
        final StringTokenizer txt = new StringTokenizer(data, format_token_deliminators, true);

        // Each outer pass gathers text until one complete tag has been read (open_tag) or input
        // ends, then resolves that tag below.
        while (txt.hasMoreTokens()) {

            boolean inTag = false;
            boolean open_tag = false;

            // Inner loop: delimiter tokens open, extend or close the tag buffer, while other
            // tokens are either tag content or text that is converted and appended at once.
            while (txt.hasMoreTokens() & !open_tag) {

                //skip repeated spaces
                do {
                    // Consecutive single-space tokens collapse to one; the loop keeps reading
                    // until a non-space follows a space or the tokens run out.
                    newToken = txt.nextToken();
                }
                while (last_token.equals(" ") & newToken.equals(" ") & txt.hasMoreTokens());

                //remove and check for escape character substitution
                if (last_token.length() > 0) {
                    // The previous token was an escape character: the current token is consumed
                    // and the last output character is overwritten with the mapped replacement, or
                    // with a space when the token is no delimiter.
                    if (escape_character.indexOf(last_token) != -1) {

                        char replacement_character = ' ';

                        //might be start deliminator
                        int index = Decoder.start_token_deliminator.indexOf(newToken);
                        // The length check keeps a delimiter whose position has no counterpart in
                        // the replacement string on the default space.
                        if (index != -1 && replace_start_deliminator.length() > index) {
                            replacement_character = replace_start_deliminator.charAt(index);
                        }

                        index = Decoder.end_token_deliminator.indexOf(newToken);
                        if (index != -1 && replace_end_deliminator.length() > index) {
                            replacement_character = replace_end_deliminator.charAt(index);
                        }

                        //put in previous tag as char code
                        index = output.length() - 1;

                        // With empty output nothing is overwritten, but the escaped token is still
                        // dropped.
                        if (index > -1) {
                            output.setCharAt(index, replacement_character);
                        }
                        newToken = "";
                    }
                }

                if (token_deliminators.indexOf(newToken) != -1) {

                    // A start delimiter begins a fresh tag buffer, discarding any partial tag that
                    // was never closed.
                    if (Decoder.start_token_deliminator.indexOf(newToken) != -1) {
                        inTag = true;
                        current_tag = new StringBuffer(newToken);
                    }

                    // An end delimiter closes a tag only while one is open; otherwise it sets
                    // nothing and the loop carries on.
                    if (inTag & (Decoder.end_token_deliminator.indexOf(newToken) != -1)) {
                        open_tag = true;
                        inTag = false;
                        current_tag.append(newToken);
                        String current_tag_string = current_tag.toString();

                        // A bracketed tag that is not all upper case is shown as text instead:
                        // brackets become parentheses, e.g. "[note]" becomes "(note)", and
                        // clearing current_tag leaves nothing to resolve; "[NOTE]" stays a tag.
                        if (current_tag_string.startsWith("[")
                                && !current_tag_string.equals(current_tag_string.toUpperCase())) {

                            //move from tags to display field
                            output = output.append("(" + current_tag_string.substring(1, current_tag_string.length() - 1) + ")");
                            current_tag.setLength(0);
                        } else {
                            // Remembered as the latest real tag and passed to singleCharFormat
                            // with the following text.
                            last_tag = current_tag.toString();
                        }
                    }

                    last_token = newToken;
                }
                else {

                    last_token = newToken;

                    // Tokens between start and end delimiters build the tag text and produce no
                    // output.
                    if (inTag) {
                        current_tag.append(newToken);
                        ++levels;
                    }
                    else {

                        // Text path: per-character substitutions first, then optional
                        // dehyphenation, whole-token replacement, word collection, field-specific
                        // remapping, and finally appending.
                        converted = singleCharFormat(field_name, newToken, last_tag);

                        //if contains hyphenation char, check for word and remove it
                        final int hyphen_values_length = hyphen_values.length();

                        boolean containsHyphen = false;
                        // Setting i to the length ends the scan at the first hyphen character
                        // found.
                        for (int i = 0; i < hyphen_values_length; i++) {
                            if (converted.indexOf(hyphen_values.charAt(i)) != -1) {
                                containsHyphen = true;
                                i = hyphen_values_length;
                            }
                        }

                        // Only tokens longer than one character are tried, and the whole input
                        // data is passed as the text in which removeHyphenation looks for the
                        // joined word or its root.
                        if (remove_hyphenation && containsHyphen && (converted.length() > 1)) {
                            converted = removeHyphenation(converted, data);
                        }

                        // Whole-token replacement from the token table; a null result keeps the
                        // converted text.
                        newToken2 = current_tokens.getToken(converted);

                        if (newToken2 != null) {
                            converted = newToken2;
                        }

                        // Lower-cased, trimmed, punctuation-free form used only for WORDS; single
                        // characters, ignore keywords and words from geometric fields are skipped.
                        newToken2 = StripTags.stripPunctuation(converted.toLowerCase().trim());

                        if ((newToken2.length() > 1) & !current_keywords.isIgnoreKeyword(newToken2)
                            //ignore geometric data in these fields
                            & (geometric_fields.indexOf(field_name) == -1)) {
                            words.append("#" + newToken2 + "#"); //add next word to current list
                        }

                        // remapValue tries field-qualified, font-qualified and plain keys; any hit
                        // replaces the text before it is appended.
                        newToken2 = remapValue(converted, field_name);

                        if (newToken2 != null) {
                            converted = newToken2;
                        }

                        output.append(converted);
                    }
                }
            }

            // Resolve the tag just gathered; newToken2 starts null so only the lookups below can
            // give it a value.
            newToken2 = null;
            newToken = RemoveNonTokenChars.remove(current_tag);

            //record name for later
            if (newToken.toUpperCase().indexOf("FONT") != -1) {
                font_family = Fonts.extractFontName(newToken);
            }

            levels = 0;

            if (newToken.length() > 0) {

                // A tag mapped under "tag.0" becomes the weight base; it can still be output by
                // the plain mapping tried further down.
                if (remapValue(newToken + ".0", field_name) != null) {
                    last_weight_token = newToken;
                }
                else {

                    // Otherwise a tag with a weight resolves against the base, e.g. base "<F1>"
                    // and weight "2" look up "<F1>.2" through remapValue.
                    final String weight = current_tokens.getWeight(newToken);

                    if ((weight != null) && (weight.length() > 0)) {

                        current_weight = weight;

                        newToken2 = remapValue(last_weight_token + "." + current_weight, field_name);

                    }
                }

                // Falls back to the tag's own mapping when no weighted mapping was found.
                if (newToken2 == null) {
                    newToken2 = remapValue(newToken, field_name);
                }

                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Checking token substitution");
                }

                // Mapped tags are the only tag text that reaches the output, passed through the
                // pairing check and ToUnicode first.
                if (newToken2 != null) {

                    if (Decoder.debug_level > 1) {
                        LogWriter.writeLog("Adding data");
                    }

                    if (pairTags) {
                        if (newToken2 != null) {
                            newToken2 = html.checkHTMLTags(newToken2);
                        }
                    }
                    output.append(ToUnicode.toUnicode(newToken2));

                }
                else {

                    //filter out stray <
                    if (newToken.startsWith(internal_start_char + "~")) {
                        newToken = "";
                    }

                    //scan for transients
                    if (transient_tokens.length() > 0) {

                        // Each character of transient_tokens is tested; the first one found in the
                        // tag clears it and ends the scan.
                        test_buf = new StringBuffer(transient_tokens);

                        final int chars = test_buf.length();

                        for (int c = 0; c < chars; c++) {
                            if (newToken.indexOf(test_buf.charAt(c)) != -1) {
                                if (Decoder.debug_level > 1) {
                                    LogWriter.writeLog("Discarding token :" + newToken + ". Contains character " + test_buf.charAt(c));
                                }

                                newToken = "";
                                //kill loop
                                c = chars;
                            }
                        }
                    }

                    //if tokens are flagged to be added, add
                    if ((current_configuration.getBooleanValue("add_token_flag"))
                            & (newToken.length() > 1)
                            && (!current_tokens.isTokenDefined(newToken))) {

                        current_tokens.addToken(newToken);
                        if (Decoder.debug_level > 2) {
                            LogWriter.writeLog("Adding token >" + newToken + "< to the list");
                        }
                    }
                }
            }
        }

        if (Decoder.debug_level > 1) {
            LogWriter.writeLog("Completing formatting");
        }

        // Closes any tags still open; empty tag pairs are stripped only when the output is longer
        // than six characters, and an exception is logged while the output built so far is kept.
        try {
            if (pairTags) {
                output.append(html.pairHTMLTags(false));

                if (output.length() > 6) {
                    output = html.stripEmptyHTMLTagPairs(output);
                }
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in pairing ");
        }

        //check for template chars not mapped
        if (command_line_values.indexOf("C") != -1) {

            String error_text = "";

            final String values = current_configuration.getSystemValue("characters_allowed");

            final HashMap value_map = new HashMap();
            final StringTokenizer values_list = new StringTokenizer(values, " ,");

            while (values_list.hasMoreTokens()) {
                value_map.put(values_list.nextToken(), "x");
            }

            final int len = output.length();

            char current_char;

            for (int c = 0; c < len; c++) {
                current_char = output.charAt(c);

                // The test is strictly greater than 128, so character 128 itself is never
                // reported.
                if ((current_char > 128) & !value_map.containsKey("" + (int) current_char)) {

                    error_text += "Char " + c + " was " + (int) current_char + " >";

                    // Context shown: for position 25 it is characters 15 to 25 including the
                    // offending one; below position 10 it is everything before that character,
                    // without it.
                    if (c < 10) {
                        error_text += output.substring(0, c) + "<";
                    }
                    else {
                        error_text += output.substring(c - 10, c + 1) + "<";
                    }
                    error_text += '\n';
                }
            }

            // Each offending character adds a line to the report, which is logged and posted by
            // email with this.user_file passed as the first and third arguments.
            if (error_text.length() > 0) {

                LogWriter.writeLog("Characters over 128 detected\n" + error_text);

                //post email report
                SendEmail.post(
                    this.user_file, error_text, this.user_file, "File contained characters over 128", 2);
            }
        }

        // Runs of spaces and returns are collapsed once more over the finished output.
        return Strip.removeMultipleSpacesAndReturns(output.toString()).toString();

    }

    /**
     * update the XML in the form with the formatted version of the data
     * @param startRow - offset of existing data
     * @param keys - list of fields to be updated
     */
    protected final void formatAllFields(int startRow,final Iterator keys) {

        // DEFAULT_DATA is dehyphenated before any field, with its tag-stripped text used as the
        // context in which joined words are looked up.
        final String defaultData = current_data.getField("DEFAULT_DATA",startRow);

        final String unhyphenatedText = removeHyphenatedWords(
                defaultData,
                StripTags.strip(defaultData));

        current_data.setTextFieldValue("DEFAULT_DATA",startRow,unhyphenatedText);

        String fieldname = "";
        String field = "",field_data,data="";

        // Section 32 entries are read as decomposition rules keyed by Source_Field, section 19
        // entries as field names whose formatted result is tag-stripped.
        final List s_fields=current_configuration.getSection(32);
        final int s_fields_count=s_fields.size();

        final List f_field=current_configuration.getSection(19);
        final int f_field_count=f_field.size();

        //loop on all fields
        while (keys.hasNext()) {

            fieldname = (String) keys.next();
            field_data = current_data.getField(fieldname,startRow);

            // The RAW_ copy is written only for values longer than one character, so RAW_ fields
            // keep unformatted text for later use.
            if(field_data!=null && field_data.length()>1)
                current_data.setTextFieldValue("RAW_"+fieldname,startRow,field_data);

            // Every rule whose Source_Field matches runs, so one source field can feed several
            // destinations.
            for (int i = 0; i < s_fields_count; i++) {

                Element source_field_entry = (Element) s_fields.get(i);

                String source = source_field_entry.getAttributeValue("Source_Field");
                if (source.equals(fieldname))
                    decomposition(field_data, source_field_entry, startRow);
            }

            if (Decoder.debug_level > 1) {
                LogWriter.writeLog("About to format data");
            }

            field = "";

            // Formatting runs when tags are not kept or keywords are wanted; otherwise field stays
            // empty and only the raw value is written.
            if (!current_configuration.getBooleanValue("keep_tags")
                    | use_keywords) {
                // Non-PDF fields get custom, font-size and token formatting; the PDF-specific
                // fields only have spaces and returns collapsed.
                if(isNotPdfField(fieldname)) {

                    if (hasCustomCode) {

                        if (Decoder.debug_level > 1) {
                            LogWriter.writeLog("Calling custom format routine");
                        }

                        // A null result from the custom routine keeps the original data.
                        final String custom_data = current_custom.preFormatData(field_data, fieldname, first_time);

                        if (custom_data != null) {
                            field_data = custom_data;
                        }
                    }

                    // Oversized-font text is moved out only when rules are enabled,
                    // check_font_sizes is set, the licence level is not 2 and a limit entry exists
                    // for this field.
                    if (((!current_configuration.getBooleanValue("disable_rules")) & current_configuration.getBooleanValue("check_font_sizes"))
                            & (this.current_license.getLevel()!=2)) {

                        Element fieldLimits = current_configuration.getUserValue("Source_Field", fieldname, 15);

                        if (fieldLimits != null) {
                            field_data = stripOverSizedTextField(field_data, fieldname, fieldLimits, startRow);
                        }
                    }

                    try {
                        // Only licence level 3 runs the full token formatting; other levels just
                        // strip tags, and empty data formats to an empty string.
                        if (this.current_license.getLevel()==3) {
                            if (field_data.length() > 0)
                                field = format(field_data, fieldname);
                            else
                                field = "";
                        }
                        else
                            field = StripTags.strip(field_data, false);

                    } catch (Exception e) {
                        // On an exception field keeps its earlier value, normally empty, and that
                        // is what gets written for this field.
                        LogWriter.writeLog("Exception " + e + " in formatting data for field " + fieldname);
                    }
                } else field = Strip.removeMultipleSpacesAndReturns(field_data).toString();
            }

            // With keep_tags the raw data is written even when field was formatted for keyword
            // collection.
            if (current_configuration.getBooleanValue("keep_tags"))
                data = field_data;
            else {

                boolean stripTags = false;

                // Setting i to the count stops the scan at the first matching entry.
                for (int i = 0; i < f_field_count; i++) {
                    Element check_DIV = (Element) f_field.get(i);
                    if (check_DIV.getAttributeValue("Field_name").equals(fieldname)) {
                        stripTags = true;
                        i = f_field_count;
                    }
                }

                if (stripTags)
                    data = StripTags.strip(field, false).trim();
                else
                    data = field;
            }

            if (use_keywords) {

                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Checking keywords");
                }

                //get keywords and add to keywords field for page
                if (field.length() > 1) {

                    try {
                        // Whole-field mode replaces keyword_field with the stripped field value
                        // when it is a keyword for this field and not already contained in it.
                        if (use_whole_field) {
                            //stripped of tags as temp measure
                            if ((current_keywords.wordExists(StripTags.strip(data, false), fieldname, valid_keyword_fields)) &
                                (keyword_field.indexOf(data) == -1)) {
                                keyword_field = StripTags.stripPunctuation(StripTags.strip(data, false)).trim();
                            }
                        }
                        else {
                            // Word mode appends each new keyword found in the stripped field to
                            // keyword_field.
                            keywordScan(StripTags.strip(field, false), fieldname); //stripped of tags as temp measure
                        }
                    } catch (Exception e) {
                        LogWriter.writeLog("Exception " + e + " checking keywords");
                    }
                }
            }

            // Overwrites the field in this row with the formatted, stripped or raw value chosen
            // above.
            current_data.setTextFieldValue(fieldname, startRow, data);
        }
        
        //dump into field
        current_data.setTextFieldValue("WORDS",startRow,words.toString());
        // WORDS and KEYWORDS are written once per call, so they hold entries from every field
        // processed for this row.
        words = new StringBuffer(); //clear for next use

        //dump into field
        current_data.setTextFieldValue("KEYWORDS",startRow,keyword_field);
        keyword_field = "";
    }

    /**
     * copy each section of data between the start and end values into the destination field
     */
    private final void decomposition(final String data, final Element instruction, int currentRow) {

        // Copies each span of data between Start_Value and End_Value into DestField, either
        // appending to it or, in array mode, into a new field per match.
        String record_field_name;
        String field_value;
        int spaceCount;
        int index_field_start;
        int index_field_end = 0;
        boolean remove_markers = false;

        String destinationField = instruction.getAttributeValue("DestField");
        // IfEmpty and TreatAsArray are parsed case-insensitively; every attribute read here is
        // dereferenced, so each must be present on the rule.
        final boolean ifempty = Boolean.valueOf(instruction.getAttributeValue("IfEmpty").toUpperCase()).booleanValue();
        final boolean treatAsArray = Boolean.valueOf(instruction.getAttributeValue("TreatAsArray").toUpperCase()).booleanValue();

        final String startField = instruction.getAttributeValue("Start_Value");
        final String endField = instruction.getAttributeValue("End_Value");

        final String prefix = ToUnicode.toUnicode(instruction.getAttributeValue("Prefix"));

        final String postfix = ToUnicode.toUnicode(instruction.getAttributeValue("Suffix"));

        if (instruction.getAttributeValue("Remove_markers").toLowerCase().equals("true")) {
            remove_markers = true;
        }

        boolean found = true;

        // An empty start or end marker disables the rule.
        if ((startField.length() == 0) | (endField.length() == 0))
            found = false;

        final String baseField = destinationField;

        // Example with markers "[" and "]" on "a[x]b[y]": removing markers copies "x" then "y";
        // keeping them copies "[x]" then "[y]", each search starting from the previous end.
        while (found) {

            index_field_start = data.indexOf(startField, index_field_end);
            index_field_end = data.indexOf(endField, index_field_start + startField.length());

            // Stops when either marker is missing or the end comes before the start.
            if ((index_field_start == -1) | (index_field_end == -1) | (index_field_start > index_field_end)) {
                break;
            }

            //markers are either excluded or included in the copied value
            if (remove_markers) {
                index_field_start += startField.length();
            } else {
                index_field_end += endField.length();
            }

            if (index_field_start > index_field_end) {
                break;
            }

            //record field name
            record_field_name = data.substring(index_field_start, index_field_end);
            // Array mode asks current_data for a new destination based on the base name for each
            // match and writes a fresh value; otherwise the match is appended to the existing
            // value.
            if (treatAsArray) {
                destinationField = current_data.scanIterativeHeader(baseField,currentRow);
                field_value = "";
                spaceCount = 0;
            }
            else {
                field_value = current_data.getField(destinationField, currentRow);
                spaceCount = StripTags.strip(field_value, false).length();
            }

            //write to name if ifempty not set
            if (ifempty && spaceCount > 0) {
                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Attempt to write value for " + destinationField + " ignored - ifempty flag set");
                }
            }
            else {

                // Prefix and suffix wrap each match before it is appended, e.g. existing "A",
                // match "x", Prefix "(" and Suffix ")" give "A(x)".
                record_field_name = prefix + record_field_name + postfix;
                record_field_name = field_value + record_field_name;
                current_data.setTextFieldValue(destinationField, currentRow, record_field_name);
            }
        }
    }

    /**
     * used to strip out text in too large a font under some conditions
     * Initially allows decorative font to be removed from text
     */
    private final String stripOverSizedTextField(String currentData, final String ignore_field,
                                                  final Element fieldLimits, int currentRow) {

        int i;

        // Defaults apply when parsing fails: a failed maximum leaves a very large limit and only
        // logs, and the minimum stays zero.
        int maximum_font_size = 99999;
        int minimum_content_size = 0;

        final String destination_field = fieldLimits.getAttributeValue("Destination_Field");
        final String max_fs = fieldLimits.getAttributeValue("Maximum_Font_size");
        final String min_cs = fieldLimits.getAttributeValue("Minimum_Content_size");

        try {
            maximum_font_size = Integer.parseInt(max_fs);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in maximum font command with line " + fieldLimits);
        }

        if (min_cs.length() > 0) {
            try {
                minimum_content_size = Integer.parseInt(min_cs);
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " setting minimum text size with " + min_cs);
            }
        }

        // Searches run on a lower-case copy of equal length, so its indexes apply to currentData
        // too; both strings are cut together to stay aligned.
        String lc = currentData.toLowerCase();

        i = lc.indexOf("<font ");

        while (i != -1) {

            int close_tag = lc.indexOf(">", i);

            //no complete tag left
            if (close_tag == -1) {
                break;
            }

            // The size is read between the first ':' after "style" and the following "pt", e.g.
            // style="font-size:24pt" gives "24"; "style" must lie inside this tag.
            final int s = lc.indexOf("style", i);
            if (s != -1 && s < close_tag) {
                final int colon = lc.indexOf(":", s);
                final int pt = lc.indexOf("pt", colon + 1);

                if ((colon != -1) & (pt != -1)) {
                    String size = lc.substring(colon + 1, pt).trim();
                    // An unparseable size keeps 999999, which exceeds the default limit, so such
                    // tags are treated as oversized.
                    int font_size = 999999;
                    try {
                        font_size = Integer.parseInt(size);
                    } catch (Exception e) {
                        LogWriter.writeLog("Exception " + e + " setting size with " + size + " from " + currentData);
                    }

                    if (font_size > maximum_font_size) { //remove tag

                        // The span runs from the tag start to just past the next "</font>"; when
                        // none exists indexOf gives -1, plus 7 is 6, and the span runs to the end.
                        int font_size_end = lc.indexOf("</font>", pt) + 7;

                        //if no end tag take all
                        if (font_size_end == 6)
                            font_size_end = lc.length();

                        final String to_remove = currentData.substring(i, font_size_end);

                        //compare size without tags and objects
                        if (StripTags.strip(to_remove, false).length() > minimum_content_size) {

                            current_configuration.addField(destination_field);

                            String added_data = current_data.getField(destination_field, currentRow);
                            String newFieldData = added_data + to_remove;
                            current_data.setTextFieldValue(destination_field, currentRow, newFieldData);

                            //remove tag
                            currentData = currentData.substring(0, i) + currentData.substring(font_size_end, lc.length());
                            lc = lc.substring(0, i) + lc.substring(font_size_end, lc.length());
                            if (Decoder.debug_level > 2) {
                                LogWriter.writeLog("Data stripped from " + ignore_field + " : " + newFieldData);
                            }
                            // After a cut the scan resumes at the cut point; a span that was not
                            // cut is skipped whole because close_tag moves past it.
                            font_size_end = i;
                        }

                        close_tag = font_size_end;
                    }
                }
            }

            // Starting one character back from close_tag also finds a new "<font " that begins
            // exactly at the cut point.
            i = lc.indexOf("<font ", close_tag - 1);
        }

        return currentData;
    }

    private final String stripOverSizedTextFieldXX(String currentData, final String ignore_field,
            final Element ff, int currentRow) {

        int i;

        int maximum_font_size = 99999;
        int minimum_content_size = 0;

        final String destination_field = ff.getAttributeValue("Destination_Field");
        final String max_fs = ff.getAttributeValue("Maximum_Font_size");
        final String min_cs = ff.getAttributeValue("Minimum_Content_size");

        try {
            maximum_font_size = Integer.parseInt(max_fs);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in maximum font command with line " + ff);
        }

        if (min_cs.length() > 0) {
            try {
                minimum_content_size = Integer.parseInt(min_cs);
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " setting minimum text size with " + min_cs);
            }
        }

        String lc = currentData.toLowerCase();

        i = lc.indexOf("<font ");

        while (i != -1) {

            int close_tag = lc.indexOf(">", i);

            final int s = lc.indexOf("style", i);
            if (s != -1 && s < close_tag) {
                final int colon = lc.indexOf("\"", s);
                final int pt = lc.indexOf("pt", colon + 1);

                if ((colon != -1) & (pt != -1)) {
                    String size = lc.substring(colon + 11, pt).trim();
                    int font_size = 999999;
                    try {
                        font_size = Integer.parseInt(size);
                    } catch (Exception e) {
                        LogWriter.writeLog("Exception " + e + " setting size with " + size + " from " + currentData);
                    }

                    if (font_size > maximum_font_size) { //remove tag

                        int font_size_end = lc.indexOf("</font>", pt) + 7;

                        //if no end tag take all
                        if (font_size_end == 6) {
                            font_size_end = lc.length();
                        }

                        final String to_remove = currentData.substring(i, font_size_end);

                        //compare size without tags and objects
                        if (StripTags.strip(to_remove, false).length() > minimum_content_size) {

                            current_configuration.addField(destination_field);

                            String added_data = current_data.getField(destination_field, currentRow);
                            String newFieldData = added_data + to_remove;
                            current_data.setTextFieldValue(destination_field, currentRow, newFieldData);

                            //remove tag
                            currentData = currentData.substring(0, i) + currentData.substring(font_size_end, lc.length());
                            lc = lc.substring(0, i) + lc.substring(font_size_end, lc.length());
                            if (Decoder.debug_level > 2) {
                                LogWriter.writeLog("Data stripped from " + ignore_field + " : " + newFieldData);
                            }
                            font_size_end = i;
                        }

                        close_tag = font_size_end;
                    }
                }

                i = lc.indexOf("<font ", close_tag - 1);
            }
        }

        return currentData;
    }

    /**
     * Tries "field.token", then "font.token", then "token", e.g. "TITLE.<B>", "Arial.<B>", "<B>";
     * returns null when nothing matches and no wildcard or hermes rule applies.
     */
    private final String remapValue(final String token, final String fieldname) {

        String mapped_value;
        Object replace = null;
        String replace_string = "";

        mapped_value = current_tokens.getToken(fieldname + "." + token);

        if (mapped_value == null) {
            mapped_value = current_tokens.getToken(font_family + "." + token);
        }

        if (mapped_value == null) {
            mapped_value = current_tokens.getToken(token);
        }

        //take any wildcards
        if (mapped_value == null) {
            // Each wildcard is tested; any hit maps the token to itself, so it passes through
            // unchanged.
            StringTokenizer wilds = new StringTokenizer(wild_cards, " ");

            while (wilds.hasMoreTokens()) {
                if (token.indexOf(wilds.nextToken()) != -1) {
                    mapped_value = token;
                }
            }
        }

        //format any hermes tags
        if (custom_module.indexOf("hermes") != -1) {
            // replace_string null means no hermes override; "<HR..." becomes "<HR>", and "</CF>"
            // becomes closing tags taken from last_selection, e.g. "<B><I>" gives "</B></I>" and
            // plain text gives "".
            replace_string = null;

            if (token.startsWith("<HR")) {
                replace_string = "<HR>";
            }

            if ((mapped_value != null) && (token.indexOf("<CF") != -1)) {
                last_selection = mapped_value;
            }

            if (token.equals("</CF>")) {
                replace_string = "";

                if (last_selection.indexOf("<B>") != -1) {
                    replace_string += "</B>";
                }
                if (last_selection.indexOf("<I>") != -1) {
                    replace_string += "</I>";
                }
            }

            if (replace_string != null) {
                mapped_value = replace_string;
            }
        }

        return mapped_value;
    }

    private final String removeHyphenatedWords(String inputText, final String inputField) {

        // Delimiters are kept, so the rebuilt text equals the input except for words that lose
        // hyphens.
        final StringTokenizer sts = new StringTokenizer(inputText, "< >", true);
        String token;
        StringBuffer save_newData = new StringBuffer();

        boolean in_tag = false;
        int hyphen_char_length = hyphen_values.length();

        boolean hyphenFound;

        while (sts.hasMoreTokens()) {
            token = sts.nextToken();

            // in_tag is set before the hyphen test on '<' and cleared only after '>' is appended,
            // so both brackets and everything between them are left untouched.
            if (token.equals("<")) {
                in_tag = true;
            }

            final String raw_token = token;
            hyphenFound = false;

            for (int i = 0; i < hyphen_char_length; i++) {
                if (raw_token.indexOf(hyphen_values.charAt(i)) != -1) {
                    hyphenFound = true;
                    i = hyphen_char_length;
                }
            }

            if (!in_tag & (hyphenFound)) {
                //remove - if required
                token = removeHyphenation(token, inputField);
            }
            save_newData.append(token);

            if (token.equals(">")) {
                in_tag = false;
            }
        }

        return save_newData.toString();
    }

    private final void keywordScan(final String field,final String fieldname) {

        // Working copy of the keywords gathered so far; new keywords are appended to it and it
        // replaces keyword_field at the end.
        final StringBuffer old_keywords = new StringBuffer(keyword_field);

        boolean keywords_written = false;

        // A separator is inserted only when some keyword text already exists, so the first keyword
        // of a row has no leading separator.
        if (keyword_field.length() > 1) {
            keywords_written = true;
        }

        String sourceText = "";
        String separator = "";

        sourceText = StripTags.strip(field, false).toLowerCase().trim();

        StringTokenizer txts = new StringTokenizer(sourceText, keyword_deliminators);

        String token;

        //parse string and add keywords if we get a hit and not already included
        while (txts.hasMoreTokens()) {
            token = txts.nextToken();
            // Candidates are punctuation-stripped and must be longer than one character.
            token = StripTags.stripPunctuation(token);

            if ((token.length() > 1)) {
                // Presence is a substring test on the collected text, so a candidate contained in
                // an earlier keyword is not added again.
                if ((current_keywords.wordExists(token, fieldname, valid_keyword_fields)) &
                        (old_keywords.toString().indexOf(token) == -1)) {

                    if (keywords_written) {
                        separator = keyword_deliminator;
                    }
                    else {
                        separator = "";
                    }

                    old_keywords.append(separator + token);
                    keywords_written = true;
                }
            }
        }

        keyword_field =  old_keywords.toString();
    }

    /**
     * remove hyphens from word if the joined word, or its root, is found in the field text,
     * the keywords or the dictionary
     */
    private final String removeHyphenation(final String wordRaw, final String fieldname) {

        // wordRaw must be non-empty, since its first and last characters are read; when no test
        // passes, the original word is returned.
        String word = wordRaw;
        StringBuffer buf = new StringBuffer(wordRaw);
        StringBuffer test_buf2 = new StringBuffer();
        StringBuffer word_buf = new StringBuffer();

        int no_of_chars = buf.length();

        char last_char_of_word = wordRaw.charAt(no_of_chars - 1);
        char first_char_of_word = wordRaw.charAt(0);

        //not trailing hyphen
        if ((hyphen_values.indexOf(last_char_of_word) == -1)) {

            final String punct = "\u2019[]();&':,." + hyphen_values;

            boolean entity = false;

            // Suffixes stripped to find a root that confirms the joined word.
            String[] post_list =
                {"ant", "d", "dly", "ed", "edly", "er", "ent", "ese", "est", "iest", "ing", "ised", "ising",
                 "ish", "ist", "ly", "s", "st", "y"};

            // Prefixes stripped to find a root that confirms the joined word.
            String[] pre_list =
                {"anti", "de", "dis", "non", "over", "post", "pre", "re", "un", "under"};

            //pairs of endings which can replace each other
            String[] yChecks =
                {"y",
                 "ies",
                 "y",
                 "iest"};

            final String lc_field = fieldname.toLowerCase();

            char c;

            // Builds test_buf2, the word without hyphen characters that is returned on success,
            // and word_buf, letters only, also dropping digits, punctuation and text from '&' to
            // ';', e.g. "well-known," gives "wellknown," and "wellknown".
            for (int i = 0; i < no_of_chars; i++) {

                c = buf.charAt(i);

                if (hyphen_values.indexOf(c) == -1) {
                    test_buf2.append(c);
                }

                if (c == '&') { //&#
                    entity = true;
                }

                if (!entity & (hyphen_values.indexOf(c) == -1) & !Character.isDigit(c) & (punct.indexOf(c) == -1)) {
                    word_buf.append(c);
                }

                if (c == ';') {
                    entity = false;
                }
            }

            final String check_word = word_buf.toString().toLowerCase();

            no_of_chars = check_word.length();

            if (no_of_chars > 1) {

                String block;

                // A word ending in 's' whose preceding character is not lower case has its last
                // two characters removed, only that root is tested, and the method returns at
                // once.
                if ((check_word.charAt(no_of_chars - 1) == 's') & !(Character.isLowerCase(check_word.charAt(no_of_chars - 2)))) {

                    block = check_word.substring(0, no_of_chars - 2);

                    if ( (lc_field.indexOf(block) != -1) |
                        (current_keywords.isKeyword(block)) | (current_spelling.inDictionary(block))) {
                        word = test_buf2.toString(); //remove hyphen
                    }
                    return word;
                }

                // The whole joined word is accepted when the context text holds it followed by a
                // space, period or comma, or when it is a keyword or in the dictionary.
                if ( (lc_field.indexOf(check_word + " ") != -1) |
                    (lc_field.indexOf(check_word + ".") != -1) |
                    (lc_field.indexOf(check_word + ",") != -1) |
                    (current_keywords.isKeyword(check_word)) |
                    (current_spelling.inDictionary(check_word))) {
                    word = test_buf2.toString(); //remove hyphen
                    return word;
                }

                boolean checked = false;

                // Suffix roots, e.g. "walk-ing" gives "walking", whose root "walk" is tested; the
                // first hit ends the loop.
                for (int i = 0; i < post_list.length; i++) {

                    if (check_word.endsWith(post_list[i])) {

                        block = check_word.substring(0, no_of_chars - post_list[i].length());

                        if ( (lc_field.indexOf(block) != -1) |
                            (current_keywords.isKeyword(block)) | (current_spelling.inDictionary(block))) {
                            word = test_buf2.toString(); //remove hyphen
                            i = post_list.length;
                            checked = true;
                        }
                    }
                }

                // Prefix roots are tried only when no suffix root matched, e.g. "re-open" tests
                // "open".
                if (checked == false) {
                    for (int i = 0; i < pre_list.length; i++) {

                        if (check_word.startsWith(pre_list[i])) {

                            block = check_word.substring(pre_list[i].length());

                            if ( (lc_field.indexOf(block) != -1) |
                                (current_keywords.isKeyword(block)) | (current_spelling.inDictionary(block))) {
                                word = test_buf2.toString(); //remove hyphen
                                i = pre_list.length;
                                checked = true;
                            }
                        }
                    }
                }

                //try y ending in place of ies/iest
                if (checked == false) {
                    // A word ending in "y" is tested with "ies" or "iest" in its place, e.g.
                    // "happy" checks "happies" then "happiest"; setting i past the array ends the
                    // loop.
                    for (int i = 0; i < yChecks.length; i += 2) {

                        if (check_word.endsWith(yChecks[i])) {

                            block = check_word.substring(0, no_of_chars - yChecks[i].length()) + yChecks[i + 1];

                            if ( (lc_field.indexOf(block) != -1) |
                                (current_keywords.isKeyword(block)) | (current_spelling.inDictionary(block))) {
                                word = test_buf2.toString(); //remove hyphen
                                i = post_list.length;
                                checked = true;
                            }
                        }
                    }
                }

                //try ies/iest ending in place of y
                if (checked == false) {
                    // A word ending in "ies" or "iest" is tested with "y" instead, e.g. "pon-ies"
                    // gives "ponies", which checks "pony".
                    for (int i = 0; i < yChecks.length; i += 2) {

                        if (check_word.endsWith(yChecks[i + 1])) {

                            block = check_word.substring(0, no_of_chars - yChecks[i + 1].length()) + yChecks[i];

                            if ( (lc_field.indexOf(block) != -1) |
                                (current_keywords.isKeyword(block)) | (current_spelling.inDictionary(block))) {
                                word = test_buf2.toString(); //remove hyphen
                                i = post_list.length;
                                checked = true;
                            }
                        }
                    }
                }
            }
        }

        // Either the hyphen-free test_buf2 version from an accepted test or the word as passed in.
        return word;
    }

    private final String removeHyphenationXX(String wordRaw, final String fieldname) {

        String word = wordRaw;

        String[] post_list =
            {"s",
             "ing",
             "ed",
             "ly"};

        String[] pre_list =
            {"re",
             "dis",
             "un",
             "non",
             "pre"};

        String[] yChecks =
            {"y",
             "ies"};

        //not trailing hyphen
        if ((hyphen_values.indexOf(wordRaw.charAt(wordRaw.length() - 1)) == -1)) {

            StringBuffer punct_sb = new StringBuffer();
            punct_sb.append("\u2019[]();&'`\222:,.");
            punct_sb.append(hyphen_values);

            final String punct = punct_sb.toString();

            boolean entity = false;

            String lc_field = fieldname.toLowerCase();

            boolean checked = false;

            StringBuffer buf = new StringBuffer(wordRaw);
            StringBuffer test_buf2 = new StringBuffer();
            StringBuffer word_buf = new StringBuffer();

            int no_of_chars = buf.length();

            char c;

            for (int i = 0; i < no_of_chars; i++) {

                c = buf.charAt(i);

                if (hyphen_values.indexOf(c) == -1)
                    test_buf2.append(c);

                if (c == '&') { //&#
                    entity = true;
                }

                if (!entity & (hyphen_values.indexOf(c) == -1) & !Character.isDigit(c) & (punct.indexOf(c) == -1)) {
                    word_buf.append(c);
                }

                if (c == ';') {
                    entity = true;
                }
            }

            String check_word = word_buf.toString().toLowerCase();

            no_of_chars = check_word.length();

            if (no_of_chars > 1) {

                String block;

                if (lc_field.indexOf(check_word + " ") != -1
                        | lc_field.indexOf(check_word + ".") != -1
                        | lc_field.indexOf(check_word + ",") != -1
                        | current_keywords.isKeyword(check_word) | current_spelling.inDictionary(check_word)) {
                    word = test_buf2.toString(); //remove hyphen
                    return word;
                }

                for (int i = 0; i < post_list.length; i++) {

                    if (check_word.endsWith(post_list[i])) {

                        block = check_word.substring(0, no_of_chars - post_list[i].length());

                        if (lc_field.indexOf(block) != -1 | current_keywords.isKeyword(block) | current_spelling.inDictionary(block)) {
                            word = test_buf2.toString(); //remove hyphen
                            i = post_list.length;
                            checked = true;
                        }
                    }
                }

                if (checked == false) {
                    for (int i = 0; i < pre_list.length; i++) {

                        if (check_word.startsWith(pre_list[i])) {

                            block = check_word.substring(0, no_of_chars - pre_list[i].length());

                            if (lc_field.indexOf(block) != -1 | current_keywords.isKeyword(block) | current_spelling.inDictionary(block)) {
                                word = test_buf2.toString(); //remove hyphen
                                i = pre_list.length;
                                checked = true;
                            }
                        }
                    }
                }
            }
        }

        return word;
    }

    /**transform single char based replacements like accents*/
    private final String singleCharFormat(final String field, final String token, final String last_tag) {

        String single_char_token;

        // Builds the result character by character, replacing any character that has a
        // single-character mapping.
        final StringBuffer test_buf = new StringBuffer(token);
        final StringBuffer new_data = new StringBuffer();
        String char_token = null;
        char checked_char;
        String checked_string;
        final int test_buf_length = test_buf.length();
        for (int i = 0; i < test_buf_length; i++) {
            // Each pass consumes one char, or a whole seven-char "&#hhhh;" escape decoded from its
            // four hex digits; e.g. "&#00e9;" becomes char 0xE9 and i skips six places.
            checked_char = test_buf.charAt(i);

            //&#xxxx; with 4 hex digits
            if ((checked_char == '&') && ((i + 6) < test_buf_length) &&
                    (test_buf.charAt(i + 1) == '#') && (test_buf.charAt(i + 6) == ';')) {

                checked_string = test_buf.substring(i, i + 7);

                //move pointer
                i += 6;

                //get char
                checked_char = (char) Integer.parseInt(checked_string.substring(2, 6), 16);
            }
            else {
                checked_string = null;
            }

            // Lookup order is field-qualified, font-qualified, then plain, e.g. "TITLE.x",
            // "Arial.x", "x".
            single_char_token = current_tokens.getSingleCharToken(field + "." + checked_char);
            if (single_char_token == null) {
                single_char_token = current_tokens.getSingleCharToken(font_family + "." + checked_char);
            }
            if (single_char_token == null) {
                single_char_token = current_tokens.getSingleCharToken("" + checked_char);
            }

            // An unmapped escape is kept as its original seven-character text, so decoding only
            // affects the lookup key.
            if (single_char_token == null) {
                if (checked_string == null) {
                    new_data.append(checked_char);
                }
                else {
                    new_data.append(checked_string);
                }
            }
            else {
                new_data.append(single_char_token);
            }
        }

        return new_data.toString();
    }
}
