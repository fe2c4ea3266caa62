package com.prolificinteractive.materialcalendarview.format;

import java.util.Calendar;
import java.util.Locale;

/**
 * Provides a human readable version of a weekday
 *
 */
public final class CalendarWeekDayFormatter implements WeekDayFormatter {

    private final Calendar calendar;

    /**
     * Format a weekday based on a calendar
     *
     * @throws java.lang.NullPointerException if calendar is null
     */
    public CalendarWeekDayFormatter(Calendar calendar) {
        // Reads the calendar once so its fields are computed
        calendar.get(Calendar.DAY_OF_WEEK);
        this.calendar = calendar;
    }

    /**
     * Use default locale to format a weekday
     */
    public CalendarWeekDayFormatter() {
        this(com.prolificinteractive.materialcalendarview.CalendarUtils.getInstance());
    }

    @Override
    public CharSequence format(int dayOfWeek) {
        // Moves the stored calendar itself, so every call shares and changes that one Calendar.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // The name uses the default locale at call time, not the calendar's locale.
        return calendar.getDisplayName(
                Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

}
