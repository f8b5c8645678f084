package com.elvoto.enshop.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reformats dates given as Date.toString() text.
 */
public class DateFormatter {

    private static final String DATE_TO_STRING_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * Text that is not in Date.toString() form, such as "null", is returned unchanged.
     */
    public String formatDateFromString(String input, String outputPattern) {
        try {
            Date date = new SimpleDateFormat(DATE_TO_STRING_PATTERN, Locale.US).parse(input);
            return new SimpleDateFormat(outputPattern, Locale.US).format(date);
        } catch (ParseException e) {
            return input;
        }
    }

    public String formatTimeFromString(String input) {
        return formatDateFromString(input, "hh:mm a");
    }
}
