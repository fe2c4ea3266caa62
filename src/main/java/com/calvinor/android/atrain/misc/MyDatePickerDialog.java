/*
 * A date picker dialog whose title follows the selected date, showing the weekday and a
 * lunar-calendar date. The constructor and onDateChanged both route through updateTitle. It builds
 * a Calendar from the picked fields, derives the weekday and a ChineseCalendar string from it, and
 * falls back to a month-day-weekday pattern if any of that throws.
 */
package com.calvinor.android.atrain.misc;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.calvinor.android.atrain.utils.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyDatePickerDialog extends DatePickerDialog {

	private final static String[] weekdayNames = new String[] { "日", "一", "二",
			"三", "四", "五", "六" };
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日E");

	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		updateTitle(year, month, day);
	}

	private void updateTitle(int year, int month, int day) {
		// getInstance starts at the current moment, so only the year, month and day are
		// overwritten and the time of day is kept.
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			ChineseCalendar chineseCalendar = new ChineseCalendar(calendar);
			int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives the
			// array index; Wednesday is 4, which gives index 3.
			String dayOfWeek = "周" + weekdayNames[intDayOfWeek - 1];
			this.setTitle(dayOfWeek + " 农历" + chineseCalendar.toString());
		} catch (Exception e) {
			try {
				// The fallback uses the "MM月dd日E" pattern on the same calendar, and a failure here
				// leaves the title unchanged.
				this.setTitle(dateFormat.format(calendar.getTime()));
			} catch (Exception e1) {
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}
}
