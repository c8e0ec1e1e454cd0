package com.fenrevia.storypad.data;

import com.fenrevia.utils.StripTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jpedal.utils.ToInteger;

/**
 * The stories of the file being decoded, one row per story, each a set of fields by name. Stories
 * 0 to getStoryCount()-1 are made; the row at getNextStoryID() is the one being filled, which
 * createStory makes a story under its name (STORYNAME).
 */
public class Content {

    /**
     * A story's fields by name and whether it has changed.
     */
    private static class Row {
        Map<String, Object> fields = new HashMap<>();
        boolean changed = false;
    }

    private final List<Row> rows = new ArrayList<>();

    private int storyCount = 0;

    private int checkPoint = 0;

    /** merge keys of the stories made, to the story's id */
    private final HashMap<String, String> mergeTests = new HashMap<>();

    private Row row(int id) {
        // Pads with empty rows up to id, so a write to any id succeeds; reads through
        // getObjectField never grow the list.
        while (rows.size() <= id) {
            rows.add(new Row());
        }
        return rows.get(id);
    }

    public int getStoryCount() {
        return storyCount;
    }

    /** the row being filled */
    public int getNextStoryID() {
        return storyCount;
    }

    /** the value of field in row id, or "" */
    public String getField(String field, int id) {
        Object value = getObjectField(field, id);
        return value == null ? "" : value.toString();
    }

    public Object getObjectField(String field, int id) {
        // An id outside the rows gives null, which getField turns into "".
        return id < 0 || id >= rows.size() ? null : rows.get(id).fields.get(field);
    }

    public void setTextFieldValue(String field, int id, String value) {
        row(id).fields.put(field, value);
    }

    /** makes the row being filled a story called name */
    public void createStory(String name) {
        row(storyCount).fields.put("STORYNAME", name);
        storyCount++;
    }

    /** adds a story called name whose fields are the attributes of story */
    public void createStory(String name, Element story) {
        Row added = new Row();
        for (Object a : story.getAttributes()) {
            added.fields.put(((Attribute) a).getName(), ((Attribute) a).getValue());
        }
        added.fields.put("STORYNAME", name);
        // Inserted before the row being filled, which moves up one and is still the row being
        // filled after the increment.
        rows.add(storyCount, added);
        storyCount++;
    }

    /** the story as an element whose attributes are its fields */
    public Element getStory(int id) {
        Element story = new Element("Story");
        for (Map.Entry<String, Object> field : row(id).fields.entrySet()) {
            // Only text values become attributes; other objects are left out.
            if (field.getValue() instanceof String) {
                story.setAttribute(field.getKey(), (String) field.getValue());
            }
        }
        return story;
    }

    /** the number of the story called name, or -1 */
    public int returnID(String name) {
        for (int i = 0; i < storyCount; i++) {
            // Searches only made stories, and the first match wins.
            if (name.equals(rows.get(i).fields.get("STORYNAME"))) {
                return i;
            }
        }
        return -1;
    }

    /** the number of the story called name as text, or "" */
    public String getStoryID(String name) {
        int id = returnID(name);
        return id == -1 ? "" : String.valueOf(id);
    }

    /** true when a story is already called name */
    public boolean isUnique(String name) {
        return returnID(name) != -1;
    }

    /** removes story id; the later stories move down one */
    public void deleteStory(int id) {
        if (id >= 0 && id < rows.size()) {
            rows.remove(id);
            // Removing a row at or past storyCount leaves the count as it is.
            if (id < storyCount) {
                storyCount--;
                // Keeps the checkpoint on the same first unprocessed story.
                if (checkPoint > id) {
                    checkPoint--;
                }
            }
        }
    }

    public void deleteStory(String name) {
        deleteStory(returnID(name));
    }

    /** empties row id */
    public void initialiseStory(int id) {
        rows.set(id, new Row());
        row(id);
    }

    public boolean isStoryChanged(int id) {
        return id >= 0 && id < rows.size() && rows.get(id).changed;
    }

    public void setStoryAsChanged(int id) {
        row(id).changed = true;
    }

    /** the id (as text) of the story made under this merge key, or null */
    public String getMergeTest(String key) {
        return mergeTests.get(key);
    }

    public void setMergeTest(String key, int id) {
        mergeTests.put(key, String.valueOf(id));
    }

    /** the first story not yet processed */
    public int getStoryCheckPoint() {
        return checkPoint;
    }

    /** marks every story made so far as processed */
    public void setStoryCheckPoint() {
        checkPoint = storyCount;
    }

    /** the field name with the lowest number from 1 that is still empty in row id (TEXT1, TEXT2 ...) */
    public String scanIterativeHeader(String field, int id) {
        int n = 1;
        // With TEXT1 and TEXT2 filled this gives TEXT3; an empty TEXT1 gives TEXT1 even if TEXT2
        // is filled.
        while (getField(field + n, id).length() > 0) {
            n++;
        }
        return field + n;
    }

    /** true when the field of the story names an image */
    public boolean hasImage(String field, int id) {
        // Any non-empty value counts as naming an image.
        return getField(field, id).length() > 0;
    }

    public boolean isImage(int id) {
        return getField("TYPE", id).equals("IMAGE");
    }

    /**
     * sorts the stories from start by up to three fields, each ascending or reversed; a type of
     * numeric_value compares the fields as numbers, anything else as text; stripTags compares
     * them without their tags
     */
    public void sort(int start, String field1, boolean reverse1, String field2, boolean reverse2,
                     String field3, boolean reverse3, String type, boolean stripTags) {
        // Numeric whenever type contains "numeric" anywhere.
        boolean numeric = type.indexOf("numeric") != -1;
        Comparator<Row> order = by(field1, reverse1, numeric, stripTags);
        if (field2.trim().length() > 0) {
            order = order.thenComparing(by(field2, reverse2, numeric, stripTags));
        }
        // field3 is used even when field2 is blank.
        if (field3.trim().length() > 0) {
            order = order.thenComparing(by(field3, reverse3, numeric, stripTags));
        }
        // The sublist sorts the rows in place; the row being filled and any later rows are
        // untouched.
        rows.subList(start, storyCount).sort(order);
    }

    private static Comparator<Row> by(String field, boolean reverse, boolean numeric, boolean stripTags) {
        Comparator<Row> order;
        if (numeric) {
            // Numeric comparison always strips tags, whatever stripTags says.
            order = Comparator.comparingInt(r -> ToInteger.getInteger(StripTags.strip(value(r, field))));
        } else {
            order = Comparator.comparing(r -> stripTags ? StripTags.strip(value(r, field)) : value(r, field));
        }
        return reverse ? order.reversed() : order;
    }

    private static String value(Row r, String field) {
        Object value = r.fields.get(field);
        return value == null ? "" : value.toString();
    }
}
