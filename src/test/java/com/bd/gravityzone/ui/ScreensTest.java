/*
 * Checks the About and EULA screens in Robolectric. For About it checks the version, the licence
 * expiry text, the links and the back button; for the EULA it checks which asset is loaded for the
 * default locale. The two static helpers, byText and text, find views by label or id and are also
 * used by the other screen tests. The tests change the default Locale, so the one in force when
 * the instance is built is saved and restored after each test.
 */
package com.bd.gravityzone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Locale;

/** Jobs 10 (About) and 11 (EULA by country), through the screens as their intents open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestConsole.BoundAgent {

    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /**
     * Depth-first search from v that returns the first TextView whose text equals the string, or
     * null; contentEquals also matches styled CharSequence text.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionExpiryDateAndOpensPrivacyPolicy() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        i.putExtra("LicenseExpire", 1593561600L); // 2020-07-01 UTC: 2020 in every time zone
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, i).setup().get();

        assertEquals("Version 1.0", text(a, R.id.version));
        String licence = text(a, R.id.license);
        // Only the prefix and the year are checked, since the date's format follows the locale and
        // time zone.
        assertTrue(licence, licence.startsWith("License expires: ") && licence.contains("2020"));
        // Reads the URL of the first link span in the text.
        assertEquals("https://www.vendor.example", ((TextView) a.findViewById(R.id.link)).getUrls()[0].getURL());

        byText(a.getWindow().getDecorView(), a.getString(R.string.privacy_policy)).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example/site/view/legal-privacy.html", web.getDataString());

        byText(a.getWindow().getDecorView(), a.getString(R.string.back)).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutWithoutExpiryShowsExpired() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        // Without the LicenseExpire extra the licence counts as expired.
        assertEquals("License expired", text(a, R.id.license));
        // The version text must keep no unfilled "{$" placeholder.
        assertFalse(text(a, R.id.version).contains("{$"));
    }

    private String eulaFor(Locale locale) throws Exception {
        Locale.setDefault(locale);
        EulaActivity a = Robolectric.buildActivity(EulaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EulaActivity.class)).setup().get();
        // The chosen page is read from the WebView's last loaded URL.
        String url = shadowOf((WebView) a.findViewById(R.id.wv)).getLastLoadedUrl();
        // Stripping the asset prefix opens the same file through AssetManager; reading a first
        // byte shows that the asset exists and isn't empty.
        try (InputStream in = a.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() > 0);
        }
        return url;
    }

    @Test
    public void eulaIsChosenByCountry() throws Exception {
        assertEquals("file:///android_asset/eula_de.htm", eulaFor(Locale.GERMANY));
        assertEquals("file:///android_asset/eula_es.htm", eulaFor(new Locale("es", "ES")));
        assertEquals("file:///android_asset/eula_fr.htm", eulaFor(Locale.FRANCE));
        // The country decides, not the language: German in Austria gets the default page.
        assertEquals("file:///android_asset/eula.htm", eulaFor(new Locale("de", "AT")));
        // Any other country, such as the US, also gets the default page.
        assertEquals("file:///android_asset/eula.htm", eulaFor(Locale.US));
    }
}
