/*
 * Shows the comments of one event, whose id comes in the "eventid" intent extra, and lets the user
 * post new ones. On creation it syncs the comments. The sync callback then runs a query for that
 * event, and the query callback replaces the list contents and records how many comments were
 * read. Posting goes through an insert whose callback appends the new comment, so both paths
 * change mComment through mAdapter. Every service call shows a modal progress dialog through
 * MyTmCallback.
 */
package com.ar.belsanor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ar.Util;
import com.ar.db.TMComment;
import com.ar.db.TMDataManager;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestCommentActivity extends Activity {
    public final static String PARAM_EVENTID = "eventid";
    /**
     * Event id taken from the launching intent; null when the extra is absent, and then used as is
     * by both the query and the insert.
     */
    String mParam_EventId = null;

    ListView mCmtListView;
    Button mPostBtn;
    EditText mCommentEdtText;

    /**
     * Backing list of mAdapter; it changes only through the adapter's add and clear.
     */
    List<String> mComment = new ArrayList<String>();
    ArrayAdapter<String> mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_comment);

        mParam_EventId = getIntent().getStringExtra(PARAM_EVENTID);

        mCmtListView = (ListView)findViewById(R.id.listview_comment);

        mPostBtn = (Button)findViewById(R.id.button_send);
        mCommentEdtText = (EditText)findViewById(R.id.edittext_comment);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mComment);
        mCmtListView.setAdapter(mAdapter);


        mPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text, possibly empty, is sent unchanged; the edit box is cleared
                // only when the insert callback reports success.
                String cmt = mCommentEdtText.getText().toString().trim();

                TMComment.insert(mParam_EventId, cmt, mAddCommentCallback);
            }
        });
        
        // Starts the chain of sync, then query, then display; query runs only after the sync
        // callback gets a non-null result.
        sync();
    }

    void sync() {
        TMComment.syncData(mSyncCallback);
    }

    void query() {
        // Builds the selection "event = ?" with the event id bound as its argument, and sorts by
        // createdAt so the oldest comment comes first.
        String selection = String.format("%s = ?", "event");
        String selectionArgs[] = { mParam_EventId };

        String orderby = String.format("%s ASC", "createdAt");
        TMComment.query(null, selection, selectionArgs, orderby, mGetCommentCallback);
    }

    TMService.ITmCallback<TMComment> mAddCommentCallback = new TestPairingActivity.MyTmCallback<TMComment>(this, "Add comment...") {
        @Override
        public void onComplete(TMComment cmt, String errorMessage) {
            super.onComplete(cmt, errorMessage);
            if (cmt == null) {
                Util.displayErrorAlert(TestCommentActivity.this, "Failed to post the comment...", errorMessage);
            } else {
                mCommentEdtText.setText("");

                mAdapter.add(format_comment(cmt.getUser(), cmt.getText(), cmt.getTime()));
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    TMService.ITmCallback<List<TMComment>> mGetCommentCallback = new TestPairingActivity.MyTmCallback<List<TMComment>>(this, "Get the comments on server..") {
        @Override
        public void onComplete(List<TMComment> ret, String errorMessage) {
            super.onComplete(ret, errorMessage);
            if (ret == null) {
                Util.displayErrorAlert(TestCommentActivity.this, "Error to get invitations", errorMessage);
            } else {
                // Clearing first makes each query replace the rows rather than append to them, so
                // a repeated sync does not duplicate comments; an empty result leaves the list
                // empty and records zero as read.
                mAdapter.clear();
                for (TMComment cmt : ret) {
                    mAdapter.add(format_comment(cmt.getUser(), cmt.getText(), cmt.getTime()));
                }
                mAdapter.notifyDataSetChanged();

                // record the number of comments that have been read
                TMDataManager.setReadComment(mParam_EventId, ret.size());
            }
        }
    };

    TMService.ITmCallback<Boolean> mSyncCallback = new TestPairingActivity.MyTmCallback<Boolean>(this, "Loading...") {
        @Override
        public void onComplete(Boolean ret, String errorMessage) {
            super.onComplete(ret, errorMessage);
            if (ret == null) {
                Util.displayErrorAlert(TestCommentActivity.this, "Error to get invitations", errorMessage);
            } else {
                query();
            }
        }
    };

    String format_comment(TMUser user, String text, long time) {
        // The pattern gives minute resolution in the device's default time zone and locale; for a
        // user nicknamed Ann and the text Hi, the row reads "Ann: Hi. Time: " followed by that
        // timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return String.format("%s: %s. Time: %s", user.getNickName(), text, sdf.format(new Date(time)));
    }
}
