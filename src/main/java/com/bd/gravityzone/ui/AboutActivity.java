/*
 * Shows the about screen. It fills the app's version and the license expiry date, passed in as the
 * "LicenseExpire" intent extra, into placeholders in the layout's text. It also offers handlers
 * that close the screen or open the privacy policy page.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.bd.gravityzone.R;

import java.util.Date;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while filling the views is swallowed, and the screen stays as far as it got.
		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.about_activity);
			Linkify.addLinks((TextView) findViewById(R.id.link), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
			final TextView versionTV = (TextView) findViewById(R.id.version);
			PackageInfo packageInfo;
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The layout text holds the literal {$ProductVersion} placeholder, which is replaced
			// by the installed version name.
			String msg = versionTV.getText().toString().replace("{$ProductVersion}", packageInfo.versionName);
			versionTV.setText(msg);
			long licenseExpireLong = getIntent().getLongExtra("LicenseExpire", 0);
			TextView licenseExpireTV = (TextView) findViewById(R.id.license);

			// A missing extra reads as 0, so an absent value is also shown as expired and the date
			// is never formatted.
			if (licenseExpireLong == 0) {
				licenseExpireTV.setText(getString(R.string.expired));
				return;
			}
			// The extra is in seconds. For example, 86400 becomes 86,400,000 ms, one day after the
			// epoch.
			Date expireDate = new Date(1000L * licenseExpireLong);


			String formattedExpireDate = DateFormat.getMediumDateFormat(this).format(expireDate);
			msg = licenseExpireTV.getText().toString().replace("{$LicenseExpire}", formattedExpireDate);
			licenseExpireTV.setText(msg);
		}
		catch (Exception e) {		}

	}

	public void onBack(View v) {
		finish();

	}

	public void onPrivacyPolicy(View v) {
		String url = "https://www.vendor.example/site/view/legal-privacy.html";
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the page to whatever app handles ACTION_VIEW for this URL.
		i.setData(Uri.parse(url));
		startActivity(i);
	}

}
