/*
 * Groups the text fragments of one PDF page by testing their boxes against each other and merging
 * the ones that belong together. Each fragment is an index into parallel per-fragment arrays
 * inherited through PdfGenericGrouping (f_x1, f_y1, f_x2, f_y2, mid_x, mid_y, contents, isUsed and
 * others). In these arrays y1 is the top and y2 the bottom, so a height is f_y1 - f_y2. setValues
 * must run first, because it supplies the page data, text data, master-font settings and hyphen
 * characters that the other methods read. The boolean tests for enclosure, between-ness, ordering
 * and shared masters decide whether a join is allowed, and merge_fragment performs the join.
 * isUsed marks fragments that were merged away or dropped as furniture, so later scans skip them,
 * while separate passes edit pdf_data and page_data directly.
 */
package com.fenrevia.grouping;

import com.fenrevia.storypad.pdf.PdfMasterTextFonts;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.TwoItemSort;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.grouping.PdfGenericGrouping;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Sorts;

/**
 * Adds layout tests, merging and page clean-up passes on top of the generic grouping state,
 * working on fragment indexes rather than on objects.
 */
public class PdfGrouping extends PdfGenericGrouping {


    /**
     * Set by setValues and queried by setMasterAndTextFlags for each unused fragment; it must be
     * non-null before that method runs.
     */
    protected PdfMasterTextFonts current_MT_data;           //master and break font settings
    protected boolean test_drop_gap = false;
    protected int current_level = 0;
    /**
     * Splits the Mandatory and Exclusion attributes of a furniture pattern into tokens with
     * StringTokenizer. Each token is trimmed, and tokens left empty after trimming are ignored.
     */
    private final String values_separator = ",";  //separator used in furniture pattern lists
    /**
     * Treated as a set of single characters rather than a suffix: getLineDownSeparator looks up
     * the last visible character of a line with indexOf(char). An empty set means no line ever
     * joins without a space.
     */
    protected String hyphen_values = "";             //any thing ending with this value can be joined
    /**
     * Passed unchanged as the first argument of the break-font and master-font checks.
     */
    protected String values_deliminator = "";        //passed to the master and break font checks
    /**
     * Overwritten by resetAlgorithm each time setValues runs.
     */
    protected int algorithm_merging_level = 0;   //use one of the number levels of pdfAlgorithm class
    /**
     * When true, besides logging, some methods write markers such as {BREAKFONT ...} or {DIFF
     * MASTER ...} into contents, so the grouped text itself changes.
     */
    protected boolean debug_level = false;         //enables debug logging and markers in the contents
    /**
     * Passed as the minimum-size argument to both font checks; it stays 0 unless something assigns
     * it.
     */
    protected int generic_minumum_size = 0;
    protected PdfAlgorithm current_algorithm = new PdfAlgorithm();


    /**
     * user determines the merging algorithm and protected logic is reset based on this number
     *
     * @param user_algorithm name of the algorithm to use
     */
    public final void resetAlgorithm(final String user_algorithm) {
        // PdfAlgorithm maps the name to its number level; the result is stored for the merging
        // logic to consult.
        algorithm_merging_level = PdfAlgorithm.getAlgorithmNumber(user_algorithm);
    }


    /**
     * Returns true when the centre of the main item lies strictly inside the box of any other item
     * in active_sequence. The scan runs to the end even after a hit, and the result is the same
     * either way.
     */
    protected final boolean isMasterPartlyDrowned(final int main_count_number,
                                                  final int[] active_sequence) {
        boolean ignore = false;
        int sub_item;

        for (int listcount = active_sequence.length - 1; listcount > -1; listcount--) {
            sub_item = active_sequence[listcount];

            // Non-short-circuit & evaluates every comparison. Example: main centre (50, 100) and
            // other box x 0..100, y1 120, y2 80 give 100 < 120, 100 > 80, 50 > 0 and 50 < 100, so
            // the main item counts as enclosed.
            if ((sub_item != main_count_number) &
                    (mid_y[main_count_number] < f_y1[sub_item]) &
                    (mid_y[main_count_number] > f_y2[sub_item]) &
                    (mid_x[main_count_number] > f_x1[sub_item]) &
                    (mid_x[main_count_number] < f_x2[sub_item])) {

                if (debug_level) {
                    LogWriter.writeLog("Item " + names[main_count_number] + " partly enclosed by " + names[sub_item] + " so ignored");
                }

                ignore = true;
                sub_item = -1;
            }


        }

        return ignore;
    }

    /**
     * Width of the box in page units, taken from the current (possibly already merged) x1 and x2.
     */
    protected final float getFragmentWidth(final int fragment) {
        return f_x2[fragment] - f_x1[fragment];
    }

    /**
     * Fragments whose text matches a furniture pattern are not deleted. They are only marked used,
     * so every later pass that filters on isUsed leaves them out.
     */
    protected final void eliminateFurniture(final List furniturePattern) {

        LogWriter.writeLog("Eliminating page furniture");

        int currentMatcher;
        for (final int currentFrag : getUnusedFragments()) {

            // Tests contents[currentFrag], which may already hold merged text or debug markers if
            // earlier passes ran.
            if (isFurniture(contents[currentFrag], furniturePattern)) {
                LogWriter.writeLog("Eliminated :" + contents[currentFrag] + "< as page furniture");
                isUsed[currentFrag] = true;
            }

        }
    }

    /**
     * Each list entry must be a JDOM Element with Value_to_remove, Mandatory and Exclusion
     * attributes. JDOM returns null for a missing attribute, and the string calls below would then
     * throw. A pattern matches when the text contains Value_to_remove, at least one Mandatory
     * token (or Mandatory is empty) and no Exclusion token. The first matching pattern decides.
     */
    private final boolean isFurniture(final String text, final List furniturePatterns) {

        boolean eliminator = false;

        boolean criteriaMet = false;
        String valueToSearchfor, mandatoryString, exclusion;
        final int listSize = furniturePatterns.size();
        Element pattern;

        for (int furnCount = 0; furnCount < listSize; furnCount++) {

            pattern = (Element) furniturePatterns.get(furnCount);

            // Example: text "Page 12 of 40" with Value_to_remove "Page", Mandatory "of" and
            // Exclusion "Chapter" passes the containment test, matches the mandatory token and has
            // no exclusion, so it is furniture.
            valueToSearchfor = pattern.getAttributeValue("Value_to_remove");
            mandatoryString = pattern.getAttributeValue("Mandatory");
            exclusion = pattern.getAttributeValue("Exclusion");

            if(text.indexOf(valueToSearchfor)!=-1){

                // Built before the emptiness test but only read when Mandatory has content. An
                // empty Mandatory takes the else branch and imposes no requirement.
                final StringTokenizer mandatoryTokens = new StringTokenizer(mandatoryString, values_separator);
                String nextString;
                if(mandatoryString.length()!=0) {
                    while (mandatoryTokens.hasMoreTokens()) {

                        nextString = mandatoryTokens.nextToken().trim();

                        // Any single mandatory token is enough; the loop keeps going only to log
                        // further matches.
                        if ((nextString.length() > 0) && (text.indexOf(nextString) != -1)) {
                            criteriaMet = true;
                            LogWriter.writeLog("Mandatory match on " + nextString);
                        }

                    }

                }else{

                    criteriaMet = true;

                }

                if (criteriaMet) {

                    // Cleared before the exclusion test so that the next pattern, if any, starts
                    // with no mandatory match carried over.
                    criteriaMet = false;
                    boolean exclusionMet = false;
                    final StringTokenizer exclusionTokens = new StringTokenizer(exclusion, values_separator);

                    while (exclusionTokens.hasMoreTokens()) {

                        nextString = exclusionTokens.nextToken().trim();

                        // Any one excluded token present in the text vetoes this pattern, although
                        // later patterns are still tried.
                        if ((nextString.length() > 0) & (text.indexOf(nextString) != -1)) {
                            exclusionMet = true;
                            LogWriter.writeLog(mandatoryString+"Exclusion match on " + nextString);
                        }

                    }

                    if (!exclusionMet) {

                        //matched, so stop checking further patterns
                        eliminator = true;
                        // Setting the counter to listSize ends the pattern loop after this
                        // iteration.
                        furnCount = listSize;

                    }

                }
            }
        }

        return eliminator;
    }

    /**
     * works out the separator to put between two fragments joined across lines,
     * handling hyphen values, sentence ends and column breaks
     */
    protected final String getLineDownSeparator(final int active_item,
                                                final int end_of_page,
                                                final String contents,
                                                final String rawData,
                                                final boolean type_a_fix) {

        // Defaults to a single space when neither the hyphen rule nor the sentence-end rule
        // applies. Inside this method the name contents refers to the String parameter, not to the
        // per-fragment array.
        String prefix_character = " ";

        final int existingH =0;

        // Holds the page's horizontal-between test on the two boxes. When it is true, a paragraph
        // break is appended at the end whatever separator was chosen before.
        boolean columnMode =
                page_data.testHorizontalBetween(-1, f_x1[active_item], f_x2[active_item], f_y1[active_item], f_y2[active_item], f_x1[end_of_page], f_x2[end_of_page], f_y1[end_of_page], f_y2[end_of_page]);

        // Two master items are never treated as being in column mode, so their separator gets no
        // extra paragraph break.
        if ((f_is_master[active_item] > -1) & (f_is_master[end_of_page] > -1)) {

            columnMode =false;

        }

        // Tags are stripped and whitespace trimmed before the edge characters are read, so markup
        // and padding do not hide a hyphen or a full stop.
        String strippedActive = StripTags.strip(contents, true).trim();
        String strippedEop = StripTags.strip(rawData, true).trim();

        int eSize , sEop; //length of the two stripped strings
        // 'x' is a neutral default: it is not uppercase, not '.', ':' or '&'. When a string is too
        // short to supply a character, that test simply fails.
        char endOfActiveChar='x', endOfActiveCharMinus1='x', startOfEopChar='x', startStartOfEopChar='x';

        final String hyphenType = hyphen_values;

        if (type_a_fix) {
            prefix_character = " ";
        }

        eSize = strippedActive.length();//length of the active string
        sEop = strippedEop.length();//length of the following string
        if (eSize > 0) {
            endOfActiveChar = strippedActive.charAt(eSize - 1);
        }

        // Needs at least three characters, so for a two-character line the second-to-last
        // character stays 'x'.
        if (eSize > 2) {
            endOfActiveCharMinus1 = strippedActive.charAt(eSize - 2);
        }

        if (sEop > 0) {
            startOfEopChar = strippedEop.charAt(0);
        }

        if (sEop > 1) {
            startStartOfEopChar = strippedEop.charAt(1);
        }

        //if characters are in the set of hyphen values
        if (hyphenType.indexOf(endOfActiveChar) != -1) {

            prefix_character = "";
            // A hyphen-set character directly after a colon turns the join into a line break
            // instead of a direct join.
            if (endOfActiveCharMinus1 == ':') {
                prefix_character = "\n";
            }
            if (endOfActiveChar == ' ') {
                prefix_character = " ";
            }

        } else {   //sentence end followed by a capital or '&' starts a new paragraph
            // Example: the active text "end of story." followed by "The next" has '.' as its last
            // character and 'T' uppercase, so the separator becomes "<P></P>\n". The second
            // characters are also checked, so text such as "\"Hello" still counts as starting with
            // a capital.
            if (((endOfActiveCharMinus1 == '.') | (endOfActiveChar == '.'))
                    & (Character.isUpperCase(startOfEopChar) | (startOfEopChar == '&') |
                    (Character.isUpperCase(startStartOfEopChar) | (startStartOfEopChar == '&')))) {

                prefix_character = "<P></P>\n";
            }
        }

        if (columnMode) {
            // Appended rather than assigned, so a column break can follow a space, an empty join
            // or a paragraph break.
            prefix_character = prefix_character + "<P></P>\n";
        }
        return prefix_character;
    }

    /**
     * True only when itemA's top is strictly lower than itemB's top. Equal tops return false.
     */
    protected final boolean isOrderCorrect(final int itemA, final int itemB) {
        boolean orderCorrect = false;
        if (f_y1[itemA] < f_y1[itemB]) {
            orderCorrect = true;
        }
        return orderCorrect;
    }

    protected final int getSmallestFontSize(final int first, final int last) {
        int fontSize = f_end_font_size[first];
        if (fontSize < f_end_font_size[last]) {
            fontSize = f_end_font_size[last];
        }
        return fontSize;
    }

    /**
     * prevents joins across different break fonts and between master and non-master items
     */
    protected final boolean handleMasterandBreakFont(final int main_count_number, final int listcount) {

        boolean ignore = false;

        //ignore groups that would join two differing break fonts
        if ((f_is_break[listcount] > -1) && (f_is_break[listcount] != f_is_break[main_count_number])) {

            ignore = true;

            if (debug_level) {
                // The marker is prefixed to the stored text, so with debug on it becomes part of
                // the output.
                contents[listcount] = "{BREAKFONT " + f_is_break[listcount] + " " + f_is_break[main_count_number] + " }" + contents[listcount];
            }

        } else if (((f_is_master[listcount] >= 0) & (f_is_master[main_count_number] < 0)) |
                ((f_is_master[listcount] < 0) & (f_is_master[main_count_number] >= 0))) {

            ignore = true;

            if (debug_level) {

                contents[listcount] = "{MASTER " + f_is_master[listcount] + " }" + contents[listcount];


            }
        }

        return ignore;
    }

    /**
     * checks whether unused text lies between the two items
     */
    protected final boolean isBrokenByText(final int active_item, final int end_of_page, final int[] items) {

        boolean ignore = false;

        // minX and maxX are the outer left and right edges of the two boxes.
        float minX = f_x1[end_of_page];
        if (minX > f_x1[active_item]) {
            minX = f_x1[active_item];
        }

        float maxX = f_x2[end_of_page];
        if (maxX < f_x2[active_item]) {
            maxX = f_x2[active_item];
        }

        // Despite the names, minY ends up as the higher of the two tops and maxY as the lower of
        // the two bottoms, so together they span both items vertically.
        float minY = f_y1[end_of_page];
        if (minY < f_y1[active_item]) {
            minY = f_y1[active_item];
        }

        float maxY = f_y2[end_of_page];
        if (maxY > f_y2[active_item]) {
            maxY = f_y2[active_item];
        }

        int sub_item;
        int size = items.length;

        for (int listcount = 0; listcount < size; listcount++) {

            sub_item = items[listcount];

            //we should process any string between the active and end of page strings unless it is used
            if (!isUsed[sub_item]) {
                if (sub_item != active_item) {
                    if (sub_item != end_of_page) {

                        // Example: an active box at x 10..200, y 700..688 and an end box at x
                        // 10..180, y 660..648 give the region x 10..200, y 700..648. An unused
                        // item centred at (100, 675) lies inside, so the join is treated as broken
                        // by text.
                        if ((minX <= mid_x[sub_item]) &&
                                (maxX >= mid_x[sub_item]) &&
                                (mid_y[sub_item] < minY) &&
                                (mid_y[sub_item] > maxY)) {

                            ignore = true;

                            // Found one, so jump the counter past the end to stop scanning.
                            listcount = size;
                        }

                    }
                }
            }

        }
        return ignore;
    }

    /**
     * Returns false as soon as any lowercase letter appears. Digits, punctuation, spaces and an
     * empty string all leave it true, so "ABC 12" gives true and "Abc" gives false.
     */
    protected final boolean nextTextIsCaps(final String firstLetter) {
        boolean caps = true;
        final char firstLowCharacter = ' ';

        int endPos = firstLetter.length();
        char character;

        for (int count = 0; count < endPos; count++) {

            character = firstLetter.charAt(count);

            if ((Character.isLetter(character)) && (Character.isLowerCase(character))) {
                count = endPos;
                caps = false;
            }
        }

        return caps;
    }


    /**
     * Returns false when any unused master item in active_sequence would fall inside the box
     * spanning the two items. It uses the same span as isBrokenByText: outer x edges, higher top,
     * lower bottom.
     */
    protected final boolean willNotEncloseMaster(final int main_count_number,
                                                 final int end_of_page_number,
                                                 final int[] active_sequence) {
        boolean enclosesNoMaster = true;

        int flag = 0, sub_item;

        float minX = f_x1[end_of_page_number];
        if (minX > f_x1[main_count_number]) {
            minX = f_x1[main_count_number];
        }

        float maxX = f_x2[end_of_page_number];
        if (maxX < f_x2[main_count_number]) {
            maxX = f_x2[main_count_number];
        }

        float minY = f_y1[end_of_page_number];
        if (minY < f_y1[main_count_number]) {
            minY = f_y1[main_count_number];
        }

        float maxY = f_y2[end_of_page_number];
        if (maxY > f_y2[main_count_number]) {
            maxY = f_y2[main_count_number];
        }

        for (int listcount = 0; listcount < active_sequence.length; listcount++) {

            sub_item = active_sequence[listcount];

            if (!isUsed[sub_item]) {

                if (f_is_master[sub_item] > -1) {

                    // A master counts as enclosed if its top-left corner, its bottom-right corner
                    // or its centre lies strictly inside the span. Example: span x 0..200, y
                    // 500..400 and a master at x 150..260, y 480..470 has its top-left corner
                    // (150, 480) inside, so it is enclosed.
                    if (((f_x1[sub_item] > minX) & (f_x1[sub_item] < maxX) & (f_y1[sub_item] < minY) & (f_y1[sub_item] > maxY)) |
                            ((minX < f_x2[sub_item]) & (maxX > f_x2[sub_item]) & (f_y2[sub_item] < minY) & (f_y2[sub_item] > maxY)) |
                            ((minX < mid_x[sub_item]) & (maxX > mid_x[sub_item]) & (mid_y[sub_item] < minY) & (mid_y[sub_item] > maxY))) {
                        //part of the merged area would enclose this master
                        flag = 1;

                    }

                    // flag is never cleared, but once it is set the loop is ended here, so no
                    // later item is tested.
                    if (flag == 1) {
                        enclosesNoMaster = false;
                        listcount = active_sequence.length;
                    }

                }
            }
        }

        return enclosesNoMaster;
    }

    /**
     * True when B is not lower than A on either edge and the two overlap horizontally. It returns
     * false as soon as B's bottom or top is below A's. Callers use it as "B lies above A".
     */
    protected final boolean isAbove(final int indexA, final int indexB) {

        if ((f_y2[indexB] < f_y2[indexA]) ||
                        (f_y1[indexB] < f_y1[indexA])) {

            return false;

        } else if ((mid_x[indexA] < f_x1[indexB]) || (mid_x[indexA] > f_x2[indexB])) {
            if ((f_x1[indexA] < f_x1[indexB]) || (f_x1[indexA] > f_x2[indexB])) {
                // && binds tighter than ||, so this is true when A's right edge lies within B's
                // span or when B lies wholly inside A horizontally.
                return (f_x2[indexA] >= f_x1[indexB]) && (f_x2[indexA] <= f_x2[indexB]) || (f_x1[indexB] >= f_x1[indexA]) && (f_x2[indexB] <= f_x2[indexA]);
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * The test is strict. Example: with end font size 10, a height of 25 exceeds 20 and counts as
     * two lines, while a height of exactly 20 does not.
     */
    protected final boolean isTwoLinesHigh(final int index) {

        boolean isHigh = false;

        if ((f_y1[index] - f_y2[index]) > (f_end_font_size[index] * 2)) {
            isHigh = true;
        }

        return isHigh;
    }

    /**
     * Uses the smaller of the two space sizes (space width times end font size), scaled by
     * PERCENT_appears_as_space per thousand. Example: sizes 2.5 and 3.6 with 600 give 2.5 * 600 /
     * 1000 = 1.5, so a gap of 2 returns " " and a gap of 1.5 returns "".
     */
    protected final String isGapASpace(final int itemA, final int itemB, final float gap,
                                       final float PERCENT_appears_as_space) {
        String SPC = "";
        float sizeA = space_width[itemA] * f_end_font_size[itemA];
        float sizeB = space_width[itemB] * f_end_font_size[itemB];
        final float size;

        if (sizeA > sizeB) {
            size = sizeB;
        } else {
            size = sizeA;
        }

        final float test_size = size * PERCENT_appears_as_space / 1000;

        if (gap > test_size) {
            SPC = " ";
        }
        return SPC;
    }

    /**
     * Like isGapASpace but takes the larger space size and divides by 1000 with no percentage.
     * Example: sizes 2500 and 3600 give a threshold of 3.6, so only a gap above 3.6 yields " ".
     */
    protected final String isLargerGapASpace(final int itemA, final int itemB, final float gap) {

        String SPC = "";
        float sizeA = space_width[itemA] * f_end_font_size[itemA];
        float sizeB = space_width[itemB] * f_end_font_size[itemB];
        final float size;

        if (sizeA < sizeB) {
            size = sizeB;
        } else {
            size = sizeA;
        }

        final float test_size = size / 1000;

        if (gap > test_size) {
            SPC = " ";
        }
        return SPC;
    }


    /**
     * Returns the narrower of the two widths; when the widths are equal, the result is A's width.
     */
    protected final float getMinWidth(final int indexA, final int indexB) {

        final float sizeA = getFragmentWidth(indexA);
        final float sizeB = getFragmentWidth(indexB);
        float minSize;

        if (sizeA > sizeB) {
            minSize = sizeB;
        } else {
            minSize = sizeA;
        }

        return minSize;
    }

    /**
     * True when some other item starts strictly between the two items' left edges and sits
     * vertically inside either item's span. This can only happen when main's x1 is greater than
     * the end item's x1.
     */
    protected final boolean has_other_item_inbetween(int main_count_number,
                                                     int end_of_page_number,
                                                     int[] active_sequence) {
        int flag = 0, sub_item;
        int secondTest;
        for (int listcount = active_sequence.length - 1; listcount >= 0; listcount--) {
            sub_item = active_sequence[listcount];

            if ((sub_item != main_count_number) & (sub_item != end_of_page_number)) {
                if ((f_x1[sub_item] < f_x1[main_count_number]) &&
                        (f_x1[sub_item] > f_x1[end_of_page_number])) {

                    secondTest = 0;
                    // The values 3 and 4 only record which item contains it; any non-zero value
                    // sets the flag. Example: main x1 200, y 500..480, end x1 50, and an item at
                    // x1 120 with y 498..485 sets secondTest to 3.
                    if ((f_y1[sub_item] >= f_y1[main_count_number]) & (f_y2[sub_item] <= f_y2[main_count_number])) {
                        secondTest = 3;
                    }
                    if ((f_y1[sub_item] >= f_y1[end_of_page_number]) & (f_y2[sub_item] <= f_y2[end_of_page_number])) {
                        secondTest = 4;
                    }

                    if (secondTest > 0) {
                        flag = 1;
                    }
                }
            }
        }
        return flag == 1;
    }

    /**
     * get all fragments sorted by y1 and then by reversed x1
     */
    protected final int[] sortedOrder() throws CloneNotSupportedException {

        // Every fragment is included here, used or not.
        int size = f_x1.length;

        int[] repeated = new int[size];
        float[] yValue = new float[size];
        float[] xValue = new float[size];
        int[] baseArray = new int[size];

        for (int listcount = 0; listcount < size; listcount++) {
            baseArray[listcount] = listcount;
            repeated[listcount] = 1;
            yValue[listcount] = f_y1[listcount];
            // x1 is negated so that, within the same y1, the secondary order runs the opposite way
            // to plain x1.
            xValue[listcount] = -f_x1[listcount];

        }

        // Every repeated entry is 1; the returned array holds fragment indexes in sorted order.
        return Sorts.quicksort(repeated, yValue, xValue, baseArray);
    }

    /**
     * sets the values used for merging and resets the algorithm
     */
    public final void setValues(final String hyphenValues,
                                final String valuesDeliminator,
                                final String algorithm,
                                final boolean test_drop_gap,
                                final PdfThreshold gapsCutOffs,
                                final PdfPageData pdfPageData,
                                final PdfData pdfData,
                                final PdfMasterTextFonts masterTextSpecs) {


        // Every field is overwritten on each call. The test_drop_gap parameter shadows the field,
        // hence the this. prefix.
        hyphen_values = hyphenValues;
        values_deliminator = valuesDeliminator;

        current_thresholds = gapsCutOffs;
        current_MT_data = masterTextSpecs;

        pdf_data = pdfData;
        page_data = pdfPageData;
        this.test_drop_gap = test_drop_gap;
        // Runs last, so the algorithm number is set together with the new page data.
        resetAlgorithm(algorithm);

    }

    /**
     * checks for two items at the same level and with different masters
     * returns 2 if they can be joined, 1 if mustBeBoth is set and a master is missing, otherwise 0
     */
    protected final int sharesMaster(final int indexA, final int indexB, final boolean mustBeBoth) {
        // hasNoMaster is never set in this method, so the join outcome depends on sameLevel and
        // the neighbouring masters.
        boolean sameLevel = false, hasNoMaster = false;
        int indAbove = -1, indBelow = -1, masterType = 0, textType = 0;


        // & binds tighter than |, so each line ORs in one more case: an edge of one item lying
        // within the other's vertical span, with 2 units of slack.
        sameLevel = (sameLevel | (f_y1[indexB] <= (f_y1[indexA] + 2)) & (f_y1[indexB] >= (f_y2[indexA] - 2)));
        sameLevel = (sameLevel | (f_y1[indexA] <= (f_y1[indexB] + 2)) & (f_y1[indexA] >= (f_y2[indexB] - 2)));
        sameLevel = (sameLevel | (f_y2[indexA] <= (f_y1[indexB] + 2)) & (f_y2[indexA] >= (f_y2[indexB] - 2)));
        sameLevel = (sameLevel | (f_y2[indexB] <= (f_y1[indexA] + 2)) & (f_y2[indexB] >= (f_y2[indexA] - 2)));
        // When both are masters the scan is skipped, so indAbove and indBelow stay -1, and a true
        // mustBeBoth then makes the result 1.
        if (((f_is_master[indexA] > -1) & (f_is_master[indexB] > -1))) {
            masterType = 2;
            if (debug_level) {
                contents[indexA] += "{BOTH MASTERS}";
            }

        } else {

            //only track masters on the unused fragements
            for (final int fragmentToCheck : getsortedUnusedFragments(false, true)) {

                if (!isUsed[fragmentToCheck] & (f_is_master[fragmentToCheck] > -1)) {

                    // indAbove becomes the first unused master, in top-sorted order, that lies
                    // above B with nothing vertically between them.
                    if ((indAbove == -1) & (indexB != fragmentToCheck) & (isAbove(indexB, fragmentToCheck))) {

                        if (!page_data.testVerticalBetween(f_x1[fragmentToCheck], f_x2[fragmentToCheck],
                                f_y1[fragmentToCheck], f_y2[fragmentToCheck],
                                f_x1[indexB], f_x2[indexB],
                                f_y1[indexB], f_y2[indexB])) {
                            indAbove = fragmentToCheck;

                        }
                    }

                    // Despite its name, indBelow is the master found above A. It is taken from the
                    // first hit, or replaced when the current fragment is the one chosen for B.
                    if ((indBelow == -1) | (fragmentToCheck == indAbove)) {
                        if ((indexA != fragmentToCheck) & (isAbove(indexA, fragmentToCheck))) {

                            if (!page_data.testVerticalBetween(f_x1[fragmentToCheck], f_x2[fragmentToCheck],
                                    f_y1[fragmentToCheck], f_y2[fragmentToCheck],
                                    f_x1[indexA], f_x2[indexA],
                                    f_y1[indexA], f_y2[indexA])) {
                                indBelow = fragmentToCheck;

                            }
                        }
                    }
                }
            }
            if (hasNoMaster & sameLevel) {
                masterType = 2;
            } else if (((indAbove * indBelow != 1) | sameLevel) &
                    //must have different master unless below one is missing
                    ((indAbove == indBelow) | (indAbove == -1) | (indBelow == -1) & (indAbove != -1))) {


                masterType = 2;

            } else {
                if (debug_level) {
                    contents[indexA] += "{DIFF MASTER " + indexA + " " + indexB + "}";
                }

            }
        }

        // With mustBeBoth, a missing master on either side overrides the result with 1.
        if (!(mustBeBoth & ((indBelow == -1) | (indAbove == -1)))) {
            return masterType;

        } else {
            return 1;
        }
    }

    /**
     * checks if an item has been partly or completely enclosed by another active item
     */
    protected final boolean overlapsAnotherObject(final int main_count_number,
                                                  final int end_of_page_number,
                                                  final int[] active_sequence) {
        boolean ignore = false;
        int sub_item;
        float minY, maxY;

        float minX = f_x1[end_of_page_number];
        if (minX > f_x1[main_count_number]) {
            minX = f_x1[main_count_number];
        }

        float maxX = f_x2[end_of_page_number];
        if (maxX < f_x2[main_count_number]) {
            maxX = f_x2[main_count_number];
        }


        minY = f_y1[main_count_number];
        maxY = f_y2[end_of_page_number];

        for (int listcount = 0; listcount < active_sequence.length; listcount++) {

            sub_item = active_sequence[listcount];

            //we should process any string between the active and end of page strings unless it is used
            if ((end_of_page_number != sub_item) & (main_count_number != sub_item) & (!isUsed[sub_item])) {

                if ((minX <= mid_x[sub_item]) && (maxX >= mid_x[sub_item])) {
                    // Example: main top 700, end bottom 640, and an item centred within the x span
                    // with f_y1 660 lies inside (640, 700), so the join is refused.
                    if (((f_y1[sub_item] < minY) & (f_y1[sub_item] > maxY)) |
                            ((f_y2[sub_item] < minY) & (f_y2[sub_item] > maxY))) {

                        ignore = true;
                        listcount = active_sequence.length;
                    }
                }
            }
        }
        return ignore;

    }

    /**
     * iterate over all the items and flag break and master
     */
    protected final void setMasterAndTextFlags() {
        // A break font is looked up first. The master flag is only queried when no break font was
        // found, so a break item keeps whatever f_is_master held before.
        for (final int currentEle : getUnusedFragments()) {

            if (!isUsed[currentEle]) {

                f_is_break[currentEle] = current_MT_data.isBreakFont(values_deliminator, line_count[currentEle], generic_minumum_size, 0, true, font_data[currentEle], contents[currentEle]);
                if (f_is_break[currentEle] < 0) {
                    f_is_master[currentEle] = current_MT_data.isMasterFont(values_deliminator, line_count[currentEle], generic_minumum_size, 0, true, font_data[currentEle], contents[currentEle]);
                }
            }
        }
    }

    /**
     * return the unused fragments sorted by y (top or bottom) and then x, or by x and then y.
     */
    protected final int[] getsortedUnusedFragments(final boolean isXY, final boolean topToBot) {

        final int size = isUsed.length;
        int count = 0;

        final int[] unusedFragmentIndexes = new int[size];
        for (int fragNumber = 0; fragNumber < size; fragNumber++) {
            if (!isUsed[fragNumber]) {

                unusedFragmentIndexes[count] = fragNumber;
                count++;
            }
        }

        final int[] trimmedFragmentPositions = new int[count];
        int[] object = null;
        final int[] xValues = new int[count];
        final int[] yTopValues = new int[count];
        final int[] yBottomValues = new int[count];

        int fragment;
        for (int listCount = 0; listCount < count; listCount++) {
            fragment = unusedFragmentIndexes[listCount];
            trimmedFragmentPositions[listCount] = fragment;
            xValues[listCount] = (int) f_x1[fragment];
            yTopValues[listCount] = (int) f_y1[fragment];
            yBottomValues[listCount] = (int) f_y2[fragment];
        }
        final int[] newObject;
        // isXY false sorts by top (topToBot) or bottom y, then x1; isXY true sorts by x1, then top
        // y.
        if (!isXY) {

            if (topToBot) {
                newObject = Sorts.quicksort(yTopValues, xValues, trimmedFragmentPositions);
            } else {
                newObject = Sorts.quicksort(yBottomValues, xValues, trimmedFragmentPositions);
            }
        } else {
            newObject = Sorts.quicksort(xValues, yTopValues, trimmedFragmentPositions);
        }

        return newObject;
    }

/**
 * look for any text completely enclosed by areas
 */
    protected final void flagCaptions() {

        final int[] active_sequence = getsortedUnusedFragments(false, false);
        final int size = active_sequence.length;

        if (debug_level) {
            LogWriter.writeLog("Identifying captions");
        }

        Element memberElement;
        // Works on the raw text elements of pdf_data rather than on the fragment arrays. Each
        // element needs numeric y1, y2, x1 and x2 attributes, or Float.parseFloat throws.
        final int numberTextElements = pdf_data.getTextElementCount();

        final float[] y1CorrectTop = new float[numberTextElements];
        final float[] y1Top = new float[numberTextElements];
        final float[] y2Top = new float[numberTextElements];
        final float[] x1Values = new float[numberTextElements];
        final float[] x1Copy = new float[numberTextElements];
        final float[] x2Values = new float[numberTextElements];
        final float[] centreX = new float[numberTextElements];

        final int[] baseArray = new int[numberTextElements];


        for (int listcount = 0; listcount < numberTextElements; listcount++) {
            memberElement = pdf_data.getTextElementAt(listcount);
            y1Top[listcount] = Float.parseFloat(memberElement.getAttributeValue("y1"));
            y1CorrectTop[listcount] = y1Top[listcount];
            y2Top[listcount] = Float.parseFloat(memberElement.getAttributeValue("y2"));
            x1Values[listcount] = Float.parseFloat(memberElement.getAttributeValue("x1"));
            x1Copy[listcount] = x1Values[listcount];
            x2Values[listcount] = Float.parseFloat(memberElement.getAttributeValue("x2"));
            centreX[listcount] = (x1Values[listcount] + x2Values[listcount]) / 2;
            baseArray[listcount] = listcount;
        }

        // The sort receives y1CorrectTop and x1Copy, while the loop below reads y1Top, y2Top,
        // x1Values and x2Values by element index.
        final int[] sortedCommands = TwoItemSort.sort(
                0, numberTextElements - 1, y1CorrectTop, x1Copy, baseArray);

        //go in reverse order
        for (int listcount2 = numberTextElements - 1; listcount2 > -1; listcount2--) {
            final int captionFragment = sortedCommands[listcount2];

            final int textBias = 10;

            // Only elements more than 10 units tall are examined.
            if (y1Top[captionFragment] - y2Top[captionFragment] > textBias) {

                //look for any text completely enclosed by textfragment
                for (int sub_item1 = size - 1; sub_item1 > -1; sub_item1--) {

                    final int fragment = active_sequence[sub_item1];

                    if (!isUsed[fragment]) {

                        //top of fragment next to bottom of caption and overlapping it horizontally
                        final boolean nextToCaption = (f_y1[fragment] <= y2Top[captionFragment] + 2) &
                                (((f_x1[fragment] + 2 >= x1Values[captionFragment]) & (f_x1[fragment] <= x2Values[captionFragment])) |
                                        ((f_x2[fragment] >= x1Values[captionFragment]) & (f_x2[fragment] - 2 <= x2Values[captionFragment])));

                        //fragment lies completely inside the caption
                        if (((f_y1[fragment] <= y1Top[captionFragment]) & (f_y2[fragment] >= y2Top[captionFragment]) &
                                (f_x1[fragment] >= x1Values[captionFragment]) & (f_x2[fragment] <= x2Values[captionFragment]))
                                | nextToCaption) {
                            // The first unused fragment found inside or just below ends the inner
                            // scan.
                            sub_item1 = 0;
                        }
                    }
                }
            }

        }
    }

    /**
     * return unused fragments sorted by font size
     */
    protected final int[] getSortedUnusedFragmentsbySize() {

        final int numberOfItems = isUsed.length;
        int count = 0;


        final int[] unused_fragments = new int[numberOfItems];
        for (int next = 0; next < numberOfItems; next++) {
            if (!isUsed[next]) {
                unused_fragments[count] = next;
                count++;
            }
        }

        int[] commands = new int[count];
        int[] object = null;
        final int[] values1 = new int[count];
        final int[] values2 = new int[count];

        int fragment;
        for (int command = 0; command < count; command++) {

            fragment = unused_fragments[command];
            commands[command] = fragment;
            // Uses the end font size, which merge_fragment replaces with the last appended
            // fragment's size.
            values1[command] = f_end_font_size[fragment];
            values2[command] = (int) ((f_y1[fragment] - f_y2[fragment]) * (f_x2[fragment] - f_x1[fragment]));

            values2[command] = 1;

        }

        commands = Sorts.quicksort(values1, values2, commands);
        return commands;
    }

    //merges fragmentToAdd into fragmentToUseAsResult, joining them with contentsAsText1
    protected final void merge_fragment(final int fragmentToUseAsResult,
                                        final int fragmentToAdd,
                                        final String contentsAsText1,
                                        final String contentsAsText2,
                                        final boolean same_line, //is it on the same line to add between contents
                                        final boolean transfer_master,
                                        final boolean inside_font) {

        // Marked used first; after the call fragmentToAdd's contents, raw_data and plotting are
        // null, so callers must not read them again.
        isUsed[fragmentToAdd] = true;

        String breakDivider = "";

        final float startHeight = f_y1[fragmentToUseAsResult] - f_y2[fragmentToUseAsResult];
        final float EOPheight = f_y1[fragmentToAdd] - f_y2[fragmentToAdd];

        // The result box grows to the union of both boxes, keeping the lowest x1 and y2 and the
        // highest x2 and y1.
        if (f_x1[fragmentToUseAsResult] > f_x1[fragmentToAdd]) {
            f_x1[fragmentToUseAsResult] = f_x1[fragmentToAdd];
        }

        if (f_y1[fragmentToUseAsResult] < f_y1[fragmentToAdd]) {
            f_y1[fragmentToUseAsResult] = f_y1[fragmentToAdd];
        }

        if (f_x2[fragmentToUseAsResult] < f_x2[fragmentToAdd]) {
            f_x2[fragmentToUseAsResult] = f_x2[fragmentToAdd];
        }

        if (f_y2[fragmentToUseAsResult] > f_y2[fragmentToAdd]) {
            f_y2[fragmentToUseAsResult] = f_y2[fragmentToAdd];
        }

        //center
        mid_x[fragmentToUseAsResult] = (f_x1[fragmentToUseAsResult] + f_x2[fragmentToUseAsResult]) / 2;
        mid_y[fragmentToUseAsResult] = (f_y1[fragmentToUseAsResult] + f_y2[fragmentToUseAsResult]) / 2;

        //add the joining text, inside the closing font tag if required
        if (contents[fragmentToUseAsResult].endsWith("</FONT>") & inside_font) {
            contents[fragmentToUseAsResult] = contents[fragmentToUseAsResult].substring(0, contents[fragmentToUseAsResult].length() - 7);
            contents[fragmentToUseAsResult] += contentsAsText1 + "</FONT>";
        } else {
            contents[fragmentToUseAsResult] += contentsAsText1;
        }

        //show a change of font size
        if ((Math.abs(f_end_font_size[fragmentToUseAsResult] - f_start_font_size[fragmentToAdd]) > 2) &&
                    (!f_font_used[fragmentToUseAsResult].equals(f_font_used[fragmentToAdd]))) {
            if (f_end_font_size[fragmentToUseAsResult] > f_start_font_size[fragmentToAdd]) {
                contents[fragmentToUseAsResult] += "<FONT_SIZE_DROPS>";
            } else {

                contents[fragmentToUseAsResult] += "<FONT_SIZE_INCREASES>";
            }
        }

        // Updated only after the comparison above, which needs the old end size of the result.
        f_end_font_size[fragmentToUseAsResult] = f_end_font_size[fragmentToAdd];

        contents[fragmentToUseAsResult] += contents[fragmentToAdd];

        text_length[fragmentToUseAsResult] = ((text_length[fragmentToUseAsResult]) + (text_length[fragmentToAdd]));//adds chars in end el and first el together
        // Lines are only added for a join across lines; a same-line join keeps the count.
        if (!same_line) {
            line_count[fragmentToUseAsResult] = ((line_count[fragmentToUseAsResult]) + (line_count[fragmentToAdd]));
        }
        plotting[fragmentToUseAsResult] += "\n" + plotting[fragmentToAdd];
        raw_data[fragmentToUseAsResult] += raw_data[fragmentToAdd];
        // A join containing a newline means the added fragment now forms the bottom line, so its
        // bottom x range is carried over.
        if (contentsAsText1.indexOf("\n") != -1) {
            f_bottom_x1[fragmentToUseAsResult] = f_bottom_x1[fragmentToAdd];
            f_bottom_x2[fragmentToUseAsResult] = f_bottom_x2[fragmentToAdd];
        }

        contents[fragmentToAdd] = null;
        raw_data[fragmentToAdd] = null;
        plotting[fragmentToAdd] = null;

        // A master is only copied into a result that has none; an existing master is never
        // replaced.
        if (transfer_master) {
            if ((f_is_master[fragmentToUseAsResult] < 0) && (f_is_master[fragmentToAdd] > -1)) {
                f_is_master[fragmentToUseAsResult] = f_is_master[fragmentToAdd];
            }
        }
    }

    /**
     * resizes fragements to fit rects if the rect is of a similar proportion to the size
     */
    protected final void updateFragmentSize() {

        int t_x1 = -1, t_y1 = -1;


        final int[] unused_fragments = getUnusedFragments();
        final int number_of_items = unused_fragments.length;
        int fragment;
        if (debug_level) {
            LogWriter.writeLog("Items left= " + number_of_items);
            LogWriter.writeLog("Adding rectangle metrics to objects");
        }
        int best_relationship, best_text_match;

        int type_of_text;

        final int numberTextElements = page_data.getRectangleCount();

        for (int rect_counter = 0; rect_counter < numberTextElements; rect_counter++) {

            best_text_match = -1;
            best_relationship = -1;
            // Only rectangles more than 5 units wide and tall are considered.
            if ((page_data.r_x2.elementAt(rect_counter) - page_data.r_x1.elementAt(rect_counter) > 5) & (page_data.r_y1.elementAt(rect_counter) - page_data.r_y2.elementAt(rect_counter) > 5)) {
                for (int sub_item_counter = number_of_items - 1; sub_item_counter > -1; sub_item_counter--) {

                    fragment = unused_fragments[sub_item_counter];

                    if (!isUsed[fragment]) {
                        //set the flags
                        type_of_text = 0;

                        // The top-left corner (x1, y1) must lie inside the rectangle: x without
                        // slack, y within 2 units of either edge.
                        if ((f_x1[fragment] >= page_data.r_x1.elementAt(rect_counter)) && (f_x1[fragment] <= page_data.r_x2.elementAt(rect_counter)) &&
                                ((f_y1[fragment] <= page_data.r_y1.elementAt(rect_counter)) | (Math.abs(f_y1[fragment] - page_data.r_y1.elementAt(rect_counter)) < 2)) &&
                                ((f_y1[fragment] >= page_data.r_y2.elementAt(rect_counter)) | (Math.abs(f_y1[fragment] - page_data.r_y2.elementAt(rect_counter)) < 2))) {
                            type_of_text++;
                        }

                        // The bottom-right corner is counted only when the top-left already was,
                        // so the value reaches 2 only for a fragment lying wholly inside.
                        if ((f_x2[fragment] >= page_data.r_x1.elementAt(rect_counter)) && (f_x2[fragment] <= page_data.r_x2.elementAt(rect_counter)) &&
                                ((f_y2[fragment] <= page_data.r_y1.elementAt(rect_counter)) | (Math.abs(f_y2[fragment] - page_data.r_y1.elementAt(rect_counter)) < 2)) &&
                                ((f_y2[fragment] >= page_data.r_y2.elementAt(rect_counter)) | (Math.abs(f_y2[fragment] - page_data.r_y2.elementAt(rect_counter)) < 2)) &&
                                (type_of_text > 0)) {
                            type_of_text++;
                        }

                        //if flags set
                        if ((type_of_text == 2)) {
                            // A second enclosed fragment clears the match and ends the scan, so a
                            // rectangle is only used when it holds exactly one fragment.
                            if (best_text_match == -1) {
                                best_text_match = sub_item_counter;
                                best_relationship = fragment;
                            } else {
                                //more than one fragment in the rect so ignore it
                                best_text_match = -1;
                                sub_item_counter = 0;
                            }
                        }
                    }
                }

                if (best_text_match != -1) {
                    //check dimensions similar
                    float widthRatio = (page_data.r_x2.elementAt(rect_counter) - page_data.r_x1.elementAt(rect_counter)) / (f_x2[best_relationship] - f_x1[best_relationship]);
                    float heightRatio = (page_data.r_y1.elementAt(rect_counter) - page_data.r_y2.elementAt(rect_counter)) / (f_y1[best_relationship] - f_y2[best_relationship]);
                    if ((widthRatio < 2) & (heightRatio < 2)) {
                        f_x1[best_relationship] = page_data.r_x1.elementAt(rect_counter);
                        f_x2[best_relationship] = page_data.r_x2.elementAt(rect_counter);
                        f_y1[best_relationship] = page_data.r_y1.elementAt(rect_counter);
                        f_y2[best_relationship] = page_data.r_y2.elementAt(rect_counter);
                    }
                }
            }

        }
    }

    /**
     * removes any text or shapes hidden by other shapes
     */
    protected final void removeHiddenTextandShapes() {


        Element memberElement;
        String summary;

        // The count comes from s_token_is_white, and the other shape lists are indexed in step
        // with it.
        int shapes_found = page_data.s_token_is_white.size() - 1;
        int token_number;

        int last_token_number;
        Shape shapePositions;
        int fill_type_in_shapeText;


        // First drops text lying under each shape, then drops the shape itself if a later shape
        // covers it.
        for (int shapes_counter = 0; shapes_counter < shapes_found; shapes_counter++) {


            shapePositions = page_data.s_outline.elementAt(shapes_counter);
            fill_type_in_shapeText = page_data.s_token_filltype.elementAt(shapes_counter);
            token_number = page_data.s_token_number.elementAt(shapes_counter);

            //do not remove if you are invisible
            if (fill_type_in_shapeText != 1) {
                int max_text_elements = pdf_data.getTextElementCount();

                for (int text_element = 0; text_element < max_text_elements; text_element++) {

                    memberElement = pdf_data.getTextElementAt(text_element);

                    float textX1 = Float.parseFloat(memberElement.getAttributeValue("x1"));
                    float textY1 = Float.parseFloat(memberElement.getAttributeValue("y1"));
                    float textX2 = Float.parseFloat(memberElement.getAttributeValue("x2"));
                    float textY2 = Float.parseFloat(memberElement.getAttributeValue("y2"));
                    last_token_number = Integer.parseInt(memberElement.getAttributeValue("token_counter"));

                    // The path's bounding box spans x1..x2 and the full y range, so the
                    // containment test covers the whole text box.
                    GeneralPath genPath = new GeneralPath();
                    genPath.moveTo(textX1, textY1);
                    genPath.lineTo(textX1, textY2);
                    genPath.lineTo(textX2, textY2);
                    genPath.lineTo(textX1, textY1);
                    genPath.closePath();
                    //stop once text comes after the shape
                    if (last_token_number > token_number) {
                        text_element = max_text_elements;
                    } else {

                        if (shapePositions.contains(genPath.getBounds2D())) {
                            //text covered by the shape
                            summary = memberElement.getAttributeValue("content");
                            pdf_data.removeTextElementAt(text_element);
                            // The element was removed, so the index steps back to examine the one
                            // that moved into its place, and one fewer is left.
                            text_element--;
                            max_text_elements--;

                        }

                    }
                }
            }
            //remove the shape if it is hidden by a later shape
            boolean hidden_done = false;
            int second_shape_count = shapes_counter + 1;
            // Only shapes later in the list can hide this one.
            for (; second_shape_count <= shapes_found; second_shape_count++) {
                //ignore when background invisible
                if (page_data.s_token_filltype.elementAt(second_shape_count) != 1) {
                    Shape second_shape = page_data.s_outline.elementAt(second_shape_count);

                    if ((second_shape != null) && second_shape.contains(shapePositions.getBounds2D())) {
                        // After deletion the next shape moves into this index, so the counter
                        // steps back to examine it, and the inner loop is ended.
                        page_data.deleteShape(shapes_counter);
                        shapes_found--;
                        shapes_counter--;
                        second_shape_count = shapes_found;
                        LogWriter.writeLog("Shape " + shapePositions.getBounds() +
                                " hidden by " + second_shape.getBounds() + " and removed");
                        hidden_done = true;
                    }
                }
            }

        }
    }

    /**
     * return sorted array of unused items lying within the given area
     */
    protected final int[] getsortedUnusedFragments(final float startX,
                                                   final float startY,
                                                   final float endX,
                                                   final float endY,
                                                   final boolean isXY,
                                                   final boolean topToBot) {

        final int size = isUsed.length;
        int count = 0;


        final int[] unused_fragments = new int[size];
        for (int base = 0; base < size; base++) {
            if ((!isUsed[base]) &
                    (f_x1[base] > startX - 0.5) & (f_x2[base] < endX + 0.5) &
                    (f_y2[base] > startY - 0.5) & (f_y1[base] < endY + 0.5)) {
                unused_fragments[count] = base;
                count++;
            }

        }

        final int[] trimmedOrder = new int[count];
        int fragment;
        int[] object = null;
        final int[] xItem = new int[count];
        final int[] yTopItem = new int[count];
        final int[] yBottomItem = new int[count];
        final int[] newObject;
        for (int listCount = 0; listCount < count; listCount++) {
            fragment = unused_fragments[listCount];
            trimmedOrder[listCount] = fragment;
            xItem[listCount] = (int) f_x1[fragment];
            yTopItem[listCount] = (int) f_y1[fragment];
            yBottomItem[listCount] = (int) f_y2[fragment];
        }

        // Uses the same sort keys as the overload without an area, on the int-truncated
        // coordinates.
        if (!isXY) {

            if (topToBot) {
                newObject = Sorts.quicksort(yTopItem, xItem, trimmedOrder);
            } else {
                newObject = Sorts.quicksort(yBottomItem, xItem, trimmedOrder);
            }
        } else {
            newObject = Sorts.quicksort(xItem, yTopItem, trimmedOrder);
        }


        return newObject;
    }
}
