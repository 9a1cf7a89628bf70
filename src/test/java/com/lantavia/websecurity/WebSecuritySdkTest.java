/*
 * Drives the public WebSecurity calls while the licence refuses, and records results through three
 * routes. These are the status callback given to initialize (updates), local broadcasts on
 * URL_SCAN_RESULT (broadcasts), and direct callbacks from ScanUrl or a URL listener. Local
 * broadcasts reach the receiver only through the main looper, so idle() must run before broadcasts
 * is read. The threshold given to init selects between the accessibility path and the
 * history-service path. tearDown disposes the SDK, because a second initialize is ignored until
 * then.
 */
package com.lantavia.websecurity;

import static com.bd.gravityzone.TestConsole.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.NotInitializedException;
import com.lantavia.websecurity.accessibility.BrowserDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

/**
 * Jobs 22 and 25: the web security SDK's public calls; URL checks stop at the SDK licence and the
 * refusal is what the SDK answers or broadcasts. A plain Application hosts the SDK here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSecuritySdkTest {
    /**
     * The connection result expected wherever a URL check is refused.
     */
    private static final int REFUSED = WebSecurityStatus.LICENSE_STATUS.NO_VALID_LICENSE;

    private Application app;
    /**
     * Each boolean passed to the status callback, in the order received.
     */
    private final List<Boolean> updates = new ArrayList<>();
    private final List<ResultInfo> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads back the ResultInfo sent as a Serializable extra under URL_RESULT.
            broadcasts.add((ResultInfo) intent.getSerializableExtra("URL_RESULT"));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only URL_SCAN_RESULT broadcasts are collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT"));
    }

    @After
    public void tearDown() {
        // Clears the SDK instance so it does not carry into the next test, where another
        // initialize would otherwise be ignored.
        if (WebSecurity.isInitialized()) {
            WebSecurity.dispose();
        }
    }

    private WebSecurity init(long accessibilityThreshold) {
        // The threshold lambda returns the same number for any key. With 23, useAccessibility() is
        // true; with Integer.MAX_VALUE, it is false, as the tests below assert.
        WebSecurity.initialize(app, key -> accessibilityThreshold, null, updates::add);
        return WebSecurity.getInstance();
    }

    private List<ResultInfo> idle() {
        // Runs every task queued on the main looper, which is where LocalBroadcastManager delivers
        // to receivers.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void initializeOnceReportsRefusedStatusAndDisposeEndsIt() {
        WebSecurity ws = init(23);
        // A second initialize with nulls is ignored: the instance stays the same and updates gets
        // no second report.
        WebSecurity.initialize(app, null, null, null);
        assertSame(ws, WebSecurity.getInstance());
        // Initialization reports false once, because the licence refuses.
        assertEquals(List.of(false), updates);

        WebSecurity.dispose();
        WebSecurity.dispose();
        // Only one more false, so the second dispose adds nothing.
        assertEquals(List.of(false, false), updates);
        try {
            WebSecurity.getInstance();
            fail();
        } catch (NotInitializedException expected) {
        }
    }

    @Test
    public void scanUrlAnswersWithTheLicenceRefusalEvenForWhitelistedUrls() throws Exception {
        WebSecurity ws = init(23);
        // The URL is whitelisted first to show that the whitelist does not get past the licence;
        // the scanned text lacks the scheme.
        ws.InsertUrlInWhiteList("http://example.com/");
        // One-element arrays carry values out of the lambda, because lambdas may capture only
        // effectively final locals.
        final ResultInfo[] got = new ResultInfo[1];
        final Thread[] thread = new Thread[1];
        ws.ScanUrl("example.com/", r -> {
            got[0] = r;
            thread[0] = Thread.currentThread();
        });
        until(() -> got[0] != null);
        // The answer is delivered on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertEquals(REFUSED, got[0].resultConnection);
        assertNull(got[0].resultUrl);
        assertNull(got[0].sUrl);
        // ScanUrl answers only through its callback and sends no broadcast.
        assertTrue(idle().isEmpty());
    }

    @Test
    public void turningOnIsStoredButStatusStaysOffWithoutLicence() {
        WebSecurity ws = init(23);
        // With threshold 23, the accessibility path is chosen and nine browsers are listed.
        assertTrue(ws.useAccessibility());
        assertEquals(9, ws.getSupportedBrowsers().size());
        // The request is reported to updates and saved in SettingsManager, yet
        // GetWebSecurityStatus stays false because the licence refuses.
        ws.SetWebSecurityStatus(true);
        assertEquals(List.of(false, true), updates);
        assertTrue(SettingsManager.getInstance(app).getWebSecurityStatus());
        assertFalse(ws.GetWebSecurityStatus());
        // accessibility mode: no history service is started
        assertNull(shadowOf(app).getNextStartedService());
        // update() does not start the history service either.
        ws.update();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutAccessibilityTheHistoryServiceStartsAndStopsAtTheLicence() {
        // Integer.MAX_VALUE turns accessibility off; four browsers remain, with com.android.chrome
        // last.
        WebSecurity ws = init(Integer.MAX_VALUE);
        assertFalse(ws.useAccessibility());
        List<BrowserDescription> browsers = ws.getSupportedBrowsers();
        assertEquals(4, browsers.size());
        assertEquals("com.android.chrome", browsers.get(3).getPackageName());

        ws.SetWebSecurityStatus(true);
        // Turning the feature on starts WebSecurityService with action START_WEB_SECURITY; the
        // same intent is used below to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebSecurityService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_WEB_SECURITY", started.getAction());

        // Installing a com.android.chrome package in the shadow package manager makes that browser
        // appear installed. create then startCommand(flags 0, startId 1) runs the service.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        ServiceController<WebSecurityService> service = Robolectric.buildService(WebSecurityService.class, started).create().startCommand(0, 1);
        // A change on that browser's history URI leads to one URL check, which the licence
        // refuses.
        app.getContentResolver().notifyChange(Uri.parse("content://com.android.chrome.browser/history"), null);

        assertEquals(1, idle().size());
        assertEquals(REFUSED, broadcasts.get(0).resultConnection);
        assertNull(broadcasts.get(0).resultUrl);
        assertNull(broadcasts.get(0).sUrl);
        // After the refusal, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void urlCheckFromABrowserBroadcastsTheRefusalForTheNormalizedUrl() {
        init(23);
        ResultInfo info = new ResultInfo();
        info.sUrl = "www.Example.com/A b?Q=1";
        info.browserPackageName = "com.android.chrome";
        final List<String> verdicts = new ArrayList<>();
        WebSecurityTasks.getInstance().checkOnChangeUrlSync(info, new IScannedUrlListener() {
            @Override
            public void onDetectInfectedUrl(String url) {
                verdicts.add("infected " + url);
            }

            @Override
            public void onCleanUrl(String url) {
                verdicts.add("clean " + url);
            }
        });
        assertEquals(1, idle().size());
        ResultInfo sent = broadcasts.get(0);
        // The refusal reaches only the broadcast; the listener gets neither callback.
        assertEquals(201, sent.resultConnection);
        assertEquals("http://www.example.com/A+b?Q=1", sent.sUrl);
        assertNull(sent.resultUrl);
        assertTrue(verdicts.isEmpty());
    }

    @Test
    public void disposeDropsTheQueuedUrlChecks() throws Exception {
        init(23);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is swapped so that an exception on a worker thread is collected and
        // can fail this test. finally restores the original, since the handler is shared across
        // the JVM.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ResultInfo info = new ResultInfo();
            info.sUrl = "www.example.com/";
            Thread[] worker = new Thread[1];
            // the first check waits at its broadcast while the second is queued and the SDK disposed
            synchronized (Utils.class) {
                WebSecurityTasks.getInstance().checkOnChangeUrl(info, null);
                until(() -> (worker[0] = Thread.getAllStackTraces().keySet().stream()
                        .filter(t -> t.getState() == Thread.State.BLOCKED && Arrays.stream(t.getStackTrace())
                                .anyMatch(f -> f.getClassName().startsWith(WebSecurityTasks.class.getName())))
                        .findFirst().orElse(null)) != null);
                // The second check is queued behind the blocked one, and dispose runs while both
                // are pending; leaving the block lets the worker continue.
                WebSecurityTasks.getInstance().checkOnChangeUrl(info, null);
                WebSecurity.dispose();
            }
            // The wait is capped at five seconds so a stuck worker cannot hang the run.
            worker[0].join(5000);
            assertEquals(List.of(), crashes);
            // Exactly one broadcast arrives: the first check finishes and the queued one is
            // dropped without any crash.
            assertEquals(1, idle().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
