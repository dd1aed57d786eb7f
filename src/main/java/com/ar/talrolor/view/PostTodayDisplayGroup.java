/*
 * A dated section group that inserts notes at findAddIndex, appending when it returns -1, and
 * removes one matching element per call; its indicator wraps a Note built from the anchor date.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

import java.util.Date;

public class PostTodayDisplayGroup extends DisplayGroup {
    public PostTodayDisplayGroup(Date group) {
        super(group);
    }

    @Override
    public void setupDisplayElement() {
        mGroupIndicatorElement = new DisplayElement(new Note(mGroup));
    }

    @Override
    public boolean shouldHave(Note note) {
        Date date = new Date(note.mDate);
        // Accepts notes in the anchor's year and month on an earlier day: an anchor on the 20th
        // takes the 12th but not the 25th or any day in another month.
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth() && mGroup.getDate() > date.getDate();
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

    @Override
    public boolean remove(Note note) {
        boolean removed = false;
        DisplayElement toBeRemoved = null;
        // The loop has no break, so if several elements match, only the last one is removed.
        for (int i = 0; i < mElementList.size(); ++i) {
            if (mElementList.get(i).isSame(note)) {
                toBeRemoved = mElementList.get(i);
            }
        }
        if (toBeRemoved != null) {
            mElementList.remove(toBeRemoved);
            removed = true;
        }
        return removed;
    }
}
