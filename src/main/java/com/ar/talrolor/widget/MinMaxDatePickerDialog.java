/*
 * Keeps a date picker dialog's chosen date within a minimum and maximum, shows the current choice
 * as the title in MM/dd/yyyy form, and can add a neutral button that switches between spinners and
 * a calendar view. On API 11 and above, the limits go to DatePicker.setMinDate/setMaxDate, and the
 * calendar view is then nudged so it applies them. Below API 11, the limits are kept in the
 * min/max fields, and onDateChanged snaps an out-of-range pick back to the bound it crossed. Every
 * constructor ends in init, which seeds the title calendar and, if asked, sets up the switch
 * button.
 */
package com.ar.talrolor.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A datepicker dialog that support minimum/maximum date settings */
public class MinMaxDatePickerDialog extends FixedDatePickerDialog {

    /**
     * Fallback limits, read only below API 11 by onDateChanged, which compares them with the
     * picker's year, zero-based month and day; setMinDateToday and setMaxDateToday overwrite them
     * with today's fields.
     */
    private int minYear = 1800;
    private int minMonth = 1;
    private int minDay = 1;
    private int maxYear = 9999;
    private int maxMonth = 12;
    private int maxDay = 31;

    private SimpleDateFormat formatter;
    private Calendar mCalendar;
    private boolean mCalendarViewSwitch = false;
    private DialogInterface.OnClickListener mViewSwitchClickListener;

    /**
     * Choose the jump direction in fixUpDatePickerCalendarView; when both are set, the minimum
     * branch is taken.
     */
    private boolean mIsMinDateSet = false;
    private boolean mIsMaxDateSet = false;

    public MinMaxDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean calendarViewSwitch) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        init(year, monthOfYear, dayOfMonth, calendarViewSwitch);
    }

    public MinMaxDatePickerDialog(Calendar dateToShow, Context context, int theme, OnDateSetListener callBack, boolean calendarViewSwitch) {
        super(dateToShow, context, theme, callBack);
        // Calendar.DATE is the same field as DAY_OF_MONTH, so this passes the same day value the
        // first constructor receives directly.
        init(dateToShow.get(Calendar.YEAR), dateToShow.get(Calendar.MONTH), dateToShow.get(Calendar.DATE), calendarViewSwitch);
    }

    public MinMaxDatePickerDialog(Calendar dateToShow, Context context, OnDateSetListener callBack, boolean calendarViewSwitch) {
        super(dateToShow, context, callBack);
        init(dateToShow.get(Calendar.YEAR), dateToShow.get(Calendar.MONTH), dateToShow.get(Calendar.DATE), calendarViewSwitch);
    }

    private void init(int year, int monthOfYear, int dayOfMonth, boolean calendarViewSwitch) {
        mCalendarViewSwitch = calendarViewSwitch;
        mCalendar = Calendar.getInstance();
        Date date = new Date();
        mCalendar.setTime(date);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DATE, dayOfMonth);
        formatter = new SimpleDateFormat("MM/dd/yyyy");
        // Calendar months start at zero while the pattern prints them from one, so month index 0
        // appears as "01".
        setTitle(formatter.format(mCalendar.getTime()));

        // The calendar view and the spinner toggles only exist on DatePicker from API 11, so the
        // switch button is added only there.
        if (Build.VERSION.SDK_INT >= 11 && mCalendarViewSwitch) {
            initCalendarViewSwitch();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton only returns the button once the dialog is built, hence after super.onCreate;
        // a listener set on the Button itself replaces AlertDialog's handler, which would dismiss
        // the dialog after the click.
        getButton(DatePickerDialog.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalendarViewSwitch();
            }
        });
    }

    public void setMaxDateToday() {
        mIsMaxDateSet = true;
        Calendar todayCal = Calendar.getInstance();
        Calendar maxCal = Calendar.getInstance();
        // maxCal (today at 23:59:59) is only read on the pre-11 path, and only its date fields are
        // taken.
        maxCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        if (Build.VERSION.SDK_INT >= 11) {
            DatePicker dp = getDatePicker();
            if (dp != null) {
                // Setting the maximum one second after now keeps today itself selectable.
                dp.setMaxDate(todayCal.getTimeInMillis() + 1000);
                fixUpDatePickerCalendarView(todayCal);
            }
        } else {
            maxYear = maxCal.get(Calendar.YEAR);
            maxMonth = maxCal.get(Calendar.MONTH);
            maxDay = maxCal.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Minimum date is set to be today.
     */

    public void setMinDateToday() {
        mIsMinDateSet = true;
        Calendar todayCal = Calendar.getInstance();
        Calendar minCal = Calendar.getInstance();
        minCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH), 1, 1, 1);

        if (Build.VERSION.SDK_INT >= 11) {
            DatePicker dp = getDatePicker();
            if (dp != null) {
                // Setting the minimum one second before now keeps today itself selectable.
                dp.setMinDate(todayCal.getTimeInMillis() - 1000);
                fixUpDatePickerCalendarView(todayCal);
            }
        } else {
            minYear = minCal.get(Calendar.YEAR);
            minMonth = minCal.get(Calendar.MONTH);
            minDay = minCal.get(Calendar.DAY_OF_MONTH);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DATE, day);
        setTitle(formatter.format(mCalendar.getTime()));

        // if build version >= 11, we are using the builtin event. otherwise, do it ourselves
        if (Build.VERSION.SDK_INT < 11) {
            // Compares year, then month, then day: with a minimum of month 4, day 10 in year Y, a
            // pick of month 4, day 9 in Y or any month below 4 in Y offends, while month 5, day 1
            // in Y does not.
            boolean minOffend = false;
            boolean maxOffend = false;

            if (year < minYear) {
                minOffend = true;
            } else if (year == minYear) {
                if (month < minMonth) {
                    minOffend = true;
                } else if (month == minMonth) {
                    if (day < minDay) {
                        minOffend = true;
                    }
                }
            }

            // The maximum is only checked when the minimum holds, so a pick can never be flagged
            // for both, and a minimum breach always snaps to the minimum.
            if (!minOffend) {
                if (year > maxYear) {
                    maxOffend = true;
                } else if (year == maxYear) {
                    if (month > maxMonth) {
                        maxOffend = true;
                    } else if (month == maxMonth) {
                        if (day > maxDay) {
                            maxOffend = true;
                        }
                    }
                }
            }

            if (minOffend || maxOffend) {
                int yy = minOffend ? minYear : maxYear;
                int mm = minOffend ? minMonth : maxMonth;
                int dd = minOffend ? minDay : maxDay;
                // updateDate calls onDateChanged again with the in-range date, which then passes
                // both checks and refreshes the title.
                view.updateDate(yy, mm, dd);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The neutral button only switches views; the other buttons go through the parent's
        // handling.
        if (which == DatePickerDialog.BUTTON_NEUTRAL) {
            toggleCalendarViewSwitch();
        } else {
            super.onClick(dialog, which);
        }
    }

    /**
     * Moves the calendar view of the DatePicker away from the given date and back again,
     * so that the min/max date limits take effect in the calendar view.
     */

    private void fixUpDatePickerCalendarView(Calendar todayCal) {
        if (Build.VERSION.SDK_INT >= 11) {
            DatePicker dp = getDatePicker();
            if (dp != null) {
                CalendarView cv = dp.getCalendarView();
                if (cv != null) {
                    // try to set a date between min and max date. it will trigger the updating of min/max date
                    if (mIsMinDateSet) {
                        // Jumps 24 months ahead and back to the same date without animation, so
                        // the calendar view redraws with the new minimum; the passed calendar is
                        // left as it came in.
                        todayCal.add(Calendar.MONTH, 24);
                        cv.setDate(todayCal.getTimeInMillis(), false, true);
                        todayCal.add(Calendar.MONTH, -24);
                        cv.setDate(todayCal.getTimeInMillis(), false, true);
                    } else if (mIsMaxDateSet) {
                        Calendar otherCal = (Calendar) todayCal.clone();
                        // If the given date lies past the maximum, the round trip starts one
                        // millisecond before the maximum instead, on a clone, so the caller's
                        // calendar is untouched.
                        if (todayCal.getTimeInMillis() > dp.getMaxDate())
                            otherCal.setTimeInMillis(dp.getMaxDate() - 1);
                        otherCal.add(Calendar.MONTH, -24);
                        cv.setDate(otherCal.getTimeInMillis(), false, true);
                        otherCal.add(Calendar.MONTH, 24);
                        cv.setDate(otherCal.getTimeInMillis(), false, true);
                    }
                }
            }
        }
    }


    private void initCalendarViewSwitch() {
        DatePicker dp = getDatePicker();
        if (dp != null) {
            // With the switch enabled, the dialog opens showing spinners only.
            dp.setCalendarViewShown(false);
            dp.setSpinnersShown(true);
        }

        // The label names the mode the button switches to; onCreate later also puts a direct click
        // listener on this button.
        setButton(BUTTON_NEUTRAL, getSwitchButtonText(), this);
    }

    private void toggleCalendarViewSwitch() {
        DatePicker dp = getDatePicker();
        if (dp != null) {
            dp.setCalendarViewShown(!dp.getCalendarViewShown());
            // Reads the state just set on the line above, so spinners are shown exactly when the
            // calendar view is hidden.
            dp.setSpinnersShown(!dp.getCalendarViewShown());
            Calendar todayCal = Calendar.getInstance();
            int y = dp.getYear();
            int m = dp.getMonth();
            int d = dp.getDayOfMonth();
            // Re-runs the min/max nudge from the picker's current date, so a freshly shown
            // calendar view respects the limits.
            todayCal.set(y, m, d);
            fixUpDatePickerCalendarView(todayCal);
        }
        getButton(BUTTON_NEUTRAL).setText(getSwitchButtonText());
    }

    private String getSwitchButtonText() {
        DatePicker dp = getDatePicker();
        String showWhat = "";
        if (dp != null) {
            // With no picker, the label is left empty.
            showWhat = dp.getCalendarViewShown() ? "Spinner" : "Calendar";
        }
        return showWhat;
    }
}
