/*
 * Shows the policy profiles known to the bound service and lets the user browse one and activate
 * it. setup selects the active profile and calls showProfileOptions, which registers with the
 * service, fills the dropdown ListView with all profiles and the ExpandableListView with the
 * selected profile's settings built by buildProfileValues. Choosing a dropdown row replaces the
 * selected profile and redraws. onActivateClick confirms with a dialog and then asks the service
 * to switch. The service can call onProfilesUpdate to rebuild the screen on the UI thread.
 */
package com.bd.gravityzone.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.ui.adapters.IssueAdapter;
import com.bd.gravityzone.ui.adapters.ProfileSettingsAdapter;
import com.bd.gravityzone.ui.adapters.ProfilesAdapter;
import com.bd.gravityzone.utils.BDMobileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfilesActivityNew extends BindedActivity {
	
	/**
	 * Tracks whether the dropdown list is open; onDropClick toggles it and onProfileClick resets
	 * it to closed.
	 */
	boolean showingSpinner=false;
	
	IssueAdapter adapter;
	
	List<Profile> profiles=null;
	
	/**
	 * The profile being displayed, which may differ from the active one.
	 */
	Profile profile=null;
	
	/**
	 * One list reused for the adapter; buildProfileValues clears and refills it on each call.
	 */
	List<GroupValues> profileValues=new ArrayList<GroupValues>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any Throwable during inflation is swallowed and only logged.
		try {
			setContentView(R.layout.profiles_newui);
		}catch (Throwable t) {
			Log.d("x", "y");
		}
	}

	/**
	 * Nothing is shown unless both the profile list and the selected profile are non-null; any
	 * exception is silently ignored.
	 */
	public void showProfileOptions() {
		try {
			mService.setProfilesActivityNew(this);
			final ListView lv = (ListView) findViewById(R.id.spinner);
			final ExpandableListView detailsList = (ExpandableListView) findViewById(R.id.details_list);
			profiles = mService.getProfiles();
			if(profiles!=null && profile != null) {
				final Button activate = (Button) findViewById(R.id.activate_button);
				// Profiles are compared by name; viewing the active profile disables the activate
				// button and greys it out.
				if ((profile.name).equals(mService.getActiveProfile().name)) {
					activate.setEnabled(false);
					activate.setBackgroundColor(Color.GRAY);
				} else {
					activate.setEnabled(true);
					activate.setBackgroundResource(R.drawable.newui_btnblue);
				}
				final TextView tv = (TextView) findViewById(R.id.no_profiles);
				// Hides the empty-state text and reveals the main content once there is something
				// to show.
				tv.setVisibility(View.GONE);
				final RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_all);
				rl.setVisibility(View.VISIBLE);
				Button btn_spinner = (Button) findViewById(R.id.btn_spinner);
				btn_spinner.setText(profile.name);
				buildProfileValues();
				ProfilesAdapter adapter = new ProfilesAdapter(this, R.layout.profile_layout, R.id.profile_label, profiles);
				lv.setAdapter(adapter);

				ProfileSettingsAdapter adapterProfile = new ProfileSettingsAdapter(this, profileValues);
				detailsList.setAdapter(adapterProfile);
			}
		} catch (Exception e) {

		}
	}
	
	public void onActivateClick(View v) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.change_profile));
			builder.setMessage(getString(R.string.are_you_sure_you_wish_to_switch_to_profile_)+profile.name);
			// The listener reads the profile field when Yes is pressed, so it switches to
			// whichever profile is selected at that moment.
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mService.changeProfile(profile.name,false);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}catch (Exception e) {
			BDMobileUtils.outputDebugString(this, getString(R.string.change_profile_error), e);
		}
	}

	public void setProfile(Profile choise) {
		this.profile = choise;
	}
	
	public Profile getProfile(){
		return this.profile;
	}
	
	@Override
	public void setup() {
		// Every call resets the selection to the active profile, so a service update discards
		// whatever the user was browsing.
		setProfile(mService.getActiveProfile());
		showProfileOptions();
	}

	public void onProfilesUpdate() {
		// setup touches views, so it is posted to the UI thread for callers on other threads.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setup();
				
			}
		});
	}

	public void onDropClick(View v) {
		if (showingSpinner == false) {
			ListView lv = (ListView) findViewById(R.id.spinner);
			lv.setVisibility(View.VISIBLE);
			showingSpinner = true;
		} else {
			ListView lv = (ListView) findViewById(R.id.spinner);
			lv.setVisibility(View.GONE);
			showingSpinner = false;
		}
	}

	public void onProfileClick(View v) {
		// The row's tag holds its position, with -1 meaning no profile; the profile is looked up
		// again by name through the policy manager.
		int position = (Integer) v.getTag();
		if(mBound && position != -1){
			String name = profiles.get(position).name;
			setProfile(mService.getPolicyManager().getProfile(name));
			showProfileOptions();
		}
		// The dropdown is closed whether or not a profile was picked.
		ListView lv = (ListView) findViewById(R.id.spinner);
		lv.setVisibility(View.GONE);
		showingSpinner = false;
	}
	
    /**
     * One expandable group: a parent row plus optional child rows.
     */
    public class GroupValues
    {
    	public NameValuePair parent = null;
        public List<NameValuePair> children = new ArrayList<NameValuePair>();
    }
    
    /**
     * A single displayed row: a localized title and a display value.
     */
    public class NameValuePair
    {
        public String title;
        public String value;
    }
    
    /**
     * When a profile is selected this always builds ten groups, in order: scan on install, scan on
     * mount, web access, web security, password lock, storage encryption, USB debugging, app
     * control, rooted devices and Wi-Fi; only web access and Wi-Fi can have children.
     */
    public void buildProfileValues() {
        profileValues.clear();

		if(profile == null) {
			return;
		}

        GroupValues g = new GroupValues();
        NameValuePair nvp = new NameValuePair();
        nvp.title = getString(R.string.scan_on_install);
        nvp.value = (profile.onInstallScan?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);
        
        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.scan_on_mount_sdcard);
        nvp.value = (profile.onMountScan?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.web_access);
        nvp.value = (profile.webAccess != null?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;

    	if (profile.webAccess != null) {
	        nvp = new NameValuePair();
	        nvp.title = getString(R.string.policy);
	        // web access policy: 1 = block, 2 = schedule, 3 = allow
	        if (profile.webAccess.profile == 1) {
	        	nvp.value = getString(R.string.block);
	        }
	        // A profile value other than 1, 2 or 3 leaves the policy row's value null.
	        if (profile.webAccess.profile == 3) {
	        	nvp.value = getString(R.string.allow);
	        } 
	        if (profile.webAccess.profile == 2) {
	        	nvp.value = getString(R.string.schedule);
	        }
	        g.children.add(nvp);

	        nvp = new NameValuePair();
	        nvp.title = getString(R.string.uses_exceptions);
	        nvp.value = (profile.webAccess.settings.webRules.useExceptions.enable?getString(R.string.on):getString(R.string.off));
	        g.children.add(nvp);
    	}
        
        profileValues.add(g);
        
        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.web_security);
        nvp.value = (profile.webSecurity != null && profile.webSecurity.enabled?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);
        
        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.lock_with_password);
        // Shown as off only when simple passwords are not allowed and the minimum length is 0;
        // e.g. allowSimple false with minLength 4 gives on, and allowSimple true with minLength 0
        // also gives on.
        nvp.value = ((!profile.password.allowSimple) && profile.password.minLength == 0?getString(R.string.off):getString(R.string.on));
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.storage_encryption);
        // Encryption is shown as not applicable below API 11, even when the profile requires it.
        if (profile.storageEncryption) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		nvp.value = getString(R.string.on);
        	} else {
        		nvp.value = getString(R.string.n_a);
        	}
        } else {
        	nvp.value = getString(R.string.off);
        }
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.usb_debugging_protection);
        nvp.value = (profile.USBDebuggingProtection?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.app_control);
        nvp.value = (profile.appControl != null && profile.appControl.enabled?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.allow_rooted_devices);
        nvp.value = (profile.allowRootedOrJailbroken?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        profileValues.add(g);

        g = new GroupValues();
        nvp = new NameValuePair();
        nvp.title = getString(R.string.wifi);
        // On when at least one network is configured, and each network then adds one child row.
        nvp.value = (profile.wifi != null && profile.wifi.size() > 0?getString(R.string.on):getString(R.string.off));
        g.parent = nvp;
        
        if (profile.wifi != null && profile.wifi.size() > 0) {
	        Iterator<GetPolicies.Wifi> it = profile.wifi.iterator();
	        while (it.hasNext()) {
	        	GetPolicies.Wifi wifi = it.next();
	        	nvp = new NameValuePair();
	        	nvp.title = wifi.name;
	        	// Only the exact string "None" is replaced by localized text; any other security
	        	// type is shown as the raw string.
	        	if (wifi.security.compareTo("None") == 0)
	        		nvp.value = getString(R.string.wifi_security_none);
	        	else
	        		nvp.value = wifi.security;
	        	g.children.add(nvp);
	        }
        }
        profileValues.add(g);
    }
}
