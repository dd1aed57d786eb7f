/*
 * Edits the profiles of the current user and the user paired with them, side by side. updateUI
 * fills the name, birthday and picture fields from both TMUser objects. Tapping a picture opens
 * the gallery, and the picked URI is kept in mPicUri1 or mPicUri2. The birthday buttons open date
 * pickers whose listeners write into mBirthday1 and mBirthday2 in place. Done copies the fields
 * into both users and then saves them in sequence. The refresh menu item syncs the users from the
 * server and reruns updateUI when it succeeds.
 */
package com.ar.belsanor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ar.ImageUtility;
import com.ar.Util;
import com.ar.db.TMUser;
import com.galrono.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TestProfileActivity extends Activity {

    static final String TAG = TestProfileActivity.class.getSimpleName();

    ImageView mPicImageView1;
    EditText mNameEditText1;
    Button mSelectBirthBtn1;
    TextView mBirthdayTextView1;

    ImageView mPicImageView2;
    EditText mNameEditText2;
    Button mSelectBirthBtn2;
    TextView mBirthdayTextView2;

    Button mDoneBtn;

    Date mBirthday1;
    Date mBirthday2;

    /**
     * Request codes 1 and 2 tell onActivityResult which picture slot the picked image belongs to.
     */
    private final int START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT1 = 1;
    private final int START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT2 = START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT1 + 1;

    /**
     * Each URI stays null until a pick returns RESULT_OK, and a user's profile picture is replaced
     * on Done only when it is set.
     */
    Uri mPicUri1,mPicUri2;

    /**
     * These ids are passed to showDialog and matched in onCreateDialog to pick the Date and label
     * a picker edits.
     */
    private final int DIALOG_ID_DATEPICKER1 = 1;
    private final int DIALOG_ID_DATEPICKER2 = DIALOG_ID_DATEPICKER1 + 1;

    /**
     * The id of the refresh item added in onCreateOptionsMenu and handled in onMenuItemSelected.
     */
    private final int MENU_OPTION_REFRESH = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_profile);

        mPicImageView1 = (ImageView) findViewById(R.id.imageview_profile_pic1);
        mNameEditText1 = (EditText) findViewById(R.id.edittext_name1);
        mSelectBirthBtn1 = (Button) findViewById((R.id.button_pickbirthday1));
        mBirthdayTextView1 = (TextView) findViewById(R.id.textview_birthday1);

        mPicImageView2 = (ImageView) findViewById(R.id.imageview_profile_pic2);
        mNameEditText2 = (EditText) findViewById(R.id.edittext_name2);
        mSelectBirthBtn2 = (Button) findViewById((R.id.button_pickbirthday2));
        mBirthdayTextView2 = (TextView) findViewById(R.id.textview_birthday2);

        mDoneBtn = (Button)findViewById(R.id.button_done);

        mPicImageView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images collection asks a gallery app to return the
                // URI of the chosen image.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT1);
            }
        });

        mPicImageView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT2);
            }
        });

        mSelectBirthBtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_ID_DATEPICKER1);
            }
        });

        mSelectBirthBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_ID_DATEPICKER2);
            }
        });

        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user2 is reached through the current user's pairing. Both objects are changed in
                // memory before saveAll persists them.
                final TMUser user1 = TMUser.getCurrent();
                final TMUser user2 = user1.getPairedUser();

                //save user1 information
                user1.setNickName(mNameEditText1.getText().toString().trim());
                // mBirthday1 is the same Date the picker listener edits. It holds the last chosen
                // date, or the loaded birthday if no date was chosen.
                user1.setBirthday(mBirthday1.getTime());
                if(mPicUri1 != null){
                    // The content URI is converted to a path through Util before it is stored as
                    // the profile picture.
                    user1.setProfilePicture(Util.getRealPathFromURI(TestProfileActivity.this, mPicUri1));
                }

                //save user2 information
                user2.setNickName(mNameEditText2.getText().toString().trim());
                user2.setBirthday(mBirthday2.getTime());
                if(mPicUri2 != null){
                    user2.setProfilePicture(Util.getRealPathFromURI(TestProfileActivity.this, mPicUri2));
                }
                
                saveAll();
            }
        });
        
        updateUI();
    }

    /**
     * user2 is saved only in the success branch of user1's callback, so a failed save of user1
     * shows an alert and stops there. Each callback calls super.onComplete before checking the
     * result.
     */
    private void saveAll(){
        final TMUser user1 = TMUser.getCurrent();
        final TMUser user2 = user1.getPairedUser();
        
        user1.save(new TestPairingActivity.MyTmCallback<Boolean>(this, "Saving user1 information") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                if (!ret) {
                    Util.displayErrorAlert(TestProfileActivity.this, "Failed to save user1 information",
                            errorMessage);
                }
                else{
                    //save user2 information
                    user2.save(new TestPairingActivity.MyTmCallback<Boolean>(TestProfileActivity.this, "Saving user2 information") {
                        @Override
                        public void onComplete(Boolean ret, String errorMessage) {
                            super.onComplete(ret, errorMessage);
                            if (!ret) {
                                Util.displayErrorAlert(TestProfileActivity.this, "Failed to save user2 information",
                                        errorMessage);
                            }
                        }
                    });                    
                }
            }
        });
        
    }
    
    /**
     * The nickname is shown when it is non-null and non-empty, otherwise the name. A birthday of 0
     * counts as unset, and a picture is loaded only for a non-empty path.
     */
    private void updateUI() {
        final TMUser user1 = TMUser.getCurrent();
        final TMUser user2 = user1.getPairedUser();
        
        mNameEditText1.setText((user1.getNickName()!=null && user1.getNickName().length()>0) ? user1.getNickName() :user1.getName());
        mNameEditText2.setText((user2.getNickName()!=null && user2.getNickName().length()>0) ? user2.getNickName() :user2.getName());
        
        // The Date objects are kept, as a cached picker dialog's listener holds them.
        if (mBirthday1 == null) mBirthday1 = new Date();
        // Copies the stored milliseconds into the shared Date, so a picker dialog created earlier
        // edits the refreshed value.
        mBirthday1.setTime(user1.getBirthday());
        // With a birthday of 0 the Date still becomes 0 ms, but the label keeps the text it
        // already had.
        if(user1.getBirthday()!=0){
            mBirthdayTextView1.setText(DateFormat.getDateInstance().format(mBirthday1));
        }
        
        if (mBirthday2 == null) mBirthday2 = new Date();
        mBirthday2.setTime(user2.getBirthday());
        if(user2.getBirthday()!=0){
            mBirthdayTextView2.setText(DateFormat.getDateInstance().format(mBirthday2));
        }
        
        if(user1.getProfilePicture()!=null && user1.getProfilePicture().length()>0){
            ImageUtility.setImageViewScaledImageByPath(mPicImageView1, user1.getProfilePicture());
        }
        
        if(user2.getProfilePicture() != null && user2.getProfilePicture().length()>0){
            ImageUtility.setImageViewScaledImageByPath(mPicImageView2, user2.getProfilePicture());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns no data
        if (data == null || data.getDataString() == null) {
            return;
        }

        // The same data string is parsed again for the image view just below, so both hold the
        // same URI.
        Uri targetUri = Uri.parse(data.getDataString());
        Util.TMLogger.LogD("", "selected image: " + targetUri);

        switch (requestCode) {
        case START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT1:
            // A result code other than RESULT_OK leaves both the displayed image and the stored
            // URI unchanged.
            if (resultCode == Activity.RESULT_OK) {
                mPicImageView1.setImageURI(Uri.parse(data.getDataString()));
                mPicUri1 = targetUri;
            }
            break;
        case START_ACTIVITY_REQUEST_CODE_PHOTO_SELECT2:
            if (resultCode == Activity.RESULT_OK) {
                mPicImageView2.setImageURI(Uri.parse(data.getDataString()));
                mPicUri2 = targetUri;
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {

        case MENU_OPTION_REFRESH:
            // A successful sync reruns updateUI, which reloads the names, birthdays and stored
            // pictures from the refreshed users.
            TMUser.sync(new TestPairingActivity.MyTmCallback<Boolean>(this, "Get the user profile from server") {
                @Override
                public void onComplete(Boolean ret, String errorMessage) {
                    super.onComplete(ret, errorMessage);
                    if (!ret) {
                        Util.displayErrorAlert(TestProfileActivity.this, "Failed to get user profile from server",
                                errorMessage);
                    }
                    else{
                        //Display the result
                        updateUI();
                    }
                }
            });
            break;
        default:
            break;
        }
        // The superclass is called after every case, so default menu handling still runs for the
        // refresh item too.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test_menu_option, menu);
        // Adds refresh to the items inflated from the menu resource.
        menu.add(Menu.NONE, MENU_OPTION_REFRESH, Menu.NONE, "refresh");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * showDialog calls this only the first time for each id, and the Activity then reuses the
     * dialog it returns. The listener therefore stays bound to the Date object it receives here.
     * The picker opens on today's date, not on the stored birthday.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Calendar cal = Calendar.getInstance();
        Date date = null;
        TextView textview = null;
        switch (id) {
        case DIALOG_ID_DATEPICKER1:
            date = mBirthday1;
            textview = mBirthdayTextView1;
            break;
        case DIALOG_ID_DATEPICKER2:
            date = mBirthday2;
            textview = mBirthdayTextView2;
            break;
        }
        // For an id other than the two pickers, the listener receives null for both the Date and
        // the label.
        return new DatePickerDialog(this, new MyDateSetListener(date, textview), cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes the chosen date into the shared Date in place, so the Done handler reads it without
     * any other hand-off.
     */
    class MyDateSetListener implements DatePickerDialog.OnDateSetListener {
        Date date;
        TextView textview;
        MyDateSetListener(Date date, TextView textview) {
            this.date = date;
            this.textview = textview;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Date years count from 1900, so choosing 1990 calls setYear(90). monthOfYear is
            // 0-based, like Date's month, and the time of day carries over from the previous
            // value.
            date.setYear(year - 1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            // Only the label changes here. The users are updated when Done is pressed.
            textview.setText(DateFormat.getDateInstance().format(date));
        }

    }
}
