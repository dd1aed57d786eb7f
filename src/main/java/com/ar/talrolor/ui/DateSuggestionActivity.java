/*
 * Shows a two-level list of picks: the root screen lists top-level picks, and tapping a category
 * opens another instance of this activity with that category's id, which lists the category's
 * sub-picks. On start, queryPicks reuses the list cached in mTMPicks, runs a local query, or first
 * syncs from the service and then queries. Whichever path runs ends in generatePicksList, which
 * fills the table and sets the "N" badges. Tapping a leaf opens a context menu whose items carry
 * ready-made intents for a web page or the new-date screen. On stop, picks with a non-zero view
 * status are marked as seen and the table is emptied.
 */
package com.ar.talrolor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.Util;
import com.ar.talrolor.widget.BadgeView;
import com.ar.db.TMPicks;
import com.ar.db.TMService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.galrono.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to display galrono picks
 */
public class DateSuggestionActivity extends BaseActivity {
    /**
     * Intent extra holding the id of the category whose sub-picks to list; an absent or empty
     * value means the root list.
     */
    static final String INTENT_PARAM_PARENT_ID="intent_param_parent_id";
    /**
     * Parent id for the top-level list; getPicks compares against it ignoring case, while onCreate
     * compares exactly.
     */
    static final String ID_ROOT = "root";
    
    /**
     * Age window in days passed to isNewInDays when deciding whether a pick shows the "N" badge.
     */
    final int SHOW_NEW_BADGE_IN_DAYS = 28;
    /**
     * Set once in onCreate and never null afterwards, defaulting to ID_ROOT.
     */
    String mParentId;
    /**
     * Picks currently shown, in the same order as the table rows; null until a query fills it and
     * again after onStop.
     */
    List<TMPicks> mPicks = null;
    UITableView mTableView;
    /**
     * These ids match the ones given to menu.add in onCreateContextMenu, and onContextItemSelected
     * handles both.
     */
    final int menu_itemID_web_link = 0;
    final int menu_itemID_add_date = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate and setContentView, so the layout inflated below
    	// uses it.
    	setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        setContentView(R.layout.activity_special_date);
        
        /////////////////////////////////
        // image cache
        if(sImageLoaderForPicks==null){
    		// Universal Image Loader's shared instance; the table view uses it to load each row's
    		// image URL.
    		sImageLoaderForPicks = ImageLoader.getInstance();
        }
    	
    	if(sDisplayOptionsForPicks==null){
    		// Rows show the default picks icon until their image loads; images are cached in
    		// memory and on disk and decoded as RGB_565, two bytes per pixel instead of four.
    		sDisplayOptionsForPicks = new DisplayImageOptions.Builder()
    			.showStubImage(R.drawable.picks_default_icon)
    			.cacheInMemory()
    			.cacheOnDisc()
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.displayer(new SimpleBitmapDisplayer())
    			.build();
    	}  
    	
    	mTableView = (UITableView) findViewById(R.id.tableView);
    	mTableView.setImageLoader(sImageLoaderForPicks);
    	mTableView.setImageOption(sDisplayOptionsForPicks);    	
    	
    	TextView textDescription = (TextView)findViewById(R.id.textview_desc);
    	
        /////////////////////////////////
        // get parent pick id
        Intent intent = getIntent();
        mParentId = intent.getStringExtra(INTENT_PARAM_PARENT_ID);
        // Example: a missing extra and an empty string both become "root", so the screen shows the
        // description text and the fixed page title.
        mParentId = (mParentId==null||mParentId.length()==0) ? ID_ROOT : mParentId;
        if(mParentId.compareTo(ID_ROOT)==0){
        	textDescription.setVisibility(View.VISIBLE);
        	setActionBarTitle(R.string.page_name_galrono_picks);
        }
        else {
        	textDescription.setVisibility(View.GONE);
        	// A category row's tap puts its name under this key, so a child list is titled with
        	// its category's name.
        	String title = intent.getStringExtra("date_description");
            setActionBarTitle(title);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // When queryPicks has to query or sync first, mPicks is still null here and this call
        // returns at once; generatePicksList sets the badges again once the data arrives.
        queryPicks(mParentId);
        updateNewBadge(mPicks, mTableView);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Must run before mPicks is set to null below, since it walks that list.
        updatePicksViewStatusAsSeen(mPicks);
        // Rows and list are dropped so the next onStart rebuilds both; mTMPicks stays set, so that
        // rebuild needs no new query.
        mTableView.clear();
        mPicks=null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, including ones the switch does not match.
        return (true);
    }  
    
    ///////////////////////////////////////////////////////////////////////////
    // supporting function
    private void generatePicksList(String parentId){
        // getPicks returns null when nothing is cached or no top-level pick has this id; the table
        // is then left as it was.
        mPicks = getPicks(parentId);
        if(mPicks==null){
        	return;
        }
        mTableView.setClickListener(new CustomClickListener());
        // A list built by an earlier query is replaced, not added to.
        mTableView.clear();
    	
        for(TMPicks d : mPicks) {
            // add pick items
            BasicItem item = new BasicItem(d.getName());
            // Empty strings are treated like null, so the row simply gets no image, subtitle or
            // period.
            if(d.getHrefImage()!=null && !d.getHrefImage().equals(""))
            	item.setImageUrl(d.getHrefImage());
            if(d.getPlace()!=null && !d.getPlace().equals(""))
            	item.setSubtitle(d.getPlace());
            if(d.getTime()!=null && !d.getTime().equals(""))
            	item.setPeriod(d.getTime());
            // Only leaf picks are marked clickable and drawn with a chevron.
            if(!d.isCategory()){
                item.setClickable(true);
                item.setChevron(true);                
            }
            mTableView.addBasicItem(item);

        }
        mTableView.commit();
        // Badges are set after commit, once the rows are in the table.
        updateNewBadge(mPicks, mTableView);
    }
    
    /**
     * Gives each row one BadgeView, kept in the row view's tag so later calls reuse it instead of
     * adding another, then shows or hides it. The index in picks must match the row's position in
     * tableView. A category shows the badge if any sub-pick has view status 1 or the category
     * itself is new within SHOW_NEW_BADGE_IN_DAYS; a leaf applies the same test to its own status.
     */
    private void updateNewBadge(List<TMPicks> picks, UITableView tableView){
        if(picks==null || tableView==null)
            return;
        
        for(int i=0;i<picks.size();i++) {
            TMPicks currentPick = picks.get(i);
            View v = tableView.getItemView(i);
            BadgeView bv = (BadgeView)v.getTag(R.id.ID_PICKS_ITEM_BADGE_VIEW);
            if(bv==null){
                bv = new BadgeView(this, v);
                bv.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
                bv.setBadgePosition(1);
                bv.setText("N");
                bv.setTextSize(14);
                v.setTag(R.id.ID_PICKS_ITEM_BADGE_VIEW, bv);
            }
            
            if(currentPick.isCategory()){
                // check if there is subpick is unread (still new)
                List<TMPicks> lPicks = currentPick.getSubPicks();
                boolean hasUnread = false;
                for(TMPicks subPick : lPicks){
                    if(subPick.getViewStatus()==1){
                        hasUnread = true;
                        break;
                    }
                }
                
                // Example: a category for which isNewInDays(28) is false still shows the badge
                // while one sub-pick has status 1, and hides it once none do.
                if(hasUnread || currentPick.isNewInDays(SHOW_NEW_BADGE_IN_DAYS)){
                    bv.show();
                }
                else{
                    bv.hide();
                }
                
            }
            else{
                if(currentPick.getViewStatus()==1
                        || currentPick.isNewInDays(SHOW_NEW_BADGE_IN_DAYS)){
                    bv.show();
                }
                else{
                    bv.hide();
                }                    
            }
        }
    }
    
    /**
     * Only the picks in the given list are visited; the sub-picks of a category in it are not
     * marked.
     */
    private void updatePicksViewStatusAsSeen(List<TMPicks> picks){
        if(picks==null)
            return;
        
        for(TMPicks pick : picks){
            // mark every pick with a non-zero view status as seen
            if(pick.getViewStatus()!=0){
                pick.updateViewStatusAsSeen();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // onclick & context menu & options menu
    
    private class CustomClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            // index is the row position, which matches mPicks because generatePicksList adds rows
            // in list order.
            TMPicks date = mPicks.get(index);
            if(date.isCategory()){
                // Opens this same activity one level down; the new instance has its own empty
                // cache and so loads the data again.
                Intent i = new Intent(DateSuggestionActivity.this, DateSuggestionActivity.class);
                i.putExtra(DateSuggestionActivity.INTENT_PARAM_PARENT_ID, date.getPicksID());
                i.putExtra("date_description", date.getName());
                startActivity(i);
                // Example: a category with pick id "12" logs the event "Event_12".
                AppConfig.ANALYTIC.logEvent("Event_"+date.getPicksID(), false);
            }
            else{
                View v = mTableView.getItemView(index);
                // create context menu to let user choose if he wants to create calendar
                registerForContextMenu(v);
                // The pick is stored on the row so onCreateContextMenu can read it back from the
                // view.
                v.setTag(R.id.ID_PICKS_ITEM_DATA, date);
                openContextMenu(v);
                
                // The suffix "-1" marks a leaf tap; logEventWhenDateSave logs the same prefix with
                // "-2".
                AppConfig.ANALYTIC.logEvent("Event_"+date.getCategoryID()+"-1", false);
                
                // The row is registered only for the length of this tap, so the menu opens through
                // a tap and not through a long press.
                unregisterForContextMenu(v);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Util.TMLogger.LogD(TAG, "onCreateContextMenu");

        // only allow creating context menu for leaf node
        TMPicks d = (TMPicks) v.getTag(R.id.ID_PICKS_ITEM_DATA);
        // The tag is set by the click listener before openContextMenu, and rows are only
        // registered for a context menu there.
        if(!d.isCategory()){
            // add detail info menu item if there's source info
            if(d.getHrefSource()!=null && d.getHrefSource().length()>0){
                // Added only when the pick has a source URL; the intent carries the two ids that
                // logEventWhenViewWebLink reads back.
                android.view.MenuItem item = menu.add(0, menu_itemID_web_link, 0, this.getString(R.string.menu_actoin_view_detail));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(d.getHrefSource()));
                
                Bundle logExtras = new Bundle();
                logExtras.putString("dateParentId", d.getCategoryID());
                logExtras.putString("dateId", d.getPicksID());
                i.putExtras(logExtras);
                
                item.setIntent(i);
            }
        
            // add create calendar menu item
            android.view.MenuItem item = menu.add(0, menu_itemID_add_date, 0, this.getString(R.string.menu_actoin_add_date));
            Intent i = new Intent(this, AddNewDateActivity2.class);
            // Example: name "Picnic" gives "Picnic", three line breaks, then the source URL, as
            // the new date's description.
            String description = String.format("%s\n\n\n%s", d.getName(), d.getHrefSource());
            i.putExtra("date_description", description);
            i.putExtra("date_place", d.getPlace());
            
            // The same two ids go with the new-date intent so they can be logged through
            // logEventWhenDateSave.
            Bundle logExtras = new Bundle();
            logExtras.putString("dateParentId", d.getCategoryID());
            logExtras.putString("dateId", d.getPicksID());
            i.putExtras(logExtras);
            
            item.setIntent(i);
        }

    }
    @Override
    public boolean onContextItemSelected (android.view.MenuItem item){
        boolean ret = false;
        switch(item.getItemId()){
        case menu_itemID_web_link:
            // Started with request code 0; its extras are the ids bundled in onCreateContextMenu,
            // logged just after.
            startActivityForResult(item.getIntent(), 0);
            logEventWhenViewWebLink(item.getIntent().getExtras());
            ret = true;
            break;
        case menu_itemID_add_date:
            // The menu framework would start the attached intent from the menu's own context,
            // which is not this activity and so cannot start one without a new task.
            startActivity(item.getIntent());
            ret = true;
            break;
        default:
            ret = super.onContextItemSelected(item);
            break;
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // data / model
    private List<TMPicks> mTMPicks = null;
        
    /**
     * Returns the cached root list itself for ID_ROOT, or the sub-picks of the top-level pick
     * whose id equals parentId ignoring case. Only top-level picks are searched, so a deeper id
     * finds nothing and gives null, as does an empty cache.
     */
    List<TMPicks>  getPicks(String parentId){
        List<TMPicks> ret = null;
        
        if(mTMPicks!=null){
            if(!parentId.equalsIgnoreCase(ID_ROOT)){
                for(TMPicks pick : mTMPicks){
                    if(pick.getPicksID().equalsIgnoreCase(parentId)){
                        ret = pick.getSubPicks();
                        break;
                    }
                }
            }
            else
                ret = mTMPicks;
        }
        return ret;
    }
    
    /**
     * The loading dialog opened when the sync starts is closed either by query's callback or by
     * the error branch below.
     */
    private void queryPicks(String parentId){
        if(mTMPicks!=null){
            generatePicksList(parentId);
        }
        else if(TMPicks.hasDataToQuery()){
            query();
        }
        else{
            TMPicks.sync(new TMService.ITmCallback<Boolean>(){

                @Override
                public void onPreExecute() {
                    enableLoadingDlg(true, getString(R.string.downloading_prompt));
                }

                @Override
                public void onProgress(Long progress) {
                }

                @Override
                public void onComplete(Boolean ret, String errorMessage) {
                    if(ret){
                        query();
                    }
                    else{
                        // error handling
                        enableLoadingDlg(false, null);
                        Util.displayErrorAlert(DateSuggestionActivity.this, getString(R.string.downloading_error_title),
                                getString(R.string.downloading_error_prompt));
                    }
                }                
            });
        }
    }
    
    /**
     * Selects picks with the display country and language as the two selection arguments, in that
     * order. On success the result is cached and the list is built for mParentId; on failure an
     * alert is shown and the activity finishes.
     */
    private void query(){
        String countryCode = Util.getPicksDisplayCountry(this);
        String languageCode = Util.getPicksDisplayLanguage(this);

        String args[] = { countryCode, languageCode };
        TMPicks.query(null, TMPicks.PICKS_SELECTION_STATEMENT, args, null, new TMService.ITmCallback<List<TMPicks>>() {

			@Override
			public void onPreExecute() {}

			@Override
			public void onProgress(Long progress) {}

			@Override
			public void onComplete(List<TMPicks> ret, String errorMessage) {
                // Closes the dialog opened by a sync; when no sync ran, enableLoadingDlg creates a
                // dialog and dismisses it without showing it.
                enableLoadingDlg(false, null);
				if(ret!=null){
					mTMPicks = ret;
					generatePicksList(mParentId);
				}
				else{
					Util.displayErrorAlertAndFinishActivity(DateSuggestionActivity.this, getString(R.string.query_galrono_picks_error_title), 
							getString(R.string.query_galrono_picks_error_prompt), DateSuggestionActivity.this);
				}
			}

        });
    }

    
    ///////////////////////////////////////////////////////////////////////////
   // image cache
   ImageLoader  sImageLoaderForPicks;
   DisplayImageOptions sDisplayOptionsForPicks;

    
  ///////////////////////////////////////////////////////////////////////////
    // analytics
    static public void logEventWhenDateSave(Bundle bundle){
        // The bundle must hold the "dateParentId" and "dateId" extras built in
        // onCreateContextMenu. Example: parent "7" and id "42" log "Event_7-2" with the date id as
        // a parameter, then the shared event for dates taken from picks.
        String dateParentId = bundle.getString("dateParentId");
        String dateId = bundle.getString("dateId");
        Map<String, String> param = new HashMap<String, String>();
        param.put(AppConfig.ANALYTIC.PARAMETERS_DATEID, dateId);
        AppConfig.ANALYTIC.logEvent("Event_"+dateParentId+"-2", param, false);
        AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_FROM_GALRONO_PICKS, false);
    }
    
    static public void logEventWhenViewWebLink(Bundle bundle){
        // Same bundle keys as logEventWhenDateSave; parent "7" logs "Event_7_View_Web_Link".
        String dateParentId = bundle.getString("dateParentId");
        String dateId = bundle.getString("dateId");
        Map<String, String> param = new HashMap<String, String>();
        param.put(AppConfig.ANALYTIC.PARAMETERS_DATEID, dateId);
        AppConfig.ANALYTIC.logEvent("Event_"+dateParentId+"_View_Web_Link", param, false);
        AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_VIEW_GALRONO_PICKS_WEBLINK, false);        
    }
    
   ///////////////////////////////////////////////////////////////////////////
   // loading dialog
    private ProgressDialog mProgressDlg;    
    /**
     * Creates the dialog lazily, and the message is set only at creation, so text passed to a
     * later call is ignored until a dismiss clears the field. Any exception from dismiss is
     * swallowed; the field is cleared only after dismiss returns normally, so the next show builds
     * a fresh dialog.
     */
    public void enableLoadingDlg(boolean enable, String text) {
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage(text);
            mProgressDlg.setCancelable(false);
        }
        if (enable)
            mProgressDlg.show();
        else {
            try {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            } catch (Exception e) {
            }
        }
    }
    
}
