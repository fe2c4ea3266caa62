package com.prolificinteractive.materialcalendarview.format;

import android.support.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Converts the date to a string using SimpleDateFormat with a pattern of 'd'
 * and the default locale.
 */
public final class DateFormatDayFormatter implements DayFormatter {

    /**
     * One formatter instance per formatter object, reused for every call.
     */
    private final DateFormat dateFormat;

    public DateFormatDayFormatter() {
        // The locale is fixed when constructed; later default-locale changes are not picked up.
        this.dateFormat = new SimpleDateFormat("d", Locale.getDefault());
    }

    @NonNull
    @Override
    public String format(@NonNull CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
