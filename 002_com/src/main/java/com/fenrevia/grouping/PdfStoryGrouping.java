/*
 * Groups the text fragments of one PDF page into stories and writes them back as jdom "Value"
 * elements. applyGrouping drives each run: it prepares and copies the page data, may join
 * fragments line by line (standard_pages), rebuilds parallel per-fragment arrays in
 * createStoriesFromData, then applies one pass. The pass is either rectangle-bounded box merging
 * (boxMerge, ROMEIKEMerge), a newspage pass led by master objects (single_newspage,
 * single_tabloid_newspage), or multicolumn. All passes share the parallel arrays indexed by
 * fragment number, where f_y1 is a box's top edge and f_y2 its bottom edge, and the isUsed,
 * isMaster, hasText and hasContent flags decide which fragments may still be merged. mergeStory
 * and mergeStories fold a second slot into the first and mark the second used; writeStoriesToData
 * emits every slot still holding content, and flushFragments releases the arrays.
 */
package com.fenrevia.grouping;

import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.sleep;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.SortRectangles;

/**
 * <b> Merging algorithm code <br><br>Newspage and Tabloid algorithms</b>
 */
public class PdfStoryGrouping extends PdfTableGrouping {
    /**
     * One coordinate string per fragment, set in createStoriesFromData as page number, left x,
     * lower y, right x and upper y cut to ints; mergeStory joins the strings of merged fragments
     * with newlines, so a story keeps one line per source fragment.
     */
    private String[] shapes;
    /**
     * Per-fragment flags, all sized by flushFragments. canBeStrap starts true and is cleared when
     * the master rule's strap flag is off; isRectangleOrphan marks items single_newspage left
     * unmerged; hasContent marks stories treated as finished, which getStoriesAvailable then
     * leaves out; isMaster and hasText come from the master and text font rules; isSingleLine is
     * rebuilt on every mergeSingleLinesTogether call.
     */
    private boolean[] canBeStrap, isRectangleOrphan, hasContent, isMaster, hasText, isSingleLine;
    /**
     * Fragment count recorded by createStoriesFromData; the arrays hold one spare slot beyond it,
     * and getStoriesInRectangle and writeStoriesToData use it as their scan limit.
     */
    private int initial_item_count;

    /*
    * return a list of stories left to be examined
    */
    private final int[] getStoriesAvailable() {

        // Collects indices of fragments still open to grouping: not merged away, not orphaned and
        // not flagged as having content. The loop stops one short of the array length, so the
        // spare trailing slot added by createStoriesFromData is never returned. Indices come out
        // ascending, and an empty array is returned when none qualify.
        int count = 0;

        int[] stories = {};
        int top = isUsed.length;

        int[] list = new int[top];

        for (int j = 0; j < top - 1; j++)
            if ((isUsed[j]==false) & (isRectangleOrphan[j]==false) & (hasContent[j]==false)) {
                list[count] = j;
                count++;
            }

        if(count>0){

            stories = new int[count];
            System.arraycopy(list, 0, stories, 0, count);
        }

        return stories;
    }

    /*
     * merge a list of stories into a single story
     */
    private final void mergeAllStories(int[] stories, int length) {
        // Folds every entry after the first into stories[0], so the first index is the surviving
        // story; with a length of 0 or 1 nothing happens. A pair where both sides carry text is
        // skipped and left as separate text items, which keeps two recognised text stories from
        // joining; started only makes the opening log line print once.
        boolean started = false;
        for (int k = 1; k < length; k++) {

            if (!started) {
                started = true;

                if (debug_level)
                    LogWriter.writeLog("Merging " + names[stories[0]]);
            }

            if (debug_level)
                LogWriter.writeLog("* with " + names[stories[k]]);

            if ((hasText[stories[0]] & hasText[stories[k]])) {
                if (debug_level)
                    LogWriter.writeLog("Left as text item: " + names[stories[0]]);
            } else {
                mergeStories(stories[0], stories[k]);
                if ((hasText[stories[0]] | hasText[stories[k]])) { //set this flag
                    hasText[stories[0]] = true;
                }
            }

        }
    }

    /*
     * actions on page before scanning on regions
     */
    private final void preScanPage(int[] stories) {

        // Needs at least two stories, since every pass pairs one story with another. Adjacent
        // masters are joined first, drowned masters and drowned items are folded in next, captions
        // are then attached to the resulting masters, and isolated single lines are joined last,
        // so the single-line test sees the boxes the earlier passes produced.
        if (stories.length > 1) {

            mergeAdjacentMasterObjects(stories); //part of newspage algorithm to join up adjacent strap/standfirst items in masthead

            processDrownedMasters(stories);//part of newspage algorithm to ignore random master objects which have apparently been overwitten
            processDrownedItems(stories);//part of newspage algorithm to merge lone objects lying inside text objects

            mergeCaptionsAboveMasterObjects(stories);

            //wrap any isolated single lines together
            mergeSingleLinesTogether(stories);
        }
    }

    /*
     * merge lone master lines completely enclosed inside other objects
     */
    private final void processDrownedMasters(int[] stories) {

        // Looks for unused masters no taller than one and a half line heights whose whole box lies
        // inside an unused fragment that is neither master nor text, and merges each such pair.
        // Both loops walk the list from its end.
        int items = stories.length;
        if (debug_level) LogWriter.writeLog("===Looking for Drowned master objects");

        for (int i = items - 1; i > -1; i--) {

            // Example: with a line height of 10, a master spanning y 110 down to 98 is 12 tall,
            // below 15, so it counts as a single line; one spanning 110 down to 80 does not.
            int master_item = stories[i];

            //test lone lines
            // a single line as mergeSingleLinesTogether flags it; its flags are set after this pass
            if ((isRectangleOrphan[master_item] == false) & ((f_y1[master_item] - f_y2[master_item]) < (heights[master_item] * 1.5))
                    & (isUsed[master_item] == false) & (isMaster[master_item]==true)) {
                //got a master

                for (int j = items - 1; j > -1; j--) {

                    int possible = stories[j];

                    if ((isUsed[possible] == false) & (hasText[possible] == false)   & (isMaster[possible] ==false)) {

                        //and possible candidate (any type as story should not be used etc)
                        if ((f_x1[possible] <= f_x1[master_item]) & (f_x2[possible] >= f_x2[master_item]) & (f_y1[master_item] <= f_y1[possible]) & (f_y2[master_item] >= f_y2[possible])) {
                            //got a candidate which contains the master object
                            if (debug_level)
                                LogWriter.writeLog("Master object=" + names[master_item] + " merged into " + names[possible]);

                            // The enclosing fragment is folded into the master's slot, so the
                            // master index survives and the container is marked used; the inner
                            // loop keeps going and may fold further containers into the same
                            // master.
                            mergeStories(master_item, possible);
                        }
                    }
                }
            }
        }
    }

    /*
     * merge algorithm for Newspage (applied to whole page which may be in Multi pages)
     */
    private final void single_newspage(int[] stories) {

        // Records level 11 in current_level, the same value single_tabloid_newspage sets before
        // calling this.
        this.current_level = 11;

        int items = stories.length;

        if (debug_level)
            LogWriter.writeLog("Single tabloid Merging algorithm being applied " + items + " items");

        int station;
        int childItem;

        if (debug_level) {
            LogWriter.writeLog("===List of objects");
            showStories(stories);
            LogWriter.writeLog("===Working through all objects");

        }

        // Walks the list from its last position to its first. For each unused master,
        // findNextMaster gives the list position of the next unused master lower down in the same
        // horizontal band, or -1, and mergeAnyChildItems folds the matching stories between the
        // two positions into the master.
        for (int i = items - 1; i > -1; i--) {

            station = stories[i];

            boolean isMasterStory = ((isUsed[station] == false) & (isMaster[station] == true));

            if (isMasterStory){

                if (debug_level)
                    LogWriter.writeLogWithoutCR("===Master object=" + names[station] + " (" + f_x1[station] + "," + f_x2[station] + ")");

                if (i != items) {
                    //find any children inside this master
                    childItem = findNextMaster(i, stories, items);

                    mergeAnyChildItems(i, childItem, stories, items);
                }

            }

        }

        StatusBar.updateStatus("Merging completed", 0);
        if (debug_level)
            LogWriter.writeLog("===Merging any submerged objects");

        //look for (nested) objects completely inside merged area
        mergeSubmergedObjects(stories);

        //tag isolated unused items as orphans
        for (int i = items - 1; i > -1; i--) {

            station = stories[i];

            // Anything still unused that is neither a master nor a text story joined no master
            // above, so it is flagged orphan; getStoriesAvailable and the pre-scan and caption
            // passes then skip it.
            if ((isUsed[station] == false) & (isMaster[station] == false) & (hasText[station] == false)) { //found an unused item
                isRectangleOrphan[station] = true;

            }
        }
    }

    /**
     * Joins stacked single-line fragments. Every unused, non-orphan fragment shorter than one and
     * a half line heights is flagged first; then each flagged line, in list order, is compared
     * with later flagged lines, and the first one sharing its horizontal span with no line
     * reported between them by page_data.testHorizontalBetween is merged when the vertical gap is
     * under the first line's height.
     */
    private final void mergeSingleLinesTogether(int[] stories) {
        if (debug_level)
            LogWriter.writeLog("===Looking for isolated single lines together");

        int count = stories.length;

        //initialise array
        for (int i = 0; i < isSingleLine.length; i++) {
            // Clears every slot, not only those in this list, so lines flagged during an earlier
            // call for another group of stories cannot pair up here.
            isSingleLine[i] = false;
        }

        //flag any single lines
        for (int i = 0; i < count; i++) {

            //possible orphan
            int story = stories[i];

            // vscan is the box height, top edge minus bottom edge, compared against one and a half
            // line heights.
            float vscan = f_y1[story] - f_y2[story];

            if ((isRectangleOrphan[story]==false) & (vscan < (heights[story] * 1.5)) & (isUsed[story] == false)) {
                isSingleLine[story] = true;

                if (debug_level)
                    LogWriter.writeLog("Possible single line=" + names[story] + " (" + f_x1[story] + "," + f_x2[story] + ")");
            }
        }

        //join lines lying below each other
        for (int i = 0; i < count; i++) {
            int master = stories[i];

            //found a line
            if (isSingleLine[master]) {

                for (int j = i + 1; j < count; j++) {
                    int morph = stories[j];

                    if (isSingleLine[morph]) {

                        //check if a line between them
                        boolean isVertical = page_data.testHorizontalBetween(-1, f_x1[master], f_x2[master], f_y1[master],
                                f_y2[master], f_x1[morph], f_x2[morph], f_y1[morph], f_y2[morph]);

                        //check for overlap
                        boolean overlap = ((f_x1[master] >= f_x1[morph] - 2) & (f_x1[master] <= f_x2[morph] + 2) & (f_x2[master] >= f_x1[morph] - 2) & (f_x2[master] <= f_x2[morph] + 2));
                        // overlap holds when either box has both edges inside the other's span
                        // widened by 2 units on each side. Example: master 100 to 200 against
                        // morph 99 to 201 overlaps, since 100 and 200 fall in 97 to 203; master
                        // 100 to 200 against morph 150 to 300 does not, as 100 is below 148 and
                        // 300 is above 202.
                        overlap = (overlap | ((f_x1[morph] >= f_x1[master] - 2) & (f_x1[morph] <= f_x2[master] + 2) & (f_x2[morph] >= f_x1[master] - 2) & (f_x2[morph] <= f_x2[master] + 2)));

                        if ((isUsed[master]==false) & (isVertical==false) & (overlap)) {

                            // Gap from the later line's top edge to the first line's bottom edge,
                            // made positive by abs. Example: master bottom at 500 and morph top at
                            // 492 with a line height of 10 gives 8, under 10, so the two merge;
                            // morph then keeps its master flag only if both were masters.
                            float height = Math.abs(f_y1[morph] - f_y2[master]);
                            if (height < heights[master]) { //only merge if close enough

                                mergeStories(master, morph);

                                //reset Master flag
                                if ((isMaster[morph]) & (isMaster[master]))
                                    isMaster[morph] = true;
                                else
                                    isMaster[morph] = false;

                                if(debug_level)
                                  LogWriter.writeLog(" Line " + names[morph] + " (" + morph + ") merged into " + names[master] + " (" + master + ")");

                            }
                            // Setting j to count ends the scan for this line at the first
                            // overlapping partner with no line between, whether or not the height
                            // test allowed a merge, so each line is tried against one such partner
                            // at most.
                            j=count;
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches short unused non-master fragments without text to a master later in the list. For
     * each candidate under two line heights, later entries in the same rectangles are tested; the
     * first whose span holds the candidate's centre and one of its edges, with 2 units of
     * tolerance, ends the scan, and the pair merges only when that partner is a master less than
     * two line heights away.
     */
    private final void mergeCaptionsAboveMasterObjects(int[] stories) {

        int count = stories.length;
        if (debug_level)
            LogWriter.writeLog("===Looking for isolated captions above Master objects");
        //scan for any isolated lines
        for (int i = 0; i < count; i++) {

            //possible orphan
            int story = stories[i];

            float vscan = f_y1[story] - f_y2[story];

            // Example: a line height of 12 gives a limit of 24, so a fragment 20 tall qualifies
            // while a block 36 tall does not; only stories without the orphan, used or master
            // flags are tried.
            if (((isRectangleOrphan[story]==false) & (isUsed[story] == false)) & (isMaster[story] ==false) & vscan < (heights[story] * 2)) {

                if (debug_level)
                    LogWriter.writeLog("Possible caption=" + names[story] + " (" + f_x1[story] + "," + f_x2[story] + ")");

                //possible caption - see if any larger item below
                for (int j = i + 1; j < count; j++) {
                    int morph = stories[j];

                    // Pairs where exactly one of the two centres lies in some rectangle larger
                    // than 5 by 5 are skipped and only logged.
                    if (bothStoriesInSameRectangle(story, morph, count)) {

                        //scan in vertical region as before but include space
                        boolean isVertical = page_data.testHorizontalBetween(-1, f_x1[story], f_x2[story], f_y1[story], f_y2[story], f_x1[morph], f_x2[morph], f_y1[morph], f_y2[morph]);

                        //can only merge if story has no text
                        if (hasText[story] == false) {

                            //check if a line between them
                            if (isVertical == false) {
                                //ensure stories in same rectangle

                                if (bothStoriesInSameRectangle(story, morph, count)) {

                                    //Ensure centred in width if source is narrower
                                    boolean inWidth = false;

                                    // The candidate's horizontal centre must fall inside the
                                    // partner's span. Example: a caption from 120 to 180 has
                                    // centre 150, so a partner spanning 100 to 300 passes and one
                                    // spanning 160 to 300 fails.
                                    if (((mid_x[story] >= f_x1[morph]) & (mid_x[story] <= f_x2[morph])))
                                        inWidth = true;

                                    //check for caption below masthead
                                    if ((inWidth) & (((f_x1[story] >= f_x1[morph] - 2) & (f_x1[story] <= f_x2[morph] + 2)) | ((f_x2[story] >= f_x1[morph] - 2) & (f_x2[story] <= f_x2[morph] + 2)))) {

                                        //get height between
                                        float height = Math.abs(f_y1[morph] - f_y2[story]);
                                        // Height runs from the partner's top edge to the
                                        // candidate's bottom edge. Example: a candidate line
                                        // height of 10 allows up to 20, so a gap of 15 merges
                                        // while a gap of 25 leaves the caption alone.
                                        if (isMaster[morph] & (height < (heights[story] * 2))) { //only accept if close to a master

                                            // Argument order makes the master the surviving slot;
                                            // the caption's text goes into it and the caption is
                                            // marked used.
                                            mergeStories(morph, story);

                                            if (debug_level)
                                                LogWriter.writeLog("Caption " + names[story] + " merged into " + names[morph]);

                                        }
                                        // j = count stops the scan at the first aligned partner
                                        // even when it was not a close master, so a caption is
                                        // never matched against stories further on.
                                        j = count; //jump out of scan as only merge once

                                    }

                                }
                            }

                        }

                    } else if (debug_level) {
                        LogWriter.writeLog("Caption " + names[story] + " not in same rectangle as" + names[morph]);
                    }

                }

            }

        }

    }

    /*
    * merge two stories and combine their flags
    */
    private final void mergeStories(int station1, int station2) {

        // Folds station2 into station1 through mergeStory, with isOrderCorrect choosing which text
        // comes first, then carries the master and text flags over and grows station1's box.
        // station2 ends up marked used, both here and inside mergeStory.
        mergeStory(station1, station2, isOrderCorrect(station1, station2), true);

        if ((isMaster[station1]) | (isMaster[station2]))
            isMaster[station1] = true;

        isUsed[station2] = true; //tag second object as marged

        updateMasterMetrics(station1, station2);

        if (hasText[station1] | hasText[station2])
            hasText[station1] = true;

    }

    /*
    * update master object
    */
    private final void updateMasterMetrics(int target, int source) {

        // Widens the target box to take in the source's left edge, right edge and bottom edge;
        // f_y1, the top edge, is never changed here, so a source reaching higher does not raise
        // the merged box. Example: target 100 to 300 wide with bottom 400 and source 80 to 320
        // with bottom 350 give target 80 to 320 with bottom 350. flagged only decides whether the
        // new box is logged.
        boolean flagged = false;

        if (f_x1[target] > f_x1[source]) {

            f_x1[target] = f_x1[source];

            flagged = true;
        }
        if (f_x2[target] < f_x2[source]) {

            f_x2[target] = f_x2[source];

            flagged = true;
        }
        if (f_y2[target] > f_y2[source]) {

            f_y2[target] = f_y2[source];

            flagged = true;
        }

        if (debug_level)
            if (flagged == true) {
                LogWriter.writeLog("Object metrics updated to (" + f_x1[target] + "," + f_y1[target] + " " + f_x2[target] + "," + f_y2[target] + ")");

            }

    }

    /*
    * Extract form array and return index of next master object or -1
    */
    private final int findNextMaster(int current, int[] stories, int items) {

        // Searches raw fragment indices, not list positions, from just after the current story's
        // index up to but excluding the last listed index. It wants an unused master whose top
        // edge is lower than the current story's top and whose left edge, right edge or centre
        // lies within the current story's span; the hit is then converted back to its list
        // position, and -1 means none was found or it is not in this list.
        boolean nextMasterFound = false;
        int foundNext = -1;
        int storyFound = -1;

        int stationStory = stories[current];

        int lastStory = stories[items - 1];

        //look for next master object
        for (int j = stationStory + 1; j < lastStory; j++) {

            if ((isMaster[ j ]) & (isUsed[j] == false)) {

                // Example: a current story spanning 100 to 300 with top 700 accepts a master
                // spanning 250 to 400 with top 600, because its left edge 250 lies inside 100 to
                // 300.
                if ((f_y1[j] < f_y1[stationStory])) {

                    //check for possible point
                    if (((f_x1[j] >= f_x1[stationStory]) & (f_x1[j] <= f_x2[stationStory])) | ((f_x2[j] >= f_x1[stationStory]) & (f_x2[j] <= f_x2[stationStory])) | ((mid_x[j] >= f_x1[stationStory]) & (mid_x[j] <= f_x2[stationStory]))) {

                        if (isUsed[j])
                            foundNext = -1;
                        else
                            foundNext = j;

                        // Pushing j past lastStory ends the scan at the first qualifying master,
                        // the one with the smallest index.
                        j = lastStory + 1;
                    }
                }
            }
        }

        if (foundNext != -1) { //convert to stored array number

            // The scan does not stop at a match, so if the index appeared more than once the last
            // position would win.
            for (int i = 0; i < stories.length; i++) {
                if (foundNext == stories[i])
                    storyFound = i;

            }

            if (storyFound == -1) { //story used already so dont return flag
                nextMasterFound = false;
            } else {
                nextMasterFound = true;
            }

        }

        if (debug_level) {
            if (nextMasterFound)
                LogWriter.writeLog("Next Master object=" + names[foundNext] + " (" + f_x1[foundNext] + "," + f_x2[foundNext] + ")");
            else if (debug_level)
                LogWriter.writeLog("Bottom of page");

        }

        return storyFound;

    }

    /*
    * return coords for fragments/stories (several sorts)
    */
    private final void showStories(int[] stories) {

        // With show fixed to true the hasContent test never excludes a story, so every non-orphan
        // story is listed with its COMPLETE, MASTER and TEXT markers and masters get a "**"
        // prefix; the strings are built in every case but logged only when debug_level is set.
        boolean show = true; //show complete page (set false to show just unprocesswd items)

        for (int station : stories)
        if ((isRectangleOrphan[station]==false) & ((hasContent[station]==false) | (show))) {

            String str = "" + station + " " + names[station] + " (" + f_x1[station] + "," + f_y1[station] + " " + f_x2[station] + "," + f_y2[station] + ") ";

            if (isMaster[station])
                str = "**" + str;

            if (show) {
                if (hasContent[station])
                    str = str + " COMPLETE ";

                if (isMaster[station])
                    str = str + " MASTER ";

                if (hasText[station])
                    str = str + " TEXT ";
            }

            if (debug_level)
                LogWriter.writeLog(str);

        }
    }

    /*
    * Identify size of page so can see if object in a box fragment
    */
    private final void getRectangleBorders(boolean basicOnly) {

        // For each fragment with content, finds the closest outline edges around it: bound_x1 and
        // bound_x2 hold the nearest vertical edge to its left and right, bound_y1 and bound_y2 the
        // nearest horizontal edge above and below. With basicOnly false, only shapes whose
        // vertical range covers the fragment's centre feed the left and right bounds; with true,
        // every shape does. The arrays get one spare slot beyond isUsed.length.
        int top = isUsed.length;

        int stories = page_data.s_outline.size();

        bound_x1 = new int[top + 1];
        bound_y1 = new int[top + 1];
        bound_x2 = new int[top + 1];
        bound_y2 = new int[top + 1];

        //set to impossible values
        for (int i = 0; i < top + 1; i++) {
            // These start values mean no border was found on that side: left 0, right and top
            // 9999, bottom 0. removeUnboundedText treats any side still holding its start value as
            // unbounded.
            bound_x1[i] = 0;
            bound_y1[i] = 9999;
            bound_x2[i] = 9999;
            bound_y2[i] = 0;
        }

        //save nearest location so we use smallest/closest
        int[] smallestGapLeft = new int[top + 1], smallestGapTop = new int[top + 1], smallestGapRight = new int[top + 1], smallestGapBottom = new int[top + 1];

        for (int i = 0; i < top + 1; i++) {
            // Distance from the fragment's own edge to the best edge found so far on each side; a
            // new edge replaces a bound only when it is strictly closer.
            smallestGapLeft[i] = 9999;
            smallestGapTop[i] = 9999;
            smallestGapRight[i] = 9999;
            smallestGapBottom[i] = 9999;
        }

        if(debug_level) {
            LogWriter.writeLog("====================================");
            LogWriter.writeLog("===Merging any objects in boxes");
        }

        //work out rectangle etc borders
        for (int j = 0; j < stories - 1; j++) {

            // Bounds are read as doubles and cast to int, so fractions are dropped; a minimum x of
            // 90.7 becomes 90.
            Shape rect = page_data.s_outline.elementAt(j);

            int x1 = (int) rect.getBounds2D().getMinX();
            int x2 = (int) rect.getBounds2D().getMaxX();
            int y2 = (int) rect.getBounds2D().getMaxY();
            int y1 = (int) rect.getBounds2D().getMinY();

            for (int i = 0; i < top; i++)
                if (contents[i]!=null) { //make sure not already used
                    if ((basicOnly) | ((mid_y[i] <= y2) & (mid_y[i] >= y1))) {

                        // An edge left of the fragment's centre is a left-bound candidate measured
                        // from the fragment's left edge; any other edge is a right-bound candidate
                        // measured from its right edge. Example: a fragment from 100 to 200
                        // (centre 150) inside a shape from 90 to 250 gets a left gap of 10 from x1
                        // and a right gap of 50 from x2, so its bounds become 90 and 250.
                        if (mid_x[i] > x1) {
                            int xGap = (int) Math.abs(x1 - f_x1[i]);
                            if ((bound_x1[i]==-9999) | (smallestGapLeft[i] > xGap)) {
                                //record smallest x1 gap
                                bound_x1[i] = x1;
                                smallestGapLeft[i] = xGap;
                            }
                        } else {
                            int xGap = (int) Math.abs(x1 - f_x2[i]);
                            if ((bound_x2[i]==-9999) | (smallestGapRight[i] > xGap)) {
                                //record smallest x2 gap
                                bound_x2[i] = x1;
                                smallestGapRight[i] = xGap;
                            }
                        }
                        // A zero-width shape would offer the same edge twice, so the second edge
                        // is only tried when it differs from the first.
                        if (x1 != x2) {
                            if (mid_x[i] > x2) {
                                int xGap = (int) Math.abs(x2 - f_x1[i]);
                                if ((bound_x1[i]==0) | (smallestGapLeft[i] > xGap)) {
                                    //record smallest x1 gap
                                    bound_x1[i] = x2;
                                    smallestGapLeft[i] = xGap;
                                }
                            } else {
                                int xGap = (int) Math.abs(x2 - f_x2[i]);
                                if ((bound_x2[i]==-9999) | (smallestGapRight[i] > xGap)) {
                                    //record smallest x2 gap
                                    bound_x2[i] = x2;
                                    smallestGapRight[i] = xGap;
                                }
                            }
                        }
                    }

                    //only scan inside object
                    if ((mid_x[i] < x2) & (mid_x[i] > x1)) {

                        //allow for partly offscreen
                       if ((y2 > f_y2[i]) & (y2 < f_y1[i])) { //start on bottom of rectangle
                            // A shape's bottom edge that lies within the fragment's own vertical
                            // extent becomes its top bound outright, whatever the distance.
                            bound_y1[i] = y2;
                        }
                        else{
                            // Otherwise an edge below the fragment's centre is kept as the bottom
                            // bound when it is the highest such edge so far, and an edge above it
                            // as the top bound when it is the lowest so far.
                            if (mid_y[i] > y2) {

                                if ((bound_y2[i] == 0) | (bound_y2[i] < y2))
                                    bound_y2[i] = y2;
                            } else if ((bound_y1[i]==-9999) | (bound_y1[i] > y2))
                                bound_y1[i] = y2;
                        }

                        // The shape's top edge is tried by the same rules when the shape has some
                        // height.
                        if (y2 != y1) {
                            if ((y1 > f_y2[i]) & (y1 < f_y1[i])) { //start on bottom of rectangle
                                bound_y1[i] = y1;
                            }
                            else {
                                if (mid_y[i] > y1) {

                                    if ((bound_y2[i] == 0) | (bound_y2[i] < y1))
                                        bound_y2[i] = y1;
                                } else if ((bound_y1[i]==-9999) | (bound_y1[i] > y1))
                                    bound_y1[i] = y1;
                            }
                        }

                    }
                }
        }

    }

    /**
     * if no bounded text left, then assume its a background text object which should NOT be composed
     */
    private void removeUnboundedText(){

        // Drops fragments that did not get a border on all four sides from getRectangleBorders,
        // and fragments whose text is empty once tags are stripped and whitespace trimmed; both
        // are marked used and their content set to null, so later passes and writeStoriesToData
        // skip them. The bound arrays must be filled first.
        int top = isUsed.length;
        for (int i = 0; i < top; i++)
            if ((bound_x1[i] ==0)|(bound_x2[i]==9999)|(bound_y1[i]==9999)|(bound_y2[i]==0)) {
                isUsed[i] = true;
                contents[i] = null;
            } else if(StripTags.strip(contents[i]).trim().length()==0){
                isUsed[i] = true;
                contents[i] = null;
            }

    }

    /*
     * start scan of page looking for rectangles
     */
    private final void recursivelyScanRectangles(int items) {

        // Visits rectangles in the order read from rectOrder's last entry to its first, skipping
        // any 5 units or less in width or height. Inside each rectangle it pre-scans the stories
        // there, then merges according to how many unused masters remain: one, several or none.
        int rectangles = page_data.getRectangleCount();
        int[] rectOrder = SortRectangles.quicksort_rectangles(rectangles, page_data.r_size.get());

        if (debug_level) {
            LogWriter.writeLog("====================================");
            LogWriter.writeLog("===Merging any objects in rectangles");
        }

        float left, top, right, bottom;
        int end;

        for (int i = 0; i < rectangles; i++) {

            end = rectOrder[rectangles - i - 1];

            left = page_data.r_x1.elementAt(end);
            right = page_data.r_x2.elementAt(end);
            top = page_data.r_y1.elementAt(end);
            bottom = page_data.r_y2.elementAt(end);

            if ((right - left > 5) & (top - bottom > 5)) {
                if (debug_level){
                    LogWriter.writeLog("====================================");
                    LogWriter.writeLog("===Scanning rectangle " + left + "," + top + " " + right + "," + bottom);
                    LogWriter.writeLog("====================================");
                }

                //get stories exactly in columns
                int[] stories = getStoriesInRectangle(items, left, top, right, bottom, false, true);

                //pre scan page for important elements
                preScanPage(stories);

                //get a list of top items
                int[] topStoryList = getStoriesInRectangle(items, left, top, right, bottom, false, false);
                // topStoryList is gathered after preScanPage, so stories it merged away are gone,
                // and like stories it leaves out fragments holding both content and text;
                // inTextStoryList keeps those and scans every original slot.
                int topStories = topStoryList.length;

                //Ensure not within text story
                int[] inTextStoryList = getStoriesInRectangle(items, left, top, right, bottom, true, false);

                int inTextStories = inTextStoryList.length;

                if (topStories > 0) { //deal with special scenarios first (one or more master object)

                    //scan to find how many master objects
                    int masterTotal = 0;

                    // Counts the unused masters among the top stories; zero, one and more than one
                    // each take their own branch below.
                    for (int h = 0; h < topStories; h++) { //scan stories
                        if ((isMaster[topStoryList[h]]) & (isUsed[topStoryList[h]] == false))
                            masterTotal++;
                    }

                    if (masterTotal != 0) {

                        if (masterTotal == 1) { //merge single remaining masters with items below

                            //show debugging info
                            showStories(topStoryList);

                            if (debug_level)
                                LogWriter.writeLog("One master object");

                            //scan to find out if any text objects inside
                            int textTotal = 0;

                            // textTotal counts unused text stories in the rectangle, including
                            // those already marked as having content, which topStoryList leaves
                            // out.
                            for (int h = 0; h < inTextStories; h++) { //scan stories
                                if ((hasText[inTextStoryList[h]]) & (isUsed[inTextStoryList[h]] == false))
                                    textTotal++;
                            }

                            // With other stories present, all are folded into topStoryList[0], the
                            // lowest fragment index in the rectangle and not necessarily the
                            // master. That slot is marked as having content when text was found,
                            // except when only two stories were listed and the second was the
                            // master.
                            if (topStories > 1) { //if more than one story left

                                //merge master with other objects
                                mergeAllStories(topStoryList, topStories);

                                //Tag master story as having content if found text
                                if (textTotal > 0)
                                    hasContent[topStoryList[0]] = true;

                                //check has merged text
                                if ((topStories == 2) & (isMaster[topStoryList[1]])) {
                                    hasContent[topStoryList[0]] = false;
                                }

                            } else if (textTotal < 2) { //Must merge if only one story

                                // When the master is the only top story and at most one text story
                                // exists, the list is rebuilt with text-complete stories included
                                // and everything in it is folded into its first entry.
                                if (debug_level)
                                    LogWriter.writeLog("One Master object found - checking for existing object within rectangle");

                                //get any other text items within rectangle
                                stories = getStoriesInRectangle(items, left, top, right, bottom, true, false);

                                if (debug_level)
                                    showStories(stories);

                                //merge master with other objects
                                mergeAllStories(stories, stories.length);

                            }


                        } else {
                            LogWriter.writeLog("Multiple master objects");

                            //scan to see if any text objects
                            int textRemaining = 0;

                            // With exactly one unused text story left, every listed story is
                            // folded into the first entry; with more, single_newspage pairs each
                            // master with the stories under it; with none, nothing is merged.
                            for (int j = 0; j < topStoryList.length; j++) {
                                if ((hasText[topStoryList[j]]) & (isUsed[topStoryList[j]] == false)) { //existing story which not used
                                    textRemaining++;
                                }
                            }

                            //just one story left to merge
                            if (textRemaining == 1)
                                mergeAllStories(topStoryList, topStoryList.length);

                            else if(textRemaining>1)
                                single_newspage(topStoryList);
                        }


                    } else { // no master object so try to rejoin stories

                        //show debugging info
                        showStories(topStoryList);

                        if (debug_level)
                            LogWriter.writeLog("No master objects");

                        // Without masters, two or more stories in the rectangle are all folded
                        // into the first listed one.
                        if (topStories > 1)
                            mergeAllStories(topStoryList, topStories);
                    }

                    if (debug_level) {
                        LogWriter.writeLog("===Items left");
                        stories = getStoriesInRectangle(items, left, top, right, bottom, false, false);
                        showStories(stories);
                    }

                }
            }

        }

        if (debug_level)
            LogWriter.writeLog("===Scanning rectangles completed");
    }

    /*
     * look for items completely surrounded by other objects and merge
     */
    private final void mergeSubmergedObjects(int[] stories) {

        boolean isDrowned;

        // Each unused story acts in turn as a container for every other unused story without
        // content; one is folded in when its centre lies inside the container and so does its
        // top-left or bottom-right corner. Two text stories are never combined here.
        int count = stories.length;

        if (debug_level)
            LogWriter.writeLog("Checking for any submerged items");

        for (int j = 0; j < count; j++) {

            int master = stories[j];
            if (isUsed[master]==false) {

                if (debug_level)
                    LogWriter.writeLog("Testing for objects in " + names[master]);

                for (int z = 0; z < count; z++) { // test for things completely inside

                    int test = stories[z];

                    if ((hasContent[test]==false) & (isUsed[test]==false) & ((hasText[test]==false) | (hasText[master]==false)) & (z != j)) { //choke on any found text items so can exclude text object being merged

                        // Example: a container spanning x 100 to 300 and y 200 to 600 takes a
                        // story spanning x 250 to 350 and y 450 to 550, since its centre (300,
                        // 500) and its top-left corner (250, 550) are inside, even though it
                        // reaches past 300.
                        isDrowned = ((mid_x[test] >= f_x1[master]) & (mid_x[test] <= f_x2[master]) & (mid_y[test] <= f_y1[master]) & (mid_y[test] >= f_y2[master]) &
                                (((f_x1[test] >= f_x1[master]) & (f_x1[test] <= f_x2[master]) & (f_y1[test] <= f_y1[master]) & (f_y1[test] >= f_y2[master])) |
                                        ((f_x2[test] >= f_x1[master]) & (f_x2[test] <= f_x2[master]) & (f_y2[test] <= f_y1[master]) & (f_y2[test] >= f_y2[master])))
                        );

                        //ensure its partly over top items or masters
                        if (isDrowned) {

                            if (debug_level) LogWriter.writeLog(names[master] + "  encloses part of " + names[test] + " (" + f_x1[test] + "," + f_x2[test] + ")");

                            // mergeStory is called directly, so unlike mergeStories the
                            // container's box is not widened and the flags are copied over by hand
                            // below.
                            mergeStory(master, test, isOrderCorrect(master, test), true);

                            isUsed[test] = true;

                            //update master marker so can recognise top blank objects
                            if ((isMaster[test]) & (isMaster[master] == false)) {
                                // A non-master container that absorbs a master becomes a master
                                // with content, so later passes treat the combined box as a
                                // finished master.
                                hasContent[master] = true;
                                isMaster[master] = true;
                            }

                            if (hasText[master] | hasText[test])
                                hasText[master] = true;

                        }

                    }
                }
            }

        }

    }

    /*
    * return any stories available in rectangle or which partly extend into it
    */
    private final int[] getStoriesInRectangle(int items, float left, float top, float right, float bottom, boolean completelyInText, boolean columnsMode) {

        // Returns unused fragments lying in a rectangle: both side edges within left to right, the
        // centre inside the rectangle, and an area smaller than the rectangle's. Normal calls skip
        // stories holding both content and text; completelyInText keeps them and scans every
        // original slot instead of items. columnsMode only controls logging.
        int count = 0;

        if (completelyInText)
            items = initial_item_count;

        int[] list = new int[items + 1];

        boolean somethingFound = false;

        StringBuffer content = new StringBuffer();

        // The scan runs to items inclusive, hence the items + 1 sized list; the arrays built by
        // createStoriesFromData have a spare slot at initial_item_count, which the
        // completelyInText scan reaches.
        for (int i = 0; i < items + 1; i++) {

            boolean storyValid = true;

            if (isUsed[i])
                storyValid = false;
            else if ((completelyInText==false) & (hasContent[i] & hasText[i]))
                storyValid = false;

            if (storyValid) {

                //check vertical on midpoint
                boolean vCentredAbove = (((mid_x[i] >= left) & (mid_x[i] <= right)) & ((mid_y[i] <= top) & (mid_y[i] >= bottom)));
                boolean vCentredBelow = (((mid_x[i] >= left) & (mid_x[i] <= right)) & ((mid_y[i] <= top) & (mid_y[i] >= bottom)));
                boolean vObjectInColumn = ((f_x1[i] >= left) & (f_x2[i] <= right));

                // Example: a 200 by 100 rectangle has area 20000, so a fragment 150 wide and 120
                // tall (18000) may pass while one 210 by 100 (21000) fails.
                if (((right - left) * (top - bottom)) > ((f_x2[i] - f_x1[i]) * (f_y1[i] - f_y2[i]))) { //make sure not bigger than allowed area

                    //and lies in column with its centre inside rectangle
                    if (vObjectInColumn & (vCentredAbove | vCentredBelow)) {

                        list[count] = i;
                        count++;

                        content.append(names[i] + " , ");
                        somethingFound = true;

                    }
                }
            }
        }

        //set array size & write data
        int[] finallist = new int[count];

        System.arraycopy(list, 0, finallist, 0, count);

        if ((somethingFound) & (columnsMode))
            if (debug_level)
                LogWriter.writeLog("[ " + content + " ]");

        return finallist;
    }

    /*
    * merge any items below a master object up to the next master object
     */
    private final void mergeAnyChildItems(int end, int childMaster, int[] stories, int items) {

        // Folds the stories at list positions end + 1 up to childMaster - 1 into the master at
        // position end, or up to the end of the list when childMaster is -1. Afterwards, when a
        // next master exists, this master still has no text and isMasterPartlyDrowned returns
        // false, the next master itself is folded in.
        boolean done_action = false;

        int masterStation = stories[end];
        int nextMasterStation = -1;
        boolean lastMasterMode = false;//add only things belonging in this column

        if (childMaster != -1)
            nextMasterStation = stories[childMaster];

        if (childMaster == -1) {
            lastMasterMode = true; //skip any master object tests
            childMaster = items;//force last item to be merged
        }

        //look for any items below existing master and merge
        for (int i = end + 1; i < childMaster; i++) {

            int childStation = stories[i];

            //test story below isnt in another master object
            if (((isRectangleOrphan[childStation]==false)&(isUsed[childStation] == false)) & ((hasContent[childStation]==false)|hasText[childStation]==false)) {

                // The column test below accepts a child whose left edge lies in the master's span,
                // or whose span holds the master's left edge. Example: master 100 to 300 accepts
                // children at 250 to 400 and 50 to 120, but not one at 320 to 400.
                if (debug_level)
                    LogWriter.writeLogWithoutCR("Testing : " + names[childStation] + " (" + f_x1[childStation] + "," + f_x2[childStation] + ")");

                //test for same column
                if (((f_x1[childStation] >= f_x1[masterStation]) & (f_x1[childStation] <= f_x2[masterStation])) | ((f_x1[masterStation] >= f_x1[childStation]) & (f_x1[masterStation] <= f_x2[childStation]))) {

                    if (isMaster[childStation] == false) {

                        if ((hasText[masterStation]) & (hasText[childStation])) {

                            if (debug_level)
                                LogWriter.writeLog(names[masterStation] + " already has text story. Kept separate");

                            // Two text stories stay apart; marking the child as having content
                            // makes later scans in this file that need hasContent false pass over
                            // it.
                            hasContent[childStation] = true; //allow to scan next item up
                        } else {

                            if (debug_level)
                                LogWriter.writeLog(names[childStation] + " being merged. (" + f_x1[childStation] + "," + f_x2[childStation]);

                            // mergeStory is followed by updateMasterMetrics and hand-copied flags,
                            // giving the same result as mergeStories plus the hasContent mark.
                            mergeStory(masterStation, childStation, isOrderCorrect(masterStation, childStation), true);

                            done_action = true;

                            hasContent[masterStation] = true;

                            updateMasterMetrics(masterStation, childStation);
                            isUsed[childStation] = true;

                            if (hasText[masterStation] | hasText[childStation])
                                hasText[masterStation] = true;
                        }
                    }
                } else if (debug_level)
                    LogWriter.writeLog("No overlap on " + names[childStation] + "(" + f_x1[childStation] + "," + f_x2[childStation] + ")");

            }

        }

        //remove any master object if no text left after merging
        if ((lastMasterMode == false) & (hasText[masterStation] == false) & (isMasterPartlyDrowned(masterStation, stories) == false)) {

            LogWriter.writeLog("Master " + names[masterStation] + " contains no text object - merged into " + names[nextMasterStation] + " ");

            try {

                // nextMasterStation is a real index here because this branch needs lastMasterMode
                // false, which means findNextMaster returned a position. A failure inside
                // mergeStory is logged and the flags and box below are still updated.
                mergeStory(masterStation, nextMasterStation, isOrderCorrect(masterStation, nextMasterStation), true);

            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in merging routines");
            }

            hasContent[masterStation] = true;

            updateMasterMetrics(masterStation, nextMasterStation);
            isUsed[nextMasterStation] = true;

            if (hasText[masterStation] | hasText[nextMasterStation])
                hasText[masterStation] = true;
        } else if ((done_action == false) & (debug_level))
            LogWriter.writeLog("Left as isolated item");

    }

    /**
     * algorithm used for multi column/multiple X ranges - may work on some true column pages
     *
     * NOT used in newspage process
     */
    private final void multicolumn() {

        // Over the fragments from getsortedUnusedFragments(true, false), pairs each unused entry
        // with later entries, stops once a later fragment starts more than a quarter of the
        // current width past its right edge, and merges entries of similar width that share the
        // same rectangles.
        int[] orderOfContents;

        //get real stories left
        orderOfContents = getsortedUnusedFragments(true, false);

        int max_item = orderOfContents.length;

        //multicolumn merging scan
        for (int j = 0; j < max_item - 1; j++) {
            int end = orderOfContents[j];

            if (isUsed[end] == false) {
                for (int z = j + 1; z != max_item; z++) {
                    int station = orderOfContents[z];

                    // Example: a fragment spanning 100 to 300 has width 200, so the scan breaks at
                    // the first later fragment starting beyond 350.
                    if (f_x1[station] > (f_x2[end] + (col_width[end] / 4)))
                        break;//give up if going off to the right

                    if (isUsed[station] == false) {

                        // The smaller width is divided by the larger, so the ratio never exceeds
                        // 1. Example: widths 95 and 100 give 0.95, above 0.9, and merge; widths 80
                        // and 100 give 0.8 and stay apart.
                        float widthProportion;
                        if (col_width[station] < col_width[end])
                            widthProportion = col_width[station] / col_width[end];
                        else
                            widthProportion = col_width[end] / col_width[station];

                        //merge columns of similar width
                        if ((widthProportion > 0.9) && bothStoriesInSameRectangle(end, station, max_item)) {
                            // With order false and remove_eol false, the station's text is
                            // appended straight after end's with no newline.
                            mergeStory(end, station, false, false);
                            updateMasterMetrics(end, station);
                        }
                    }
                }
            }
        }

    }

    /**
     * merge fragments inside the same boxes
     */
    private final void boxMerge() {

        // Three passes use the borders from getRectangleBorders. First, each fragment takes its
        // nearest right neighbour on the same line that starts left of its right bound, while font
        // sizes match. Second, neighbours with a different font size are joined, along with
        // fragments lying between them. Last, stories whose bound ranges overlap horizontally and
        // whose centre is above the other's bottom bound are stacked with a paragraph break.
        int count;
        float gap;

        //get real stories left
        count = getsortedUnusedFragments(true, false).length;

        String line = "Boxed Merging algorithm being applied " + count + " items";

        if (debug_level) LogWriter.writeLog(line);

        StatusBar.updateStatus(line, 1);

        //Page text so apply rules
        int best_pos;
        float best_match;

        for (int end = 0; end < count; end++) {
            best_match = -1;
            best_pos = -1;

            if (isUsed[end]==false) {
                // The loop keeps taking the nearest right neighbour until none is left or its font
                // size differs; it ends only if each merge leaves best_pos failing the isUsed test
                // on the next search.
                while (true) {

                    for (int station = end + 1; station < count; station++) {

                        if ((isUsed[station]==false) && (f_x1[station] < bound_x2[end])) {
                            gap = f_x1[station] - f_x2[end];

                            // Example: a gap of -1.5 counts as touching and becomes 0, while -3
                            // stays negative and so beats any positive gap in the smallest-gap
                            // comparison.
                            if ((gap < 0f) & (gap > -2f)) {
                                //allow for shading
                                gap = 0f;
                            }

                            // Example: a current fragment spanning y 500 down to 488 accepts a
                            // station spanning 497 down to 485, whose midY of 491 lies inside, as
                            // the same line.
                            float midY = (f_y1[station] + f_y2[station]) / 2;

                            if ((f_x1[station] > f_x1[end])
                                    && (midY < f_y1[end]) && (midY > f_y2[end]) //check vertical pos on mid point
                                    && ((best_match < 0) | (gap < best_match))) {

                                best_match = gap;
                                best_pos = station;
                            }
                        }
                    }

                    //only join fragments of same font size
                    if (best_pos == -1 || f_start_font_size[best_pos] != f_start_font_size[end])
                        break;

                    // The separator comes from isGapASpace, given the raw gap between the two
                    // fragments and the space threshold for end's fonts.
                    float spaceThreshold = current_thresholds.getThreshold(font_data[end]);

                    merge_fragment(end, best_pos, isGapASpace(end, best_pos, (f_x1[best_pos] - f_x2[end]), spaceThreshold), "", true, true, true);

                    // From the second search on, best_match starts at 1,000,000 instead of -1, so
                    // a candidate must have a gap below that value to be chosen.
                    best_match = 10e5f;
                    best_pos = -1;
                }
            }

        }

        //merge fragments with different font sizes in same plane
        count = getsortedUnusedFragments(false, false).length;

        // Here every negative gap counts as 0, and the search stops when the nearest neighbour has
        // the same font size, since the first pass handles those pairs.
        for (int end = 0; end < count; end++) {
            best_match = -1f;
            best_pos = -1;

            if (isUsed[end]==false) {
                while (true) {

                    for (int station = end + 1; station < count; station++) {

                        if ((isUsed[station]==false) && (f_x1[station] < bound_x2[end])) {
                            gap = f_x1[station] - f_x2[end];

                            if (gap < 0f) {
                                //allow for shading
                                gap = 0f;
                            }

                            float midY = (f_y1[station] + f_y2[station]) / 2;

                            if ((f_x1[station] > f_x1[end])
                                    && ((midY < f_y1[end]) & (midY > f_y2[end])) //check vertical pos on mid point
                                    && ((best_match < 0) | (gap < best_match))) {

                                best_match = gap;
                                best_pos = station;
                            }
                        }
                    }

                    if (best_pos == -1 || f_start_font_size[best_pos] == f_start_font_size[end])
                        break;

                    // When the current fragment's font is larger, fragments between its right edge
                    // and the neighbour's right edge that overlap it vertically go into the
                    // neighbour; otherwise fragments between the two left edges go into the
                    // current fragment. The neighbour is then joined to the current fragment with
                    // a single space.
                    if (f_start_font_size[end] > f_start_font_size[best_pos]) {
                        for (int station = best_pos + 1; station < count; station++) {
                            if ((isUsed[station]==false) && (f_x1[station] < f_x2[best_pos]) && (f_x1[station] >= f_x2[end])
                                    && (((f_y1[station] <= f_y1[end]) && (f_y1[station] >= f_y2[end])) | ((f_y2[station] <= f_y1[end]) && (f_y2[station] >= f_y2[end]))))
                                merge_fragment(best_pos, station, " ", "", true, true, true);
                        }
                    } else {
                        for (int station = end + 1; station < count; station++) {
                            if ((isUsed[station]==false) && (f_x2[station] < f_x1[best_pos]) && (f_x2[station] >= f_x1[end])
                                    && (((f_y1[station] <= f_y1[end]) && (f_y1[station] >= f_y2[end])) | ((f_y2[station] <= f_y1[end]) && (f_y2[station] >= f_y2[end]))))
                                merge_fragment(end, station, " ", "", true, true, true);
                        }
                    }

                    merge_fragment(end, best_pos, " ", "", true, true, true);

                    best_match = 10e5f;
                    best_pos = -1;
                }
            }

        }

        //final merge
        int[] orderOfContents = getsortedUnusedFragments(false, true);

        count = orderOfContents.length;

        // The final pass separates stacked stories with an empty paragraph and a newline.
        String space = " <P></P>\n";

        // Walks the sorted list from its end; each unused story takes in every earlier unused
        // entry whose bound range overlaps its own horizontally and whose vertical centre lies
        // above its bottom bound.
        for (int i = count - 1; i > -1; i--) {
            int end = orderOfContents[i];

            if (isUsed[end]==false) {
                for (int j = i - 1; j > -1; j--) {
                    int station = orderOfContents[j];

                    if ((isUsed[station]==false) & (bound_x1[station] < bound_x2[end]) & (bound_x1[end] < bound_x2[station]) & (bound_y2[end] < mid_y[station]))
                        merge_fragment(end, station, space, "", false, false, true);

                }
            }

        }

    }

    /**
     * box algorithm which only joins fragments with identical borders
     */
    private final void ROMEIKEMerge() {

        // Runs the same three passes as boxMerge, but a fragment only pairs with one whose four
        // bounds from getRectangleBorders are identical to its own, and list positions in the
        // sorted order, not raw indices, drive the loops.
        int count;
        int[] orderOfContents;
        float gap;

        //get real stories left
        orderOfContents = getsortedUnusedFragments(true, false);

        count = orderOfContents.length;

        String line = "ROMEIKE Merging algorithm being applied " + count + " items";

        if (debug_level) LogWriter.writeLog(line);

        StatusBar.updateStatus(line, 1);

        //Page text so apply rules
        int best_pos;
        float best_match;

        for (int i = 0; i < count; i++) {
            best_match = -1f;
            best_pos = -1;

            int end = orderOfContents[i];

            if (isUsed[end]==false) {
                while (true) {

                    for (int j = i + 1; j < count; j++) {
                        int station = orderOfContents[j];

                        // Example: a fragment bounded by 90, 250, 700 and 400 pairs only with
                        // others bounded by exactly 90, 250, 700 and 400, so a one-unit difference
                        // in any bound keeps two fragments apart.
                        if ((isUsed[station] == false)
                                && (bound_x1[station] == bound_x1[end])
                                && (bound_x2[station] == bound_x2[end])
                                && (bound_y1[station] == bound_y1[end])
                                && (bound_y2[station] == bound_y2[end])) {
                            gap = f_x1[station] - f_x2[end];

                            if ((gap < 0f) & (gap > -2f)) {
                                gap = 0f;
                            }

                            float midY = (f_y1[station] + f_y2[station]) / 2;

                            if ((f_x1[station] > f_x1[end])
                                    && (midY < f_y1[end]) && (midY > f_y2[end])
                                    && ((best_match < 0) | (gap < best_match))) {

                                best_match = gap;
                                best_pos = station;
                            }
                        }
                    }

                    //only join fragments of same font size
                    if (best_pos == -1 || f_start_font_size[best_pos] != f_start_font_size[end])
                        break;

                    float spaceThreshold = current_thresholds.getThreshold(font_data[end]);

                    merge_fragment(end, best_pos, isGapASpace(end, best_pos, (f_x1[best_pos] - f_x2[end]), spaceThreshold), "", true, true, true);

                    best_match = 10e5f;
                    best_pos = -1;
                }
            }

        }

        //merge fragments with different font sizes in same plane
        orderOfContents = getsortedUnusedFragments(false, false);

        count = orderOfContents.length;

        for (int i = 0; i < count; i++) {
            best_pos = -1;

            int end = orderOfContents[i];
            best_match = -1;

            if (isUsed[end]==false) {
                while (true) {

                    for (int j = i + 1; j < count; j++) {
                        int station = orderOfContents[j];

                        if ((isUsed[station] == false)
                                && (bound_x1[station] == bound_x1[end])
                                && (bound_x2[station] == bound_x2[end])
                                && (bound_y1[station] == bound_y1[end])
                                && (bound_y2[station] == bound_y2[end])) {
                            gap = f_x1[station] - f_x2[end];

                            if (gap < 0f) {
                                //allow for shading
                                gap = 0f;
                            }

                            float midY = (f_y1[station] + f_y2[station]) / 2;

                            if ((f_x1[station] > f_x1[end])
                                && ((midY < f_y1[end]) & (midY > f_y2[end]))
                                && ((best_match < 0f) | (gap < best_match))) {

                                best_match = gap;
                                best_pos = station;
                            }
                        }
                    }

                    if (best_pos == -1 || f_start_font_size[best_pos] == f_start_font_size[end])
                        break;

                    if (f_start_font_size[end] > f_start_font_size[best_pos]) {
                        for (int station = best_pos + 1; station < count; station++) {
                            if ((isUsed[station]==false) && (f_x1[station] < f_x2[best_pos]) && (f_x1[station] >= f_x2[end])
                                    && (((f_y1[station] <= f_y1[end]) && (f_y1[station] >= f_y2[end])) | ((f_y2[station] <= f_y1[end]) && (f_y2[station] >= f_y2[end]))))
                                merge_fragment(best_pos, station, " ", "", true, true, true);
                        }
                    } else {
                        for (int station = end + 1; station < count; station++) {
                            if ((isUsed[station]==false) && (f_x2[station] < f_x1[best_pos]) && (f_x2[station] >= f_x1[end])
                                    && (((f_y1[station] <= f_y1[end]) && (f_y1[station] >= f_y2[end])) | ((f_y2[station] <= f_y1[end]) && (f_y2[station] >= f_y2[end]))))
                                merge_fragment(end, station, " ", "", true, true, false);
                        }
                    }

                    merge_fragment(end, best_pos, " ", "", true, true, false);

                    best_match = 10e5f;
                    best_pos = -1;
                }
            }

        }

        //final merge
        orderOfContents = getsortedUnusedFragments(false, true);

        count = orderOfContents.length;

        String space = "<P></P>\n ";

        for (int i = count - 1; i > -1; i--) {
            int end = orderOfContents[i];

            if (isUsed[end]==false) {
                for (int j = i - 1; j > -1; j--) {
                    int station = orderOfContents[j];

                    if ((isUsed[station]==false) & (bound_x1[station] < bound_x2[end]) & (bound_x1[end] < bound_x2[station]) & (bound_y2[end] < mid_y[station]))
                        merge_fragment(end, station, space, "", false, false, false);

                }
            }

        }

    }

    /**
     * standard Newspage/column/1.5Text and 2Text algorithm
     */
    private final void standard_pages(int pageMinX, int pageMaxX) {

        // Level 20 adds paragraph breaks at sentence starts and level 21 wraps each added line in
        // its own paragraph, with current_level recording which. Fragments on the same line are
        // joined left to right first, whatever their font size; then the lines from
        // getsortedUnusedFragments(false, true) are folded one by one into that list's last entry,
        // numbered, aligned against the page middle and separated by their vertical gap.
        boolean treatAddedLinesAsParagraphs = false;

        if (algorithm_merging_level == 20) {
            treatAddedLinesAsParagraphs = true;
            current_level = 20;
        } else if (algorithm_merging_level == 21) {
            current_level = 21;
        }

        int[] orderOfContents = getsortedUnusedFragments(true, false);

        // Example: pageMinX 0 and pageMaxX 600 give a middle of 300 and pageQuarterWidth 150;
        // being half of the middle value, pageQuarterWidth equals a quarter of the page width only
        // when pageMinX is 0.
        int pageVmid = (pageMinX + pageMaxX) / 2;

        int pageQuarterWidth = pageVmid / 2;

        /*
        * get real number of items left so can process
        */
        int count = orderOfContents.length;

        String line = "Standard Merging algorithm being applied " + count + " items";

        if (debug_level) LogWriter.writeLog(line);

        StatusBar.updateStatus(line, 1);

        int best_pos;
        float best_match, gap;

        // With one fragment or none, nothing is merged and only a log line is written.
        if (count > 1) {

            //join fragments side by side on same line
            for (int end = 0; end < count; end++) {
                best_match = -1;
                best_pos = -1;

                if (isUsed[end]==false) {
                    while (true) {

                        for (int station = end + 1; station < count; station++) {

                            //ensure not marked complete
                            if (isUsed[station]==false) {

                                gap = f_x1[station] - f_x2[end];

                                // A gap between -2 and 0 counts as touching.
                                if (gap > -2f & gap < 0f)
                                    gap = 0f;

                                if (f_x1[station] > f_x1[end]) {

                                    float midY = (f_y1[station] + f_y2[station]) / 2;

                                    //check vertical pos on mid point
                                    if (((midY < f_y1[end]) & (midY > f_y2[end])) && ((best_match < 0f) | (gap < best_match))) {
                                        best_match = gap;
                                        best_pos = station;
                                    }
                                }
                            }
                        }

                        // Unlike boxMerge, a font size change does not stop this pass; only the
                        // lack of a neighbour does.
                        if (best_pos == -1)
                            break;

                        float spaceThreshold = current_thresholds.getThreshold(font_data[end]);

                        merge_fragment(end, best_pos, isGapASpace(end, best_pos, (f_x1[best_pos] - f_x2[end]), spaceThreshold), "", true, true, true);

                        best_match = 10e5f;
                        best_pos = -1;
                    }
                }
            }

            //stack lines from top of page downwards
            orderOfContents = getsortedUnusedFragments(false, true);

            int lineCount = orderOfContents.length;

            // The last list entry becomes the story every other line is folded into, and the first
            // entry is tagged as the bottom line.
            int topStation = orderOfContents[lineCount - 1];

            int level = 2;

            //tag top and bottom lines
            if (contents[topStation].length() > 5) {
                // Markers go just inside the outer tags, after the first '>' and before the last
                // "</". Example: "<F>Headline</F>" becomes
                // "<F><~L1><TOP>Headline</TOP><~/L1></F>"; tagging happens only when the content
                // is longer than 5 characters.
                int tagEnd = contents[topStation].indexOf(">");
                int closeTag = contents[topStation].lastIndexOf("</");
                contents[topStation] = contents[topStation].substring(0, tagEnd + 1) + "<~L1><TOP>" + contents[topStation].substring(tagEnd + 1, closeTag) + "</TOP><~/L1>" + contents[topStation].substring(closeTag);

                int bottomStation = orderOfContents[0];
                tagEnd = contents[bottomStation].indexOf(">");
                closeTag = contents[bottomStation].lastIndexOf("</");
                contents[bottomStation] = contents[bottomStation].substring(0, tagEnd + 1) + "<BOTTOM>" + contents[bottomStation].substring(tagEnd + 1, closeTag) + "</BOTTOM>" + contents[bottomStation].substring(closeTag);
            }

            for (int i = lineCount - 2; i > -1; i--) {

                int station = orderOfContents[i];

                // text is this line's plain text and text2 the accumulated story's plain text,
                // used below to see whether the story so far ends a sentence.
                String space = "";

                String text = StripTags.strip(contents[station], false).trim();
                String text2 = StripTags.strip(contents[topStation], false).trim();

                // Lines with at most one visible character are neither numbered nor aligned, but
                // they are still merged.
                if (text.length() > 1) {

                    //number each line
                    int tagEnd = contents[station].indexOf(">");
                    int closeTag = contents[station].lastIndexOf("</");
                    contents[station] = contents[station].substring(0, tagEnd + 1) + "<~L" + level + ">" + contents[station].substring(tagEnd + 1, closeTag) + "<~/L" + level + ">" + contents[station].substring(closeTag);
                    // Numbering starts at 2 because the top line took L1, and each numbered line
                    // takes the next number in processing order.
                    level++;

                    //check alignment against middle of page
                    float leftGap = pageVmid - f_x1[station];
                    float rightGap = f_x2[station] - pageVmid;

                    // Alignment is judged only for lines crossing the middle that start between
                    // pageQuarterWidth and the middle plus pageQuarterWidth. Example with middle
                    // 300 and quarter 150: a line from 200 to 405 gives gaps 100 and 105, ratio
                    // 0.952, above 0.95, so it is centred; a line from 160 to 305 gives gaps 140
                    // and 5, so it is right-aligned.
                    if ((leftGap > 0) & (rightGap > 0) & (f_x1[station] > pageQuarterWidth) & (f_x1[station] < pageVmid + pageQuarterWidth)) {

                        float ratio = leftGap / rightGap;
                        if (ratio > 1)
                            ratio = 1 / ratio;

                        if (ratio > 0.95)
                            contents[station] = "<CENTER>" + contents[station] + "</CENTER>\n";
                        else if ((rightGap < 10) & (leftGap > 30))
                            contents[station] = "<RIGHT>" + contents[station] + "</RIGHT>\n";
                    }
                }

                // vGap runs from the accumulated story's bottom edge to this line's top edge.
                float vGap = f_y2[topStation] - f_y1[station];
                float lineHeight = f_y1[station] - f_y2[station];

                // Example: vGap 30 with a line height of 12 adds two breaks as it drops to 18 and
                // then 6; a gap not above one line height falls through to the font and level
                // tests.
                if (vGap > lineHeight) {
                    //one paragraph break per line of gap
                    for (; vGap > lineHeight; vGap -= lineHeight)
                        space = space + "<P></P>\n";
                } else if (f_start_font_size[topStation] != f_start_font_size[station]) {
                    space = "<P></P>\n";
                } else if (treatAddedLinesAsParagraphs) {
                    // A break is added only when the story so far ends with a full stop, alone or
                    // before a closing quote, and this line starts with an uppercase letter.
                    if ((text2.endsWith(".") | text2.endsWith(".\"")) & text.length() > 0 && Character.isUpperCase(text.charAt(0)))
                        space = "<P></P>\n";
                } else {
                    // Otherwise the line is wrapped in its own paragraph instead of getting a
                    // separator.
                    contents[station] = "<P>" + contents[station] + "</P>\n";
                }

                // Each line is folded into topStation with the chosen separator, so topStation
                // gathers every listed line.
                merge_fragment(topStation, station, space, "", false, false, true);
            }

        } else
            LogWriter.writeLog("Less than 1 text item on page");

    }

    /*
     * merge adjacent master objects (straps/standfirsts)
     */
    private final void mergeAdjacentMasterObjects(int[] stories) {

        // Joins pairs of unused masters without text when the earlier-listed one may be a strap.
        // The two must line up horizontally, the earlier one's top must be above the later one's
        // top, and the gap from the earlier one's bottom to the later one's top must be under one
        // and a half times the smaller line height.
        int count = stories.length;

        if (debug_level)
            LogWriter.writeLog("===Looking for isolated straps/standfirsts");

        for (int i = count - 1; i > -1; i--) {

            int master = stories[i];

            //test for suitable master object and other fragments nearby
            if (isUsed[master]==false) {

                for (int j = count - 1; j > i; j--) {

                    int candidate = stories[j];

                    if (isUsed[candidate]==false) {

                        // Example: line heights 10 and 12 give a limit of 15; an earlier bottom at
                        // 300 and a later top at 290 give 10, so they merge, while a later top at
                        // 280 gives 20 and does not.
                        float smallestHeight = heights[master];
                        if (smallestHeight > heights[candidate])
                            smallestHeight = heights[candidate];

                        if (((isMaster[master]) & (isUsed[candidate]==false)& (canBeStrap[master])& (hasText[master]==false)& (hasText[candidate]==false)& (isMaster[candidate]))) {

                            // Horizontal alignment means left edges within 5 units, right edges
                            // within 5 units, or either span holding the other. Example: spans 100
                            // to 300 and 104 to 250 align on their left edges.
                            boolean overlap = Math.abs(f_x1[master] - f_x1[candidate]) < 5;
                            overlap |= (Math.abs(f_x2[master] - f_x2[candidate]) < 5);
                            boolean inWidth;

                            inWidth = f_x1[candidate] >= f_x1[master] && f_x2[candidate] <= f_x2[master];
                            overlap = overlap | inWidth;

                            boolean inbetweenWidth = f_x1[master] >= f_x1[candidate] && f_x2[master] <= f_x2[candidate];

                            overlap = overlap | inbetweenWidth;

                            //found matching candidate which must be in column and reasonable size gap
                            if ((overlap) && (f_y2[master] - f_y1[candidate] < (smallestHeight * 1.5)) && (f_y1[master]>f_y1[candidate])) {

                                if (debug_level)
                                    LogWriter.writeLog("Merging Master objects=" + names[master] + " " + names[candidate]);

                                // The earlier-listed master keeps its index and absorbs the later
                                // one.
                                mergeStories(master, candidate);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * merge story fragments together
     */
    private final void mergeStory(int station1, int station2, boolean order, boolean remove_eol) {

        //counts
        line_count[station1] = line_count[station1] + line_count[station2];

        //break between master and non-master content
        String space = "";

        // Adds station2's content, shape, plot and raw data to station1's: order false puts
        // station2 after station1, true puts it first, and remove_eol adds a newline between the
        // two texts. A <BR></BR> separator is added only when exactly one of the two is a master;
        // the box and flags are left to the caller.
        if ((isMaster[station1] & isMaster[station2] == false) || (isMaster[station2] & isMaster[station1] == false))
            space = "<BR></BR>";

        if (order == false) {

            if (remove_eol)
                contents[station1] = contents[station1] + space + "\n" + contents[station2];
            else
                contents[station1] = contents[station1] + space + contents[station2];

            shapes[station1] = shapes[station1] + "\n" + shapes[station2];

            plotting[station1] = plotting[station1] + "\n" + plotting[station2];

            raw_data[station1] = raw_data[station1] + "\n" + raw_data[station2];

            // Font lists are joined with no separator, in the same order as the text.
            font_data[station1] = font_data[station1] + font_data[station2];

        } else {

            if (remove_eol)
                contents[station1] = contents[station2] + space + "\n" + contents[station1];
            else
                contents[station1] = contents[station2] + space + contents[station1];

            shapes[station1] = shapes[station2] + "\n" + shapes[station1];

            plotting[station1] = plotting[station2] + "\n" + plotting[station1];

            raw_data[station1] = raw_data[station2] + "\n" + raw_data[station1];

            font_data[station1] = font_data[station2] + font_data[station1];

        }

        // station2 is marked used and its content emptied, so writeStoriesToData, which skips
        // empty content, never writes it.
        isUsed[station2] = true; //tag as used to exclude from processing

        contents[station2] = "";
    }

    /**
     * Replaces every per-fragment array with a fresh one of the given size, releasing the old
     * data; createStoriesFromData keeps local references to the old arrays before calling this.
     * f_is_master and the bound arrays are not replaced here.
     */
    private final void flushFragments(int value) {

        names = new String[value];
        contents = new String[value];
        shapes = new String[value];
        plotting = new String[value];
        raw_data = new String[value];
        font_data = new String[value];

        f_x1 = new float[value];
        mid_x = new float[value];
        f_x2 = new float[value];
        f_y1 = new float[value];
        mid_y = new float[value];
        f_y2 = new float[value];
        heights = new float[value];

        isMaster = new boolean[value];
        isSingleLine = new boolean[value];
        hasText = new boolean[value];
        isUsed = new boolean[value];
        isRectangleOrphan = new boolean[value];
        hasContent = new boolean[value];
        canBeStrap = new boolean[value];

        line_count = new int[value];
        col_width = new float[value];
        scaled_space = new float[value];

    }

    /**
     * Runs the whole grouping for one page, with algorithm_merging_level choosing the path. Levels
     * 25 and 26 first split data on vertical lines and skip fragment joining; 20 and 21 run
     * standard_pages; 24 runs mergeTextFragments with 8; any other level passes itself to
     * mergeTextFragments. After optional furniture removal, 26 runs ROMEIKEMerge on basic borders,
     * 25 runs boxMerge after dropping unbounded fragments, and every other level builds sorted
     * stories and applies the named algorithm. The arrays are released at the end.
     */
    public final void applyGrouping(PdfToolTips debug_text_rules, List pagetables, int current_page_number, boolean noDictionary, String algorithmToApply, int generic_minumum_size, int pageMinX, int pageMaxX) throws CloneNotSupportedException {

        this.generic_minumum_size = generic_minumum_size;

        removeHiddenTextandShapes();

        page_data.workoutPageFurniture();

        //split strings
        if ((algorithm_merging_level == 25) | (algorithm_merging_level == 26))
            this.breakDataOnVerticalLines(current_page_number);

        copyDataToFragmentArrays();

        cleanupFragments();

        StatusBar.updateStatus("Composing text objects", 1);

        if ((algorithm_merging_level == 20) | (algorithm_merging_level == 21)) {
            try {

                // Master and text flags are set before standard_pages runs; an exception is logged
                // and the remaining steps still run.
                setMasterAndTextFlags();

                standard_pages(pageMinX, pageMaxX);

                StatusBar.updateStatus("Page merging algoritm completed", 0);

            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in merging algorithm");
                new sleep(5);
            }
        } else if (algorithm_merging_level == 24) {//merge fragments
            mergeTextFragments(8);

        } else if ((algorithm_merging_level != 25) & (algorithm_merging_level != 26))
            mergeTextFragments(algorithm_merging_level);

        if (noDictionary)  //eliminate fragments
            eliminateFurniture(pagetables);

        if (debug_level) {
            LogWriter.writeLog("====================================");
            LogWriter.writeLog("===Calculating key objects ");
        }

        int[] stories = new int[0];

        if (algorithm_merging_level == 26) {
            try {

                // Basic mode lets every outline shape supply left and right bounds, whereas level
                // 25 uses only shapes across the fragment's vertical centre.
                this.getRectangleBorders(true);

                ROMEIKEMerge();

                // sort false keeps fragments in their current order.
                this.createStoriesFromData(current_page_number, debug_text_rules, false);

                writeStoriesToData();

            } catch (Exception e) {
                // A failure on either region path prints the exception and ends the JVM with
                // status 1.
                System.out.println(e);
                System.exit(1);
            }
        } else if (algorithm_merging_level != 25) {

            this.createStoriesFromData(current_page_number, debug_text_rules, true);//sort items into stories

            // stories holds fragment indices in ascending order, after createStoriesFromData
            // placed the fragments in the rank order from sortedOrder.
            stories = getStoriesAvailable();

            // A name of one character or less runs no pass, and an unrecognised name leaves the
            // stories as they are; an exception from a pass is logged and the stories are still
            // written.
            if (algorithmToApply.length() > 1) {

                try {

                    if (algorithmToApply.equals("single_newspage"))
                        single_newspage(stories);

                    else if (algorithmToApply.equals("single_tabloid_page"))
                        single_tabloid_newspage(stories);

                    else if (algorithmToApply.equals("Multi-column text"))
                        multicolumn();

                } catch (Exception e) {
                    LogWriter.writeLog("Algorithm " + algorithmToApply + " failed in execution with exception " + e);
                }

            } else
                LogWriter.writeLog("No algorithm used");

            writeStoriesToData();
            for (int i = stories.length - 1; i > -1; i--)
                if (isUsed[i])
                    contents[i] = null; //eliminate fragments

        } else {//region matching

            try {

                this.getRectangleBorders(false);

                removeUnboundedText();

                boxMerge();

                this.createStoriesFromData(current_page_number, debug_text_rules, false);

                //write over stored values
                writeStoriesToData();

            } catch (Exception e) {
                System.out.println(e);
                System.exit(1);
            }
        }

        // Passing 0 releases every per-fragment array once the stories are written.
        this.flushFragments(0);//dereference fragments
    }

    private final void createStoriesFromData(int currentPageNumber, PdfToolTips debug_text_rules, boolean sort) throws CloneNotSupportedException {

        // Rebuilds the per-fragment arrays from the current fragments: sizes them to the fragment
        // count plus a spare slot, copies each fragment in rank order when sort is set, derives
        // box, width, centre and shape string, and sets isMaster from f_is_master and hasText from
        // the text font rules.
        this.garbageCollectFragments();

        //record initial size of page

        initial_item_count = contents.length;

        int[] rank = sortedOrder();

        // The locals keep the old arrays reachable, because flushFragments below replaces the
        // fields with empty ones; reads then come from the locals and writes go to the this
        // fields.
        String[] contents = this.contents;
        float[] f_x1 = this.f_x1;
        float[] f_x2 = this.f_x2;
        float[] f_y1 = this.f_y1;
        float[] f_y2 = this.f_y2;
        String[] raw_data = this.raw_data;
        int[] line_count = this.line_count;
        int[] f_is_master = this.f_is_master;
        float[] heights = this.heights;
        String[] plotting = this.plotting;
        float[] scaled_space = this.scaled_space;
        flushFragments(initial_item_count + 1);


        /*
    * create working arrays
    */
        int source;
        int match_length = 10;
        int start_font_pos;
        String storyText, fntList, storyLetters;
        int textRule, masterRule;

        for (int jj = 0; jj < initial_item_count; jj++) {

            // With sort, slot jj is filled from the fragment ranked jj by sortedOrder; without it,
            // slot jj keeps fragment jj.
            source = (sort) ? rank[jj] : jj;

            //use corrects tags for pdf
            contents[source] = Fonts.cleanupTokens(contents[source]);

            if (PdfAlgorithm.IS_STORYPAD)
                contents[source] = new StringBuffer().append("<~START>").append(contents[source]).append("<~END>").toString();

            //calculate letter
            storyText = StripTags.strip(contents[source], true);

            // names holds the first 10 characters of the stripped text. Example: "Local weather
            // update" is named "Local weat".
            storyLetters = storyText;

            //shorten to use as name
            if (storyLetters.length() > match_length)
                storyLetters = storyLetters.substring(0, match_length);

            this.names[jj] = storyLetters;

            //simplify coding
            this.contents[jj] = contents[source];
            this.plotting[jj] = plotting[source];
            this.raw_data[jj] = raw_data[source];
            this.line_count[jj] = line_count[source];
            this.heights[jj] = heights[source];
            this.scaled_space[jj] = scaled_space[source];
            masterRule = f_is_master[source];

            this.font_data[jj] = new StringBuffer().append("[").append(Fonts.extractFontsList(this.contents[jj])).append("]").toString();

            this.f_x1[jj] = f_x1[source];
            this.f_x2[jj] = f_x2[source];

            this.f_y1[jj] = f_y1[source];
            this.f_y2[jj] = f_y2[source];

            // Width and centre are derived once here; mid_x and mid_y drive most rectangle and
            // containment tests in this file.
            col_width[jj] = this.f_x2[jj] - this.f_x1[jj];

            mid_x[jj] = (this.f_x1[jj] + this.f_x2[jj]) / 2;

            mid_y[jj] = (this.f_y1[jj] + this.f_y2[jj]) / 2;


            // The shape string always lists the smaller y before the larger. Example: page 3 with
            // x 100 to 250, y1 700 and y2 680 gives "3 100 680 250 700".
            if (this.f_y1[jj] < this.f_y2[jj])
                this.shapes[jj] = new StringBuffer(
                    String.valueOf(currentPageNumber) + ' ' +
                            String.valueOf((int) this.f_x1[jj]) + ' ' + String.valueOf((int) this.f_y2[jj]) + ' ' +
                            String.valueOf((int) this.f_x2[jj]) + ' ' + String.valueOf((int) this.f_y1[jj])).toString();
            else
                this.shapes[jj] = new StringBuffer(
                    String.valueOf(currentPageNumber) + ' ' +
                            String.valueOf((int) this.f_x1[jj]) + ' ' + String.valueOf((int) this.f_y1[jj]) + ' ' +
                            String.valueOf((int) this.f_x2[jj]) + ' ' + String.valueOf((int) this.f_y2[jj])).toString();


            //Reset flags
            isMaster[jj] = false;
            hasText[jj] = false;
            isUsed[jj] = false;
            hasContent[jj] = false;
            // canBeStrap starts true, and only a master rule whose strap flag is off clears it.
            canBeStrap[jj] = true;

            //get fonts used
            fntList = font_data[jj];

            textRule = -1;

            //Collect flags for master,text
            start_font_pos = fntList.indexOf("["); //test for standard format

            int end_font_pos = fntList.indexOf("]"); //test for standard format

            if (start_font_pos != -1 & end_font_pos != -1) {

                if (debug_level)
                    debug_text_rules.master_message(masterRule, storyLetters);

                // A non-negative master rule makes the fragment a master and is looked up for its
                // strap flag; masters skip the text rule tests below.
                if (masterRule > -1) { //isMaster test
                    isMaster[jj] = true;

                    if (!current_MT_data.getStrapFlag(masterRule))
                        canBeStrap[jj] = false;

                    debug_text_rules.addMasterToolTip(this.plotting[jj], this.shapes[jj], "Master object Rule " + masterRule);
                }

                // Takes the text between the '[' at position 0 and the first ']', which is the
                // whole font list when it holds no ']' of its own.
                fntList = fntList.substring(start_font_pos + 1, end_font_pos);

                StringTokenizer fontLines = new StringTokenizer(fntList, "\n");
                int fntCount;
                while (fontLines.hasMoreTokens()) {

                    // fntCount is the number of font lines after this one plus, for non-masters,
                    // the number of '>'-separated pieces in this line. Example: with three font
                    // lines and a first line of two pieces, the first line gets 2 + 2 = 4.
                    fntCount = fontLines.countTokens() - 1;

                    storyText = fontLines.nextToken().trim();

                    if (masterRule < 0) {//only use if not master

                        StringTokenizer txt_scan = new StringTokenizer(storyText, ">");

                        fntCount = fntCount + txt_scan.countTokens();

                        // Each piece gets back the '>' the tokenizer removed; the first piece
                        // matching a text rule ends the scan of this line.
                        while (txt_scan.hasMoreTokens()) {

                            //check for simple font and ignore if no matches
                            textRule = current_MT_data.isTextFont(values_deliminator, this.line_count[jj], generic_minumum_size, fntCount, false, txt_scan.nextToken() + ">", this.contents[jj]);

                            if (textRule != -1)
                                break;
                        }

                        if (debug_level)
                            debug_text_rules.text_message(textRule, storyLetters);

                        // hasText is never cleared in this loop, so one matching font line is
                        // enough to mark the fragment as text.
                        if (textRule > -1) {
                            hasText[jj] = true;

                            //add to masterList of text strings
                            debug_text_rules.addTextToolTip(this.plotting[jj], this.shapes[jj], "Text object Rule " + textRule);
                        }
                    }
                }
            }

        }


    }

    private final void writeStoriesToData(){

      // Turns each slot below initial_item_count with non-empty content into a "Value" element
      // carrying its text, flags, geometry and fonts as string attributes, then hands the list to
      // pdf_data.resetTextList. Used and emptied slots are left out, and an exception on one slot
      // is logged while the rest are still written.
      final int itemCount = initial_item_count ;

        //get story list
        ArrayList storyList = new ArrayList(itemCount);

        for( int i =0  ; i< itemCount; i++) {
            try {

                if (contents[i]!=null && contents[i].length()> 0) {
                    Element storyElement = new Element("Value");

                    storyElement.setAttribute("content",  "" +contents[i]);

                    storyElement.setAttribute("is_master", "" +isMaster[i]);

                    storyElement.setAttribute("plot_string", "" +plotting[i]);

                    storyElement.setAttribute("raw_data", "" +raw_data[i]);

                    storyElement.setAttribute("scaled_space_width", "" +scaled_space[i]);

                    storyElement.setAttribute("shape_data",  "" +shapes[i]);

                    storyElement.setAttribute("line_count", "" +line_count[i]);

                    storyElement.setAttribute("line_height", "" +heights[i]);

                    storyElement.setAttribute("x1", "" +f_x1[i]);

                    storyElement.setAttribute("x2",  "" +f_x2[i]);

                    storyElement.setAttribute("y1", "" +f_y1[i]);

                    storyElement.setAttribute("y2",  "" +f_y2[i]);

                    storyElement.setAttribute("fonts_used",  "" +font_data[i]);


                    storyList.add(storyElement);
                }


            }
            catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in writing data >" + contents[i] + "<");
            }
        }

        pdf_data.resetTextList(storyList);

    }

    /**
     * carry out the adapted Newspage algorithm
     */
    private final void single_tabloid_newspage(int[] stories) {
        // The story count is passed as the items bound that getStoriesInRectangle uses inside
        // recursivelyScanRectangles, limiting those scans to slots 0 to that count unless
        // completelyInText is set.
        current_level = 11;

        int align = stories.length;

        //merge objects inside rectangles

        recursivelyScanRectangles(align);

        //tidy up everything at end
        preScanPage(getStoriesAvailable());

        // The list is read again after the rectangle pass and the pre-scan, so single_newspage
        // sees only stories still available.
        stories = getStoriesAvailable();

        if (debug_level)
            LogWriter.writeLog("======Final page scan");

        //finish
        single_newspage(stories);
    }

    /**
     * check if two stories in same rectangle
     */
    private final boolean bothStoriesInSameRectangle(int station1, int station2, int items) {

        // Returns false as soon as one rectangle larger than 5 by 5 holds exactly one of the two
        // centres, and true when every such rectangle holds both or neither, including when there
        // are none. Example: centres at (150, 500) and (400, 500) against a rectangle from x 100
        // to 300 give false.
        boolean ruleOK = true;

        int rectangles = page_data.getRectangleCount();

        float left, top, right, bottom;

        for (int j = 0; j < rectangles; j++) { //now find done borders and merge

            left = page_data.r_x1.elementAt(j);
            right = page_data.r_x2.elementAt(j);
            top = page_data.r_y1.elementAt(j);
            bottom = page_data.r_y2.elementAt(j);

            //ignore small rectangles
            if ((right - left > 5) & (top - bottom > 5)) {


                boolean firstInside = (mid_x[station1] >= left & mid_x[station1] <= right
                        & mid_y[station1] <= top & (mid_y[station1] >= bottom));
                boolean secondInside = (mid_x[station2] >= left & mid_x[station2] <= right
                        & mid_y[station2] <= top & (mid_y[station2] >= bottom));

                if ((secondInside & !firstInside) | (!secondInside & firstInside)) {

                    ruleOK = false;

                    j = rectangles;
                }
            }
        }

        return ruleOK;
    }

    /*
     * merge lone items inside text items
     */
    private final void processDrownedItems(int[] stories) {

        int items = stories.length;
        if (debug_level)
            LogWriter.writeLog("===Looking for objects inside text objects");

        for (int i = items - 1; i > -1; i--) {

            int item = stories[i];

            //test lone lines
            if ((isUsed[item] == false) & (isMaster[item] == false) & (hasText[item]==false)) {
                //got a item


                for (int j = items - 1; j > -1; j--) {

                    int candidate = stories[j];

                    if ((j != i) && (isUsed[candidate]==false) & (hasText[candidate])) { // only tries to merge smaller objects into unused text objects

                        // Needs the item's centre strictly inside the text story and either its
                        // top edge below the story's top with its left edge right of the story's
                        // left, or its bottom above the story's bottom with its right edge left of
                        // the story's right. Example: a story spanning x 100 to 400 and y 300 to
                        // 700 takes an item spanning x 150 to 450 and y 600 to 650.
                        if (((mid_y[item] < f_y1[candidate]) && (mid_y[item] > f_y2[candidate]) && (mid_x[item] > f_x1[candidate]) && (mid_x[item] < f_x2[candidate]))
                            && ((f_y1[item] < f_y1[candidate]) & (f_x1[item] > f_x1[candidate]) | (f_y2[item] > f_y2[candidate]) & (f_x2[item] < f_x2[candidate]))) {
                            //got a candidate which the object starts in


                            if(debug_level)
                            LogWriter.writeLog("Object=" + names[item] + " merged into " + names[candidate]);

                            mergeStories(candidate,item);

                            // mergeStories has already marked the item used; j = -1 ends the
                            // search at the first text story that takes it.
                            isUsed[item] = true;

                            j = -1;

                        }

                    }
                }

            }
        }
    }
}
