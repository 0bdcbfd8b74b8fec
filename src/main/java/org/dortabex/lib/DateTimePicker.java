/*
 * Lets the user pick a date and then a time no earlier than a given number of seconds from now,
 * and sends the choice to native code as text. The dialogs are built on the main looper, and the
 * time dialog opens only after a date is chosen. Picks and cancels alike reach native code on the
 * GL thread through nativeOnDateTimePicked.
 */
package org.dortabex.lib;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;

import java.util.Calendar;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexEngine;

public class DateTimePicker {
    private static native void nativeOnDateTimePicked(String result);

    public static void showDateTimePicker(int aSecondsFromNow) {
        Context context = NorvanexActivity.getContext();
        
        new Handler(context.getMainLooper()).post(() -> {
            // Calculate current and allowed start times
            Calendar currentTime = Calendar.getInstance();
            // For example, aSecondsFromNow of 3600 puts the limit one hour ahead, and both dialogs
            // open at that day and hour.
            currentTime.add(Calendar.SECOND, aSecondsFromNow);
            final long allowedStartTimeMillis = currentTime.getTimeInMillis();
            final int currentYear = currentTime.get(Calendar.YEAR);
            final int currentMonth = currentTime.get(Calendar.MONTH);
            final int currentDay = currentTime.get(Calendar.DAY_OF_MONTH);
            final int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
            final int currentMinute = currentTime.get(Calendar.MINUTE);

            // Create and show DatePickerDialog
            final DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, monthOfYear, dayOfMonth) -> {
                // After date is picked, show TimePickerDialog
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, monthOfYear, dayOfMonth);

                // Uses a 24-hour clock and opens at the limit's hour and minute, even when a later
                // date was chosen.
                final TimePickerDialog timePickerDialog = new TimePickerDialog(context, (timeView, hourOfDay, minute) -> {
                    Calendar selectedTime = Calendar.getInstance();
                    // set keeps the seconds and milliseconds of the moment of picking, so a pick
                    // in the limit's own minute is compared against the limit's seconds.
                    selectedTime.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);

                    // A time earlier than the limit is reported as an empty string, the same as a
                    // cancel, so native code sees both as "no selection". Results reach native code
                    // on the GL thread.
                    if (selectedTime.getTimeInMillis() >= allowedStartTimeMillis) {
                        // Calendar months count from 0, hence the +1. There is no zero padding, so
                        // month index 0, day 7, hour 9 and minute 5 give "...-1-7 9:5".
                        String dateTime = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + hourOfDay + ":" + minute;
                        NorvanexEngine.runOnGLThread(() -> nativeOnDateTimePicked(dateTime));
                    } else {
                        NorvanexEngine.runOnGLThread(() -> nativeOnDateTimePicked(""));
                    }
                }, currentHour, currentMinute, true);
                
                timePickerDialog.setOnCancelListener(dialog -> {
                    NorvanexEngine.runOnGLThread(() -> nativeOnDateTimePicked(""));
                });
                
                timePickerDialog.show();
            }, currentYear, currentMonth, currentDay);

            // This blocks earlier days only; an earlier time on the limit's own day is still
            // caught by the check in the time callback.
            datePickerDialog.getDatePicker().setMinDate(allowedStartTimeMillis);
            datePickerDialog.setOnCancelListener(dialog -> {
                NorvanexEngine.runOnGLThread(() -> nativeOnDateTimePicked(""));
            });
            datePickerDialog.show();
        });
    }
}
