/*
 * Runs the main status screen of a bound device-security service. It shows scan, server-sync and
 * issue summaries, plus a horizontally scrolling gallery of policy profiles with the active one
 * highlighted. The service (mService, usable while mBound is true) pushes changes through the
 * onXxx callbacks, each of which moves its view work onto the UI thread; setup() pulls the current
 * state through those same callbacks. Background work, such as the connectivity probe for a manual
 * sync, reports back through the shared Handler, which also re-centres the gallery after each
 * rebuild. Permission checks run at creation and in setup, and once both phone-state and Wi-Fi
 * access are granted the agent's device-details timer starts.
 */
package com.bd.gravityzone.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.comm.LongOperation;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.shared.DeviceInfo;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;
import java.util.List;

public class StatusActivity extends BindedActivity
{
    Drawable back;
    StatusActivity statusActivity;
    /**
     * Issue icon last chosen by onIssuesUpdate. onInternetConnectionChanged restores it when the
     * connection returns, so the temporary no-connection icon does not replace the issue state for
     * good.
     */
    int status_pic_resource = R.drawable.newui_ok;

    /**
     * Display metrics filled on the first profile rebuild and reused by every later rebuild to
     * size the gallery items.
     */
    DisplayMetrics metrics = null;

    /**
     * Set by scrollProfilesToMiddle so that setup() does the half-way scroll only the first time
     * it runs with the service bound.
     */
    boolean scrolledToMiddle = false;

    /**
     * Lets anonymous inner classes reach the activity, where "this" would mean the inner object;
     * used as the context for dialogs and spacer layouts.
     */
    private StatusActivity meMyselfAndI = this;

    /**
     * Gallery child index of the active profile, or -1 while unknown. onProfilesUpdate records it
     * while building, and scrollToActiveProfile either reuses it or searches for it by label.
     */
    private int activeProfileChildIndex = -1;

    /**
     * Bundle keys that tell the handler which kind of message arrived; each message sent in this
     * class carries exactly one of them.
     */
    private static final String CONNECTIVITY_MSG = "connectivity";
    private static final String SCROLL_TO_ACTIVE_PROFILE_MSG = "profilescroll";

    // Runtime permissions proposals
    public static final int MY_PERMISSIONS_REQUEST_INDIRECT = 100;
    /**
     * onRequestPermissionsResult handles results without looking at the request code, so both
     * codes lead to the same handling.
     */
    public static final int MY_PERMISSIONS_REQUEST_DIRECT = 99;

    /**
     * Created during instance construction, so it is bound to the activity's thread and may touch
     * views and dialogs. It dispatches on the bundle key: a connectivity result either warns the
     * user (false) or starts a server sync (true), and the scroll key re-centres the gallery on
     * the active profile.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();

            if (b.containsKey(CONNECTIVITY_MSG))
            {
                boolean connectivity = b.getBoolean(CONNECTIVITY_MSG);

                // Without a connection, a non-cancelable alert with a single OK button explains
                // the problem. It is shown only while the activity is not finishing, because a
                // dialog cannot attach to a window that is going away.
                if (connectivity == false)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(meMyselfAndI);
                    builder.setTitle(getString(R.string.connection_alert_title));
                    builder.setMessage(getString(R.string.connection_alert_message)).setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    if (!isFinishing())
                        alert.show();
                }
                else
                {
                    // Connection confirmed: the sync animation starts first, then the service is
                    // asked to synchronize.
                    startSrvSyncAnimation();
                    mService.asyncSynchronize();
                }
            }
            else if (b.containsKey(SCROLL_TO_ACTIVE_PROFILE_MSG))
            {
                scrollToActiveProfile();
            }
        }
    };

    /**
     * Inflates the layout, optionally starts a scan, runs the permission checks, and warns when
     * location is off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.status);

        // Start Scan action
        Intent activityIntent = getIntent();

        // A "startScan" extra requests a scan at launch. It takes effect only if the service is
        // already bound and the license is valid, since securityStatusOnClick checks both.
        if (activityIntent.hasExtra("startScan"))
            securityStatusOnClick(null);


        checkPermissions();

        /*
         * Check if gps is enabled
         */
        boolean gpsIsEnabled = false;
        boolean networkIsEnabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each provider is queried in its own try block, so an exception for one leaves only that
        // flag false; an exception counts as the provider being disabled.
        try
        {
            gpsIsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {}
        try
        {
            networkIsEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {}

        // The GPS prompt appears only when both the GPS and network providers are off; either one
        // being enabled is enough.
        if (!gpsIsEnabled && !networkIsEnabled)
        {
            // notify user
            buildAlertMessageNoGps();
        }
    }

    /**
     * Re-centres the gallery on the active profile each time the screen returns, then runs a
     * LongOperation built from the application context and package manager.
     */
    public void onResume()
    {
        super.onResume();

        scrollToActiveProfile();

        new LongOperation(getApplicationContext(), getPackageManager()).execute("");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reads a command code from the launching intent; a missing extra defaults to 0, which does
     * nothing. For code 8 with non-null data, it kills background processes for the three listed
     * browser package names and shows a blocked-site alert.
     */
    private void processCommands()
    {
        int cmd = getIntent().getIntExtra("constants.extras.cmd", 0);

        if (cmd == 8)
        {
            String data = getIntent().getStringExtra("constants.extras.data");
            if (data != null)
            {
                ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                mngr.killBackgroundProcesses("com.android.browser"); // kill Browser activity
                mngr.killBackgroundProcesses("com.google.android.browser"); // kill Browser activity
                mngr.killBackgroundProcesses("com.android.browser.BrowserActivity"); // kill Browser activity

                getContentResolver();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.security_alert));
                builder.setMessage(getString(R.string.blocked_site_msg));
                builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        dialog.dismiss();

                        // OK brings up the home screen in a new task and then finishes this
                        // activity, so the user leaves the app rather than returning to this
                        // screen.
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Registers this activity with the service so later updates reach it. It then replays the
     * service's current scan, sync, issue and profile state through the same callbacks the service
     * uses, so the screen reflects anything that happened before binding.
     */
    @Override
    protected void setup()
    {
        if (mBound)
        {
            checkPermissions();
            mService.setStatusActivity(StatusActivity.this);
            processCommands();
            // Passing null lists is fine here, because onScanningStatus only looks at the progress
            // flag and the service's last-scan time.
            onScanningStatus(mService.getScanningInProgress(), null, null);

            // Passing false forces the "last sync" text branch rather than the animation, using
            // the service's stored sync time.
            onSrvSyncStatus(false, mService.getLastSync());
            onIssuesUpdate(mService.getIssueManager().getIssues());
            onProfilesUpdate(mService.getProfiles(), mService.getActiveProfile());

            // Only the first bound setup scrolls to the middle; later setups keep the user's
            // scroll position.
            if (!scrolledToMiddle)
                scrollProfilesToMiddle();
        }
    }

    /**
     * Opens the code-entry screen with the "settings" extra set to true.
     */
    public void onSettings(View view)
    {
        Intent i = new Intent(this, InputCodeActivity.class);
        i.putExtra("settings", true);
        startActivity(i);
    }

    // ******************************************************************************************** //
    // **************************************** BUTTON CLICKS ************************************* //
    // ******************************************************************************************** //
    // Complete scan button clicked
    public void securityStatusOnClick(View view)
    {
        // Does nothing while unbound or when the license is invalid. START_SCAN is added only when
        // no scan is running, so opening the screen during a scan does not ask for a second one.
        if (mBound)
        {
            if (mService.isValidLicense())
            {
                Intent intent = new Intent(this, SecurityStatusActivity.class);

                if (!mService.isScanInProgress())
                {
                    intent.putExtra("START_SCAN", true);
                }

                startActivityForResult(intent, 0);
            }
        }
    }

    // Call issue details activity
    public void onIssuesClick(View view)
    {
        // Opens the issues list only when there is at least one issue; a null list is treated the
        // same as an empty one.
        List<Issue> issues = mService.getIssueManager().getIssues();

        // if no issues, do nothing
        if (issues != null && issues.size() > 0)
        {
            Intent intent = new Intent(this, IssuesActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    // Compliance status button click
    public void complianceOnClick(View view)
    {
        // The license check applies only while bound; when unbound, the profiles screen opens
        // without it.
        if (mBound)
        {
            if (!mService.isValidLicense())
                return;
        }

        Intent intent = new Intent(this, ProfilesActivityNew.class);
        startActivity(intent);
    }

    // Push current status button click
    public void serverSyncOnClick(View view)
    {
        // The work runs on a new thread. It first calls DeviceInfo.getInstalledApplications, then
        // tests connectivity to the service's server address. The result goes back through the
        // handler, which is the only part that touches views.
        if (mBound)
        {
            Runnable r = new Runnable() {
                public void run()
                {
                    DeviceInfo.getInstalledApplications(getBaseContext());

                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();

                    // Check if there is internet connection
                    boolean success = BDMobileUtils.hasActiveInternetConnection(getBaseContext(), mService.getSrvAddr());
                    // The flag is always stored under CONNECTIVITY_MSG, true or false, so the
                    // handler always takes the connectivity branch for this message.
                    if (success)
                    {
                        bundle.putBoolean(CONNECTIVITY_MSG, true);
                    }
                    else
                    {
                        bundle.putBoolean(CONNECTIVITY_MSG, false);
                    }

                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            };

            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * May be called from any thread, since the view work is posted to the UI thread. A null list
     * leaves the views unchanged. For 3 issues, the text becomes "3 " plus the issues string and
     * the critical icon is shown; zero issues shows the no-issues text and the OK icon. Either
     * icon is remembered in status_pic_resource.
     */
    public void onIssuesUpdate(List<Issue> issues)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                if (issues == null)
                    return;

                TextView status_text = (TextView) findViewById(R.id.issues_text);
                ImageView status_pic = (ImageView) findViewById(R.id.issues_pic);

                // if there are any issues
                if (issues.size() > 0)
                {
                    status_text.setText(issues.size() + " " + getString(R.string._issues));
                    status_pic_resource = R.drawable.newui_critical;
                    status_pic.setImageResource(status_pic_resource);
                }
                else
                {// otherwise report no issues
                    status_text.setText(getString(R.string.no_issues));
                    status_pic_resource = R.drawable.newui_ok;
                    status_pic.setImageResource(status_pic_resource);
                }
            }
        });
    }

    /**
     * While a scan runs, the subtitle reads "scanning" and the button reads "details". Otherwise
     * the subtitle shows the last scan time relative to now, or "never" when the service reports
     * 0, and the button reads "scan".
     */
    public void onScanningStatus(boolean bProgress, List<ResultInfo> infected, List<Issue> issues)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {

                if (bProgress == true)
                {
                    TextView textv = (TextView) findViewById(R.id.scan_subtitle);
                    textv.setText(getString(R.string.scanning_));

                    Button btn = (Button) findViewById(R.id.scan_btn);
                    btn.setText(getString(R.string.details));
                }
                else
                {
                    String last_scan;
                    if (mService.getLastScan() == 0)
                        last_scan = getString(R.string.never);
                    else
                        last_scan = DateUtils.getRelativeTimeSpanString(mService.getLastScan()).toString();

                    TextView textv = (TextView) findViewById(R.id.scan_subtitle);
                    textv.setText(getString(R.string.last_scan_) + last_scan);

                    Button btn = (Button) findViewById(R.id.scan_btn);
                    btn.setText(getString(R.string.scan));
                }
            }
        });
    }

    /**
     * While a sync runs, only the animation starts and the subtitle keeps its old text.
     * Afterwards, a null or 0 time shows "never"; any other value is shown relative to now.
     */
    public void onSrvSyncStatus(boolean bProgress, final Long datetime)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                if (bProgress == true)
                {
                    startSrvSyncAnimation();
                }
                else
                {
                    String subtitle = null;

                    if (datetime != null && datetime != 0)
                        subtitle = DateUtils.getRelativeTimeSpanString(datetime).toString();
                    else
                        subtitle = getString(R.string.never);

                    TextView subtitle_text_view = (TextView) findViewById(R.id.srvsync_subtitle);
                    subtitle_text_view.setText(getString(R.string.last_synch_) + subtitle);
                }
            }
        });
    }

    public void onActiveProfileChange(Profile ap)
    {
        if (ap == null)
            return;

        runOnUiThread(new Runnable() {
            public void run()
            {
            }
        });
    }

    /**
     * Asks the user to confirm switching to the clicked profile
     * 
     * @param view the clicked profile view, tagged with the profile index
     */
    public void onProfileClick(View view)
    {
        // The tag is the profile's index in mService.getProfiles(), as set by onProfilesUpdate.
        // Any failure, such as a non-integer tag or an index outside the list, is logged and no
        // dialog appears.
        try
        {
            int id = (Integer) view.getTag();
            final Profile profile = mService.getProfiles().get(id);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.change_profile));
            builder.setMessage(getString(R.string.are_you_sure_you_wish_to_switch_to_profile_) + profile.name);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The gallery is rebuilt right after the switch, so the highlight follows the
                    // newly active profile without waiting for a service callback.
                    mService.changeProfile(profile.name, false);
                    onProfilesUpdate(mService.getProfiles(), mService.getActiveProfile());
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e)
        {
            BDMobileUtils.outputDebugString(this, getString(R.string.change_profile_error), e);
        }
    }

    /**
     * Posted to the scroller's queue, so the scroll runs after the current work on the UI thread
     * instead of during setup. It scrolls by half of getMaxScrollAmount; for example, a value of
     * 1000 scrolls right by 500 px.
     */
    private void scrollProfilesToMiddle()
    {
        final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.gallery_scroller);
        
        scroller.post(new Runnable() {
            public void run()
            {
                int maxScroll = scroller.getMaxScrollAmount();
                scroller.scrollBy(maxScroll / 2, 0);
            }
        });

        scrolledToMiddle = true;
    }

    /**
     * Scrolls the gallery so that the active profile's child sits roughly centred on screen.
     */
    private void scrollToActiveProfile()
    {
        HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.gallery_scroller);
        
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.gallery);

        int scrollx = 0, scrolly = 0;
        int profWidth = 0;
        // With no recorded index, the children are searched for a profile label equal to the
        // active profile's name, and the first match is remembered. If nothing matches, the
        // position and width stay 0 and the gallery scrolls to 0,0.
        if (activeProfileChildIndex == -1)
        {
            int count = galleryLayout.getChildCount();
            int i;
            View v;
            for (i = 0; i < count; i += 1)
            {
                v = galleryLayout.getChildAt(i);
                TextView tv = (TextView) v.findViewById(R.id.profile_label);
                if (tv.getText().equals(mService.getActiveProfile().name))
                {
                    activeProfileChildIndex = i;
                    scrollx = v.getLeft();
                    scrolly = v.getTop();
                    profWidth = v.getWidth();
                    break;
                }
            }
        }
        else
        {
            LinearLayout l = (LinearLayout) galleryLayout.getChildAt(activeProfileChildIndex);
            scrollx = l.getLeft();
            scrolly = l.getTop();
            profWidth = l.getWidth();
        }

        // The full screen width is used rather than the scroller's width; half of the space left
        // beside the profile becomes the offset to the left.
        DisplayMetrics dspMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dspMetrics);
        int delta = 0;
        int screenWidth = dspMetrics.widthPixels;
        delta = screenWidth - profWidth;
        // The centring offset is skipped when the width or left edge is 0, which is the case
        // before the gallery has been laid out or for a child at the very left. For example, on a
        // 1080 px screen with a 540 px profile at left 810, delta is 540 and the scroll target
        // becomes 810 - 270 = 540.
        if (profWidth != 0 && scrollx != 0)
        {
            scrollx = scrollx - delta / 2;
        }

        scroller.scrollTo(scrollx, scrolly);
    }

    /**
     * Nothing changes for a null or empty profile list or a null active profile. Otherwise the
     * gallery is cleared and rebuilt on the UI thread.
     */
    public void onProfilesUpdate(List<Profile> profiles, final Profile active_profile)
    {
        if (profiles == null || profiles.size() == 0)
            return;

        if (active_profile == null)
            return;
        
        runOnUiThread(new Runnable() {
            public void run()
            {
                if(metrics==null)
                {
                    metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                
                LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.gallery);
                galleryLayout.removeAllViews();
                

                if (profiles != null)
                {
                    int profileWidth = 0;
                    // With two or more profiles, each item is half the screen wide, so a neighbour
                    // shows on each side. A single profile fills the whole width and gets no
                    // spacers.
                    if (profiles.size() > 1)
                    {
                        profileWidth = metrics.widthPixels / 2;
                    }
                    else
                    {
                        profileWidth = metrics.widthPixels;
                    }
                    
                    // leading spacer so the first profile can be centered
                    if (profiles.size() > 1) 
                    {
                        LinearLayout l = new LinearLayout(meMyselfAndI);
                        // Spacer of half an item's width. For example, on a 1080 px screen with
                        // three profiles, each item is 540 px and each spacer 270 px, giving five
                        // children and 2160 px in total.
                        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(profileWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
                        l.setLayoutParams(llp);
                        // Spacer ids and tags (size+1 and size+2) sit outside the 0..size-1 range
                        // used by the profile items, so they never match a profile index.
                        l.setId(profiles.size() + 1);
                        l.setTag(profiles.size() + 1);
                        galleryLayout.addView(l);
                    }
                    // Each profile's id and tag is its list index, which onProfileClick uses to
                    // look it up. Because of the leading spacer, profile i becomes child i+1; with
                    // three profiles, profile 1 is child 2.
                    for (int i = 0; i < profiles.size(); i++)
                    {
                        Profile profmodel = profiles.get(i);

                        View v = View.inflate(StatusActivity.this, R.layout.profile_layout, null);
                        TextView tv = (TextView) v.findViewById(R.id.profile_label);
                        tv.setText(profmodel.name);
                        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(profileWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        v.setLayoutParams(llp);
                        v.setId(i);
                        v.setTag(i);
                        
                        ImageView selectedPic = (ImageView)v.findViewById(R.id.profile_image);
                        selectedPic.setVisibility(View.INVISIBLE);
                        
                        // The active profile is matched by name and gets the highlight background,
                        // the active suffix on its label, and a visible marker image; every other
                        // item keeps the marker invisible.
                        if (active_profile != null 
                                && profmodel.name.equals(active_profile.name))
                        {
                            v.setBackgroundResource(R.drawable.selected_profile_background);
                            tv.setText(tv.getText() + getString(R.string._active_));
                            selectedPic.setVisibility(View.VISIBLE);
                            // Records the gallery child (after the leading spacer) that holds the
                            // active profile, so later scrolls skip the search by label.
                            activeProfileChildIndex = galleryLayout.getChildCount();
                        }
                        
                        galleryLayout.addView(v);
                    }
                    // trailing spacer so the last profile can be centered
                    if (profiles.size() > 1) 
                    {
                        LinearLayout l = new LinearLayout(meMyselfAndI);
                        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(profileWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
                        l.setLayoutParams(llp);
                        l.setId(profiles.size() + 2);
                        l.setTag(profiles.size() + 2);
                        galleryLayout.addView(l);
                    }
                        
                    // The scroll is requested as a separate handler message, so it runs after this
                    // rebuild has returned rather than in the middle of it.
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();

                    bundle.putBoolean(SCROLL_TO_ACTIVE_PROFILE_MSG, true);

                    msg.setData(bundle);
                    handler.sendMessage(msg);

                }
            }
        });
    }

    /**
     * Changes views directly without posting to the UI thread, so callers must already be on it.
     * Offline shows the no-connection text and attention icon; online shows the general status
     * text and restores the last issue icon.
     */
    public void onInternetConnectionChanged(boolean active)
    {
        TextView status_text = (TextView) findViewById(R.id.issues_text);
        ImageView status_pic = (ImageView) findViewById(R.id.issues_pic);

        if (!active)
        {
            status_text.setText(getString(R.string.no_connection_));
            status_pic.setImageResource(R.drawable.newui_attention);
        }
        else
        {
            status_text.setText(getString(R.string.general_status));
            status_pic.setImageResource(status_pic_resource);
        }
    }

    // ******************************************************************************************** //
    // **************************************** OPTIONS MENU ************************************** //
    // ******************************************************************************************** //

    @Override
    @SuppressLint("ResourceType")
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        // The options menu is read from the xml resource folder, which is what the ResourceType
        // lint suppression covers.
        inflater.inflate(R.xml.menu, menu);

        return true;
    }

    /**
     * Each known item opens its screen and returns true; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        new Intent(this, InputCodeActivity.class);

        // Handle item selection.
        switch (item.getItemId())
        {
        case R.id.support:
            Intent i = new Intent(this, SupportActivity.class);
            startActivity(i);
            return true;
        case R.id.eula:
            Intent eulaintent = new Intent(this, EulaActivity.class);
            startActivity(eulaintent);
            return true;

        case R.id.about:
            Intent aboutActivity = new Intent(this, AboutActivity.class);
            // The license expiry time is added only while bound, because it comes from the
            // service's policy manager.
            if (mBound)
            {
                aboutActivity.putExtra("LicenseExpire", mService.getPolicyManager()
                        .getLicenseExpireTime());
            }
            startActivity(aboutActivity);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with RESULT_OK continues device-admin setup through
		// EnterpriseAgent.self. Every other result, including the code 0 this screen uses for its
		// own screens, causes no action here.
		if (requestCode == 2 ) {
			if (resultCode == RESULT_OK)
			{
				EnterpriseAgent.self.initDeviceAdminStep2();
			}
		}
	}

    /**
     * Sorts five permissions into granted, rationale-suggested (warnDenied) and plain denied.
     * Granted location starts location services at once, and granted phone-state and Wi-Fi set
     * their flags. The request is sent for the denied list only. Because this runs from both
     * onCreate and setup, its grant effects can happen more than once.
     */
    public void checkPermissions()
    {
        List<String> denied = new ArrayList<String>();
        List<String> warnDenied = new ArrayList<String>();
        
        if (ContextCompat.checkSelfPermission(this /* activity */, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this /* activity */, android.Manifest.permission.ACCESS_FINE_LOCATION)){
                warnDenied.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                denied.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            
        } else {
            startLocationServices();
        }        
        
        if (ContextCompat.checkSelfPermission(this /* activity */, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this /* activity */, android.Manifest.permission.READ_PHONE_STATE)){
                warnDenied.add(android.Manifest.permission.READ_PHONE_STATE);
            } else {
                denied.add(android.Manifest.permission.READ_PHONE_STATE);
            }
            
        } else {
            hasTelephony = true;
        }
        
        if (ContextCompat.checkSelfPermission(this /* activity */, android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this /* activity */, android.Manifest.permission.ACCESS_WIFI_STATE)){
                warnDenied.add(android.Manifest.permission.ACCESS_WIFI_STATE);
            } else {
                denied.add(android.Manifest.permission.ACCESS_WIFI_STATE);
            }
            
        } else {
            hasWifi = true;
        }
        
        if (ContextCompat.checkSelfPermission(this /* activity */, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this /* activity */, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                warnDenied.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                denied.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            
        } 

        if (ContextCompat.checkSelfPermission(this /* activity */, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this /* activity */, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                warnDenied.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                denied.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            
        } 
        
        // No request is sent when the denied list is empty.
        String[] fromDenied = denied.toArray(new String[denied.size()]);
        
        if (fromDenied.length > 0 ) {
            ActivityCompat.requestPermissions(this /* activity */,
                    fromDenied,
                    MY_PERMISSIONS_REQUEST_INDIRECT);
        }
        

        // The device-details timer needs both telephony and Wi-Fi managers; if either is still
        // missing, onRequestPermissionsResult tries again after the user answers.
        if (hasTelephony && hasWifi) {
            startDeviceDetailsTimer();
        }
    }
    
    /**
     * Access flags that are only ever set to true, here or in onRequestPermissionsResult, and are
     * checked together before the device-details timer starts.
     */
    boolean hasTelephony;
    boolean hasWifi = false;
    /**
     * Hands the agent the telephony and Wi-Fi managers from the application context, so they are
     * not tied to this activity.
     */
    private void startDeviceDetailsTimer() {
        EnterpriseAgent agent = EnterpriseAgent.getInstance();
        WifiManager wm = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        agent.startDeviceDetailsTimer(
                (TelephonyManager)this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE),
                wm);
    }
    
    
    /**
     * Starts location updates for the shared agent; any exception is logged and the screen carries
     * on.
     */
    private void startLocationServices() {
        EnterpriseAgent agent = EnterpriseAgent.getInstance();
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // Any earlier registration of the agent as a listener is removed first, since this
            // method can run from checkPermissions and again from a permission grant.
            mLocationManager.removeUpdates(agent);

            agent.startNormalLocationServices(mLocationManager);
            
        } catch (Exception e) {
            BDMobileUtils.outputDebugString(null, "Error requesting location updates", e);
        }
    }
    
    /**
     * Non-cancelable prompt: "yes" opens the system location settings, and "no" just closes the
     * dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.your_gps_disabled_enable_it).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // In case of api 23+ - runtime permission proposal
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Results are matched to permissions by position. Grants for phone state and Wi-Fi set
        // their flags and a location grant starts location services; refusals are ignored.
        for (int i=0; i<permissions.length; i += 1)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.READ_PHONE_STATE)) {
                    hasTelephony = true;
                }
                
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                    hasWifi = true;
                }
                
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startLocationServices();
                }
                
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                }
                
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                }
                
            }
            
            
        }
        
        // Flags set here and those already set by checkPermissions both count, so the timer starts
        // once the last of the two needed grants arrives.
        if (hasTelephony && hasWifi) {
            startDeviceDetailsTimer();
        }

    }

    public void startSrvSyncAnimation()
    {}

}
