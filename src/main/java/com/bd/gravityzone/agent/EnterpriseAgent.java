/*
 * Keeps one running instance reachable statically and holds enrollment, device and compliance
 * state in default SharedPreferences. Enrollment posts the credentials and, once the server
 * accepts them, stores the enrolled flag and starts main-looper timers for syncs and compliance
 * checks. A sync posts policy requests, lets PolicyManager parse the reply, applies the active
 * profile to the device admin, Wi-Fi, scanner and web security, then re-checks compliance.
 * Compliance changes go to the console as state events via EventManager, and scan, web, location
 * and admin callbacks are forwarded to whichever activity has registered itself.
 */
package com.bd.gravityzone.agent;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.services.ServiceBinder;
import com.bd.gravityzone.R;
import com.bd.gravityzone.comm.RestClient;
import com.bd.gravityzone.comm.auth.AuthHeader;
import com.bd.gravityzone.comm.auth.EnrollAuthHeader;
import com.bd.gravityzone.comm.events.EventBuilder;
import com.bd.gravityzone.comm.events.EventManager;
import com.bd.gravityzone.policy.PolicyManager;
import com.bd.gravityzone.policymodel.Event;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.receivers.EnterpriseDevAdminReceiver;
import com.bd.gravityzone.ui.DeviceAdminInfoActivity;
import com.bd.gravityzone.ui.InputCodeActivity;
import com.bd.gravityzone.ui.IssuesActivity;
import com.bd.gravityzone.ui.ProfilesActivityNew;
import com.bd.gravityzone.ui.SecurityStatusActivity;
import com.bd.gravityzone.ui.SplashActivity;
import com.bd.gravityzone.ui.StatusActivity;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;
import com.lantavia.websecurity.WebSecurity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent service: enrollment, policy sync, compliance, scans, web results, location and device
 * details. Network work runs on one worker thread; the timers run on the main looper.
 */
public class EnterpriseAgent extends Service implements LocationListener {
    /**
     * Set in onCreate and not cleared by onDestroy, so getInstance returns null until the service
     * has first been created.
     */
    public static EnterpriseAgent self;
    /**
     * One shared Gson instance serializes every request body and every list or details object
     * saved in prefs.
     */
    public static Gson gson = new GsonBuilder().create();
    /**
     * The thread started by showPasswordScreenWithBackgroundCheck waits on this monitor for up to
     * PASSWORD_WAIT; a notify on it ends the wait early and queues a compliance check.
     */
    public static final Object applyPasswordRemiderLock = new Object();

    /**
     * Intervals in milliseconds: 30 minutes between syncs, 10 between compliance checks and 60
     * between device-detail reports.
     */
    private static final long SYNC_INTERVAL = 30 * 60000L, CHECK_INTERVAL = 10 * 60000L, DETAILS_INTERVAL = 60 * 60000L;
    /**
     * PASSWORD_WAIT caps the background password wait at 5 minutes; LOCATION_INTERVAL is the
     * minimum time between location updates, 15 minutes.
     */
    private static final long PASSWORD_WAIT = 5 * 60000L, LOCATION_INTERVAL = 15 * 60000L;
    /** Seconds an old malware issue or a missing encryption is tolerated. */
    private static final long GRACE_PERIOD = 24 * 3600L;

    /**
     * Instance monitors, each served by a watcher thread started in onCreate; notifying either one
     * queues a compliance check.
     */
    public final Object USBDebuggingEnabledReminderLock = new Object();
    public final Object malwareRemovalTimerLock = new Object();
    /**
     * Rebuilt by updateAppLists from the active profile's app-control list: entries marked allow
     * go to the white list, the rest to the black list. Whole sets are replaced rather than
     * edited, so a reader holding the old set sees it unchanged.
     */
    public Set<String> appBlackList = new HashSet<>();
    public Set<String> appWhiteList = new HashSet<>();
    /**
     * Compliance flags: loadState restores most of them from prefs entries of the same names, and
     * checkCompliance recomputes and saves them.
     */
    public boolean hasDeviceAdminDisabled, hasDeviceAdminDisabledAfterProcessing, hasOldBlockedApps, hasOldMalware,
            hasOldPassword, hasUsbDebuggingEnabled, isCompliant, isRooted, passwordDidExpire, passwordIsNotCompliant,
            storageEncrypted, storageEncryptionRequired, storageNotEncrypted;

    /**
     * The binder handed to bound clients; onBind gives it the service before returning it.
     */
    public static class LocalBinder extends ServiceBinder<EnterpriseAgent> {
    }

    private final LocalBinder binder = new LocalBinder();
    private SharedPreferences prefs;
    /**
     * One editor serves every write in the class; saveComplianceFlag only puts values, which are
     * saved by the next commit on this editor, made at the end of checkCompliance.
     */
    private SharedPreferences.Editor editor;
    private PolicyManager policyManager;
    private IssueManager issueManager;
    private EventManager eventManager;
    private EventBuilder eventBuilder;
    /**
     * Runs EventManager as a Runnable for the life of the service; onDestroy interrupts it.
     */
    private Thread eventThread;
    /**
     * A single thread, so syncs, credential checks, compliance checks, detail reports and agent
     * tasks run one at a time in submission order.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper: the timers, scan progress updates and their reposts run on the
     * main thread.
     */
    private Handler handler;
    private DevicePolicyManager mDPM;
    private ComponentName devAdmin;
    private AgentReceiver receiver;
    private BroadcastReceiver pushReceiver;
    /**
     * Activities register themselves through the setters and are null when absent; each callback
     * copies the field to a local before the null check, so an unset on another thread cannot slip
     * in between check and use.
     */
    private volatile InputCodeActivity inputCodeActivity;
    private volatile StatusActivity statusActivity;
    private volatile IssuesActivity issuesActivity;
    private volatile SecurityStatusActivity securityStatusActivity;
    private volatile ProfilesActivityNew profilesActivityNew;
    /**
     * timersStarted stops the timers from being posted twice; askedDeviceAdmin limits the
     * device-admin prompt to one per loadState; fineLocationRequested marks that the next location
     * fix is to be reported.
     */
    private volatile boolean scanInProgress, timersStarted, fineLocationRequested, askedDeviceAdmin;
    private volatile Location location;
    /**
     * Whether Wi-Fi was on before startWiFiOperations, so that endWiFiOperations can switch it
     * back off.
     */
    private boolean wifiWasEnabled = true;
    private TelephonyManager telephony;
    private WifiManager wifi;

    /**
     * sync and complianceCheck wrap the worker-side work so the same Runnable objects can be
     * queued on the executor from timers, watchers and receivers.
     */
    private final Runnable sync = new Runnable() {
        public void run() {
            synchronize();
        }
    };
    private final Runnable complianceCheck = new Runnable() {
        public void run() {
            checkCompliance();
        }
    };
    /**
     * Each timer queues its work and then re-posts itself on the main looper, so ticks come one
     * interval apart however long the queued work takes.
     */
    private final Runnable syncTimer = new Runnable() {
        public void run() {
            asyncSynchronize();
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };
    private final Runnable checkTimer = new Runnable() {
        public void run() {
            // The timer only queues the check; the check itself runs on the worker thread.
            executor.execute(complianceCheck);
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };
    private final Runnable detailsTimer = new Runnable() {
        public void run() {
            executor.execute(new Runnable() {
                public void run() {
                    sendDeviceDetails();
                }
            });
            handler.postDelayed(this, DETAILS_INTERVAL);
        }
    };

    public static EnterpriseAgent getInstance() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // The prefs and editor are set up before loadState, which reads the prefs and creates the
        // PolicyManager.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        devAdmin = new ComponentName(this, EnterpriseDevAdminReceiver.class);
        wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        handler = new Handler(getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        // loadState has to come before the managers and the enrollment branch below, which use the
        // PolicyManager it creates.
        loadState();
        issueManager = new IssueManager(this);
        eventManager = new EventManager(this);
        eventBuilder = new EventBuilder(this);
        eventThread = new Thread(eventManager);
        eventThread.start();

        receiver = new AgentReceiver(this);
        IntentFilter filter = new IntentFilter("ACTION_DEV_ADMIN_ENABLED");
        filter.addAction("ACTION_DEV_ADMIN_DISABLED");
        filter.addAction("ACTION_DEV_ADMIN_PASS_CHANGED");
        filter.addAction("ACTION_REG_SRV_TOKEN");
        // Exported so broadcasts from other apps, such as ACTION_REG_SRV_TOKEN with handed-in
        // credentials, reach the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        // Scan and URL results from the SDKs arrive as in-process local broadcasts to the same
        // AgentReceiver.
        IntentFilter local = new IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT");
        local.addAction("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT");
        local.addAction("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, local);
        // A local push-message broadcast triggers a sync; asyncSynchronize ignores it until the
        // device is enrolled.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asyncSynchronize();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("FireBaseMessage"));
        watch(USBDebuggingEnabledReminderLock);
        watch(malwareRemovalTimerLock);

        BdCloudComm.initialize(getApplicationContext(), "YOUR_CLOUD_APP_ID");
        // The scanner is pointed at the same cloud address resource that BdCloudComm reads.
        Scanner.setServerName(getString(R.string.cloud_server_address));
        Scanner.initialize(getApplicationContext());

        // Runs as a foreground service with notification id 1 and a persistent notification, so
        // the system is less likely to stop it.
        startForeground(1, new NotificationCompat.Builder(this, "com.bd.gravityzone").setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.app_title)).build());
        // Only an enrolled device resumes PolicyManager's tasks, syncs at once and starts the
        // timers here; otherwise the timers start after checkCredentialsNow succeeds.
        if (isEnrolled()) {
            policyManager.restartActiveTasks();
            asyncSynchronize();
            startTimers();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder.onBind(this);
        return binder;
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate, drops pending timer posts and stops the event
        // thread and executor; shutdown still lets already queued work run.
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        handler.removeCallbacksAndMessages(null);
        eventThread.interrupt();
        executor.shutdown();
        super.onDestroy();
    }

    /** The state kept in the prefs, as a start reads it; once simAppReinstall cleared them, that of a fresh install. */
    public void loadState() {
        // The defaults match a fresh install: compliant and with no known problem.
        hasDeviceAdminDisabled = prefs.getBoolean("hasDeviceAdminDisabled", false);
        hasDeviceAdminDisabledAfterProcessing = prefs.getBoolean("hasDeviceAdminDisabledAfterProcessing", false);
        isCompliant = prefs.getBoolean("isCompliant", true);
        passwordDidExpire = prefs.getBoolean("passwordDidExpire", false);
        passwordIsNotCompliant = prefs.getBoolean("passwordIsNotCompliant", false);
        isRooted = prefs.getBoolean("isRooted", false);
        hasUsbDebuggingEnabled = prefs.getBoolean("hasUsbDebuggingEnabled", false);
        hasOldPassword = prefs.getBoolean("hasOldPassword", false);
        storageNotEncrypted = prefs.getBoolean("storageNotEncrypted", false);
        hasOldMalware = prefs.getBoolean("hasOldMalware", false);
        hasOldBlockedApps = prefs.getBoolean("hasOldBlockedApps", false);
        // These three are not persisted: encryption state is re-read by checkCompliance, and the
        // device-admin prompt may be shown again after each load.
        storageEncrypted = false;
        storageEncryptionRequired = false;
        askedDeviceAdmin = false;
        // The PolicyManager is rebuilt here, so the app lists below come from its active profile.
        policyManager = new PolicyManager(this);
        updateAppLists(getActiveProfile());
    }

    /** Re-checks compliance each time the lock is notified (a resolved malware item, the issue list reopened, a sync). */
    private void watch(final Object lock) {
        // Notifications are not counted: one sent while this thread is queuing the previous check
        // goes unseen, and several close together lead to a single check.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        synchronized (lock) {
                            lock.wait();
                        }
                        // The check is handed to the executor so it runs on the worker thread with
                        // the other agent work, not on this watcher.
                        executor.execute(complianceCheck);
                    }
                } catch (Exception e) {
                    // interrupted or shut down: stop watching
                }
            }
        });
        // A daemon thread, so the watcher never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void startTimers() {
        // Reached from onCreate and, through a handler post, from checkCredentialsNow, both on the
        // main thread; the flag keeps a second call from doubling the timers.
        if (timersStarted)
            return;
        timersStarted = true;
        // The first timed sync comes after a full interval, while the compliance timer fires at
        // once.
        handler.postDelayed(syncTimer, SYNC_INTERVAL);
        handler.post(checkTimer);
    }

    // ---------------------------------------------------------------- state

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences.Editor getEditor() {
        // Callers' edits are saved by their own commit or by the next commit made here.
        return editor;
    }

    public PolicyManager getPolicyManager() {
        return policyManager;
    }

    public IssueManager getIssueManager() {
        return issueManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public EventBuilder getEventBuilder() {
        return eventBuilder;
    }

    public Profile getActiveProfile() {
        return policyManager.getActiveProfile();
    }

    public List<Profile> getProfiles() {
        return policyManager.getProfiles();
    }

    public DevicePolicyManager getmDPM() {
        return mDPM;
    }

    public ComponentName getDevAdminCompName() {
        return devAdmin;
    }

    /**
     * Queued on the same single worker, so an AgentTask does not run alongside the syncs and
     * checks queued there.
     */
    public void executeAgentTask(AgentTask task) {
        executor.execute(task);
    }

    public void setInputCodeActivity(InputCodeActivity a) {
        inputCodeActivity = a;
    }

    public void setStatusActivity(StatusActivity a) {
        statusActivity = a;
        // First step of the device admin activation: StatusActivity hears back with request code 2.
        if (a != null && isEnrolled() && !askedDeviceAdmin && !mDPM.isAdminActive(devAdmin)) {
            // Set before the launch, so a second StatusActivity registration after this load does
            // not prompt again.
            askedDeviceAdmin = true;
            a.startActivityForResult(new Intent(a, DeviceAdminInfoActivity.class), 2);
        }
    }

    public StatusActivity getStatusActivity() {
        return statusActivity;
    }

    public void setIssuesActivity(IssuesActivity a) {
        issuesActivity = a;
    }

    public IssuesActivity getIssuesActivity() {
        return issuesActivity;
    }

    public void setSecurityStatusActivity(SecurityStatusActivity a) {
        securityStatusActivity = a;
    }

    public SecurityStatusActivity getSecurityStatusActivity() {
        return securityStatusActivity;
    }

    public void setProfilesActivityNew(ProfilesActivityNew a) {
        profilesActivityNew = a;
    }

    // ---------------------------------------------------------------- identity

    public String getCompname() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getCustid() {
        // The customer id sent to the server is the enrollment token.
        return getToken();
    }

    public long getDate() {
        // Unix seconds, the unit used by the auth headers and event dates.
        return System.currentTimeMillis() / 1000;
    }

    /** Android id and Wi-Fi MAC; the second part is "null" while the Wi-Fi hardware has not reported it. */
    public String getHwid() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + getMacAddress();
    }

    private String getMacAddress() {
        try {
            // Any exception yields null rather than failing the header being built.
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public String getIp() {
        try {
            return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            return null;
        }
    }

    public String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    private AuthHeader authHeader() {
        // Built fresh for each request so its date is current; AuthHeader supplies the seal sent
        // beside it.
        return new AuthHeader(getCompname(), getCustid(), getDate(), getHwid(), getIp(), getOs());
    }

    // ---------------------------------------------------------------- enrollment

    public String getSrvAddr() {
        return prefs.getString("srvAddr", null);
    }

    public void setSrvAddr(String srvAddr) {
        // commit writes synchronously, so the address is stored before checkCredentials reads it
        // on the worker.
        editor.putString("srvAddr", srvAddr).commit();
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public void setToken(String token) {
        editor.putString("token", token).commit();
    }

    public void setSrvAddrAndToken(String url, String token) {
        setSrvAddr(url);
        setToken(token);
        // Saves, then verifies the typed-in credentials; the result comes back through
        // InputCodeActivity.onCheckCallback.
        checkCredentials(false);
    }

    /**
     * Stores credentials without contacting the server or changing the enrolled flag.
     */
    public void restoreSrvAddrAndToken(String srvAddr, String token) {
        setSrvAddr(srvAddr);
        setToken(token);
    }

    public boolean isEnrolled() {
        return prefs.getBoolean("enrolled", false);
    }

    /** True when another app handed the credentials in (ACTION_REG_SRV_TOKEN). */
    public boolean isRemoteControlled() {
        return prefs.getBoolean("remoteControlled", false);
    }

    /** The check for credentials handed in by another app. */
    public void asyncCheckCredentials() {
        checkCredentials(true);
    }

    private void checkCredentials(final boolean remote) {
        executor.execute(new Runnable() {
            public void run() {
                checkCredentialsNow(remote);
            }
        });
    }

    private void checkCredentialsNow(boolean remote) {
        // A random id is created on the first check and stored, so later checks present the same
        // value.
        String unique = prefs.getString("uniqueNumber", UUID.randomUUID().toString());
        editor.putString("uniqueNumber", unique).commit();
        // The last argument is true while the device is not yet enrolled.
        EnrollAuthHeader auth = new EnrollAuthHeader(getCompname(), getCustid(), getDate(), getHwid(), getIp(), getOs(), unique, !isEnrolled());
        Map<String, Object> req = new HashMap<>();
        req.put("auth", auth);
        req.put("seal", auth.getSeal());
        // post swallows request failures, so any failure surfaces in parsing: a null reply or
        // missing auth part throws inside the try and leaves ok false.
        RestClient rc = post(gson.toJson(req));
        boolean ok = false;
        try {
            ok = gson.fromJson(rc.getResponse(), GetPolicies.RootObject.class).auth.result;
        } catch (Exception e) {
            BDMobileUtils.outputDebugString(null, "No credentials reply", e);
        }
        if (ok) {
            // remoteControlled is stored with the enrollment, so isRemoteControlled tells later
            // code where the credentials came from.
            editor.putBoolean("enrolled", true).putBoolean("remoteControlled", remote).commit();
            // Timers are started on the main thread, which keeps startTimers and its flag on one
            // thread.
            handler.post(new Runnable() {
                public void run() {
                    startTimers();
                }
            });
            // A remote enrollment syncs right away, on this same worker thread.
            if (remote)
                synchronize();
        }
        // Only a typed-in check reports back to the input screen, failures included, with the
        // client's error.
        InputCodeActivity a = inputCodeActivity;
        if (!remote && a != null)
            a.onCheckCallback(ok, rc.getRestError());
    }

    private RestClient post(String json) {
        // The request goes to the stored server address as a raw JSON POST body.
        RestClient rc = new RestClient(getSrvAddr());
        rc.SetRawPostData(json);
        try {
            rc.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            BDMobileUtils.outputDebugString(null, "Server unreachable", e);
        }
        return rc;
    }

    // ---------------------------------------------------------------- sync

    public void asyncSynchronize() {
        // Unenrolled devices never sync; the work is queued behind anything already on the worker.
        if (isEnrolled())
            executor.execute(sync);
    }

    private void synchronize() {
        try {
            AuthHeader auth = authHeader();
            Map<String, Object> req = new HashMap<>();
            req.put("auth", auth);
            req.put("seal", auth.getSeal());
            req.put("getsrvpush", true);
            req.put("policies", policyManager.constructPolicyRequests());
            String res = post(gson.toJson(req)).getResponse();
            GetPolicies.RootObject root = gson.fromJson(res, GetPolicies.RootObject.class);
            // An explicit false auth result ends the sync at once, before any policy is parsed,
            // and also skips the status callbacks below.
            if (root != null && root.auth != null && !root.auth.result) {
                // the device was deleted on the console
                startActivity(new Intent(this, SplashActivity.class).putExtra("authfail", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // When parsePolicies reports false, the profile and compliance are not re-applied and
            // lastSync is not advanced.
            if (root != null && policyManager.parsePolicies(res)) {
                applyProfileSettings();
                checkCompliance();
                if (!isEnrolled())
                    return; // the policies unlinked the device
                // The product status event is queued once; the flag keeps later syncs from
                // repeating it until the prefs are cleared.
                if (!prefs.getBoolean("sentProductStatus", false)) {
                    eventManager.addEvent("product_status", 1, eventBuilder.composeProductStatusEventData());
                    editor.putBoolean("sentProductStatus", true).commit();
                }
                // Only a sync whose policies were applied moves lastSync, which the status screen
                // then shows.
                editor.putLong("lastSync", System.currentTimeMillis()).commit();
            }
        } catch (Exception e) {
            // Any failure, including a null reply, is logged, and the status screen still gets the
            // time of the last successful sync.
            BDMobileUtils.outputDebugString(null, "Sync failed", e);
        }
        StatusActivity sa = statusActivity;
        if (sa != null)
            sa.onSrvSyncStatus(false, getLastSync());
        notifyProfiles();
    }

    private void notifyProfiles() {
        StatusActivity sa = statusActivity;
        if (sa != null)
            sa.onProfilesUpdate(getProfiles(), getActiveProfile());
        ProfilesActivityNew pa = profilesActivityNew;
        if (pa != null)
            pa.onProfilesUpdate();
    }

    public long getLastSync() {
        return prefs.getLong("lastSync", 0);
    }

    /** A change made on the device (not by the profile conditions) is reported to the console. */
    public void changeProfile(String name, final boolean automatic) {
        // An unknown profile name is ignored.
        final Profile p = policyManager.getProfile(name);
        if (p == null)
            return;
        // The profile becomes active on the caller's thread; applying it and checking compliance
        // follow on the worker.
        policyManager.setActiveProfile(p);
        executor.execute(new Runnable() {
            public void run() {
                applyProfileSettings();
                checkCompliance();
                if (!automatic) {
                    Event.ProfileChangeData d = new Event.ProfileChangeData();
                    d.id = p.id;
                    d.name = p.name;
                    d.date = String.valueOf(getDate());
                    sendAndroidEvent(Event.Constants.EVST_MANUAL_PROFILE, d, false);
                }
                notifyProfiles();
            }
        });
    }

    private String composeAndroidEvent(int subtype, Event.EventData data) {
        Event e = new Event();
        e.type = Event.Constants.EVT_MOBILE_ANDROID;
        e.subtype = subtype;
        e.name = "none";
        e.data = data;
        return eventBuilder.composeEventData(e);
    }

    /** Queued, or sent at once (queued only when that fails). */
    public void sendAndroidEvent(int subtype, Event.EventData data, boolean queue) {
        String type = String.valueOf(Event.Constants.EVT_MOBILE_ANDROID), raw = composeAndroidEvent(subtype, data);
        if (queue)
            eventManager.addEvent(type, 1, raw);
        else
            eventManager.sendEvent(type, 1, raw);
    }

    // ---------------------------------------------------------------- profile settings

    private void updateAppLists(Profile p) {
        // A null profile, app control or list leaves both sets empty.
        Set<String> black = new HashSet<>(), white = new HashSet<>();
        if (p != null && p.appControl != null && p.appControl.appList != null) {
            for (GetPolicies.AppListItem item : p.appControl.appList) {
                (item.allow ? white : black).add(item.appId);
            }
        }
        appBlackList = black;
        appWhiteList = white;
    }

    public void applyProfileSettings() {
        Profile p = getActiveProfile();
        if (p == null)
            return;
        updateAppLists(p);
        storageEncryptionRequired = p.storageEncryption;
        // Password and encryption rules need an active device admin, since the DevicePolicyManager
        // setters throw SecurityException without one; without it they are skipped.
        if (mDPM.isAdminActive(devAdmin)) {
            GetPolicies.ParsedPassword pw = p.password;
            if (pw != null) {
                // Quality follows the profile: alphanumeric with minComplexChars 2 gives COMPLEX,
                // alphanumeric with 0 gives ALPHANUMERIC, otherwise minLength 4 gives NUMERIC when
                // allowSimple and NUMERIC_COMPLEX when not, and minLength 0 gives UNSPECIFIED.
                int q = pw.requireAlphanumeric ? (pw.minComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                        : pw.minLength > 0 ? (pw.allowSimple ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX)
                        : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                mDPM.setPasswordQuality(devAdmin, q);
                mDPM.setPasswordMinimumLength(devAdmin, pw.minLength);
                // A minimum symbol count only has meaning for COMPLEX quality, so it is set only
                // then.
                if (q == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
                    mDPM.setPasswordMinimumSymbols(devAdmin, pw.minComplexChars);
                mDPM.setPasswordHistoryLength(devAdmin, pw.pinHistory);
                // Profile ages are in days and lock times in minutes; the L suffix keeps the
                // product long, so a maxPinAge of 90 gives 7,776,000,000 ms without int overflow,
                // and 0 turns off expiration, the lock limit and the wipe limit.
                mDPM.setPasswordExpirationTimeout(devAdmin, pw.maxPinAge * 86400000L);
                mDPM.setMaximumTimeToLock(devAdmin, pw.autoLock * 60000L);
                mDPM.setMaximumFailedPasswordsForWipe(devAdmin, pw.maxFailedAttempts);
            }
            mDPM.setStorageEncryption(devAdmin, p.storageEncryption);
        }
        // While access is denied, profile Wi-Fi networks are neither removed nor added, so the
        // saved list stays as it was.
        if (!prefs.getBoolean("denyAccess", false)) {
            // Networks from the previous profile, recorded under "wifis", are removed before the
            // new ones are added and recorded.
            removeWiFis();
            List<String> names = new ArrayList<>();
            if (p.wifi != null) {
                for (GetPolicies.Wifi w : p.wifi) {
                    addWifi(w);
                    names.add(w.name);
                }
            }
            editor.putString("wifis", gson.toJson(names)).commit();
        }
        // Scanner triggers and web security are applied whether or not the device admin is active.
        Scanner.getInstance().SetOnInstallScanStatus(p.onInstallScan);
        Scanner.getInstance().SetOnMountScanStatus(p.onMountScan);
        applyWebSecurity(p);
    }

    private void applyWebSecurity(Profile p) {
        try {
            // Web security is on when either the web security or the web access part enables it;
            // && binds tighter than ||, so each part is null-checked on its own.
            WebSecurity.getInstance().SetWebSecurityStatus(p != null && (p.webSecurity != null && p.webSecurity.enabled
                    || p.webAccess != null && p.webAccess.enable));
        } catch (NotInitializedException e) {
            // no SDK licence yet: onNewLicense initializes it
        }
    }

    @SuppressWarnings("deprecation")
    private void addWifi(GetPolicies.Wifi w) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects plain-text SSIDs, WEP keys and pre-shared keys wrapped in
        // double quotes.
        conf.SSID = "\"" + w.name + "\"";
        String pass = BDMobileUtils.decryptWifiPassword(w.passwordAndroid);
        // A null or empty decrypted password makes an open network, a security value containing
        // WEP in any case makes a WEP network, and anything else is treated as WPA with a
        // pre-shared key.
        if (pass == null || pass.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (w.security != null && w.security.toUpperCase().contains("WEP")) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepKeys[0] = "\"" + pass + "\"";
        } else {
            conf.preSharedKey = "\"" + pass + "\"";
        }
        // addNetwork returns -1 on failure; enableNetwork with false leaves other networks
        // enabled.
        int id = wifi.addNetwork(conf);
        if (id != -1)
            wifi.enableNetwork(id, false);
    }

    public void setDenyAccess(boolean deny) {
        editor.putBoolean("denyAccess", deny).commit();
    }

    /** Wi-Fi has to be on while networks are added or removed; endWiFiOperations puts it back. */
    @SuppressWarnings("deprecation")
    public void startWiFiOperations() {
        wifiWasEnabled = wifi.isWifiEnabled();
        if (!wifiWasEnabled)
            wifi.setWifiEnabled(true);
    }

    public void removeWiFis() {
        // A missing or empty entry parses to null in Gson, so nothing is removed.
        List<String> names = gson.fromJson(prefs.getString("wifis", ""), new TypeToken<ArrayList<String>>() {}.getType());
        if (names != null)
            NonComplianceAgent.doRemoveWifis(wifi, names);
    }

    @SuppressWarnings("deprecation")
    public void endWiFiOperations() {
        wifi.saveConfiguration();
        if (!wifiWasEnabled)
            wifi.setWifiEnabled(false);
    }

    // ---------------------------------------------------------------- compliance

    private static boolean suExists() {
        // Looks for an su binary in common system directories; the first hit returns true.
        for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/" }) {
            if (new File(dir + "su").exists())
                return true;
        }
        return false;
    }

    /** Reads the device state into the compliance flags, tells the console what changed and lets PolicyManager act. */
    private synchronized void checkCompliance() {
        Profile p = getActiveProfile();
        if (p == null)
            return;
        // Previous values are kept so that only changes produce console events.
        boolean wasRooted = isRooted, hadUsbDebuggingEnabled = hasUsbDebuggingEnabled, hadOldPassword = hasOldPassword,
                wasStorageNotEncrypted = storageNotEncrypted, hadOldMalware = hasOldMalware, hadOldBlockedApps = hasOldBlockedApps;
        boolean admin = mDPM.isAdminActive(devAdmin);
        long now = BDMobileUtils.getUnixTime();
        // Each flag combines the profile's rule with the device state: root counts only when the
        // profile forbids it, USB debugging only when its protection is on.
        isRooted = !p.allowRootedOrJailbroken && suExists();
        hasUsbDebuggingEnabled = p.USBDebuggingProtection && Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        hasDeviceAdminDisabled = !admin;
        // An outdated password counts only with device admin active and a password rule set
        // (minimum length or alphanumeric) that the current password does not meet.
        hasOldPassword = admin && p.password != null && (p.password.minLength > 0 || p.password.requireAlphanumeric) && !mDPM.isActivePasswordSufficient();
        // Once the password meets the rules, a not-compliant mark set by
        // applyLogicForPasswordChanged is cleared.
        if (!hasOldPassword)
            passwordIsNotCompliant = false;
        storageEncryptionRequired = p.storageEncryption;
        int es = mDPM.getStorageEncryptionStatus();
        // The three ACTIVE states count as encrypted; INACTIVE, ACTIVATING and UNSUPPORTED do not.
        storageEncrypted = es == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || es == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
                || es == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY;
        // The first check that finds required encryption missing stamps the start of its grace
        // period; later checks keep that stamp.
        if (storageEncryptionRequired && !storageEncrypted && !prefs.contains("encryptionSince"))
            editor.putLong("encryptionSince", now).commit();
        // With encryptionSince at T, missing encryption becomes an issue from T + 86,400, one day
        // later.
        storageNotEncrypted = storageEncryptionRequired && !storageEncrypted && isEncryptionAnIssue();
        // Both are reset and rebuilt from a copy of the issue list on every check.
        hasOldMalware = false;
        hasOldBlockedApps = false;
        for (Issue i : new ArrayList<>(issueManager.getIssues())) {
            hasOldMalware |= i.type == Issue.ISSUE_TYPE_MALWARE && now - i.timestamp >= GRACE_PERIOD;
            // Forbidden apps use the profile's grace period in hours: with gracePeriod 2 an issue
            // older than 7,200 seconds counts, while malware uses the fixed one day.
            hasOldBlockedApps |= i.type == Issue.ISSUE_TYPE_FORBIDDEN_APP && p.appControl != null && now - i.timestamp >= p.appControl.gracePeriod * 3600L;
        }
        // Each flag is put into the editor, and a state event with unlink 0 goes out only for
        // those that changed.
        saveComplianceFlag("isRooted", Event.Constants.EVST_ROOTED_DEVICE, wasRooted, isRooted);
        saveComplianceFlag("hasUsbDebuggingEnabled", Event.Constants.EVST_USB_DEBUGGING, hadUsbDebuggingEnabled, hasUsbDebuggingEnabled);
        saveComplianceFlag("hasOldPassword", Event.Constants.EVST_OLD_PASSWORD, hadOldPassword, hasOldPassword);
        saveComplianceFlag("storageNotEncrypted", Event.Constants.EVST_NOT_ENCRYPTED, wasStorageNotEncrypted, storageNotEncrypted);
        saveComplianceFlag("hasOldMalware", Event.Constants.EVST_OLD_MALWARE, hadOldMalware, hasOldMalware);
        saveComplianceFlag("hasOldBlockedApps", Event.Constants.EVST_APP_COMPLIANCE, hadOldBlockedApps, hasOldBlockedApps);
        // This commit also saves the six flags put above; device admin and password state are
        // stored without producing an event here.
        editor.putBoolean("hasDeviceAdminDisabled", hasDeviceAdminDisabled).putBoolean("passwordIsNotCompliant", passwordIsNotCompliant).commit();
        // A newly rooted device opens the splash screen marked rooted; later checks see wasRooted
        // true and do not open it again.
        if (isRooted && !wasRooted)
            startActivity(new Intent(this, SplashActivity.class).putExtra("rooted", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Read back from prefs rather than computed here, so whatever last stored it decides this
        // flag.
        hasDeviceAdminDisabledAfterProcessing = prefs.getBoolean("hasDeviceAdminDisabledAfterProcessing", false);
        policyManager.checkCompliance(0);
    }

    /** Keeps the flag under its name; the console hears of each change. */
    private void saveComplianceFlag(String name, int subtype, boolean was, boolean is) {
        editor.putBoolean(name, is);
        // Events carry state 1 when a problem appears and 0 when it clears.
        if (is != was)
            sendStateEvent(subtype, is ? 1 : 0, 0);
    }

    private void sendStateEvent(int subtype, int state, int unlink) {
        // Nothing is sent while the device is not enrolled.
        if (!isEnrolled())
            return;
        Event.StateData d = new Event.StateData();
        d.state = state;
        d.unlink = unlink;
        d.date = String.valueOf(getDate());
        // Sent with sendEvent rather than queued, with the unlink value passed through.
        eventManager.sendEvent(String.valueOf(Event.Constants.EVT_MOBILE_ANDROID), 1, composeAndroidEvent(subtype, d), unlink);
    }

    /** The console is told which rules are broken before the device is wiped or unlinked. */
    public void resendNonComplianceEventWithUnlink() {
        // Each flag currently set is sent again as state 1 with unlink 1; flags that are clear
        // send nothing.
        if (isRooted)
            sendStateEvent(Event.Constants.EVST_ROOTED_DEVICE, 1, 1);
        if (hasUsbDebuggingEnabled)
            sendStateEvent(Event.Constants.EVST_USB_DEBUGGING, 1, 1);
        if (hasOldPassword)
            sendStateEvent(Event.Constants.EVST_OLD_PASSWORD, 1, 1);
        if (storageNotEncrypted)
            sendStateEvent(Event.Constants.EVST_NOT_ENCRYPTED, 1, 1);
        if (hasOldMalware)
            sendStateEvent(Event.Constants.EVST_OLD_MALWARE, 1, 1);
        if (hasOldBlockedApps)
            sendStateEvent(Event.Constants.EVST_APP_COMPLIANCE, 1, 1);
    }

    /** Encryption required but still missing once its grace period has passed. */
    public boolean isEncryptionAnIssue() {
        long since = prefs.getLong("encryptionSince", 0);
        // A missing stamp (0) never counts, so encryption is not an issue until checkCompliance
        // has stamped it.
        return since != 0 && BDMobileUtils.getUnixTime() - since >= GRACE_PERIOD;
    }

    /** Encryption is no longer missing: its grace period starts afresh next time. */
    public void checkWasEncryptionIssue() {
        if (prefs.contains("encryptionSince"))
            editor.remove("encryptionSince").commit();
    }

    public void onDevAdminStatus(final int state) {
        // The flag is saved on the calling thread; the event, profile re-application and
        // compliance check follow on the worker.
        hasDeviceAdminDisabled = state == Event.Constants.DEV_ADMIN_STATE_OFF;
        editor.putBoolean("hasDeviceAdminDisabled", hasDeviceAdminDisabled).commit();
        executor.execute(new Runnable() {
            public void run() {
                sendStateEvent(Event.Constants.EVST_DEVICE_ADMIN, state, 0);
                // Turning admin on re-applies the profile, since its password and encryption rules
                // are skipped without admin.
                if (state == Event.Constants.DEV_ADMIN_STATE_ON)
                    applyProfileSettings();
                checkCompliance();
            }
        });
    }

    public void applyLogicForPasswordChanged() {
        passwordDidExpire = false;
        // After a change, the password is marked non-compliant only if admin is active and it
        // still falls short; checkCompliance clears the mark once hasOldPassword is false.
        passwordIsNotCompliant = mDPM.isAdminActive(devAdmin) && !mDPM.isActivePasswordSufficient();
        editor.putBoolean("passwordDidExpire", false).putBoolean("passwordIsNotCompliant", passwordIsNotCompliant).commit();
    }

    public void applyLogicForPasswordDidExpire() {
        passwordDidExpire = true;
        editor.putBoolean("passwordDidExpire", true).commit();
    }

    /** Opens the set-password screen; with check, compliance is checked again once the password changed (or after a while). */
    public void showPasswordScreenWithBackgroundCheck(boolean check) {
        startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (!check)
            return;
        // The waiter blocks up to PASSWORD_WAIT on applyPasswordRemiderLock; a notify ends it
        // sooner, and either way a compliance check is queued, while an interrupt skips it.
        new Thread(new Runnable() {
            public void run() {
                synchronized (applyPasswordRemiderLock) {
                    try {
                        applyPasswordRemiderLock.wait(PASSWORD_WAIT);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                executor.execute(complianceCheck);
            }
        }).start();
    }

    /** The system prompt that activates the device admin. */
    public void initDeviceAdminStep2() {
        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdmin);
        i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.dev_admin_please_accept_the_following));
        // NEW_TASK is needed because a service, not an activity, starts the system prompt.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public String getLockPassword() {
        return prefs.getString("lockPassword", null);
    }

    // ---------------------------------------------------------------- licence

    public boolean isValidLicense() {
        return policyManager.checkAMLicense();
    }

    /** An expired product licence is shown as an issue until a valid one comes. */
    public void onLicenseStatus(boolean valid) {
        // Scans a copy of the issues for an expired-licence entry, so the issue is added or
        // removed only when the state actually changes.
        boolean listed = false;
        for (Issue i : new ArrayList<>(issueManager.getIssues()))
            listed |= i.type == Issue.ISSUE_TYPE_LICENSE_EXPIRED;
        if (valid && listed) {
            issueManager.removeIssue(Issue.ISSUE_TYPE_LICENSE_EXPIRED);
            issueManager.refreshIssues();
        } else if (!valid && !listed) {
            Issue issue = new Issue();
            issue.type = Issue.ISSUE_TYPE_LICENSE_EXPIRED;
            issue.title = getString(R.string.expired);
            issue.timestamp = BDMobileUtils.getUnixTime();
            issueManager.addUniqueIssue(issue);
            issueManager.refreshIssues();
        }
    }

    public void onNewLicense(String license) {
        editor.putString("sdkLicense", license).commit();
        // The activation status is only logged; WebSecurity and Scanner are initialized whatever
        // it is, and the active profile's web security setting is then applied.
        int status = LicenseActivator.getInstance().activate(this, license);
        BDMobileUtils.outputDebugString(null, "SDK licence activation: " + status);
        WebSecurity.initialize(getApplicationContext());
        Scanner.initialize(getApplicationContext());
        applyWebSecurity(getActiveProfile());
    }

    public String getSdkLicense() {
        return prefs.getString("sdkLicense", null);
    }

    // ---------------------------------------------------------------- scan

    public void asyncScan(String polid) {
        // Only one full scan at a time; a request while one runs is dropped.
        if (scanInProgress)
            return;
        ScanResponse scanResponse = new ScanResponse(this);
        scanResponse.polid = polid;
        // The flag is set before ScanAll, so a results callback that clears it is not overwritten
        // afterwards.
        scanInProgress = true;
        StatusActivity sa = statusActivity;
        if (sa != null)
            sa.onScanningStatus(true, null, null);
        Scanner.getInstance().ScanAll(scanResponse);
    }

    public void cancelScan() {
        // The flag is cleared here, so full-scan results that still arrive are recorded as issues
        // but no longer end a scan or stamp lastScan.
        Scanner.getInstance().StopScan(null);
        scanInProgress = false;
        StatusActivity sa = statusActivity;
        if (sa != null)
            sa.onScanningStatus(false, null, null);
    }

    public boolean isScanInProgress() {
        return scanInProgress;
    }

    public boolean getScanningInProgress() {
        return scanInProgress;
    }

    public boolean isTaskScan() {
        return policyManager.getScanTaskActive();
    }

    public long getLastScan() {
        return prefs.getLong("lastScan", 0);
    }

    public void onScanProgress(final int actionType, final String path, final int progress) {
        final SecurityStatusActivity a = securityStatusActivity;
        // Progress can come from any thread; the activity is updated on the main looper.
        if (a != null)
            handler.post(new Runnable() {
                public void run() {
                    a.setProgress(actionType, path, progress);
                }
            });
    }

    /** Results of an on-install / on-mount scan (polid null). */
    public void onScanResults(ArrayList<ResultInfo> list, String polid) {
        onScanResults(list, polid, false);
    }

    /** With fullScan, the results of the full scan through its own ScanResponse: they end it. */
    void onScanResults(ArrayList<ResultInfo> list, String polid, boolean fullScan) {
        // Every result goes to addIssues; only non-zero results count as infected below.
        issueManager.addIssues(list);
        ArrayList<ResultInfo> infected = new ArrayList<>();
        for (ResultInfo r : list) {
            if (r.result != 0)
                infected.add(r);
        }
        if (fullScan && scanInProgress) {
            issueManager.removeResolvedMalware(infected);
            editor.putLong("lastScan", System.currentTimeMillis()).commit();
            // A scan started as a policy task is marked done.
            if (policyManager.getScanTaskActive())
                policyManager.setScanTaskActive(false);
            scanInProgress = false;
        }
        // Every batch of results, full or not, is queued as a scan event with its policy id.
        eventManager.addEvent(EventManager.EVENT_SCAN_RESULT, 1, eventBuilder.composeScanEventData(list, polid));
        StatusActivity sa = statusActivity;
        if (sa != null)
            sa.onScanningStatus(scanInProgress, list, issueManager.getIssues());
    }

    // ---------------------------------------------------------------- web security

    public void onWebSecResults(com.lantavia.websecurity.ResultInfo r) {
        // Results missing a URL or verdict list are ignored.
        if (r == null || r.resultUrl == null || r.sUrl == null)
            return;
        Profile p = getActiveProfile();
        GetPolicies.WebSecurity ws = p != null && p.webSecurity != null ? p.webSecurity : new GetPolicies.WebSecurity();
        boolean dangerous = false;
        for (int v : r.resultUrl) {
            // A URL is dangerous when web security is enabled and any verdict matches a rule that
            // is on: 3 with warnUntrusted, 4 with blockMalware, 5 with blockPhishing, 6 with
            // blockFraud.
            dangerous |= ws.enabled && (v == 3 && ws.warnUntrusted || v == 4 && ws.blockMalware || v == 5 && ws.blockPhishing || v == 6 && ws.blockFraud);
        }
        if (dangerous) {
            eventManager.addEvent(EventManager.EVENT_WEB_SEC_RESULT, 1, eventBuilder.composeWebSecEventData(r));
        } else if (!policyManager.isWebAddressAllowed(r.sUrl)) {
            Event.WebAccessData d = new Event.WebAccessData();
            d.type = PolicyManager.WEB_ACCESS_SCHEDULER.equals(policyManager.getBlockedReason(r.sUrl)) ? 1 : 2;
            d.url = r.sUrl;
            d.date = String.valueOf(getDate());
            sendAndroidEvent(Event.Constants.EVST_WEB_ACCESS, d, true);
        } else {
            // Allowed URLs end here; the other two cases open StatusActivity with command 8 and
            // the URL.
            return;
        }
        startActivity(new Intent(this, StatusActivity.class).putExtra("constants.extras.cmd", 8)
                .putExtra("constants.extras.data", r.sUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---------------------------------------------------------------- location

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void startNormalLocationServices(LocationManager lm) {
        for (String provider : lm.getProviders(true)) {
            // Each enabled provider is asked for updates with a 15-minute minimum interval and a
            // 50-metre minimum distance, delivered on the main looper; the first last-known fix
            // found seeds the field.
            lm.requestLocationUpdates(provider, LOCATION_INTERVAL, 50, this, getMainLooper());
            if (location == null)
                location = lm.getLastKnownLocation(provider);
        }
    }

    /** The locate event goes out again with the next fresh fix. */
    @SuppressWarnings("deprecation")
    public void requestFineLocationEvent() {
        // Set before the requests so the first fix to arrive, from any provider, is the one
        // reported.
        fineLocationRequested = true;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : lm.getProviders(true))
            lm.requestSingleUpdate(provider, this, getMainLooper());
    }

    @Override
    public void onLocationChanged(final Location loc) {
        // Every fix updates the stored location; only the first one after requestFineLocationEvent
        // is sent.
        location = loc;
        if (!fineLocationRequested)
            return;
        // Cleared at once so fixes from the other providers asked together do not send more
        // events.
        fineLocationRequested = false;
        final Event.LocationData d = new Event.LocationData();
        d.date = String.valueOf(getDate());
        d.altitude = loc.getAltitude();
        d.longitude = loc.getLongitude();
        d.latitude = loc.getLatitude();
        d.radius = loc.getAccuracy();
        // Sending goes to the worker because it may use the network, which Android forbids on the
        // main thread.
        executor.execute(new Runnable() {
            public void run() {
                sendAndroidEvent(Event.Constants.EVST_LOCATE, d, false);
            }
        });
    }

    // ---------------------------------------------------------------- device details

    public void startDeviceDetailsTimer(TelephonyManager tm, WifiManager wm) {
        telephony = tm;
        wifi = wm;
        // Removing the pending run first keeps repeated calls from starting a second chain; the
        // new chain runs at once.
        handler.removeCallbacks(detailsTimer);
        handler.post(detailsTimer);
    }

    @SuppressWarnings({ "deprecation", "MissingPermission" })
    private void sendDeviceDetails() {
        if (!isEnrolled())
            return;
        final TelephonyManager tm = telephony;
        Event.DeviceDetailsData d = new Event.DeviceDetailsData();
        d.manufacturer = Build.MANUFACTURER;
        d.modelNumber = Build.MODEL;
        // each value is left out when the system refuses it
        try {
            d.imei = tm.getImei();
        } catch (Exception e) {
        }
        try {
            d.serialNumber = Build.getSerial();
        } catch (Exception e) {
        }
        // Storage sizes are for the data partition, in bytes.
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        d.totalStorage = fs.getTotalBytes();
        d.freeStorage = fs.getAvailableBytes();
        try {
            d.cellularTechnology = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA"
                    : tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? "GSM" : null;
        } catch (Exception e) {
        }
        try {
            d.carrier = tm.getNetworkOperatorName();
        } catch (Exception e) {
        }
        try {
            d.phoneNumber = tm.getLine1Number();
        } catch (Exception e) {
        }
        try {
            d.imsi = tm.getSubscriberId();
        } catch (Exception e) {
        }
        d.wifiMacAddress = getMacAddress();
        d.encryptionStatus = mDPM.getStorageEncryptionStatus();
        // The last sent details come from prefs; on the first run the entry is empty and parses to
        // null, so every detail counts as changed.
        Event.DeviceDetailsData last = gson.fromJson(prefs.getString("deviceDetails", ""), Event.DeviceDetailsData.class);
        // When nothing changed, nothing is sent or saved.
        if (d.equals(last))
            return;
        // Only the differences from the last report are queued, and the full set is then saved as
        // the new baseline.
        sendAndroidEvent(Event.Constants.EVST_DEVICE_DETAILS, d.diffFrom(last), true);
        editor.putString("deviceDetails", gson.toJson(d)).commit();
    }
}
