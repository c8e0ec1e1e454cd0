package com.fenrevia.storypad.data;

import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.GetSignificantCharacters;
import com.fenrevia.utils.functions.NumberConversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Stories that jump to another page ("continued on page 12"), kept until their other part is
 * decoded so the two can be merged back into one. Saved between runs.
 */
public class Jump_Stories implements Serializable {

    private static final long serialVersionUID = 1L;

    /** characters of the story names compared (0 all, below 0 none) */
    private final int significantCharacters;

    /** stored story names in the order stored, their fields, checksums and days stored */
    private final ArrayList<String> names = new ArrayList<>();

    /**
     * Fields, checksum and day stored, each keyed by story name; names holds the order for
     * getJumpStoryAt.
     */
    private final HashMap<String, HashMap<String, String>> stories = new HashMap<>();

    private final HashMap<String, Integer> checksums = new HashMap<>(), days = new HashMap<>();

    private int today;

    /** the token delimiters are those of the stored fields' markup */
    public Jump_Stories(int significantCharacters, String startDelimiter, String endDelimiter) {
        this.significantCharacters = significantCharacters;
    }

    public void resetDate(int day) {
        today = day;
    }

    /** forgets the stories stored more than expiration days before day */
    public void expireValues(int significantCharacters, int day, int expiration) {
        // Iterates over a copy because removeStory changes names.
        for (String name : new ArrayList<>(names)) {
            // With day 200 and expiration 10, a story stored on day 190 is kept and 189 is
            // dropped.
            if (day - days.get(name) > expiration) {
                removeStory(name);
            }
        }
    }

    /** stores the story, whose attributes are its fields, with the checksum of its linking fields */
    public void setStory(String name, Element story, int checksum) {
        HashMap<String, String> fields = new HashMap<>();
        for (Object a : story.getAttributes()) {
            fields.put(((Attribute) a).getName(), ((Attribute) a).getValue());
        }
        // Storing a name again keeps its place in names and replaces its fields, checksum and day.
        if (!stories.containsKey(name)) {
            names.add(name);
        }
        stories.put(name, fields);
        checksums.put(name, checksum);
        // The day set by resetDate; 0 until it is first called.
        days.put(name, today);
    }

    public Element getStory(String name) {
        Element story = new Element("Story");
        // name must be stored; there is no empty result for an unknown one.
        for (Map.Entry<String, String> field : stories.get(name).entrySet()) {
            story.setAttribute(field.getKey(), field.getValue());
        }
        return story;
    }

    public void removeStory(String name) {
        names.remove(name);
        stories.remove(name);
        checksums.remove(name);
        days.remove(name);
    }

    public boolean isAJumpStory(String name) {
        return stories.containsKey(name);
    }

    /** the field of a stored story, or "" */
    public String getField(String field, String name) {
        HashMap<String, String> fields = stories.get(name);
        String value = fields == null ? null : fields.get(field);
        return value == null ? "" : value;
    }

    public int getJumpStoryKeyCount() {
        return names.size();
    }

    public String getJumpStoryAt(int i) {
        return names.get(i);
    }

    /**
     * the stored stories that are the other part of story name: the same checksum of linking
     * fields, another value of the differing field, the same significant characters of name, and
     * either its jump field (fieldToCheck) naming the story's common value (commonValue, with the
     * %FIELD% values filled in as digits or words) or the story's jump field (jumpText) naming its
     * own
     */
    public Vector<String> matches(String constant, String name, String fieldToCheck, String differingField,
                                  String commonValue, String jumpText, String commonValueInWords, int checksum,
                                  String differingValue) {
        Vector<String> found = new Vector<>();
        String significant = GetSignificantCharacters.get(name, significantCharacters);
        for (String stored : names) {
            // Skips the story itself, different linking checksums, the same differing value and
            // different significant characters.
            if (stored.equals(name) || checksums.get(stored) != checksum
                    || StripTags.strip(getField(differingField, stored)).equals(differingValue)
                    || !GetSignificantCharacters.get(stored, significantCharacters).equals(significant)) {
                continue;
            }
            // Lower-cased here, so commonValue and commonValueInWords must be lower case to match.
            String storedJump = StripTags.strip(getField(fieldToCheck, stored)).trim().toLowerCase();
            boolean namesStory = (commonValue.length() > 0 && storedJump.indexOf(commonValue) != -1)
                    || (commonValueInWords.length() > 0 && storedJump.indexOf(commonValueInWords) != -1);
            // The fill is lower-cased but jumpText is compared as given.
            boolean namedByStory = contains(jumpText, fill(constant, stored, false))
                    || contains(jumpText, fill(constant, stored, true));
            if (namesStory || namedByStory) {
                found.add(stored);
            }
        }
        return found;
    }

    private static boolean contains(String text, String value) {
        // An empty fill never matches, so a constant that fills to "" matches nothing.
        return value.length() > 0 && text.indexOf(value) != -1;
    }

    /** the constant with each %FIELD% replaced by the stored story's value, numbers as words if asked */
    private String fill(String constant, String stored, boolean words) {
        StringBuilder filled = new StringBuilder();
        // The -1 limit keeps trailing empty parts; odd parts are field names, so "see %PAGE%" with
        // PAGE 12 fills to "see 12".
        String[] parts = constant.split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                filled.append(parts[i]);
            } else {
                String value = StripTags.strip(getField(parts[i], stored)).trim();
                String word = words ? new NumberConversion().get(value) : null;
                // Where no word comes back, the value is kept as it is.
                filled.append(word == null ? value : word);
            }
        }
        return filled.toString().toLowerCase();
    }
}
