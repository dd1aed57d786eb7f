/*
 * Keeps notes sorted into dated display groups and flattens those groups into one position-indexed
 * list for a LayoutAdapter. Adding a note routes it by date. A note on the same day as mToday goes
 * to the today group. Earlier or later days in the today group's month go to the single pre- or
 * post-today group. Anything else goes to the first group whose shouldHave accepts it, or to a new
 * group inserted in isAfter order. Modify, remove and refreshTime all use find and the same add
 * path, and a change can call invalidate to notify the adapter. The adapter methods walk
 * mDisplayGroupList in order, subtracting each group's count to turn a global position into a
 * position inside one group.
 */
package com.ar.talrolor.view;

import com.ar.talrolor.adapter.LayoutAdapter;
import com.ar.talrolor.data.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * <pre>
 *     desc   : 管理子模块的类
 * </pre>
 *
 */

public class DisplayManager {
    /**
     * View type codes for adapter rows; getItemViewType falls back to VIEW_TYPE_MEMORY when no
     * group claims a position.
     */
    public static final int VIEW_TYPE_INDICATOR = 0;
    public static final int VIEW_TYPE_TODAY = 1;
    public static final int VIEW_TYPE_NOTE = 2;
    public static final int VIEW_TYPE_MEMORY = 3;
    public static final int VIEW_TYPE_WISH = 4;
    public static final int VIEW_TYPE_PLAN = 5;

    /**
     * isToday overwrites this Date's time on every call, so a comparison allocates no new Date; it
     * carries no meaning between calls.
     */
    private Date mCompare;//作为成员，减少对象创建
    /**
     * The day that isToday and hasPassedToday compare against; it is set at construction and reset
     * only by refreshTime.
     */
    private Date mToday;
    /**
     * Groups in display order; adapter positions are laid out by joining each group's getCount
     * rows in this order.
     */
    private ArrayList<DisplayGroup> mDisplayGroupList;
    /**
     * Stays in mDisplayGroupList even when empty, because remove skips it. Once nulled,
     * checkAndAddTodayGroup recreates it on the next add.
     */
    private TodayDisplayGroup mTodayDisplayGroup;
    /**
     * At most one pre-today and one post-today group are tracked; add replaces the reference with
     * a new group when it is null or empty.
     */
    private PreTodayDisplayGroup mPreTodayDisplayGroup;
    private PostTodayDisplayGroup mPostTodayDisplayGroup;
    private LayoutAdapter mAdapter;

    public Date getToday() {
        return mToday;
    }

    /**
     * Compares the current year, month and day in the default time zone with mToday's. For
     * example, mToday at 23:50 on the 4th and now at 00:05 on the 5th gives true, while any later
     * time on the 4th gives false.
     */
    public boolean hasPassedToday() {
        Calendar CalenderNow = Calendar.getInstance();
        Calendar CalenderDate = Calendar.getInstance();
        CalenderDate.setTime(mToday);
        return CalenderNow.get(Calendar.YEAR) != CalenderDate.get(Calendar.YEAR)
                || CalenderNow.get(Calendar.MONTH) != CalenderDate.get(Calendar.MONTH)
                || CalenderNow.get(Calendar.DAY_OF_MONTH) != CalenderDate.get(Calendar.DAY_OF_MONTH);
    }

    public void refreshTime() {
        if (mTodayDisplayGroup != null) {
            mTodayDisplayGroup.refresh();
        }
        // mToday is updated before the notes are re-added so that isToday and the new today group
        // use the new day.
        mToday = new Date();
        // The notes of the three date-relative groups are collected and those groups removed
        // first. That way find in add no longer sees them and sends them down the normal insert
        // path instead of to modifyAs.
        ArrayList<Note> preGather = new ArrayList<>();
        if (mPreTodayDisplayGroup != null) {
            preGather.addAll(mPreTodayDisplayGroup.gatherElements());
            removeGroup(mPreTodayDisplayGroup);
            mPreTodayDisplayGroup = null;
        }
        if (mTodayDisplayGroup != null) {
            preGather.addAll(mTodayDisplayGroup.gatherElements());
            removeGroup(mTodayDisplayGroup);
            mTodayDisplayGroup = null;
        }
        if (mPostTodayDisplayGroup != null) {
            preGather.addAll(mPostTodayDisplayGroup.gatherElements());
            removeGroup(mPostTodayDisplayGroup);
            mPostTodayDisplayGroup = null;
        }
        // Each note goes through add with invalidate false, so inserting new notes here triggers
        // no adapter notification.
        add(preGather);
    }

    public DisplayManager() {
        mCompare = new Date();
        mToday = new Date();
        mDisplayGroupList = new ArrayList<>();
    }

    public void setAdapter(LayoutAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Adds each note with invalidate false, so no per-note notifications are sent and an empty
     * list changes nothing.
     */
    public void add(ArrayList<Note> sameDayNoteList) {
        for (Note note : sameDayNoteList) {
            add(note, false);
        }
    }

    /**
     * Compares only the local year, month and day of the note's mDate with mToday, ignoring the
     * time of day.
     */
    private boolean isToday(Note note) {
        mCompare.setTime(note.mDate);
        return mCompare.getYear() == mToday.getYear() &&
                mCompare.getMonth() == mToday.getMonth() &&
                mCompare.getDate() == mToday.getDate();
    }

    /**
     * Puts the note in the first group whose shouldHave accepts it. If none does, a new
     * DisplayGroup anchored on the note is inserted in isAfter order, with the note as its first
     * element.
     */
    private void addInGroup(Note note, ArrayList<DisplayGroup> displayGroupList, boolean invalidate) {
        boolean hasAdded = false;
        for (DisplayGroup displayGroup : displayGroupList) {
            if (displayGroup.shouldHave(note)) {
                displayGroup.add(note, -1);
                if (invalidate) {
                    invalidate();
                }
                hasAdded = true;
                break;
            }
        }
        if (!hasAdded) {
            DisplayGroup newDisplayGroup = new DisplayGroup(note);
            addGroup(newDisplayGroup, note, displayGroupList);
            if (invalidate) {
                invalidate();
            }
        }
    }

    /**
     * A duplicate object id never creates a second entry; it becomes a modifyAs. Otherwise the
     * today group is made to exist first, because belong2Pre and belong2Post below read its date.
     */
    public void add(Note note, boolean invalidate) {
        if (find(note.mObjectId) != null) {//如果存在应该交由modify处理
            modifyAs(note);
        } else {
            checkAndAddTodayGroup();
            // A same-day note that the today group rejects falls through to addInGroup instead of
            // returning.
            if (isToday(note)) {
                if (mTodayDisplayGroup.shouldHave(note)) {
                    mTodayDisplayGroup.add(note, -1);
                    if (invalidate) {
                        invalidate();
                    }
                    return;
                }
            } else {
                // Example: with the today group dated the 15th, a note on the 3rd of the same
                // month is pre-today and one on the 20th is post-today. A note in another month or
                // year reaches addInGroup.
                if (mTodayDisplayGroup.belong2Pre(note)) {
                    // An empty pre-today group is replaced by a fresh one anchored on this note's
                    // date and placed by isAfter; otherwise the note joins the existing group.
                    if (mPreTodayDisplayGroup == null || mPreTodayDisplayGroup.isEmpty()) {
                        mPreTodayDisplayGroup = new PreTodayDisplayGroup(new Date(note.mDate));
                        addGroup(mPreTodayDisplayGroup, note, mDisplayGroupList);
                    } else {
                        mPreTodayDisplayGroup.add(note, -1);
                    }
                    if (invalidate) {
                        invalidate();
                    }
                    return;

                } else if (mTodayDisplayGroup.belong2Post(note)) {
                    if (mPostTodayDisplayGroup == null || mPostTodayDisplayGroup.isEmpty()) {
                        mPostTodayDisplayGroup = new PostTodayDisplayGroup(new Date(note.mDate));
                        addGroup(mPostTodayDisplayGroup, note, mDisplayGroupList);
                    } else {
                        mPostTodayDisplayGroup.add(note, -1);
                    }
                    if (invalidate) {
                        invalidate();
                    }
                    return;
                }
            }
            addInGroup(note, mDisplayGroupList, invalidate);
        }
    }

    /**
     * Linear search over every group; returns the first match, or null, including when there are
     * no groups.
     */
    public Note find(String objectId) {
        Note note = null;
        for (DisplayGroup displayGroup : mDisplayGroupList) {
            note = displayGroup.find(objectId);
            if (note != null) {
                break;
            }

        }
        return note;
    }

    /**
     * Removes the note from the first group that contains it and notifies the adapter; a note that
     * no group contains leaves everything untouched. An emptied group is dropped unless it is the
     * today group.
     */
    public void remove(Note note) {
        for (DisplayGroup displayGroup : mDisplayGroupList) {
            if (displayGroup.contains(note)) {
                displayGroup.remove(note);
                if (displayGroup.isEmpty()) {
                    if (displayGroup != mTodayDisplayGroup) {
                        // The break that follows keeps the for-each iterator from advancing over
                        // the list just changed.
                        mDisplayGroupList.remove(displayGroup);
                    }
                    // When the last group is gone, the today reference is cleared so the next add
                    // recreates it.
                    if (mDisplayGroupList.isEmpty()) {
                        mTodayDisplayGroup = null;
                    }
                }
                invalidate();
                break;
            }
        }
    }

    /**
     * A changed mDate is handled as remove then add, so the note can move to another group and be
     * re-sorted. An unchanged date edits the note in place. Unknown ids are ignored.
     */
    public void modifyAs(Note afterModification) {
        Note beforeModification = find(afterModification.mObjectId);
        if (beforeModification != null) {
            if (beforeModification.mDate != afterModification.mDate) {
                remove(beforeModification);
                add(afterModification, true);
            }
            else{
                for (DisplayGroup displayGroup : mDisplayGroupList) {
                    if (displayGroup.contains(beforeModification)) {
                        displayGroup.modifyAs(afterModification);
                        invalidate();
                        break;
                    }
                }
            }
        }
    }

    public void remove(String objectId) {
        // The probe note carries only mObjectId, so a match depends on the groups' contains
        // comparing that field.
        Note note = new Note();
        note.mObjectId = objectId;
        remove(note);
    }

    /**
     * Inserts newGroup before the first group it isAfter and passes that index to newGroup.add, or
     * appends it and passes -1. Example: with groups A and B, if newGroup.isAfter(A) is false and
     * isAfter(B) is true, the order becomes A, newGroup, B.
     */
    private void addGroup(DisplayGroup newGroup, Note note, ArrayList<DisplayGroup> displayGroupList) {//从一往后 依次比较
        for (int i = 0; i < displayGroupList.size(); ++i) {
            DisplayGroup group = displayGroupList.get(i);
            if (newGroup.isAfter(group)) {//newGroup应该在group之前，所以插入到当前位置，并把note一起添加
                displayGroupList.add(i, newGroup);
                newGroup.add(note, i);
                return;
            }
        }
        displayGroupList.add(newGroup);
        newGroup.add(note, -1);//最后一位
    }

    /**
     * Same isAfter placement as the overload above, without adding a note; checkAndAddTodayGroup
     * uses it to place the today group.
     */
    private void addGroup(DisplayGroup newGroup) {
        for (int i = 0; i < mDisplayGroupList.size(); ++i) {
            DisplayGroup group = mDisplayGroupList.get(i);
            if (newGroup.isAfter(group)) {
                mDisplayGroupList.add(i, newGroup);
                return;
            }
        }
        mDisplayGroupList.add(newGroup);
    }

    private void removeGroup(DisplayGroup group) {
        mDisplayGroupList.remove(group);
    }

    /**
     * Creates the today group dated mToday only when none is tracked; add calls this before any
     * date routing.
     */
    public void checkAndAddTodayGroup() {
        if (mTodayDisplayGroup == null) {
            mTodayDisplayGroup = new TodayDisplayGroup(mToday);
            addGroup(mTodayDisplayGroup);
        }
    }

    /**
     * Does nothing until setAdapter has supplied an adapter.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /*关于adapter的method*/
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps a flat position to a group by subtracting each earlier group's getCount. For example,
     * counts 3 and 4 with position 5 give the second group's item 2. A negative or too-large
     * position returns null.
     */
    public ArrayList<DisplayElement> getItem(int position) {
        ArrayList<DisplayElement> item = null;
        int offsetPos = position;
        for (DisplayGroup g : mDisplayGroupList) {
            int offsetCount = g.getCount();
            if (offsetPos >= offsetCount || offsetPos < 0) {
                offsetPos -= offsetCount;
                continue;
            }
            item = g.getItem(offsetPos);
            break;
        }
        return item;
    }

    public int getCount() {
        int count = 0;
        for (DisplayGroup g : mDisplayGroupList) {
            count += g.getCount();
        }
        return count;
    }

    /**
     * Uses the same position walk as getItem; positions past the end keep VIEW_TYPE_MEMORY.
     */
    public int getItemViewType(int position) {
        int offsetPos = position;
        int viewType = VIEW_TYPE_MEMORY;

        for (DisplayGroup g : mDisplayGroupList) {
            int offsetCount = g.getCount();
            if (offsetPos >= offsetCount) {
                offsetPos -= offsetCount;
                continue;
            }
            viewType = g.getItemViewType(offsetPos);
            break;
        }
        return viewType;
    }

    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Sums the counts of the groups placed before the today group; if no tracked today group is
     * found, it returns the total count.
     */
    public int getTodayPos() {
        int count = 0;
        for (int i = 0; i < mDisplayGroupList.size(); ++i) {
            DisplayGroup g = mDisplayGroupList.get(i);
            if (g.equals(mTodayDisplayGroup)) {
                return count;
            } else {
                count += g.getCount();
            }
        }
        return count;
    }

    /**
     * Earlier groups add their full counts, and the matching group adds half of the index that
     * findIndexIfExist returns. For example, a first group of count 3 and an index of 6 in the
     * next group give 6. A note in no group yields the total count.
     */
    public int findNotePos(Note note) {
        int count=0;
        for(int i=0;i<mDisplayGroupList.size();++i){
            int index=mDisplayGroupList.get(i).findIndexIfExist(note.mObjectId);
            if(index!=-1){
                count+=index/2;
                break;
            }
            else {
                count+=mDisplayGroupList.get(i).getCount();
            }
        }
        return count;
    }

    /**
     * True when every group is empty and also when there are no groups; the loop stops at the
     * first non-empty group.
     */
    public boolean isEmpty(){
        boolean isEmpty=true;
        for(DisplayGroup g:mDisplayGroupList){
            isEmpty&=g.isEmpty();
            if(!isEmpty){
                break;
            }
        }
        return isEmpty;
    }
}
