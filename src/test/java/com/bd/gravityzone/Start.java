/*
 * main stores the console address and token as system properties, runs the class through
 * JUnitCore, and exits with the outcome. The test keeps its own stack of activity controllers and
 * a map of hosted services keyed by class name. step pumps the main looper, delivers queued
 * service starts and launches started activities. waitFor repeats step until the wanted screen is
 * on top or time runs out. After enrollment fills in the two fields and presses activate, the
 * stack and any showing dialog are printed.
 */
package com.bd.gravityzone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.gravityzone.ui.InputCodeActivity;
import com.bd.gravityzone.ui.SplashActivity;
import com.bd.gravityzone.ui.StatusActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric, doing the host's part: MainApp from the manifest, the agent service
 * created and bound for every bindService caller, started services given their start commands, activities
 * launched as they are started. Enrolls through InputCodeActivity and prints the screen the app lands on.
 * Usage: Start <console address> <token>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.StartedServices.class)
public class Start {

    /** Records startService / startForegroundService intents, which Robolectric only lists together with binds. */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        /**
         * Shared between the shadow, which runs on whatever thread calls startService, and step,
         * which drains it. Every access locks the list.
         */
        static final List<Intent> started = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            synchronized (started) {
                started.add(service);
            }
            // The superclass still handles the start as Robolectric normally does. The list only
            // adds a record for step to act on.
            return super.startService(service);
        }
    }

    public static void main(String[] args) {
        // Fewer than two arguments ends the run with exit code 2.
        if (args.length < 2) {
            System.err.println("usage: Start <console address, e.g. http://127.0.0.1:8787> <token>");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric then creates a bound service from the manifest and hands its binder to every caller.
        System.setProperty("robolectric.bindRealServices", "true");
        // JUnit creates the test instance itself, so the arguments reach start() through system
        // properties.
        System.setProperty("start.console", args[0]);
        System.setProperty("start.token", args[1]);
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Each failure's trace is printed first. The exit code is 0 on success and 1 on any
        // failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    /**
     * Keyed by class name, so a second start of the same service reaches the existing instance
     * instead of building another.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts across all services, so the first start gets id 1.
     */
    private int startId;
    /**
     * The last entry is the top screen. SplashActivity is added first.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MainApp's bindService is answered: the agent is created and MainApp holds it; its start commands go to it.
        shadowOf(Looper.getMainLooper()).idle();
        // Registers MainApp's bound agent, so that start commands aimed at its class go to that
        // instance.
        services.put(((MainApp) app).mService.getClass().getName(), ((MainApp) app).mService);
        // Hosts any service starts made while the app was being created, before the first screen
        // appears.
        step();
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
        step();
        // Runs main-looper work scheduled up to three simulated seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The limit is 10000 ms of wall-clock time, with about 200 ms spent in each step.
        waitFor(InputCodeActivity.class, 10000);
        Activity input = top();
        // If the input screen never came to the top, enrollment is skipped and the current screens
        // are printed.
        if (input instanceof InputCodeActivity) {
            ((EditText) input.findViewById(R.id.server_value)).setText(System.getProperty("start.console"));
            ((EditText) input.findViewById(R.id.token_value)).setText(System.getProperty("start.token"));
            ((InputCodeActivity) input).onActivateClick(input.findViewById(R.id.activate_button));
            waitFor(StatusActivity.class, 20000);
        }
        // Ten more steps, at least two seconds in all, let work started by enrollment settle.
        for (int i = 0; i < 10; i++) {
            step();
        }
        // The bottom screen is labelled Screen, and each one above it is labelled On top of it.
        String title = "Screen: ";
        for (ActivityController<? extends Activity> c : stack) {
            System.out.println(title + c.get().getClass().getName());
            print(c.get().getWindow().getDecorView());
            title = "On top of it: ";
        }
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialog:");
            print(d.getWindow().getDecorView());
        }
    }

    private void waitFor(Class<?> screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The top screen is checked before each step, so the call returns at once if the screen is
        // already there.
        while (!screen.isInstance(top()) && System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper's due work, then hosts what the app started, then gives other threads time. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> starts;
        synchronized (StartedServices.started) {
            // Copies and clears under the lock, then runs the starts outside it. A start issued
            // during onStartCommand is recorded for the next step.
            starts = new ArrayList<>(StartedServices.started);
            StartedServices.started.clear();
        }
        for (Intent i : starts) {
            String name = i.getComponent().getClassName();
            Service s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
                services.put(name, s);
            }
            // Flags are 0, and each start gets the next id from the shared counter.
            s.onStartCommand(i, 0, ++startId);
        }
        // Drains every activity started since the last step, in order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An intent with no component cannot be mapped to a class, so it is reported and
            // skipped.
            if (i.getComponent() == null) {
                System.out.println("(not hosted: " + i + ")");
                continue;
            }
            // Follows Android's order: pause the old top, set up the new one, then stop the old.
            // The old one is destroyed and removed only if it finished itself, as a splash screen
            // that calls finish would.
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            previous.pause();
            stack.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        // Gives background threads time to post work before the next idle.
        Thread.sleep(200);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private static void print(View v) {
        // An invisible or gone view hides its whole subtree, children included.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so typed values appear in the output too. Views with empty text
        // are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
