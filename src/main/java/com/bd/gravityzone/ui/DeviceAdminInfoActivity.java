/*
 * Shows the device-admin information screen. When OK is pressed, it returns RESULT_OK with a
 * "Result" extra of 2 to the activity that started it.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bd.gravityzone.R;

public class DeviceAdminInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_admin_info);
	}

	public void onOk(View v) {
		Intent intent = new Intent();
		intent.putExtra("Result", 2);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
