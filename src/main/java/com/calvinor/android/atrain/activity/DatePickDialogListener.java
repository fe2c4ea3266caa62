/*
 * Keeps the calendar view, date and callback captured when the date dialog is built and passes
 * them, with the dialog, to BaseActivity.onPositiveClick on a button press.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Date;

final class DatePickDialogListener implements DialogInterface.OnClickListener {

    private final MaterialCalendarView calendarView;
    private final Date date;
    private final BaseActivity.DateCallback callback;

    DatePickDialogListener(MaterialCalendarView calendarView, Date date,
            BaseActivity.DateCallback callback) {
        this.calendarView = calendarView;
        this.date = date;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button given this listener confirms.
        BaseActivity.onPositiveClick(calendarView, date, callback, dialog);
    }

}
