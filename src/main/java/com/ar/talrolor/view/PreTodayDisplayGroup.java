/*
 * A dated section group whose indicator wraps a Note at the anchor date and whose add places notes
 * at findAddIndex, appending when it returns -1.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

import java.util.Date;

public class PreTodayDisplayGroup extends DisplayGroup {
    public PreTodayDisplayGroup(Date group) {
        super(group);
    }

    @Override
    public void setupDisplayElement() {
        mGroupIndicatorElement = new DisplayElement(new Note(mGroup));
    }

    @Override
    public boolean shouldHave(Note note) {
        Date date = new Date(note.mDate);
        // Accepts later days of the anchor's month: an anchor on the 3rd takes the 10th, not the
        // 1st.
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth() && mGroup.getDate() < date.getDate();
    }

    @Override
    public void add(Note note, int inParentPos) {
        int addIndex = findAddIndex(note);
        DisplayElement displayElement = new DisplayElement(note);
        if (addIndex != -1) {
            mElementList.add(addIndex, displayElement);
        } else {
            mElementList.add(displayElement);
        }
    }
}
