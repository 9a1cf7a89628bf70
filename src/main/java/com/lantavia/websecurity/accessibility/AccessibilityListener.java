/*
 * Bridges the shared accessibility service to the BrowserMonitor singleton. The constructor
 * creates the monitor, and the connect and destroy callbacks attach and detach the service on it.
 * Every accessibility event is forwarded to the monitor, and startWatching and stopWatching
 * register or unregister this listener with BdAccessibilityService.
 */
package com.lantavia.websecurity.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;

public class AccessibilityListener implements AccessibilityServiceListener {

    private BdAccessibilityService mBdAccessibilityService = null;

    public AccessibilityListener(Context context) {
        BrowserMonitor.initialize(context);
    }

    @Override
    public void onServiceConnected(BdAccessibilityService bdAccessibilityService) {
        mBdAccessibilityService = bdAccessibilityService;
        if (BrowserMonitor.isInitialized()) {
            BrowserMonitor.getInstance().onAccessibilityServiceCreate(mBdAccessibilityService);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // This call is not guarded by isInitialized, because the constructor has already run
        // BrowserMonitor.initialize, which throws on a null context instead of leaving the monitor
        // unset.
        BrowserMonitor.getInstance().onAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public void onDestroy() {
        if (BrowserMonitor.isInitialized()) {
            BrowserMonitor.getInstance().onAccessibilityServiceDestroy();
        }
        mBdAccessibilityService = null;
    }

    @Override
    public boolean isInitialized() {
        // This is true only between onServiceConnected and onDestroy.
        return mBdAccessibilityService != null;
    }

    public void startWatching() {
        BdAccessibilityService.registerListener(this);
    }

    public void stopWatching() {
        BdAccessibilityService.unregisterListener(this);
    }
}
