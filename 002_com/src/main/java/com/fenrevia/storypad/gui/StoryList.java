/*
 * Shows story name strings in a scrollable JList backed by a DefaultListModel. Add and remove
 * calls change the model and the list repaints from it, while selection and lookup calls read or
 * change the JList.
 */
package com.fenrevia.storypad.gui;

import java.awt.Color;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class StoryList extends JScrollPane
{
    /**
     * Holds the entries themselves; the JList only shows and selects them, so entry changes go
     * through this model.
     */
    private DefaultListModel<String> story_model;
    public JList story_list;

    public StoryList()
    {
        story_model = new DefaultListModel<>();

        story_list = new JList<>(story_model);
        // A fixed sample cell sets every row's width and height, so the list need not measure each
        // entry; setPrototypeCellValue can swap it later.
        story_list.setPrototypeCellValue("xxxxxxxxxxxxxxxx");
        this.getViewport().add(story_list);
    }

    public final void setSelectedIndices(int[] values)
    {
        story_list.setSelectedIndices(values);
        // An empty array clears the selection and has no first index to scroll to, so scrolling is
        // skipped.
        if (values.length > 0)
            story_list.ensureIndexIsVisible(values[0]);
    }

    public final void selectStory(int story_position)
    {
        story_list.setSelectedIndex(story_position);
        story_list.ensureIndexIsVisible(story_position);
    }

    public final Object[] getSelectedStories()
    {
        return story_list.getSelectedValues();
    }

    public final void setPrototypeCellValue(Object value)
    {
        story_list.setPrototypeCellValue(value);
    }

    public final int[] getSelection()
    {
        return story_list.getSelectedIndices();
    }

    public final void removeAllStories()
    {
        story_model.removeAllElements();
    }

    /**
     * Returns the position of the story in the list, or -1 if not present
     *
     */
    public final int getStoryPosition(String story_entry)
    {
        int index = -1;
        // Scans from the top, so with duplicate entries the first position wins; setting ii to j
        // ends the loop at that match.
        for (int ii = 0, j = getCount(); ii < j; ii++)
        {
            if (story_list.getModel().getElementAt(ii).equals(story_entry))
            {
                index = ii;
                ii = j;
            }
        }
        return index;
    }

    public final void addStory(String story)
    {
        story_model.addElement(story);
    }

    public final void removeStoryAt(int story_position)
    {
        // Vector-backed removal throws ArrayIndexOutOfBoundsException for a position outside the
        // model.
        story_model.removeElementAt(story_position);
    }

    public final Object getSelectedStory()
    {
        return story_list.getSelectedValue();
    }

    public final int getStorySize()
    {
        return story_model.size();
    }

    public final int getSelected()
    {
        return story_list.getSelectedIndex();
    }

    /**
     * Number of elements in list
     *
     */
    public final int getCount()
    {
        return story_model.getSize();
    }

    public final void setColor(Color color)
    {
        story_list.setForeground(color);
    }

    public final void deselectAll()
    {
        story_list.clearSelection();
    }
}
