/*
 * Shows a stored date-time read-only as one text line: medium date, short time and a GMT offset
 * label. The bound list holds the date string at index 0 and an offset in seconds at index 1, and
 * the offset is added to the parsed instant before formatting. When the date string is missing or
 * unparseable, the current time is shown with the device zone's current offset.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.heapanalytics.android.internal.HeapInternal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DatetimeROWidget extends Widget {

    private final SimpleDateFormat utcFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    private final DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private final DateFormat timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    private final TextView textView;
    private int tzOffset;

    public DatetimeROWidget(Context context, DataNotifier notifier, Field field, Map<String, Object> data) {
        super(context, notifier, field, data);
        initialize(context, R.layout.widget_datetime_picker_read_only);
        textView = findViewById(R.id.text);

        try {
            // A stored value that is not a Long falls back to 0, and a null gives 0; e.g. 3600
            // becomes 3600000 ms.
            Long offset = (Long)getValueFromList(data, field.getBinding(), 1);
            tzOffset = offset == null ? 0 : (int)(offset * 1000); // seconds -> millis
        }
        catch (ClassCastException | IndexOutOfBoundsException e) {
            tzOffset = 0;
        }

        Date date;
        try {
            String dateStr = (String) getValueFromList(data, field.getBinding(), 0);
            date = utcFmt.parse(dateStr);
        }
        catch (ClassCastException | NullPointerException | ParseException e) {
            // no default date provided so construct one from now and the default timezone
            date = new Date();
            TimeZone tz = TimeZone.getDefault();
            // The fallback replaces any stored offset with the device zone's, adding DST savings
            // when now is in daylight time.
            tzOffset = tz.getRawOffset();
            if (tz.inDaylightTime(date)) {
                tzOffset += tz.getDSTSavings();
            }
            // Subtracting the offset here cancels the addition below, so the shown wall time is
            // the current one: e.g. with +3600000 ms, now minus one hour plus one hour.
            date = new Date(date.getTime() - tzOffset);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MILLISECOND, tzOffset);
        setValue(calendar);
    }

    private void setValue(Calendar calendar) {
        String timezoneId = getTimeZoneId(tzOffset);
        String datetimeStr = dateFmt.format(calendar.getTime()) + " " + timeFmt.format(calendar.getTime()) + " " + timezoneId;

        HeapInternal.suppress_android_widget_TextView_setText(textView, datetimeStr);
    }

    /**
     * The sign comes from the branch and the magnitude from the absolute value: -18000000 ms is
     * 300 minutes, giving GMT-05:00.
     */
    private String getTimeZoneId(int offset) {
        String timezoneId = "GMT";
        // e.g. 19800000 ms is 330 minutes, shown as
        // "GMT+05:30". Zero offset gives plain "GMT".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset));
        if (offset > 0) {
            timezoneId += String.format(Locale.getDefault(), "+%02d:%02d", minutes / 60, minutes % 60);
        }
        else if (offset < 0) {
            timezoneId += String.format(Locale.getDefault(), "-%02d:%02d", minutes / 60, minutes % 60);
        }
        return timezoneId;
    }
}
