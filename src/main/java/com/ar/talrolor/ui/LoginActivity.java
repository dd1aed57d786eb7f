/*
 * Runs the login screen: a swipeable walkthrough of four image slides with a page indicator, a
 * clickable terms notice, and a button that starts Facebook login. The activity sets up the pager,
 * indicator and links in onCreate, then checks for Google Play services. A button tap calls
 * loginToFacebook, which hands TMUser a request code and a callback. The Facebook result comes
 * back through onActivityResult and is passed on to TMUser.finishAuthentication. The callback
 * shows a blocking progress dialog, then either reports the error or opens the next screen and
 * finishes this one.
 */
package com.ar.talrolor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ar.Util;
import com.ar.db.TMPush;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Request code given to TMUser.loginFb and matched again in onActivityResult; the two must
	 * agree or the Facebook result is not forwarded.
	 */
	private final int REQUEST_CODE_FB_LOGIN = 1;

	private Button mLoginBtn;
    private MyFragmentAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    
    public static final String Pref = "TMPref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.TMLogger.LogD(TAG, "onCreate");
		// remove title bar and keep full screen
        this.setTheme(R.style.Theme_Sherlock_NoActionBar);
		// The theme is applied before super.onCreate and setContentView so the layout is inflated
		// with it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
	
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mLoginBtn.setOnClickListener(this);
		
	    mAdapter = new MyFragmentAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // The indicator draws one circle per adapter page and follows the pager's current page.
        mIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
        mIndicator.setViewPager(mPager);
        
        TextView tvTerm = (TextView)findViewById(R.id.term_notice_link);
        // LinkMovementMethod makes the links inside the terms text respond to taps; without it
        // they render but do nothing.
        tvTerm.setMovementMethod(LinkMovementMethod.getInstance());

        //check if there is google play service, if not, ask user to install, prompt dialog
        TMPush.GCMPushManager.checkPlayServices(this);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // intentionally does not call super
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.TMLogger.LogD(TAG, "onResume");
	}

	@Override
	public void onClick(View view) {
		if (view == mLoginBtn) {
			loginToFacebook();
		}
	}

	public final class ImageFragment extends Fragment {
	    private static final String KEY_CONTENT = "ImageFragment:Content";

	    /**
	     * Only mTextResId gets the -1 default, which marks a slide without a caption; mImageResId
	     * is always set by a constructor.
	     */
	    private int mImageResId,mTextResId=-1;

	    public ImageFragment(int imageResId){
	    	mImageResId = imageResId;
	    }
	    
	    public ImageFragment(int imageResId, int textResId){
	    	mImageResId = imageResId;
	    	mTextResId = textResId;
	    }
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

	        ImageView image = (ImageView)view.findViewById(R.id.imageview_walkthrough);
	        image.setImageResource(mImageResId);
	        
	        // With the one-argument constructor no caption text is set, so the caption view keeps
	        // whatever the layout gives it, as on the first slide.
	        if(mTextResId != -1){
	        	TextView text = (TextView)view.findViewById(R.id.textview_walkthrough_mark);
	        	text.setText(mTextResId);
	        }

	        return view;
	    }
	}
	class MyFragmentAdapter extends FragmentPagerAdapter {
        /**
         * The four fragments are built once with the adapter and getItem returns them as they are,
         * so positions run 0 to 3 and getCount is 4.
         */
        protected final ImageFragment[] IMAGES_FRAGMENT = new ImageFragment[] {
                new ImageFragment(R.drawable.slideimg_heart), 
                new ImageFragment(R.drawable.slideimg_memories, R.string.walkthrough_moment),
                new ImageFragment(R.drawable.slideimg_calendar, R.string.walkthrough_calendar),
                new ImageFragment(R.drawable.slideimg_recommended, R.string.walkthrough_suggestion),
        };
        public MyFragmentAdapter(FragmentManager fm) {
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

	public void loginToFacebook() {
		TMUser.loginFb(this, REQUEST_CODE_FB_LOGIN, new TMService.ITmCallback<Boolean>() {
			// The dialog is non-cancelable so the user waits for onComplete, which dismisses it
			// before acting on the result.
			ProgressDialog dialog = new ProgressDialog(LoginActivity.this);

			@Override
			public void onPreExecute() {
				dialog.setMessage(getString(R.string.fb_login_prompt));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			public void onProgress(Long progress) {
			}

			@Override
			public void onComplete(Boolean ret, String error) {
				// Any exception from dismissing is ignored so that the result handling below still
				// runs.
				try {
					dialog.dismiss();
					dialog = null;
				} catch (Exception e) {
				}
				if (!ret) {
					Util.displayErrorAlert(LoginActivity.this, getString(R.string.fb_login_error), error);
					return;
				}

				// On success the next screen depends on whether the current user already has a
				// paired user: the timeline if so, otherwise the pairing dispatcher; this screen
				// finishes either way, so back does not return to it.
				if (TMUser.getCurrent().getPairedUser() != null) {
					startActivity(new Intent(LoginActivity.this, TimelineActivity.class));
					finish();
				} else {
					startActivity(new Intent(LoginActivity.this, PairingDispatchActivity.class));
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_FB_LOGIN:
			Util.TMLogger.LogD(TAG, "loginActivity:onActivityResult");
			// Hands the result to TMUser with the same request code so the login begun in
			// loginToFacebook can complete.
			TMUser.finishAuthentication(this, REQUEST_CODE_FB_LOGIN, resultCode, data);
			break;
		}
	}
}
