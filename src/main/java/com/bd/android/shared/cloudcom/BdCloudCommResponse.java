/*
 * Immutable pair of the HTTP status and the parsed JSON-RPC result; its constructor is
 * package-private, so instances are built inside this package, as BdCloudComm does.
 */
package com.bd.android.shared.cloudcom;

import org.json.JSONObject;

public class BdCloudCommResponse {
    private final int mHttpResponseCode;
    private final JSONObject mJsonRpcResponse;

    BdCloudCommResponse(int httpResponseCode, JSONObject jsonRpcResponse) {
        mHttpResponseCode = httpResponseCode;
        mJsonRpcResponse = jsonRpcResponse;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    /**
     * The "result" object of the reply; null when absent or unparsable.
     */
    public JSONObject getJsonRpcResponse() {
        return mJsonRpcResponse;
    }
}
