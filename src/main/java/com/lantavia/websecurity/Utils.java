/*
 * Static helpers behind URL scanning. They turn a cloud JSON response into status codes and
 * categories, build ResultInfo objects and send them as local broadcasts, gate work on the license
 * check, and normalize URLs and pull out their domains. An error result is sent with
 * resultConnection set to the code and resultUrl left null.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    @SuppressWarnings("unused")
    private static final String TAG = "Utils";
    // The scheme and "//" if present, then the host: everything before the first "/", "?" or "#".
    private static final Pattern SCHEME_AND_HOST = Pattern.compile("^([^/?#]*//)?[^/?#]*");

    /**
     * Status code 0 gives a single clean entry. Code 1 scans status_message for keywords in a
     * fixed order (fraud, malware, phishing, untrusted, spam, pua, miner) and may add several
     * codes. For example, "phishing,malware" gives [MALWARE, PHISHING]. Any other code, a missing
     * key or a JSON error gives an empty list.
     */
    @NonNull
    static ArrayList<Integer> getStatusUrl(@NonNull JSONObject jObj) {
        ArrayList<Integer> status = new ArrayList<>();
        try {
            if (jObj.has("status_code")) {
                int resultStatus = jObj.getInt("status_code");
                switch (resultStatus) {
                    case 0:
                        status.add(WebSecurityStatus.URL_STATUS.URL_CLEAN);
                        break;
                    case 1: {
                        String strMsg = jObj.optString("status_message", null);
                        if (strMsg != null) {
                            if (strMsg.contains("fraud"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_FRAUD);
                            if (strMsg.contains("malware"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_MALWARE);
                            if (strMsg.contains("phishing"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_PHISHING);
                            if (strMsg.contains("untrusted"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_UNTRUSTED);
                            if (strMsg.contains("spam"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_SPAM);
                            if (strMsg.contains("pua"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_PUA);
                            if (strMsg.contains("miner"))
                                status.add(WebSecurityStatus.URL_STATUS.URL_MINER);
                        }
                    }
                    break;
                }
            }
        } catch (JSONException er) {

        }
        return status;
    }

    /**
     * Collects the categories array in order and skips entries for which optString returns null;
     * if there is no array, the result is an empty list.
     */
    @NonNull
    static ArrayList<String> getCategoriesForUrl(@NonNull JSONObject jObj) {
        ArrayList<String> arrCat = new ArrayList<>();
        JSONArray cat = jObj.optJSONArray("categories");
        if (cat == null) return arrCat;

        /* iterate over category array and skip missing items*/
        for (int i = 0; i < cat.length(); i++) {
            String category = cat.optString(i, null);
            if (category != null) {
                arrCat.add(category);
            }
        }
        return arrCat;
    }

    @NonNull
    static ArrayList<Integer> getResultCleanUrl() {
        ArrayList<Integer> res = new ArrayList<>();
        res.add(WebSecurityStatus.URL_STATUS.URL_CLEAN);
        return res;
    }

    /**
     * canStartSDK returns 200 when the SDK may run; any other code is broadcast as an error with
     * no URL, and the method returns false.
     */
    static boolean canStart(@NonNull Context context) {
        int canStart = canStartSDK();

        if (200 != canStart) {
            Utils.sendErrorBroadcast(context, canStart, null);
            return false;
        }

        return true;
    }

    static void sendErrorBroadcast(@NonNull Context context, int errorCode, @Nullable String url) {
        ResultInfo rezInfo = new ResultInfo();
        rezInfo.resultConnection = errorCode;
        // Leaving resultUrl null separates an error result from a scan result; receivers read the
        // code from resultConnection.
        rezInfo.resultUrl = null;
        rezInfo.sUrl = url;
        sendBroadcast(context, rezInfo);
    }

    /**
     * Synchronized on the Utils class. LocalBroadcastManager delivers the intent only to receivers
     * registered with it in this process, and ResultInfo travels as a Serializable extra under
     * "URL_RESULT".
     */
    static synchronized void sendBroadcast(@NonNull Context context, @NonNull ResultInfo info) {
        //create the Intent object
        Intent broadcastIntent = new Intent("com.lantavia.websecurity.URL_SCAN_RESULT");

        //put some data in it
        broadcastIntent.putExtra("URL_RESULT", info);

        //broadcast the Intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static boolean isValidUrl(@NonNull String sUrl) {
        return sUrl.startsWith("http://") || sUrl.startsWith("https://") || sUrl.startsWith("http%3A%2F%2F") || sUrl.startsWith("https%3A%2F%2F");
    }

    @Nullable
    static String decodeString(@NonNull String str) {
        String encoded = null;
        try {
            // Uri.encode emits uppercase hex, so the left-to-right mark is removed as "%E2%80%8E".
            // Scheme and host are lowercased; the path and query keep their case. Returns null if
            // decoding fails.
            String decoded = URLDecoder.decode(Uri.encode(str).replaceAll("%E2%80%8E", ""), "UTF-8");
            Matcher schemeAndHost = SCHEME_AND_HOST.matcher(decoded);
            schemeAndHost.lookingAt();
            encoded = (decoded.substring(0, schemeAndHost.end()).toLowerCase(Locale.ENGLISH) + decoded.substring(schemeAndHost.end())).replace(" ", "+").replace("'", "%27");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    static boolean isBrowserInstalled(@NonNull Context context, @NonNull String packageName) {
        return SharedUtils.isAppInstalled(context, packageName);
    }

    /**
     * Module id 103 is the same id that WebSecurity and WebSecurityLicense use when they query the
     * license.
     */
    static int canStartSDK() {
        return LicenseActivator.getInstance().CanStartSDK(103);
    }

    @NonNull
    static String getDomainFromUrl(@NonNull String url) {
        try {
            String domain;
            int index = url.indexOf("//www.");
            if (index != -1) {
                domain = url.substring(++index + 5);
                index = domain.indexOf("/");
                if (index != -1) {
                    domain = domain.substring(0, index);
                }
            } else {
                index = url.indexOf("//");
                if (index != -1) {
                    domain = url.substring(++index + 1);
                    index = domain.indexOf("/");
                    if (index != -1) {
                        domain = domain.substring(0, index);
                    }
                } else {
                    domain = "";
                }
            }
            return domain;
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }
}
