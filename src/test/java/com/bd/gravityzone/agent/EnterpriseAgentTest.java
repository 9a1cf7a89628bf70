/*
 * Runs the agent's user-facing jobs end to end under Robolectric, with no real console. Each test
 * fills the fake console's policy list, starts the agent (optionally pre-enrolled through default
 * shared preferences), then drives screens, receivers and system-service shadows. It then waits
 * with until for the agent's state to change or for the console to record a matching request. The
 * reply lambda set in setUp answers enrollment checks by token. It answers each sync with the
 * policies whose polid the request does not already list, so adding to policies between syncs
 * makes the next sync deliver only the new ones. tearDown stops the console and calls onDestroy on
 * any agent instance still present.
 */
package com.bd.gravityzone.agent;

import static com.bd.gravityzone.TestConsole.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.comm.events.EventManager;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.receivers.EnterpriseDevAdminReceiver;
import com.bd.gravityzone.ui.DeviceAdminInfoActivity;
import com.bd.gravityzone.ui.InputCodeActivity;
import com.bd.gravityzone.ui.ProfilesActivityNew;
import com.bd.gravityzone.ui.SplashActivity;
import com.bd.gravityzone.ui.StatusActivity;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The jobs the agent carries, from their start in the app, against a console on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseAgentTest extends TestConsole.BoundAgent {
    /**
     * The only token the fake console accepts: an enrollment body gets an auth result of true only
     * when it holds this value in quotes.
     */
    public static final String TOKEN = "tok-1";
    TestConsole server;
    /** The console's policies (GetPolicies.Add JSON); a sync gets those the device did not list. */
    final List<String> policies = new CopyOnWriteArrayList<>();
    /**
     * Auth result returned to syncs; the test sets it to false to play a device removed from the
     * console. It is volatile because the console's reply lambda reads it while the test thread
     * writes it.
     */
    volatile boolean deviceKnown = true;
    /**
     * job2 types this into the server field with "/epc.js" removed, then expects the agent's
     * srvAddr to equal this full value.
     */
    String console;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestConsole();
        // Bodies holding uniqueNumber are enrollment checks. For example, a body quoting the
        // accepted token gets {"auth":{"result":true}}, and one quoting "wrong" gets false.
        server.reply = body -> {
            if (body.contains("uniqueNumber"))
                return "{\"auth\":{\"result\":" + body.contains("\"" + TOKEN + "\"") + "}}";
            // Any body without a policies key gets an empty object, so only sync requests ever
            // receive policies.
            if (!body.contains("\"policies\""))
                return "{}";
            // Diffs against what the device already holds. A sync that lists "polid":"settings_1"
            // receives only later additions such as settings_2, and rem is always empty, so the
            // console never removes anything.
            List<String> add = new ArrayList<>();
            for (String p : policies)
                if (!body.contains("\"polid\":\"" + polid(p) + "\""))
                    add.add(p);
            // List.toString joins the stored entries with ", " inside brackets; because each entry
            // is a complete JSON object, the result is a valid JSON array.
            return "{\"auth\":{\"result\":" + deviceKnown + "},\"tasks\":{\"result\":true},\"policies\":{\"result\":true,\"add\":"
                    + add + ",\"rem\":[]}}";
        };
        console = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        if (EnterpriseAgent.getInstance() != null)
            EnterpriseAgent.getInstance().onDestroy();
    }

    /**
     * Returns the first polid value in a policy string; for example, anything built by
     * add("task_lock", ...) yields task_lock. The string must contain a polid, since group(1)
     * throws IllegalStateException when find matched nothing.
     */
    static String polid(String policy) {
        Matcher m = Pattern.compile("\"polid\":\"([^\"]+)\"").matcher(policy);
        m.find();
        return m.group(1);
    }

    /** A secret as the console sends it. */
    public static String encrypt(String plain) throws Exception {
        // The AES-128 key is the first 16 bytes of the SHA-256 digest of the UTF-8 phrase.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("console-shared-secret".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The output is 16 zero bytes followed by the ciphertext, then Base64. A 4-character
        // plaintext pads to one 16-byte block, giving 32 bytes and a 44-character string.
        byte[] all = new byte[16 + ct.length];
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /**
     * Wraps one file's content in a policy envelope with appid 41. content is inserted as raw
     * JSON, not as a quoted string, so callers pass an object literal.
     */
    public static String add(String polid, String content) {
        return "{\"polid\":\"" + polid + "\",\"appid\":41,\"files\":[{\"name\":\"f\",\"content\":" + content + "}]}";
    }

    /** A settings policy with the profiles Office (Wi-Fi CorpNet, web access) and Home. */
    public static String settings(String polid, String nonCompliant) throws Exception {
        // lockPassword and the Wi-Fi passwordAndroid both pass through encrypt, and job13 checks
        // that the agent exposes them decrypted. nonCompliant fills both compliance actions; the
        // tests use denyAccess and unlink.
        return add(polid, "{\"name\":\"Policy\",\"type\":\"settings\",\"lockPassword\":\"" + encrypt("4321") + "\",\"settings\":{"
                + "\"general\":{\"password\":{\"allowSimple\":false,\"requireAlphanumeric\":true,\"minLength\":\"6\",\"minComplexChars\":\"none\","
                + "\"maxPinAge\":\"30\",\"autoLock\":\"5\",\"maxFailedAttempts\":\"10\",\"pinHistory\":\"3\"},"
                + "\"security\":{\"androidSecurity\":{\"USBDebuggingProtection\":true,\"onAccessScaning\":true,\"scanStorageOnMount\":true,"
                + "\"storageEncryption\":true,\"webSecurity\":{\"enabled\":true,\"blockPhishing\":true,\"blockMalware\":true}},"
                + "\"osChanges\":{\"allowRootedJailbroken\":true},\"compliance\":{\"nonCompliant\":\"" + nonCompliant
                + "\",\"nonCompliancePersonal\":\"" + nonCompliant + "\"}},"
                + "\"appControl\":{\"enabled\":true,\"defaultAllow\":true,\"gracePeriod\":24,\"appList\":[{\"allow\":false,\"appId\":\"com.bad.app\",\"OS\":\"android\"}]}},"
                + "\"profiles\":[{\"id\":\"p1\",\"name\":\"Office\",\"priority\":1,\"settings\":{\"wifi\":[{\"name\":\"CorpNet\",\"security\":\"WPA\",\"passwordAndroid\":\""
                + encrypt("secret") + "\"}],\"webAccessAndroid\":{\"enable\":true,\"profile\":0,\"settings\":{\"scheduler\":[],"
                + "\"webRules\":{\"useExceptions\":{\"enable\":true,\"exceptionsItems\":[{\"permission\":1,\"webAddress\":\"games.example\"}]}}}}}},"
                + "{\"id\":\"p2\",\"name\":\"Home\",\"priority\":2,\"settings\":{\"wifi\":[],\"webAccessAndroid\":{\"enable\":false}}}]}}");
    }

    /** A product licence sent at server time now - ago, valid for the given seconds. */
    public static String licence(String polid, long ago, long seconds) {
        // server_time is in epoch seconds minus ago, so ago 3600 places it one hour back. Both
        // features get the same howLong.
        return add(polid, "{\"name\":\"Licence\",\"type\":\"license\",\"server_time\":" + (System.currentTimeMillis() / 1000 - ago)
                + ",\"settings\":{\"Product.Registration\":[{\"input\":{\"feature\":\"FileScan\",\"howLong\":" + seconds
                + "}},{\"input\":{\"feature\":\"Antiphishing\",\"howLong\":" + seconds + "}}]}}");
    }

    /**
     * type is written as a JSON string, so task("task_lock", 1024) gives "type":"1024". reported()
     * later finds the task's report by this polid appearing as a name.
     */
    static String task(String polid, int type) {
        return add(polid, "{\"name\":\"Task\",\"type\":\"" + type + "\"}");
    }

    /** Waits for a screen the app starts (skipping other intents, such as the permission requests). */
    public static Intent started(Supplier<Intent> next, Class<?> screen) throws InterruptedException {
        // On each poll this drains every intent queued so far and keeps the last one aimed at
        // screen. A one-element array is used because the lambda may only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i; (i = next.get()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The agent MainApp bound; when enrolled, it has synced with the console. */
    EnterpriseAgent agent(boolean enrolled) throws InterruptedException {
        // commit writes synchronously, so the enrollment values are in place before boundAgent
        // starts the agent.
        if (enrolled)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enrolled", true)
                    .putString("srvAddr", console).putString("token", TOKEN).commit();
        EnterpriseAgent agent = boundAgent();
        if (enrolled)
            until(() -> agent.getLastSync() > 0);
        return agent;
    }

    /** An enrolled agent with an active device admin and a sufficient password (storage not encrypted), synced with these policies. */
    EnterpriseAgent adminAgent(String... adds) throws Exception {
        // Policies must be added before the agent starts, because its first sync is what delivers
        // them.
        policies.addAll(Arrays.asList(adds));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The shadow is configured before start so that the agent's first policy application
        // already sees an active admin.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, EnterpriseDevAdminReceiver.class));
        shadowOf(dpm).setActivePasswordSufficient(true);
        EnterpriseAgent agent = agent(true);
        // Confirms the agent holds the same DevicePolicyManager whose shadow was configured, so
        // later shadow changes reach the agent.
        assertSame(dpm, agent.getmDPM());
        // Callers rely on profiles being present; they appear only once the settings policy has
        // been applied.
        until(() -> agent.getActiveProfile() != null);
        return agent;
    }

    /** The last request the console got that holds every needle. */
    String request(String... needles) throws InterruptedException {
        // Scans every recorded request on each poll and keeps the last match, blocking until one
        // request holds all needles. For example, request("\"subtype\":5", "\"state\":1") waits
        // for an event holding both.
        String[] found = new String[1];
        until(() -> {
            for (String r : server.got) {
                boolean all = true;
                for (String n : needles)
                    all &= r.contains(n);
                if (all)
                    found[0] = r;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A task's report: queued, it leaves with the queue's next round (every 60 s at the latest), brought forward here while waiting. */
    String reported(EnterpriseAgent agent, String polid) throws InterruptedException {
        // Reports are queued in the EventManager rather than sent directly.
        EventManager em = agent.getEventManager();
        until(() -> {
            // notify is called while holding em's monitor; calling it without the monitor would
            // throw IllegalMonitorStateException.
            synchronized (em) {
                em.notify();
            }
            return count("\"name\":\"" + polid + "\"") > 0;
        });
        return request("\"name\":\"" + polid + "\"");
    }

    /**
     * Counts requests, not occurrences: a request containing the needle twice still adds one.
     */
    int count(String needle) {
        int n = 0;
        for (String r : server.got)
            n += r.contains(needle) ? 1 : 0;
        return n;
    }

    /**
     * WifiConfiguration keeps SSIDs wrapped in double quotes, so the name is quoted before
     * comparing.
     */
    boolean hasNetwork(String ssid) {
        for (WifiConfiguration c : app.getSystemService(WifiManager.class).getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\""))
                return true;
        return false;
    }

    /**
     * Iterates a snapshot made with new ArrayList, so changes the agent makes to its list during
     * the scan do not disturb the loop. It returns the first issue of the given type, or null.
     */
    Issue issue(EnterpriseAgent agent, int type) {
        for (Issue i : new ArrayList<>(agent.getIssueManager().getIssues()))
            if (i.type == type)
                return i;
        return null;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void job1StartShowsSplashThenEnrollment() throws Exception {
        // An unenrolled start must still post the foreground notification, create the app's
        // notification channel and set up the crash reporter.
        EnterpriseAgent agent = agent(false);
        assertNotNull(shadowOf(agent).getLastForegroundNotification());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.bd.gravityzone"));
        assertNotNull(ACRA.getErrorReporter());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idle runs only tasks due now, so the absence of a started activity proves the hand-off
        // is delayed. Advancing the clock by 3 s then lets it run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(shadowOf(splash)::getNextStartedActivity, InputCodeActivity.class);
    }

    @Test
    public void job1EnrolledLandsOnStatusAndADeletedDeviceStartsOver() throws Exception {
        // When enrolled with an admin, the splash leads to status. Waiting for the encryption
        // issue ensures the policy was applied before the console turns the device away.
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(shadowOf(splash)::getNextStartedActivity, StatusActivity.class);
        until(() -> issue(agent, Issue.ISSUE_TYPE_ENCRYPT_DEVICE) != null);

        // the device was deleted on the console
        deviceKnown = false;
        agent.asyncSynchronize();
        Intent authfail = started(shadowOf(agent)::getNextStartedActivity, SplashActivity.class);
        assertTrue(authfail.hasExtra("authfail"));
        // The console is stopped so the event queued next cannot leave and is still stored when
        // the dialog is confirmed.
        server.stop();
        EventManager em = agent.getEventManager();
        em.addEvent("t", 1, "{}");
        // The events table is counted while holding em's monitor, the same monitor
        // job14UnlinkStartsOverAsAFreshInstall holds when it queries that table.
        Supplier<Long> queued = () -> {
            synchronized (em) {
                return DatabaseUtils.queryNumEntries(em.getReadableDatabase(), "events");
            }
        };
        assertTrue(queued.get() > 0);
        // Launching the splash with the authfail intent must show the device-deleted dialog.
        // Confirming it must unenroll, drop the policies, issues and queued events, and return to
        // enrollment.
        Robolectric.buildActivity(SplashActivity.class, authfail).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(agent.getString(R.string.dev_deleted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agent.isEnrolled());
        assertTrue(agent.getPolicyManager().constructPolicyRequests().isEmpty());
        assertTrue(agent.getIssueManager().getIssues().isEmpty());
        assertEquals(0, (long) queued.get());
        started(shadowOf(agent)::getNextStartedActivity, InputCodeActivity.class);
    }

    @Test
    public void job2EnrollWithServerAndToken() throws Exception {
        EnterpriseAgent agent = agent(false);
        InputCodeActivity a = Robolectric.buildActivity(InputCodeActivity.class).setup().get();
        // mService becomes non-null once the screen is connected to the agent; activation needs
        // it.
        until(() -> a.mService != null);
        ((EditText) a.findViewById(R.id.server_value)).setText(console.replace("/epc.js", ""));
        ((EditText) a.findViewById(R.id.token_value)).setText("wrong");
        // A wrong token gets auth false from the console, which must show the invalid-credentials
        // label and leave the device unenrolled.
        a.onActivateClick(null);
        TextView label = a.findViewById(R.id.invalid_data_label);
        until(() -> label.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string._invalid_credentials), label.getText().toString());
        assertFalse(agent.isEnrolled());

        ((EditText) a.findViewById(R.id.token_value)).setText(TOKEN);
        // With the accepted token, activation moves on to status.
        a.onActivateClick(null);
        started(shadowOf(a)::getNextStartedActivity, StatusActivity.class);
        assertTrue(agent.isEnrolled());
        assertEquals(console, agent.getSrvAddr());
        // The first sync after enrolling carries the token as custid and an empty policies list,
        // because nothing has been applied yet.
        assertTrue(request("\"getsrvpush\":true", "\"custid\":\"" + TOKEN + "\"").contains("\"policies\":[]"));
    }

    @Test
    public void job6StatusDashboardShowsStateAndSyncs() throws Exception {
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        // the policy asks for encryption the device lacks
        until(() -> issue(agent, Issue.ISSUE_TYPE_ENCRYPT_DEVICE) != null);
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The gallery fills after the screen connects, so it is read only once all four children
        // exist.
        until(() -> a.mService != null && ((LinearLayout) a.findViewById(R.id.gallery)).getChildCount() == 4);
        // The issue count is written as the number, a space, then the localised suffix; two issues
        // give "2 " followed by the _issues string.
        until(() -> text(a, R.id.issues_text).equals(agent.getIssueManager().getIssues().size() + " " + a.getString(R.string._issues)));
        // adminAgent has already synced, so the sync subtitle must not end in never. No scan has
        // run, so the scan subtitle must.
        assertFalse(text(a, R.id.srvsync_subtitle).endsWith(a.getString(R.string.never)));
        assertEquals(a.getString(R.string.last_scan_) + a.getString(R.string.never), text(a, R.id.scan_subtitle));
        // Gallery items are tagged by profile index, so tag 0 is Office, the first and active
        // profile.
        View office = a.findViewById(R.id.gallery).findViewWithTag(0);
        assertEquals("Office" + a.getString(R.string._active_), ((TextView) office.findViewById(R.id.profile_label)).getText().toString());

        // The count is taken before the click, so the wait below needs one more matching sync.
        int syncs = count("\"getsrvpush\":true,");
        a.serverSyncOnClick(null);
        until(() -> count("\"getsrvpush\":true,") > syncs);

        // Tag 1 is Home; confirming the dialog must make Home's label read as active.
        a.onProfileClick(a.findViewById(R.id.gallery).findViewWithTag(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ((TextView) a.findViewById(R.id.gallery).findViewWithTag(1).findViewById(R.id.profile_label)).getText().toString()
                .equals("Home" + a.getString(R.string._active_)));

        // offline: no network, then no console
        BooleanSupplier offlineAlert = () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && a.getString(R.string.connection_alert_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The original network info is kept so it can be restored for the second case.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.serverSyncOnClick(null);
        until(offlineAlert);
        // Resetting ensures the second wait needs a newly shown alert, not the first one.
        ShadowAlertDialog.reset();
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back but the console stopped, the same connection alert must appear.
        server.stop();
        a.serverSyncOnClick(null);
        until(offlineAlert);
    }

    @Test
    public void job9ProfilesScreenActivatesAnotherProfile() throws Exception {
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        ProfilesActivityNew a = Robolectric.buildActivity(ProfilesActivityNew.class).setup().get();
        // Waits until the screen has loaded the profile and shows the active one. Activation stays
        // disabled while the selected profile is the active one.
        until(() -> a.getProfile() != null && "Office".equals(text(a, R.id.btn_spinner)));
        assertFalse(a.findViewById(R.id.activate_button).isEnabled());
        a.onDropClick(null);
        // The handler is given a plain View tagged 1, Home's index, because the dropdown rows are
        // identified by that tag.
        View home = new View(a);
        home.setTag(1);
        a.onProfileClick(home);
        assertEquals("Home", text(a, R.id.btn_spinner));
        assertTrue(a.findViewById(R.id.activate_button).isEnabled());
        // Confirming must send a subtype 2 event naming Home with id p2 in androidevs. Once Home
        // is active, the button is disabled again.
        a.onActivateClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String event = request("\"subtype\":2", "\"name\":\"Home\"");
        assertTrue(event, event.contains("\"id\":\"p2\"") && event.contains("androidevs"));
        until(() -> !a.findViewById(R.id.activate_button).isEnabled());

        // the dropdown's rows keep their names once the device has no active profile
        ListView spinner = a.findViewById(R.id.spinner);
        // reset clears the policy manager. getView is then called with no convertView, so the row
        // is built fresh from the adapter.
        agent.getPolicyManager().reset();
        View row = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("Office", ((TextView) row.findViewById(R.id.profile_label)).getText().toString());
    }

    @Test
    public void job13SyncAppliesTheActiveProfile() throws Exception {
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        // CorpNet appearing among the configured networks shows that the Office profile was
        // applied.
        until(() -> hasNetwork("CorpNet"));
        assertEquals(Arrays.asList("Office", "Home"), Arrays.asList(agent.getProfiles().get(0).name, agent.getProfiles().get(1).name));
        assertEquals("Office", agent.getActiveProfile().name);
        // Every configured network must carry the decrypted, quoted pre-shared key, proving that
        // encrypt's output round-trips through the agent.
        for (WifiConfiguration c : app.getSystemService(WifiManager.class).getConfiguredNetworks())
            assertEquals("\"secret\"", c.preSharedKey);
        // The agent records the SSIDs it added as a JSON array in its prefs under wifis.
        assertEquals("[\"CorpNet\"]", agent.getPrefs().getString("wifis", null));
        DevicePolicyManager dpm = agent.getmDPM();
        // Each value traces back to settings(): requireAlphanumeric gives alphanumeric quality,
        // autoLock 5 gives 300000 ms, maxPinAge 30 gives 2592000000 ms, and maxFailedAttempts 10
        // gives the wipe threshold.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(agent.getDevAdminCompName()));
        assertEquals(6, dpm.getPasswordMinimumLength(agent.getDevAdminCompName()));
        assertEquals(3, dpm.getPasswordHistoryLength(agent.getDevAdminCompName()));
        assertEquals(5 * 60000L, dpm.getMaximumTimeToLock(agent.getDevAdminCompName()));
        assertEquals(30 * 86400000L, dpm.getPasswordExpirationTimeout(agent.getDevAdminCompName()));
        assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(agent.getDevAdminCompName()));
        assertTrue(dpm.getStorageEncryption(agent.getDevAdminCompName()));
        assertEquals("4321", agent.getLockPassword());
        assertTrue(agent.appBlackList.contains("com.bad.app"));
        assertTrue(request("psevs").contains("\"registrationStatus\":\"registered\""));
        // a new version of the policy no longer asks for encryption
        policies.add(settings("settings_2", "denyAccess").replace("\"storageEncryption\":true", "\"storageEncryption\":false"));
        agent.asyncSynchronize();
        assertTrue(request("\"policies\":[{").contains("settings_1"));
        until(() -> !dpm.getStorageEncryption(agent.getDevAdminCompName()));
    }

    @Test
    public void job14UsbDebuggingDeniesAccessUntilTurnedOff() throws Exception {
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        // Compliance is awaited first, so the ADB change below is what flips it.
        until(() -> hasNetwork("CorpNet") && agent.isCompliant);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // Advancing the main looper ten minutes lets delayed work there run. Under denyAccess the
        // agent must remove CorpNet, raise the USB issue, become non-compliant and send a subtype
        // 5 event with state 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        until(() -> !hasNetwork("CorpNet") && issue(agent, Issue.ISSUE_TYPE_USB_DEBUGGING) != null && !agent.isCompliant);
        assertEquals(agent.getString(R.string.adb_enabled), issue(agent, Issue.ISSUE_TYPE_USB_DEBUGGING).title);
        request("\"subtype\":5", "\"state\":1");

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // Turning ADB off must undo all three and send state 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        until(() -> hasNetwork("CorpNet") && issue(agent, Issue.ISSUE_TYPE_USB_DEBUGGING) == null && agent.isCompliant);
        request("\"subtype\":5", "\"state\":0");
    }

    @Test
    public void job14UnlinkStartsOverAsAFreshInstall() throws Exception {
        // These grants let the agent gather device details, so their absence after re-enrolling
        // reflects the unlink, not missing permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        policies.add(settings("settings_1", "denyAccess"));
        EnterpriseAgent agent = agent(true);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // No admin is active in this test, so the status screen routes to the device admin
        // explanation.
        started(shadowOf(status)::getNextStartedActivity, DeviceAdminInfoActivity.class);
        // the console now unlinks the device, which is not compliant
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // With ADB on, the device is non-compliant, and this policy's action is unlink, so the
        // next sync must unenroll and return to enrollment.
        policies.add(settings("settings_2", "unlink"));
        agent.asyncSynchronize();
        started(shadowOf(agent)::getNextStartedActivity, InputCodeActivity.class);
        assertFalse(agent.isEnrolled());
        // not enrolled, the device admin turned off, the details timer due: no event is sent or queued, no details kept
        new EnterpriseDevAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // An hour of looper time lets the timed device-details work fall due while the device is
        // unenrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // enrolled again, now compliant: the agent is as a fresh install left it
        int productStatus = count("psevs");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        agent.setSrvAddrAndToken(console, TOKEN);
        until(agent::isEnrolled);
        // The subtype 1 event, which job18 sends when the admin turns off or on, must never have
        // been sent.
        assertEquals(0, count("\"subtype\":1,"));
        synchronized (agent.getEventManager()) {
            // Rows whose server column is NULL are counted, and none may exist after re-enrolling.
            assertEquals(0, DatabaseUtils.queryNumEntries(agent.getEventManager().getReadableDatabase(), "events", "server IS NULL"));
        }
        assertFalse(agent.getPrefs().contains("deviceDetails"));
        // A last-sync time of zero, compliance and a cleared USB flag match a fresh install. A
        // manual sync must then send product status again, and status must again route to the
        // admin screen.
        assertEquals(0, agent.getLastSync());
        assertTrue(agent.isCompliant && !agent.hasUsbDebuggingEnabled);
        agent.asyncSynchronize();
        until(() -> count("psevs") > productStatus);
        status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        started(shadowOf(status)::getNextStartedActivity, DeviceAdminInfoActivity.class);
    }

    @Test
    public void job15LockUnlockAndWipeTasksRunAndReport() throws Exception {
        // The settings policy and the lock task arrive in the same first sync, and the lock report
        // must be in the polevs group.
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"), task("task_lock", 1024));
        String event = reported(agent, "task_lock");
        assertTrue(event, event.contains("polevs"));
        // Locking must lock the keyguard and raise the password quality to complex, and the policy
        // manager must mark the lock task active.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, agent.getmDPM().getPasswordQuality(agent.getDevAdminCompName()));
        until(() -> agent.getPolicyManager().getLockTaskActive());
        // Unlock and wipe arrive together in one later sync, and each is reported separately.
        policies.add(task("task_unlock", 1025));
        policies.add(task("task_wipe", 1026));
        agent.asyncSynchronize();
        assertTrue(reported(agent, "task_unlock").contains("polevs"));
        assertTrue(reported(agent, "task_wipe").contains("polevs"));
        DevicePolicyManager dpm = agent.getmDPM();
        // Unlock must clear the lock flag and leave the last password set empty; wipe must be
        // called exactly once.
        assertFalse(agent.getPolicyManager().getLockTaskActive());
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void job17PushMessageStartsASync() throws Exception {
        agent(true);
        // The count is taken before delivery, so the wait needs one new sync.
        int syncs = count("\"getsrvpush\":true,");
        // the platform, which holds the permission the receiver asks of its sender, delivers the push
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // setPackage makes the broadcast explicit to this app; a message whose sync extra is 1
        // must trigger another sync.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("google.message_id", "m1").putExtra("sync", "1"));
        until(() -> count("\"getsrvpush\":true,") > syncs);
    }

    @Test
    public void job18DeviceAdminDisabledAndEnabled() throws Exception {
        EnterpriseAgent agent = adminAgent(settings("settings_1", "denyAccess"));
        until(() -> hasNetwork("CorpNet") && agent.isCompliant);
        EnterpriseDevAdminReceiver receiver = new EnterpriseDevAdminReceiver();
        // The admin is removed from the manager before the broadcast, so the receiver's handling
        // finds it inactive.
        agent.getmDPM().removeActiveAdmin(agent.getDevAdminCompName());
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // CorpNet must be gone as soon as onReceive returns, while the event, the issue and the
        // denyAccess flag may follow later.
        assertFalse(hasNetwork("CorpNet"));
        request("\"subtype\":1", "\"state\":0");
        until(() -> issue(agent, Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED) != null && agent.getPrefs().getBoolean("denyAccess", false));
        assertEquals(agent.getString(R.string.please_active_device_admin_), issue(agent, Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED).title);

        // Reactivating the admin and sending the enabled broadcast must report state 1, restore
        // CorpNet and clear the issue.
        shadowOf(agent.getmDPM()).setActiveAdmin(agent.getDevAdminCompName());
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        request("\"subtype\":1", "\"state\":1");
        until(() -> hasNetwork("CorpNet") && issue(agent, Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED) == null);

        // An expiration time of 1 ms after the epoch lies in the past, so the expiring broadcast
        // must raise the password-expired issue. A password change must then clear it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setPasswordExpiration(agent.getDevAdminCompName(), 1);
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));
        until(() -> issue(agent, Issue.ISSUE_TYPE_PASSWORD_EXPIRED) != null);
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        until(() -> issue(agent, Issue.ISSUE_TYPE_PASSWORD_EXPIRED) == null);
    }

    @Test
    public void job19LocateTaskSendsTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EnterpriseAgent agent = agent(true);
        // The status screen is started before the location is simulated, and the wait confirms the
        // agent received it.
        Robolectric.buildActivity(StatusActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.77);
        fix.setLongitude(23.59);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        until(() -> agent.getLocation() != null && agent.getLocation().getLatitude() == 46.77);

        // The locate task must send a subtype 4 event with the current latitude, as well as its
        // own report.
        policies.add(task("task_locate", 1028));
        agent.asyncSynchronize();
        assertTrue(request("\"subtype\":4").contains("\"latitude\":46.77"));
        request("\"name\":\"task_locate\"");
        // A later location must produce another subtype 4 event with the new latitude.
        fix.setLatitude(47.1);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        request("\"subtype\":4", "\"latitude\":47.1");
    }

    @Test
    public void job20DeviceDetailsThenOnlyWhatChanged() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("CarrierA");
        agent(true);
        Robolectric.buildActivity(StatusActivity.class).setup();
        // The first details event is full, so it includes manufacturer alongside the carrier.
        String first = request("\"subtype\":9", "CarrierA");
        assertTrue(first, first.contains("\"manufacturer\":"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("CarrierB");
        // After the carrier changes and an hour passes, the next details event must carry the new
        // carrier but not manufacturer, which did not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        String second = request("\"subtype\":9", "CarrierB");
        assertFalse(second, second.contains("\"manufacturer\":"));
    }
}
