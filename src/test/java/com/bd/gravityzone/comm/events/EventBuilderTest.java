/*
 * Checks the JSON that EventBuilder produces for the console. For a scan, the infected results go
 * in events.malware and a summary goes in events.malactsum. A single Event goes in polevs or
 * androidevs depending on its type, and each reply also carries the auth block, seal and
 * getsrvpush flag.
 */
package com.bd.gravityzone.comm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.policymodel.Event;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantavia.scanner.ResultInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The event JSON the console gets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBuilderTest {

    /**
     * Builds a scan result with the given result code, package or path, and threat name.
     */
    static ResultInfo result(int r, String path, String threat) {
        ResultInfo i = new ResultInfo();
        i.result = r;
        i.sPackage = path;
        i.sThreatName = threat;
        return i;
    }

    @Test
    public void scanEventListsInfectedItemsAndTheCleanCount() {
        EnterpriseAgent agent = Robolectric.buildService(EnterpriseAgent.class).create().get();
        ArrayList<ResultInfo> list = new ArrayList<>();
        // The test expects results 1 and 2 to be listed as malware and the two results of 0 to be
        // counted as scanned clean.
        list.add(result(0, "/sdcard/a.txt", null));
        list.add(result(1, "/sdcard/eicar.com", "EICAR-Test-File"));
        list.add(result(2, "com.ad.app", null));
        list.add(result(0, "com.ok.app", null));
        JsonObject o = JsonParser.parseString(new EventBuilder(agent).composeScanEventData(list, "pol1")).getAsJsonObject();

        assertTrue(o.get("getsrvpush").getAsBoolean());
        assertEquals(o.getAsJsonObject("auth").get("hwid").getAsString(), agent.getHwid());
        // Besides the event, each reply carries getsrvpush, the agent's hwid under auth, and a
        // seal.
        assertFalse(o.get("seal").getAsString().isEmpty());
        JsonArray malware = o.getAsJsonObject("events").getAsJsonArray("malware");
        assertEquals(2, malware.size());
        assertEquals("/sdcard/eicar.com", malware.get(0).getAsJsonObject().get("path").getAsString());
        assertEquals("EICAR-Test-File", malware.get(0).getAsJsonObject().get("virus").getAsString());
        // A result with no threat name is reported with the localised n_a string instead.
        assertEquals(agent.getString(R.string.n_a), malware.get(1).getAsJsonObject().get("virus").getAsString());
        // The policy id passed to composeScanEventData is stamped on each malware entry.
        assertEquals("pol1", malware.get(1).getAsJsonObject().get("polid").getAsString());
        JsonArray items = o.getAsJsonObject("events").getAsJsonObject("malactsum").getAsJsonArray("items");
        assertEquals(3, items.size());
        // The summary holds three items; the third holds present 0 and totalScanned 2, the count
        // of clean results.
        JsonObject total = items.get(2).getAsJsonObject();
        assertEquals(0, total.get("present").getAsInt());
        assertEquals(2, total.get("totalScanned").getAsInt());
    }

    @Test
    public void policyAndAndroidEventsGoToTheirLists() {
        EventBuilder b = new EventBuilder(Robolectric.buildService(EnterpriseAgent.class).create().get());
        Event e = new Event();
        e.name = "task1";
        // An Event given only a name, with default type, goes to polevs, and no androidevs key is
        // written.
        JsonObject evs = JsonParser.parseString(b.composeEventData(e)).getAsJsonObject().getAsJsonObject("events");
        assertEquals("task1", evs.getAsJsonArray("polevs").get(0).getAsJsonObject().get("name").getAsString());
        assertFalse(evs.has("androidevs"));

        e.type = Event.Constants.EVT_MOBILE_ANDROID;
        // EVT_MOBILE_ANDROID routes the event to androidevs, and EVST_LOCATE is written as subtype
        // 4.
        e.subtype = Event.Constants.EVST_LOCATE;
        Event.LocationData d = new Event.LocationData();
        d.latitude = 44.4;
        e.data = d;
        evs = JsonParser.parseString(b.composeEventData(e)).getAsJsonObject().getAsJsonObject("events");
        JsonObject ev = evs.getAsJsonArray("androidevs").get(0).getAsJsonObject();
        assertEquals(4, ev.get("subtype").getAsInt());
        // The location data is nested as its own object; a delta of 0 demands the exact value.
        assertEquals(44.4, ev.getAsJsonObject("data").get("latitude").getAsDouble(), 0);
        assertFalse(evs.has("polevs"));
    }
}
