/*
 * Exercises ScannerHelper's two exchanges with the cloud against a CloudStub: the engine-choice
 * query (type 0x1001) and the fallback report (type 0x1002). Each test points Scanner at a fresh
 * stub through setServerName and stops it in finally, so a failing assert still frees the port.
 */
package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Plain Application: the SDK runs without the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerHelperTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cloudWithoutADecisionChangesNothing() throws IOException {
        CloudStub cloud = new CloudStub();
        Scanner.setServerName(cloud.url());
        SettingsManager settings = SettingsManager.getInstance(ctx);
        // Clears the last-query time, so each query below is sent rather than skipped as recent.
        settings.setLastQueryScannerToUseTimestamp(0);
        ScannerHelper.saveScannerToUse(ctx, ScannerHelper.USE_LEGACY_SCANNER);
        try {
            // An empty object, a negative f and non-JSON text are each an answer without a
            // decision.
            for (String reply : new String[]{"{}", "{\"f\":-1}", "not json"}) {
                cloud.choice = reply;
                ScannerHelper.queryScannerToUseSync(ctx, null);
            }
            cloud.choice = "{\"f\":1}";
            // f=1 is sent with a 500 status, so the decision is refused by the status code.
            cloud.status = 500;
            ScannerHelper.queryScannerToUseSync(ctx, null);
        } finally {
            cloud.stop();
        }
        // The server is stopped by now, so this fifth query adds no request, leaving the four sent
        // above.
        ScannerHelper.queryScannerToUseSync(ctx, null);
        assertEquals(4, cloud.requests.size());
        assertEquals(ScannerHelper.USE_LEGACY_SCANNER, ScannerHelper.getScannerToUse(ctx));
        // The time stays 0, since only an accepted decision records it.
        assertEquals(0, settings.getLastQueryScannerToUseTimestamp());
    }

    @Test
    public void fallbackReportCarriesTheLastEngineVersionAndTheCauses() throws Exception {
        CloudStub cloud = new CloudStub();
        Scanner.setServerName(cloud.url());
        try {
            ScannerHelper.reportFallbackSync(ctx, null, null, null, null);
            // With no scan ever started, the report's "v" falls back to a fixed text.
            assertEquals("unknown bdcore version", cloud.next(0x1002, 5000).getString("v"));

            ScannerHelper.persistScanStarted(ctx, "2.5");
            // The empty version after "2.5" doesn't replace it; the report below still carries
            // "2.5".
            ScannerHelper.persistScanStarted(ctx, "");
            // "ex" describes the outer exception by class name in "n" and its cause under "c",
            // whose message "m" is "inner".
            ScannerHelper.reportFallbackSync(ctx, null, new IllegalStateException("outer", new IOException("inner")), "abc123", null);
            JSONObject report = cloud.next(0x1002, 5000);
            assertNotNull(report);
            assertEquals("2.5", report.getString("v"));
            assertEquals("abc123", report.getString("m"));
            JSONObject ex = report.getJSONObject("ex");
            assertEquals(IllegalStateException.class.getName(), ex.getString("n"));
            assertEquals("inner", ex.getJSONObject("c").getString("m"));
        } finally {
            cloud.stop();
        }
    }
}
