/*
 * Exercises EventManager's SQLite queue against a TestConsole ("up") and a port with no listener
 * ("down"). sendEvent tries to deliver at once and queues the event if that fails. addEvent only
 * queues. The private sendEvents flushes the queue and is called through reflection. The tests
 * cover redelivery in order, pruning by age and count, and the unlink flag that drops queued
 * events without sending them.
 */
package com.bd.gravityzone.comm.events;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.agent.EnterpriseAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;

/** Job 16: the event queue in SQLite against a console on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventManagerTest {
    TestConsole server;
    String up, down;
    ServiceController<EnterpriseAgent> ctl;
    EnterpriseAgent agent;
    EventManager em;

    @Before
    public void setUp() throws Exception {
        server = new TestConsole();
        up = server.url();
        // The socket takes a free port and is closed at the end of the block, so down points at a
        // port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + s.getLocalPort() + "/epc.js";
        }
        ctl = Robolectric.buildService(EnterpriseAgent.class).create();
        agent = ctl.get();
        em = new EventManager(agent);
    }

    @After
    public void tearDown() {
        ctl.destroy();
        server.stop();
    }

    /**
     * Counts every row in the events table, whichever server it was queued for.
     */
    long queued() {
        return DatabaseUtils.queryNumEntries(em.getReadableDatabase(), "events");
    }

    void sendQueued() throws Exception {
        Method m = EventManager.class.getDeclaredMethod("sendEvents");
        m.setAccessible(true);
        m.invoke(em);
    }

    @Test
    public void sentQueuedWhileDownThenDelivered() throws Exception {
        agent.setSrvAddr(up);
        em.sendEvent("t", 1, "{\"n\":1}");
        assertEquals("{\"n\":1}", server.got.get(0));
        // A successful sendEvent leaves no row behind.
        assertEquals(0, queued());

        agent.setSrvAddr(down);
        // This send fails while the server is down, so the event is queued next to the one
        // addEvent adds.
        em.sendEvent("t", 1, "{\"n\":2}");
        em.addEvent("t", 1, "{\"n\":3}");
        sendQueued();
        assertEquals("kept, each once, while the server is down", 2, queued());

        // the server is back at the address the events were queued for
        em.getWritableDatabase().execSQL("UPDATE events SET server = ?", new Object[] { up });
        sendQueued();
        assertEquals(0, queued());
        // The queued events are delivered in the order they were queued, after the one sent
        // directly.
        assertEquals(List.of("{\"n\":1}", "{\"n\":2}", "{\"n\":3}"), server.got);
    }

    @Test
    public void droppedAfterAWeekOrPast30() throws Exception {
        agent.setSrvAddr(down);
        em.addEvent("t", 1, "{\"old\":1}");
        em.addEvent("t", 1, "{\"new\":1}");
        ContentValues v = new ContentValues();
        // ts is in seconds; 8 × 86400 makes the row eight days old, past the one-week limit.
        v.put("ts", System.currentTimeMillis() / 1000 - 8 * 86400);
        em.getWritableDatabase().update("events", v, "rawdata = ?", new String[] { "{\"old\":1}" });
        sendQueued();
        // The flush drops only the stale row, so {"new":1} remains.
        assertEquals(1, queued());

        for (int i = 0; i < 30; i++) {
            em.addEvent("t", 1, "{}");
        }
        sendQueued();
        // That makes 31 rows; the flush trims them to 30 by dropping the oldest, which is
        // {"new":1}.
        assertEquals("past 30 the oldest goes", 30, queued());
        assertEquals(0, DatabaseUtils.queryNumEntries(em.getReadableDatabase(), "events", "rawdata = ?", new String[] { "{\"new\":1}" }));
    }

    @Test
    public void unlinkEventOfTheCurrentServerIsDroppedUnsent() throws Exception {
        agent.setSrvAddr(up);
        // The fourth argument is the unlink flag: 1 drops the event unsent for the current server,
        // and 0 lets it go out.
        em.addEvent("t", 1, "{\"unlink\":1}", 1);
        em.addEvent("t", 1, "{\"unlink\":0}", 0);
        sendQueued();
        assertEquals(0, queued());
        assertEquals(List.of("{\"unlink\":0}"), server.got);

        // one the server refused is queued with its unlink flag, so it is dropped too
        server.status = 500;
        // The 500 makes this send fail, so it is queued with its flag; the status is restored
        // before the flush, so the drop comes from the flag and not from the server.
        em.sendEvent("t", 1, "{\"unlink\":2}", 1);
        server.status = 200;
        sendQueued();
        assertEquals(0, queued());
        // The console still recorded the refused attempt, since got keeps bodies whatever status
        // it answers.
        assertEquals(List.of("{\"unlink\":0}", "{\"unlink\":2}"), server.got);
    }
}
