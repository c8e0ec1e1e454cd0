/*
 * Runs staged merging passes that join text fragments on a page into lines, drop caps, blocks,
 * paragraphs, titles and columns. The state is kept in parallel per-fragment arrays inherited from
 * the parent grouping class (bounds, centres, font sizes, master flags, contents, isUsed).
 * mergeTextFragments runs the passes in a fixed order, each gated by a cumulative level threshold.
 * Each pass takes a snapshot of unused fragment indices and tests pairs of them against geometry,
 * font and separator rules. Pairs that pass go to merge_fragment with a separator and a tag; in
 * debug mode, rejected pairs get a tag prefixed to their contents.
 */
package com.fenrevia.grouping;

import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.repositories.Vector_Int;

/**
 * subsidiary class to provide grouping algorithms
 */
public class PdfFragmentGrouping extends PdfGrouping {

    /**
     * cleanup by removing unIcode chars and merging fragments
     */
    protected final void cleanupFragments() {

        // Below level 1 only encoding is removed. From level 1 up, current_level is set to 1 and
        // the shadow and drowned-object pass also runs, always after encoding removal.
        if (algorithm_merging_level < 1) {
            removeEncoding();
        } else {

            /**
             * clean up by removing unIcode chars and re-concatenating fragments
             */
            current_level = 1;

            // Both branches strip encoding first. The shadow pass that follows compares only
            // bounds and centres, not text.
            removeEncoding();

            cleanupShadowsAndDrownedObjects();
        }

    }

    /**
     * merge fragments on page
     */
    protected final void mergeTextFragments(final int algorithm_merging_level) {

        // Every status update in this method passes 0 as its second argument, so these calls only
        // change the status text.
        StatusBar.updateStatus("Merging text Fragments", 0);

        // debug_level is tested as a boolean and only controls logging here.
        if (debug_level) {
            LogWriter.writeLog("============================================");
        }

        //set up flags
        flagCaptions();

        // The raw count is read before any merging and is used only in the debug log below.
        final int count = getFragmentCount();

        /**
         * debug information
         */
        if (debug_level) {
            LogWriter.writeLog("============================================");
            LogWriter.writeLog("Merging items");
            LogWriter.writeLog("============================================");
            LogWriter.writeLog("Raw Items = " + count);
        }

        /**
         * lines
         */
        if (algorithm_merging_level >= 3) {

            // The stages are cumulative, so a level of 6 runs the line, drop cap and block stages
            // before the paragraph stage. Each stage sets current_level first, so code called
            // during that stage sees the stage number.
            StatusBar.updateStatus("Merging LINES", 0);
            // A level of 1 or 2 runs none of the numbered stages; only flagCaptions and
            // setMasterAndTextFlags run.
            current_level = 3;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("Cleanup and join lines which run together");
            }

            mergePartLines();
        }

        /**
         * Drop Caps
         */
        if (algorithm_merging_level >= 4) {

            // The drop cap stage needs level 4 or more and runs after part lines have been joined.
            StatusBar.updateStatus("Merging Drop Caps", 0);
            current_level = 4;

            // These two log lines are written whatever debug_level is, unlike the other stages.
            LogWriter.writeLog("============================================");
            LogWriter.writeLog("Handle any drop caps");

            mergeDropCaps();

        }

        /**
         * blocks
         */
        if (algorithm_merging_level >= 5) {

            // The block stage (T* joins) runs before setMasterAndTextFlags, so its merges are
            // already in place when the flags are recomputed.
            StatusBar.updateStatus("Merging BLOCKS", 0);
            current_level = 5;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("Cleanup and join blocks which run together");
            }

            // Only the pairs that mergeTStars selects are joined here; see that method for the
            // move_command test.
            mergeTStars();

        }

        //update next couple of steps and other grouping with correct settings
        setMasterAndTextFlags();

        /**
         * paragraphs
         */
        if (algorithm_merging_level >= 6) {

            // Paragraph merging runs first, and vertical columns second on the fragments that
            // remain, because mergeVerticalColumns takes its own fresh snapshot.
            StatusBar.updateStatus("Merging PARAGRAPHS", 0);
            current_level = 6;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("merge Vertical blocks");
            }

            mergeParagraphs();

            mergeVerticalColumns();

        }

        /**
         * titles
         */
        if (algorithm_merging_level >= 7) {

            // Titles are handled after paragraphs. At this point split title lines are still
            // separate fragments of very different font size.
            StatusBar.updateStatus("Merging TITLES", 0);

            /**
             * check for split titles
             */
            current_level = 7;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("Split titles");
            }

            // mergeSplitLines can stop its scan early when it finds a vertical separator; see that
            // method.
            mergeSplitLines();
        }

        /**
         * join items on the same line across the page
         */
        if (algorithm_merging_level >= 8) {

            // The status text for this stage says verticals, but the call joins items on the same
            // line across the page.
            StatusBar.updateStatus("Merging VERTICALS", 0);

            current_level = 8;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("merge objects across page");
            }

            // This stage needs level 8 or more.
            mergeAdjoiningItems();

        }

        if (algorithm_merging_level >= 9) {

            // Column merging runs after adjoining items, so columns are built from fragments that
            // have already been joined across the page.
            StatusBar.updateStatus("Merging COLUMNS", 0);

            current_level = 9;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("merge objects");
            }

            // Each adjacent pair in the unused snapshot is offered to mergeColumnsTogether.
            mergeAdjoiningColumns();
        }

        /**
         * update fragment sizes
         */
        if (algorithm_merging_level >= 10) {

            // Level 10 or more only refreshes fragment sizes and merges nothing here.
            StatusBar.updateStatus("Merging OBJECTS", 0);

            current_level = 10;

            if (debug_level) {
                LogWriter.writeLog("============================================");
                LogWriter.writeLog("Update information on objects");
            }

            // This stage runs last, so it sees the result of every earlier merge.
            updateFragmentSize();

        }

        if (debug_level) {
            LogWriter.writeLog("============================================");
        }

        // This status update runs for every level, including levels at which no stage ran.
        StatusBar.updateStatus("Merging fragments completed", 0);

    }

    /**
     * cleanup T* joins
     */
    private final void mergeTStars() {

        // The tag passed to merge_fragment for every join made in this pass.
        final String name = "{T*}";

        // The snapshot is taken once. Because merges happen during the loop, isUsed is checked
        // again for each pair.
        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        // Set again for each pair that qualifies, and handed to merge_fragment as the text placed
        // between the two parts.
        String lineDownSeparator;

        /**
         * debug info
         */
        if (debug_level) {
            // The count logged is the snapshot size before this pass merges anything.
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Handling T* joins");
        }

        // Walks the snapshot from its last pair back to its first, pairing each entry with the one
        // just before it. With fewer than two entries the loop does not run.
        for (int i = textLength - 1; i > 0; i--) {
            // next_ptr is the later entry in the snapshot and ptr the earlier one. Both are
            // fragment indices, not positions in the snapshot.
            final int next_ptr = textLeft[i],
             ptr = textLeft[i - 1];

            /**
             * ignore values already used
             */
            if (!isUsed[next_ptr] && !isUsed[ptr] && (move_command[next_ptr] == 0)) {

                /**
                 * decide on spacing if we include
                 */
                lineDownSeparator = getLineDownSeparator(ptr, next_ptr, contents[ptr], contents[next_ptr], true);

                // Only pairs whose later fragment has move_command equal to 0 reach this merge. No
                // geometry test is made in this pass.
                merge_fragment(ptr, next_ptr, lineDownSeparator, name, false, false, true);

            }
        }
    }

    /**
     * cleanup left over object
     */
    private final void mergePartLines() {

        // Tag for joins of pieces of one line that were split into separate fragments.
        final String name = "{PARTLINE}";

        // One snapshot for the whole pass. Merged fragments are skipped through isUsed as the loop
        // goes on.
        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Merging part lines");
        }

        // Adjacent snapshot pairs, walked backwards. An index-0 entry is only ever seen as ptr,
        // never as next_ptr.
        for (int i = textLength - 1; i > 0; i--) {
            // next_ptr is the later snapshot entry, which is expected to lie to the right of ptr
            // on the same line.
            final int next_ptr = textLeft[i],
             ptr = textLeft[i - 1];

            /**
             * ignore values already used
             */
            if (!isUsed[ptr] && !isUsed[next_ptr]) {

                /**
                 * ignore if start/end of bold italic noting if any italic
                 * at different size
                 */
                if (!handleMasterandBreakFont(ptr, next_ptr)) {
                    /**
                     * check same point size and within line
                     */
                    final int smallestSizeMover = (getSmallestFontSize(ptr, next_ptr)) / 2;

                    // The tolerance is half the smallest font size, using integer division. If
                    // getSmallestFontSize returns 10, the tolerance is 5, so end sizes 10 and 14
                    // count as the same size because 4 < 5.
                    boolean sameFontSize = false;
                    // The difference must be strictly below the tolerance. With a tolerance of 0,
                    // from a smallest size under 2, no pair ever counts as the same size.
                    if (Math.abs(f_end_font_size[ptr] - f_end_font_size[next_ptr]) < smallestSizeMover) {
                        sameFontSize = true;
                    }
                    // sameLine also needs next_ptr's right edge at or beyond ptr's right edge and
                    // the two bottoms (f_y2) within the tolerance.
                    final boolean sameLine;
                    // The non-short-circuit & evaluates all three tests, which has no effect
                    // beyond the result because they are plain comparisons.
                    if (sameFontSize & ((f_x2[next_ptr] >= f_x2[ptr]) & (Math.abs(f_y2[ptr] - f_y2[next_ptr]) < smallestSizeMover))) {
                        sameLine = true;
                    } else {
                        sameLine = false;
                    }

                    // A pair on the same line is still skipped when overlapsAnotherObject finds
                    // that it overlaps another fragment in the snapshot.
                    if (sameLine & (!overlapsAnotherObject(ptr, next_ptr, textLeft))) {

                        /**
                         * pad both items by a quarter of the size tolerance
                         */
                        final float smallestSize = smallestSizeMover / 4;

                        // smallestSize comes from integer division before it is widened to float.
                        // A tolerance of 5 pads each box by 1 on every side, and any tolerance
                        // under 4 pads by 0.
                        final boolean vertical = page_data.testVerticalBetween(f_x1[ptr] - smallestSize, f_x2[ptr] + smallestSize, f_y1[ptr] - smallestSize, f_y2[ptr] + smallestSize, f_x1[next_ptr] - smallestSize, f_x2[next_ptr] + smallestSize, f_y1[next_ptr] - smallestSize, f_y2[next_ptr] + smallestSize);
                        
                        // Note the argument order here: next_ptr first, then ptr, with the same
                        // snapshot used for the overlap test.
                        final boolean itemBetween = has_other_item_inbetween(next_ptr, ptr, textLeft);
                        
                        // Horizontal gap from ptr's right edge to next_ptr's left edge. It is
                        // negative when the boxes overlap horizontally.
                        final float width = f_x1[next_ptr] - f_x2[ptr];
                        // The threshold is looked up from next_ptr's font data and is only used to
                        // pick the separator.
                        final float currentThreshold = current_thresholds.getThreshold(font_data[next_ptr]);

                        /**
                         * tag fragments we can ignore and allow others to merge
                         */
                        if (vertical) {
                            // A vertical separator between the padded boxes blocks the merge. The
                            // debug tag is the only trace left on the fragment.
                            if(debug_level) {
                                contents[next_ptr] = "{VS1}" + contents[next_ptr];
                            }
                        } else if (itemBetween) {
                            // Another fragment between the two also blocks the merge.
                            if (debug_level) contents[next_ptr] = "{ITEMBETWEEN}" + contents[next_ptr];
                        } else {
                            // isGapASpace chooses the separator text from the gap width and the
                            // font threshold.
                            final String lineSeparator = isGapASpace(next_ptr, ptr, width, currentThreshold);
                            // The fifth argument is true here, unlike the T* and paragraph passes,
                            // which pass false.
                            merge_fragment(ptr, next_ptr, lineSeparator, name, true, false, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * check same point size and gap width for blocks which are either both two
     * lines, or where shorter is 2x longer than short
     */
    private final boolean mergeLinesIntoParagraphs(final int next_ptr, final int ptr, final int i, final int[] textLeft) {

        /**
         * flag returned if we merge flows
         */
        boolean mergedFlows = false;

        /**
         * set if a horizontal separator lies between the items
         */
        boolean shadow = false;

        /**
         * check for paragraph and line spacing
         */
        final float sizeMover = getSmallestFontSize(ptr, next_ptr);

        // Despite its name, isIndented is set when ptr is more than twice as wide as next_ptr and
        // its end font is over 2 points larger. That case returns false without merging. Example:
        // widths 300 and 100 with fonts 14 and 10 give 3 > 2 and 14 > 12, so the pair is skipped.
        boolean isIndented = false;

        // Widths come straight from the bounds, so a zero-width next_ptr makes the ratio below
        // infinite.
        final float mainWidth = f_x2[ptr] - f_x1[ptr];
        final float subWidth = f_x2[next_ptr] - f_x1[next_ptr];

        /**
         * ignore where ptr is much wider and in a larger font
         */
        if ((mainWidth > subWidth) & (f_end_font_size[ptr] > f_end_font_size[next_ptr] + 2) & (mainWidth / subWidth > 2)) {

            isIndented = true;

        }

        // Everything below runs only when the wide-larger-font case above did not match.
        if (!isIndented) {
            /**
             * no indent allowance if font sizes differ
             */
            int indent = (int) (sizeMover / 4);

            // Because & binds tighter than |, indent becomes 0 when ptr's font is smaller, or when
            // ptr's font is larger and ptr is also wider. Otherwise indent stays at a quarter of
            // the smallest font size, truncated: 3 for size 12.
            if ((f_end_font_size[ptr] < f_end_font_size[next_ptr]) | (f_end_font_size[ptr] > f_end_font_size[next_ptr]) & ((f_x2[ptr] - f_x1[ptr]) > (f_x2[next_ptr] - f_x1[next_ptr]))) {
                indent = 0;
            }

            // Both boxes are widened by indent on each side before the horizontal-separator test.
            // A separator found between them marks the pair as a shadow and prevents the merge.
            if ((page_data.testHorizontalBetween(-1, f_x1[ptr] - indent, f_x2[ptr] + indent, f_y1[ptr], f_y2[ptr], f_x1[next_ptr] - indent, f_x2[next_ptr] + indent, f_y1[next_ptr], f_y2[next_ptr]))) {

                //ignore if considered separate cols
                if (debug_level) {
                    contents[next_ptr] = "{HS1}" + contents[next_ptr];
                }

                shadow = true;
            }

            // For a merge, next_ptr's top must be less than 1.5 times its end font size below
            // ptr's bottom, and ptr's bottom must be at or above next_ptr's bottom. With font 10
            // the gap must be under 15.
            if (!shadow) {

                /**
                 * only allow if below and close
                 */
                if (((f_y2[ptr] - f_y1[next_ptr]) < (f_end_font_size[next_ptr] * 1.5)) && (f_y2[ptr] >= f_y2[next_ptr])) {

                    final boolean stacked;

                    /**
                     * where the middle of next_ptr lies horizontally against ptr
                     */
                    final int type;

                    // type is -1 when next_ptr's centre is left of ptr, 1 when it is right of ptr,
                    // and 0 when it lies within ptr's horizontal span.
                    if (mid_x[next_ptr] < f_x1[ptr]) {
                        type = -1;
                    } else if (mid_x[next_ptr] > f_x2[ptr]) {
                        type = 1;
                    } else {
                        type = 0;
                    }

                    // & binds tighter than |, so the pair is stacked when type is 0 or when ptr's
                    // centre lies within next_ptr's span.
                    if ((type == 0) | ((mid_x[ptr] >= f_x1[next_ptr])) & ((mid_x[ptr] <= f_x2[next_ptr]))) {

                        stacked = true;

                    } else {
                        stacked = false;
                    }

                    if (stacked) {

                        String lineDownSeparator;

                        // When both fragments have a master of at least 0 and their start font
                        // sizes differ by more than 3, a fixed paragraph-break string is used in
                        // place of the computed separator.
                        if ((f_is_master[ptr] > -1) && (f_is_master[next_ptr] > -1) && Math.abs(f_start_font_size[ptr] - f_start_font_size[next_ptr]) > 3) {

                            lineDownSeparator = "<P></P>\n";

                        } else {

                            lineDownSeparator = getLineDownSeparator(ptr, next_ptr, contents[ptr], contents[next_ptr], true);
                        }

                        // ptr comes first in the merge, so the upper fragment's text precedes the
                        // lower one.
                        merge_fragment(ptr, next_ptr, lineDownSeparator, "{PARA}", false, false, true);

                        // Returning true lets the nested loops in mergeParagraphs stop scanning
                        // for the current fragment.
                        mergedFlows = true;

                    }
                }
            }
        }
        return mergedFlows;
    }

    /**
     * if other large columns under columns and size same merge
     */
    private final boolean includeDrownedColumns(final int ptr_main, final int ptr_other, final float cutOff) {
        // Tag for merges of third fragments that sit in the band between two tall columns.
        final String name = "{DROWNED1}";

        // Stays true unless the counting step below finds blocking items.
        boolean ok = true;

        // The gap runs from ptr_main's right edge to ptr_other's left edge; size is ptr_other's
        // width. Both are fixed for the whole call.
        final float horizontalGap = f_x1[ptr_other] - f_x2[ptr_main];
        final float size = (f_x2[ptr_other] - f_x1[ptr_other]);

        /**
         * horizontal span covering both items
         */
        float start, end;

        // start is the smaller of the two left edges and end the larger of the two right edges,
        // giving the union of both horizontal spans.
        if (f_x1[ptr_other] > f_x1[ptr_main]) {
            start = f_x1[ptr_main];
        } else {
            start = f_x1[ptr_other];
        }

        if (f_x2[ptr_other] < f_x2[ptr_main]) {
            end = f_x2[ptr_main];
        } else {
            end = f_x2[ptr_other];
        }

        // The band runs vertically from ptr_main's top down to ptr_other's bottom. A candidate's
        // mid_y must lie within it.
        final float y1 = f_y1[ptr_main];
        final float y2 = f_y2[ptr_other];

        /**
         * check for overlap and stop
         */
        final int[] otherItems = getsortedUnusedFragments(false, true);
        // The sorted snapshot is taken when the call is made, so merges made earlier by the caller
        // are already reflected.
        final int itemCount = otherItems.length;
        int pointer;

        // Counts third fragments that block the join. Any nonzero count makes the method return
        // false and merge nothing.
        int ok_count = 0;

        /**
         * check for overlap to stop joins
         */
        if ((f_is_master[ptr_other] > -1) & (f_is_master[ptr_main] > -1)) {
            // The counting loop runs only when both fragments have f_is_master above -1. Its inner
            // test also requires ptr_other's f_is_master to be below 0.
            for (int j = 0; j < itemCount; j++) {

                pointer = otherItems[j];

                if ((!isUsed[pointer]) && (pointer != ptr_main) && (pointer != ptr_other)) {

                    /**
                     * values in horizontal band and no vetical
                     */
                    if ((f_is_master[ptr_other] < 0) && ((start < mid_x[pointer]) && (end > mid_x[pointer])) && (mid_y[pointer] <= y1) && (mid_y[pointer] >= y2)) {
                        ok_count++;
                    }
                }
            }
        }

        /**
         * join items
         */
        if (ok_count == 0) {
            // Each unused third fragment is merged into ptr_main when its centre lies in the band
            // and it has ptr_main's end font size. It must also be tall, and the gap must be over
            // 0.9 and under 1.25 times ptr_other's width. Example: width 100 needs a gap between
            // 90 and 125.
            for (int j = 0; j < itemCount; j++) {

                pointer = otherItems[j];

                if ((!isUsed[pointer]) && (pointer != ptr_main) && (pointer != ptr_other)) {

                    // Tall means a height above twice the fragment's end font size, for example
                    // over 20 for font 10.
                    final boolean tall = ((f_y1[pointer] - f_y2[pointer]) > (f_end_font_size[pointer] * 2));

                    /**
                     * values in horizontal band and no vertical
                     */
                    if ((start < mid_x[pointer]) && (end > mid_x[pointer]) && (f_end_font_size[ptr_main] == f_end_font_size[pointer]) && (tall) && (horizontalGap > size * 0.9) && (horizontalGap < (size * 1.25))) {
                        // mid_y must lie between ptr_other's bottom and ptr_main's top, both ends
                        // included.
                        if ((mid_y[pointer] <= y1) && (mid_y[pointer] >= y2)) {
                            final String lineDownSeparator;

                            lineDownSeparator = getLineDownSeparator(ptr_main, pointer, contents[ptr_main], contents[pointer], true);
                            // Every match is merged into ptr_main, so ptr_main gathers all
                            // qualifying in-band fragments in sorted-snapshot order.
                            merge_fragment(ptr_main, pointer, lineDownSeparator, name, false, false, true);
                        }
                    }
                }
            }
        } else {
            // A nonzero block count gives false, and no merge has been made in that case.
            ok = false;
        }
        return ok;
    }

    /**
     * cleanup split lines
     */
    private final void mergeSplitLines() {
        // Tag for joins of title lines split into separate fragments of very different font size.
        final String name = "{SPLITLINE}";

        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Merging split part lines");
        }

        // Adjacent pairs are walked backwards as in the other passes, but setting i to 0 below
        // ends the whole scan.
        for (int i = textLength - 1; i > 0; i--) {
            final int next_ptr = textLeft[i],
             ptr = textLeft[i - 1];

            /**
             * font sizes differ by more than 2x
             */
            final boolean split = (f_end_font_size[next_ptr] > f_end_font_size[ptr] * 2) | (f_end_font_size[ptr] > f_end_font_size[next_ptr] * 2);

            // The threshold comes from next_ptr's font data and is used only for the space test
            // below.
            final float currentThreshold = current_thresholds.getThreshold(font_data[next_ptr]);

            /**
             * handle title lines as 2 separate JPedalObjects which actually flow
             */
            if (!isUsed[next_ptr]) {
                // For a join, the font sizes must differ by more than a factor of two, next_ptr
                // must start at or right of ptr's left edge, and the tops and bottoms must each be
                // within 2 units. Example: sizes 10 and 24 split because 24 > 20. Only next_ptr's
                // isUsed is checked here.
                if (split && (f_x1[next_ptr] >= f_x1[ptr]) && ((Math.abs(f_y1[ptr] - f_y1[next_ptr]) < 2) && (Math.abs(f_y2[ptr] - f_y2[next_ptr]) < 2))) {

                    // Tests for a vertical separator between the unpadded boxes.
                    final boolean vertical = page_data.testVerticalBetween(f_x1[ptr], f_x2[ptr], f_y1[ptr], f_y2[ptr], f_x1[next_ptr], f_x2[next_ptr], f_y1[next_ptr], f_y2[next_ptr]);

                    // Gap from ptr's right edge to next_ptr's left edge; negative if they overlap.
                    final float horizontalGap = f_x1[next_ptr] - f_x2[ptr];

                    /**
                     * stop if a vertical line lies between the title lines
                     */
                    if ((split) && (vertical)) {

                        if (debug_level) {
                            contents[next_ptr] = "{VS2}" + contents[next_ptr];
                        }

                        // Setting i to 0 makes the loop condition fail after the decrement, so the
                        // first vertical separator found between a split pair ends this pass.
                        i = 0;

                    } else if (horizontalGap < scaled_space[next_ptr] * 4) {//allow for scaling

                        // Reached only when the gap is under four times next_ptr's scaled_space,
                        // for example under 12 for a scaled_space of 3. The separator then comes
                        // from isGapASpace.
                        final String lineSeparator = isGapASpace(next_ptr, ptr, horizontalGap, currentThreshold);
                        merge_fragment(ptr, next_ptr, lineSeparator, name, true, false, true);

                        /**
                         * use master from other if present
                         */
                        if (f_is_master[next_ptr] > -1) {
                            // After the merge, ptr takes next_ptr's master value when next_ptr has
                            // one of at least 0; otherwise ptr keeps its own.
                            f_is_master[ptr] = f_is_master[next_ptr];
                        }
                    }
                }
            }
        }
    }

    /**
     * merge 2 columns together if top and bottom lie within band
     */
    private final void mergeColumnsTogether(final int next_ptr, final int ptr) {

        // Tag for joins of two tall, side-by-side columns whose vertical extents line up.
        final String name = "{ADJOINING_COLUMN1}";

        // Nothing is done when either fragment is already flagged used.
        if ((!isUsed[ptr]) & (!isUsed[next_ptr])) {

            // cutoff is half the narrower width. Each width is truncated to int before integer
            // division, so widths 120.7 and 80 give 60 and 40, and cutoff is 40.
            int cutoff = ((int) ((f_x2[ptr] - f_x1[ptr])) / 2);
            final int subCutoff = ((int) ((f_x2[next_ptr] - f_x1[next_ptr])) / 2);

            if (cutoff > subCutoff) {
                cutoff = subCutoff;
            }

            boolean subBig = false;
            boolean mainBig = false;

            /**
             * flag items taller than twice the font size
             */
            if (f_y1[ptr] - f_y2[ptr] > f_end_font_size[ptr] * 2) {
                // A fragment counts as big when its height exceeds twice its end font size. Both
                // must be big for a merge.
                mainBig = true;
            }

            if (f_y1[next_ptr] - f_y2[next_ptr] > f_end_font_size[next_ptr] * 2) {
                subBig = true;
            }

            final boolean leftAligned;

            // leftAligned is true only when next_ptr starts strictly left of ptr. The merge below
            // requires it.
            if (f_x1[next_ptr] < f_x1[ptr]) {
                leftAligned = true;
            } else {
                leftAligned = false;
            }

            float subMid, mainMid;

            // subMid holds ptr's vertical centre and mainMid holds next_ptr's. The alignment test
            // checks whether either centre falls inside the other box.
            subMid = (f_y1[ptr] + f_y2[ptr]) / 2;
            mainMid = (f_y1[next_ptr] + f_y2[next_ptr]) / 2;

            /**
             * check end is in range
             */
            final boolean valuesOverlap = ((f_y1[ptr] <= f_y1[next_ptr] + 2) & (f_y1[ptr] >= f_y2[next_ptr] - 2)) | ((f_y1[next_ptr] <= f_y1[ptr] + 2) & (f_y1[next_ptr] >= f_y2[ptr] - 2)) | ((f_y2[next_ptr] <= f_y1[ptr] + 2) & (f_y2[next_ptr] >= f_y2[ptr] - 2)) | ((f_y2[ptr] <= f_y1[next_ptr] + 2) & (f_y2[ptr] >= f_y2[next_ptr] - 2)) |
            /*
             * check if middles inline
             */
            ((subMid < f_y1[next_ptr]) & (subMid > f_y2[next_ptr])) | ((mainMid < f_y1[ptr]) & (mainMid > f_y2[ptr]));

            // Checks for a vertical separator between the two boxes. A sharesMaster result of 2
            // clears the flag so the separator is ignored.
            boolean vertical = page_data.testVerticalBetween(f_x1[next_ptr], f_x2[next_ptr], f_y1[next_ptr], f_y2[next_ptr], f_x1[ptr], f_x2[ptr], f_y1[ptr], f_y2[ptr]);

            // The integer result decides two things: 2 overrides the separator test, and any value
            // above 0 allows a merge when the columns do not overlap.
            final int master = sharesMaster(next_ptr, ptr, vertical);
            if (master == 2) {
                vertical = false;
            }

            boolean sharesMaster = false;
            // The local sharesMaster is true only when both f_is_master values are negative, which
            // is required for any merge here.
            if ((f_is_master[next_ptr] < 0) && (f_is_master[ptr] < 0)) {
                sharesMaster = true;
            }

            //check col end does not extend into next
            boolean overlap = false;
            final boolean x2;
            // x2 is true when next_ptr's right edge is left of ptr's right edge or within 2 units
            // of it.
            if ((f_x2[next_ptr] <= f_x2[ptr]) | (Math.abs(f_x2[next_ptr] - f_x2[ptr]) < 2)) {
                x2 = true;
            } else {
                x2 = false;
            }

            // overlap means next_ptr's right edge plus cutoff passes ptr's left edge. Example: x2
            // of 200, cutoff 40 and ptr x1 of 230 give 240 > 230.
            if (x2 && ((f_x2[next_ptr] + cutoff) > f_x1[ptr])) {
                overlap = true;
            }

            // Merging needs both negative masters and both fragments taller than two lines.
            if (sharesMaster && subBig && mainBig) {
                // With | as the outer operator, vertical alignment is always required. If overlap
                // is true any master result is allowed; if not, the master result must be above 0.
                if (((master > 0) & (valuesOverlap & (!overlap))) | ((valuesOverlap & (overlap)))) {

                    final float sizeCol1 = f_y1[next_ptr] - f_y2[next_ptr];
                    final float sizeCol2 = f_y1[ptr] - f_y2[ptr];

                    // Only merged when next_ptr lies to the left and no vertical separator remains
                    // after the master override.
                    if (leftAligned && (!vertical)) {

                        // In-band fragments are merged into next_ptr first, and the merge below
                        // runs whatever this call returns.
                        includeDrownedColumns(next_ptr, ptr, cutoff);

                        final String lineDownSeparator = getLineDownSeparator(next_ptr, ptr, contents[next_ptr], contents[ptr], true);
                        // next_ptr, the left column, is placed first in the merged text.
                        merge_fragment(next_ptr, ptr, lineDownSeparator, name, false, false, true);

                    }

                }

            }
        }
    }

    /**
     * handle cols
     */
    private final void testVerticalFragments(final int next_ptr, final int ptr, final int[] othertext) {
        // Stays empty unless a merge happens, when it records both indices.
        String name = "";

        // Only ptr's isUsed is checked here; the caller has already checked both.
        if (!isUsed[ptr]) {
            final boolean overlap;

            boolean alignmentOK = false;
            final boolean w1pos, w2pos, overlap3;
            final float w1ex, w2ex, scaling;

            /**
             * good if two left or two right aligned
             */
            w1pos = Math.abs(f_x1[ptr] - f_x1[next_ptr]) < 2;
            // Left or right edges within 2 units count as aligned.
            w2pos = Math.abs(f_x2[ptr] - f_x2[next_ptr]) < 2;

            /**
             * or an item is wholly within another
             */
            overlap3 = (f_x1[next_ptr] > f_x1[ptr]) & (f_x2[next_ptr] < f_x2[ptr]);

            // The pair is also aligned when next_ptr lies strictly inside ptr horizontally.
            if ((w1pos) | (w2pos) | (overlap3)) {
                alignmentOK = true;
            }

            /**
             * and are not too different in size
             */
            w1ex = f_x2[next_ptr] - f_x1[next_ptr];
            // Widths used for the size ratio below.
            w2ex = f_x2[ptr] - f_x1[ptr];
            boolean sizemismatch;

            // Ratio of next_ptr's width to ptr's width.
            scaling = w1ex / w2ex;

            // Widths more than about three times apart are rejected. For example, 50 against 200
            // gives 0.25.
            if ((scaling < 0.33) | (scaling > 3)) {
                sizemismatch = true;
            } else {
                sizemismatch = false;
            }

            /**
             * and lie below vertically
             */
            if ((f_y2[next_ptr] < f_y2[ptr])) {
                // Alignment is dropped when next_ptr's bottom lies below ptr's bottom, so only a
                // next_ptr whose bottom is at or above ptr's continues.
                alignmentOK = false;
            }

            /**
             * minimum width used in the horizontal separator test
             */
            final float smallestWidth = getMinWidth(next_ptr, ptr);

            // The rejections after this are tested in order: size mismatch, horizontal separator,
            // both masters at least 0, and then willNotEncloseMaster. Only the last can lead to a
            // merge.
            if (alignmentOK && !handleMasterandBreakFont(next_ptr, ptr)) {

                // The separator test is given the minimum width from getMinWidth as its first
                // argument.
                final boolean horizontal = page_data.testHorizontalBetween(smallestWidth, f_x1[next_ptr], f_x2[next_ptr], f_y1[next_ptr], f_y2[next_ptr], f_x1[ptr], f_x2[ptr], f_y1[ptr], f_y2[ptr]);
                if (sizemismatch) {
                    //ignore
                    if (debug_level) {
                        // Debug tags record which rule stopped the merge.
                        contents[ptr] = "{SIZEMISMATCH}" + contents[ptr];
                    }
                } else if (horizontal) {

                    //ignore if considered separate cols
                    if (debug_level) {
                        contents[ptr] = "{HS2}" + contents[ptr];
                    }
                } else if ((f_is_master[ptr] > -1) & (f_is_master[next_ptr] > -1)) {
               
                    //ignore
                    if (debug_level) {
                        // Two fragments that both have a master of at least 0 are never merged
                        // vertically here.
                        contents[ptr] = "{NO VERTICAL ALLOWED}" + contents[ptr];
                    }
                } else if (willNotEncloseMaster(next_ptr, ptr, othertext)) {
                  
                    /**
                     * cancel if drowned text between
                     */
                    overlap = !includeDrownedItems(next_ptr, ptr);

                    // includeDrownedItems may already have merged in-band fragments into next_ptr
                    // when it returns true. A false return means blockers were found and nothing
                    // was merged.
                    if (overlap) {
                        //ignore
                        if (debug_level) {
                            contents[ptr] = "{NO VERTICAL ALLOWED2}" + contents[ptr];
                        }
                    } else {
                        final String lineDownSeparator;

                        lineDownSeparator = getLineDownSeparator(next_ptr, ptr, contents[next_ptr], contents[ptr], true);

                        // The tag carries both fragment indices, so each vertical merge is
                        // traceable in debug output.
                        name = "{VERTICAL " + next_ptr + " " + ptr + "}";
                        // next_ptr, the upper fragment, comes first.
                        merge_fragment(next_ptr, ptr, lineDownSeparator, name, false, false, true);

                    }
                }
            }
        }
    }

    /**
     * merge drop Caps
     */
    private final void mergeDropCaps() {

        // Uses a sorted snapshot. The loop below relies on positions in this order to decide left
        // from right.
        final int[] textLeft = getsortedUnusedFragments(true, true);

        final int textLength = textLeft.length;

        final String name = "";

        /**
         * debug info
         */
        if (debug_level) {
            // Logged only in debug mode, as one entry with an embedded newline.
            LogWriter.writeLog("Items left= " + textLength + "\nHandling Drop Caps");
        }

        int next_ptr;

        /**
         * look for each drop cap if not used
         */
        for (int i = textLength - 1; i > 0; i--) {
            /**
             * test for a single character drop cap
             */
            final int ptr2 = textLeft[i];
            // Position 0 of the snapshot is never tested as a drop cap because the outer loop
            // stops at i > 0.
            final float width = f_x2[ptr2] - f_x1[ptr2];

            // Only unused fragments holding a single character are candidates.
            if ((!isUsed[ptr2]) & (text_length[ptr2] == 1)) {

                /**
                 * possible new vector we build up to add drop cap sections
                 * at end
                 */
                final Vector_Int changed_order = new Vector_Int(5);

                // Kept equal to the vector's size and updated together with every add and remove.
                int size_changed = 0;

                // Sentinels for the horizontal extent of the partly overlapped lines. Any real
                // coordinate replaces them on the first match.
                float maxX2 = -9999;
                float minX1 = 9999;

                // Set when the partial-overlap tests find the cap attached on that side. At least
                // one must be set for a merge.
                boolean right = false;
                boolean left = false;

                /**
                 * look at each block and see if drop cap
                 */
                for (int i2 = 0; i2 < textLength; i2++) {

                    /**
                     * next block on page
                     */
                    int toTest = textLeft[i2];

                    /**
                     * test start Fonts
                     */
                    if (f_start_font_size[ptr2] > f_start_font_size[toTest] & (!isUsed[toTest])) {

                        /**
                         * overlap fully
                         */
                        if (((f_y1[ptr2] > f_y1[toTest]) & (f_y2[ptr2] < f_y1[toTest]))
                                | ((f_y1[ptr2] > f_y2[toTest]) & (f_y2[ptr2] < f_y2[toTest]))) {

                            // Entries after the cap in sorted order are kept when the cap starts
                            // left of them; entries before it when it starts right of them. Only
                            // fragments with a smaller start font are considered, so the cap
                            // itself never matches.
                            if (i2 > i) {   //left

                                if (f_x1[ptr2] < f_x1[toTest]) {

                                    /**
                                     * add to vector
                                     */
                                    changed_order.addElement(toTest);
                                    // Collected fragments are filtered again below.
                                    size_changed++;

                                }

                            } else if (i2 < i) {//right

                                if (f_x1[ptr2] > f_x1[toTest]) {

                                    /**
                                     * add to vector
                                     */
                                    changed_order.addElement(toTest);
                                    size_changed++;

                                }
                            }

                        }

                        /**
                         * partially overlap
                         */
                        if (((f_y1[ptr2] + width > f_y2[toTest]) & (f_y1[ptr2] < f_y1[toTest]))
                                | ((f_y2[ptr2] - width < f_y1[toTest]) & (f_y2[ptr2] > f_y2[toTest]))) {

                            /**
                             * inline left and right
                             */
                            if ((f_x1[ptr2] >= f_x1[toTest]) & (f_x1[ptr2] <= f_x2[toTest]) & (f_x2[ptr2] >= f_x2[toTest])) {

                                // right is set when the cap's left edge lies within the line's
                                // span and the cap's right edge reaches past the line's right
                                // edge. The line then widens the tracked extent.
                                right = true;

                                if (f_x2[toTest] > maxX2) {
                                    maxX2 = f_x2[toTest];
                                }
                                if (f_x1[toTest] < minX1) {
                                    minX1 = f_x1[toTest];
                                }

                            }
                            if ((f_x2[ptr2] >= f_x1[toTest]) & (f_x2[ptr2] <= f_x2[toTest])
                                    & ((f_x1[ptr2] < f_x1[toTest]) | (Math.abs(f_x1[ptr2] - f_x1[toTest]) < 1))) {

                                // left is set when the cap's right edge lies within the line's
                                // span and the cap starts left of, or within 1 unit of, the line's
                                // left edge.
                                left = true;

                                if (f_x2[toTest] > maxX2) {
                                    maxX2 = f_x2[toTest];
                                }
                                if (f_x1[toTest] < minX1) {
                                    minX1 = f_x1[toTest];
                                }
                            }
                        }
                    }
                }

                /**
                 * dump any other fragments
                 */
                int elementPos;
                // Filters in reverse so that removeElementAt does not shift entries that have not
                // been visited yet.
                for (int i2 = size_changed - 1; i2 > -1; i2--) {

                    elementPos = changed_order.elementAt(i2);

                    // Relational operators bind tighter than &. For example, a cap from 50 to 70
                    // (width 20) keeps a fragment starting above 60 and below 90, as long as it
                    // also starts below 80 or below maxX2.
                    if (((left & (f_x1[ptr2] + (width / 2)) < f_x1[elementPos]) & (f_x2[ptr2] + width) > f_x1[elementPos]) & (((f_x2[ptr2] + (width / 2)) > f_x1[elementPos]) | (f_x1[elementPos] < maxX2))) {
                        //ok
                    } else if (((right & f_x2[elementPos] < f_x2[ptr2]) & (((width / 2) + f_x2[elementPos] > f_x1[ptr2]) | (f_x2[elementPos] > minX1)))) {
                        //ok
                    } else {
                        // Fragments that fit neither side are removed, and the count is kept in
                        // step.
                        size_changed--;
                        changed_order.removeElementAt(i2);
                    }
                }

                // A merge needs at least one surviving fragment and a side flag.
                if (((size_changed > 0) & (left | right))) {

                    /**
                     * used to order fragments and make changes if needed
                     */
                    final int top_pos = changed_order.elementAt(size_changed - 1);
                    // The last surviving entry is the fragment that the cap attaches to.
                    next_ptr = top_pos;

                    /**
                     * PUT VALUES FROM TOP FRAG
                     */
                    font_data[ptr2] = font_data[next_ptr];
                    // The cap takes that fragment's font data and sizes, so the merged text
                    // carries body-text font values, not the cap's larger ones.
                    f_end_font_size[ptr2] = f_end_font_size[next_ptr];
                    f_start_font_size[ptr2] = f_start_font_size[next_ptr];
                    f_font_used[ptr2] = f_font_used[next_ptr];

                    // Threshold from the copied font data, used only in the optional gap test.
                    final float currentThreshold = current_thresholds.getThreshold(font_data[ptr2]);

                    //separator used when the drop cap joins on the left
                    final String lineDownSeparator = "";

                    // The gap test runs only when test_drop_gap is set, and its return value is
                    // not kept.
                    if (test_drop_gap) {
                        isGapASpace(ptr2, next_ptr, f_x1[next_ptr] - f_x2[ptr2], currentThreshold);
                    }

                    /**
                     * cycle through objects
                     */
                    for (int i2 = size_changed - 2; i2 > -1; i2--) {

                        // The other survivors are merged into the top fragment first, from the
                        // second-to-last entry down to the first.
                        final int ptr4 = changed_order.elementAt(i2);

                        final String partSeparator = getLineDownSeparator(next_ptr, ptr4, contents[next_ptr], contents[ptr4], true);
                        // Each of these joins uses a computed line-down separator under the drop
                        // cap tag.
                        merge_fragment(next_ptr, ptr4, partSeparator, "{DROP_CAPS}", false, false, true);

                    }

                    if (left) {
                        // For a cap on the left, the cap comes first with an empty separator, so
                        // the letter joins the start of the word directly.
                        merge_fragment(ptr2, next_ptr, lineDownSeparator, "{DROP_CAPS}", false, false, true);

                    } else if (right) {
                        // For a cap on the right, the top fragment comes first, with an empty
                        // separator.
                        merge_fragment(next_ptr, ptr2, "", "{DROP_CAPS}", false, false, true);
                    }
                }
            }
        }
    }

    /**
     * merge 2 boxes or adjoining columns in table
     */
    private final void mergeAdjoiningColumns() {

        // One snapshot is used for every pair. mergeColumnsTogether checks isUsed itself.
        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Handling Adjoining Columns");
        }

        /**
         * scan all values
         */
        for (int i = textLength - 1; i > 0; i--) {
            // ptr is the later snapshot entry. The earlier one is passed as next_ptr, which
            // mergeColumnsTogether merges first when it lies to the left.
            final int ptr = textLeft[i], next_ptr = textLeft[i - 1];
            // Any merge happens inside the call; nothing is returned.
            mergeColumnsTogether(next_ptr, ptr);
        }
    }

    /**
     * merge items which are drowned or are repeated
     */
    private final void cleanupShadowsAndDrownedObjects() {
        // The snapshot is taken before the numbered merge stages, since cleanupFragments calls
        // this pass.
        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Handling shadows and drowned Text");
        }

        /**
         * scan all values
         */
        for (int i2 = 0; i2 < textLength; i2++) {
            // The outer loop goes forward and compares each unused fragment with every later
            // entry, so this pass is quadratic in the snapshot size.
            int ptr = textLeft[i2];
            int next_ptr;
            // Fragments already flagged used never act as the reference.
            if ((!isUsed[ptr])) {

                // Only later entries are compared, so each unordered pair is tested at most once
                // per outer pass.
                for (int i = i2 + 1; i < textLength; i++) {
                    ptr = textLeft[i2];
                    next_ptr = textLeft[i];
                    final String lineDownSeparator;

                    // Both fragments are checked again for each pair, since earlier pairs may have
                    // flagged either one.
                    if (((!isUsed[next_ptr]) & (!isUsed[ptr]))) {

                        /**
                         * shadow text if centre inside other and similar width
                         */
                        if (((mid_x[ptr] > f_x1[next_ptr] && (mid_x[ptr] < f_x2[next_ptr])))
                                && ((Math.abs((f_x2[next_ptr] - f_x1[next_ptr]) - (f_x2[ptr] - f_x1[ptr])) < 10)) && (mid_y[ptr] < f_y1[next_ptr] && (mid_y[ptr] > f_y2[next_ptr]))) {
                            // A shadow is a second copy whose box contains ptr's centre and whose
                            // width differs by under 10. It is flagged used without being merged,
                            // so every later pass skips it and its text is not joined.
                            isUsed[next_ptr] = true;

                        } else {
                            // overlap1 means next_ptr lies strictly inside ptr on both axes;
                            // overlap2 is the reverse.
                            final boolean overlap1 = (f_x1[next_ptr] > f_x1[ptr]) & (f_x2[next_ptr] < f_x2[ptr]) & (f_y1[next_ptr] < f_y1[ptr]) & (f_y2[next_ptr] > f_y2[ptr]);

                            final boolean overlap2 = (f_x1[ptr] > f_x1[next_ptr]) & (f_x2[ptr] < f_x2[next_ptr]) & (f_y1[ptr] < f_y1[next_ptr]) & (f_y2[ptr] > f_y2[next_ptr]);

                            if (overlap1 | overlap2) {
                                // The fragment whose bottom is higher goes first in the merged
                                // text.
                                if (f_y2[ptr] > f_y2[next_ptr]) {

                                    lineDownSeparator = getLineDownSeparator(next_ptr, ptr, contents[ptr], contents[next_ptr], true);
                                    // Note the separator call takes next_ptr before ptr while the
                                    // contents are passed in ptr, next_ptr order.
                                    merge_fragment(ptr, next_ptr, lineDownSeparator, "{DROWNEDITEM1}", false, false, true);

                                } else {

                                    lineDownSeparator = getLineDownSeparator(next_ptr, ptr, contents[next_ptr], contents[ptr], true);
                                    // The tag includes both overlap flags, so debug output shows
                                    // which fragment contained the other.
                                    merge_fragment(next_ptr, ptr, lineDownSeparator, "{DROWNEDITEM2}" + overlap1 + " " + overlap2, false, false, true);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * join boxes which closely adjoin
     */
    private final void mergeAdjoiningItems() {

        // Sorted snapshot with different flags from the drop cap and drowned-item passes.
        final int[] textLeft = getsortedUnusedFragments(true, false);
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Handling Adjoining Items");
        }

        /**
         * scan all values
         */
        for (int i2 = textLength - 1; i2 > 0; i2--) {
            // The outer loop goes backwards from the last entry; entry 0 is never used as ptr.
            final int ptr = textLeft[i2];
            int next_ptr;
            // Fragments that became used by an earlier merge in this pass are skipped as
            // references.
            if ((!isUsed[ptr])) {

                // Compares ptr with every earlier entry down to position 1, so entry 0 is never a
                // partner either.
                for (int i = i2 - 1; i > 0; i--) {
                    next_ptr = textLeft[i];
                    final String lineDownSeparator;

                    /**
                     * if merge stopped for other reason ignore
                     */
                    if (((!isUsed[next_ptr]) & (!isUsed[ptr]) & (f_is_master[ptr] > -1) & (f_is_master[next_ptr] > -1)))
                    {

                        // Both must be one line high, meaning a height under 1.5 times the end
                        // font size (under 15 for font 10). Their tops or their bottoms must also
                        // be within 3 units.
                        final boolean sameLine;

                        /**
                         * one line high
                         */
                        if (((f_y1[next_ptr] - f_y2[next_ptr]) < (f_end_font_size[next_ptr] * 1.5)) & ((f_y1[ptr] - f_y2[ptr]) < (f_end_font_size[ptr] * 1.5))) {

                            /**
                             * allow for linking top or bottom
                             */
                            if ((Math.abs(f_y1[next_ptr] - f_y1[ptr]) < 3) | (Math.abs(f_y2[next_ptr] - f_y2[ptr]) < 3)) {
                                sameLine = true;
                            } else {
                                sameLine = false;
                            }

                        } else {
                            sameLine = false;
                        }

                        /**
                         * text case flag
                         */
                        boolean diffCase = false;

                        /**
                         * test not differing case components
                         */
                        if ((contents[ptr].length() > 2) & (contents[next_ptr].length() > 2)) {

                            final boolean capsBefore = nextTextIsCaps(contents[next_ptr]);

                            final boolean capsAfter = nextTextIsCaps(contents[ptr]);

                            /**
                             * check for case change
                             */
                            if (((!capsBefore) & (capsAfter)) | ((capsBefore) & (!capsAfter))) {
                                diffCase = true;
                            }
                        }

                        // The checks run in order: case change, then next_ptr starting right of
                        // ptr (no action and no tag), then the same-line tests. The same-line
                        // tests are reached only when next_ptr starts at or left of ptr.
                        if (diffCase) {
                            //ignore
                            if (debug_level) {
                                contents[ptr] = "{CASE_CHANGES}" + contents[ptr];
                            }
                        } else if ((f_x1[next_ptr] > f_x1[ptr])) {
                            /**
                             * ignore but allow reg capture to merge next
                             */

                        } else if (sameLine) {
                            boolean vertical;
                            final boolean horizontal, overlap;

                            // Quarter of the smallest font size, using integer division: 2 for
                            // size 10.
                            final int sizeMover = getSmallestFontSize(next_ptr, ptr) / 4;

                            // Unlike the part-line pass, both boxes are shrunk vertically by
                            // sizeMover before the vertical-separator test. This keeps lines
                            // touching the boxes' top and bottom edges from counting.
                            vertical = page_data.testVerticalBetween(f_x1[next_ptr], f_x2[next_ptr], f_y1[next_ptr] - sizeMover, f_y2[next_ptr] + sizeMover, f_x1[ptr], f_x2[ptr], f_y1[ptr] - sizeMover, f_y2[ptr] + sizeMover);

                            /**
                             * prevent if contains vertical lines
                             */
                            horizontal = page_data.isBrokenByBox(mid_x[next_ptr], f_y1[next_ptr], f_y2[next_ptr], mid_x[ptr], f_y1[ptr], f_y2[ptr]);

                            /**
                             * also check for text between
                             */
                            final boolean hasTextInBox = isBrokenByText(next_ptr, ptr, textLeft);

                            // An overlapping pair is dropped with no debug tag.
                            overlap = overlapsAnotherObject(next_ptr, ptr, textLeft);

                            if (!overlap) {

                                /**
                                 * reject if heights differ by more than 2x
                                 */
                                final float height1 = f_y1[next_ptr] - f_y2[next_ptr];
                                // Heights more than a factor of two apart are rejected, for
                                // example 10 against 25.
                                final float height2 = f_y1[ptr] - f_y2[ptr];
                                final boolean sizeDif = ((height1 > height2 * 2) | (height2 > height1 * 2));
                               
                                // After the overlap check, the rejections are tested in order:
                                // height difference, vertical separator, box, then text in
                                // between.
                                if (sizeDif) {
                                    if (debug_level) {
                                        contents[ptr] = "{DIFF_SIZES}" + contents[ptr];
                                    }
                                } else if (vertical) {
                                    if (debug_level) {
                                        contents[ptr] = "{VB4}" + contents[ptr];
                                    }
                                } else if (horizontal) {
                                    if (debug_level) {
                                        contents[ptr] = "{BOX}" + contents[ptr];
                                    }
                                } else if (hasTextInBox) {
                                    if (debug_level) {
                                        contents[ptr] = "{TEXT}" + contents[ptr];
                                    }
                                } else {
                                    lineDownSeparator = getLineDownSeparator(next_ptr, ptr, contents[next_ptr], contents[ptr], true);
                                    // next_ptr, the left fragment, comes first.
                                    merge_fragment(next_ptr, ptr, lineDownSeparator, "{ADJOINING_ITEM}", false, false, true);
                                }
                            }
                        }

                    }

                }

            }
        }
    }

    /**
     * merge fragments which are 2 lines high and have same point size
     */
    private final void mergeParagraphs() {

        // The first phase pairs adjacent entries from this snapshot.
        final int[] textLeft = getUnusedFragments();

        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Merging Paragraphs");
        }

        /**
         * look at lines which do not join
         */
        for (int i = textLength - 1; i > 0; i--) {
            // next_ptr is the later entry and ptr the earlier one, which mergeLinesIntoParagraphs
            // expects above.
            final int next_ptr = textLeft[i], ptr = textLeft[i - 1];

            /**
             * ignore values already used
             */
            if (!isUsed[ptr] && !isUsed[next_ptr]) {

                /**
                 * ignore if start/end of bold italic noting if any italic
                 * at different size
                 */
                if (!handleMasterandBreakFont(ptr, next_ptr)) {
                    // The result is not needed here, because the adjacent-pair loop continues
                    // either way.
                    mergeLinesIntoParagraphs(next_ptr, ptr, i, textLeft);
                }
            }

        }

        // Reused by both later phases, which compare every pair of entries.
        int ptr, next_ptr;

        /**
         * look at columns which do overlap
         */
        final int[] textLeft2 = getUnusedFragments();

        // A fresh snapshot is taken after the adjacent-pair merges, and both later phases share
        // it.
        final int textLength2 = textLeft2.length;

        // Both loops stop at 1, so entry 0 is left out. Each ordered pair (j, i) with i different
        // from j is tried.
        for (int j = textLength2 - 1; j > 0; j--) { //pick lower value

            for (int i = textLength2 - 1; i > 0; i--) { //move up to p

                // ptr is fixed by the outer loop; next_ptr varies.
                ptr = textLeft2[j];
                next_ptr = textLeft2[i];

                // Both fragments must be unused and different.
                if (i != j & !isUsed[ptr] & !isUsed[next_ptr]) {

                    /**
                     * objects match
                     */
                    if ((f_y2[ptr] < f_y2[next_ptr]) & (f_y1[ptr] < f_y1[next_ptr]) & (f_x2[ptr] - f_x1[ptr] < f_x2[next_ptr] - f_x1[next_ptr])) {

                        /**
                         * check two lines as WORD issue with paragraphs
                         * of same size
                         */
                        final boolean twoLines1 = isTwoLinesHigh(ptr);
                        // Both fragments must be at least two lines high.
                        final boolean twoLines2 = isTwoLinesHigh(next_ptr);

                        // Set to 0 when next_ptr has the larger end font and is also wider by
                        // getFragmentWidth, which blocks the merge.
                        int joinedFlows = 1;
                        if ((f_end_font_size[next_ptr] > f_end_font_size[ptr])) {

                            if (getFragmentWidth(next_ptr) > getFragmentWidth(ptr)) {
                                joinedFlows = 0;
                            }

                        }

                        /**
                         * check both are multi line
                         */
                        if (twoLines1 && twoLines2 && joinedFlows == 1 && (!handleMasterandBreakFont(next_ptr, ptr))) {

                            // The arguments are swapped: next_ptr, the upper and wider one, is
                            // passed as ptr, so it comes first in the merged text.
                            if (mergeLinesIntoParagraphs(ptr, next_ptr, j, textLeft2)) {
                                // After a successful merge, setting i to -1 ends the inner loop
                                // and moves on to the next ptr.
                                i = -1;
                            }
                        }
                    }
                }
            }
        }

        // The third phase joins a single-line fragment to a wider multi-line block above it.
        boolean twoLines1;
        /**
         * look at columns which do overlap to test if we have to put next_ptr after
         */
        for (int j = textLength2 - 1; j > 0; j--) { //pick lower value

            for (int i = textLength2 - 1; i > 0; i--) { //move up to p

                ptr = textLeft2[j];
                next_ptr = textLeft2[i];

                if (i != j & !isUsed[next_ptr] & !isUsed[ptr]) {

                    /**
                     * check same point size and master
                     */
                    if ((f_end_font_size[ptr] == f_end_font_size[next_ptr]) && (f_is_master[ptr] == f_is_master[next_ptr])) {

                        /**
                         * next_ptr higher and wider, multi line where ptr is not
                         */
                        if ((f_y1[next_ptr] > f_y1[ptr]) && (f_x2[next_ptr] - f_x1[next_ptr] > f_x2[ptr] - f_x1[ptr])) {

                            final boolean twoLines2 = isTwoLinesHigh(next_ptr);

                            twoLines1 = isTwoLinesHigh(ptr);

                            // next_ptr must be multi-line while ptr is not, and
                            // handleMasterandBreakFont must not stop the pair.
                            if (twoLines2 && !twoLines1 && (!handleMasterandBreakFont(next_ptr, ptr))) {

                                // The same swapped argument order as the second phase puts the
                                // upper block first.
                                if (mergeLinesIntoParagraphs(ptr, next_ptr, j, textLeft2)) {
                                    // On success the inner loop ends for this ptr.
                                    i = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * allow for items in between rows or columns
     */
    private final boolean includeDrownedItems(final int ptr_main, final int ptr_other) {
        // Shares the tag used by includeDrownedColumns.
        final String name = "{DROWNED1}";

        // Stays true unless the counting step finds blocking items.
        boolean ok = true;

        /**
         * horizontal span covering both items
         */
        float start, end;

        // start and end span both fragments horizontally.
        if (f_x1[ptr_other] > f_x1[ptr_main]) {
            start = f_x1[ptr_main];
        } else {
            start = f_x1[ptr_other];
        }

        if (f_x2[ptr_other] < f_x2[ptr_main]) {
            end = f_x2[ptr_main];
        } else {
            end = f_x2[ptr_other];
        }

        // The band runs from ptr_main's top down to ptr_other's bottom.
        final float y1 = f_y1[ptr_main];
        final float y2 = f_y2[ptr_other];

        /**
         * check for overlap and stop
         */
        final int[] otherItems = getsortedUnusedFragments(false, true);

        // The sorted snapshot is taken when the call is made.
        final int itemCount = otherItems.length;
        int pointer;

        // Counts blocking fragments; any nonzero count returns false with no merges.
        int ok_count = 0;

        /**
         * check for overlap to stop joins
         */
        if ((f_is_master[ptr_other] > -1) & (f_is_master[ptr_main] > -1)) {
            // Counting happens only when both fragments have f_is_master above -1, and it also
            // requires ptr_other's value to be below 0.
            for (int j = 0; j < itemCount; j++) {

                pointer = otherItems[j];

                if ((!isUsed[pointer]) && (pointer != ptr_main) && (pointer != ptr_other)) {

                    /**
                     * values in horizontal band and no vertical
                     */
                    if ((f_is_master[ptr_other] < 0) && ((start < mid_x[pointer]) && (end > mid_x[pointer])) && (mid_y[pointer] <= y1) && (mid_y[pointer] >= y2)) {
                        ok_count++;
                    }
                }
            }
        }

        /**
         * join items
         */
        if (ok_count == 0) {
            // Unlike includeDrownedColumns, there is no font, height or gap filter here. Every
            // unused third fragment centred in the band is merged into ptr_main.
            for (int j = 0; j < itemCount; j++) {

                pointer = otherItems[j];

                if ((!isUsed[pointer]) && (pointer != ptr_main) && (pointer != ptr_other)) {

                    /**
                     * values in horizontal band and no vertical
                     */
                    if ((start < mid_x[pointer]) && (end > mid_x[pointer]) && (mid_y[pointer] <= y1) && (mid_y[pointer] >= y2)) {
                        final String lineDownSeparator;

                        lineDownSeparator = getLineDownSeparator(ptr_main, pointer, contents[ptr_main], contents[pointer], true);
                        // ptr_main gathers each in-band fragment in sorted-snapshot order.
                        merge_fragment(ptr_main, pointer, lineDownSeparator, name, false, false, true);

                    }
                }
            }
        } else {
            // false tells testVerticalFragments that blockers were found and no merge was made.
            ok = false;
        }

        // true means no blocker was counted, though fragments may already have been merged into
        // ptr_main.
        return ok;
    }

    /**
     * if other large columns in table merge
     */
    private final void mergeVerticalColumns() {

        // Taken after mergeParagraphs, so this pass only sees fragments that paragraph merging
        // left unused.
        final int[] textLeft = getUnusedFragments();
        final int textLength = textLeft.length;

        /**
         * debug info
         */
        if (debug_level) {
            LogWriter.writeLog("Items left= " + textLength);
            LogWriter.writeLog("Handling Vertical Columns");
        }

        for (int i = textLength - 1; i > 0; i--) {
            // Adjacent pairs, walked backwards, with ptr the earlier entry.
            final int next_ptr = textLeft[i], ptr = textLeft[i - 1];

            /**
             * font size, width and same vertical
             */
            boolean features;
            // With no master on either fragment, sm1 stays true and adds no constraint.
            boolean sm1 = true;

            if ((f_is_master[ptr] > -1) | (f_is_master[next_ptr] > -1)) {
                // When either has a master, next_ptr's top must be within its end font size below
                // ptr's bottom, and ptr's bottom must be at or above next_ptr's.
                sm1 = ((f_y2[ptr] - f_y1[next_ptr]) < (f_end_font_size[next_ptr])) && (f_y2[ptr] >= f_y2[next_ptr]);
            }

            // features is true unless both fragments are under 1.5 line heights, so at least one
            // must be multi-line. Example: font 10 with heights 12 and 30 gives true.
            features = !(((f_y1[ptr] - f_y2[ptr]) < (f_end_font_size[ptr] * 1.5)) & ((f_y1[next_ptr] - f_y2[next_ptr]) < (f_end_font_size[next_ptr] * 1.5)));

            // Cleared when ptr has the larger end font and is also wider.
            if ((f_end_font_size[ptr] > f_end_font_size[next_ptr]) & (f_x2[ptr] - f_x1[ptr] > f_x2[next_ptr] - f_x1[next_ptr])) {
                features = false;
            }

            // All three tests must pass, and both fragments must be unused.
            if ((sm1) && (features) && ((!isUsed[next_ptr]) & (!isUsed[ptr]))) {

                // The arguments are swapped: the caller's ptr becomes testVerticalFragments'
                // next_ptr, which must not reach lower than the other fragment.
                testVerticalFragments(ptr, next_ptr, textLeft);

            }
        }

        if (debug_level) {
            // The logged count is the snapshot size from before this pass merged anything.
            LogWriter.writeLog("Columns merged. Items left: " + textLength);
            LogWriter.writeLog("============================================");
        }
    }
}
