/*
 * Wraps one Note for the timeline, classifying it as someday, future or past and matching it by
 * object ID.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

import java.util.Date;

public class DisplayElement {
    protected Note mNote;

    public DisplayElement(Note note) {
        mNote = note;
    }

    // 3: past note, 4: someday note, 5: scheduled (future) note
    public int getItemViewType() {
        // A null note falls back to the past-note type.
        int returnValue = DisplayManager.VIEW_TYPE_MEMORY;
        if (mNote != null) {
            if (mNote.isSomeday()) {
                returnValue = DisplayManager.VIEW_TYPE_WISH;
            } else {
                Date nowDate      = new Date();
                Date currentNote1 = new Date(mNote.mDate);
                // mDate is a millisecond timestamp, and a note at or before now keeps the
                // past-note type.
                if (currentNote1.after(nowDate)) {
                    returnValue = DisplayManager.VIEW_TYPE_PLAN;
                }
            }
        }
        return returnValue;
    }

    public boolean isSame(Note note) {
        // Matches by identity first, then by equal mObjectId.
        return mNote != null && (mNote == note || mNote.mObjectId.equals(note.mObjectId));
    }

    public boolean isSame(String noteId) {
        // A note with no object ID never matches.
        return mNote.mObjectId == null ? false : mNote.mObjectId.equals(noteId);
    }

    public Note getNote() {
        return mNote;
    }
}
