/*
 * Sends one JSON-RPC 2.0 call over HTTP and wraps the status code and the parsed "result" in a
 * BdCloudCommResponse. The static server address and app id are set by initialize and read by
 * every request, so initialize must run first; before that the URL text starts with "null", the
 * URL constructor fails and request returns null.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;

import com.bd.android.shared.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC requests to the cloud: POST to {cloud_server_address}/{method}.
 */
public class BdCloudComm {
    private static String sServerAddress;
    /**
     * Starts empty so the body carries an app_id even before initialize.
     */
    private static String sAppId = "";

    /**
     * Reads the cloud address from the app's resources; requests fail until this has run.
     */
    public static synchronized void initialize(Context context, String appId) {
        sServerAddress = context.getString(R.string.cloud_server_address);
        sAppId = appId;
    }

    /**
     * Blocking. Returns null when the server cannot be reached.
     */
    public BdCloudCommResponse request(String method, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("jsonrpc", "2.0");
            body.put("id", 1);
            body.put("method", method);
            body.put("params", params);
            body.put("app_id", sAppId);
            conn = (HttpURLConnection) new URL(sServerAddress + "/" + method).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s; a timeout surfaces as an
            // IOException, so the method returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so error
            // replies are read from the error stream, which is null when there is no body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new BdCloudCommResponse(code, parseResult(in));
        } catch (IOException | JSONException e) {
            // parseResult catches its own JSON errors, so a JSONException here comes from building
            // the body.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject parseResult(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = in) {
            byte[] chunk = new byte[4096];
            for (int n; (n = is.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
        }
        try {
            // Only the "result" member is kept; a JSON-RPC "error" member, a non-object result or
            // a body that is not JSON all yield null.
            return new JSONObject(buf.toString("UTF-8")).optJSONObject("result");
        } catch (JSONException e) {
            return null;
        }
    }
}
