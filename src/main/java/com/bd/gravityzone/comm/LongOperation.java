/*
 * Runs off the main thread to report the installed apps to the console, but only once the agent is
 * enrolled. On the first run, with no list saved in the agent's preferences, it sends the whole
 * list as one event. On later runs it compares the current list with the saved JSON copy and sends
 * one event for each added, updated or removed app. The current list is then saved as the next
 * baseline, and the agent's app issues are refreshed.
 */
package com.bd.gravityzone.comm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.policymodel.Event;
import com.bd.gravityzone.shared.DeviceInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * App inventory: reports the installed apps to the console (the whole list the first time, then
 * what was added, removed or updated since the list last sent) and refreshes the app-control issues.
 */
public class LongOperation extends AsyncTask<String, Void, String> {

    private static final String LAST_APPS = "lastSentAppList";

    private final Context context;

    public LongOperation(Context context, PackageManager pm) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        EnterpriseAgent agent = EnterpriseAgent.getInstance();
        if (agent == null || !agent.isEnrolled()) {
            return null;
        }
        ArrayList<Event.AppInfo> apps = DeviceInfo.getInstalledApplications(context);
        // A null result is treated as no apps, so on a later run every previously saved app is
        // reported as removed.
        if (apps == null) {
            apps = new ArrayList<>();
        }
        // A missing value means no list has ever been saved, which selects the single full-list
        // event instead of per-app differences.
        String last = agent.getPrefs().getString(LAST_APPS, null);
        if (last == null) {
            Event.ApplicationListData d = new Event.ApplicationListData();
            d.list = apps;
            agent.sendAndroidEvent(Event.Constants.EVST_APP_EVENT, d, false);
        } else {
            List<Event.AppInfo> old = EnterpriseAgent.gson.fromJson(last, new TypeToken<List<Event.AppInfo>>() {}.getType());
            for (Event.AppInfo app : apps) {
                // Matching relies on AppInfo's equals. A match whose new appVersion is non-null
                // and differs counts as an update. A null new version is never reported as one.
                int i = old.indexOf(app);
                if (i < 0) {
                    Event.ApplicationAddedData d = new Event.ApplicationAddedData();
                    d.added = app;
                    agent.sendAndroidEvent(Event.Constants.EVST_APP_EVENT, d, false);
                } else if (app.appVersion != null && !app.appVersion.equals(old.get(i).appVersion)) {
                    Event.ApplicationUpdatedData d = new Event.ApplicationUpdatedData();
                    d.updated = app;
                    agent.sendAndroidEvent(Event.Constants.EVST_APP_EVENT, d, false);
                }
            }
            for (Event.AppInfo app : old) {
                // Any old entry with no equal in the current list is reported as removed.
                if (!apps.contains(app)) {
                    Event.ApplicationRemovedData d = new Event.ApplicationRemovedData();
                    d.removed = app;
                    agent.sendAndroidEvent(Event.Constants.EVST_APP_EVENT, d, false);
                }
            }
        }
        // Saving after all events are sent makes the next run compare against exactly this list.
        agent.getEditor().putString(LAST_APPS, EnterpriseAgent.gson.toJson(apps)).commit();
        agent.getIssueManager().refreshAppIssues();
        return null;
    }
}
