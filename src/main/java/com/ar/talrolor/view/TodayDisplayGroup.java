/*
 * The today section. Its indicator is a TodayDisplayElement, and it accepts notes on the anchor's
 * exact day. belong2Pre and belong2Post tell DisplayManager whether other notes in the same month
 * fall before or after that day.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

import java.util.Date;

public class TodayDisplayGroup extends DisplayGroup {
    public TodayDisplayGroup(Date group) {
        super(group);
    }

    @Override
    public void setupDisplayElement() {
        mGroupIndicatorElement = new TodayDisplayElement(new Note(mGroup));
    }

    @Override
    public boolean shouldHave(Note note) {
        Date date = new Date(note.mDate);
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth() && mGroup.getDate() == date.getDate();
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

    /**
     * Moves the anchor to now and writes the same time into the indicator's note, so the header
     * shows the new day.
     */
    public void refresh() {
        mGroup = new Date();
        mGroupIndicatorElement.getNote().mDate = mGroup.getTime();
    }

    @Override
    public boolean remove(Note note) {
        boolean removed = false;
        DisplayElement toBeRemoved = null;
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

    /**
     * Example with the anchor on the 15th: a note on the 3rd of that month and year gives
     * belong2Pre true, one on the 20th gives belong2Post true, and one in another month gives both
     * false.
     */
    public boolean belong2Pre(Note note) {
        Date date = new Date(note.mDate);
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth() && mGroup.getDate() > date.getDate();
    }

    public boolean belong2Post(Note note) {
        Date date = new Date(note.mDate);
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth() && mGroup.getDate() < date.getDate();
    }

    /**
     * Position 0 is the indicator and gets VIEW_TYPE_TODAY; every other position reports
     * VIEW_TYPE_MEMORY.
     */
    @Override
    public int getItemViewType(int position) {
        int offsetPos = position;
        int viewType = DisplayManager.VIEW_TYPE_MEMORY;

        int offsetCount = mElementList.size() + 1;
        if (offsetPos < offsetCount && offsetPos == 0) {
            viewType = DisplayManager.VIEW_TYPE_TODAY;
        }
        return viewType;
    }
}
