/*
 * Tests PolicyManager on an agent bound through TestConsole.BoundAgent. Policy replies, built with
 * reply and the settings, add and licence helpers, are parsed into profiles, added and removed by
 * policy id. Web addresses are judged against the active profile's schedule and exceptions. An
 * expired licence is refused. A non-compliance action is applied and undone on later compliance
 * checks. Each test uses the agent's own PolicyManager, and tearDown destroys the agent.
 */
package com.bd.gravityzone.policy;

import static com.bd.gravityzone.TestConsole.until;
import static com.bd.gravityzone.agent.EnterpriseAgentTest.add;
import static com.bd.gravityzone.agent.EnterpriseAgentTest.licence;
import static com.bd.gravityzone.agent.EnterpriseAgentTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules the policy sync, web access, licence and compliance jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest extends TestConsole.BoundAgent {
    EnterpriseAgent agent;
    PolicyManager pm;

    @Before
    public void setUp() throws Exception {
        agent = boundAgent();
        pm = agent.getPolicyManager();
    }

    @After
    public void tearDown() {
        agent.onDestroy();
    }

    /**
     * adds and rems are raw JSON fragments that the caller has already joined with commas.
     */
    static String reply(String adds, String rems) {
        return "{\"auth\":{\"result\":true},\"policies\":{\"add\":[" + adds + "],\"rem\":[" + rems + "]}}";
    }

    boolean hasIssue(int type) {
        for (Issue i : agent.getIssueManager().getIssues())
            if (i.type == type)
                return true;
        return false;
    }

    @Test
    public void parsePoliciesKeepsTheChosenProfileAndRemoves() throws Exception {
        // A reply with no policies section returns false.
        assertFalse(pm.parsePolicies("{\"auth\":{\"result\":true}}"));
        // Only the personal action is switched to wipe, and getNonComplianceAction then reports
        // wipe.
        String personal = settings("settings_1", "lock").replace("\"nonCompliancePersonal\":\"lock\"", "\"nonCompliancePersonal\":\"wipe\"");
        assertTrue(pm.parsePolicies(reply(personal + "," + add("ownership_2", "{\"type\":\"ownership\",\"server_time\":1}"), "")));
        assertEquals(2, pm.getProfiles().size());
        assertEquals("Office", pm.getActiveProfile().name);
        assertEquals("wipe", pm.getNonComplianceAction());
        // The test expects the settings policy to create the Office and Home profiles, with Office
        // active, a minimum password length of 6 and app control on.
        assertEquals(6, pm.getActiveProfile().password.minLength);
        assertTrue(pm.getActiveProfile().appControl.enabled);

        pm.setActiveProfile(pm.getProfile("Home"));
        // a new version of the same policy keeps the profile the user chose
        pm.parsePolicies(reply(settings("settings_2", "lock"), ""));
        assertEquals("Home", pm.getActiveProfile().name);
        assertEquals(4, pm.getProfiles().size());
        pm.parsePolicies(reply("", "{\"polid\":\"settings_1\"}"));
        // Removing settings_1 by polid takes its two profiles away, and two policy requests
        // remain.
        assertEquals(2, pm.getProfiles().size());
        assertEquals(2, pm.constructPolicyRequests().size());
    }

    /**
     * profile selects the scheduling mode, and the scheduler has one day with hours 0 to 23. There
     * is one exception, with its permission and address.
     */
    static Profile webAccess(int profile, int day, int exceptionPermission, String exception) {
        Profile p = new Profile("Web");
        p.webAccess = EnterpriseAgent.gson.fromJson("{\"enable\":true,\"profile\":" + profile + ",\"settings\":{\"scheduler\":[{\"day\":" + day
                + ",\"intervals\":[{\"start\":0,\"end\":23}]}],\"webRules\":{\"useExceptions\":{\"enable\":true,\"exceptionsItems\":[{\"permission\":"
                + exceptionPermission + ",\"webAddress\":\"" + exception + "\"}]}}}}", GetPolicies.WebAccessAndroid.class);
        return p;
    }

    @Test
    public void webAccessFollowsScheduleAndExceptions() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 6) % 7 maps it to Sunday = 0.
        // For example, Monday 2 gives 8 % 7 = 1.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;
        pm.setActiveProfile(webAccess(2, today, 2, "school.example"));
        // With mode 2, the scheduled day blocks addresses with the scheduler reason, while the
        // permission 2 exception allows school.example, its www subdomain included.
        assertFalse(pm.isWebAddressAllowed("http://news.example/today"));
        assertEquals(PolicyManager.WEB_ACCESS_SCHEDULER, pm.getBlockedReason("http://news.example/today"));
        assertTrue(pm.isWebAddressAllowed("https://www.school.example/lessons"));
        assertNull(pm.getBlockedReason("https://www.school.example/lessons"));

        pm.setActiveProfile(webAccess(2, (today + 1) % 7, 1, "games.example"));
        assertTrue(pm.isWebAddressAllowed("news.example"));
        // With mode 2 outside the scheduled day, addresses are allowed, but the permission 1
        // exception blocks games.example subdomains with the web-control reason. notgames.example
        // stays allowed, so a bare suffix match is not enough.
        assertFalse(pm.isWebAddressAllowed("http://play.games.example/"));
        assertEquals(PolicyManager.WEB_ACCESS_WEB_CONTROL, pm.getBlockedReason("http://play.games.example/"));
        assertTrue(pm.isWebAddressAllowed("http://notgames.example/"));

        pm.setActiveProfile(webAccess(1, (today + 1) % 7, 2, "school.example"));
        // With mode 1, being outside the scheduled day blocks addresses with the scheduler reason,
        // while the permission 2 exception still allows school.example.
        assertEquals(PolicyManager.WEB_ACCESS_SCHEDULER, pm.getBlockedReason("news.example"));
        assertTrue(pm.isWebAddressAllowed("school.example"));
    }

    @Test
    public void expiredLicenceIsRefused() throws Exception {
        assertTrue(pm.parsePolicies(reply(licence("license_1", 7200, 3600), "")));
        assertFalse(pm.checkAMLicense());
        assertFalse(pm.checkWSLicense());
        assertFalse(agent.isValidLicense());
        // The test expects an expiry of one hour ago, within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 - 3600, pm.getLicenseExpireTime(), 5);
        assertTrue(hasIssue(Issue.ISSUE_TYPE_LICENSE_EXPIRED));
        // The default of true makes the assertion prove that the flag was stored as false.
        assertFalse(agent.getPrefs().getBoolean("sentProductStatus", true));
    }

    @Test
    public void complianceActionAndItsUndo() throws Exception {
        DevicePolicyManager dpm = agent.getmDPM();
        // Making the agent's admin component active lets the device-policy calls of the lock
        // action take effect.
        shadowOf(dpm).setActiveAdmin(agent.getDevAdminCompName());
        KeyguardManager keyguard = agent.getSystemService(KeyguardManager.class);
        pm.setNonComplianceAction("lock");
        agent.hasUsbDebuggingEnabled = true;
        pm.checkCompliance(0);
        // The lock is applied asynchronously, so until polls for both the keyguard lock and the
        // lock task.
        until(() -> keyguard.isKeyguardLocked() && pm.getLockTaskActive());
        assertFalse(agent.isCompliant);
        assertTrue(hasIssue(Issue.ISSUE_TYPE_USB_DEBUGGING));

        agent.hasUsbDebuggingEnabled = false;
        pm.checkCompliance(0);
        // When compliant again, the action is undone: the lock task ends and password quality goes
        // back to unspecified.
        until(() -> !pm.getLockTaskActive() && dpm.getPasswordQuality(agent.getDevAdminCompName()) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        assertTrue(agent.isCompliant);
        assertFalse(hasIssue(Issue.ISSUE_TYPE_USB_DEBUGGING));

        // a disabled device admin denies access whatever the action, until it is back
        agent.hasDeviceAdminDisabled = true;
        pm.checkCompliance(0);
        assertTrue(agent.getPrefs().getBoolean("denyAccess", false));
        assertTrue(agent.getPrefs().getBoolean("hasDeviceAdminDisabledAfterProcessing", false));
        assertTrue(agent.getString(R.string.please_active_device_admin_), hasIssue(Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED));
        agent.hasDeviceAdminDisabled = false;
        // With the admin back and the after-processing flag set, the next check lifts denyAccess
        // and clears the issue.
        agent.hasDeviceAdminDisabledAfterProcessing = true;
        pm.checkCompliance(0);
        assertFalse(agent.getPrefs().getBoolean("denyAccess", true));
        assertFalse(hasIssue(Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED));
    }
}
