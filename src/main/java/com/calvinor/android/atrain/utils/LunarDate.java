/*
 * Converts a Gregorian instant to the Chinese calendar once, in the constructor, using ICU's
 * ChineseCalendar, and keeps the 1-based month, the day and a leap flag. getLunarText builds the
 * text from the name tables and puts 闰 in front for a leap month.
 */
package com.calvinor.android.atrain.utils;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * The Chinese lunar date of a day: month 1-12 and day 1-30, e.g. "三月初五".
 */
public final class LunarDate {

    public static final String[] monthNames = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
    private static final String[] tens = { "初", "十", "廿" };
    private static final String[] digits = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

    public int month;
    public int day;
    private final boolean leapMonth;

    public LunarDate(Calendar calendar) {
        this(calendar.getTime());
    }

    public LunarDate(Date date) {
        ChineseCalendar lunar = new ChineseCalendar(date);
        // ICU months start at 0; adding 1 makes month 1-12, which is why getLunarText indexes
        // monthNames with month - 1.
        month = lunar.get(ChineseCalendar.MONTH) + 1;
        day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        leapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    /**
     * 初一 to 初十, 十一 to 二十, 廿一 to 三十.
     */
    public static String dayName(int day) {
        // Day 20 gives digits[1] + 十 = 二十, and day 10 is taken out as 初十. Other days index both
        // tables, so day 23 gives tens[2] + digits[2] = 廿三 and day 5 gives 初五.
        if (day % 10 == 0) {
            return (day == 10 ? "初" : digits[day / 10 - 1]) + "十";
        }
        return tens[day / 10] + digits[day % 10 - 1];
    }

    public String getLunarText() {
        return (leapMonth ? "闰" : "") + monthNames[month - 1] + "月" + dayName(day);
    }
}
