/*
 * Shows the EULA in a WebView, loaded from a bundled HTML asset chosen by the device's country.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bd.gravityzone.R;

import java.util.Locale;

/**
 * Display the EULA statement.
 */
public class EulaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_eula);
		WebView WV = (WebView) findViewById(R.id.wv);
		String country = Locale.getDefault().getCountry().toLowerCase();

		// Only the country codes de, es and fr have localized files. For example, country "FR"
		// becomes "fr" and loads eula_fr.htm, while "US" falls back to eula.htm.
		if (country.compareTo("de") == 0 || country.compareTo("es") == 0 || country.compareTo("fr") == 0)
			WV.loadUrl("file:///android_asset/eula_" + country + ".htm");
		else
			WV.loadUrl("file:///android_asset/eula.htm");
	}

	public void onBack(View v) {
		finish();

	}

}
