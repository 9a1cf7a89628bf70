/*
 * Runs a loopback HTTP server that answers POSTs to /nimbus in a length-prefixed binary framing. A
 * request holds an int count and then, for each frame, an int length and the frame, which is a
 * short type, an int payload length and a UTF-8 JSON payload. Each payload is parsed, tagged with
 * its type and queued. The reply repeats the count and the frame layout with an answer per frame.
 * Tests change status and choice between calls and read the queue through next.
 */
package com.lantavia.scanner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** The cloud for the tests: answers Nimbus control frames on 127.0.0.1 and keeps each payload (its type in "_type"). */
class CloudStub {
    /**
     * Filled on the server's thread and read by the test's thread, hence the blocking queue.
     */
    final LinkedBlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    /**
     * Any status other than 200 sends headers with no body.
     */
    volatile int status = 200;
    /**
     * The reply to type 0x1001 frames; every other type gets {"ok":true}.
     */
    volatile String choice = "{\"f\":0}";
    private final HttpServer server;

    CloudStub() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nimbus", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            int count = in.readInt();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                ByteBuffer header = ByteBuffer.wrap(frame);
                short type = header.getShort();
                try {
                    // The payload starts at offset 6, after the 2-byte type and 4-byte length; a
                    // 0x1001 frame holding "{}" is 8 bytes long.
                    requests.add(new JSONObject(new String(frame, 6, header.getInt(), StandardCharsets.UTF_8)).put("_type", type));
                } catch (JSONException e) {
                    // The handler lambda may throw only IOException, so the parse failure is
                    // wrapped.
                    throw new IOException(e);
                }
                byte[] reply = (type == 0x1001 ? choice : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
                // The frame length counts the 6 header bytes plus the payload: {"ok":true} is 11
                // bytes, giving 17.
                out.writeInt(6 + reply.length);
                out.writeShort(type);
                out.writeInt(reply.length);
                out.write(reply);
            }
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(status, status == 200 ? body.size() : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body.toByteArray());
            }
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next payload of this type within the time, skipping others; null when none came. */
    JSONObject next(int type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Recomputes the time left on each pass; payloads of other types are taken off the queue
        // and not put back.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject request = requests.poll(left, TimeUnit.MILLISECONDS);
            if (request != null && request.optInt("_type") == type) {
                return request;
            }
        }
        return null;
    }

    void stop() {
        server.stop(0);
    }
}
