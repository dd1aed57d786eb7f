/*
 * Holds the notes of one calendar month for a timeline that shows a header row and then rows of
 * two notes. Notes are inserted by add at an ordered position and found, updated or removed by
 * object ID. They are read back row by row through getCount, getItem and getItemViewType, which
 * must keep the same row mapping. The header row is a DisplayElement built from a Note made from
 * the group date.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.data.Note;

import java.util.ArrayList;
import java.util.Date;

public class DisplayGroup {
    protected Date               mGroup;
    protected ArrayList<DisplayElement> mElementList    = new ArrayList<DisplayElement>();
    protected DisplayElement             mGroupIndicatorElement;
    /**
     * This buffer is reused by every getItem call and refilled on the next one, so a caller must
     * finish with a returned row before asking for another.
     */
    private ArrayList<DisplayElement> returnValue = new ArrayList<DisplayElement>();

    public DisplayGroup(Note firstNote) {
        mGroup = new Date(firstNote.mDate);
        setupDisplayElement();
    }

    public DisplayGroup(Date firstDay) {
        mGroup = firstDay;
        setupDisplayElement();
    }

    public ArrayList<Note> gatherElements() {
        ArrayList<Note> returnValue = new ArrayList<Note>();
        for (DisplayElement e : mElementList) {
            returnValue.add(e.getNote());
        }
        return returnValue;
    }

    public void clean() {
        // Empties the notes only; the group date and the header element stay.
        mElementList.clear();
    }

    public void setupDisplayElement() {
        // Rows at position 0 return this element.
        mGroupIndicatorElement = new DisplayElement(new Note(mGroup));
    }

    public boolean shouldHave(Note compareNote) {
        Date date           = new Date(compareNote.mDate);
        // Date.getYear and getMonth use the default time zone, so the month a note falls in
        // follows the device's zone.
        return mGroup.getYear() == date.getYear() && mGroup.getMonth() == date.getMonth();
    }

    public boolean contains(Note compareNote) {
        boolean returnValue = false;
        for (DisplayElement element : mElementList) {
            if (element.isSame(compareNote)) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    public boolean contains(String noteId) {
        boolean returnValue = false;
        for (DisplayElement element : mElementList) {
            if (element.isSame(noteId)) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    public Note find(String noteId) {
        Note returnValue = null;
        for (DisplayElement element : mElementList) {
            if (element.isSame(noteId)) {
                returnValue = element.getNote();
                break;
            }
        }
        return returnValue;
    }

    public int findIndexIfExist(String noteId) {
        int returnValue = -1;
        for (int i = 0; i < mElementList.size(); i++) {
            if (mElementList.get(i).isSame(noteId)) {
                returnValue = i;
                break;
            }
        }
        return returnValue;
    }

    protected int findAddIndex(Note compareNote) {
        int returnValue = -1;
        for (int i = 0; i < mElementList.size(); i++) {
            // Returns the first slot whose note compareNote isAfter, so the new note goes in front
            // of it; -1 means it is after none of them and is appended.
            if (compareNote.isAfter(mElementList.get(i).getNote())) {
                return i;
            }
        }
        return returnValue;
    }

    public boolean modifyAs(Note compareNote) {
        DisplayElement found = null;
        // With no break, the last of several matching elements is the one updated.
        for (int i = 0; i < mElementList.size(); i++) {
            if (mElementList.get(i).isSame(compareNote)) {
                found = mElementList.get(i);
            }
        }
        boolean returnValue = found != null ? true : false;
        if (returnValue) {
            // The stored Note object is kept, and setValue is called on it with the new note
            // instead of replacing the element.
            found.getNote().setValue(compareNote);
        }
        return returnValue;
    }

    public boolean remove(Note compareNote) {
        DisplayElement found = null;
        for (int i = 0; i < mElementList.size(); i++) {
            // As in modifyAs, the last matching element is the one removed.
            if (mElementList.get(i).isSame(compareNote)) {
                found = mElementList.get(i);
            }
        }
        boolean returnValue = found != null ? true : false;
        if (returnValue) {
            mElementList.remove(found);
            if (mElementList.isEmpty()) {
            }
        }
        return returnValue;
    }

    public void add(Note compareNote, int indexInParent) {
        int             index          = findAddIndex(compareNote);
        DisplayElement newItem      = new DisplayElement(compareNote);
        if (index != -1) {
            mElementList.add(index, newItem);
        } else {
            mElementList.add(newItem);
        }
    }


    // Data Access
    public Date getDate() {
        return mGroup;
    }

    public boolean isAfter(DisplayGroup compareGroup) {
        // The timestamp comparison is strict, so two groups with the same date are not after each
        // other.
        return mGroup.getTime() > compareGroup.getDate().getTime();
    }

    public boolean isEmpty() {
        return mElementList.isEmpty();
    }

    // one header row plus the elements laid out two per row
    public int getCount() {
        int returnValue;
        returnValue = mElementList.size();
        // For example, 5 notes give 1 + 2 + 1 = 4 rows: the header, two full rows and one half
        // row.
        return returnValue % 2
            + returnValue / 2 + 1;
    }

    public ArrayList<DisplayElement> getItem(int position) {
        ArrayList<DisplayElement> returnValue = null;

        returnValue = this.returnValue;
        returnValue.clear();
        if (position >= mElementList.size() + 1) {
            return null;
        }
        if (position == 0) {
            returnValue.add(mGroupIndicatorElement);
        } else {
            // Row p shows elements 2(p-1) and 2(p-1)+1. With 5 notes, row 3 maps to index 4 and
            // holds a single element because index 5 does not exist.
            position = position - 1;
            position = position * 2;
            returnValue.add(mElementList.get(position));
            if (mElementList.size() > position + 1) {
                returnValue.add(mElementList.get(position + 1));
            }
        }
        return returnValue;
    }

    public int getItemViewType(int position) {
        int returnValue;
        if (position >= mElementList.size() + 1) {
            returnValue = DisplayManager.VIEW_TYPE_MEMORY;
        } else {
            if (position == 0) {
                // 0 marks the header row; other rows take the view type of their first element,
                // as in getItem.
                returnValue = DisplayManager.VIEW_TYPE_INDICATOR;
            } else {
                // Row p takes the type of element 2(p-1), the same mapping getItem uses, so a row
                // holding two types shows as its first note.
                position = (position - 1) * 2;
                if (mElementList.size() > position) {
                    returnValue = mElementList.get(position).getItemViewType();
                } else {
                    returnValue = DisplayManager.VIEW_TYPE_PLAN;
                }
            }
        }
        return returnValue;
    }
}
