/*
 * Shows a list of picks. On creation it raises a loading dialog that cannot be cancelled and
 * starts a server sync through TMPicks.sync. If the sync succeeds, it queries the stored picks
 * that match a fixed country and language and passes them to the adapter. It then refreshes the
 * list and dismisses the dialog. If the sync fails, it logs the error message and dismisses the
 * dialog, and the list stays empty. The adapter holds the current list and reuses row views
 * through a ViewHolder stored as each row's tag.
 */
package com.ar.belsanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.db.TMPicks;
import com.ar.db.TMService;
import com.galrono.R;

import java.util.ArrayList;
import java.util.List;

public class TestGalronoPicksActivity extends Activity {

    public static final String TAG = TestGalronoPicksActivity.class.getSimpleName(); 
    PicksAdapter mPicksAdapter;
    ListView mPicksListView;
    private ProgressDialog mProgressDlg;        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_galrono_picks);
        mPicksListView = (ListView) findViewById(R.id.galrono_picks_list);
        mPicksAdapter = new PicksAdapter(this);
        mPicksListView.setAdapter(mPicksAdapter);

        // The dialog goes up before the sync starts, and each completion branch below dismisses
        // it.
        enableLoadingDlg(true);
        syncGalronoPicks();
    }

    /**
     * Creates the dialog on first use. Hiding dismisses it, ignores any exception from dismiss,
     * and drops the reference, so the next call with true builds a new dialog.
     */
    public void enableLoadingDlg(boolean show) {

        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage(getString(R.string.progress_loading));
            mProgressDlg.setCancelable(false);
        }

        if (show) {
            mProgressDlg.show();
        } else {
            try {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            } catch (Exception e) {
            }
        }
    }

    private void syncGalronoPicks() {
        /*
         * sync from server
         */
        TMPicks.sync(new TMService.ITmCallback<Boolean>() {
            @Override
            public void onPreExecute() { }

            @Override
            public void onProgress(Long progress) { }

            @Override
            public void onComplete(Boolean ret, String errorMessage) { 
                // Get picks from database
                if (ret == true) {                    
                    String[] selectionArgs = new String[]{"TW", "zh-Hant"};
                    // The selection leaves out rows whose picks_order is -1. The two placeholders
                    // are bound in order: country "TW", then language "zh-Hant". Null is passed
                    // for the sort order.
                    TMPicks.query(null, "picks_order!=-1 AND country=? AND language=?", 
                            selectionArgs, null, new TMService.ITmCallback<List<TMPicks>>() {
                                @Override
                                public void onPreExecute() { }

                                @Override
                                public void onProgress(Long progress) { }

                                @Override
                                public void onComplete(List<TMPicks> ret, String errorMessage) { 
                                    // A null result keeps the adapter's previous list. The list is
                                    // still refreshed and the dialog is still dismissed.
                                    if (ret != null) mPicksAdapter.setPicks(ret);
                                    mPicksAdapter.notifyDataSetChanged();
                                    enableLoadingDlg(false);
                                }});
                } else {
                    // On a failed sync the query is skipped, so the adapter keeps its initial
                    // empty list.
                    Log.d(TAG, errorMessage);
                    enableLoadingDlg(false);
                }
            }});
    }

    /**
     * Holds the three TextViews of one inflated row, so they are looked up only once per row view.
     */
    public class ViewHolder {
        TextView title;
        TextView time;
        TextView place;        
    }

    private class PicksAdapter extends BaseAdapter {
        Context mCtx;
        List<TMPicks> mPicks;

        public PicksAdapter(Context context) {
            mCtx = context;
            mPicks = new ArrayList<TMPicks>();
        }

        /**
         * Replaces the list reference instead of copying it. The caller must call
         * notifyDataSetChanged for the ListView to redraw.
         */
        public void setPicks(List<TMPicks> picks){
            mPicks=picks;            
        }
        
        @Override
        public long getItemId(int position) {
            // The row id is the position itself.
            return position;
        }

        @Override
        public int getCount() {
            return mPicks.size();
        }

        @Override
        public TMPicks getItem(int position) {
            // A position at or past the end returns null instead of throwing.
            return (position >= mPicks.size()) ? null : mPicks.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TMPicks pick = getItem(position);
            assert(pick != null);
            ViewHolder viewHolder;

            // A recycled row already carries its ViewHolder as its tag. A new row is inflated with
            // attachToRoot false, because the ListView attaches it itself.
            if (view != null) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mCtx).inflate(R.layout.test_galrono_picks_item, parent, false);
                viewHolder.title = (TextView) view.findViewById(R.id.pick_title);
                viewHolder.time = (TextView) view.findViewById(R.id.pick_time);
                viewHolder.place = (TextView) view.findViewById(R.id.pick_place);
                view.setTag(viewHolder);
            }

            // All three fields are set on every bind, so a recycled row never keeps text from the
            // pick it showed before.
            viewHolder.title.setText(pick.getName());
            viewHolder.time.setText(pick.getTime());
            viewHolder.place.setText(pick.getPlace());
            
            return view;
        }
    }    
}
