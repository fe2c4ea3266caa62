package com.prolificinteractive.materialcalendarview.format;

/**
 * Allows use of Strings or CharSequences for weekdays.
 * <br/>

 */
public final class ArrayWeekDayFormatter implements WeekDayFormatter {

    private final CharSequence[] weekDayLabels;

    /**
     * Format a weekday based on an array of CharSequences.
     *
     * @param weekDays charsequences in an array indexed by Calendar.getDayOfWeek
     * @see java.util.Calendar#get(int)
     * @throws java.lang.IllegalArgumentException if weekDays is null or its length is not 7
     */
    public ArrayWeekDayFormatter(CharSequence[] weekDays) {
        if (weekDays == null) {
            throw new IllegalArgumentException("Cannot be null");
        }
        if (weekDays.length != 7) {
            throw new IllegalArgumentException("Array must contain exactly 7 elements");
        }
        // Kept as given, not copied, so later edits to the caller's array change the output.
        this.weekDayLabels = weekDays;
    }

    @Override
    public CharSequence format(int dayOfWeek) {
        // Expects 1 to 7 as in Calendar. For example, MONDAY (2) reads index 1. Other values throw
        // ArrayIndexOutOfBoundsException.
        return weekDayLabels[dayOfWeek - 1];
    }

}
