package com.fenrevia.storypad;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.expansion.Custom;
import com.fenrevia.storypad.objects.CachedData;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.FileInfo;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.ToUnicode;
import com.fenrevia.utils.functions.GetSignificantCharacters;
import com.fenrevia.utils.functions.NumberConversion;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;
import org.jpedal.utils.ToInteger;
import org.jpedal.utils.repositories.Vector_Int;
import org.jpedal.utils.repositories.Vector_String;

public class DecoderParser extends DecoderFormatter {

    protected String keyword_deliminator = "";

    protected int page_count;

    protected String[] user_files;

    protected String[] information_values;

    /**
     * flag if the data file is a binary file
     */
    protected boolean isBinaryFile = false;

    protected boolean merge_orphans = false;

    protected CachedData current_cached_data = new CachedData();

    protected String current_input_directory;

    protected boolean isProcessing = false;

    protected String use_first_field = "";

    /**
     * file to store tokens in
     */
    protected String token_file_name = "";

    protected String orphan_field_name = "";

    protected String[] files_to_use;

    protected PdfToolTips current_tooltips = new PdfToolTips();

    protected int minimum_matches_required = 1;

    protected boolean show_matches = false;

    protected String config_file = "";

    protected int cachedDataFileMaxLines = 0;

    protected String values_deliminator = "-";

    protected String orphan_masterfield_name = "";

    private StringBuffer raw_data = new StringBuffer();

    private StringBuffer processed_data = new StringBuffer();

    private int cachedDataFileLine = 0;

    private boolean check_fields = false;

    private boolean use_subtoken = false;

    private String first_field = "";

    private int absolute_merge = 0;

    private String new_keyword_fields, key_fields, default_field = "";

    private BufferedReader data_file = null;

    private int auto_merge = 0;

    private NumberConversion numbersToWords = new NumberConversion();

    private String field_to_check = "", differing_field = "";

    private boolean parsing_data = false;

    private int count = 0;

    private String default_pdf_field = "";

    private final String unchanged_format = "><font size=1 face=\"Arial,Helvetica\"><I>";
    private final String changed_format = "><font size=4 face=\"Arial,Helvetica\" color=\"red\">";
    private final String end_rule = ">";
    private final String start_rule = "<~";
    private final String missing_format = " bgcolor=\"#000000\"><font size=1 color=\"white\" face=\"Arial,Helvetica\">";

    /**
     * check if two linked items are in the correct order
     *
     * @param previous String
     * @param current   String
     * @param row       int
     * @return boolean
     */
    protected final boolean isOrderCorrect(String previous, String current, int row) {

        // Starts as "not in order"; cleared only when both names share a stem and the first number
        // is smaller, or when the checked field lacks the child label.
        boolean orderNotCorrect = true;

        // first check the common name and the number, if OK just go through values
        boolean affirmative = false;
        // Names are compared with their trailing digits removed, so "item2" and "item10" share the
        // stem "item".
        if (extractName(previous).equals(extractName(current))) {

            int first = extractNumber(previous), second = extractNumber(current);

            // Equal numbers fall through to the child-label test rather than counting as ordered.
            if (first != second) {
                if (first < second) {
                    orderNotCorrect = false;
                }
                affirmative = true;
            }
        }

        if (!affirmative) { // if not ok check for child

            // Uses field_to_check of the given row, not either name, to decide the fallback.
            String childLabel = current_configuration.getSystemValue("child_string_identifier"); // check to see if field contains child string
            if (current_data.getField(field_to_check, row).indexOf(childLabel) == -1) {
                orderNotCorrect = false;
            }
        }

        return orderNotCorrect;
    }

    /**
     * merge contents of one story into (oldest) story supplied
     *
     * @param fieldsToAppend
     * @param keep_ordered
     * @param replaceFields
     * @param deliminator
     * @param clean
     * @param delete
     */
    protected final void merge(final String fieldsToAppend, final int mainStory, final int appendingStory, final String deliminator,
            final boolean keep_ordered, final boolean replaceFields, final boolean clean, final boolean delete) {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{merge}");
        }

        // Fields named in fieldsToAppend are replaced outright by the appended value instead of
        // being concatenated.
        final HashMap keepFields = new HashMap(); // user or system defined list to keep

        //check we have fields
        final StringTokenizer fields = new StringTokenizer(fieldsToAppend);
        while (fields.hasMoreTokens()) {
            final String id = fields.nextToken();
            keepFields.put(id, "*");
        }

        /**setup loop through fields**/
        final HashMap fields_to_use = (HashMap) current_configuration.getFields().clone();
        // The default, PDF default and KEYWORDS fields are added so they merge even when absent
        // from the configured field list.
        fields_to_use.put(default_field, "x"); // always include default
        fields_to_use.put(default_pdf_field, "x");

        fields_to_use.put("KEYWORDS", "x"); // always include KEYWORDS
        if (is_pdf) {
            fields_to_use.put("DEFAULT_DATA", "x"); // always include PDF data
            fields_to_use.put("OBJECT_FONTS", "x");
            fields_to_use.put("PLOT", "x");
            fields_to_use.put("SHAPE", "x");
        }

        // Iteration order of a HashMap is unspecified, so fields are merged in no fixed order.
        final Iterator returnedFields = fields_to_use.keySet().iterator();
        final String newField = current_configuration.getSystemValue("key_fields"), path = current_configuration.getSystemValue("output_path");

        String fieldToCheck, appendedStr, storedStr;
        boolean newLineRequired;

        // number on end of an iterative field (-1 if none)
        int count = -1;

        while (returnedFields.hasNext()) { //get field and if user specified field or non-start story

            fieldToCheck = (String) returnedFields.next();

            newLineRequired = true;

            String fieldName = fieldToCheck;

            storedStr = current_data.getField(fieldToCheck, mainStory);
            appendedStr = current_data.getField(fieldToCheck, appendingStory);

            // Numeric PDF layout fields are combined arithmetically rather than appended; the '#'
            // wrapping stops partial names from matching.
            if (is_pdf && ("#OBJECT_FONTS#PAGE#LINE_COUNT#OBJECT_X1#OBJECT_Y1#OBJECT_X2#OBJECT_Y2#OBJECT_WIDTH#OBJECT_HEIGHT#COLUMNS#").indexOf('#' + (fieldToCheck) + '#') != -1) {

                newLineRequired = false;

                /**
                 * if only one can do must to be consistent
                 */
                if (fieldToCheck.equals("PAGE")) {
                    // PAGE keeps only the main story's value.
                    appendedStr = "";
                } else if (fieldToCheck.equals("OBJECT_FONTS")) {
                    //do nothing - left intact
                } else {

                    /**
                     * all these require value being converted to Int strip
                     * tags is to just ensure always number
                     */
                    int firstInt = ToInteger.getInteger(StripTags.strip(storedStr, true));
                    int secondInt = ToInteger.getInteger(StripTags.strip(appendedStr, true));
                    appendedStr = "";

                    if (fieldToCheck.equals("LINE_COUNT")) {
                        // LINE_COUNT adds both counts, e.g. 12 and 5 give 17.
                        storedStr = "" + (firstInt + secondInt);
                    } else {

                        storedStr = "" + firstInt;
                        appendedStr = "";

                        /**
                         * strings arranged for boundaries to keep smallest
                         */
                        int multiplyByMinusOne = 1;

                        // For X2 and Y1 the sign flip keeps the larger value; for the other bounds
                        // the smaller one is kept, so the merged box spans both.
                        if (fieldToCheck.indexOf("OBJECT_X2") != -1 | fieldToCheck.indexOf("OBJECT_Y1") != -1) {
                            multiplyByMinusOne = -1;
                        }

                        // Example: OBJECT_X1 10 and 4 keeps 4; OBJECT_X2 10 and 4 keeps 10.
                        if (multiplyByMinusOne * firstInt > multiplyByMinusOne * secondInt) {
                            storedStr = "" + secondInt;
                        }

                    }
                }
            } else {

                /**
                 * strip number off any iterative header now
                 */
                count = -1;
                int length = fieldName.length();
                char value;
                StringBuffer numbers = new StringBuffer();

                try {
                    //see if part of iterative and chop end off strings
                    out:for (int i = length - 1; i > -1; i--) {
                        value = fieldToCheck.charAt(i);
                        if (Character.isDigit(value)) {
                            numbers.insert(0, value);
                        } else {
                            break out;
                        }
                    }

                    /**
                     * if ending part of iterative header
                     */
                    length = numbers.length();
                    // A name that is all digits becomes an empty stem.
                    if (length > 0) {
                        //chop off number from tag
                        fieldToCheck = fieldToCheck.substring(0, (fieldToCheck.length() - length));

                        //and set if
                        count = Integer.parseInt(numbers.toString());
                    }
                } catch (Exception e) {
                    LogWriter.writeLog("Exception in calculating iterative field " + e);
                }

                /**
                 * if main story has no value use the appended one
                 */
                if (storedStr.length() == 0) {

                    storedStr = appendedStr;
                    appendedStr = "";

                }
            }

            /**
             * finally process
             */
            if (count == -1) {

                // Identical values leave the main story unchanged.
                if (storedStr.equals(appendedStr)) {

                } else {

                    if (fieldToCheck.equals("KEYWORDS")) {

                        //check keywords before merging - remove any duplicates
                        StringTokenizer keys = new StringTokenizer(appendedStr, keyword_deliminator);
                        String nextKey;

                        while (keys.hasMoreTokens()) {

                            nextKey = keys.nextToken();
                            // This is a substring test, so "art" is dropped when "party" is
                            // already stored.
                            if (storedStr.indexOf(nextKey) == -1) { // if not in current list add
                                storedStr += keyword_deliminator + nextKey;
                            }
                        }

                        //strip leading deliminator
                        if (storedStr.startsWith(keyword_deliminator)) {
                            storedStr = storedStr.substring(keyword_deliminator.length(), storedStr.length());
                        }

                    } else { // append values or replace if in replace list

                        /**
                         * in pdf each line really a new line
                         */
                        if (fieldToCheck.equals("SHAPE") | fieldToCheck.equals("PLOT")) {
                            appendedStr += '\n';
                            storedStr += '\n';

                            newLineRequired = false;
                        }

                        // When order is not kept, the two values swap so the appended story's text
                        // ends up last.
                        if (!keep_ordered) { //swap values to keep order

                            final String swapped = appendedStr;
                            appendedStr = storedStr;
                            storedStr = swapped;

                        }

                        //ensure that unique overwrites
                        if (keepFields.containsKey(fieldToCheck)) {
                            storedStr = appendedStr; // replace

                        } else {

                            // Adds a line break before appended text except for fields named in
                            // the output path or key fields; bitwise & evaluates every test.
                            if (replaceFields & appendedStr.length() > 1 & path.indexOf(fieldToCheck) == -1 & newField.indexOf(fieldToCheck) == -1) {
                                appendedStr += "\n";
                            }

                            // add entry
                            if (newLineRequired == true & (StripTags.strip(appendedStr, false).trim().length()) > 0 & (StripTags.strip(storedStr, false).trim().length()) > 0) {

                                appendedStr += deliminator;

                            }

                            // The appended value goes in front of the stored one.
                            storedStr = appendedStr + storedStr;
                        }
                    }

                    /**
                     * if appending DEFAULT_DATA and we create list of tokens
                     * add a clean apply
                     */
                    if (clean && fieldToCheck.equals("DEFAULT_DATA")) {
                        storedStr = Fonts.cleanupTokens(storedStr);
                    }

                    current_data.setTextFieldValue(fieldToCheck, mainStory, storedStr);
                }

            } else {

                /**
                 * add entry for iterative header and get count-1
                 */
                if (appendedStr.length() == 0 | storedStr.length() == 0) {
                    current_configuration.addField(fieldName);
                    current_data.setTextFieldValue(fieldName, mainStory, storedStr + appendedStr);
                } else {

                    // When both hold data, the main value moves to a freshly numbered header and
                    // the appended value takes the original name.
                    String iterativeHeader = current_data.scanIterativeHeader(fieldToCheck, mainStory);
                    current_configuration.addField(iterativeHeader);

                    current_data.setTextFieldValue(fieldName, mainStory, appendedStr);
                    current_data.setTextFieldValue(iterativeHeader, mainStory, storedStr);
                }
            }
        }

        // The appended story is deleted only on request; callers that keep it must reset it
        // themselves.
        if (delete) {
            current_data.deleteStory(appendingStory); // remove merged story
        }

        // Revalidation is needed because merged fields may now fill post-validation fields.
        validateStory(mainStory); // set validation flag

    }

    /**
     * read text documents - one story must be on one line
     *
     * @param filesToDecode
     * @return
     */
    protected final boolean genericCacheDataFile(String filesToDecode) throws IOException {

        LogWriter.writeLog("Loading datafile");
        StatusBar.updateStatus("Standard caching routine being used", 3);

        // True only once end of file is reached; blank lines are skipped and never cached.
        boolean readingFile = false;
        current_cached_data.resetCachedLines();
        String nextLine = "";

        if (Decoder.debug_level > 1) {
            LogWriter.writeLog("Reading datafile");
        }

        /**
         * open file if possible - otherwise log error.
         */
        data_file = getInputStream(filesToDecode, true);

        StatusBar.setProgress(10);

        if (data_file != null) {
            while (true) {

                // A read error leaves nextLine as it was, so a failing stream can loop on the last
                // line.
                try {
                    nextLine = data_file.readLine();
                } catch (Exception e) {
                    LogWriter.writeLog("Error accessing datafile");
                }

                if (nextLine == null) {
                    readingFile = true;
                    break;
                } else if (!nextLine.equals("")) {
                    current_cached_data.setCachedLine(nextLine);
                }

            }
        } else {
            // A null reader stops the run here; the close below depends on this exit.
            ExitDecoder.exitWithMessage("Cannot access datafile!! Program terminating");
        }

        StatusBar.setProgress(20);

        //tidy up
        data_file.close();

        return readingFile;
    }

    /**
     * method to add new story to data object
     *
     * @param title
     */
    protected final void processStory(String title) {

        // The story takes the next free ID; every field below is written to that row.
        String storyFile = user_file, fileName;

        //assign new line for storing data
        int line = current_data.getNextStoryID();

        // set source file name
        current_data.setTextFieldValue("SOURCEFILE", line, FileInfo.extractFileNameWithExtension(user_file));
        current_data.setTextFieldValue("NAME", line, "<~START>" + FileInfo.extractFileNameWithoutExtension(storyFile) + "<~END>");

        // set processing time
        Date processingDate = new Date();
        String value = processingDate + "";
        current_data.setTextFieldValue("PROCESSED_TIME", line, value);

        final String font = current_data.getField("OBJECT_FONTS", line);
        current_data.setTextFieldValue("raw_object_font", line, font);

        if (Decoder.debug_level > 1) {
            LogWriter.writeLog("Processing story");
        }

        // The placeholder stands in for an empty setting so indexOf does not match every name.
        String exceptionString = current_configuration.getSystemValue("merge_exception_string").toLowerCase();
        if (exceptionString.equals("")) {
            exceptionString = "This WILL NEVER to occur";
        }
        String nameToUse = "", fileTag;

        // use name passed in over name in data
        if (title == null) {
            fileName = getFileName(-1);
        } else {
            // A supplied title overrides the name built from the default_name fields.
            fileName = validateName(title, null);
        }

        /**
         * strip any subtoken off the name for merge test
         */
        String matchingStoryID = null;
        // For non-PDF data, text from the first '-' after position 1 is a subtoken and is cut off
        // before the merge test.
        if (!is_pdf) {
            final int argIndex = fileName.indexOf("-");
            nameToUse = fileName;
            if (argIndex > 1) {
                fileName = fileName.substring(0, argIndex).trim();
            }
        }

        /**
         * catch in case file name contains codes we cannot interpret
         */
        try {

            //status update
            LogWriter.writeLog("Processing: " + line + "  " + fileName);

            /**
             * get absolute name to test on
             */
            fileTag = GetSignificantCharacters.get(fileName, absolute_merge);

            /**
             * blank if exception
             */
            if (fileName.indexOf(exceptionString) != -1) {
                fileTag = "";
            }

            /**
             * begin check on merge codes now on objects as well as stories
             */
            if (auto_merge <= 0) {
                matchingStoryID = current_data.getMergeTest(fileName);
            }

            /**
             * and if we want partial matches to merge
             */
            if (matchingStoryID == null) {
                matchingStoryID = current_data.getMergeTest(fileTag);
            }

            /**
             * if no match or switched off
             */
            if (matchingStoryID == null | auto_merge == 0) {

                //ensure unique name
                fileName = ensureUnique(fileName, line);

                //set a merge test here for potentially altered name
                current_data.setMergeTest(fileName, line);
                if (!fileTag.equals("")) {
                    current_data.setMergeTest(fileTag, line);
                }

                // isUnique is true when the name is already taken, so this logs a name that is
                // still in use.
                if (current_data.isUnique(fileName)) {
                    LogWriter.writeLog("Problem generating unique name for story " + fileName);
                }

                current_data.setTextFieldValue("STORY_ID", line, fileName);
                current_data.setTextFieldValue("REF", line, fileName);

                current_data.createStory(fileName);

            } else { //merge into existing story

                //merge obj and restore to prior loc
                final int storyID = Integer.parseInt(matchingStoryID);
                // Copies the new row into the existing story, then clears the new row so the story
                // ID is reused.
                merge(use_first_field, storyID, line, "", true, true, false, false);

                LogWriter.writeLog("@@Story " + nameToUse + " merged into " + fileName);

                current_data.initialiseStory(line);

            }

        } catch (Exception e) {
            // Any failure discards the partly built story instead of leaving a half-filled row.
            LogWriter.writeLog("Time:" + new Date());
            LogWriter.writeLog("Exception " + e + " in generating story " + fileName + " - story flushed");
            current_data.initialiseStory(line);
        }
    }

    /**
     * create a system value to be checked when search is carried out
     *
     * @param currentLine int param
     */
    protected final void validateStory(int currentLine) {

        String value;
        boolean allOK = true;
        StringTokenizer items = new StringTokenizer(post_validation_fields);

        while (items.hasMoreTokens()) {
            value = items.nextToken();
            final String entry = StripTags.strip(current_data.getField(value, currentLine), true);

            if (entry.equals("") | entry.equals(" ")) {
                allOK = false;
            }

        }

        //set value
        current_data.setTextFieldValue("VALIDATED", currentLine, allOK + "");

    }

    /**
     * process the data extracted as XML Elements once all files in run have been processed
     *
     * @return boolean
     */
    protected final boolean processExtractedData() {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{processExtractedData}");
        }

        /**
         * flag to remove any entry without key fields
         */
        final boolean validateData = current_configuration.getBooleanValue("validate_record");
        final boolean doSort = current_configuration.getBooleanValue("use_sort");

        final int start = current_data.getStoryCheckPoint();
        int finalCount = start;

        StatusBar.setProgress(77);

        /**
         * appenders and sorts
         */
        if (current_license.getLevel() != 2) {

            /**
             * sort
             */
            if (doSort) {

                StatusBar.updateStatus("Merging & sorting data", 1);

                try {
                    sortItems(start);
                } catch (Exception e) {
                    LogWriter.writeLog("Exception " + e + " executing sort");
                }
            }

            /**
             * overwrite
             */
            StatusBar.updateStatus("Overwrite command", 1);
            overwriteField(start);

            StatusBar.updateStatus("Applying rules", 1);

        }

        StatusBar.setProgress(79);

        /**
         * apply rules if not switched off
         */
        if (!current_configuration.getBooleanValue("disable_rules")) {

            //get rules and iterate over all entries
            final List rules = current_configuration.getSection(31);
            final List rules_iteration = current_configuration.getSection(23);

            //apply iterative rules to each page
            final int items = current_data.getStoryCount();
            // Stories with no STORYNAME or already marked unchanged are skipped in every pass
            // below.
            for (int line = start; line < items; line++) {
                
                String tagNumber = current_data.getField("STORYNAME", line);
                boolean valid = tagNumber.length() > 0;
                valid = valid && !current_data.isStoryChanged(line);

                if (valid) {

                    if (Decoder.debug_level > 1) {
                        LogWriter.writeLog("Applying iterative substitutions");
                    }

                    // Iterative rules run before plain substitutions, so plain rules see their
                    // output.
                    processRules(rules_iteration, true, line);

                    if (Decoder.debug_level > 1) {
                        LogWriter.writeLog("Applying non-iterative rules");
                    }

                    //plain substitutions
                    processRules(rules, false, line);

                }
            }

        }

        /**
         * formatting
         */
        StatusBar.updateStatus("Formatting data", 1);
        StatusBar.setProgress(82);

        //sets of fields used for checksums, style etc
        final HashMap fields = (HashMap) current_configuration.getFields().clone();
        fields.put(default_field, "x"); // always set
        fields.put(default_pdf_field, "x"); // always set

        int items = current_data.getStoryCount();

        /**
         * spelling check active
         */
        if (command_line_values.toLowerCase().indexOf("w") != -1) {
            current_spelling.loadDictionary();
            remove_hyphenation = true; // make sure hyphenation removed
        }

        for (int story = start; story < items; story++) {
            
            String tagNumber = current_data.getField("STORYNAME", story);
            boolean valid = tagNumber.length() > 0;
            valid = valid && !current_data.isStoryChanged(story);
            
            if (valid) {

                final Iterator formattedFields = fields.keySet().iterator();
                formatAllFields(story, formattedFields);
            }
        }

        StatusBar.setProgress(84);

        /**
         * merge any orphan objects
         */
        if (merge_orphans) {
            LogWriter.writeLog("Merging orphan objects");

            try {
                mergeOrphans(start);
            } catch (Exception e) {
                LogWriter.writeLog("No merging");
            }
        }

        /**
         * remove any entry containing a jump sentence and if found, see if
         * stored data has rest of story, if so merge in, if not store to merge
         * with later
         */
        StatusBar.updateStatus("Identifying linked items", 1);
        StatusBar.setProgress(86);

        boolean checkLinks = use_link;
        if (checkLinks) {

            boolean deleted;

            // Scan for entries with jump sentence and deleting from main list.
            items = current_data.getStoryCount();
            // Deleting a story shifts later rows down, so the index and limit both step back.
            for (int i = start; i < items; i++) {

                String story_name = current_data.getField("STORYNAME", i);
                boolean valid = story_name.length() > 0;
                valid = valid && !current_data.isStoryChanged(i);
                
                if (valid) {

                    deleted = false;

                    try {
                        final String entry = StripTags.strip(current_data.getField(field_to_check, i), false);
                        if (entry.length() > 0) {
                            deleted = processJumpStory(story_name, i);
                            if (deleted) {
                                LogWriter.writeLog(story_name + " identified as a linked item and placed in datastore");
                            } else {
                                LogWriter.writeLog(story_name + " has linked data inserted");
                            }
                        }
                    } catch (Exception e) {
                        LogWriter.writeLog("Exception " + e + " linking items");
                        deleted = false;
                    }

                    if (deleted) {
                        current_data.deleteStory(i);
                        i--;
                        items--;
                    } else {
                        // finalCount is counted but never used.
                        finalCount++;
                    }
                }
            }
        }

        /**
         * check for mandatory fields. Delete Entries not containing Mandatory
         * Fields.
         */

        StatusBar.updateStatus("Validating data", 1);
        StatusBar.setProgress(88);

        if (validateData) {

            int base = current_data.getNextStoryID();
            // Next story ID 0 means nothing was recorded, so mandatory checks are skipped.
            if (base == 0) {
                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("No records written - no checks on mandatory fields");
                }

            } else {
                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Eliminating items with non-mandatory fields");
                }
                checkMandatoryFields(start);
            }
        }

        /**
         * run post validation to ensure mandatory items completed
         */
        StatusBar.updateStatus("Post validating data", 1);
        StatusBar.setProgress(90);

        try {
            postValidation(start);
        } catch (Exception e) {
            LogWriter.writeLog("No data to validate");
        }

        StatusBar.setProgress(92);

        //check for empty fields
        if (check_fields) {
            useDefaultsForEmptyFields(false, start);
        }

        setIncrementalDisplay(start);

        StatusBar.updateStatus("File processed", 1);
        StatusBar.setProgress(95);

        /**
         * commit the store
         */
        current_tokens.saveTokensAsXML(token_file_name);

        /**
         * preparation for emailing results
         */
        if (current_license.getLevel() == 3) {

            /**
             * report is optional
             */
            final boolean archiveEmails = current_configuration.getBooleanValue("archive_emails");
            if (archiveEmails) {
                try {
                    generateReport(start, archiveEmails);
                } catch (Exception e) {
                    LogWriter.writeLog("Exception " + e + " generating report");
                }
            }

        }

        StatusBar.setProgress(97);

        //mark point for next cycle
        current_data.setStoryCheckPoint();

        return true;

    }

    /**
     * create Data Object
     */
    protected final void createDataObject() {
        current_data = new Content();
    }

    /**
     * read odd text documents - one story must be on one line
     */
    protected final void parseASCIIData() {

        if (Decoder.debug_level > 1) {
            LogWriter.writeLog("About to decode data file");
        }

        final boolean addBlank = current_configuration.getBooleanValue("add_spaces");

        String currentField = "";

        StringBuffer next = new StringBuffer(); // Temporary buffer for incoming data.

        final String defaultStoryField = current_configuration.getSystemValue("default");

        // cleared if custom code does not want line markup
        boolean paragraphsRequired = true;

        final boolean wrapInTags = current_configuration.getBooleanValue("force_tags");

        boolean previousTag = false, insideTag = false, nonPdf = false, inCaps = false;

        int textLineCount = 1, lineCount = 0, paragraphCount = 1;

        String prevLine = "", strippedLine = "", currentLine = "", lineValue = "", subToken = "", start_c = "", end_c = "", prefix = "", secondaryField = "";

        int nextchar = 1;

        /**
         * section of rules used to find fields in lines
         */
        final List rules_line_scan = current_configuration.getSection(27);
        final int max = rules_line_scan.size();

        int markerLength = 0;
        boolean eof = false;

        StatusBar.updateStatus("Parsing data", 1);

        // Zero cached lines would divide by zero in the progress calculation below.
        if (cachedDataFileMaxLines != 0) {// if not empty!!

            /**
             * process each line (plus one extra pass to write out last field)
             */
            cachedDataFileLine = 0;
            // One extra pass past the last line forces the final field to be written out.
            while (cachedDataFileLine < cachedDataFileMaxLines + 1) {

                StatusBar.setProgress(45 + (cachedDataFileLine * 25) / cachedDataFileMaxLines);

                if (cachedDataFileLine < cachedDataFileMaxLines) {
                    currentLine = current_cached_data.getCachedLine(cachedDataFileLine);
                    next = new StringBuffer(currentLine);

                    // Tag state is carried across lines so line wrapping is not added inside an
                    // open tag.
                    previousTag = insideTag;
                    insideTag = incompleteTagCheck(next);

                } else {
                    eof = true;
                }

                lineCount++;

                final String lastLineValue = lineValue;
                String nextField = null;

                /**
                 * scan line for key tag
                 */
                if (next.length() > 1) {

                    for (int i = 0; i < max; i++) {
                        final Element rule = (Element) rules_line_scan.get(i);

                        lineValue = rule.getAttributeValue("Line_value");
                        final int markerPos = currentLine.indexOf(lineValue);

                        if (markerPos != -1) {

                            nextField = rule.getAttributeValue("Field");

                            // Text before the marker ends the previous field.
                            raw_data.append(currentLine.substring(0, markerPos));

                            //updated line to remove tag and break loop
                            next = new StringBuffer(next.toString().substring(markerPos));

                            i = max; // Exit loop now as only one valid possibility.
                            markerLength = lineValue.length();

                            current_configuration.addField(nextField);

                        }
                    }
                }

                // At end of file, the default field closes the last story.
                if (eof == true) {
                    nextField = defaultStoryField;
                    // A reference comparison with "", which matches only the interned literal.
                    if (currentField == "") {
                        currentField = defaultStoryField;
                    }
                }

                if (nextField != null && nextField.equals("")) {
                    nextField = null;

                }

                if (nextField != null) {

                    String fieldText = raw_data.toString();
                    final int line = current_data.getNextStoryID();

                    /**
                     * test against last line value will prevent repeats
                     */
                    if (!fieldText.equals(lastLineValue) & !fieldText.equals("") & !fieldText.equals(" ")) {
                        String fieldValue = prefix + fieldText + secondaryField;

                        /**
                         * add anything required
                         */
                        if (nonPdf == true) {

                            final String startTag = internal_start_char + "~START" + internal_end_char;
                            final String endTag = internal_start_char + "~END" + internal_end_char;
                            fieldValue = startTag + fieldValue + endTag;

                        }

                        if (use_subtoken) {
                            subToken = getSubToken(line);
                        }

                        String fields;
                        final Element value = current_configuration.getUserValue("Source_Field", currentField, 30);
                        if (value == null) {
                            fields = null;
                        } else {

                            fields = value.getAttributeValue("DestField");

                            // A TreatAsArray destination gets the next free numbered header.
                            final boolean fieldIsArray = Boolean.valueOf(value.getAttributeValue("TreatAsArray").toUpperCase()).booleanValue();

                            if (fieldIsArray) {
                                fields = current_data.scanIterativeHeader(fields, line);
                            }

                        }

                        if (fields != null) {
                            currentField = fields;
                        }

                        /**
                         * add subtag after dest if available
                         */
                        if ((use_subtoken & subToken.equals("") == false) & fieldValue.equals("") == false) {
                            fieldValue = internal_start_char + "-" + subToken + internal_end_char + fieldValue + internal_start_char + "-/" + subToken + internal_end_char;
                        }

                        //write out field
                        try {

                            //only apply if less than 100 chars
                            if (fieldValue.length() < 100) {
                                fieldValue = alias(fieldValue, currentField, "true");
                            }

                            current_configuration.addField(currentField);

                            fieldValue = Strip.removeMultipleSpacesAndReturns(fieldValue).toString();

                            current_data.setTextFieldValue(currentField, line, fieldValue);

                        } catch (Exception e) {
                            LogWriter.writeLog("Error " + e + " reported in generic parsing routine");
                        }
                    }

                    currentField = nextField;
                    nonPdf = isNotPdfField(currentField);

                    /**
                     * check other values and set
                     */
                    final Element value = current_configuration.getUserValue("Source_Field", currentField, 26);

                    if (value != null) {

                        prefix = value.getAttributeValue("Field_Prefix");
                        start_c = value.getAttributeValue("Line_Prefix");
                        end_c = value.getAttributeValue("Line_Suffix");
                        secondaryField = value.getAttributeValue("Field_Suffix");
                    } else {
                        prefix = "";
                        start_c = "";
                        end_c = "";
                        secondaryField = "";
                    }

                    /**
                     * reset counters
                     */
                    textLineCount = 1;
                    paragraphCount = 1;
                    strippedLine = "";
                    insideTag = false;
                    raw_data.setLength(0);
                    raw_data.append(next);

                    /**
                     * if field to start story and first time for this field
                     * generate a unique record
                     */
                    if (currentField.equals(first_field) | currentField.equals(defaultStoryField)) {
                        if (nextchar == 1 & !(currentField.equals(defaultStoryField))) {
                            nextchar = 0; // dont process first one
                        } else {
                            processStory(null);
                        }
                    }

                } else {

                    /**
                     * add paragraph marker for all headings
                     */
                    if ((textLineCount != 1 & paragraphsRequired & wrapInTags) | !previousTag) {

                        if (strippedLine.length() > 0) {
                            prevLine = strippedLine;
                        }

                        strippedLine = StripTags.strip(next.toString(), false).trim();

                        // The upper-case comparison can never fail, so is_new_line then depends
                        // only on prevLine being non-empty.
                        boolean is_new_line = (strippedLine.toUpperCase().indexOf(strippedLine) != -1) & (prevLine.toUpperCase().indexOf(prevLine) != -1);

                        is_new_line = !is_new_line & prevLine.length() > 0;
                        if (is_new_line) {
                            if (strippedLine.length() > 0) {
                                final String checker = strippedLine.substring(0, 1);
                                // After ":" or "." a new paragraph needs an upper-case first
                                // character; otherwise the whole first word must be upper case.
                                if (prevLine.endsWith(":") | prevLine.endsWith(".")) {

                                    is_new_line = checker.toUpperCase().equals(checker);

                                } else {
                                    final int blank = strippedLine.indexOf(" ");
                                    if (blank > 1) {
                                        final String firstToken = strippedLine.substring(0, blank);
                                        is_new_line = firstToken.toUpperCase().equals(firstToken);
                                    } else {
                                        is_new_line = false;
                                    }
                                }

                            } else {
                                is_new_line = true;
                            }
                        }

                        // No break is inserted while the raw text is no longer than the marker
                        // itself.
                        if (raw_data.length() <= markerLength) {
                            is_new_line = false; // do not use condition if before action
                        }

                        if (is_new_line == true) {
                            next.insert(0, "\n"); // Adds new lines to mark paragraphs

                            /**
                             * if non-pdf, add inline paragraph tags
                             */
                            if (nonPdf == true) {
                                int pc = paragraphCount;
                                next.insert(0, internal_start_char + "~/PARA" + pc + internal_end_char);
                            }

                            paragraphCount++;
                        }
                    }

                    final String test = StripTags.strip(next.toString(), false);

                    /**
                     * start of line tags added here
                     */
                    if ((nonPdf == true) & (wrapInTags | !previousTag)) {

                        /**
                         * check if all CAPS
                         */
                        inCaps = ((StripTags.strip(next.toString(), false).toUpperCase().equals(StripTags.strip(next.toString(), false))) & test.length() > 3);

                        //mark line start
                        if (next.length() > 3) {

                            // Custom code can turn off line markup for the rest of the file; it is
                            // never turned back on.
                            if (hasCustomCode && !current_custom.addMarkup(next.toString())) {
                                paragraphsRequired = false;
                            }

                            if (paragraphsRequired) {
                                
                                next.insert(0, start_c);

                                int lc = textLineCount;
                                next.insert(0, internal_start_char + "~L" + lc + internal_end_char);
                                
                            }
                        }

                        if (inCaps) {
                            next.insert(0, internal_start_char + "~ALL_CAPS" + internal_end_char);
                        }

                    }

                    /**
                     * end of line tags added here
                     */
                    if ((nonPdf == true) & (wrapInTags | !insideTag)) {

                        //mark line end
                        if (next.length() > 3 && paragraphsRequired) {
                            next.append(end_c);

                            int lc = textLineCount;
                            next.append(internal_start_char + "~/L" + lc + internal_end_char);

                        }

                        if (inCaps) {
                            next.append(internal_start_char + "~/ALL_CAPS" + internal_end_char);
                        }

                        // A reference comparison with "", so the blank is effectively added
                        // whenever addBlank is set.
                        if (test != "" & addBlank) {
                            next.insert(0, " ");
                        }

                    }

                    raw_data.append(next.toString());
                    textLineCount++;
                }

                if (eof == true) {
                    break;
                } else {
                    cachedDataFileLine++;
                }
            }

        } else {
            LogWriter.writeLog("Empty file");
            if (use_client) {
                ShowGUIMessage.showGUIMessage("This file contains no data", "Empty file");
            }
        }

        // Cleared so the next file does not inherit leftover text.
        raw_data.setLength(0);
    }

    /**
     * method to set internal variables from configuration files
     */
    protected final void setConfigValues() {

        /**
         * setup custom class object if needed for this project
         */
        if (!custom_module.equals("")) {
            try {
                current_custom = (Custom) Class.forName(custom_module).newInstance();
                current_custom.initialise(current_configuration);
                hasCustomCode = true;

                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Custom class object setup");
                }

            } catch (Exception e) {
                LogWriter.writeLog("Unable to startup custom code " + custom_module);
                LogWriter.writeLog("Custom Exception " + e);
                // A custom module that fails to load ends the whole process.
                System.exit(1);
            }
        }

        // file to save tokens in
        token_file_name = DecoderPaths.config_dir + current_configuration.getSystemValue("token_file");

        enc = current_configuration.getSystemValue("character_encoding");

        /**
         * use first field in rule list
         */
        Element value;
        // Throws if section 27 has no rules; the first rule's field marks the start of a story.
        value = (Element) current_configuration.getSection(27).get(0);
        first_field = value.getAttributeValue("Field");

        // set up other fields which must be present before server call
        default_field = current_configuration.getSystemValue("default");
        default_pdf_field = current_configuration.getSystemValue("default_data_field");
        valid_keyword_fields = current_configuration.getSystemValue("valid_keyword_fields");
        new_keyword_fields = current_configuration.getSystemValue("new_keyword_fields");
        current_keywords.setNewKeywordFields(new_keyword_fields);

        use_link = current_configuration.getBooleanValue("use_link");
        field_to_check = current_configuration.getSystemValue("field_to_check");
        differing_field = current_configuration.getSystemValue("differing_field");

        use_first_field = current_configuration.getSystemValue("use_first_field");
        wild_cards = current_configuration.getSystemValue("wild_cards");

        auto_merge = current_configuration.getIntValue("auto_merge");

        /**
         * warn user if auto-merge is used with pdf data
         */
        if ((auto_merge != 0) && is_pdf && use_client) {
            ShowGUIMessage.showGUIMessage("Auto-merge is set. Use not recommended with pdf data", "Pdf warning");
        }

        /**
         * get setting to ensure absolute setting where a-merge is negative
         */
        absolute_merge = auto_merge;
        // absolute_merge is the size of auto_merge, e.g. -5 gives 5.
        if (auto_merge < 0) {
            absolute_merge = auto_merge * -1;
        }

        /**
         * check for substories
         */
        if (is_pdf == false) {
            Decoder.start_token_deliminator = "<[{";
            Decoder.end_token_deliminator = ">]}";
            Decoder.escape_character = "\\";
            use_subtoken = true;
        }

        transient_tokens = current_configuration.getSystemValue("transient_token_characters");

        post_validation_fields = current_configuration.getSystemValue("post_validation_fields");

        StripTags.punctuation = current_configuration.getSystemValue("punctuation");

        /**
         * tokens used to determine special fields
         */
        token_deliminators = Decoder.start_token_deliminator + Decoder.end_token_deliminator;
        format_token_deliminators = Decoder.start_token_deliminator + Decoder.end_token_deliminator + DecoderFormatter.escape_character + ' ' + current_configuration.getSystemValue("other_characters");

        // This reads use_whole_field before it is loaded below, so it sees the earlier value.
        if (use_whole_field == false) {
            keyword_deliminators = ' ' + keyword_deliminators;
        }

        /**
         * flags and counters
         */
        last_selection = "";

        /**
         * set flag for caching individual fields
         */
        use_whole_field = current_configuration.getBooleanValue("use_whole_field");
        use_keywords = current_configuration.getBooleanValue("use_keywords");

        values_deliminator = current_configuration.getSystemValue("values_deliminator");

        /**
         * allow for space to be used for merging auto matching in values by
         * quoting if present set to single space, else use as give
         */
        if (values_deliminator.indexOf("\" \"") == -1) {
            values_deliminator = values_deliminator.trim();
        } else {
            values_deliminator = " ";
        }

        /**
         * get values for forcing merge of differing stories
         */
        orphan_field_name = current_configuration.getSystemValue("orphan_field_name");
        orphan_masterfield_name = current_configuration.getSystemValue("orphan_masterfield_name");
        merge_orphans = current_configuration.getBooleanValue("merge_orphans");

        /**
         * get for debug merges to show
         */
        show_matches = current_configuration.getBooleanValue("show_matches");
        minimum_matches_required = current_configuration.getIntValue("minimum_matches_required");

        /**
         * check for empty fields and fill with defaults
         */
        check_fields = current_configuration.getBooleanValue("check_fields");

        /**
         * deliminator used between keywords
         */
        keyword_deliminator = ToUnicode.toUnicode(current_configuration.getSystemValue("keyword_deliminator"));

        Decoder.deliminator = current_configuration.getSystemValue("token_deliminator");
    }

    /**
     * mark unchanged stories if in incremental mode
     *
     * @param startLine
     */
    private final void setIncrementalDisplay(final int startLine) {

        /**
         * setting of all unchanged stories for incremental display
         */
        if ((use_incremental & current_data.getStoryCount() > 0)) {

            LogWriter.writeLog("Stories unchanged being identified");

            try {
                postIncrementalCheck(startLine);
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in incremental scan: ");
            }

        }

    }

    /**
     * Check if all mandatory fields in story.
     *
     * @param row int Line number.
     * @return boolean True if all mandatory fields present, and False otherwise.
     */
    private final boolean getValidated(final int row) {
        String name;
        final List data_to_validate = current_configuration.getSection(24);

        final ListIterator items = data_to_validate.listIterator();

        int size;

        final boolean op_AND_used = current_configuration.getBooleanValue("mandatory_as_AND_function");

        boolean result = false;

        boolean complete = false;

        if (data_to_validate.size() == 0) {
            result = true;
        } else {
            while ((items.hasNext()) & (complete == false)) {
                final Element rule = (Element) items.next();
                name = rule.getAttributeValue("Field");
                size = Integer.parseInt(rule.getAttributeValue("Minimum_size"));

                final int length = StripTags.strip(current_data.getField(name, row), false).trim().length();
                // The length must be strictly greater than Minimum_size; equal fails.
                if (length > size) {
                    result = true;
                    // with AND every field must pass, so the check goes on
                    complete = !op_AND_used;
                } else if (op_AND_used) {
                    result = false;
                    complete = true;
                }
            }
        }

        return result;
    }

    /**
     * sort data by three fields with secondary and tertiary optional
     *
     * @param startLine int line to start at in data file
     */
    private final void sortItems(final int startLine) {
        //param is boolean variable, specifies plus or negative citeria for sorting
        final String field1 = current_configuration.getSystemValue("primary_sort_field");
        final boolean reverse1 = current_configuration.getBooleanValue("primary_reverse_order");
        final String field2 = current_configuration.getSystemValue("secondary_sort_field");
        final boolean reverse2 = current_configuration.getBooleanValue("secondary_reverse_order");
        final String field3 = current_configuration.getSystemValue("tertiary_sort_field");
        final boolean reverse3 = current_configuration.getBooleanValue("tertiary_reverse_order");
        final String sortType = current_configuration.getSystemValue("comparison_type");
        final boolean stripTags = current_configuration.getBooleanValue("ignore_tags");

        try {
            current_data.sort(startLine, field1, reverse1, field2, reverse2, field3, reverse3, sortType, stripTags);
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " in sort ");
        }

    }

    /**
     * Returns the trailing digits as a number, or 1 when there are none, e.g. "p12" gives 12 and
     * "p" gives 1.
     */
    private final int extractNumber(final String joinStr) {
        /**
         * Converts filename number to integer.
         */
        int first = 0, number = 1;

        StringBuffer digits = new StringBuffer();
        char c;

        // Stops at the first non-digit from the end; very long digit runs overflow parseInt.
        for (int i = joinStr.length() - 1; i > -1; i--) {
            c = joinStr.charAt(i);
            if (Character.isDigit(c)) {
                digits.insert(0, c);
                first = 1;
            } else {
                i = -1;
            }
        }
        if (first == 1) {
            number = Integer.parseInt(digits.toString());
        }
        return number;
    }

    /**
     * break out rule scanning to allow one process to traverse rule list
     *
     * @param rules
     * @param currentLine
     */
    private final void processRules(final List rules, final boolean processIterativeRule, final int currentLine) {

        final int lineCount = rules.size();
        Element rule;
        String value;
        String fields = "";

        for (int r = 0; r < lineCount; r++) {

            rule = (Element) rules.get(r);

            fields = rule.getAttributeValue("Source_Field");

            value = current_data.getField(fields, currentLine);
            try {
                // Rules whose source field is empty are skipped; a failing rule is logged and the
                // rest still run.
                if (value.length() > 0) {
                    substituteFromTags(rule, r, value, fields, processIterativeRule, currentLine);
                }

            } catch (Exception e) {
                LogWriter.writeLog("Exception e" + e + " with rule number " + r);

            }
        }
    }

    /**
     * Removes trailing digits only, e.g. "page12" gives "page"; a name made only of digits comes
     * back unchanged.
     */
    private final String extractName(String joinStr) {
        /**
         * Removes any number from the end of the name.
         */
        int first = 0;

        StringBuffer digits = new StringBuffer();

        char c;
        for (int i = joinStr.length() - 1; i > -1; i--) {
            c = joinStr.charAt(i);
            if (Character.isDigit(c)) {
                digits.insert(0, c);
                first = 1;
            } else {
                joinStr = joinStr.substring(0, i + 1);
                i = -1;
            }
        }
        return joinStr;
    }

    /**
     * Write jumpstory to store so that it can be merged back later if not
     * merged write story out
     *
     * @param storyName
     * @param story
     * @return
     */
    private final boolean processJumpStory(final String storyName, final int story) {

        boolean writeOut = false;

        int count;
        final String constant = current_configuration.getSystemValue("common_value");

        // Both forms fill in the %field% values; the first also turns numbers into words.
        final String commonValueInWords = addInDataValues(constant, story, true).toLowerCase();
        final String commonValue = addInDataValues(constant, story, false).toLowerCase();

        int checksum = 0;

        try {
            checksum = generateChecksum(story, current_configuration.getSystemValue("linked_checksum_fields"));
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " creating checksum for linked items");
        }

        final String differingValue = StripTags.strip(current_data.getField(differing_field, story), false);

        final String fieldLine = StripTags.strip(current_data.getField(field_to_check, story), false);

        final String jumpText = fieldLine.trim().toLowerCase();

        final Vector returnVector = current_linked_items.matches(constant, storyName, field_to_check, differing_field, commonValue, jumpText, commonValueInWords, checksum, differingValue);

        /**
         * if one match write back
         */
        count = returnVector.size();
        // Only a single match merges back; several matches are treated like none and the story is
        // stored.
        if (count == 1) {

            LogWriter.writeLog(storyName + " has match in stored data");
            mergeBackJumpStory(storyName, returnVector);

        } else {
            /**
             * otherwise write to disk
             */
            if (count > 0) {
                LogWriter.writeLog("Multiple matches found - unable to merge");
            }
            if (count == 0) {
                LogWriter.writeLog("No matches found - writing out");
            }

            current_linked_items.setStory(storyName, current_data.getStory(story), checksum);

            writeOut = true;

        }

        /**
         * commit to disk
         */
        saveLinkedItems();

        return writeOut;
    }

    /**
     * generate a report to a temp dir for emailing to customers and, if a
     * hardcopy is wanted, store it in the email directory with a prefix of
     * General
     */
    private final void generateReport(final int startLine, final boolean makeHardCopy) {

        /**
         * temp counters to tell user result
         */
        int totalExtracted = 0, totalUnchanged = 0;

        final String tempdir = Decoder.temp_dir;
        final String path_to_report_file = tempdir + Decoder.group_id + '_' + FileInfo.extractFileNameWithoutExtension(user_file) + "_temp.html";

        PrintWriter out = setOutputStream(path_to_report_file, false);

        final StringTokenizer fnames = new StringTokenizer(current_configuration.getSystemValue("append_fields"));
        final int fieldCount = fnames.countTokens();

        String format = "<font size=4 face=\"Arial,Helvetica\" >";

        /**
         * begin html
         */
        out.println("<HTML><BODY><H1>REPORT</H1>");
        out.println("<B>Stories generated</B>");

        // Half the number of append fields is used as the table colspan.
        int pass = fieldCount / 2;
        /**
         * loop through field names and generate column headings
         */
        out.println("<TABLE border=\"1\" width=\"100%\" colspan=\"" + pass + "\"><TR><TD>" + format + "StoryName</FONT></TD><TD>");

        while (fnames.hasMoreTokens()) {

            final String line = fnames.nextToken().trim();

            if (line.length() > 1) {
                out.println(format + line + "</FONT></TD><TD>");
            }

        }

        out.println("</TD></TR>");

        /**
         * loop through all entries and display values in table
         */
        final int max = current_data.getStoryCount();
        String storyName;
        // Reports all stories from row 0, not from the checkpoint passed in.
        for (int i = 0; i < max; i++) {

            storyName = current_data.getField("STORYNAME", i);

            if (storyName.length() > 0) {

                // stories marked changed are the ones the incremental check found unchanged
                if (!current_data.isStoryChanged(i)) {
                    addFieldValuesToReport(i, storyName, i, changed_format, out);
                    totalExtracted++;
                } else {
                    addFieldValuesToReport(i, storyName, i, unchanged_format, out);
                    totalUnchanged++;
                }

                out.println("</TR>\n");
            }

        }

        /**
         * end main table
         */
        out.println("</TABLE></BODY></HTML>");

        /**
         * add date and status of run
         */
        out.println("<h2>" + new Date() + "</h2><hr><br>");

        out.println("<TABLE border=\"1\" width=\"30%\" colspan=\"2\">");

        out.println("<TR><TD><font size=4 face=\"Arial,Helvetica\" color=\"red\">New stories extracted out</FONT></TD><TD><font size=4 face=\"Arial,Helvetica\" color=\"red\">" + totalExtracted + "</FONT></TD></TR>");

        out.println("<TR><TD><font size=1 face=\"Arial,Helvetica\"><I>Stories unchanged</FONT></TD><TD><font size=1 face=\"Arial,Helvetica\"><I>" + totalUnchanged + "</FONT></TD></TR>");

        out.println("</TABLE>\n<BR>");

        /**
         * close file
         */
        out.close();

        /**
         * Send email having set subject line
         */
        SendEmail.post(user_file, "File " + path_to_report_file + " report", path_to_report_file, "Decoding report", 0);

        /**
         * if hardcopy wanted (does same but also keeps file
         */
        File newFile = new File(path_to_report_file);

        if (makeHardCopy) {

            LogWriter.writeLog("Hardcopy of report being generated");

            final String email_hardcopy_path = tempdir + "email" + Decoder.separator + "General" + '.' + FileInfo.extractFileNameWithoutExtension(user_file) + ".html";

            try {
                File hardcopyFile = new File(email_hardcopy_path);

                if (hardcopyFile.exists()) {
                    hardcopyFile.delete();
                }

                // The temporary report moves to the hardcopy path; if the rename works, the delete
                // below finds no file.
                newFile.renameTo(hardcopyFile);
            } catch (final Exception e) {
                LogWriter.writeLog("Exception " + e + " attempting to place email report on disk");
            }
        }

        newFile.delete();
    }

    /**
     * update entry or start a new one and set fields onto data object this
     * allows us to keep distinct this section code for data from the processing
     *
     * @param rule
     * @param field field to set
     * @param ruleNumber rule number
     * @param iterativeField destination field used for iterative headers
     * @param markRule flag to mark rule in value
     * @param value value to set
     * @param sourceField source field
     * @param processIterativeRule rule is iterative
     * @param currentLine
     * @param tagLength
     */
    private final void ruleDecode(final Element rule, String field, final int ruleNumber, final String iterativeField, final boolean markRule, String value, final String sourceField, final boolean processIterativeRule, final int currentLine, int tagLength) {

        final boolean onlyIfNothingSet = Boolean.valueOf(rule.getAttributeValue("IfEmpty").toUpperCase()).booleanValue();
        final boolean treatAsArray = Boolean.valueOf(rule.getAttributeValue("TreatAsArray").toUpperCase()).booleanValue();
        final boolean globalWrite = Boolean.valueOf(rule.getAttributeValue("GlobalWrite").toUpperCase()).booleanValue();
        String capitalisation = rule.getAttributeValue("Capitalisation");
        String entry = "";

        try {
            /**
             * allow iterative extraction
             */
            if (treatAsArray) {
                field = current_data.scanIterativeHeader(iterativeField, currentLine);
            } else {
                entry = current_data.getField(field, currentLine);
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in decoding rule");
        }

        // The rule reference is added only when marking is on and the rule has a start tag.
        if (Strip.stripSpaces(StripTags.strip(value, false)).length() > 0 && (markRule & tagLength > 0)) {

            /**
             * write out rule reference
             */
            final String ruleReference = sourceField + "===" + field + end_rule + value;
            if (processIterativeRule) {
                value = start_rule + "REPEATER " + ruleNumber + ":" + ruleReference;
            } else {
                value = start_rule + "RULE " + ruleNumber + ":" + ruleReference;
            }

        }

        /**
         * append if not overriden flag
         */
        if (onlyIfNothingSet & entry.length() > 0) {

        } else {

            /**
             * pre-existing save
             */
            if (entry.length() > 0) {
                // Text marked all capitals is placed before the existing value; other text goes
                // after it.
                if (value.indexOf("ALL_CAPS" + internal_end_char) == -1) {
                    value = entry + value;
                } else {
                    value = value + entry;
                }
            }

            /**
             * apply any aliasing
             */
            if (value.length() < 100) {
                value = alias(value, field, "true");
            }

            if (capitalisation.equals("") == false) {
                if (capitalisation.equals("uppercase")) {
                    value = value.toUpperCase();
                }
                if (capitalisation.equals("lowercase")) {
                    value = value.toLowerCase();
                }
                if (capitalisation.equals("capitalise")) {
                    value = capitalise(value);
                }
            }

            /**
             * also tag up as used value
             */
            current_configuration.addField(field);

            // A global write sets the value on every named story, including those marked
            // unchanged.
            if (globalWrite == true) {
                /**
                 * add to all stories
                 */
                for (int i = 0; i < current_data.getStoryCount(); i++) {
                    if (current_data.getField("STORYNAME", i).length() > 0) {
                        current_data.setTextFieldValue(field, i, value);
                    }
                }
            } else {

                /**
                 * finally set the field
                 */
                current_data.setTextFieldValue(field, currentLine, value);

            }
        }
    }

    /**
     * Adds in data from within a user tag all field data is contained within %
     * fieldname %
     *
     * @param line int Line number.
     * @param numbersAsWords boolean if set to true numbers are converted to words
     * @return String Data from within user tag including relevant field values.
     */
    private final String addInDataValues(final String userTag, final int line, final boolean numbersAsWords) {

        String data;
        String code = "";
        String lastToken = "";
        final StringBuffer result = new StringBuffer();

        try {
            // Delimiters come back as tokens, so the token after a "%" is read as a field name;
            // the closing "%" and spaces are kept or dropped by the same rule.
            final StringTokenizer tokens = new StringTokenizer(userTag, "% ", true);
            while (tokens.hasMoreTokens()) {
                lastToken = code;
                code = tokens.nextToken();
                if (lastToken.equals("%")) {

                    data = StripTags.strip(current_data.getField(code, line), false).trim();

                    if (numbersAsWords) {
                        final String numberWord = numbersToWords.get(data);
                        if (numberWord != null) {
                            data = numberWord;
                        }
                    }

                    result.append(data);
                } else if (!code.equals("%")) {
                    result.append(code);
                }

            }

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in getting variable from " + userTag);
        }

        return result.toString();
    }

    /**
     * capitalise the first letter of each word following whitespace
     *
     * @param data
     * @return
     */
    private final String capitalise(final String data) {

        final char[] chars = data.toCharArray();

        // Starts at index 1, so the first character is never capitalised.
        for (int i = 1; i < chars.length; i++) {
            if (Character.isLetter(chars[i]) && Character.isWhitespace(chars[i - 1])) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }

        return new String(chars);
    }

    /**
     * initialise variables used to store info on fields to check for emptiness
     * routine does nothing if no validation rules present
     */
    private final void initDefaultEmptyFieldCheck() {

        final List emptyFieldRules = current_configuration.getSection(25);

        if (emptyFieldRules != null) {
            checks = emptyFieldRules.size();

            fields = new Vector_String(checks);
            values = new Vector_String(checks);
            max_sizes = new Vector_Int(checks);

            for (int i = 0; i < checks; i++) {

                final Element rule = (Element) emptyFieldRules.get(i);
                fields.addElement(rule.getAttributeValue("Source_Field"));
                values.addElement(rule.getAttributeValue("Default_value"));

                final String maximumSize = rule.getAttributeValue("Maximum_size");
                if (maximumSize.length() > 0) {
                    // A blank Maximum_size becomes 0.
                    max_sizes.addElement(Integer.parseInt(maximumSize));
                } else {
                    max_sizes.addElement(0);
                }
            }

        } 
    }

    /**
     * replace text in supplied field.
     *
     * @param storyLine
     * @param targetField
     * @param sourceField
     * @param currentValue
     * @param newValue
     * @param allStories
     */
    private final void overwriteStoryField(final int storyLine, final String targetField, final String sourceField, final String currentValue, final String newValue, final boolean allStories) {

        String entry;
        try {
            if (allStories) {

                for (int line = 0; line < current_data.getStoryCount(); line++) {

                    if (current_data.getField("STORYNAME", line).length() > 0) {

                        if (current_data.isStoryChanged(line) == false) {

                            entry = current_data.getField(targetField, line);

                            // "*" matches any current value; otherwise the current value must
                            // contain currentValue.
                            if ((currentValue.equals("*") | entry.indexOf(currentValue) != -1)) {
                                current_data.setTextFieldValue(targetField, line, newValue);
                            }
                        }
                    }
                }

            } else {

                entry = current_data.getField(targetField, storyLine);

                if ((currentValue.equals("*") | entry.indexOf(currentValue) != -1)) {
                    current_data.setTextFieldValue(targetField, storyLine, newValue);
                }
            }

        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " overwriting field");
        }

    }

    /**
     * test for target string in list
     *
     * @param testString
     * @param itemsToTest
     * @param delimiter
     * @return
     */
    private final boolean testForValue(final String testString, final String itemsToTest, final String delimiter) {

        boolean exclude = false;

        String excludes = "";
        final StringTokenizer test = new StringTokenizer(itemsToTest, delimiter);

        while (test.hasMoreTokens()) {

            excludes = test.nextToken();
            excludes = excludes.trim();

            // True when the test string contains any listed item; an empty item matches
            // everything.
            if (testString.indexOf(excludes) != -1) {
                exclude = true;
            }
            if (exclude == true) {
                break;
            }

        }

        return exclude;
    }

    /**
     * method to extract and merge known pdf data with other data
     */
    private final void mergeOrphans(final int checkpoint) {

        LogWriter.writeLog("Merging any orphan objects");

        int storyMatched = -1;

        String orphanText, val;
        StringTokenizer words;
        final HashMap keyWords = new HashMap();
        final HashMap keywordMatches = new HashMap();

        int maxPdf = current_data.getStoryCount();

        /**
         * first store list of all words in the normal objects (ie those without
         * orphan tags or pre-merged Orphans)
         */
        for (int i = checkpoint; i < maxPdf; i++) {
            
            String tagNumber = current_data.getField("STORYNAME", i);
            boolean valid = tagNumber.length() > 0;
            valid = valid && !current_data.isStoryChanged(i);

            if (valid) {

                val = current_data.getField(orphan_masterfield_name, i);

                // Only stories with a masterfield longer than one character supply words to match;
                // the others get "".
                if (val.length() > 1) {

                    keyWords.put(new Integer(i), current_data.getObjectField("WORDS", i));

                    if (show_matches) {
                        LogWriter.writeLog(tagNumber + " has masterfield" + keyWords.get(new Integer(i)));
                    }

                } else {
                    keyWords.put(new Integer(i), "");
                }
            }
        }

        /**
         * match against each pdf field
         */
        for (int i = checkpoint; i < maxPdf; i++) {
            
            String tagNumber = current_data.getField("STORYNAME", i);
            boolean valid = tagNumber.length() > 0;
            valid = valid && !current_data.isStoryChanged(i);

            if (valid) {

                /**
                 * create blank table
                 */
                for (int a = checkpoint; a < maxPdf; a++) {
                    keywordMatches.put(new Integer(a), new Integer(0));
                }

                if (show_matches) {
                    LogWriter.writeLog("Testing " + tagNumber);
                }

                /**
                 * get normal strings and keywords from array
                 */
                orphanText = current_data.getField(orphan_field_name, i);

                final String masterText = current_data.getField(orphan_masterfield_name, i);

                // A story is an orphan when its orphan field holds text and its masterfield is
                // empty.
                if (orphanText.length() > 1 & masterText.length() < 1) {

                    LogWriter.writeLog(tagNumber + " has " + orphan_field_name + " but no " + orphan_masterfield_name);

                    words = new StringTokenizer(StripTags.strip(orphanText, false));

                    while (words.hasMoreTokens()) {
                        val = words.nextToken().toLowerCase();

                        /**
                         * now match against non-orphan objects
                         */
                        for (int pdf = checkpoint; pdf < maxPdf; pdf++) {
                            
                            String pdfName = current_data.getField("STORYNAME", pdf);
                            boolean isStoryValid = pdfName.length() > 0;
                            isStoryValid = isStoryValid && !current_data.isStoryChanged(pdf);

                            if (isStoryValid && i != pdf) {

                                try {
                                    final String storedWords = (String) keyWords.get(new Integer(pdf));

                                    /**
                                     * add one if match
                                     */
                                    if (storedWords.indexOf('#' + StripTags.stripPunctuation(val) + '#') != -1) {

                                        final Integer matches = (Integer) keywordMatches.get(new Integer(pdf));
                                        keywordMatches.put(new Integer(pdf), new Integer(matches.intValue() + 1));

                                        if (show_matches) {
                                            LogWriter.writeLog(tagNumber + " matched with " + pdfName + " on >>" + val + "<<");
                                        }
                                    }
                                } catch (Exception e) {
                                    LogWriter.writeLog("Exception " + e + " merging orphans");
                                }

                            }
                        }
                    }

                    /**
                     * now check best match
                     */
                    String currentHighest = "";
                    int highestVotes = -1;
                    // The count must exceed minimum_matches_required minus 1, and always at least
                    // 1, e.g. a setting of 3 needs 3 matches.
                    int countersMatched = minimum_matches_required - 1;
                    if (countersMatched < 1) {
                        countersMatched = 1;
                    }

                    /**
                     * always start at 1st entry after top
                     */
                    for (int candidate = checkpoint + 1; candidate < maxPdf; candidate++) {
                        
                        String candidateName = current_data.getField("STORYNAME", candidate);
                        boolean isCandidateValid = candidateName.length() > 0;
                        isCandidateValid = isCandidateValid && !current_data.isStoryChanged(candidate);

                        if (isCandidateValid) {
                            int matches = (Integer) keywordMatches.get(new Integer(candidate));

                            /**
                             * if more matches than any other update to new most
                             * likely assuming above threshold
                             */
                            if (matches > countersMatched) {
                                highestVotes = candidate;
                                countersMatched = matches;
                                storyMatched = candidate;
                                currentHighest = candidateName;
                            }
                        }
                    }

                    /**
                     * write out results
                     */
                    if (highestVotes == -1) {
                        LogWriter.writeLog("No word matches");
                    } else {
                        LogWriter.writeLog(currentHighest + " is best match for " + tagNumber + " with " + countersMatched + " matches");
                        if (show_matches) {
                            LogWriter.writeLog(currentHighest + " : " + keyWords.get(new Integer(storyMatched)));
                        }

                        //merge best match into orphan and delete it
                        merge(use_first_field, i, highestVotes, "", true, true, false, true);

                        // the matched story is deleted, so the later stories and their words move down one
                        maxPdf--;
                        for (int moved = highestVotes; moved < maxPdf; moved++) {
                            keyWords.put(new Integer(moved), keyWords.get(new Integer(moved + 1)));
                        }
                        if (highestVotes < i) {
                            i--;
                        }

                    }

                }
            }
        }
    }

    /**
     *
     * Checks if stories contain mandatory fields and deletes any that do not
     * complete.
     *
     * @param startLine int Start editing from this line number.
     */
    private final void checkMandatoryFields(final int startLine) {
        /**
         * Temporary variable for calculationing validation.
         */
        boolean validated = false;

        int itemsToTest = current_data.getStoryCount();
        /**
         * Check later data in file and remove entries without all mandatory
         * fields.
         */

        for (int i = startLine; i < itemsToTest; i++) {

            String storyName = current_data.getField("STORYNAME", i);
            // A deleted story moves the rest down, so i and the limit both step back.
            if ((storyName.length() > 0) & current_data.isStoryChanged(i) == false) {
                validated = getValidated(i);

                /**
                 * Discard entries not containing mandatory fields.
                 */
                if (validated == false) {
                    LogWriter.writeLog("Story " + storyName + " does not contain mandatory fields");

                    current_data.deleteStory(i);
                    i--;
                    itemsToTest--;
                }
            }
        }
    }

    /**
     * create a system value to be checked when search is carried out
     *
     * @param startLine - line to start at - no need to go back to first line
     * each time when can finish previous one
     */
    private final void postValidation(final int startLine) {

        /**
         * tag up all data as either true or false ready for searching
         */
        final int max = current_data.getStoryCount();
        for (int line = startLine; line < max; line++) {
            
            String tagNumber = current_data.getField("STORYNAME", line);
            boolean valid = tagNumber.length() > 0;
            valid = valid && !current_data.isStoryChanged(line);

            if (valid) {

                validateStory(line);

            }
        }
    }

    /**
     * overwrite any fields as specified in xml file
     *
     * @param line
     */
    private final void overwriteField(final int line) {

        String entry;

        /**
         * list of overwrite rules
         */
        final List overwriteList = current_configuration.getSection(22);

        final int overwrites = overwriteList.size();
        final String[] fields = new String[overwrites],
                fields_values = new String[overwrites],
                fields_to_replace = new String[overwrites],
                current_values = new String[overwrites],
                new_values = new String[overwrites];

        final boolean[] all_fields_flag = new boolean[overwrites];

        Element rule;

        for (int i = 0; i < overwrites; i++) {

            rule = (Element) overwriteList.get(i);

            fields_values[i] = rule.getAttributeValue("Source_Field");
            fields[i] = rule.getAttributeValue("Source_Value");
            fields_to_replace[i] = rule.getAttributeValue("Target_Field");
            current_values[i] = rule.getAttributeValue("Current_Value");
            new_values[i] = rule.getAttributeValue("New_Value");

            final String all_values = rule.getAttributeValue("Global_overwite");

            if (all_values.toLowerCase().indexOf("true") != -1) {
                all_fields_flag[i] = true;
            } else {
                all_fields_flag[i] = false;
            }

        }

        /**
         * loop through user fields
         */
        for (int ii = 0; ii < overwrites; ii++) {

            /**
             * test each story
             */
            final int max = current_data.getStoryCount();
            for (int i = line; i < max; i++) {
                
                String tagNumber = current_data.getField("STORYNAME", i);
                boolean valid = tagNumber.length() > 0;
                valid = valid && !current_data.isStoryChanged(i);

                if (valid) {

                    entry = current_data.getField(fields_values[ii], i);

                    /**
                     * if check value present then replace
                     */
                    if (entry.indexOf(fields[ii]) != -1) {
                        overwriteStoryField(i, fields_to_replace[ii], fields_values[ii], current_values[ii], new_values[ii], all_fields_flag[ii]);
                    }
                }
            }

        }

    }

    /**
     * apply a substitution rule to the data in a field
     *
     * @param rule
     * @param ruleNumber rule number
     * @param reference data in source field
     * @param tag_in_data source field
     * @param processIterativeRule
     * @param currentLine
     */
    private final void substituteFromTags(Element rule, final int ruleNumber, String reference, String tag_in_data, final boolean processIterativeRule, final int currentLine) {
        int firstpart = 0, startpart = 0, lastpart = 0, end = 0, count = -1, length = 0, end2 = 0;

        boolean contDecode = true;
        String value = "", destField = "";

        /**
         * get list of rules to extract
         */
        String field = rule.getAttributeValue("DestField");
        if (field == null) {
            field = "";
        }

        String data = rule.getAttributeValue("Start_Tag");
        if (data != null) {
            data = ToUnicode.toUnicode(rule.getAttributeValue("Start_Tag"));
            length = data.length();
        }

        String endTag = rule.getAttributeValue("End_Tag");
        if (endTag != null) {
            endTag = ToUnicode.toUnicode(endTag);
            end2 = endTag.length();
        }

        String attribute = rule.getAttributeValue("IfEmpty");
        if (attribute == null) {
            attribute = "";
        }
        final boolean onlyIfNothingSet = Boolean.valueOf(attribute.toUpperCase()).booleanValue();

        attribute = rule.getAttributeValue("DataMustBeCaps");
        if (attribute == null) {
            attribute = "";
        }
        final boolean stringToFindMustBeCAPS = Boolean.valueOf(attribute.toUpperCase()).booleanValue();

        String mandatory = rule.getAttributeValue("Mandatory");
        if (mandatory != null && mandatory.length() == 0) {
            mandatory = null;
        }

        String exclusion = rule.getAttributeValue("Exclusion");
        if (exclusion != null && exclusion.length() == 0) {
            exclusion = "This will never occurXXX";
        }

        attribute = rule.getAttributeValue("Remove_tokens");
        if (attribute == null) {
            attribute = "";
        }
        final boolean stripTags = Boolean.valueOf(attribute.toUpperCase()).booleanValue();

        final String destFields = rule.getAttributeValue("DestField");
        attribute = rule.getAttributeValue("Move");
        if (attribute == null) {
            attribute = "";
        }
        final boolean moveTokens = Boolean.valueOf(attribute.toUpperCase()).booleanValue();

        attribute = rule.getAttributeValue("Replacement");
        String replacementTag;
        if (attribute == null) {
            replacementTag = "";
        } else {
            replacementTag = ToUnicode.toUnicode(attribute);
        }

        int tag2Length = replacementTag.length();

        final boolean markRules = current_configuration.getBooleanValue("show_rule");

        // Rule markers are kept only when show_rule and keep_tags are both on.
        boolean overwritten = markRules;

        StringTokenizer destFieldTokens = null;

        /**
         * add rule highlighter
         */
        destField = field;

        if (current_configuration.getBooleanValue("keep_tags") == false) {
            overwritten = false;
        }

        // The search offset is the start tag length plus 1; count starts at minus that so the
        // first search begins at 0.
        firstpart += length + 1;

        count = -firstpart;

        /**
         * if start and end tags present else assume id4 holds data and will be
         * overwritten
         */
        if (data != null & endTag != null) {

            /**
             * allow absolute substitution as well as fixed tags
             */
            if ((data.indexOf("%") != -1) & (processIterativeRule == false)) {

                try {
                    //so always one digit for start
                    startpart = Integer.parseInt(data.substring(1, firstpart - 1));

                    lastpart = Integer.parseInt(endTag.substring(1));
                    lastpart = lastpart + 1;

                } catch (final Exception e) {
                    LogWriter.writeLog("Error " + e + " in setting absolute values for " + data + " & " + endTag);
                }

                final String strippedReference = StripTags.strip(reference, false).trim();
                final int dataLength = strippedReference.length();

                // Out-of-range positions give an empty value, which is still passed to ruleDecode.
                if ((startpart < dataLength) & (lastpart < dataLength + 1)) {
                    value = ToUnicode.toUnicode(rule.getAttributeValue("Prefix")) + alias(strippedReference.substring(startpart, lastpart), field, "true") + ToUnicode.toUnicode(rule.getAttributeValue("Suffix"));
                }

                ruleDecode(rule, field, ruleNumber, destField, overwritten, value, tag_in_data, processIterativeRule, currentLine, length);

                return;
            }

            // Iterative rules end each match at the next start tag; after the first pass a missing
            // next start runs to the end of the text.
            while (true) { // Repeat a rule if needed

                count = reference.indexOf(data, count + firstpart);

                /**
                 * allow for either end tag or first character of next data
                 */
                if (processIterativeRule == false) {
                    end = reference.indexOf(endTag, count + firstpart - 1);
                } else {
                    end = reference.indexOf(data, count + firstpart - 1);

                    /**
                     * if no more or given last pass process to end of string
                     */
                    if ((end == -1 & contDecode == false)) {
                        end = reference.length();
                    }

                    contDecode = false;

                }

                /**
                 * ignore if field already set and only set if empty
                 */
                if ((end != -1) && onlyIfNothingSet && current_data.getField(field, currentLine).length() > 0) {
                    end = -1;
                }

                /**
                 * check for caps
                 */
                if (end != -1 & count != -1 & stringToFindMustBeCAPS) {
                    // DataMustBeCaps rejects matches that are not upper case once tags are
                    // stripped.
                    final String test = StripTags.strip(reference.substring(count + length, end), true);
                    if (test.toUpperCase().indexOf(test) == -1) {
                        end = -1;
                    }
                }

                /**
                 * if no more entries
                 */
                if (!(count != -1 & end != -1)) {
                    break;
                }

                if (processIterativeRule == false) {
                    end = end + end2;
                }

                //strip from data
                if (stripTags == true) {
                    // With Remove_tokens the start and end tags are cut from the extracted value.
                    value = reference.substring(count + length, end - end2);
                } else {
                    value = reference.substring(count, end);
                }

                value = ToUnicode.toUnicode(rule.getAttributeValue("Prefix")) + value.trim() + ToUnicode.toUnicode(rule.getAttributeValue("Suffix"));

                /**
                 * if fixed field and does not consist of element of fixed
                 * exclude OR consist of mandatory data
                 */
                boolean containsData = false;
                // Exclusions come first; if Mandatory is set, a value must also contain one of its
                // items.
                boolean isExcluded = testForValue(value, exclusion, values_deliminator);

                if (isExcluded == false) {
                    if (mandatory == null) {
                        containsData = true;
                    } else {
                        containsData = testForValue(value, mandatory, values_deliminator);
                    }
                }

                if (containsData & (isExcluded == false)) {

                    /**
                     * check and iterate over list
                     */
                    if (processIterativeRule == true) {

                        // Iterative matches cycle through the destination fields in order and wrap
                        // around.
                        if (destFieldTokens == null || destFieldTokens.hasMoreTokens() == false) {
                            destFieldTokens = new StringTokenizer(destFields);
                        }

                        field = destFieldTokens.nextToken();
                    }

                    /**
                     * add attribute to output file
                     */
                    ruleDecode(rule, field, ruleNumber, destField, overwritten, value, tag_in_data, processIterativeRule, currentLine, length);

                    /**
                     * replace just this part of string
                     */
                    if (moveTokens) {

                        // Move replaces the matched text in the source field and saves it, so
                        // later searches use the shortened text.
                        StringBuffer replacement = new StringBuffer(reference.substring(0, count));
                        replacement.append(replacementTag);

                        if (end < reference.length()) {
                            replacement.append(reference.substring(end));
                        }

                        reference = replacement.toString();

                        current_data.setTextFieldValue(tag_in_data, currentLine, reference);

                    }

                    if (end > 0) {

                        if (moveTokens) {
                            // Restarts the search just after the replacement text.
                            count = tag2Length - firstpart;
                        }
                    }
                }
            }

        }
    }

    /**
     * take story extracted and find original set and merge back
     *
     * @param storyName
     * @param val
     */
    private final void mergeBackJumpStory(final String storyName, final Vector matches) {

        /**
         * temp vector with items to be merged back (only ever one but works for
         * more)
         */
        final String storedName = (String) matches.firstElement();

        /**
         * merge in
         */
        final int storyID = current_data.returnID(storyName);

        // Images are not merged back; the stored item is kept.
        if (current_data.isImage(storyID)) {
            ShowGUIMessage.showGUIMessage("Unable to merge back jump story", "Ignore images");
        } else {

            LogWriter.writeLog("Extracting data for :" + storedName + " " + storyName);

            /**
             * add stored story back into data so it can be merged
             */
            final Element storedStory = current_linked_items.getStory(storedName);

            // SHAPE and PLOT are cleared so the stored story does not duplicate plot data.
            storedStory.setAttribute("SHAPE", "");
            storedStory.setAttribute("PLOT", "");
            current_data.createStory(storedName, storedStory);

            final int mainEntry = current_data.returnID(storedName);

            final boolean correctOrder = isOrderCorrect(storyName, storedName, storyID);

            // The stored story merges into the current one and is deleted from the data afterward.
            merge(use_first_field, storyID, mainEntry, " ", correctOrder, true, false, true);

            LogWriter.writeLog("Story " + storedName + " merged back into data");

            current_data.deleteStory(storedName);
            if (Decoder.debug_level > 0) {
                LogWriter.writeLog("Deleting " + storedName + " from store");
            }

            /**
             * remove from file if decoder mode
             */
            if (!use_client) {
                current_linked_items.removeStory(storedName);
            }
        }
    }

    /**
     * method to add values to report
     *
     * @param line
     * @param storyName story name
     * @param story story to read values from
     */
    private final void addFieldValuesToReport(final int line, String storyName, int story, String formatString, PrintWriter out) {

        out.println("<TR><TD" + formatString);

        out.println(line + 1 + " " + storyName);
        out.println("</I></B></TD>\n");

        /**
         * generate names of columns
         */
        final StringTokenizer fnames = new StringTokenizer(current_configuration.getSystemValue("append_fields"));
        String fieldName, entry;

        // process fields for each line
        while (fnames.hasMoreTokens()) {
            fieldName = fnames.nextToken().trim();

            /**
             * if jump story pass in check value
             */
            if (use_link && current_linked_items.isAJumpStory(storyName)) {
                entry = current_linked_items.getField(fieldName, storyName);
            } else {
                entry = current_data.getField(fieldName, story);
            }

            /**
             * strip tags
             */
            entry = StripTags.strip(entry, false);

            /**
             * set if empty
             */
            if (entry.length() < 1) {
                entry = "&nbsp;";
            }

            out.println("<TD" + formatString + entry + "</I></B></FONT></TD>");

        }

    }

    /**
     * method to perform post run check - flag stories whose checksum has not
     * changed
     *
     * @param startLine line to start at
     */
    private final void postIncrementalCheck(final int startLine) {

        int line = startLine;

        final int maxPdf = current_data.getStoryCount();

        // Checks every story from 0, ignoring startLine.
        for (int i = 0; i < maxPdf; i++) {
            
            String tagNumber = current_data.getField("STORYNAME", i);
            boolean valid = tagNumber.length() > 0;

            if (valid) {

                /**
                 * get from disk first checksum
                 */
                final int storedChecksum = getChecksum(i);

                final int checksum = resetChecksum(i, false);

                // A matching checksum marks the story unchanged, which excludes it from later
                // passes and output.
                if (checksum == storedChecksum) {

                    //mark as having not changed so it is dropped in entry selection
                    current_data.setStoryAsChanged(i);

                    LogWriter.writeLog(tagNumber + " unchanged. Not written out.");
                } else {
                    line++;
                }

            }
        }
    }

    /**
     * method to generate a new name if the name is already in use
     *
     * @param name
     * @param line
     * @return
     */
    private final String ensureUnique(String name, final int line) {

        /**
         * create unique name
         */
        if (current_data.isUnique(name)) {

            final String prefix = "x" + line;
            name = prefix + name;

            // When the prefix is longer than absolute_merge, the name is cut to absolute_merge
            // characters and may still collide.
            if ((absolute_merge > 0) & prefix.length() > absolute_merge) {
                LogWriter.writeLog("Unable to generate unique key for " + name);
                name = name.substring(0, absolute_merge);
            } else {

                LogWriter.writeLog("Generated unique key for " + name);
            }

        }
        return name;
    }

    /**
     * method to get name for story to be stored under
     *
     * @param line
     * @return
     */
    private final String getFileName(int line) {

        int count;
        String fieldName, namePart;

        // -1 means the row about to be written next.
        if (line == -1) {
            line = current_data.getNextStoryID();
        }

        String final_file_name = "";

        final int maxNameLength = current_configuration.getIntValue("max_name_length");

        final StringTokenizer fnames = new StringTokenizer(current_configuration.getSystemValue("default_name"));

        while (fnames.hasMoreTokens()) {
            // get next field and create and append attribute entry
            fieldName = fnames.nextToken();

            // get field and strip everything after first token
            namePart = StripTags.stripUserTags(StripTags.strip(current_data.getField(fieldName, line), true).toLowerCase().trim());

            // Each name part is cut at its first '-' when subtokens are used.
            if (use_subtoken) {
                count = namePart.indexOf("-");
                if (count != -1) {
                    namePart = namePart.substring(0, count);
                }
            }

            final_file_name += namePart;

        }

        /**
         * strip any invalid filename tags
         */
        final_file_name = validateName(final_file_name, null);

        /**
         * chop long file names
         */
        if (final_file_name.length() > maxNameLength) {
            final_file_name = final_file_name.substring(0, maxNameLength);
        }

        if (Decoder.debug_level > 1) {
            LogWriter.writeLog("Generating filename:" + final_file_name);
        }

        /**
         * use line number if completely blank
         */
        if (final_file_name.equals("")) {
            // An empty name falls back to the row number.
            final_file_name = line + "";
        }

        return final_file_name;
    }

    /**
     * method to get the sub token from the name fields
     *
     * @param line
     * @return
     */
    private final String getSubToken(final int line) {

        String fieldValue = "";
        int count;
        String namePart;

        String subToken = "";
        final StringTokenizer fnames = new StringTokenizer(current_configuration.getSystemValue("default_name"));

        while (fnames.hasMoreTokens()) {

            // get field and keep everything after token
            fieldValue = current_data.getField(fnames.nextToken(), line);
            namePart = StripTags.strip(fieldValue, true).toLowerCase().trim();

            // Takes the text after the first '-'; when several name fields have one, the last
            // wins.
            count = namePart.indexOf("-");
            if (count != -1) {
                subToken = namePart.substring(count + 1);
            }

        }

        if (Decoder.debug_level > 2) {
            LogWriter.writeLog("Generating subtag:" + subToken);
        }

        return subToken;
    }

    private final void useDefaultsForEmptyFields(final boolean mustContain, final int startLine) {

        int itemsToTest;

        /**
         * check for empty fields if any test for nontruncated chars and chop if
         * needed
         */
        LogWriter.writeLog("Filling Empty fields with default values");
        initDefaultEmptyFieldCheck();

        final boolean reject_oversize_stories = current_configuration.getBooleanValue("reject_oversize_stories");
        fields_have_been_rejected = false;

        /**
         * loop through all objects and reject on size if necessary
         */
        itemsToTest = current_data.getStoryCount();
        for (int i = 0; i < itemsToTest; i++) {
            
            String tagNumber = current_data.getField("STORYNAME", i);
            boolean valid = tagNumber.length() > 0;
            valid = valid && !current_data.isStoryChanged(i);

            if (valid) {
                /**
                 * check all fields for defaults
                 */
                testFieldForOverSize(mustContain, tagNumber, i, reject_oversize_stories, false);
            }
        }
    }

    /**
     * method to inform if line ends inside an unclosed tag
     *
     * @param line
     */
    private final boolean incompleteTagCheck(StringBuffer line) {

        boolean incomplete = false;

        String data;
        final StringTokenizer tokens = new StringTokenizer(line.toString(), (Decoder.start_token_deliminator + Decoder.end_token_deliminator), true);

        while (tokens.hasMoreTokens()) {

            data = tokens.nextToken();
            if (data.length() > 0) {
                // Tracks only the last delimiter seen, so "<a>b<" counts as open; nesting is
                // ignored.
                if (Decoder.start_token_deliminator.indexOf(data) != -1) {
                    incomplete = true;
                } else if (Decoder.end_token_deliminator.indexOf(data) != -1) {
                    incomplete = false;
                }
            }

        }

        return incomplete;
    }

    /**
     * method to read text until we find start of table
     *
     * @param line
     */
    private final String textBeforeTable(final String line) {
        final StringBuffer text = new StringBuffer();

        String data = "";
        boolean textAdded = true;

        final StringTokenizer tokens = new StringTokenizer(line, Decoder.start_token_deliminator + Decoder.end_token_deliminator, true);

        while (tokens.hasMoreTokens()) {

            data = tokens.nextToken();

            // Text inside tags is dropped; a tag token matching part of "TBTCTR" stops the scan.
            if (Decoder.start_token_deliminator.indexOf(data) != -1) {
                textAdded = false;
            }

            if (Decoder.end_token_deliminator.indexOf(data) != -1) {
                textAdded = true;
                data = "";
            }

            /**
             * stop at next table or test tag
             */
            if ((textAdded == false) && "TBTCTR".indexOf(data) != -1) {
                break;
            } else { // or go until end of field
                if (textAdded == true) {
                    text.append(data);
                }
            }

        }

        return text.toString();
    }

}
