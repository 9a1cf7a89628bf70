package com.bd.gravityzone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bd.gravityzone.agent.EnterpriseAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** A console on 127.0.0.1 for the tests: keeps each request body and answers reply(body), "{}" unless set, with status. */
public class TestConsole {
    public final List<String> got = new CopyOnWriteArrayList<>();
    public volatile UnaryOperator<String> reply = body -> "{}";
    public volatile int status = 200;
    private final HttpServer server;

    public TestConsole() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got.add(body);
            byte[] b = reply.apply(body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
    }

    /** The console address as the agent keeps it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/epc.js";
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (about 10 s at most) and asserts it. */
    public static void until(BooleanSupplier c) throws InterruptedException {
        boolean ok;
        for (int i = 0; !(ok = c.getAsBoolean()) && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    /** Base of the tests whose app binds the agent: Robolectric then creates the real service and hands its binder to bindService callers. */
    public abstract static class BoundAgent {
        @BeforeClass
        public static void realServices() {
            System.setProperty("robolectric.bindRealServices", "true");
        }

        /** The agent MainApp bound, created when the main looper runs. */
        public static EnterpriseAgent boundAgent() throws InterruptedException {
            EnterpriseAgent.self = null;
            until(() -> EnterpriseAgent.getInstance() != null);
            return EnterpriseAgent.getInstance();
        }
    }
}
