package com.fenrevia.utils.functions;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The number of today's day since 1 January 2000.
 */
public class DayOfCentury {

    public static int getDayOfCentury() {
        // Today is taken in the default time zone, and 1 January 2000 gives 0.
        return (int) ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), LocalDate.now());
    }
}
