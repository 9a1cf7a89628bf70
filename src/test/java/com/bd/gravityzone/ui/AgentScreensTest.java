/*
 * Drives the agent's screens in Robolectric against a TestConsole. The tests cover code entry by
 * QR scan and from settings, a full scan that finds files with the test content, cancelling a
 * running scan, and the issues list opened from its notification. Each test gets a fresh console
 * with the bound agent pointed at it. tearDown stops the console, destroys the agent and disposes
 * the Scanner singleton, so no scan state carries into the next test. Helpers find the started
 * intent that matches, open the code screen with a camera present, write a test file and tap a
 * row's button.
 */
package com.bd.gravityzone.ui;

import static com.bd.gravityzone.TestConsole.until;
import static com.bd.gravityzone.ui.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;
import com.bd.gravityzone.agent.AgentResultsTest;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.IssueManager;
import com.bd.gravityzone.policymodel.Issue;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScannerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Jobs 3, 4, 7 and 8 through their screens, with the agent MainApp binds. */
@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest extends TestConsole.BoundAgent {
    /**
     * The test-file content as US-ASCII bytes, written into files and into the pipe so that a scan
     * reports them as malware.
     */
    public static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII);
    TestConsole console;
    Application app;
    EnterpriseAgent agent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        console = new TestConsole();
        agent = boundAgent();
        // The agent sends its events to this console, whose received bodies are later searched
        // through console.got.
        agent.setSrvAddr(console.url());
    }

    @After
    public void tearDown() {
        console.stop();
        agent.onDestroy();
        // Scanner is a process-wide singleton; disposing it lets the next test initialize a fresh
        // one.
        Scanner.getInstance().dispose();
    }

    /** The first screen started that matches (permission requests and such are skipped). */
    static Intent started(Activity a, Predicate<Intent> p) {
        // Pops started intents in order and discards the ones that don't match, so a later call
        // sees only what was started after the match.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (p.test(i))
                return i;
        // Fails once the queue of started intents runs dry with no match.
        throw new AssertionError("not started");
    }

    InputCodeActivity codeScreen(Intent i) {
        // The code screen is built with a camera feature present; scanQr then requires its scan
        // button to be enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        InputCodeActivity a = Robolectric.buildActivity(InputCodeActivity.class, i).setup().get();
        // Runs queued main-looper work so that posted UI updates land before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    Intent scanQr(Activity a) {
        View scan = a.findViewById(R.id.scanqrcode_button);
        assertTrue(scan.isEnabled());
        scan.performClick();
        // The scan is handed to an external scanner app by intent action, and its answer comes
        // back through receiveResult.
        return started(a, i -> "com.google.zxing.client.android.SCAN".equals(i.getAction()));
    }

    @Test
    public void job3QrCodeFillsTheFieldsIsRefusedWhenMalformedAndWithoutAScannerItsDownloadIsOffered() {
        InputCodeActivity a = codeScreen(new Intent(app, InputCodeActivity.class));
        // A valid code is JSON with url and token, which fill the server and token fields.
        shadowOf(a).receiveResult(scanQr(a), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"url\":\"https://console.example\",\"token\":\"tok-9\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://console.example", text(a, R.id.server_value));
        assertEquals("tok-9", text(a, R.id.token_value));

        // A payload that isn't such JSON only shows a toast and leaves the token from the previous
        // scan.
        shadowOf(a).receiveResult(scanQr(a), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a code"));
        assertEquals(a.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals("tok-9", text(a, R.id.token_value));

        // With checkActivities on, starting an activity that nothing handles fails, so the screen
        // offers the scanner download dialog instead.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.scanqrcode_button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.barcode_scanner_required), shadowOf(d).getTitle().toString());
        // Switched off again so the market intent from the positive button is recorded rather than
        // refused.
        shadowOf(app).checkActivities(false);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.srowen.bs.android", started(a, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void job4SettingsOpensTheCodeScreenPrefilledToSave() {
        agent.setSrvAddr("https://console.example/epc.js");
        agent.setToken("tok-7");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).create().get();
        ScreensTest.byText(status.getWindow().getDecorView(), status.getString(R.string.settings)).performClick();
        // The code screen started from settings carries the "settings" extra, and there its
        // activate button reads Save.
        InputCodeActivity a = codeScreen(started(status, i -> i.getBooleanExtra("settings", false)));
        assertEquals("https://console.example", text(a, R.id.server_value));
        assertEquals("tok-7", text(a, R.id.token_value));
        assertEquals(a.getString(R.string.save), text(a, R.id.activate_button));
    }

    String eicarFile(String name) throws IOException {
        // Robolectric's external storage directory may not exist yet, so it is created before
        // writing.
        Environment.getExternalStorageDirectory().mkdirs();
        return Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), EICAR).toString();
    }

    SecurityStatusActivity scanScreen() {
        // The START_SCAN extra makes the screen begin a full scan as soon as it is set up.
        return Robolectric.buildActivity(SecurityStatusActivity.class,
                new Intent(app, SecurityStatusActivity.class).putExtra("START_SCAN", true)).setup().get();
    }

    @Test
    public void job7FullScanTurnsEicarIntoAnIssueAndAScanEvent() throws Exception {
        String path = eicarFile("eicar.com"), other = eicarFile("eicar2.com");
        SecurityStatusActivity s = scanScreen();
        // Waits until the scan has finished and been recorded: a nonzero last-scan time and no
        // scan in progress.
        until(() -> agent.getLastScan() > 0 && !agent.isScanInProgress());
        Issue issue = agent.getIssueManager().getIssues().get(0);
        assertEquals(Issue.ISSUE_TYPE_MALWARE, issue.type);
        // Both files become malware issues titled with their paths; their order isn't fixed, hence
        // the set comparison.
        assertEquals(Set.of(path, other), Set.of(issue.title, agent.getIssueManager().getIssues().get(1).title));
        // The scan event reaches the console with the file's path in it.
        until(() -> console.got.stream().anyMatch(b -> b.contains("\"path\":\"" + path + "\"")));
        // The status text is the count followed by the string resource, here "2" and its suffix.
        assertEquals("2" + s.getString(R.string._issues_found_), text(s, R.id.status_text));
        assertEquals(100, ((ProgressBar) s.findViewById(R.id.progressBarWithText)).getProgress());
        assertEquals(View.GONE, s.findViewById(R.id.scan_button).getVisibility());
        // each row's remove button deletes its own file and resolves its issue; the list follows at once
        ListView lv = s.findViewById(android.R.id.list);
        // Lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Button remove = lv.getChildAt(0).findViewById(R.id.btn);
        assertEquals(s.getString(R.string.remove), remove.getText().toString());
        remove.performClick();
        // An issue's title is its file path, so removing the row deletes that file.
        assertFalse(new File(issue.title).exists());
        assertEquals("1" + s.getString(R.string._issues_found_), text(s, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lv.getChildCount());
        lv.getChildAt(0).findViewById(R.id.btn).performClick();
        assertFalse(new File(path).exists() || new File(other).exists());
        assertTrue(agent.getIssueManager().getIssues().isEmpty());
    }

    @Test
    public void job7CancelStopsTheRunningScan() throws Exception {
        String path = eicarFile("eicar.com");
        // An app whose file is a pipe: the scan waits there until the test writes.
        File pipe = new File(app.getCacheDir(), "slow.apk");
        // mkfifo must exist on the host; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AgentResultsTest.install(app, "com.example.slow", "Slow", pipe.getPath());

        SecurityStatusActivity s = scanScreen();
        // Waits until the scan has reached the slow app, whose read blocks on the empty pipe.
        until(() -> text(s, R.id.app_scan_text).equals(s.getString(R.string.scanning_) + "com.example.slow"));
        Button cancel = s.findViewById(R.id.scan_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Cancel finishes the screen and ends the scan at once, while the read on the pipe has
        // still not returned.
        assertTrue(s.isFinishing());
        assertFalse(agent.isScanInProgress());

        // Writing unblocks that read; the content is malware, so an issue would appear if the
        // cancelled scan went on.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(EICAR);
        }
        // Zero incomplete scans means the started scan was recorded as stopped; the sleep gives
        // any late result time to arrive before the negative checks.
        until(() -> ScannerHelper.getIncompleteScans(app) == 0);
        Thread.sleep(300);
        assertTrue(agent.getIssueManager().getIssues().isEmpty());
        // A cancelled scan doesn't count as a finished one, so the last-scan time stays 0.
        assertEquals(0, agent.getLastScan());
        assertFalse(console.got.stream().anyMatch(b -> b.contains(path) || b.contains("com.example.slow")));
    }

    @Test
    public void job8IssuesOpenFromTheNotificationWithTheirActions() throws Exception {
        // A file with the test content in the app's own files directory, which becomes the malware
        // issue.
        File bad = Files.write(new File(app.getFilesDir(), "bad.apk").toPath(), EICAR).toFile();
        IssueManager im = agent.getIssueManager();
        // Three issue kinds: a unique USB-debugging issue, an app issue of type 10 whose extraInfo
        // holds the package, and a malware result for the file.
        im.addUniqueIssue(Issue.ISSUE_TYPE_USB_DEBUGGING);
        im.addIssue(EnterpriseAgent.gson.fromJson("{\"type\":10,\"title\":\"Game\",\"extraInfo\":\"com.game\"}", Issue.class));
        im.addIssues(List.of(AgentResultsTest.result(bad.getPath(), 1)));

        // Notification 1024 carries the summary with the issue count.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1024);
        assertEquals("3 security issues need your attention.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opens the issues screen exactly as a tap on the notification would, from its content
        // intent.
        IssuesActivity a = Robolectric.buildActivity(IssuesActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = a.getListView();
        // The rows follow the order the issues were added: USB, the app, then malware.
        View usb = lv.getAdapter().getView(0, null, lv), app10 = lv.getAdapter().getView(1, null, lv), malware = lv.getAdapter().getView(2, null, lv);
        TextView details = usb.findViewById(R.id.details);
        // A row's details stay hidden until the row itself is tapped.
        assertEquals(View.GONE, details.getVisibility());
        usb.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(a.getString(R.string.pls_disable_adb), details.getText().toString());

        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, resolve(a, usb, R.string.resolve).getAction());
        // The type-10 issue resolves with a DELETE intent for the package in extraInfo, shown here
        // in its URI form.
        assertEquals("package:com.game#Intent;action=android.intent.action.DELETE;end", resolve(a, app10, R.string.resolve).toUri(0));
        // Removing malware starts no screen; it deletes the file and drops the issue, leaving two.
        assertNull(resolve(a, malware, R.string.remove));
        assertFalse(bad.exists());
        assertEquals(2, im.getIssues().size());

        // Back from the issues screen opens the status screen.
        a.onBack(null);
        assertEquals(StatusActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the row's button, which reads the given text, and returns the screen it opened. */
    static Intent resolve(Activity a, View row, int text) {
        Button b = row.findViewById(R.id.btn);
        assertEquals(a.getString(text), b.getText().toString());
        b.performClick();
        // Null when the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }
}
