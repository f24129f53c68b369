package com.syvonex.engage.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions: the database keeps "yyyy-MM-dd HH:mm:ss" and the wire ISO-8601
 * "yyyy-MM-dd'T'HH:mm:ss'Z'", both in UTC. Text that does not parse gives null.
 */
public class DateTimeHelper {

    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * A new formatter on every call, because SimpleDateFormat keeps mutable state and is not
     * thread-safe. Fixing the zone to UTC keeps stored and wire times free of the device's offset.
     */
    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt;
    }

    private static Date parse(String pattern, String text) {
        if (text == null)
            return null;
        try {
            // DateFormat.parse(String) needs only a leading match, so characters after a valid
            // date are ignored.
            return utc(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getDateFromDbFormat(String text) {
        return parse(DB_FORMAT, text);
    }

    public static Date getDateFromUtcFormat(String text) {
        return parse(UTC_FORMAT, text);
    }

    public static String getDbFormatFromDate(Date date) {
        // A null date gives null here, but getFormattedDate gives "".
        return date == null ? null : utc(DB_FORMAT).format(date);
    }

    public static String getUtcFormatFromDate(Date date) {
        return date == null ? null : utc(UTC_FORMAT).format(date);
    }

    /** The date and time as the user's locale shows them. */
    public static String getFormattedDate(Date date) {
        // Uses the device's default locale and time zone, unlike the UTC methods above.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
