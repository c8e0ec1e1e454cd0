/*
 * Checks the story store Content. The helper story writes PAGE at the next free story ID and then
 * creates the story under a name. The tests then check deletion and renumbering, merge tests, the
 * story check point, numbered field names and sorting by number or by text.
 */
package com.fenrevia.storypad.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContentTest {

    private static void story(Content data, String name, String page) {
        // Fields are written at getNextStoryID before createStory, so they belong to the story
        // that call creates.
        int row = data.getNextStoryID();
        data.setTextFieldValue("PAGE", row, page);
        data.createStory(name);
    }

    @Test
    public void deletingMovesLaterStoriesDown() {
        Content data = new Content();
        story(data, "a", "1");
        story(data, "b", "2");
        // Story 1 is b; deleting a moves b to ID 0, and its changed flag moves with it.
        data.setStoryAsChanged(1);
        data.deleteStory("a");
        assertEquals(1, data.getStoryCount());
        assertEquals(0, data.returnID("b"));
        assertTrue(data.isStoryChanged(0));
        // Text is left in the next free row, and initialiseStory must clear it so it does not
        // enter the next story.
        data.setTextFieldValue("TEXT", data.getNextStoryID(), "left over");
        data.initialiseStory(data.getNextStoryID());
        assertEquals("", data.getField("TEXT", data.getNextStoryID()));
    }

    @Test
    public void mergeTestsCheckPointsAndIterativeHeaders() {
        Content data = new Content();
        assertNull(data.getMergeTest("story"));
        data.setMergeTest("story", 3);
        assertEquals("3", data.getMergeTest("story"));
        story(data, "a", "1");
        // The check point is taken while one story exists, so it stays 1 after b is added.
        data.setStoryCheckPoint();
        story(data, "b", "2");
        assertEquals(1, data.getStoryCheckPoint());
        data.setTextFieldValue("TEXT1", 1, "x");
        // TEXT1 is filled for story 1, so the scan gives the next free name, TEXT2, while on story
        // 0 TEXT1 is still free.
        assertEquals("TEXT2", data.scanIterativeHeader("TEXT", 1));
        assertEquals("TEXT1", data.scanIterativeHeader("TEXT", 0));
    }

    @Test
    public void sortsNumericallyOrByTextAndReversed() {
        Content data = new Content();
        story(data, "a", "<~START>10<~END>");
        story(data, "b", "9");
        story(data, "c", "100");
        // Sorting by number puts b (9) first and c (100) last, so a, whose 10 is wrapped in tags,
        // must sit between them.
        data.sort(0, "PAGE", false, "", false, "", false, "numeric_value", true);
        assertEquals("b", data.getField("STORYNAME", 0));
        assertEquals("c", data.getField("STORYNAME", 2));
        data.sort(1, "STORYNAME", true, "", false, "", false, "text", false);
        assertEquals("b", data.getField("STORYNAME", 0));
        assertEquals("c", data.getField("STORYNAME", 1));
        // returnID follows the new order, so b's ID is the row it was sorted into.
        assertEquals(0, data.returnID("b"));
    }
}
