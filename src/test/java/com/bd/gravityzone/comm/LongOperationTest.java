/*
 * Robolectric test that runs LongOperation, the job that reports the installed apps, against a
 * local TestConsole and checks both what reaches the console and which forbidden-app issues the
 * agent raises. setUp builds the EnterpriseAgent service and points it at the console. install
 * registers fake packages with the shadow PackageManager. run clears the console's record and runs
 * one LongOperation to completion. events and data parse the recorded bodies. The single test runs
 * the job unenrolled, then enrolled, then again after a delete, an update and an add, and asserts
 * on the event count and content each time.
 */
package com.bd.gravityzone.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;

import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Job 21: once enrolled, the app inventory reaches the console and a blacklisted app becomes an issue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LongOperationTest {
    TestConsole server;
    ServiceController<EnterpriseAgent> ctl;
    EnterpriseAgent agent;

    @Before
    public void setUp() throws Exception {
        server = new TestConsole();
        ctl = Robolectric.buildService(EnterpriseAgent.class).create();
        agent = ctl.get();
        // Pointing the agent at the console puts every request body into server.got.
        agent.setSrvAddr(server.url());
    }

    @After
    public void tearDown() {
        ctl.destroy();
        server.stop();
    }

    void install(String id, String label, String version) {
        PackageInfo p = new PackageInfo();
        p.packageName = id;
        p.versionName = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = id;
        p.applicationInfo.nonLocalizedLabel = label;
        // Installing com.mail a second time with version 2.0 is how the test presents an app
        // update to the next run.
        shadowOf(agent.getPackageManager()).installPackage(p);
    }

    void run() throws Exception {
        // Clearing first means the counts only cover this run; without it, the second run's three
        // events would read as four.
        server.got.clear();
        // get() blocks until the operation has finished, so the assertions see every request it
        // made.
        new LongOperation(agent, agent.getPackageManager()).execute("").get();
    }

    /** The app event of each request the console got. */
    List<JsonObject> events() {
        List<JsonObject> events = new ArrayList<>();
        // Each body must hold events.androidevs with at least one element, and only the first
        // element is kept; a body of any other shape throws here.
        for (String body : server.got)
            events.add(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("events").getAsJsonArray("androidevs").get(0).getAsJsonObject());
        return events;
    }

    JsonObject data(String key) {
        List<JsonObject> events = events();
        for (JsonObject e : events) {
            // Every event scanned up to and including the match must have subtype 14, so an
            // earlier event of another subtype fails the test.
            assertEquals(14, e.get("subtype").getAsInt());
            if (e.getAsJsonObject("data").has(key)) {
                return e.getAsJsonObject("data");
            }
        }
        // Reached only when no event's data has the key; the message lists every event for
        // diagnosis.
        throw new AssertionError("no " + key + " event in " + events);
    }

    List<String> forbidden() {
        List<String> titles = new ArrayList<>();
        for (Issue i : agent.getIssueManager().getIssues()) {
            // Only forbidden-app issues count, and their titles come back in issue-manager order.
            if (i.type == Issue.ISSUE_TYPE_FORBIDDEN_APP) {
                titles.add(i.title);
            }
        }
        return titles;
    }

    @Test
    public void inventoryEventsAndForbiddenAppIssue() throws Exception {
        Profile p = new Profile("work");
        p.appControl = new GetPolicies.AppControl();
        p.appControl.enabled = true;
        agent.getPolicyManager().setActiveProfile(p);
        // App control is enabled and com.bad.game is blacklisted, so installing it should produce
        // exactly one forbidden-app issue, titled with its label.
        agent.appBlackList.add("com.bad.game");
        install("com.bad.game", "Bad Game", "1.0");
        install("com.mail", "Mail", "1.0");

        // not enrolled: nothing sent or queued, no app list kept
        run();
        assertTrue(server.got.isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(agent.getEventManager().getReadableDatabase(), "events"));
        // Unenrolled, the job must leave no trace: no request, no queued row and no saved app
        // list.
        assertFalse(agent.getPrefs().contains("lastSentAppList"));
        // commit() writes the flag at once, so the next run already sees the device as enrolled.
        agent.getEditor().putBoolean("enrolled", true).commit();
        run();
        // The first enrolled run sends one event whose data holds the full list, blacklisted app
        // included.
        assertEquals(1, events().size());
        assertTrue(data("list").toString().contains("com.bad.game"));
        assertEquals(List.of("Bad Game"), forbidden());

        shadowOf(agent.getPackageManager()).deletePackage("com.bad.game");
        install("com.mail", "Mail", "2.0");
        install("com.chat", "Chat", "3.1");
        run();
        // The second run sends three separate events: com.chat added, com.mail updated to 2.0, and
        // com.bad.game removed.
        assertEquals(3, events().size());
        assertEquals("com.chat", data("added").getAsJsonObject("added").get("appId").getAsString());
        assertEquals("2.0", data("updated").getAsJsonObject("updated").get("appVersion").getAsString());
        assertEquals("com.bad.game", data("removed").getAsJsonObject("removed").get("appId").getAsString());
        // Once the blacklisted app is gone, its issue is gone too.
        assertEquals(List.of(), forbidden());
    }
}
