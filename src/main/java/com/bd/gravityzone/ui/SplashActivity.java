/*
 * Entry screen that starts the EnterpriseAgent service and routes to either the enrollment-code
 * screen or the status screen, or shows a rooted-device or failed-auth dialog when launched with
 * those extras. On the first launch, recorded in default preferences, a splash layout stays for 3
 * seconds. In setup, a background thread waits on the activity's monitor until
 * onSplashScreenFinished clears splashScreenActive and notifies it, then starts the next activity
 * and finishes.
 */
package com.bd.gravityzone.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.utils.BDMobileUtils;

public class SplashActivity extends BindedActivity {
	/**
	 * Guarded by the activity's monitor; true until the splash delay ends or is skipped.
	 */
	boolean splashScreenActive=true;
	boolean showRooted=false;
	boolean showAuthFailed=false;
	
	public static final String SHOWED_SPLASH = "showed_splash";
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().hasExtra("rooted")){
			showRooted=true;
			setContentView(R.layout.splash);
		}else if(getIntent().hasExtra("authfail")){
			showAuthFailed=true;
			setContentView(R.layout.splash);
		}else {
			Intent eaintent=new Intent(this,EnterpriseAgent.class);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ContextCompat.startForegroundService(getApplicationContext(),eaintent);
			}else{
				startService(eaintent);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Only the key's presence matters, and commit writes it synchronously, so the 3-second
			// splash appears on the first launch only.
			if(!prefs.contains(SHOWED_SPLASH)) {
				setContentView(R.layout.splash);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SHOWED_SPLASH, true);
				editor.commit();
				Handler splashTimer = new Handler();
				splashTimer.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSplashScreenFinished();
					}
				},3*1000);
			}else{
				// On later launches the flag is cleared at once, so the waiting thread does not
				// block.
				onSplashScreenFinished();
			}
		}
	}

	@Override
	protected void setup() {
		if(showRooted){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setTitle(getString(R.string.rooted_device));
					builder.setMessage(getString(R.string.rooted_devices_not_allowed));
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Accepting the rooted-device dialog calls simAppReinstall with the
							// service, then closes the screen.
							BDMobileUtils.simAppReinstall(mService);
							dialog.dismiss();
							finish();
						}
					});
					AlertDialog al = builder.create();
					al.show();
				}
			});
		}else if(showAuthFailed){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
						builder.setTitle(getString(R.string.re_active));
						builder.setMessage(getString(R.string.dev_deleted));
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								BDMobileUtils.simAppReinstall(mService);
							}
						});
						AlertDialog al = builder.create();
						al.show();
					}catch (Exception x){
						Log.d("x","y");
					}

				}
			});
		}else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (SplashActivity.this) {
							// If the flag was already cleared, the thread skips wait, so an
							// earlier notify is never missed; wait releases the monitor while
							// blocked.
							if (splashScreenActive)
								SplashActivity.this.wait();
							Class<?> activity = InputCodeActivity.class;
							// Enrolled devices go to StatusActivity; an unbound service or an
							// unenrolled device leads to InputCodeActivity.
							if (mBound && mService.isEnrolled()) {
								activity = StatusActivity.class;
							}
		                    Intent intent = new Intent(SplashActivity.this,activity);
		                    startActivity(intent);
		                    finish();
		                }
	                } catch (Exception x) {
	                	BDMobileUtils.outputDebugString(null, "Error waiting for service bind", x);
	                }
		
				}

	
			}).start();
		}
	}
	
	private void onSplashScreenFinished() {
		synchronized (SplashActivity.this) {
			splashScreenActive = false;
			// Wakes the routing thread started in setup if it is waiting.
			SplashActivity.this.notify();
		}

	}

}
