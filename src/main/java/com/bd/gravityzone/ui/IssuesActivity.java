/*
 * Lists the device's current compliance issues from the bound EnterpriseAgent service and lets the
 * user act on each one. onCreate binds to the service; when it connects, setup registers this
 * activity with it, fetches the issue list and attaches an IssueAdapter. The service can later
 * call onIssuesUpdate, which re-runs setup on the UI thread. Button taps go through onBtnClick,
 * which dispatches on the issue type to settings screens, uninstall prompts, a scan or other
 * activities. Results from certificate validation (request 2) and device-admin info (request 3)
 * come back through onActivityResult.
 */
package com.bd.gravityzone.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.ui.adapters.IssueAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IssuesActivity extends ListActivity {
	
	/**
	 * Assigned in onServiceConnected and null until then, so every handler that dereferences it
	 * depends on the binding having connected first.
	 */
	EnterpriseAgent mService;
	/**
	 * True from onServiceConnected until onServiceDisconnected; setup does nothing while it is
	 * false.
	 */
	boolean mBound = false;

	/**
	 * Stays null until setup runs, so onBtnClick treats null as "adapter not built yet" and
	 * ignores taps.
	 */
	List<Issue> issues=null;
	IssueAdapter adapter;
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to EnterpriseAgent, cast the IBinder and get the EnterpriseAgent instance
			EnterpriseAgent.LocalBinder binder = (EnterpriseAgent.LocalBinder) service;
			// The cast succeeds only when the binder passed in is the service's LocalBinder.
			mService = binder.getService();
			// The flag is set before setup because setup returns without doing anything while
			// mBound is false.
			mBound = true;
			setup();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mService keeps its old reference, but setup skips until
			// the service reconnects.
			mBound = false;
		}
	};
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.issues);		

        super.onStart();

        // Bind to EnterpriseAgent
        Intent intent = new Intent(this, EnterpriseAgent.class);
        intent.setAction("LocalBinder");
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later,
        // so the list stays empty until then.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d("x", "y");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate always binds, so the binding is released even when the service has not
		// connected yet or has disconnected.
		unbindService(mConnection);

	}
	
	public void onBack(View v){
		if(getIntent().hasExtra("FROM_NOTIFICATION")){
			// When opened from a notification, the status screen is started before finishing, so a
			// screen remains after this one closes.
			startActivity(new Intent(this,StatusActivity.class));
		}
		finish();
	}
	
	/**
	 * Synchronized so rapid taps are handled one at a time; issue types with no case below do
	 * nothing.
	 */
	public synchronized void onBtnClick(View v){
		ProgressDialog progress=null;
		try{
			
			if(issues==null){
				return;
			}
			// The button's tag must hold the row position as an Integer; any other tag throws and
			// is caught below.
			int position=(Integer)v.getTag();			
			Issue i = adapter.getItem(position);
			switch (i.type) {
			case Issue.ISSUE_TYPE_OLD_PASSWORD:
				mService.showPasswordScreenWithBackgroundCheck(true);
				break;
			case Issue.ISSUE_TYPE_USB_DEBUGGING:
				// Open developer settings, falling back to the application settings
				try {
					startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
				}catch (Exception e) {
					try{
						// Each fallback runs only if the previous startActivity threw, for example
						// because no activity handles that action.
						startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
					}catch (Exception ex) {
						try{
							startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
							}catch (Exception ex1) {
								ex1.printStackTrace();
							}
					}
				}
				break;
			case Issue.ISSUE_TYPE_OLD_MALWARE:
				SecurityStatusActivity.isFullScan = true;
				mService.asyncScan(null);
				Intent intent = new Intent(this, SecurityStatusActivity.class);
				intent.putExtra("oldMalware", true);
				startActivity(intent);
				System.out.println("asdsad");
				break;
			case Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP:
				// Iterates over a copy, so later changes to the issue manager's list do not affect
				// this loop; one uninstall prompt is opened per forbidden app.
				ArrayList<Issue> appControlIssues = new ArrayList<Issue>(mService.getIssueManager().getAppControlIssues());
				for(Issue issue : appControlIssues) {
					// For these issues extraInfo holds a package name, e.g. "com.example.app"
					// becomes "package:com.example.app".
					Uri packageURI = Uri.parse("package:" + issue.extraInfo);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					startActivity(uninstallIntent);
				}
				break;
			case Issue.ISSUE_TYPE_FORBIDDEN_APP:
				Uri packageURI = Uri.parse("package:" + i.extraInfo);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
				break;
			case Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT:
				mService.showPasswordScreenWithBackgroundCheck(true);
				break;
			case Issue.ISSUE_TYPE_PASSWORD_EXPIRED:
				mService.showPasswordScreenWithBackgroundCheck(true);
				break;
			case Issue.ISSUE_TYPE_MALWARE:
				// Indeterminate, non-cancelable dialog; the finally block dismisses it, so it is
				// shown only while this call runs.
				progress=ProgressDialog.show(this, "",getString(R.string.removing_)+i.title, true,false);
				// A title starting with "/" is a file path that is deleted directly, and the issue
				// is resolved only if the delete succeeds; any other title is used as a package
				// name for an uninstall prompt.
				if(i.title.startsWith("/")){
					File f=new File(i.title);
					if(f.exists()){
						if(f.delete()){
							mService.getIssueManager().onIssueResolved(i.title);
						}
					}
				}else{
					Uri packageURI2 = Uri.parse("package:" + adapter.getItem(position).title);
					Intent uninstallIntent2 = new Intent(Intent.ACTION_DELETE, packageURI2);
					startActivity(uninstallIntent2);
					
				}
				break;
			case Issue.ISSUE_TYPE_NOT_ENCRYPTED:
				// ACTION_START_ENCRYPTION needs API 11 (Honeycomb); on older devices the tap does
				// nothing.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					Intent encrypt=new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
					encrypt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(encrypt);
				}
				break;
			case Issue.ISSUE_TYPE_ENCRYPT_DEVICE:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					Intent encrypt=new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
					encrypt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(encrypt);
				}
				break;
			case Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS:
			case Issue.ISSUE_TYPE_LICENSE_EXPIRED: {
				Intent settingsIntent = new Intent(this, InputCodeActivity.class);
				settingsIntent.putExtra("settings", true);
				startActivity(settingsIntent);
				break;
			}
			case Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED: {
				// Request code 3 is handled in onActivityResult, which then asks the system to add
				// the device admin.
				startActivityForResult(new Intent(this, DeviceAdminInfoActivity.class), 3);
				break;
			}
			case Issue.ISSUE_TYPE_SSL_ERRORS: {
				Intent certIntent = new Intent(this, ValidateCertificateActivity.class);
				certIntent.putExtra("restObj", i.sslExtraInfo);
				// Request code 2 is handled in onActivityResult.
				startActivityForResult(certIntent, 2);
				break;
			}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs on both normal and exceptional exit; any failure while dismissing is ignored.
			if(progress!=null){
				try{
					progress.dismiss();
				}catch (Exception e) {
				
				}
			}
		}
	}
		
	public void onRowClick(View v){
		
		View details=v.findViewById(R.id.details);
		View detailsArrow=v.findViewById(R.id.detailsArrow);
		// Details expand only when the arrow is visible; in every other case they are hidden.
		if(details.getVisibility()==View.GONE && detailsArrow.getVisibility() != View.GONE){
			details.setVisibility(View.VISIBLE);
			v.invalidate();
		}else{
			details.setVisibility(View.GONE);
			v.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mService!=null){
			// On each resume, threads waiting on the service's reminder lock are woken; notifyAll
			// requires holding that monitor.
			synchronized (mService.USBDebuggingEnabledReminderLock) {
				mService.USBDebuggingEnabledReminderLock.notifyAll();
			}
		}
	}

	/**
	 * Rebuilds the adapter from the service's current list on every call; a null list becomes an
	 * empty one so the adapter always gets a list.
	 */
	private void setup(){
		if(mBound){
			mService.setIssuesActivity(this);
			issues=mService.getIssueManager().getIssues();
			if(issues==null){
				issues=new ArrayList<Issue>();
			}
			ListView lv=(ListView)findViewById(android.R.id.list);
			adapter=new IssueAdapter(this, issues);
			lv.setAdapter(adapter);
		}
	}
	
	/**
	 * The passed list is not used: setup fetches a fresh list, and runOnUiThread lets callers on
	 * other threads update the views.
	 */
	public void onIssuesUpdate(final List<Issue> issues) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setup();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
			   // A missing extra defaults to 2, which is treated as "don't allow".
			   int res = data.getIntExtra("Result", 2);
			   if (res == 1) {
				   Log.d("Enrollment", "Allow problem certificates");
				   // The SSL issue is removed first so the refreshed list no longer shows it.
				   mService.getIssueManager().removeIssue(Issue.ISSUE_TYPE_SSL_ERRORS);
				   onIssuesUpdate(mService.getIssueManager().getIssues());
			   } else if ( res == 2) {
				   Log.d("Enrollment", "Don't allow problem certificates");
			   }
			}
	    } else if (requestCode == 3 && resultCode == RESULT_OK){
       	   Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
           // Asks the system to activate this app's device admin component, with an explanatory
           // message.
           i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mService.getDevAdminCompName());
           i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.dev_admin_please_accept_the_following));
           i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
           startActivity(i);
   		}
	}
}
