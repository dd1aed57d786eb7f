/*
 * Full-screen coach mark that sets its own theme and drops the title bar before super.onCreate,
 * since both must happen before any content view is set, and closes when the overlay image is
 * tapped.
 */
package com.ar.talrolor.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.galrono.R;

public class CoachMarkActivity extends BaseFragmentActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CoachMark_Theme_Styled);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_coach_mark);

		View image = findViewById(R.id.coach_mark);
		image.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
