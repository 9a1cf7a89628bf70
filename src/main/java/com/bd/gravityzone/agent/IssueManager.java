/*
 * Keeps the list of device issues shown to the user, saves it as JSON in the agent's preferences,
 * and posts or cancels one summary notification. Issues come from scan results (malware or
 * adware), from application-control checks against the active profile's lists, and from agent
 * checks added by type. Every change goes through internal add and remove methods that lock on the
 * issues list. refreshIssues then sorts the list, saves it and pushes it to whichever status
 * activities are open. Public calls are posted to the issues activity's UI thread when it exists,
 * and otherwise run on the caller's thread.
 */
package com.bd.gravityzone.agent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bd.gravityzone.R;
import com.bd.gravityzone.policymodel.Event;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.shared.DeviceInfo;
import com.bd.gravityzone.ui.IssuesActivity;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.lantavia.scanner.ResultInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class IssueManager {

    private EnterpriseAgent                  agent;
    /**
     * Handed to activities by reference through getIssues; every internal mutation locks on this
     * list object.
     */
    private List< Issue >                    issues    = new ArrayList<>();
    /**
     * Forbidden-app issues kept separately for the app-control screen; entries are added alongside
     * issues and pruned in refreshAppIssues.
     */
    private List< Issue >                    appIssues = new ArrayList<>();
    /**
     * Set at the end of the constructor, so getInstance returns null until an IssueManager has
     * been built.
     */
    public static IssueManager               issueManager;

    /**
     * Ascending by priority, so an issue with priority 10 sorts after one with a smaller value.
     */
    private static Comparator< Issue > ISSUE_PRIORITY_COMPARATOR = new Comparator< Issue >() {
        @Override
        public int compare( Issue o1, Issue o2 ) {
            return o1.priority - o2.priority;
        }
    };

    public static IssueManager getInstance() {
        return issueManager;
    }

    /**
     * Recomputes forbidden-app issues from the installed apps when the active profile has app
     * control enabled. Allowed apps lose their issue, and other apps gain one if no issue with
     * that title exists yet. Afterwards, forbidden-app issues for apps that are no longer
     * installed or are now allowed are dropped from both lists, and the list is refreshed. With
     * app control off, every forbidden-app issue is removed.
     */
    public void refreshAppIssues() {
        ArrayList< Event.AppInfo > appList = DeviceInfo.getInstalledApplications( agent.getApplicationContext() );
        boolean alreadyListed = false;
        boolean appControlActive = false;
        boolean defaultAllow = true;
        Profile activeProfile = agent.getActiveProfile();
        if ( activeProfile != null && agent.getActiveProfile().appControl != null && agent.getActiveProfile().appControl.enabled ) {
            appControlActive = true;
            defaultAllow = agent.getActiveProfile().appControl.defaultAllow;
        }
        if ( appControlActive ) {
            HashSet<String> allInstalledApps = new HashSet<>();
            HashSet<String> allRemoved = new HashSet<>();
            for ( Event.AppInfo app : appList ) {
                if ( app != null ) {
                    allInstalledApps.add(app.name);
                    // && binds tighter than ||, so this reads (defaultAllow and not black-listed)
                    // or white-listed. For example, with defaultAllow false an app counts as
                    // allowed only if it is white-listed.
                    if ( defaultAllow && !agent.appBlackList.contains( app.appId ) || agent.appWhiteList.contains( app.appId ) ) {
                        onIssueResolved(app.name);
                        allRemoved.add(app.name);
                    } else {
                        alreadyListed = false;
                        // Matching is by title, which holds the app name, so an existing issue of
                        // any type with that title blocks a new one.
                        synchronized ( issues ) {
                            for ( Issue issue: issues ) {
                                if ( issue.title.equals( app.name ) ) {
                                    alreadyListed = true;
                                    break;
                                }
                            }
                        }
                        if ( !alreadyListed ) {
                            Issue issue = new Issue();
                            issue.title = app.name;
                            issue.extraInfo = app.appId;
                            issue.subtitle = String.format( agent.getString( R.string.app_not_allowed ), app.name );
                            issue.subtitleKey = R.string.app_not_allowed;
                            issue.type = Issue.ISSUE_TYPE_FORBIDDEN_APP;
                            issue.timestamp = BDMobileUtils.getUnixTime();
                            // addIssue may post to the UI thread, so the issue can reach issues
                            // later than it reaches appIssues.
                            addIssue( issue );
                            appIssues.add( issue );
                        }
                    }
                }
            }
            // Candidates are collected first and removed afterwards, because removing inside the
            // for-each would throw ConcurrentModificationException.
            synchronized ( issues ) {
                ArrayList<Issue> copy = new ArrayList<>();
                for ( Issue issue : this.issues ) {
                    if ( issue.type == Issue.ISSUE_TYPE_FORBIDDEN_APP ) {
                        if ( !allInstalledApps.contains( issue.title ) || allRemoved.contains( issue.title ) ) {
                            copy.add( issue );
                        }
                    }
                }
                for ( Issue i : copy ) {
                    this.internalRemoveIssue( i );
                }
            }
            for ( int i = 0; i < appIssues.size(); i++ ) {
                Issue issue = appIssues.get( i );
                if ( issue.type == Issue.ISSUE_TYPE_FORBIDDEN_APP ) {
                    if ( !allInstalledApps.contains( issue.title ) || allRemoved.contains( issue.title ) ) {
                        // The index steps back after a removal so the element shifted into
                        // position i is checked next.
                        appIssues.remove( i-- );
                    }
                }
            }
            refreshIssues();
        } else {
            // Removes every issue of this type, not just the first.
            removeIssue( Issue.ISSUE_TYPE_FORBIDDEN_APP );
            appIssues.clear();
            refreshIssues();
        }
    }

    /**
     * Loads saved issues from the "issues" preference, keeping the empty list when the value is
     * missing or empty. Loaded issues get their texts re-resolved for the current locale,
     * forbidden-app issues are mirrored into appIssues, and SSL-error issues are dropped. Any
     * exception is printed, and the manager is still registered.
     */
    public IssueManager( EnterpriseAgent a ) {
        agent = a;
        try {
            String serializedIssues = a.getPrefs().getString( "issues", "" );
            if ( serializedIssues != null && serializedIssues.length() > 0 ) {
                // fromJson may return null; the null checks below then fall back to an empty list.
                issues = agent.gson.fromJson( serializedIssues, new TypeToken< List< Issue > >() {}.getType() );
            }
            if ( issues != null ) {
                //relocalize all the issues
                reLocalizeIssues();
            }
            if ( issues == null ) {
                issues = new ArrayList<>();
            }
            for ( Issue i : issues ) {
                if ( i.type == Issue.ISSUE_TYPE_FORBIDDEN_APP ) {
                    appIssues.add( i );
                }
            }
            // If an issues activity already exists, this removal is posted to its UI thread
            // instead of running immediately.
            this.removeIssue( Issue.ISSUE_TYPE_SSL_ERRORS );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        issueManager = this;
    }

    /**
     * Turns scan results with codes 1, 2, 4 or 8 into malware-type issues, one per package name,
     * and skips other codes. Codes 2 and 4 get the adware subtitle; 1 and 8 get the malware
     * subtitle. A package that already has an issue with the same title is not added again.
     */
    public void addIssues( List< ResultInfo > list ) {
        synchronized ( issues ) {
            for ( ResultInfo result : list ) {
                if ( result.result == 4 ||
                        result.result == 2 ||
                        result.result == 1 ||
                        result.result == 8 ) {

                    boolean found = false;
                    for ( Issue issue: issues ) {
                        if ( issue.title.equals( result.sPackage ) ) {
                            found = true;
                            break;
                        }
                    }
                    if ( !found ) {
                        Issue issue = new Issue();
                        issue.title = result.sPackage;
                        if ( result.result == 2 ||
                                result.result == 4 ) {
                            issue.subtitle = agent.getString( R.string.application_is_adware_ );
                            issue.subtitleKey = R.string.application_is_adware_;
                        } else {
                            issue.subtitle = agent.getString( R.string.application_is_malware_ );
                            issue.subtitleKey = R.string.application_is_malware_;
                        }
                        issue.type = Issue.ISSUE_TYPE_MALWARE;
                        issue.timestamp = BDMobileUtils.getUnixTime();
                        this.internalAddIssue( issue );
                    }
                }
            }
            // Called while this lock is held; when the refresh is posted to the UI thread, it
            // takes the lock again there later.
            refreshIssues();
        }
    }

    /**
     * Removes only the first issue whose title matches. Removing a malware issue also wakes
     * threads waiting on the agent's malware-removal lock.
     */
    public void onIssueResolved( String title ) {
        synchronized ( issues ) {
            for ( int i = 0; i < issues.size(); i++ ) {
                Issue issue = issues.get( i );
                if ( issue.title.equals( title ) ) {
                    internalRemoveIssue( issue );
                    break;
                }
            }
        }
    }

    /**
     * Builds a bare issue of the given type; localizeIssue fills its texts when it is added.
     * Forbidden-app issues created this way get priority 10.
     */
    public void addUniqueIssue( int type ) {
        Issue issue = new Issue();
        issue.type = type;
        if ( issue.type == Issue.ISSUE_TYPE_FORBIDDEN_APP ) {
            issue.priority = 10;
        }
        addUniqueIssue( issue );
    }

    /**
     * Runs directly when no issues activity is registered; otherwise it posts to that activity's
     * UI thread and returns before the issue is added.
     */
    public void addUniqueIssue( final Issue issue ) {
        if ( agent != null && agent.getIssuesActivity() != null ) {
            agent.getIssuesActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    internalAddUniqueIssue( issue );
                }
            } );
        } else {
            internalAddUniqueIssue( issue );
        }
    }

    /**
     * Same threading as addUniqueIssue, but without the duplicate-type check.
     */
    public void addIssue( final Issue issue ) {
        if ( agent != null && agent.getIssuesActivity() != null ) {
            agent.getIssuesActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    internalAddIssue( issue );
                }
            } );
        } else {
            internalAddIssue( issue );
        }
    }

    /**
     * Same threading as the add methods; the removal may happen after this returns.
     */
    public void removeIssue( final int type ) {
        if ( agent != null && agent.getIssuesActivity() != null ) {
            agent.getIssuesActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    internalRemoveIssue( type );
                }
            } );
        } else {
            internalRemoveIssue( type );
        }
    }

    /**
     * Returns the live list, not a copy. The lock covers only reading the field, so iterating
     * outside a lock on the list can race with the internal mutators.
     */
    public List< Issue > getIssues() {
        synchronized ( issues ) {
            return issues;
        }
    }

    /**
     * Also returns the live appIssues list.
     */
    public List< Issue > getAppControlIssues() {
        synchronized ( issues ) {
            return appIssues;
        }
    }

    /**
     * Rewrites the text of every stored issue from string resources, for example after loading
     * issues saved under another locale.
     */
    public void reLocalizeIssues() {
        for ( int i = 0; i < issues.size(); i++ ) {
            localizeIssue( issues.get( i ) );
        }
    }

    /**
     * Sets title and subtitle from string resources by issue type; issues of unlisted types keep
     * their stored texts. Forbidden-app issues keep their title (the app name), and only their
     * subtitle is rebuilt.
     */
    private void localizeIssue( Issue issue ) {
        switch ( issue.type ) {
            case Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS: // device rooted
                issue.title = agent.getString( R.string.device_rooted );
                issue.subtitle = "";
                break;
            case Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED: // device admin not active
                issue.title = agent.getString( R.string.please_active_device_admin_ );
                issue.subtitle = agent.getString( R.string.please_active_device_admin_details );
                break;
            case Issue.ISSUE_TYPE_OLD_PASSWORD: // password not set
                issue.title = agent.getString( R.string.password_not_set_ );
                issue.subtitle = agent.getString( R.string.please_set_a_pass );
                break;
            case Issue.ISSUE_TYPE_OLD_MALWARE: // old malware items still present
                issue.title = agent.getString( R.string.please_uninstall_delete_old_malware_items );
                break;
            case Issue.ISSUE_TYPE_USB_DEBUGGING: // ADB enabled
                issue.title = agent.getString( R.string.adb_enabled );
                issue.subtitle = agent.getString( R.string.pls_disable_adb );
                break;
            case Issue.ISSUE_TYPE_ROOTED_NOT_ALLOWED: // rooted devices forbidden by policy
                issue.title = agent.getString( R.string.rooted_devices_not_allowed );
                issue.subtitle = agent.getString( R.string.the_current_policy_forbids_rooted_devices );
                break;
            case Issue.ISSUE_TYPE_ENCRYPT_DEVICE: // encryption required
                issue.title = agent.getString( R.string.encrypt_device_title );
                issue.subtitle = agent.getString( R.string.encrypt_device_msg );
                break;
            case Issue.ISSUE_TYPE_NOT_ENCRYPTED: // device not encrypted
                issue.title = agent.getString( R.string.device_not_encrypted_title );
                issue.subtitle = agent.getString( R.string.device_not_encrypted_msg );
                break;
            case Issue.ISSUE_TYPE_FORBIDDEN_APP: // application not allowed
                issue.subtitle = String.format( agent.getString( R.string.app_not_allowed ), issue.title );
                break;
            case Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP: { // app control non-compliance
                issue.title = agent.getString( R.string.app_control_noncompliance_title );
                String appList = "";
                Profile activeProfile = agent.getActiveProfile();
                if ( activeProfile != null && activeProfile.appControl != null ) {
                    // Re-entrant when called from internalAddUniqueIssue, which already holds this
                    // lock.
                    synchronized ( issues ) {
                        for ( Issue i : issues ) {
                            // gracePeriod is in hours. With a gracePeriod of 24, an app issue is
                            // listed once at least 86400 seconds have passed since its timestamp.
                            if ( i.type == Issue.ISSUE_TYPE_FORBIDDEN_APP && BDMobileUtils.getUnixTime() - i.timestamp >= ( activeProfile.appControl.gracePeriod * 3600 ) ) {
                                if ( !appList.equals( "" ) ) {
                                    appList += ", ";
                                }
                                appList += i.title;
                            }
                        }
                    }
                }
                issue.subtitle = String.format( agent.getString( R.string.app_control_noncompliance_subtitle ), appList );
                }
                break;
            case Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT: // password not compliant
                issue.title = agent.getString( R.string.password_not_compliant_ );
                issue.subtitle = agent.getString( R.string.please_set_a_pass );
                break;
            case Issue.ISSUE_TYPE_PASSWORD_EXPIRED: // password expired
                issue.title = agent.getString( R.string.password_expired_ );
                issue.subtitle = agent.getString( R.string.please_set_a_pass );
                break;
        }
    }

    /**
     * Adds the issue only if no issue of the same type exists. An existing app-control
     * non-compliance issue is re-localized instead, so its listed apps reflect the current
     * grace-period state.
     */
    private void internalAddUniqueIssue( Issue issue ) {
        synchronized ( issues ) {
            for ( Issue i: issues ) {
                if ( i.type == issue.type ) {
                    if ( i.type == Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP ) {
                        localizeIssue(i);
                    }
                    return;
                }
            }
            localizeIssue( issue );
            internalAddIssue( issue );
        }
    }

    private void internalAddIssue( Issue issue ) {
        synchronized ( issues ) {
            issues.add( issue );
        }
    }

    /**
     * Removes every issue of the given type, stepping the index back after each removal so the
     * next element is not skipped.
     */
    private void internalRemoveIssue( int type ) {
        synchronized ( issues ) {
            for ( int i = 0; i < issues.size(); i++ ) {
                Issue issue = issues.get( i );
                if ( issue.type == type ) {
                    issues.remove( i-- );
                }
            }
        }
    }

    /**
     * Removes by equals. For a malware issue, notifyAll then wakes every thread waiting on the
     * agent's malware-removal lock, even if nothing was removed.
     */
    private void internalRemoveIssue( Issue toRemove ) {
        synchronized ( issues ) {
            issues.remove( toRemove );
        }

        if ( toRemove.type == Issue.ISSUE_TYPE_MALWARE ) {
            synchronized ( agent.malwareRemovalTimerLock ) {
                agent.malwareRemovalTimerLock.notifyAll();
            }
        }
    }

    public void refreshIssues() {
        if ( agent != null && agent.getIssuesActivity() != null ) {
            agent.getIssuesActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    internalRefreshIssues();
                }
            } );
        } else {
            internalRefreshIssues();
        }
    }

    /**
     * Sorts the list by priority and writes its JSON to the "issues" preference with a synchronous
     * commit. It then passes the list to whichever of the status, issues and security-status
     * activities exist. Finally it posts notification 1024 with the issue count, or cancels it
     * when the list is empty.
     */
    private synchronized void internalRefreshIssues() {
        synchronized ( issues ) {
            Collections.sort( issues, ISSUE_PRIORITY_COMPARATOR );
            // store the issues in persistent storage
            String serializedIssues = agent.gson.toJson( issues );
            agent.getEditor().putString( "issues", serializedIssues ).commit();
            // update activities (main, issue list, status panel)
            if ( agent.getStatusActivity() != null ) {
                agent.getStatusActivity().onIssuesUpdate( issues );
            }
            if ( agent.getIssuesActivity() != null ) {
                agent.getIssuesActivity().onIssuesUpdate( issues );
            }
            if ( agent.getSecurityStatusActivity() != null ) {
                agent.getSecurityStatusActivity().onIssuesUpdate( issues );
            }
            // update notification
            NotificationManager nMgr = ( NotificationManager ) agent.getSystemService( agent.NOTIFICATION_SERVICE );
            if ( issues.size() > 0 ) {
                int notificationId = 1024;
                // The current time truncated to int becomes the PendingIntent request code, so
                // each refresh gets its own code.
                int requestID     = (int) System.currentTimeMillis();
                CharSequence text = agent.getString( R.string.issues_notification_ticker );
                long when         = System.currentTimeMillis();
                String issueNotifStr  = agent.getString( R.string.issues_notification );
                // The "{$issues}" placeholder in the string is replaced by the count; with 3
                // issues the text shows "3" there.
                issueNotifStr = issueNotifStr.replace( "{$issues}", String.valueOf( issues.size() ) );
                Intent intent = new Intent( agent, IssuesActivity.class );
                intent.putExtra( "FROM_NOTIFICATION", true );
                // NEW_TASK is needed to start an activity from a non-activity context; together
                // with CLEAR_TASK, any existing task is cleared so the issues screen opens fresh.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                PendingIntent pendingIntent  = PendingIntent.getActivity( agent, requestID, intent, 0 );
                String title      = agent.getString( R.string.app_title );
                NotificationCompat.Builder builder = new NotificationCompat.Builder( agent, "com.bd.gravityzone" )
                                .setContentTitle( title )
                                .setContentText( issueNotifStr )
                                .setTicker( text )
                                .setWhen( when )
                                .setContentIntent( pendingIntent );
                builder.setSmallIcon( getNotificationIcon( builder ) );
                Notification notification = builder.build();

                // Falls back to the application context's manager; only the posting branch has
                // this fallback.
                if ( nMgr == null ) {
                    nMgr = ( NotificationManager ) agent.getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE );
                }
                try {
                    nMgr.notify( notificationId, notification );
                } catch ( Exception e ) {
                    Log.d( "Tag", "internalRefreshIssues: null " + e.getStackTrace() );
                }
            } else {
                nMgr.cancel( 1024 );
            }
        }
    }

    /**
     * Treats the given results as the full set of items still present and removes malware issues
     * whose package is missing from it. For example, with issues for A and B and results
     * containing only A, B's issue is removed. It iterates a copy so that removals do not disturb
     * the loop.
     */
    public void removeResolvedMalware( ArrayList< ResultInfo > list ) {
        ArrayList< Issue > issuesCopy;
        synchronized ( issues ) {
            issuesCopy = new ArrayList<>( this.issues );
        }
        for ( Issue issue: issuesCopy ) {
            if ( issue.type == Issue.ISSUE_TYPE_MALWARE ) {
                boolean found = false;
                for ( ResultInfo result: list ) {
                    if ( issue.title.equals( result.sPackage ) ) {
                        found = true;
                        break;
                    }
                }
                if ( !found ) {
                    this.internalRemoveIssue( issue );
                }
            }
        }
        this.refreshIssues();
    }

    private int getNotificationIcon( NotificationCompat.Builder notificationBuilder ) {
        return R.drawable.notification;
    }

}
