/*
 * Editable date-time field with date, time and GMT offset labels that open picker dialogs unless
 * the field is read-only. It loads its value like the read-only variant: a date string at index 0
 * and an offset in seconds at index 1, falling back to now in the device zone. The calendar holds
 * the offset-shifted wall time, and every change passes through setValue, which updates the labels
 * and reports the shifted-back date string and offset seconds through the notifier.
 */
package com.syvonex.engage.view.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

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

public class DatetimeWidget extends Widget
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private final SimpleDateFormat utcFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    private final DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private final DateFormat timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Wall-clock value shown and edited by the pickers, already shifted by tzOffset.
     */
    Calendar calendar;
    /**
     * Offset in milliseconds, set only in the constructor, so picker edits never change the zone.
     */
    int tzOffset;
    private final boolean enabled;
    private final TextView tvDateValue;
    private final TextView tvTimeValue;
    private final TextView tvTimeZone;

    public DatetimeWidget(Context context, DataNotifier notifier, Field field, Map<String, Object> data) {
        super(context, notifier, field, data);
        initialize(context, R.layout.widget_datetime_picker);

        // Read-only fields get the disabled colour, and their click handlers below do nothing.
        enabled = !field.getReadonly();
        int enabledId = enabled ? R.color.text_enabled : R.color.text_disabled;
        int color;

        tvDateValue = findViewById(R.id.datetime_date_value);
        color = ContextCompat.getColor(getContext(), enabledId);
        tvDateValue.setTextColor(color);

        tvTimeValue = findViewById(R.id.datetime_time_value);
        color = ContextCompat.getColor(getContext(), enabledId);
        tvTimeValue.setTextColor(color);

        tvTimeZone = findViewById(R.id.datetime_time_zone);
        color = ContextCompat.getColor(getContext(), enabled ? R.color.text_timezone : R.color.text_disabled);
        tvTimeZone.setTextColor(color);

        try {
            // e.g. a stored 19800 becomes 19800000 ms; a null offset gives 0, and a non-Long value
            // is caught below.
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
            // The fallback drops any stored offset in favour of the device zone's current one, DST
            // included.
            tzOffset = tz.getRawOffset();
            if (tz.inDaylightTime(date)) {
                tzOffset += tz.getDSTSavings();
            }
            // Cancelled by the addition after the calendar is set, so the shown value is the
            // current time.
            date = new Date(date.getTime() - tzOffset);
        }

        calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MILLISECOND, tzOffset);
        // Called during construction, so the notifier receives a value before any user edit,
        // including the fallback current time.
        setValue(calendar);

        tvDateValue.setOnClickListener(view -> {
            if (enabled) {
                // Seeded from the current calendar; Calendar.MONTH and the dialog both use
                // zero-based months.
                DatePickerDialog dpd = new DatePickerDialog(context, R.style.DatePickerDialogTheme, DatetimeWidget.this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        // Day precision hides the time label, which also leaves the time picker unreachable.
        tvTimeValue.setVisibility(isDayPrecision() ? View.GONE : View.VISIBLE);
        tvTimeValue.setOnClickListener(view -> {
            if (enabled) {
                // The last argument requests a 24-hour picker.
                TimePickerDialog tpd = new TimePickerDialog(context, R.style.TimePickerDialogTheme, DatetimeWidget.this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show();
            }
        });
    }

    private void setValue(Calendar calendar) {
        HeapInternal.suppress_android_widget_TextView_setText(tvDateValue, dateFmt.format(calendar.getTime()));
        HeapInternal.suppress_android_widget_TextView_setText(tvTimeValue, timeFmt.format(calendar.getTime()));
        HeapInternal.suppress_android_widget_TextView_setText(tvTimeZone, getTimeZoneId(tzOffset));
        // A clone is shifted back by the offset so the shown calendar keeps its wall time; e.g.
        // 10:00 shown with +3600000 ms is reported as 09:00 with offset 3600.
        Calendar utcCal = (Calendar) calendar.clone();
        utcCal.add(Calendar.MILLISECOND, -tzOffset);
        notifier.onDataValueChanged(field.getBinding(), utcFmt.format(utcCal.getTime()), tzOffset / 1000L);
    }

    private String getTimeZoneId(int offset) {
        String timezoneId = "GMT";
        // e.g. 19800000 ms is 330 minutes, shown as
        // "GMT+05:30".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset));
        if (offset > 0) {
            timezoneId += String.format(Locale.getDefault(), "+%02d:%02d", minutes / 60, minutes % 60);
        }
        else if (offset < 0) {
            timezoneId += String.format(Locale.getDefault(), "-%02d:%02d", minutes / 60, minutes % 60);
        }
        return timezoneId;
    }

    /**
     * Device zone offset at the given date, including DST savings when that date falls in daylight
     * time.
     */
    private int getTimeZoneOffset(Date date) {
        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getRawOffset();
        if (tz.inDaylightTime(date)) {
            offsetMillis += tz.getDSTSavings();
        }
        return offsetMillis;
    }

    private boolean isDayPrecision() {
        String value = field.getValue("precision");
        return value != null && value.equals("day");
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only year, month and day change; hour, minute and seconds are kept.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        setValue(calendar);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Only hour and minute change; the date and seconds are kept.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        setValue(calendar);
    }
}
