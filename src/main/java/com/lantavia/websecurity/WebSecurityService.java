/*
 * Runs as a started service that watches the browsers' history content providers and passes each
 * newly visited URL to WebSecurityTasks. A START_WEB_SECURITY command prunes stale whitelist rows,
 * then registers one BookmarksObserver for each installed browser in Constants.hashMapBrowsers. On
 * a change, an observer reads the latest history entry and queues its URL. stopThread unregisters
 * the observers, and onDestroy starts the service again while protection stays enabled.
 */
package com.lantavia.websecurity;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.bd.android.shared.BDUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeUtils;

public class WebSecurityService extends Service {

    protected Process mLogcatProc = null;
    private Thread mThreadLogCat = null;
    private SettingsManager mSettings = null;

    private ContentResolver mResolver = null;

    private WebSecurityTasks mTasks;

    /**
     * Maps a browser package to its registered observer; it decides whether startHistoryObserver
     * must register one and which observers stopThread removes.
     */
    private ConcurrentHashMap<String, BookmarksObserver> mListObserverHistory = null;

    /**
     * Position of url in HISTORY_PROJECTION and the only column read, so both must change
     * together.
     */
    private final static int HISTORY_PROJECTION_URL_INDEX = 1;
    private final static String HISTORY_PROJECTION[] = new String[]{
            "_id",        // 0
            "url",        // 1
            "visits",     // 2
            "date",       // 3
            "bookmark",   // 4
            "title",      // 5
            "favicon",    // 6
            "thumbnail",  // 7
            "touch_icon", // 8
            "user_entered" // 9
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = SettingsManager.getInstance(this);
        mTasks = WebSecurityTasks.getInstance();
        mListObserverHistory = new ConcurrentHashMap<>(Constants.hashMapBrowsers.size());
    }

    private class BookmarksObserver extends ContentObserver {
        String sPackageNameBrowser;

        BookmarksObserver(String sNameBrowser) {
            // With a null Handler, onChange runs directly on the thread that delivers the
            // notification instead of being posted to a looper.
            super(null);
            this.sPackageNameBrowser = sNameBrowser;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both checks run on every notification, so switching protection off ends the service
            // at the next history change.
            if (!Utils.canStart(WebSecurityService.this)) {
                stopSelf();
                return;
            }

            if (!mSettings.getWebSecurityStatus()) {
                stopSelf();
                return;
            }

            Uri[] arraUri = Constants.hashMapBrowsers.get(sPackageNameBrowser);
            ResultInfo resultInfo = new ResultInfo();
            resultInfo.browserPackageName = sPackageNameBrowser;

            // The URIs are tried in order and only the first that returns a cursor is used, even
            // when it is empty. Rows dated before now are sorted by ascending date, so moveToLast
            // lands on the latest visit.
            for (Uri uri : arraUri) {
                Cursor cursor = mResolver.query(uri, HISTORY_PROJECTION, "date < " + DateTimeUtils.currentTimeMillis(), null, "date");
                if (cursor == null) {
                    continue;
                }
                if (cursor.getCount() > 0 && cursor.moveToLast()) {
                    resultInfo.sUrl = cursor.getString(HISTORY_PROJECTION_URL_INDEX);
                    mTasks.checkOnChangeUrl(resultInfo, null);
                }
                cursor.close();
                break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Other non-null actions do nothing. START_REDELIVER_INTENT makes the system redeliver the
        // last intent if it kills the service.
        if (action.equals("START_WEB_SECURITY")) {
            WebSecuritySQL.getInstance().updateTimeStamp();
            startHistoryObserver();
        }
        return START_REDELIVER_INTENT;
    }

    private void restartThread() {
        stopThread();
        startHistoryObserver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startHistoryObserver() {
        mResolver = this.getContentResolver();

        for (Map.Entry<String, Uri[]> entry : Constants.hashMapBrowsers.entrySet()) {

            String sPackageName = entry.getKey();
            if (!Utils.isBrowserInstalled(this, sPackageName)) {
                continue;
            }

            Uri[] arrayUri = entry.getValue();

            // A package that is already tracked is skipped, so repeated start commands do not
            // stack observers.
            if (mListObserverHistory.get(sPackageName) == null) {
                BDUtils.logDebugError("WebSecurityService", "LOG_GEO: MA INREGISTREZ CU OBSERVER PTR PACKAGE: " + sPackageName);
                BookmarksObserver observerHistory = new BookmarksObserver(sPackageName);

            /* Register an onChange() listener for all history/bookmarks content URIs. */
                for (Uri uri : arrayUri) {
                    // notifyForDescendants is true, so changes under any child URI also reach
                    // onChange.
                    mResolver.registerContentObserver(uri, true, observerHistory);
                }
                mListObserverHistory.put(sPackageName, observerHistory);
            }
        }
    }

    private void stopThread() {
        if (mThreadLogCat != null) {
            mThreadLogCat.interrupt();
            mThreadLogCat = null;
        }

        if (mLogcatProc != null) {
            mLogcatProc.destroy();
            mLogcatProc = null;
        }

        if (mResolver != null) {
            BDUtils.logDebugError("WebSecurityService", "LOG_GEO: UNREGISTER OBSERVER");

            // Unregisters and forgets every tracked observer, so the next startHistoryObserver
            // registers fresh ones.
            for (BookmarksObserver observer : mListObserverHistory.values()) {
                mResolver.unregisterContentObserver(observer);
            }

            mListObserverHistory.clear();
            mResolver = null;
        }
    }

    @Override
    public void onDestroy() {
        // While web security is initialized and enabled, destruction tears down the observers and
        // sends START_WEB_SECURITY to start the service again.
        if (WebSecurity.isInitialized()) {
            if (WebSecurity.getInstance().GetWebSecurityStatus()) {
                stopThread();
                Intent serviceIntent = new Intent(this, WebSecurityService.class);
                serviceIntent.setAction("START_WEB_SECURITY");
                startService(serviceIntent);
            } else {
                super.onDestroy();
                stopThread();
            }
        } else {
            super.onDestroy();
            stopThread();
        }
    }
}
