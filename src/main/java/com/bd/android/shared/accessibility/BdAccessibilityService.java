/*
 * Keeps the listener list and the running instance in static fields, so listeners can register
 * before or after the system connects the service; each callback is forwarded by iterating a
 * snapshot of the list.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's accessibility service. It hands its connection, every event and its end to the
 * registered listeners; a listener registered while the service runs is told of it at once.
 */
public class BdAccessibilityService extends AccessibilityService {
    private static final CopyOnWriteArrayList<AccessibilityServiceListener> sListeners = new CopyOnWriteArrayList<>();
    private static BdAccessibilityService sService;

    public static void registerListener(AccessibilityServiceListener listener) {
        BdAccessibilityService service = sService;
        // addIfAbsent makes a duplicate registration a no-op, so a listener is never connected
        // twice; reading sService once keeps the check and the call on the same instance.
        if (sListeners.addIfAbsent(listener) && service != null) {
            listener.onServiceConnected(service);
        }
    }

    public static void unregisterListener(AccessibilityServiceListener listener) {
        sListeners.remove(listener);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sService = this;
        for (AccessibilityServiceListener listener : sListeners) {
            listener.onServiceConnected(this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (AccessibilityServiceListener listener : sListeners) {
            listener.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // sService is cleared before listeners hear onDestroy, so a listener registering from that
        // callback is not connected to the ending service.
        sService = null;
        for (AccessibilityServiceListener listener : sListeners) {
            listener.onDestroy();
        }
        super.onDestroy();
    }
}
