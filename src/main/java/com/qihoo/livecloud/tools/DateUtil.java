/*
 * Formats the current time in the default time zone, with a new formatter on each call so threads
 * share nothing. Locale.US keeps digits in ASCII whatever the device language.
 */
package com.qihoo.livecloud.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text.
 */
public class DateUtil {

    /** The local date and time now, in the given SimpleDateFormat pattern, e.g. "yyyyMMdd". */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
