/*
 * Holds one read-only notification about an event or comment, with factory methods that build it
 * from an event row or from comments. Event rows are read with the same column keys
 * TMEventDbHelper uses, and every generated notification starts unread.
 */
package com.ar.db;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class TMNotification {
    public static enum NotificationType {
        ADD_EVENT,
        EDIT_EVENT,
        DELETE_EVENT,
        ADD_COMMENT,
        SYSTEM,
        ADD_COMMENT_STICKER
    };

    private NotificationType mType;
    private String mText;
    private long   mDate;
    private long   mUpdatedAt;
    private String mEventId;
    private boolean mIsRead;

    public TMNotification(NotificationType type, String eventId, String text, long date, long updatedAt, boolean isRead) {
        mType = type;
        mEventId = eventId;
        mText = text;
        mDate = date;
        mUpdatedAt = updatedAt;
        mIsRead   = isRead;
    }

    public NotificationType getType() {
        return mType;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getText() {
        return mText;
    }

    public long getDate() {
        return mDate;
    }

    public long getUpdateTime() {
        return mUpdatedAt;
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * Reads the event's objectId, description, date and updatedAt, all of which convert fills, so
     * a row returned by TMEventDbHelper.query works here.
     */
    protected static TMNotification genFromEvent(NotificationType type, ContentValues eventObj) {
        String eventId = eventObj.getAsString(TMEventDbHelper.KEY_OBJECTID);
        String text = eventObj.getAsString(TMEventDbHelper.KEY_DESC);
        long   date = eventObj.getAsLong(TMEventDbHelper.KEY_DATE);
        long   updatedAt = eventObj.getAsLong(TMEventDbHelper.KEY_UPDATEDAT);

        return new TMNotification(type, eventId, text, date, updatedAt, false);
    }

    protected static TMNotification genFromComment(NotificationType type, TMComment cmt) {
        // Comments carry no event date, so date is 0 and the comment's time becomes the update
        // time.
        return new TMNotification(type, cmt.getEventId(), cmt.getText(), 0, cmt.getTime(), false);
    }

    /**
     * The type argument is not read; each comment's own type picks the kind, with unknown and text
     * comments becoming ADD_COMMENT and stickers ADD_COMMENT_STICKER. Comments of any other type
     * are skipped, so the result can be shorter than the input.
     */
    protected static List<TMNotification> genFromComment(NotificationType type, List<TMComment> cmtList) {
        List<TMNotification> notifList = new ArrayList<>(cmtList.size());

        for (TMComment cmt : cmtList) {
            switch (cmt.getType()) {
                case TMDataSchema.COMMENT_VALUE.TYPE_UNKNOWN:
                case TMDataSchema.COMMENT_VALUE.TYPE_TEXT: {
                    notifList.add(genFromComment(NotificationType.ADD_COMMENT, cmt));
                    break;
                }
                case TMDataSchema.COMMENT_VALUE.TYPE_STICKER: {
                    notifList.add(genFromComment(NotificationType.ADD_COMMENT_STICKER, cmt));
                    break;
                }
                default:
                    break;
            }
        }

        return notifList;
    }
}
