/*
 * Splits extracted PDF text fragments into smaller pieces at x positions where text should break.
 * breakDataOnVerticalLines works in place on pdf_data: it cuts each fragment crossed by a vertical
 * page line, adds the left pieces through addRawBrokenFragment and leaves the remainder in the
 * original slot. copyBrokenDataToFragmentArrays first runs findVerticalLines to gather frequent
 * break x values into line_breaks. It then runs processFragments, which cuts fragments at those
 * values, at triple spaces and at one vertical line; addFragment stores each piece as a JDOM
 * Element, and the Elements are parsed into parallel arrays.
 */
package com.fenrevia.grouping;

import com.fenrevia.utils.StripTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.objects.PdfData;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.SortRectangles;
import org.jpedal.utils.repositories.Vector_Int;

/**
 * algorithm to break text fragments on vertical lines and frequent break points
 */
public class PdfLineSpaceSeparator extends PdfFragmentGrouping {

    /**
     * JDOM Elements built by addFragment, one per kept piece; recreated on each
     * copyBrokenDataToFragmentArrays call and read back into the arrays at its end.
     */
    private ArrayList processed_text_objects;
    /**
     * Whole-number x values where text often breaks, filled by findVerticalLines and read by
     * processFragments; values are only ever added, so those from earlier calls remain.
     */
    private Vector_Int line_breaks=new Vector_Int();

    /**
     * For each raw fragment, finds the first vertical page line whose x lies inside the fragment
     * and whose span crosses its mid height. It then walks the fragment's marker-delimited runs,
     * cutting off a piece each time a run passes the current line. line_no is written into the raw
     * data strings of the new pieces.
     */
    public final void breakDataOnVerticalLines(int line_no) {

        int raw_element_count=pdf_data.getRawTextElementCount();

        LogWriter.writeLog("Original Number of fragments extracted :" + raw_element_count);

        //room for both ends of every line on page
        int horizontals = page_data.l_x1.size() + page_data.l_x2.size();

        // Each line can add two entries, one per end x, so the arrays are sized for twice the line
        // count; unfilled slots stay 0 but are still passed to the sort.
        int[] array_x1 = new int[horizontals];
        int[] array_y1 = new int[horizontals];
        int[] array_y2 = new int[horizontals];

        int horizontal_count = 0;

        /**copy end points of all vertical lines*/
        int x1, x2, y1, y2;

        // A line with y1 equal to y2 is horizontal and skipped. Any other line adds one entry at
        // x1, plus a second entry at x2 with the same y span when its ends differ in x.
        for (int i = 0; i < page_data.l_x1.size(); i++) {
            x1 = (int) page_data.l_x1.elementAt(i);
            x2 = (int) page_data.l_x2.elementAt(i);
            y1 = (int) page_data.l_y1.elementAt(i);
            y2 = (int) page_data.l_y2.elementAt(i);

            if (y1 == y2)
                continue; // only vertical lines used to split text into columns

            /**vertical - copy for each end - ie x1 and x2 */
            array_x1[horizontal_count] = x1;
            array_y1[horizontal_count] = y1;
            array_y2[horizontal_count] = y2;
            horizontal_count++;

            if (x1 != x2) {
                array_x1[horizontal_count] = x2;
                array_y1[horizontal_count] = y1;
                array_y2[horizontal_count] = y2;
                horizontal_count++;
            }
        }

        //sort x coords of line ends
        int[] sortedIndex = SortRectangles.quicksort_lines(horizontals, array_x1);

        float f_x1, f_y1, f_x2, f_y2;
        float oldX, next_x, newFX1, spaceWidth, mid_f_y;

        int line_index, k, xValue;

        boolean font_split;

        //flag to show we have broken up a token
        boolean flagPending;

        // Delimiter that opens each run's field group in content; the StringTokenizers below
        // return it as a token of its own.
        String marker = "" + PdfData.marker;

        //string to hold tokens temporarily
        String token;

        //build up result in temp string
        StringBuffer piece = new StringBuffer();

        /**go through each fragment*/
        for (int n = 0; n < raw_element_count; n++) {

            f_x1 = pdf_data.f_x1[n];
            f_x2 = pdf_data.f_x2[n];
            f_y1 = pdf_data.f_y1[n];
            f_y2 = pdf_data.f_y2[n];

            oldX = f_x1;
            next_x = f_x1;

            // A line must cross this mid height to count, so a short line lying wholly above or
            // below the text does not split it.
            mid_f_y = (f_y1 + f_y2) / 2;

            String content = pdf_data.contents[n];

            // horizontal_count is reused as the position in sortedIndex; after the scan it points
            // at the first line that splits the fragment.
            horizontal_count = 0;
            newFX1 = 0;
            spaceWidth = 0;
            font_split = false;
            flagPending = false;

            // Scans line ends in sorted order, stopping once an end lies right of f_x2 or at the
            // first qualifying line (setting k to horizontals ends the loop). A line qualifies
            // when its x is strictly greater than f_x1, its y1 is above mid_f_y and its y2 below.
            // Example: a fragment from x 100 to 200 and y 500 to 510 has mid 505, so a line at x
            // 150 running from y 600 down to 400 splits it, leaving newFX1 at 150.
            for (k = 0; k < horizontals; k++) {

                line_index = sortedIndex[horizontal_count];

                newFX1 = array_x1[line_index];

                if (newFX1 > f_x2)
                    k = horizontals;
                else
                    if (((newFX1 > f_x1) & (array_y1[line_index] > mid_f_y) & (array_y2[line_index] < mid_f_y))) {

                        /**if line first x is in the middle of this fragment, we need to split*/
                        font_split = true;
                        k = horizontals;
                    } else
                        horizontal_count++;
            }

            // A fragment with no qualifying line is left untouched.
            if (font_split) {

                /**look for marker and split into sub-tokens each with its own colour/font*/
                StringTokenizer tokens = new StringTokenizer(content, marker, true);

                // Holds the current marker, its fields and its text until the cut check decides
                // which piece they join; all of it is kept, so pieces keep their marker fields.
                StringBuffer pendingText = new StringBuffer();

                while (tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    pendingText.append(token);
                    // After a marker, the next five tokens are read as x, a separator, width, a
                    // separator and the colour text, so content must supply all five or nextToken
                    // throws. oldX becomes the previous run's x plus its width. An unparsable x
                    // leaves next_x unchanged, and an unparsable width gives 0.
                    if (token.equals(marker)) {

                        /**x*/
                        token = tokens.nextToken();
                        pendingText.append(token);
                        oldX = next_x + spaceWidth;
                        try {

                            next_x = Float.parseFloat(token);
                        } catch (Exception e) {
                            LogWriter.writeLog("Exception " + e + " stripping x values");
                        }

                        /**space*/
                        pendingText.append(tokens.nextToken());

                        /**width*/
                        token = tokens.nextToken();
                        pendingText.append(token);
                        try {

                            spaceWidth = Float.parseFloat(token);
                        } catch (Exception e) {
                            LogWriter.writeLog("Exception " + e + " stripping x values");
                            spaceWidth = 0;
                        }

                        /**space*/
                        pendingText.append(tokens.nextToken());

                        /**colour*/
                        pendingText.append(tokens.nextToken());
                    }

                    // Set after a cut: looks for the next qualifying line right of next_x plus
                    // spaceWidth and makes its x the new threshold. When none remains, all
                    // remaining tokens go into pendingText and the threshold becomes f_x2, so the
                    // rest stays in one piece.
                    if (flagPending) {
                        /**find next split point and read on*/
                        flagPending = false;
                        boolean finishedSplit = false;
                        for (k = horizontal_count; k < horizontals; k++) {
                            // sortedIndex is indexed by horizontal_count, not k; the two advance
                            // together.
                            line_index = sortedIndex[horizontal_count];

                            xValue = array_x1[line_index];

                            if (xValue > f_x2)
                                k = horizontals; // end this level of test
                            else
                                if (((xValue > next_x + spaceWidth) & (array_y1[line_index] > mid_f_y) & (array_y2[line_index] < mid_f_y))) {
                                    finishedSplit = true;
                                    k = horizontals;
                                } else
                                    horizontal_count++;
                        }

                        if (finishedSplit)
                            newFX1 = array_x1[sortedIndex[horizontal_count]];
                        else {
                            // append all remaining tokens as already stored

                            while (tokens.hasMoreTokens()) {
                                pendingText.append(tokens.nextToken());
                            }

                            newFX1 = f_x2;
                        }
                    }

                    // if text passes split point store text so far as new fragment
                    if (next_x + spaceWidth > newFX1) {

                        // Keeps the stored piece's right edge left of the line: with the line at
                        // 150 and oldX at 152, the piece ends at 148.
                        if (oldX > newFX1) {
                            oldX = newFX1 - 2;
                        }

                        // Hidden markers and tags are removed only for this emptiness check; the
                        // stored piece keeps them.
                        String visibleText = removeHiddenMarkers(piece.toString());
                        String pieceText = StripTags.strip(visibleText).trim();

                        // Pieces holding only tags or spaces are not stored. piece is then
                        // kept, so its text carries into the next piece.
                        if (pieceText.length() > 0) {

                            // Space-separated: x1, y1, the cut x, y2, line_no and -1.
                            String rawData = f_x1 + " " + f_y1 + " " + oldX + " " + f_y2 + " " + line_no + " " + "-1" + " ";
                            // The piece is added as a broken fragment tied to raw index n, while
                            // slot n itself receives the remainder below.
                            pdf_data.addRawBrokenFragment(n, piece, f_x1, oldX, f_y1, f_y2, rawData);

                            // clear temp string
                            piece = new StringBuffer(Fonts.getActiveFontTag(piece.toString(), content));
                        }

                        // move in x coord
                        f_x1 = next_x;

                        // Moves past the line just used so the pending search starts at the next
                        // one. f_x1 has already moved to this run's x, even when the piece was not
                        // stored.
                        horizontal_count++;

                        // append letters
                        flagPending = true;

                    }// end updated fragment

                    // Every token, including marker and field tokens, reaches piece in order.
                    piece.append(pendingText);
                    pendingText = new StringBuffer();
                }

                // store remainder in original entry
                pdf_data.f_x1[n] = f_x1;
                pdf_data.f_x2[n] = f_x2;
                pdf_data.f_y1[n] = f_y1;
                pdf_data.f_y2[n] = f_y2;
                pdf_data.contents[n] = piece.toString();
                String plotString = pdf_data.f_x1[n] + " " + pdf_data.f_y1[n] + " " + pdf_data.f_x2[n] + " " + pdf_data.f_y2[n] + " " + line_no + " " + "-1" + " ";
                pdf_data.plotting[n] = plotString;
                raw_element_count++;

                // reset
                piece = new StringBuffer();

            }
        }
    }

    /**
     * populate vector data with copy of raw data
     */
    public final void copyBrokenDataToFragmentArrays(float leftGap, float topGap, float rightGap, float bottomGap,
                                                     boolean stripTags) {


        //init fragment list arrays
        processed_text_objects = new ArrayList();

        //find x positions where text frequently breaks
        findVerticalLines(leftGap, topGap, rightGap, bottomGap);

        //break fragments into individual lines (using line_breaks list) and store as elements
        processFragments(leftGap, topGap, rightGap, bottomGap);

        //setup all other arrays
        int fragment_count = processed_text_objects.size();

        // The arrays are replaced with new ones sized to the new piece count, so data from any
        // earlier grouping is dropped. The four arguments were passed on as lowerX, lowerY,
        // higherX and higherY. findVerticalLines must run before processFragments, because
        // processFragments reads line_breaks.
        isUsed = new boolean[fragment_count];
        f_is_master = new int[fragment_count];
        f_is_break = new int[fragment_count];
        f_font_used = new String[fragment_count];
        f_start_font_size = new int[fragment_count];
        mid_x = new float[fragment_count];
        mid_y = new float[fragment_count];
        line_count = new int[fragment_count];
        scaled_space = new float[fragment_count];
        font_data = new String[fragment_count];
        f_end_font_size = new int[fragment_count];
        space_width = new float[fragment_count];
        token_counter = new int[fragment_count];
        contents = new String[fragment_count];
        text_length = new int[fragment_count];
        plotting = new String[fragment_count];
        move_command = new int[fragment_count];
        raw_data = new String[fragment_count];
        heights = new float[fragment_count];
        f_is_horizontal = new boolean[fragment_count];

        f_x1 = new float[fragment_count];
        f_x2 = new float[fragment_count];
        f_y1 = new float[fragment_count];
        f_y2 = new float[fragment_count];
        f_bottom_x1 = new float[fragment_count];
        f_bottom_x2 = new float[fragment_count];

        for (int fragment = 0; fragment < fragment_count; fragment++) {

            // Every field is parsed back from the string attributes addFragment set, so a missing
            // numeric attribute throws.
            Element textObject = (Element) processed_text_objects.get(fragment);


            int f_move_type = Integer.parseInt(textObject.getAttributeValue("move_type"));

            token_counter[fragment] = Integer.parseInt(textObject.getAttributeValue("token_counter"));
            contents[fragment] = textObject.getAttributeValue("content");
            // addFragment wrote line_height as an int, which is why Integer.parseInt can read it.
            heights[fragment] = Integer.parseInt(textObject.getAttributeValue("line_height"));
            f_is_horizontal[fragment] = Boolean.valueOf(textObject.getAttributeValue("is_text_horizontal"));
            f_end_font_size[fragment] = Integer.parseInt(textObject.getAttributeValue("current_font_size"));
            f_font_used[fragment] = textObject.getAttributeValue("current_font_family");


            f_x1[fragment] = Float.parseFloat(textObject.getAttributeValue("x1"));
            f_x2[fragment] = Float.parseFloat(textObject.getAttributeValue("x2"));
            f_y1[fragment] = Float.parseFloat(textObject.getAttributeValue("y1"));
            f_y2[fragment] = Float.parseFloat(textObject.getAttributeValue("y2"));

            font_data[fragment] = textObject.getAttributeValue("fonts_used");
            space_width[fragment] = Float.parseFloat(textObject.getAttributeValue("space_width"));
            raw_data[fragment] = textObject.getAttributeValue("raw_data");
            plotting[fragment] = textObject.getAttributeValue("plot_string");
            text_length[fragment] = Integer.parseInt(textObject.getAttributeValue("text_length"));

            move_command[fragment] = f_move_type;

            mid_x[fragment] = (f_x1[fragment] + f_x2[fragment]) / 2;
            mid_y[fragment] = (f_y1[fragment] + f_y2[fragment]) / 2;

            // Each piece starts as its own one-line group: equal start and end font sizes, a
            // bottom x range equal to the top one, no break or master link (-1), and line_count 1.
            f_start_font_size[fragment] = f_end_font_size[fragment];
            f_bottom_x1[fragment] = f_x1[fragment];
            f_bottom_x2[fragment] = f_x2[fragment];
            f_is_break[fragment] = -1;
            f_is_master[fragment] = -1;
            line_count[fragment] = 1;
            // Space width is scaled by the font size over 1000; width 250 at size 12 gives 3.0.
            scaled_space[fragment] = (space_width[fragment] * f_end_font_size[fragment]) / 1000;

            // Tags are stripped only after every other field is set, so only contents loses its
            // markup.
            if (stripTags) {
                contents[fragment] = StripTags.strip(contents[fragment], false);
            }
        }
    }


    /**
     * collect x values where text between lowerX/lowerY and higherX/higherY frequently breaks
     */
    private void findVerticalLines(float lowerX, float lowerY, float higherX, float higherY) {
        //count how often each x value (and mid-point between x values) occurs
        HashMap xValuesEnding = new HashMap();
        // Counts, for fragments inside the bounds, the whole-number x of qualifying run starts and
        // of midpoints between consecutive run starts. Any x counted more than half as often as
        // the most frequent one goes into line_breaks.
        int raw_element_count = pdf_data.getRawTextElementCount();

        int maxHits = 0, hits;
        Object xKey;

        String token;
        String activeFont;
        String marker = "" + PdfData.marker;
        float oldX, next_x;

        float next_f_x1, next_f_x2, next_f_y1, next_f_y2;
        String content;

        for (int n = 0; n < raw_element_count; n++) {
            content = pdf_data.contents[n];

            next_f_x1 = pdf_data.f_x1[n];
            next_f_x2 = pdf_data.f_x2[n];
            next_f_y1 = pdf_data.f_y1[n];
            next_f_y2 = pdf_data.f_y2[n];

            //store previous marker x
            next_x = 0;

            // Fragments must lie inside the bounds, with 0.5 tolerance on each side.
            if ((next_f_x1 > lowerX - .5) &
                    (next_f_x2 < higherX + .5) &
                    (next_f_y2 > lowerY - .5) &
                    (next_f_y1 < higherY + .5)) {

                /**look for marker and split into sub-tokens each with its own colour/font*/
                StringTokenizer tokens = new StringTokenizer(content, marker, true);

                // activeFont holds the text token read after the previous marker's fields; it
                // starts empty so the first run of a fragment passes the test below.
                activeFont = "";

                while (tokens.hasMoreTokens()) {

                    token = tokens.nextToken();

                    /**we have located colour marker*/
                    if (token.equals(marker)) {

                        token = tokens.nextToken();

                        // An empty x token skips counting, but the following four tokens are still
                        // consumed.
                        if (token.length() > 0) {
                            oldX = next_x;

                            next_x = Float.parseFloat(token);

                            try {

                                // A run's x is counted only when it is first in the fragment or
                                // the token before it contains a space.
                                if (activeFont.equals("") | activeFont.indexOf(" ") != -1) {

                                    /**added block to show which x ends per line*/
                                    xKey = new Integer((int) next_x);

                                    // maxHits rises only when an existing key is incremented, so
                                    // if every x occurs once it stays 0.
                                    Object storedHits = xValuesEnding.get(xKey);

                                    if (storedHits == null)
                                        xValuesEnding.put(xKey, new Integer(1));
                                    else {
                                        hits = (Integer) storedHits;
                                        hits = hits + 1;

                                        if (hits > maxHits)
                                            maxHits = hits;

                                        xValuesEnding.put(xKey, new Integer(hits));

                                    }

                                    /**line mid-points*/
                                    int lineMid = (int) (oldX + ((next_x - oldX) / 2));


                                    // The midpoint is skipped when oldX is 0, which holds for the
                                    // first run because next_x restarts at 0 per fragment; runs at
                                    // 100 and 140 add a hit at 120.
                                    if (oldX != 0) {
                                        xKey = new Integer(lineMid);

                                        storedHits = xValuesEnding.get(xKey);

                                        if (storedHits == null)
                                            xValuesEnding.put(xKey, new Integer(1));
                                        else {
                                            hits = (Integer) storedHits;
                                            hits = hits + 1;

                                            if (hits > maxHits)
                                                maxHits = hits;

                                            xValuesEnding.put(xKey, new Integer(hits));

                                        }
                                    }

                                }

                            } catch (Exception e) {
                                LogWriter.writeLog("Exception " + e + " stripping x values");
                            }
                        }

                        /**space*/
                        tokens.nextToken();

                        /**width*/
                        tokens.nextToken();

                        /**space*/
                        tokens.nextToken();

                        /**font*/
                        activeFont = tokens.nextToken();
                    }
                }

            }
        }

        //now find out which lines end frequently
        Iterator yReturn = xValuesEnding.keySet().iterator();

        // The threshold is half the top count, rounded down: with maxHits 7 it is 3, so keys with
        // 4 or more hits are kept; with maxHits 0 every counted key is kept.
        int aa = maxHits / 2;
        while (yReturn.hasNext()) {
            Integer index = (Integer) yReturn.next();
            hits = (Integer) xValuesEnding.get(index);

            //only return values more that half count
            if (hits > aa)
                line_breaks.addElement(index);
        }

    }

    /**
     * split text between lowerX/lowerY and higherX/higherY at line breaks, triple spaces and vertical lines
     */
    private void processFragments(float lowerX, float lowerY, float higherX, float higherY) {

        // Rebuilds each fragment inside the bounds as pieces in currentFragment and hands them to
        // addFragment. Unlike breakDataOnVerticalLines, the marker and its x, width and separator
        // tokens are consumed and not copied, so pieces hold only the colour/text tokens.
        int raw_element_count = pdf_data.getRawTextElementCount();

        int text_length;
        String token;
        String marker = "" + PdfData.marker;
        float oldX, next_x;
        String widthValue = "";

        float next_f_x1, next_f_x2, next_f_y1, next_f_y2;
        String content;
        float scale;

        float charSpacing;

        StringBuffer currentFragment = new StringBuffer();
        for (int n = 0; n < raw_element_count; n++) {

            // Line-break cuts below are tried only when this fragment's character spacing is
            // positive.
            charSpacing = pdf_data.f_character_spacing[n];

            content = pdf_data.contents[n];

            next_f_x1 = pdf_data.f_x1[n];
            next_f_x2 = pdf_data.f_x2[n];
            next_f_y1 = pdf_data.f_y1[n];
            next_f_y2 = pdf_data.f_y2[n];

            text_length = pdf_data.text_length[n];

            if ((next_f_x1 > lowerX - .5) &
                    (next_f_x2 < higherX + .5) &
                    (next_f_y2 > lowerY - .5) &
                    (next_f_y1 < higherY + .5)) {

                /**average character width*/
                float len = next_f_x2 - next_f_x1;
                // Average character width, used to step past a triple-space cut; with text_length
                // 0 the float division gives infinity or NaN rather than throwing.
                scale = len / text_length;

                next_x = next_f_x1;
                oldX = next_f_x1;

                // split at any vertical line through the fragment
                float line_x = -1;

                // At most one vertical line per fragment is used; its x is cleared after the first
                // cut at it.
                if ((page_data.testVerticalBetween(next_f_x1, next_f_x1, next_f_y1, next_f_y2, next_f_x2, next_f_x2, next_f_y1, next_f_y2)))
                    line_x = page_data.getVerticalLineX();

                /**look for marker and split into sub-tokens each with its own colour/font*/
                StringTokenizer tokens = new StringTokenizer(content, marker, true);

                while (tokens.hasMoreTokens()) {

                    token = tokens.nextToken();

                    /** colour marker*/
                    if (token.equals(marker)) {

                        /* get X value */
                        token = tokens.nextToken();

                        // An empty x leaves oldX and next_x as they were; an unparsable one sets
                        // oldX to next_x but keeps next_x.
                        if (token.length() > 0) {
                            try {
                                oldX = next_x;
                                next_x = Float.parseFloat(token);
                            } catch (Exception e) {
                                LogWriter.writeLog("Exception " + e + " stripping x values");
                            }


                        }

                        /* ignore space */
                        tokens.nextToken();

                        /**  get width*/
                        widthValue = tokens.nextToken();

                        /* ignore space  */
                        tokens.nextToken();

                        /* get font information*/

                        token = tokens.nextToken();


                    }

                    // Cut choice in priority order: a line break, a triple space, the vertical
                    // line, otherwise a plain append.
                    boolean split_word = false;


                    // A break needs the text so far to end in a space and a line_breaks value
                    // strictly between the previous and current run x; setting i to max stops the
                    // search.
                    if (charSpacing > 0 && currentFragment.toString().endsWith(" ")) {
                        /**check this is a line end*/
                        int i = 0;
                        int max = line_breaks.size();

                        int breakPoint;
                        for (i = 0; i < max; i++) {
                            breakPoint = line_breaks.elementAt(i);

                            if (oldX < breakPoint & next_x > breakPoint) {
                                i = max;
                                split_word = true;
                            }

                        }
                    }

                    if (split_word) {

                        // The closed piece ends at the previous run x plus the current width, so
                        // oldX 100 and width 5 give 105. The current token then opens the next
                        // piece, which starts at next_x.
                        float newX = oldX + Float.parseFloat(widthValue);

                        addFragment(n, currentFragment, next_f_x1, newX, next_f_y1, next_f_y2, text_length);

                        currentFragment = new StringBuffer(Fonts.getActiveFontTag(currentFragment.toString(), content));

                        currentFragment.append(token);

                        // move to new font
                        next_f_x1 = next_x;
                    } else if (token.indexOf("   ") != -1) {

                        // The trimmed token stays in the closing piece, which ends at next_x; the
                        // next piece starts one average character width further on.
                        currentFragment.append(token.trim());
                        addFragment(n, currentFragment, next_f_x1, next_x, next_f_y1, next_f_y2, text_length);

                        currentFragment = new StringBuffer(Fonts.getActiveFontTag(currentFragment.toString(), content));
                        next_f_x1 = next_x + scale;

                    } else if (line_x != -1 & next_x > line_x) {

                        /**use marker to pick up fragments to right of line and switch to correct font*/
                        addFragment(n, currentFragment, next_f_x1, line_x, next_f_y1, next_f_y2, text_length);

                        // The piece left of the line closes at line_x, and the token that crossed
                        // it opens the new piece after the active font tag.
                        currentFragment = new StringBuffer(Fonts.getActiveFontTag(currentFragment.toString(), content));
                        currentFragment.append(token);
                        // The text to the right of the line starts at the line's x; it is split
                        // off once.
                        next_f_x1 = line_x;
                        line_x = -1;

                    } else {

                        // A token ending in a space then a closing font tag is replaced by the
                        // bare tag, so its text is not kept and the final block's right edge
                        // becomes oldX.
                        if (token.endsWith(" </FONT>")) {
                            token = "</FONT>";
                            next_f_x2 = oldX;
                        }

                        currentFragment.append(token);

                    }

                }//end while

                // save final block

                addFragment(n, currentFragment, next_f_x1, next_f_x2, next_f_y1, next_f_y2, text_length);

                //reset
                currentFragment = new StringBuffer();
            }
        }
    }

    /**
     * Stores a piece only if its text is non-empty once tags are stripped and trimmed; an empty
     * piece is dropped and output is left unchanged. Attributes other than content and position,
     * text_length included, come from raw element raw_element, so all pieces of one fragment share
     * them.
     */
    private void addFragment(int raw_element, StringBuffer output, float newX1, float newX2, float f_y1, float f_y2, int text_length) {

        String content = output.toString();

        String chars = StripTags.strip(content).trim();
        if (chars.length() > 0) {

            //close font
            if (!output.toString().endsWith("</FONT>"))
                output.append("</FONT>");

            // The closing tag added above changes only the caller's buffer, which callers then
            // pass to Fonts.getActiveFontTag; content was read earlier, so the stored content
            // attribute lacks it.
            Element obj = new Element("Value");

            //add new data to this node
            obj.setAttribute("move_type", pdf_data.move_command[raw_element] + "");
            obj.setAttribute("token_counter", pdf_data.token_counter[raw_element] + "");
            // Height is cast to int, which copyBrokenDataToFragmentArrays relies on when it reads
            // line_height with Integer.parseInt.
            obj.setAttribute("line_height", (int) pdf_data.heights[raw_element] + "");
            obj.setAttribute("is_text_horizontal", pdf_data.f_is_horizontal[raw_element] + "");
            obj.setAttribute("current_font_size", pdf_data.f_end_font_size[raw_element] + "");
            obj.setAttribute("current_font_family", pdf_data.f_font_used[raw_element]);
            obj.setAttribute("fonts_used", pdf_data.font_data[raw_element]);
            obj.setAttribute("space_width", pdf_data.space_width[raw_element] + "");
            obj.setAttribute("raw_data", pdf_data.raw_data[raw_element]);
            obj.setAttribute("plot_string", pdf_data.plotting[raw_element]);
            // Stored but not read back by copyBrokenDataToFragmentArrays.
            obj.setAttribute("character_spacing", pdf_data.f_character_spacing[raw_element] + "");
            obj.setAttribute("content", content);
            obj.setAttribute("x1", newX1 + "");
            obj.setAttribute("x2", newX2 + "");
            obj.setAttribute("y1", f_y1 + "");
            obj.setAttribute("y2", f_y2 + "");
            obj.setAttribute("text_length", text_length + "");

            processed_text_objects.add(obj);


        }


    }

}
