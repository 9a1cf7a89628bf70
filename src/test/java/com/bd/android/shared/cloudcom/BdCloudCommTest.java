package com.bd.android.shared.cloudcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.bd.android.shared.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JSON-RPC over HTTP POST to the cloud address from the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
public class BdCloudCommTest {
    private HttpServer server;
    private String path, contentType, body;
    private int replyCode = 200;
    private String reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"status_code\":1,\"status_message\":\"phishing\"}}";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyCode, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        initializeWith("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Initializes from a context whose cloud_server_address resource reads as the given address. */
    private static void initializeWith(String address) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.cloud_server_address ? address : super.getString(id);
            }
        };
        BdCloudComm.initialize(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        }, "app-7");
    }

    @Test
    public void postsJsonRpcToTheMethodPathAndReturnsTheResult() throws Exception {
        BdCloudCommResponse response = new BdCloudComm().request("url/status", new JSONObject().put("url", "http://a.com/"));

        assertEquals(200, response.getHttpResponseCode());
        assertEquals("phishing", response.getJsonRpcResponse().getString("status_message"));
        assertEquals("POST /url/status", path);
        assertEquals("application/json", contentType);
        JSONObject sent = new JSONObject(body);
        assertEquals("2.0", sent.getString("jsonrpc"));
        assertEquals(1, sent.getInt("id"));
        assertEquals("url/status", sent.getString("method"));
        assertEquals("http://a.com/", sent.getJSONObject("params").getString("url"));
        assertEquals("app-7", sent.getString("app_id"));
    }

    @Test
    public void errorCodesAndBodiesWithoutResult() throws Exception {
        replyCode = 500;
        reply = "oops";
        BdCloudCommResponse response = new BdCloudComm().request("url/status", new JSONObject());
        assertEquals(500, response.getHttpResponseCode());
        assertNull(response.getJsonRpcResponse());

        replyCode = 200;
        reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-1}}";
        response = new BdCloudComm().request("url/status", new JSONObject());
        assertEquals(200, response.getHttpResponseCode());
        assertNull(response.getJsonRpcResponse());
    }

    @Test
    public void unreachableServerGivesNull() {
        server.stop(0);
        assertNull(new BdCloudComm().request("url/status", new JSONObject()));
    }
}
