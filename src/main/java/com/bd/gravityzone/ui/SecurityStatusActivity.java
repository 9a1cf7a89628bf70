/*
 * Shows the progress of a device scan run by the bound EnterpriseAgent service and lists the
 * issues it found, letting the user delete a flagged file or uninstall a flagged package. With the
 * service bound, setup registers this activity with the service, loads the issue list into an
 * IssueAdapter and picks the scan-button layout. setProgress and onIssuesUpdate post their view
 * changes through runOnUiThread, so they can be invoked off the main thread. The service binding
 * opens in onStart and onResume and is dropped in onPause and onDestroy.
 */
package com.bd.gravityzone.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.IssueManager;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.ui.adapters.IssueAdapter;
import com.bd.gravityzone.utils.TextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecurityStatusActivity extends BindedActivity {
	/**
	 * Decides what onScanClick does: true cancels the running scan, false starts a new one.
	 */
	boolean scanningNow = false;
	/**
	 * Stays null until setup runs while bound, and onBtnClick ignores clicks until then.
	 */
	List<Issue> issues = null;
	IssueAdapter adapter;
	Drawable back;
	/**
	 * Set to true whenever a scan is started from onScanClick; this class never clears it.
	 */
	public static boolean isFullScan = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_status_new);
		// Static, so the flag outlives this instance; the end-of-scan branch of setProgress
		// refreshes issues once and clears it.
		if(getIntent().hasExtra("oldMalware"))
			fromOldMalware=true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// mBound is cleared before unbinding so that onResume binds again.
		if (mBound) {
			mBound=false;
			unbindService(mConnection);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mBound) {
			Intent serviceIntent = new Intent(this, EnterpriseAgent.class);
			serviceIntent.setAction("LocalBinder");
			bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
			Log.d("x","y");
		}
	}

	public void onBtnClick(View v){
		try{
			if(issues==null)
				return;
			// The button's tag must be an Integer row position; any other tag throws, and the
			// catch ignores the click.
			int position=(Integer)v.getTag();
			Issue item=adapter.getItem(position);
			// Titles starting with "/" are file paths: "/sdcard/a.apk" is deleted directly, while
			// "com.example.app" becomes the uri "package:com.example.app" for the system uninstall
			// screen.
			if(item.title.startsWith("/")){
				File f=new File(item.title);
				if(f.exists()) {
					// The issue is marked resolved and the list refreshed only when the delete
					// succeeds; the uninstall branch leaves the list unchanged.
					if (f.delete()){
						mService.getIssueManager().onIssueResolved(item.title);
						onIssuesUpdate(mService.getIssueManager().getIssues());
					}
				}
			}else{
				Uri packageURI = Uri.parse("package:" + adapter.getItem(position).title);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
			}
		}catch(Exception x){

		}
	}

	// Rows here only carry their remove button; the details open in IssuesActivity.
	public void onRowClick(View v){
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent = new Intent(this, EnterpriseAgent.class);
		bindService(serviceIntent,mConnection,BIND_AUTO_CREATE);
		Log.d("x","y");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBound){
			unbindService(mConnection);
		}
	}

    @Override
    protected void setup() {
        try {
            TextProgressBar progbar=(TextProgressBar)findViewById(R.id.progressBarWithText);
			progbar.setTextSize(15);
			progbar.setTextColor(Color.WHITE);

			// Without a bound service only the progress-bar styling applies.
			if(mBound){
                mService.setSecurityStatusActivity(this);
				onIssuesUpdate(mService.getIssueManager().getIssues());
                if(mService.isScanInProgress()){
                    setScanningLayout();
                }else{
                    setScanNowLayout();
                }
				// A null list from the manager is replaced by an empty one so the adapter always
				// has a list.
				issues=mService.getIssueManager().getIssues();
				if(issues==null){
					issues=new ArrayList<Issue>();
				}

				ListView lv = (ListView) findViewById(android.R.id.list);
				adapter = new IssueAdapter(this, issues);
				lv.setAdapter(adapter);

				// A START_SCAN extra starts a full scan at once unless one is already running.
				if(getIntent().getBooleanExtra("START_SCAN", false))
					if(!mService.isScanInProgress())
						onScanClick(null);
            }

	   } catch(Exception e) {
		   // Any failure while wiring the screen closes the activity.
		   finish();
		}
    }

	private void setScanningLayout(){
        scanningNow = true;
        // For task scans the button is hidden, so they can't be cancelled here; for other scans it
        // stays visible and acts as cancel.
        if(mService.isTaskScan()){
            ((Button)findViewById(R.id.scan_button)).setVisibility(View.GONE);
        }else{
            ((Button)findViewById(R.id.scan_button)).setVisibility(View.VISIBLE);
        }
    }

    private void setScanNowLayout(){
		scanningNow = false;
		((Button)findViewById(R.id.scan_button)).setVisibility(View.GONE);
	}

    public void onScanClick(View view){
		if (mBound) {
			// Switching to the scanning layout before asyncScan makes a second tap cancel the scan
			// and close the screen.
			if (scanningNow) {
				mService.cancelScan();
				finish();
			} else {
                setScanningLayout();
				isFullScan = true;
                mService.asyncScan(null);
			}
		}
	}

    public void onCancelClick(View view){
		if(mBound==true) {
		}
	}

	/**
	 * Last stage whose icons were switched: -1 none, 0 package list, 1 storage, 2 cloud query;
	 * this keeps each icon swap to once per stage.
	 */
	int lastStep=-1;
	static boolean fromOldMalware=false;
	public void setProgress(int actionType, String param, final int progress){
		if(progress == -1024) { // -1024 marks the end of the scan
			((ImageView) findViewById(R.id.server_query_icon)).setImageResource(R.drawable.checkmark);
			((TextProgressBar)findViewById(R.id.progressBarWithText)).setProgress(100);
			((TextProgressBar)findViewById(R.id.progressBarWithText)).setText(getString(R.string.scanned_100_));
			setScanNowLayout();

			if(fromOldMalware){
				IssueManager.getInstance().refreshIssues();
				fromOldMalware=false;
			}
			return;
		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextProgressBar progbar=(TextProgressBar)findViewById(R.id.progressBarWithText);
					// Negative values other than the end marker update only the step text and
					// icons.
					if(progress>=0) {
						progbar.setText(getString(R.string.scanning_) + progress + "%");
						progbar.setProgress(progress);
					}
					switch(actionType){
					case 1:
						if(lastStep!=0){
							lastStep=0;
							((ImageView) findViewById(R.id.app_scan_icon)).setImageResource(R.drawable.checkmark);
						}
						((TextView) findViewById(R.id.app_scan_text)).setText(R.string.app_scan_building_package_list_);
						break;
					case 2:
						if(param==null || param.isEmpty())
							break;
						// In stage 2, a param without a leading "/" is a package name; the first
						// path seen moves the display from app scan to storage scan.
						if(!param.startsWith("/")) {
							((TextView) findViewById(R.id.app_scan_text)).setText(getString(R.string.scanning_) + param);
						}else{
							if(lastStep!=1) {
								lastStep = 1;
								((ImageView) findViewById(R.id.app_scan_icon)).setImageResource(R.drawable.checkmark);
								((ImageView) findViewById(R.id.storage_scan_icon)).setImageResource(R.drawable.refreshmark);
								((TextView) findViewById(R.id.app_scan_text)).setText(R.string.app_scan);
							}
							((TextView) findViewById(R.id.storage_scan_text)).setText(getString(R.string.scanning_) + param);
						}
						break;
					case 3:
						if(lastStep!=2) {
							lastStep = 2;
							((ImageView) findViewById(R.id.storage_scan_icon)).setImageResource(R.drawable.checkmark);
							((ImageView) findViewById(R.id.server_query_icon)).setImageResource(R.drawable.refreshmark);
							((TextView) findViewById(R.id.storage_scan_text)).setText(R.string.storage_scan);
						}
						((TextView) findViewById(R.id.server_query_text)).setText(R.string.asking_cloud_);
						break;
					}
				}catch(Exception x){
				}
			}
		});
	}

	public void onIssuesUpdate(final List<Issue> issues){
		if(issues==null)
			return;
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (adapter != null)
						adapter.setIssues(issues);
					TextView status = (TextView) findViewById(R.id.status_text);
					ImageView img = (ImageView) findViewById(R.id.status_image);
					// For three issues the text is "3" followed by the _issues_found_ string, with
					// the critical image.
					if (issues.size() == 0) {
						status.setText(R.string.no_threats_were_found);
						img.setImageResource(R.drawable.newui_ok);
					} else {
						status.setText(issues.size() + getString(R.string._issues_found_));
						img.setImageResource(R.drawable.newui_critical);
					}
				}catch(Exception x){
				}
			}
		});
	}

	
}
