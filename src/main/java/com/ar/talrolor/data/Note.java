/*
 * Holds one event record as public fields filled from a ContentValues row, plus helpers that
 * classify it. parse reads the stored columns and marks the note NORMAL, while the Date
 * constructor makes an INDICATOR note that carries only a date. copy and setValue duplicate the
 * same field set into a new or an existing instance. The query methods compare the date against a
 * sentinel, the current time or another note, check the photo id and region values, and build the
 * photo URI.
 */
package com.ar.talrolor.data;

import android.content.ContentValues;

import com.ar.talrolor.util.ImageLoader.TMScheme;
import com.ar.db.TMDataSchema;

import java.util.Date;

public class Note
{
    /**
     * Values for mInternalType: the Date constructor builds an INDICATOR placeholder, while parse
     * always sets NORMAL.
     */
    public static final int INDICATOR = 0;
    public static final int NORMAL = 1;

    public String mObjectId;
    public String mDescription;
    public String mPlace;
    public String mPhotoPath;       // path to photo on current device
    public String mPhotoId;         // photo id on the server
    public long mDate;
    public int mType;
    public String mDone;
    public String mText;
    public int mInternalType;

    public long mCreatedAt;
    public long mUpdatedAt;
    public int mComments;
    public int mReadComments;
    public String mCreatedByUser;

    public float mROI_X;
    public float mROI_Y;
    public float mROI_W;
    public float mROI_H;

    public Note()
    {}

    public Note(Date date)
    {
        mDate = date.getTime();
        mInternalType = INDICATOR;
    }

    public static String parseObjectId(ContentValues values)
    {
        return values.getAsString("objectId");
    }

    /**
     * Returns this for chaining, and a null argument leaves every field untouched. date, type,
     * createdAt and updatedAt are unboxed into primitives, so those keys are expected to hold
     * values. Comment counts default to 0 when absent, and ROI values keep their previous value.
     */
    public Note parse(ContentValues values)
    {
        if( values == null ) return this;

        mObjectId = values.getAsString("objectId");
        mDescription = values.getAsString("description");
        mPlace = values.getAsString("place");
        mPhotoPath = values.getAsString("photo_path");
        mPhotoId = values.getAsString("photo_server_id");
        mDate = values.getAsLong("date");
        mType = values.getAsInteger("type");
        mDone = values.getAsString("done");
        mText = values.getAsString("text");
        mCreatedByUser = values.getAsString("createdByUser");
        mCreatedAt = values.getAsLong("createdAt");
        mUpdatedAt = values.getAsLong("updatedAt");

        mComments = (values.containsKey("comment_num")?
                values.getAsInteger("comment_num"):0);

        mReadComments = (values.containsKey("comment_read_num")?
                values.getAsInteger("comment_read_num"):0);

        if( values.containsKey("roi_x") )
            mROI_X = values.getAsFloat("roi_x");
        if( values.containsKey("roi_y") )
            mROI_Y = values.getAsFloat("roi_y");
        if( values.containsKey("roi_w") )
            mROI_W = values.getAsFloat("roi_w");
        if( values.containsKey("roi_h") )
            mROI_H = values.getAsFloat("roi_h");

        mInternalType = NORMAL;
        return this;
    }

    /**
     * Copies every field, comment counts and internal type included, into a new Note; setValue
     * below copies the same set into an existing instance.
     */
    public static Note copy(Note rhs)
    {
        Note n = new Note();
        n.mObjectId = rhs.mObjectId;
        n.mDescription = rhs.mDescription;
        n.mPlace = rhs.mPlace;
        n.mPhotoPath = rhs.mPhotoPath;
        n.mPhotoId = rhs.mPhotoId;
        n.mDate = rhs.mDate;
        n.mType = rhs.mType;
        n.mDone = rhs.mDone;
        n.mText = rhs.mText;
        n.mCreatedByUser = rhs.mCreatedByUser;
        n.mCreatedAt = rhs.mCreatedAt;
        n.mUpdatedAt = rhs.mUpdatedAt;
        n.mROI_X = rhs.mROI_X;
        n.mROI_Y = rhs.mROI_Y;
        n.mROI_W = rhs.mROI_W;
        n.mROI_H = rhs.mROI_H;
        n.mComments = rhs.mComments;
        n.mReadComments = rhs.mReadComments;
        n.mInternalType = rhs.mInternalType;

        return n;
    }

    public void setValue(Note note)
    {
        mObjectId = note.mObjectId;
        mDescription = note.mDescription;
        mPlace = note.mPlace;
        mPhotoPath = note.mPhotoPath;
        mPhotoId = note.mPhotoId;
        mDate = note.mDate;
        mType = note.mType;
        mDone = note.mDone;
        mText = note.mText;
        mCreatedByUser = note.mCreatedByUser;
        mCreatedAt = note.mCreatedAt;
        mUpdatedAt = note.mUpdatedAt;
        mROI_X = note.mROI_X;
        mROI_Y = note.mROI_Y;
        mROI_W = note.mROI_W;
        mROI_H = note.mROI_H;
        mComments = note.mComments;
        mReadComments = note.mReadComments;
        mInternalType = note.mInternalType;
    }

    public boolean isSomeday()
    {
        // 9999-12-31 23:59:59 UTC
        long someDayImpliedTime = 253402300799000L;
        // Any date at or past this instant counts as someday.
        return ( mDate >= someDayImpliedTime );
    }

    public boolean isIndicator()
    {
        return ( mInternalType == INDICATOR );
    }

    public boolean isImageSpecified()
    {
        return mPhotoId!=null && !mPhotoId.equals("");
    }

    /**
     * Orders by date, then by creation time on a tie. Example: both dates 1000 with createdAt 5
     * against 3 gives true; equal in both gives false.
     */
    public boolean isAfter(Note rhs)
    {
        return ( (mDate>rhs.mDate) || ( (mDate==rhs.mDate) && (mCreatedAt>rhs.mCreatedAt) ) );
    }

    public boolean isBeforeOrToday()
    {
        // Compares against the current instant, so only instants strictly before now give true; a
        // time later today gives false.
        Date today = new Date();
        Date date = new Date(mDate);
        return date.before(today);
    }

    public boolean hasValidROI()
    {
        // All four ROI components must pass the schema's invalid check; a single bad value makes
        // the whole region invalid.
        return ( !TMDataSchema.IS_INVALID_ROI(mROI_X) && !TMDataSchema.IS_INVALID_ROI(mROI_Y) &&
                 !TMDataSchema.IS_INVALID_ROI(mROI_W) && !TMDataSchema.IS_INVALID_ROI(mROI_H) );
    }

    public boolean isNoteType()
    {
        return ( mType == TMDataSchema.EVENT_VALUE.TYPE_NOTE );
    }

    public String toString()
    {
        // Identifies the note by its object id only, which stays null for notes built with the
        // Date constructor.
        return mObjectId;
    }

    /**
     * Applies the same empty test as isImageSpecified and returns null without a server photo id;
     * otherwise the id is wrapped in the TMScheme.AWS_EVENT_FILE scheme.
     */
    public String getPhotoUri(){
        return  mPhotoId != null && !mPhotoId.isEmpty() ? TMScheme.AWS_EVENT_FILE.wrap(mPhotoId):null;
    }
}
