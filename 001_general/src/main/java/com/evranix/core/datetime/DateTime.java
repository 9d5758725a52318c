/*
 * Formats the local clock's current date and time as text through two fixed patterns, and each
 * call reads the clock anew.
 */
package com.evranix.core.datetime;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Current date and time as text.
 */
public class DateTime {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * HH is the 24-hour clock, so afternoon hours read 13 to 23.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static String getDate() {
        return LocalDateTime.now().format(DATE);
    }

    public static String getTime() {
        return LocalDateTime.now().format(TIME);
    }
}
