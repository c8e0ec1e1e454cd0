package com.fenrevia.utils;

/**
 * Pauses the calling thread for a number of seconds.
 */
public class sleep {

    public sleep(int seconds) {
        try {
            // The long multiply keeps large second counts from overflowing int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // An interrupt ends the pause early; setting the flag again lets the caller still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
