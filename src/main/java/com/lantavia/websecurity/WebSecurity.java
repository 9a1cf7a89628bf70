package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.config.IConfigListener;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.repos.IWebSecurityRepoUpdater;
import com.lantavia.websecurity.accessibility.AccessibilityListener;
import com.lantavia.websecurity.accessibility.AccessibilityUtils;
import com.lantavia.websecurity.accessibility.BrowserDescription;

import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton front end of the SDK. It also receives config changes through update().
 */
@SuppressWarnings("WeakerAccess")
public class WebSecurity implements IConfigListener {
    @SuppressWarnings("unused")
    private static final String TAG = "WebSecurity";

    private static final int LICENSE_MODULE_ID = 103;

    private Context mCntxt = null;
    private IResponseWebSecurity mResponseCallback = null;
    private LicenseActivator mLicValidator = null;

    private static WebSecurity mInstance = null;
    private WebSecuritySQL mDb = null;

    private AccessibilityListener mAccessibilityListener = null;

    private static ICrashReporter mCrashReporter;
    private IWebSecurityRepoUpdater mUpdater;

    private WebSecurity(@NonNull Context ctxt, @Nullable IConfigSource configSource, @Nullable ICrashReporter crashReporter, @Nullable IWebSecurityRepoUpdater updater) {
        mCntxt = ctxt;
        mLicValidator = LicenseActivator.getInstance();
        mCrashReporter = crashReporter;
        mUpdater = updater;

        // create() must run before getInstance(), which is expected to return non-null only
        // afterwards.
        WebSecuritySQL.create(ctxt);
        // we need a non-null WebSecuritySQL
        mDb = WebSecuritySQL.getInstance();
        // we clear the WhiteList scanned domains
        mDb.updateTimeStamp();

        WebSecurityLicense.initialize();
        WebSecurityTasks.initialize(ctxt);

        mAccessibilityListener = new AccessibilityListener(ctxt);

        AccessibilityUtils.initialize(configSource);
        // Update repos with the current webSecuritystatus
        if (mUpdater != null)
            mUpdater.updateStatus(GetWebSecurityStatus());
    }

    /**
     * Register a callback method to WebSecuritySDK
     *
     * @param _secureCallback Your callback function address. Objects of class IResponseWebSecurity
     */
    public void SetResponseCallback(IResponseWebSecurity _secureCallback) {
        mResponseCallback = _secureCallback;
    }

    /**
     * Method that gets the responses address.
     *
     * @return Returns the address of the IResponseWebSecurity object.
     * If no callback was defined, it will return null.
     * You are required to call this method after SetResponseCallback has been called.
     */
    public IResponseWebSecurity GetResponseCallback() {
        return mResponseCallback;
    }

    /**
     * Initialize the WebSecuritySDK
     *
     * @param ctxt The applications context
     */
    public static synchronized void initialize(@NonNull Context ctxt) {
        initialize(ctxt, null, null, null);
    }

    /**
     * Initialize the WebSecuritySDK
     *
     * @param ctxt The application context
     * @param configSource The workspace config source
     * @param crashReporter The crash reporter
     * @param updater Receives the web security status updates
     */
    public static synchronized void initialize(@NonNull Context ctxt, @Nullable IConfigSource configSource,
                                               @Nullable ICrashReporter crashReporter,  @Nullable IWebSecurityRepoUpdater updater) {
        // Only the first call builds the instance; the arguments of later calls are ignored.
        if (mInstance == null) {
            mInstance = new WebSecurity(ctxt, configSource, crashReporter, updater);
        }
    }

    public static synchronized void dispose() {
        // A second call finds nothing left to dispose.
        if (mInstance == null) return;
        // Must come first, because SetWebSecurityStatus returns early once mCntxt is null and
        // protection would stay running.
        mInstance.SetWebSecurityStatus(false);
        mInstance.mCntxt = null;
        mInstance.mLicValidator = null;
        mCrashReporter = null;
        mInstance.mUpdater = null;
        mInstance.mDb = null;
        mInstance.mAccessibilityListener = null;

        WebSecurityLicense.dispose();
        WebSecurityTasks.dispose();
        mInstance = null;
    }

    /**
     * Gets the instance of WebSecuritySDK class UNSAFE only use from Content provider and receiver
     * when you are sure WebSecuritySDK has been initialised.
     * When this method is called, you are sure it will return an WebSecure object (not null)
     * only if the you has called initialize on Your Application onCreate method)
     *
     * @return The instance of the WebSecuritySDK class, or an exception if WebSecuritySDK has not been instatiated
     */
    public static synchronized WebSecurity getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecuritySDK was called in a receiver while WebSecurity hasn't been yet initialized. This should be fixed in your code. Either the call to WebSecurity.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
        }
        return mInstance;
    }

    static boolean isInitialized() { return mInstance != null; }

    /**
     * Activate/Deactivate the WebSecuritySDK
     *
     * @param status must be set to true in order to activate it
     */
    public void SetWebSecurityStatus(boolean status) {
        // After dispose() this is a no-op.
        if (mCntxt == null) return;
        if (status) {
            // Starts or stops first, then notifies the updater, then persists. The persisted value
            // is what GetWebSecurityStatus reports.
            start();
        }
        else {
            stop();
        }

        if (mUpdater != null)
            mUpdater.updateStatus(status);

        SettingsManager.getInstance(mCntxt).setWebSecurityStatus(status);
    }

    /**
     * Get the current status of the WebSecuritySDK
     *
     * @return return the status of the WebSecuritySDK
     */
    public boolean GetWebSecurityStatus() {
        if (mCntxt == null) return false;

        // Module 103 with flag 32 must be licensed. Without it this reports false, whatever the
        // stored setting says.
        boolean licOk = mLicValidator.moduleOK(LICENSE_MODULE_ID, 32);

        if (licOk) {
            return SettingsManager.getInstance(mCntxt).getWebSecurityStatus();
        }
        else {
            return false;
        }
    }

    /**
     * Insert URL in white list
     *
     * @param sUrl the URL string
     */
    public void InsertUrlInWhiteList(@NonNull String sUrl) {
        // Whitelists by URL, storing " " as the domain, no categories and the current time.
        mDb.insertUrlInWhiteList(sUrl, " ", null, DateTimeUtils.currentTimeMillis());
    }

    /**
     * Send Url to WebSecurity to be scanned for any security thread
     * It requires a callback method to be passed a object of type ResponseWebSecure
     *
     * @param webAddress   The website Address to be scanned
     * @param responseCall Address of the callback object.
     */
    public void ScanUrl(@NonNull String webAddress, @Nullable IResponseWebSecurity responseCall) {
        if (!Utils.isValidUrl(webAddress)) {
            webAddress = "http://" + webAddress;
        }

        // Runs off the main thread. The result reaches only responseCall, on the main thread, and
        // nothing is broadcast. A null callback drops the result.
        new CheckingThread(responseCall).execute(webAddress);
    }


    // restarts the protection if it is enabled
    @Override
    public void update() {
        // Only acts while protection is on.
        boolean webSecurityStatus = GetWebSecurityStatus();

        if (webSecurityStatus) {
            // Stops both mechanisms, because useAccessibility() may now give a different answer
            // than when protection started. SetWebSecurityStatus then starts again in the current
            // mode.
            mAccessibilityListener.stopWatching();
            mCntxt.stopService(new Intent(mCntxt, WebSecurityService.class));
            SetWebSecurityStatus(webSecurityStatus);
        }
    }

    /**
     * One scan per instance; params[0] is the URL.
     */
    private class CheckingThread extends AsyncTask<String, Object, ResultInfo> {
        private IResponseWebSecurity callbackResponse;
        // Taken at the start, so a dispose during the scan does not pull the database from under it.
        private final WebSecuritySQL mDb = WebSecurity.this.mDb;

        CheckingThread(IResponseWebSecurity responseCall) {
            super();
            this.callbackResponse = responseCall;
        }

        @Override
        protected ResultInfo doInBackground(String... params) {
            String urlToScan = params[0];
            ResultInfo rezInfo = new ResultInfo();

            if (urlToScan == null) {
                // -1000 marks a null URL.
                rezInfo.resultConnection = -1000;
                return rezInfo;
            }

            int canStart = Utils.canStartSDK();
            // The license code is passed through as resultConnection.
            if (canStart != 200) {
                rezInfo.resultConnection = canStart;
                return rezInfo;
            }

            try {
                if (!Utils.isValidUrl(urlToScan)) {
                    // Unrecognised schemes come back with resultConnection 0 and resultUrl null.
                    return rezInfo;
                }
                String domStr = Utils.getDomainFromUrl(urlToScan);
                BDUtils.logDebugError("WebSecurityService","LOG_GEO: DOMENIU DIN URL : "+urlToScan+" ESTE : "+domStr);
                // A whitelist hit answers clean with 200 without contacting the cloud.
                boolean inWhiteList = mDb.isInWhiteList(urlToScan, domStr);
                if (!inWhiteList) {

                    BDUtils.logDebugError("WebSecurityService","LOG_GEO: DE TRIMIS URL LA SCANARE: "+urlToScan);
                    // create params json object
                    JSONObject jParams = new JSONObject();
                    jParams.putOpt("url", urlToScan);

                    // create the cloud com
                    BdCloudComm bdCloudComm = new BdCloudComm();
                    BdCloudCommResponse jResult = bdCloudComm.request(Constants.SERVICE_WEBSECURITY, jParams);

                    rezInfo.sUrl = urlToScan;

                    if (jResult == null) {
                        // -108 marks a missing cloud response. sUrl is already set for this and
                        // every later outcome.
                        rezInfo.resultConnection = -108;
                        return rezInfo;
                    }

                    rezInfo.resultConnection = jResult.getHttpResponseCode();
                    // Non-200 HTTP codes are returned as they are, with no status list.
                    if (rezInfo.resultConnection != 200) {
                        return rezInfo;
                    }


                    JSONObject jObjRes = jResult.getJsonRpcResponse();
                    // null check for the response json object
                    if (jObjRes == null) {
                        rezInfo.resultConnection = -109;
                        return rezInfo;
                    }

                    rezInfo.resultUrl = Utils.getStatusUrl(jObjRes);
                    rezInfo.categories = Utils.getCategoriesForUrl(jObjRes);

                    // Only clean verdicts are cached, and only when the server does not mark the
                    // domain grey. The row stores the domain, " " as URL and the joined
                    // categories, so ["news","sports"] is stored as "news,sports".
                    if (rezInfo.resultUrl.contains(WebSecurityStatus.URL_STATUS.URL_CLEAN)) {
                        boolean isGrey = jObjRes.optBoolean("domain_grey");
                        if (!isGrey) {
                            domStr = Utils.getDomainFromUrl(urlToScan);
                            mDb.insertUrlInWhiteList(" ", domStr, TextUtils.join(",", rezInfo.categories), DateTimeUtils.currentTimeMillis());
                        }
                    }
                } else {
                    BDUtils.logDebugError("WebSecurityService","LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: "+urlToScan);
                    rezInfo.sUrl = urlToScan;
                    rezInfo.resultUrl = Utils.getResultCleanUrl();
                    rezInfo.resultConnection = 200;
                }
            } catch (JSONException e) {

            }

            // A JSONException leaves rezInfo with whatever was filled in before it.
            return rezInfo;
        }

        @Override
        protected void onPostExecute(ResultInfo rezInfo) {
            // Runs on the main thread.
            if (callbackResponse != null) {
                callbackResponse.ResponseWebSecurity(rezInfo);
            }
        }
    }

    public List<BrowserDescription> getSupportedBrowsers() {
        return AccessibilityUtils.getInstance().getSupportedBrowsers();
    }

    private void start() {
        // The mechanism is chosen at each call from AccessibilityUtils.
        if (useAccessibility()) {
            mAccessibilityListener.startWatching();
        } else {
            Intent serviceIntent = new Intent(mCntxt, WebSecurityService.class);
            serviceIntent.setAction(Constants.PRIVATE_INTENT.START_SERVICE_INTENT);
            mCntxt.startService(serviceIntent);
        }
    }

    private void stop() {
        if (useAccessibility()) {
            mAccessibilityListener.stopWatching();
        } else {
            mCntxt.stopService(new Intent(mCntxt, WebSecurityService.class));
        }
    }

    public boolean useAccessibility() {
        return AccessibilityUtils.getInstance().useAccessibility();
    }

    public boolean shouldAnnounceChanges() {
        return AccessibilityUtils.getInstance().shouldAnnounceChanges();
    }

    /**
     * Static. It is null before initialization, after dispose(), or when no reporter was given.
     */
    public static ICrashReporter getCrashReporter() {
        return mCrashReporter;
    }
}
