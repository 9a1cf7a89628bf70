package com.bd.gravityzone.comm;

import static com.bd.gravityzone.TestConsole.until;
import static com.bd.gravityzone.agent.EnterpriseAgentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.comm.events.EventManager;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.ui.InputCodeActivity;
import com.bd.gravityzone.ui.StatusActivity;
import com.bd.gravityzone.ui.ValidateCertificateActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Job 5: a console on 127.0.0.1 with a self-signed certificate made at test time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestClientCertificateTest {
    /**
     * Static because the store is made once in makeCertificate and is read by every test's setUp.
     */
    static File keystore;
    HttpsServer server;
    String url;
    ServiceController<EnterpriseAgent> ctl;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        keystore = File.createTempFile("console", ".p12");
        // Only the unique path is needed: the empty file is removed so that keytool creates the
        // store there, and deleteOnExit removes the store after the run.
        keystore.delete();
        keystore.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "console",
                "-keyalg", "RSA", "-dname", "CN=test console", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
        // inheritIO sends keytool's output to the test log, and a non-zero exit fails the whole
        // class here.
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server only needs its own key, so the trust managers and random source are left at
        // their defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, and the real port is read back when the URL is built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // an enrollment check (it carries uniqueNumber) is confirmed
            byte[] b = (new String(ex.getRequestBody().readAllBytes()).contains("uniqueNumber") ? "{\"auth\":{\"result\":true}}" : "{\"ok\":true}").getBytes();
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        // The context is "/", so /epc.js and any other path reach the same handler.
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/epc.js";
        ctl = Robolectric.buildService(EnterpriseAgent.class).create();
    }

    @After
    public void tearDown() {
        ctl.destroy();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void queuedEventMeetingTheCertificateRaisesIssue100() throws Exception {
        EnterpriseAgent agent = ctl.get();
        agent.setSrvAddr(url);
        EventManager em = new EventManager(agent);
        em.addEvent("t", 1, "{}");
        Method send = EventManager.class.getDeclaredMethod("sendEvents");
        send.setAccessible(true);
        // addEvent only queues, so the request that meets the certificate is made by this flush.
        send.invoke(em);
        Issue ssl = null;
        // Keeps the last SSL-errors issue; if there is none, ssl stays null and the cast below
        // throws, failing the test.
        for (Issue issue : agent.getIssueManager().getIssues()) {
            if (issue.type == Issue.ISSUE_TYPE_SSL_ERRORS) {
                ssl = issue;
            }
        }
        assertTrue(((RestClient.RestCertError) ssl.sslExtraInfo).hasNotTrustedError());
    }

    /** Activate on the screen; the certificate screen it starts answers Allow or Deny back to it. */
    void activateAndAnswer(InputCodeActivity a, boolean allow) throws Exception {
        // Passes null for the clicked view.
        a.onActivateClick(null);
        Intent i = started(shadowOf(a)::getNextStartedActivity, ValidateCertificateActivity.class);
        // The certificate error reaches the screen as a serializable extra named restObj.
        assertTrue(((RestClient.RestCertError) i.getSerializableExtra("restObj")).hasNotTrustedError());
        // The screen is built from the very intent the activity sent, so it shows that error.
        ValidateCertificateActivity screen = Robolectric.buildActivity(ValidateCertificateActivity.class, i).setup().get();
        assertEquals(screen.getString(R.string.untrusted_msg), ((TextView) screen.findViewById(R.id.certMsg)).getText().toString());
        screen.onDetails(null);
        // The details must show the subject that keytool was given in -dname.
        assertTrue(((TextView) screen.findViewById(R.id.certDetails)).getText().toString().contains("CN=test console"));
        if (allow)
            screen.onAllow(null);
        else
            screen.onDeny(null);
        // Delivers the screen's result code and data back to the activity, as the framework would
        // when the screen finishes.
        shadowOf(a).receiveResult(i, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void activatingAgainstTheConsoleAsksDenyRefusesAllowEnrolls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EnterpriseAgent agent = ctl.get();
        // When the activity binds EnterpriseAgent, it gets this agent's binder, so the activation
        // acts on the same agent the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EnterpriseAgent.class), agent.onBind(null));
        InputCodeActivity a = Robolectric.buildActivity(InputCodeActivity.class).setup().get();
        // until waits for the service connection to fill in mService before the fields are typed.
        until(() -> a.mService != null);
        ((EditText) a.findViewById(R.id.server_value)).setText(url.replace("/epc.js", ""));
        ((EditText) a.findViewById(R.id.token_value)).setText("tok-1");
        // After Deny, the activity shows the invalid-certificate message and the device stays
        // unenrolled.
        activateAndAnswer(a, false);
        TextView label = a.findViewById(R.id.invalid_data_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(a.getString(R.string._invalid_server_certificate), label.getText().toString());
        assertFalse(agent.isEnrolled());

        activateAndAnswer(a, true);
        // After Allow, a confirmation dialog appears, and its positive button completes activation
        // and opens StatusActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(shadowOf(a)::getNextStartedActivity, StatusActivity.class);
        assertTrue(agent.isEnrolled());
    }
}
