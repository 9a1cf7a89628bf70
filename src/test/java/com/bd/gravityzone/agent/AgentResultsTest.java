/*
 * Each test builds a fresh EnterpriseAgent service pointed at a local TestConsole and works
 * through its IssueManager. send delivers a local broadcast and runs the main looper, so the
 * agent's receivers act before the assertions. consoleGets polls until a request body with both
 * fragments reaches the console. The web-security and install-scan tests drive the agent through
 * the SDK result broadcasts; the other tests call IssueManager directly with ResultInfo lists and
 * fake installed packages.
 */
package com.bd.gravityzone.agent;

import static com.bd.gravityzone.TestConsole.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.ui.AgentScreensTest;
import com.bd.gravityzone.ui.StatusActivity;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 22 and 23, agent side (the SDKs' result broadcasts as sent past their licence checks), then IssueManager's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentResultsTest {
    /**
     * Reset before every test, so no console, agent or issue list carries over between tests.
     */
    TestConsole console;
    ServiceController<EnterpriseAgent> ctl;
    EnterpriseAgent agent;
    IssueManager im;

    @Before
    public void setUp() throws Exception {
        console = new TestConsole();
        ctl = Robolectric.buildService(EnterpriseAgent.class).create();
        agent = ctl.get();
        // Sends the agent's reports to the local console, whose url ends in /epc.js.
        agent.setSrvAddr(console.url());
        im = agent.getIssueManager();
    }

    @After
    public void tearDown() {
        ctl.destroy();
        console.stop();
        // Disposes the Scanner singleton after each test.
        Scanner.getInstance().dispose();
    }

    void send(Intent i) {
        LocalBroadcastManager.getInstance(agent).sendBroadcast(i);
        // LocalBroadcastManager delivers on the main looper, so the idle here runs the receivers
        // before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void consoleGets(String a, String b) throws InterruptedException {
        // Request bodies are collected on the server's threads; until polls about 10 s and fails
        // the test if no body matches.
        until(() -> console.got.stream().anyMatch(r -> r.contains(a) && r.contains(b)));
    }

    /** The URL of the blocked-site alert opened for the SDK's verdict, or null. */
    String alertFor(String url, int verdict) {
        com.lantavia.websecurity.ResultInfo r = new com.lantavia.websecurity.ResultInfo();
        r.sUrl = url;
        r.resultConnection = 200;
        r.resultUrl = new ArrayList<>(List.of(verdict));
        send(new Intent("com.lantavia.websecurity.URL_SCAN_RESULT").putExtra("URL_RESULT", r));
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity started by its own broadcast.
        Intent i = shadowOf(agent).getNextStartedActivity();
        if (i == null)
            return null;
        assertEquals(StatusActivity.class.getName(), i.getComponent().getClassName());
        // The alert must carry command 8 and the blocked URL as its data extra.
        assertEquals(8, i.getIntExtra("constants.extras.cmd", 0));
        return i.getStringExtra("constants.extras.data");
    }

    @Test
    public void job22DangerousOrRefusedUrlOpensTheBlockedSiteAlertAndReachesTheConsole() throws Exception {
        // Web security is on with blockMalware. Web access is on with an exceptions list holding
        // games.example with permission 1.
        String profile = "{\"webSecurity\":{\"enabled\":true,\"blockMalware\":true},"
                + "\"webAccess\":{\"enable\":true,\"profile\":0,\"settings\":{\"webRules\":{\"useExceptions\":{\"enable\":true,"
                + "\"exceptionsItems\":[{\"permission\":1,\"webAddress\":\"games.example\"}]}}}}}";
        agent.getPolicyManager().setActiveProfile(EnterpriseAgent.gson.fromJson(profile, Profile.class));
        // Verdict 4 with web security on opens the alert for the URL and reports a malware entry
        // whose path is that URL.
        assertEquals("http://malware.example/get", alertFor("http://malware.example/get", 4));
        consoleGets("\"malware\":[", "\"path\":\"http://malware.example/get\"");
        // Verdict 1 on the listed exception address opens the alert and reports subtype 12. The
        // same verdict on news.example, which is not listed, opens nothing.
        assertEquals("http://games.example/play", alertFor("http://games.example/play", 1));
        consoleGets("\"subtype\":12", "\"url\":\"http://games.example/play\"");
        assertNull(alertFor("http://news.example/", 1));
        // web security off, web access on: a dangerous verdict alone blocks nothing
        agent.getPolicyManager().setActiveProfile(EnterpriseAgent.gson.fromJson(profile.replace("\"enabled\":true", "\"enabled\":false"), Profile.class));
        assertNull(alertFor("http://malware.example/get", 4));
    }

    /**
     * Public and static so other test classes can build scanner results the same way.
     */
    public static ResultInfo result(String item, int verdict) {
        ResultInfo r = new ResultInfo();
        r.sPackage = item;
        r.result = verdict;
        return r;
    }

    @Test
    public void job23InstallScanResultBecomesAMalwareIssueAndAScanEvent() throws Exception {
        // during a full scan, which waits on an app whose file is a pipe
        File pipe = new File(agent.getCacheDir(), "slow.apk");
        // Needs the mkfifo tool on the host, and exit code 0 means the pipe was made. Opening a
        // FIFO for reading blocks until a writer opens it, so the full scan stalls on this app.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        install(agent, "com.example.slow", "Slow", pipe.getPath());
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).create().get();
        // Wires the screen to the agent, so the scan's progress text updates its views.
        status.mService = agent;
        agent.setStatusActivity(status);
        agent.asyncScan(null);
        // One result with verdict 1 arrives while the full scan is still blocked.
        send(new Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT").putExtra("RESULT_LIST", new ArrayList<>(List.of(result("com.example.eicar", 1)))));
        Issue issue = im.getIssues().get(0);
        assertEquals("com.example.eicar", issue.title);
        assertEquals(agent.getString(R.string.application_is_malware_), issue.subtitle);
        consoleGets("\"malware\":[", "\"path\":\"com.example.eicar\"");
        // The install result adds an issue and a report but leaves the last-scan time at 0 and the
        // scan running.
        assertEquals(0, agent.getLastScan());
        assertTrue(agent.isScanInProgress());
        assertEquals(agent.getString(R.string.scanning_), ((TextView) status.findViewById(R.id.scan_subtitle)).getText().toString());
        // only the full scan's own results end it
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // Opening the pipe for writing and sending these bytes unblocks the scan. until then
            // waits for the scan to end with a last-scan time above 0.
            out.write(AgentScreensTest.EICAR);
        }
        until(() -> !agent.isScanInProgress() && agent.getLastScan() > 0);
    }

    static List<String> titles(List<Issue> issues) {
        return issues.stream().map(i -> i.title).collect(Collectors.toList());
    }

    @Test
    public void scanVerdictsBecomeOneIssuePerItemUntilResolved() {
        // Verdicts 0 and 3 give no issue. com.mal appears twice, with 1 then 8, and keeps one
        // issue in first-seen order. Verdicts 1 and 8 read as malware and 2 and 4 as adware, as
        // the next two assertions trace.
        im.addIssues(List.of(result("/sd/clean.txt", 0), result("com.mal", 1), result("com.ad", 2),
                result("/sd/ad.apk", 4), result("com.mal8", 8), result("com.mal", 8), result("com.odd", 3)));
        List<Issue> issues = im.getIssues();
        assertEquals(List.of("com.mal", "com.ad", "/sd/ad.apk", "com.mal8"), titles(issues));
        String malware = agent.getString(R.string.application_is_malware_), adware = agent.getString(R.string.application_is_adware_);
        assertEquals(List.of(malware, adware, adware, malware), issues.stream().map(i -> i.subtitle).collect(Collectors.toList()));

        // A full scan that no longer finds an item drops its issue, as does resolving it.
        im.removeResolvedMalware(new ArrayList<>(List.of(result("com.mal", 1), result("/sd/ad.apk", 4), result("com.mal8", 8))));
        im.onIssueResolved("com.mal8");
        // At a restart the saved issues come back localized anew (this one saved in another language), certificate issues dropped.
        im.addUniqueIssue(Issue.ISSUE_TYPE_USB_DEBUGGING);
        // Rewrites the stored title, so the reload must rebuild it from resources.
        issue(agent.getString(R.string.adb_enabled)).title = "USB-Debugging ist an";
        im.addUniqueIssue(Issue.ISSUE_TYPE_SSL_ERRORS);
        im.refreshIssues();
        // A fresh IssueManager reads what refreshIssues saved: the two scan items, then the USB
        // debugging issue under its resource title, with no SSL issue.
        assertEquals(List.of("com.mal", "/sd/ad.apk", agent.getString(R.string.adb_enabled)), titles(new IssueManager(agent).getIssues()));
        // None left, no notification.
        im.getIssues().clear();
        im.refreshIssues();
        // With the list empty, no notification with id 1024 is posted.
        assertNull(shadowOf(agent.getSystemService(NotificationManager.class)).getNotification(1024));
    }

    /**
     * Registers a fake package with the shadow package manager. apk may be null when no file is
     * read.
     */
    public static void install(Context c, String id, String label, String apk) {
        PackageInfo p = new PackageInfo();
        p.packageName = id;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = id;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = apk;
        shadowOf(c.getPackageManager()).installPackage(p);
    }

    /**
     * Returns the first issue with exactly this title, or null.
     */
    Issue issue(String title) {
        for (Issue i : im.getIssues())
            if (i.title.equals(title))
                return i;
        return null;
    }

    @Test
    public void forbiddenAppsBecomeAppControlNonComplianceAfterTheGracePeriod() {
        Profile p = new Profile("work");
        // Apps are forbidden unless whitelisted, with a grace period of 24.
        p.appControl = EnterpriseAgent.gson.fromJson("{\"enabled\":true,\"defaultAllow\":false,\"gracePeriod\":24}", GetPolicies.AppControl.class);
        agent.getPolicyManager().setActiveProfile(p);
        // The agent's own package and com.mail are allowed, so only com.game is forbidden at
        // first.
        agent.appWhiteList.add(agent.getPackageName());
        agent.appWhiteList.add("com.mail");
        install(agent, "com.mail", "Mail", null);
        install(agent, "com.game", "Game", null);
        im.refreshAppIssues();
        // Refreshing twice still leaves one Game issue, so a repeat refresh adds no duplicates.
        im.refreshAppIssues();
        assertEquals(List.of("Game"), titles(im.getIssues()));
        Issue game = issue("Game");
        assertEquals("com.game", game.extraInfo);
        assertEquals(String.format(agent.getString(R.string.app_not_allowed), "Game"), game.subtitle);
        // The same Issue object appears in both the general and the app-control lists.
        assertEquals(List.of(game), im.getAppControlIssues());

        // Past the grace period the forbidden apps are named by one app-control issue.
        game.timestamp -= 25 * 3600;
        // Chat is new and still within its grace period, so the first summary names only Game.
        install(agent, "com.chat", "Chat", null);
        im.refreshAppIssues();
        im.addUniqueIssue(Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP);
        Issue old = issue(agent.getString(R.string.app_control_noncompliance_title));
        String list = agent.getString(R.string.app_control_noncompliance_subtitle);
        assertEquals(String.format(list, "Game"), old.subtitle);
        issue("Chat").timestamp = game.timestamp;
        // Once Chat is backdated to Game's time, the same summary issue is updated to name both
        // apps rather than a second one being added. That gives three issues: Game, Chat and the
        // summary.
        im.addUniqueIssue(Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP);
        assertEquals(String.format(list, "Game, Chat"), old.subtitle);
        assertEquals(3, im.getIssues().size());

        // Allowed later, the app is no longer an issue.
        agent.appWhiteList.add("com.game");
        // Whitelisting com.game removes its issue from both lists, while the summary issue stays
        // in the general list.
        im.refreshAppIssues();
        assertEquals(List.of("Chat", old.title), titles(im.getIssues()));
        assertEquals(List.of("Chat"), titles(im.getAppControlIssues()));
    }
}
