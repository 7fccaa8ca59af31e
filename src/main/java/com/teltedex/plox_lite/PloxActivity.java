/*
 * Hosts the game view from the main layout: onCreate gives it the username field and the
 * activity's private preferences, and resume, pause and destroy are passed on to it, with pause
 * and destroy reaching the view before the superclass handler runs.
 */
package com.teltedex.plox_lite;

import android.app.Activity;
import android.os.Bundle;

/**
 * Starts Plox! Lite: shows the game view and hands it the name field, the saved settings and the
 * activity's lifecycle.
 */
public class PloxActivity extends Activity {
	private PloxView mPloxView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPloxView = findViewById(R.id.plox);
		mPloxView.mUsernameText = findViewById(R.id.username);
		mPloxView.prefs = getPreferences(MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPloxView.onResume();
	}

	@Override
	protected void onPause() {
		mPloxView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mPloxView.onDestroy();
		super.onDestroy();
	}
}
