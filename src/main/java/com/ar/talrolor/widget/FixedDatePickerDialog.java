/*
 * DatePickerDialog built from a Calendar that sends the chosen date only through its own OK
 * button. The Calendar constructors pass a null callback to the parent and then add their own
 * cancel and OK buttons. OK reads year, month and day from the picker and calls the caller's
 * listener. The five-argument constructor passes the listener straight to the parent and adds no
 * custom buttons.
 */
package com.ar.talrolor.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

public class FixedDatePickerDialog extends DatePickerDialog {

    public FixedDatePickerDialog(Calendar dateToShow, Context context, OnDateSetListener callBack) {
        // A null parent callback means the parent never calls back itself; only the OK button set
        // in initializePicker reports a date.
        super(context, null, dateToShow.get(Calendar.YEAR),
                dateToShow.get(Calendar.MONTH),
                dateToShow.get(Calendar.DAY_OF_MONTH));

        initializePicker(callBack);
    }

    public FixedDatePickerDialog(Calendar dateToShow, Context context, int theme, OnDateSetListener callBack) {
        super(context, theme, null, dateToShow.get(Calendar.YEAR),
                dateToShow.get(Calendar.MONTH),
                dateToShow.get(Calendar.DAY_OF_MONTH));

        initializePicker(callBack);
    }

    public FixedDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    /**
     * getDatePicker exists only from API 11, so older versions read the parent's private
     * mDatePicker field by reflection. Any exception here is caught and ignored, and the
     * constructor still completes.
     */
    private void initializePicker(final OnDateSetListener callback) {
        try {
            DatePicker datePicker;
            if (Build.VERSION.SDK_INT >= 11) {
                datePicker = getDatePicker();
            }
            else {
                Field pickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
                pickerField.setAccessible(true);
                datePicker = (DatePicker) pickerField.get(this);
            }

            setCancelable(true);
            // A null listener on the negative button just closes the dialog.
            setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
                    (OnClickListener) null);

            final DatePicker pickerForListener = datePicker;
            setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing focus first commits any value still being typed into the picker, so
                    // the getters return it.
                    pickerForListener.clearFocus();
                    callback.onDateSet(pickerForListener,
                            pickerForListener.getYear(),
                            pickerForListener.getMonth(),
                            pickerForListener.getDayOfMonth());
                }
            });

        } catch (Exception ignored) {
        }
    }
}
