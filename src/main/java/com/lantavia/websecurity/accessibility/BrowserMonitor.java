/*
 * Turns accessibility events from browser windows into URL checks. onAccessibilityEvent filters on
 * configuration, license, event type and package, then queues a snapshot of the event on a single
 * background thread. There a runnable picks the parser, makes sure the event's window matches the
 * root it can reach, reads the URL and hands any new URL to WebSecurityTasks. initialize must run
 * first, and the service set by onAccessibilityServiceCreate supplies the active-window root.
 */
package com.lantavia.websecurity.accessibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.websecurity.IScannedUrlListener;
import com.lantavia.websecurity.ResultInfo;
import com.lantavia.websecurity.WebSecurity;
import com.lantavia.websecurity.WebSecurityLicense;
import com.lantavia.websecurity.WebSecurityTasks;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class BrowserMonitor {
    private static final String TAG = "BrowserMonitor";
    private Context mContext;
    /**
     * A single-thread executor runs queued events one at a time in arrival order, so runnables
     * never run concurrently.
     */
    private Executor mThreadExecutor;
    /**
     * Holds the last URL sent for classification, or about:blank. It is cleared when a URL is
     * reported infected, so that URL is checked again on its next appearance.
     */
    private String mPreviousVerifiedURL;

    private static BrowserMonitor mInstance = null;

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Later calls keep the existing instance, so the context from the first call is the one
        // used.
        if (mInstance == null) {
            mInstance = new BrowserMonitor(context);
        }
    }

    static boolean isInitialized() {
        return mInstance != null;
    }

    public static BrowserMonitor getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("BrowserMonitor not initialized");
        }

        return mInstance;
    }

    private BdAccessibilityService mBdAccessibilityService = null;

    private BrowserMonitor(Context context) {
        // The application context is kept, so the singleton does not hold the context that created
        // it.
        mContext = context.getApplicationContext();
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    void onAccessibilityServiceCreate(BdAccessibilityService bdAccessibilityService) {
        if (bdAccessibilityService == null) {
            throw new IllegalArgumentException();
        }

        mBdAccessibilityService = bdAccessibilityService;
    }

    void onAccessibilityServiceDestroy() {
        mBdAccessibilityService = null;
    }

    void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent == null) {
            return;
        }

        // This relies on AccessibilityUtils.initialize having run, because getInstance returns
        // null before that.
        if (!AccessibilityUtils.getInstance().useAccessibility()) {
            return;
        }

        if (accessibilityEvent.getPackageName() == null) {
            return;
        }

        final String packageName = accessibilityEvent.getPackageName().toString();

        if (!WebSecurityLicense.getInstance().isLicenseOK()) {
            return;
        }

        final boolean isEventWindowStateChanged = AccessibilityUtils.eventMatchesAnyType(accessibilityEvent.getEventType(), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        final boolean isEventWindowContentChanged = AccessibilityUtils.eventMatchesAnyType(accessibilityEvent.getEventType(), AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);

        /* Click events are only handled for Firefox. */
        boolean accessibilityEventForFirefox = (accessibilityEvent.getEventType() & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED;

        if (!isEventWindowStateChanged && !isEventWindowContentChanged &&
                !accessibilityEventForFirefox) {
            return;
        }

        if (accessibilityEventForFirefox && !"org.mozilla.firefox".equals(packageName)) {
            return;
        }

        AccessibilityNodeInfo nodeInfo;
        try {
            // The source node is taken here on the event's thread, because the event itself is not
            // passed on. The runnable owns the node and recycles it on each of its return paths.
            nodeInfo = accessibilityEvent.getSource();
        } catch (IllegalStateException ex) {
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), ex);
            return;
        }

        mThreadExecutor.execute(new CheckAccessibilityEventRunnable(
                new WebprotectionAccessibilityEvent(packageName,
                        accessibilityEvent.getClassName(),
                        nodeInfo,
                        accessibilityEvent.getWindowId(),
                        accessibilityEvent.getEventType())));
    }

    private class CheckAccessibilityEventRunnable implements Runnable {
        WebprotectionAccessibilityEvent event;

        CheckAccessibilityEventRunnable(
                WebprotectionAccessibilityEvent accessibilityEvent) {
            this.event = accessibilityEvent;
        }

        @Override
        public void run() {
            // The node can be null when the event had no source. recycleNode and getActiveWindowId
            // both accept null.
            AccessibilityNodeInfo sourceNodeInfo = event.getNodeInfo();

            final String packageName = event.getPackageName();
            int event_type = event.getEventType();
            boolean accessibilityEventForFirefox = false;

            // Recomputed from the saved event type, and any click reaching this point is from
            // Firefox because other clicks were filtered before queuing.
            if ((event_type & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                accessibilityEventForFirefox = true;
            }

            Browser browser = AccessibilityUtils.getBrowser(packageName);
            if (browser == null) {
                recycleNode(sourceNodeInfo);
                return;
            }

            // Returns the window id of the root from getRootNode, or 0 when no root is available,
            // in which case only events whose window id is also 0 continue.
            int currentActiveWindowId = getActiveWindowId(sourceNodeInfo);

            // check if window that this accessibility event is in, is active
            if (event.getWindowId() != currentActiveWindowId) {
                recycleNode(sourceNodeInfo);
                return;
            }

            // Without internet only Firefox clicks continue; window events are dropped.
            if (!BDUtils.isInternetOn(mContext) && !accessibilityEventForFirefox) {
                recycleNode(sourceNodeInfo);
                return;
            }

            // init runs on every event because getBrowser returns a new instance each time.
            browser.init(mContext.getPackageManager());

            NodeInfo nodeInfo = getRootNode(sourceNodeInfo);
            // collectData recycles this root wrapper itself, so only the source node is released
            // below.
            browser.collectData(nodeInfo);

            final String url = browser.getURL();

            final boolean checkUrl = checkAgainstPreviousUrl(url, accessibilityEventForFirefox);

            if (checkUrl) {
                // "about:blank" is not sent for classification
                if (url.equalsIgnoreCase(Browser.ABOUT_BLANK)) {
                    mPreviousVerifiedURL = url;
                    recycleNode(sourceNodeInfo);
                    return;
                }

                IScannedUrlListener scannedUrlListener;
                // In-app browsers get a callback bound to the parser. The others clear
                // mPreviousVerifiedURL when a URL is found infected, so that URL is checked again
                // the next time it appears.
                if (browser.isAppSpecificBrowser()) {
                    scannedUrlListener = new InAppBrowserScannedUrlCallback(browser);
                } else {
                    scannedUrlListener = new IScannedUrlListener() {
                        @Override
                        public void onDetectInfectedUrl(String s) {
                            mPreviousVerifiedURL = null;
                        }

                        @Override
                        public void onCleanUrl(String s) {

                        }
                    };
                }

                ResultInfo resultInfo = new ResultInfo();
                resultInfo.browserPackageName = browser.getPackageName();

                resultInfo.sUrl = url;
                resultInfo.isAppSpecificBrowser = browser.isAppSpecificBrowser();

                // remember the URL so it is not checked again
                mPreviousVerifiedURL = url;

                // This runs synchronously on the executor thread, so later queued events wait
                // until it finishes.
                WebSecurityTasks.getInstance().checkOnChangeUrlSync(resultInfo, scannedUrlListener);

            }

            recycleNode(sourceNodeInfo);
        }

        private boolean checkAgainstPreviousUrl (String newUrl, boolean accessibilityEventForFirefox)
        {
            return !TextUtils.isEmpty(newUrl) && (accessibilityEventForFirefox || /* firefox is a special case here */
                    TextUtils.isEmpty(mPreviousVerifiedURL) || !TextUtils.equals(mPreviousVerifiedURL, newUrl));
        }
    }

    private void recycleNode(@Nullable AccessibilityNodeInfo sourceNodeInfo) {
        if (sourceNodeInfo == null) {
            return;
        }

        // Recycling a node twice throws IllegalStateException. It is reported rather than
        // rethrown, so the caller's remaining steps still run.
        try {
            sourceNodeInfo.recycle();
        } catch (IllegalStateException ex) {
            BDUtils.logToFirebase(WebSecurity.getCrashReporter(), "nodeInfoHashCode: " + sourceNodeInfo.hashCode());
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), ex);
        }
    }

    private int getActiveWindowId(AccessibilityNodeInfo nodeInfo) {
        // The root is obtained only to read its window id and is then released. A wrapper around
        // the active-window root does not recycle its node.
        NodeInfo nodeRoot = getRootNode(nodeInfo);
        if (nodeRoot == null) {
            return 0;
        }

        int windowId = nodeRoot.getWindowId();
        nodeRoot.recycle();
        return windowId;
    }

    @Nullable
    private NodeInfo getRootNode(AccessibilityNodeInfo nodeInfo) {
        NodeInfo nodeRoot;

        try {
            // Above Jelly Bean the active-window root from the service is tried first, and walking
            // up the parents is the fallback when that is null. Any exception, including one from
            // a service reference that is still null, is logged and gives null.
            nodeRoot = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN? rootNodeInCompatMode(): null;
            return nodeRoot == null ? rootNodeInDirectMode(nodeInfo) : nodeRoot;
        } catch (Exception e) {
            BDUtils.logDebugError(TAG, e.getMessage());
        }

        return null;
    }

    @Nullable
    private NodeInfo rootNodeInCompatMode() {
        AccessibilityNodeInfo nodeInfo = mBdAccessibilityService.getRootInActiveWindow();
        return nodeInfo != null ? new RootInActiveWindowNodeInfo(nodeInfo) : null;
    }

    /**
     * Every node between nodeInfo and the topmost is recycled; nodeInfo itself stays with the
     * caller. The returned wrapper owns the topmost node, unless that is nodeInfo.
     */
    @Nullable
    private NodeInfo rootNodeInDirectMode(AccessibilityNodeInfo nodeInfo) {
        AccessibilityNodeInfo parent;

        AccessibilityNodeInfo lastNode = null;
        AccessibilityNodeInfo curNode = nodeInfo;

        while (curNode != null) {
            // Each node is released once its parent has been fetched, except nodeInfo, which
            // belongs to the caller. The last node reached is kept as the root.
            if (lastNode != null && lastNode != nodeInfo) {
                lastNode.recycle();
            }

            parent = curNode.getParent();
            lastNode = curNode;
            curNode = parent;
        }

        // A node without a parent is its own root; like the active-window root, it is not the
        // wrapper's to recycle.
        if (lastNode == nodeInfo) {
            return nodeInfo != null ? new RootInActiveWindowNodeInfo(nodeInfo) : null;
        }
        // The topmost ancestor was obtained in this method, so the returned wrapper is responsible
        // for recycling it.
        return new RecyclableNodeInfo(lastNode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    abstract class NodeInfo {
        AccessibilityNodeInfo mAccessibilityNodeInfo;

        NodeInfo(@NonNull AccessibilityNodeInfo accessibilityNodeInfo) {
            this.mAccessibilityNodeInfo = accessibilityNodeInfo;
        }

        abstract void recycle();

        int getWindowId() {
            return mAccessibilityNodeInfo.getWindowId();
        }

        List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            try {
                return mAccessibilityNodeInfo.findAccessibilityNodeInfosByViewId(viewId);
            } catch (IllegalStateException e) {
                // An IllegalStateException from the node turns into an empty list, so callers
                // treat the view as absent.
                return Collections.emptyList();
            }
        }
    }

    class RecyclableNodeInfo extends NodeInfo {

        RecyclableNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
            super(accessibilityNodeInfo);
        }

        @Override
        void recycle() {
            // Recycling goes through recycleNode, so a failed recycle is reported instead of
            // thrown.
            recycleNode(mAccessibilityNodeInfo);
        }
    }

    class RootInActiveWindowNodeInfo extends NodeInfo {
        RootInActiveWindowNodeInfo(AccessibilityNodeInfo nodeInfo) {
            super(nodeInfo);
        }

        @Override
        void recycle() {
            // not to recycle obtained from root in active window
        }
    }
}
