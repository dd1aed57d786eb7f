/*
 * Indicator element for the today group; counts whole days between two millisecond times,
 * truncating toward zero.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

public class TodayDisplayElement extends DisplayElement {
    public TodayDisplayElement(Note note) {
        super(note);
    }

    public long getNumberOfDaysPassed(long time1, long time2) {
        return (time2 - time1) / (1000 * 60 * 60 * 24);
    }
}
