/*
 * Checks LunarDate's lunar month and day names for Gregorian dates, a leap month included, and
 * dayName for single days.
 */
package com.calvinor.android.atrain.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LunarDateTest {

    private static LunarDate on(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence month - 1; noon keeps the date clear of midnight.
        calendar.set(year, month - 1, day, 12, 0);
        return new LunarDate(calendar);
    }

    @Test
    public void namesTheLunarMonthAndDay() {
        assertEquals("正月初一", on(2024, 2, 10).getLunarText());
        assertEquals("腊月三十", on(2024, 2, 9).getLunarText());
        assertEquals("八月十五", on(2024, 9, 17).getLunarText());
        assertEquals("闰二月初一", on(2023, 3, 22).getLunarText());
        // Nine days after 10 February's 正月初一, so month 1, day 1 + 9 = 10.
        LunarDate date = on(2024, 2, 19);
        assertEquals(1, date.month);
        assertEquals(10, date.day);
        assertEquals("初十", LunarDate.dayName(10));
        assertEquals("二十", LunarDate.dayName(20));
        assertEquals("廿一", LunarDate.dayName(21));
    }
}
