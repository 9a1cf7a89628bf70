/*
 * Follows one BdAccessibilityService lifetime, from creation through connection, two events and
 * destruction. Both AccessibilityListener and a recording listener are registered with the
 * service. recorder logs every callback into seen in arrival order, and a local-broadcast receiver
 * counts URL_SCAN_RESULT broadcasts, which must stay at zero. setUp initializes WebSecurity with
 * the application alone. tearDown stops watching, removes the static listener registration and
 * disposes the SDK.
 */
package com.lantavia.websecurity.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.websecurity.WebSecurity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 25: the accessibility service feeds BrowserMonitor, which stops at the SDK licence. A plain
 * Application hosts the SDK here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessibilityFlowTest {
    private Application app;
    private AccessibilityListener listener;
    private final List<Object> seen = new ArrayList<>();
    /**
     * Records callbacks in arrival order; its isInitialized always answers false.
     */
    private final AccessibilityServiceListener recorder = new AccessibilityServiceListener() {
        @Override
        public void onServiceConnected(BdAccessibilityService service) {
            seen.add(service);
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
            seen.add(event);
        }

        @Override
        public void onDestroy() {
            seen.add("destroy");
        }

        @Override
        public boolean isInitialized() {
            return false;
        }
    };
    /**
     * Read only after the main looper has been idled, since deliveries go through it.
     */
    private int broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT"));
        WebSecurity.initialize(app);
        listener = new AccessibilityListener(app);
    }

    @After
    public void tearDown() {
        listener.stopWatching();
        // registerListener is static, so without this the recorder would stay registered for later
        // tests.
        BdAccessibilityService.unregisterListener(recorder);
        WebSecurity.dispose();
    }

    private static AccessibilityEvent chromeEvent(int type) {
        // Setting the package to com.android.chrome makes the event appear to come from that
        // browser; only the type varies between calls.
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.android.chrome");
        return event;
    }

    @Test
    public void serviceHandsConnectEventsAndDestroyToListenersAndTheMonitorStopsAtTheLicence() {
        // Watching begins before the service exists, so the listener must be picked up when the
        // service connects.
        listener.startWatching();
        BdAccessibilityService.registerListener(recorder);
        ServiceController<BdAccessibilityService> controller = Robolectric.buildService(BdAccessibilityService.class).create();
        BdAccessibilityService service = controller.get();
        assertFalse(listener.isInitialized());

        // onServiceConnected is protected in AccessibilityService, hence the reflective call;
        // create() alone leaves the listener uninitialized.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertTrue(listener.isInitialized());

        AccessibilityEvent event = chromeEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        service.onAccessibilityEvent(event);
        service.onAccessibilityEvent(chromeEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        // Idling the main looper runs any work the events posted, so a zero count is not just a
        // delivery still waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broadcasts);

        controller.destroy();
        assertFalse(listener.isInitialized());
        // The four entries are the service, the first event, the second event and "destroy". The
        // second event is not compared by identity, because no reference to it was kept.
        assertEquals(4, seen.size());
        assertSame(service, seen.get(0));
        assertSame(event, seen.get(1));
        assertEquals("destroy", seen.get(3));
    }
}
