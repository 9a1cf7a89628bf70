/*
 * Checks visited URLs against the local whitelist cache and, on a miss, against the cloud
 * url/status service. It reports each verdict by broadcast and through an optional
 * IScannedUrlListener. checkOnChangeUrl queues each request on one worker thread, which decodes
 * and normalizes the URL, checks the license and asks WebSecuritySQL. Clean answers for domains
 * that are not grey are written back to the cache, so later URLs on those domains are answered
 * locally. WebSecuritySQL.create must run before initialize, and initialize before getInstance.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDLogging;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSecurityTasks {

    private static final String TAG = WebSecurityTasks.class.getSimpleName();

    private static WebSecurityTasks mInstance;
    private ExecutorService mThreadExecutor;
    private ArrayList<Integer> mResultCleanUrl;
    private WebSecuritySQL mDb;
    private Context mContext;

    private WebSecurityTasks(@NonNull Context context) {
        mContext = context;
        // Captured once, so if WebSecuritySQL.create has not run yet, mDb stays null for this
        // instance.
        mDb = WebSecuritySQL.getInstance();
        mResultCleanUrl = Utils.getResultCleanUrl();
        // A single worker thread, so checks run one at a time in the order they were queued.
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public static void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new WebSecurityTasks(context);
        }
    }

    /**
     * Requires a prior initialize. Afterwards getInstance throws until initialize runs again.
     * Checks still queued are dropped and the worker thread ends.
     */
    public static void dispose() {
        mInstance.mThreadExecutor.shutdownNow();
        mInstance.mThreadExecutor = null;
        mInstance.mResultCleanUrl = null;
        mInstance.mDb = null;
        mInstance.mContext = null;
        mInstance = null;
    }

    public static WebSecurityTasks getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecurityTasks has not been initialized");
        }

        return mInstance;
    }

    public void checkOnChangeUrlSync(@NonNull ResultInfo resultInfo, @Nullable IScannedUrlListener callback) {
        if (resultInfo.sUrl == null) {
            return;
        }

        String urlToVerify = Utils.decodeString(resultInfo.sUrl);
        if (urlToVerify == null) {
            return;
        }

        if (!Utils.isValidUrl(urlToVerify)) {
            urlToVerify = "http://" + urlToVerify;
        }

        BDUtils.logDebugError(TAG, "urlToVerify: " + resultInfo.sUrl);

        WebSecurityLicense mLicense = WebSecurityLicense.getInstance();

        if (mLicense.isLicenseOK()) {
            String domeniu = Utils.getDomainFromUrl(urlToVerify);
            BDUtils.logDebugError("WebSecurityService", "LOG_GEO: DOMENIU DIN URL : " + urlToVerify + " ESTE : " + domeniu);
            // A cache hit on the URL or its domain is answered locally. A miss, including a stale
            // entry that isInWhiteList has just deleted, goes to the cloud.
            if (!mDb.isInWhiteList(urlToVerify, domeniu)) {
                BDUtils.logDebugError("WebSecurityService", "LOG_GEO: DE TRIMIS URL LA SCANARE: " + urlToVerify);

                sincronSendUrlToCloud(urlToVerify, resultInfo, callback);
            } else {
                BDUtils.logDebugError("WebSecurityService", "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: " + urlToVerify);

                sendCleanURLFromDatabase(urlToVerify, resultInfo.browserPackageName);
                if (callback != null) {
                    callback.onCleanUrl(urlToVerify);
                }
            }
        } else {
            Utils.sendErrorBroadcast(mContext, 201, urlToVerify);
        }
    }

    public void checkOnChangeUrl(@NonNull ResultInfo resultInfo, @Nullable IScannedUrlListener callback) {
        mThreadExecutor.execute(new CheckOnChangeURL(resultInfo, callback));
    }

    private class CheckOnChangeURL implements Runnable {

        private IScannedUrlListener mCallback;
        private ResultInfo mResultInfo;

        CheckOnChangeURL(@NonNull ResultInfo resultInfo, @Nullable IScannedUrlListener callback) {
            mResultInfo = resultInfo;
            mCallback = callback;
        }

        @Override
        public void run() {
            checkOnChangeUrlSync(mResultInfo, mCallback);
        }
    }

    /**
     * Blocks on the cloud request. Only a non-null response with HTTP 200 and a JSON body leads to
     * callbacks and a broadcast; any other outcome returns silently.
     */
    private void sincronSendUrlToCloud(@NonNull String urlToVerify, @NonNull ResultInfo resultInfo, @Nullable IScannedUrlListener callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", urlToVerify);
        } catch (JSONException e) {
            BDLogging.Log_ERROR("WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: " + e.toString());
        }
        BdCloudComm bdRequest = new BdCloudComm();
        BdCloudCommResponse bdResponse = bdRequest.request("url/status", jsonObject);

        resultInfo.sUrl = urlToVerify;
        if (bdResponse != null) {

            resultInfo.resultConnection = bdResponse.getHttpResponseCode();
            if (resultInfo.resultConnection == 200) {
                JSONObject jsonObj = bdResponse.getJsonRpcResponse();
                if (jsonObj == null) {
                    return;
                }
                resultInfo.resultUrl = Utils.getStatusUrl(jsonObj);
                resultInfo.categories = Utils.getCategoriesForUrl(jsonObj);

                if (resultInfo.resultUrl.contains(WebSecurityStatus.URL_STATUS.URL_CLEAN)) {
                    if (!jsonObj.optBoolean("domain_grey")) {
                        String domeniu = Utils.getDomainFromUrl(urlToVerify);
                        // Only the domain is cached, with a single space as the URL, so later
                        // lookups hit through the DOMAIN match. Categories news and sports are
                        // stored as news,sports.
                        mDb.insertUrlInWhiteList(" ", domeniu, TextUtils.join(",", resultInfo.categories), DateTimeUtils.currentTimeMillis());
                    }

                    if (callback != null) {
                        callback.onCleanUrl(urlToVerify);
                    }
                } else {
                    if (callback != null) {
                        callback.onDetectInfectedUrl(urlToVerify);
                    }
                }

                Utils.sendBroadcast(mContext, resultInfo);

            }
        }
    }

    /**
     * Builds the same result a clean cloud answer would carry: code 200, the fixed clean status
     * list, and the cached categories split back on commas. If none are stored, the field is left
     * as ResultInfo sets it.
     */
    private void sendCleanURLFromDatabase(@NonNull String urlToVerify, @Nullable String browserPackageName) {
        String domain = Utils.getDomainFromUrl(urlToVerify);
        String categories = mDb.getCategoriesForUrlOrDomain(urlToVerify, domain);

        ResultInfo resultInfo = new ResultInfo();
        resultInfo.resultConnection = 200;
        resultInfo.sUrl = urlToVerify;
        resultInfo.resultUrl = mResultCleanUrl;
        resultInfo.browserPackageName = browserPackageName;
        if (categories != null) {
            resultInfo.categories = new ArrayList<>(Arrays.asList(categories.split(",")));
        }
        Utils.sendBroadcast(mContext, resultInfo);
    }
}
