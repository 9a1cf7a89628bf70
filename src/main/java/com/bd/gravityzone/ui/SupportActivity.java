/*
 * Shows the support layout. onBack takes a View so that a layout onClick attribute can name it,
 * and it only finishes the activity.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bd.gravityzone.R;

/** Shows how to reach support. */
public class SupportActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_activity);
	}

	public void onBack(View v) {
		finish();
	}
}
