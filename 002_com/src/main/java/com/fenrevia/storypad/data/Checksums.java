package com.fenrevia.storypad.data;

import com.fenrevia.utils.functions.DayOfCentury;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The checksum of each story written, by key, with the day it was last written, so that an
 * unchanged story is not written again. Saved between runs.
 */
public class Checksums implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> keys = new ArrayList<>();

    private final List<Integer> checksums = new ArrayList<>();

    private final List<Integer> days = new ArrayList<>();

    /**
     * Restored from the saved object on deserialisation, so it holds the last run's day until
     * resetToday.
     */
    private int today = DayOfCentury.getDayOfCentury();

    /** set when the clock was found earlier than on the last run */
    private boolean clocked = false;

    /** the position of key, or -1 */
    public int returnKey(String key) {
        return keys.indexOf(key);
    }

    public int getChecksum(String key) {
        return checksums.get(keys.indexOf(key));
    }

    public void resetChecksum(int index, int checksum) {
        checksums.set(index, checksum);
        days.set(index, today);
    }

    /** stores the checksum of a new key (index is -1 for a key not held yet) */
    public void addChecksum(int index, int checksum, String key) {
        keys.add(key);
        checksums.add(checksum);
        days.add(today);
    }

    /** takes today's date, noting if the clock has gone back since the last run */
    public void resetToday() {
        int now = DayOfCentury.getDayOfCentury();
        // True only when today's day number is below the one saved.
        clocked = now < today;
        today = now;
    }

    public boolean hasBeenClocked() {
        return clocked;
    }

    /** forgets the checksums not written in the last expiration days */
    public void expireValues(int expiration) {
        // Walks backwards so removals do not shift entries not yet visited; the three lists stay
        // parallel.
        for (int i = keys.size() - 1; i >= 0; i--) {
            // With today 100 and expiration 10, a day of 90 is kept and 89 is dropped.
            if (today - days.get(i) > expiration) {
                keys.remove(i);
                checksums.remove(i);
                days.remove(i);
            }
        }
    }
}
