/*
 * Shows a note's photo in a zoomable view beneath a pager of template overlays and lets the user
 * edit the post description. When Done is tapped, it flattens the visible part of the photo and
 * the template layer into a JPEG and publishes that file with the description through FbHelper.
 * onCreate looks up the note by the "objectId" extra and works on a copy of it. publishToFb either
 * publishes at once or asks for publish permission, in which case publishing resumes in
 * onActivityResult. The description field's watcher copies typed text into each template
 * description view that registers with it when its fragment inflates.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.ImageLoader.DeferredImageLoaderRequest;
import com.ar.talrolor.util.ImageLoader.Roi;
import com.ar.db.FbHelper;
import com.ar.db.TMDataConfig;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.flurry.android.FlurryAgent;
import com.galrono.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FbPreviewActivity2 extends BaseFragmentActivity implements View.OnClickListener {

    static final String TAG = FbPreviewActivity2.class.getSimpleName();
    private static final String snapshot_filename = "snapshot.jpx";
    /**
     * Path handed to FbHelper.publishPhoto; onClick writes the snapshot from the same folder and
     * file name, so both must keep pointing at one file.
     */
    private static String snapshot = TMDataConfig.SD_FOLDER_PHOTO_V2 + snapshot_filename;

    String mObjectId;

    Note mNote;
    /**
     * Copy of mNote that the image loader, the template fields and the fallback description read
     * from.
     */
    Note mNoteReadytoShare;
    ContentTextWatcher mTextWatcher;

    RelativeLayout mFgTemplateLayout;

    private PageIndicator mIndicator;
    private ViewPager mPager;
    private FbTemplatePagerAdapter mAdapter;

    public MainApplication getDataCenter() {
        return (MainApplication)getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle bdl) {
        setTheme(R.style.Theme_Styled_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bdl);

        setContentView(R.layout.activity_fb_preview_2);

        Bundle bundle = this.getIntent().getExtras();
        mObjectId = bundle.getString("objectId");

        mNote = getDataCenter().find(mObjectId);
        // With no matching note, the activity hands off: it goes to LoadingActivity and finishes
        // when the data center holds no data at all, and otherwise calls enterTimeline.
        if (mNote == null) {
            Util.TMLogger.LogW(TAG, "Failed to find : " + mObjectId + " from data center");
            if (getDataCenter().isDataEmpty()) {
                Intent trans = new Intent(this, LoadingActivity.class);
                startActivity(trans);
                finish();
            } else {
                enterTimeline();
            }
        } else {
            mNoteReadytoShare = Note.copy(mNote);
            ImageViewTouch imageView = (ImageViewTouch)findViewById(R.id.fb_preview_image);
            DeferredImageLoaderRequest.request(mNoteReadytoShare.getPhotoUri(), imageView,
                                               new Roi(mNoteReadytoShare.mROI_X, mNoteReadytoShare.mROI_Y, mNoteReadytoShare.mROI_W, mNoteReadytoShare.mROI_H));
            // setupComponents must run before setupTemplate so that mTextWatcher exists by the
            // time each template fragment's setupInfo tries to register its description view.
            setupComponents();
            setupTemplate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    public void setupTemplate() {
        mAdapter = new FbTemplatePagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
        mIndicator.setViewPager(mPager);
    }

    private void setupComponents() {
        ImageViewTouch imageView = (ImageViewTouch)findViewById(R.id.fb_preview_image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setOnClickListener(this);

        Button doneButton = (Button)findViewById(R.id.com_facebook_picker_done_button);
        if (doneButton != null) {
            doneButton.setText(R.string.done);
            doneButton.setOnClickListener(this);
        }

        TextView titleTextView = (TextView)findViewById(R.id.com_facebook_picker_title);
        if (titleTextView != null) {
            titleTextView.setText(R.string.share_to_facebook);
        }

        // The watcher's default is the note's original description, so clearing the field makes
        // the template show that text again rather than going blank.
        EditText edit = (EditText)findViewById(R.id.share_to_facebook_description_edit);
        if (edit != null) {
            mTextWatcher = new ContentTextWatcher(mNote.mDescription);
            edit.addTextChangedListener(mTextWatcher);
            edit.setText(mNote.mDescription);
        }
    }

    public void onClick(View v) {
        // Compared by identity with the view found by id; clicks on the image view, which also
        // uses this listener, fall through and do nothing.
        if (v == findViewById(R.id.com_facebook_picker_done_button)) {
            FlurryAgent.logEvent(AppConfig.ANALYTIC.formatCustomEvent("publishToFb_click"));

            ImageViewTouch imageView = (ImageViewTouch)findViewById(R.id.fb_preview_image);
            // The view's current display matrix, combining the fit-to-screen scale with any zoom
            // and pan the user applied.
            Matrix m = imageView.getImageViewMatrix();
            float[] values = new float[9];
            m.getValues(values);
            // The translation is where the scaled bitmap's origin lies in the view: negative when
            // the image is zoomed and panned (MTRANS_X = -120 shows the scaled bitmap from x = 120),
            // positive when the fitted image leaves bars around it.
            int dx = (int)values[Matrix.MTRANS_X];
            int dy = (int)values[Matrix.MTRANS_Y];

            FastBitmapDrawable fastDrawable = (FastBitmapDrawable)imageView.getDrawable();
            Bitmap bc = fastDrawable.getBitmap();

            // Scales the bitmap by the view matrix. The result starts at its own origin, so the
            // translation is applied again below as the drawing position.
            Bitmap newBitmap = Bitmap.createBitmap(bc, 0, 0, bc.getWidth(), bc.getHeight(), m, true);

            // The canvas is the size of the image view, so only the part the user sees is kept.
            // For example, in a 720x1000 view showing a bitmap scaled to 1440x1920 with dx = -360,
            // the canvas keeps scaled columns 360 to 1080.
            Bitmap snapshotBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);

            mFgTemplateLayout = (RelativeLayout)findViewById(R.id.template_layer);
            if (mFgTemplateLayout != null) {
                // Turning on the drawing cache lets getDrawingCache below return the template
                // layer as currently rendered. It is drawn at (0,0) after the photo, so the
                // template sits on top.
                mFgTemplateLayout.setDrawingCacheEnabled(true);

                Canvas canvas = new Canvas(snapshotBitmap);
                canvas.drawBitmap(newBitmap, dx, dy, null);

                Bitmap b = mFgTemplateLayout.getDrawingCache();
                canvas.drawBitmap(b, 0, 0, null);
            }

            try {
                File oFile = new File(TMDataConfig.SD_FOLDER_PHOTO_V2, snapshot_filename);
                FileOutputStream oStream = new FileOutputStream(oFile);
                // If the file cannot be written, the error is logged and nothing is published.
                snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 95, oStream);
                oStream.close();
            } catch (IOException e) {
                Log.v(TAG, "Error : " + e);
                return;
            }
            // Reached only after the JPEG has been written and closed, so publishing always reads
            // a complete file.
            publishToFb();
        }
    }

    private void publish() {
        FlurryAgent.logEvent(AppConfig.ANALYTIC.formatCustomEvent("publishToFb_publish"));
        EditText edit = (EditText)findViewById(R.id.share_to_facebook_description_edit);
        // Trimming means a field holding only spaces counts as empty. For example, "   " becomes
        // "", and the copy's trimmed description is posted instead.
        String postDescription = edit.getText().toString().trim();

        if (postDescription.equals("")) {
            postDescription = mNoteReadytoShare.mDescription.trim();
        }
        FbHelper.publishPhoto(snapshot, postDescription, new TMService.ITmCallback<Boolean>() {
            // Created along with the callback, shown in onPreExecute and dismissed in onComplete;
            // setCancelable(false) keeps the user on this screen until the upload reports back.
            ProgressDialog dialog = new ProgressDialog(FbPreviewActivity2.this);

            @Override
            public void onPreExecute() {
                dialog.setMessage(getString(R.string.publish_processing));
                dialog.setCancelable(false);
                dialog.show();
            }

            public void onProgress(Long p) {
            }

            public void onComplete(Boolean isSuccess, String strErr) {
                // Any exception from dismissing is ignored so that the result dialog below is
                // still shown.
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {};

                if ( !isSuccess) {
                    Util.displayErrorAlert(FbPreviewActivity2.this, "Failed to publish on facebook", strErr);
                } else {
                    AlertDialog.Builder confirm = new AlertDialog.Builder(FbPreviewActivity2.this);
                    confirm.setTitle(getString(R.string.post_success_title));
                    confirm.setMessage(getString(R.string.post_success_desc));
                    confirm.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the preview only after the user acknowledges a successful
                            // post.
                            finish();
                        }
                    });
                    confirm.show();
                }
            }
        });
    }

    /**
     * Passed to requestPublishPermission and matched in onActivityResult to resume publishing.
     */
    private final int REQUEST_CODE_PUBLISH_PERMISSION = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_PUBLISH_PERMISSION:
            // FbHelper decides from the result whether permission was granted. publish runs only
            // on success; otherwise the attempt ends with a log line.
            boolean isOk = FbHelper.finishRequestPermissionAuthentication(this, requestCode, resultCode, data);
            if (isOk) {
                publish();
            } else {
                Log.v(TAG, "failed to ask permission");
            }
            break;
        }
    }

    public void publishToFb() {
        if (TMUser.isLoggedIn() == false) { }
        // With permission already held, it publishes immediately; otherwise the flow continues
        // asynchronously through onActivityResult.
        if (FbHelper.havePublishPermission()) {
            publish();
        } else {
            FbHelper.requestPublishPermission(this, REQUEST_CODE_PUBLISH_PERMISSION);
        }
    }

    /**
     * Mirrors the description EditText into every registered TextView, falling back to the default
     * text whenever the field becomes empty.
     */
    private class ContentTextWatcher implements TextWatcher {
        private ArrayList<TextView> mDisplays;
        private String mDefaultValues;

        public ContentTextWatcher(String defaultValue) {
            mDisplays = new ArrayList<TextView>();
            mDefaultValues = defaultValue;
        }

        /**
         * Ignores a view that is already registered (by equals), so an inflated template is
         * updated once per change even if it registers twice.
         */
        public void addDisplay(TextView watched) {
            for (TextView t : mDisplays) {
                if (watched.equals(t)) {
                    return;
                }
            }
            mDisplays.add(watched);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Null entries are skipped. An empty sequence shows mDefaultValues instead of an empty
            // string.
            for (TextView t : mDisplays) {
                if (t != null) {
                    if (s.length() > 0) {
                        t.setText(s);
                    } else {
                        t.setText(mDefaultValues);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Inner fragment that inflates one template layout and fills it from the activity's
     * mNoteReadytoShare. It reads mTextWatcher directly from the enclosing activity.
     */
    public final class FbTemplateFragment extends Fragment {
        private int mLayoutId;

        public FbTemplateFragment(int layoutId) {
            mLayoutId = layoutId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public void setupInfo(View view) {
            // TEMPLATE: place
            TextView place = (TextView)view.findViewById(R.id.template_place);
            // An empty place hides its view entirely (GONE), so it takes no room in the layout.
            if (mNoteReadytoShare.mPlace.equals("")) {
                place.setVisibility(View.GONE);
            } else {
                place.setText(mNoteReadytoShare.mPlace);
            }

            // TEMPLATE: createdTime
            TextView time = (TextView)view.findViewById(R.id.template_time);
            // Pattern "E MMM d" followed by the localized day string, formatted in the current
            // configuration's locale; mDate is read as epoch milliseconds.
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM d" + getString(R.string.day), getResources().getConfiguration().locale);
            time.setText(formatter.format(new Date(mNoteReadytoShare.mDate)));

            // TEMPLATE: description
            TextView title = (TextView)view.findViewById(R.id.template_description);
            title.setText(mNoteReadytoShare.mDescription);
            if (mTextWatcher != null) {
                // Registration means later edits in the description field update this view live.
                mTextWatcher.addDisplay(title);
            }

            // TEMPLATE: days
            TextView days = (TextView)view.findViewById(R.id.template_daystogether);
            // Without a first day set, the view keeps whatever text the layout gives it.
            if (MainApplication.hasFirstDay()) {
                days.setText(" " + MainApplication.daysSinceTogether(true) + " " + getString(R.string.days));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(mLayoutId, container, false);

            setupInfo(view);

            return view;
        }
    }

    class FbTemplatePagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments are created once, along with the adapter, and getItem returns those same
         * instances. The single entry means the pager and indicator show exactly one page.
         */
        protected final FbTemplateFragment[] IMAGES_FRAGMENT = new FbTemplateFragment[] {

            new FbTemplateFragment(R.layout.fragment_fb_share_template),
        };

        public FbTemplatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return IMAGES_FRAGMENT[position];
        }

        @Override
        public int getCount() {
            return IMAGES_FRAGMENT.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

    }
}
