/*
 * Lets the user write a text-only note and saves it as a new event stamped with the current time.
 * The description field gets the app font, a tiled background picked by the current user's gender
 * and the emoticon keyboard. Done inserts the values through TMDataManager. Its callback shows a
 * progress dialog, adds the returned Note to the application's list and opens the timeline at that
 * note's index. Up and Back ask before discarding typed text.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.FontManager;
import com.ar.talrolor.widget.TextEmoticonKeyboardView;
import com.ar.db.TMDataManager;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.Date;

public class AddNewNoteActivity extends BaseFragmentActivity {

    // Keyboard
    private TextEmoticonKeyboardView mKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_add_note);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_note);
        setupComponents();
    }

    @Override
    public void onDestroy() {
        if (mKeyboard != null) {
            mKeyboard.deInit();
            mKeyboard = null;
        }
        super.onDestroy();
    }

    /**
     * Setup UI compontnes
     */
    public void setupComponents() {
        EditText description = (EditText) findViewById(R.id.newnote_description);
        description.setTypeface(FontManager.getAppFont(this));
        BitmapDrawable drawable;
        // Female users get the pink background and everyone else gets the green one.
        if (TMUser.getCurrent().getGender() == TMUser.GENDER_FEMALE) {
            drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_pink);
        } else {
            drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_green);
        }

        // REPEAT tiles the image across any width, and CLAMP fills any extra height with the
        // image's edge pixels.
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.CLAMP);
        description.setBackgroundDrawable(drawable);
        description.setOnClickListener(mClickListener);

        // Keyboard
        mKeyboard = new TextEmoticonKeyboardView(this, (ViewGroup) findViewById(R.id.new_note_root_layout),
                (EditText) findViewById(R.id.newnote_description), findViewById(R.id.emoticon_keyboard_switcher), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the done action to the action bar.
        menu.add(0, R.id.ID_ACTION_DONE, 0, R.string.done).setIcon(R.drawable.navbar_icon_tick)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    public MainApplication getDataCenter() {
        return (MainApplication) getApplicationContext();
    };

    public void enterTimeline(int position) {
        Intent i = new Intent(this, TimelineActivity.class);
        if (position != -1)
            i.putExtra("scroll_element", position);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ID_ACTION_DONE:
                // Blank or whitespace-only text saves nothing and leaves the screen open;
                // otherwise the untrimmed text is stored.
                String title = ((TextView) findViewById(R.id.newnote_description)).getText().toString();
                if (title.trim().length() == 0) {
                    return true;
                }
                ContentValues values = new ContentValues();
                values.put("type", TMDataSchema.EVENT_VALUE.TYPE_NOTE);

                // The same instant serves as both the event date and the creation time.
                Date now = new Date();
                values.put("date", now.getTime());
                values.put("createdAt", now.getTime());

                if (!title.equals(""))
                    values.put("description", title);

                // Analytic
                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_SAVE_NOTE, false);

                // Same callback flow as the moment screen: a modal progress dialog on start,
                // dismissal errors ignored, an error alert on a null result, and otherwise the
                // note is added and its index is used for the timeline.
                TMDataManager tdd = new TMDataManager();
                tdd.insert(values, new TMService.ITmCallback<ContentValues>() {

                    ProgressDialog dialog = new ProgressDialog(AddNewNoteActivity.this);

                    @Override
                    public void onProgress(Long progress) {
                    }

                    @Override
                    public void onPreExecute() {
                        dialog.setMessage(getString(R.string.post_to));
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onComplete(ContentValues values, String error) {
                        try {
                            dialog.dismiss();
                            dialog = null;
                        } catch (Exception ex) {
                        }

                        if (values == null) {
                            Util.displayErrorAlert(AddNewNoteActivity.this, getString(R.string.error_post), error);
                        } else {
                            Note newNote = new Note().parse(values);
                            getDataCenter().add(newNote);
                            int pos = getDataCenter().findNotePos(newNote);

                            enterTimeline(pos);
                        }
                    }
                });
                break;
            case android.R.id.home:
                // Up asks for confirmation only when text was typed, then goes to the timeline
                // with no scroll position.
                if (hasNewContent()) {
                    new AlertDialog.Builder(this).setMessage(R.string.confirm_add_exit).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            enterTimeline(-1);
                        }
                    }).setNegativeButton(R.string.confirm_no, null).show();
                } else {
                    enterTimeline(-1);
                }

                break;
        }
        return true;
    }

    /**
     * The check is untrimmed, so whitespace alone counts as content and triggers the exit
     * confirmation.
     */
    public boolean hasNewContent() {

        return !((TextView) findViewById(R.id.newnote_description)).getText().toString().equals("");

    }

    boolean mIsExit;

    @Override
    public void onBackPressed() {
        mIsExit = true;
        // With typed text, yes runs the normal back handling and no leaves the screen as it is.
        if (hasNewContent()) {
            new AlertDialog.Builder(this).setMessage(R.string.confirm_add_exit).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int witch) {
                    AddNewNoteActivity.super.onBackPressed();
                }
            }).setNegativeButton(R.string.confirm_no, null).show();
        } else {
            super.onBackPressed();
        }
    }
}
