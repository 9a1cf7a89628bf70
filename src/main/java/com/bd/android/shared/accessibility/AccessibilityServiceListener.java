package com.bd.android.shared.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * Receives what BdAccessibilityService gets from the system, once registered with it.
 */
public interface AccessibilityServiceListener {
    void onServiceConnected(BdAccessibilityService bdAccessibilityService);

    void onAccessibilityEvent(AccessibilityEvent accessibilityEvent);

    void onDestroy();

    boolean isInitialized();
}
