/*
 * Collects a management server address and an activation token, typed in or read from a scanned QR
 * code, and hands them to the bound service for enrollment. onCreate requests permissions and
 * builds the screen, and setLayout rebuilds it between a full and a compact layout while carrying
 * typed text across. Once the base class reports the service link, setup registers the activity
 * with the service and, when launched with the "settings" extra, pre-fills the fields.
 * onActivateClick pushes the new pair to the service on a worker thread after saving the old pair.
 * onCheckCallback then either opens the status screen or rolls the pair back and shows a
 * certificate prompt or an error. onActivityResult handles the scan result (request 0) and the
 * certificate decision (request 2).
 */
package com.bd.gravityzone.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.comm.RestClient;
import com.bd.gravityzone.shared.DeviceInfo;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InputCodeActivity extends BindedActivity {
	
	/**
	 * Gson target for a scanned QR payload of the form {"url": ..., "token": ...}; a key missing
	 * from the JSON leaves its field null.
	 */
	private class QRData {
		public String url;
		public String token;
	}
	
	/**
	 * Address and token the service held just before onActivateClick overwrote them, kept so
	 * onCheckCallback can restore them after a failed check.
	 */
	private String oldSrvAddr = null;
	private String oldToken = null;
	
	/**
	 * Set true only by checkPermissions when READ_PHONE_STATE is already granted; hasWifi is the
	 * same for ACCESS_WIFI_STATE. A later grant in onRequestPermissionsResult does not set either
	 * flag.
	 */
	boolean hasTelephony;
	boolean hasWifi = false;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	self = this;
    	try
    	{
	        super.onCreate(savedInstanceState);
	  
        	// Runs before any layout exists; the user's answers arrive asynchronously in
        	// onRequestPermissionsResult.
        	checkPermissions();

	        // First pass, so there is no text to carry over and no keyboard: the full layout is
	        // used unless the screen was opened from settings.
	        setLayout(false, false);
	        EditText editText = (EditText) findViewById(R.id.token_value);
	       
    		Button scanBtn = (Button)findViewById(R.id.scanqrcode_button);
            PackageManager pm = getPackageManager();
            // FEATURE_CAMERA_FRONT exists from API 9, so newer devices keep scanning enabled if
            // either a back or a front camera exists, while older ones check only the main camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){ 
                if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                	scanBtn.setEnabled(false);
                }
            } else {
                if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                	scanBtn.setEnabled(false);
                }
            }
	
	        // Focus on the token field rebuilds the screen: gaining it switches to the compact
	        // layout, losing it restores the normal one, and typed text is kept both times.
	        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	// Remembers the last state so the layout is rebuilt only on a real gain or loss,
	        	// not on a repeated callback with the same value.
	        	private boolean prevFocus = false;
	
	        	@Override
	        	public void onFocusChange(View v, boolean hasFocus) {
	        		try {					
	        			if (hasFocus && !prevFocus) {
	        				setLayout(true, true);
	        			} else if (!hasFocus && prevFocus) {
	        				setLayout(true, false);
	        			}
	        			prevFocus = hasFocus;
	        		}
	        		catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        });
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * setContentView inflates fresh, empty views, so with saveState the server and token text is
     * read out of the old views first and written into the new ones afterwards. The compact layout
     * is chosen when opened from settings or when virtualKeyboard is true; for example, no
     * settings extra and virtualKeyboard true gives input_code_compact. Settings mode hides the
     * logo and relabels activate as save, and the null checks let a layout without those views
     * through. Otherwise the back button is hidden.
     */
    public void setLayout(boolean saveState, boolean virtualKeyboard) {
    	String srvAddr = "";
    	String token = "";
    	boolean fromSettings = false;
    	
    	// setup removes this extra once the service is bound, so any later rebuild, such as one
    	// caused by a focus change, treats the screen as a normal launch.
    	if (getIntent().hasExtra("settings")) {
    		fromSettings = true;
    	}

    	if (saveState) {
    		srvAddr = ((EditText)findViewById(R.id.server_value)).getText().toString();
    		token = ((EditText)findViewById(R.id.token_value)).getText().toString();
    	}

    	setContentView(fromSettings || virtualKeyboard ? R.layout.input_code_compact : R.layout.input_code);

    	if (saveState) {
    		((EditText)findViewById(R.id.server_value)).setText(srvAddr);
    		((EditText)findViewById(R.id.token_value)).setText(token);
    	}

    	if (getIntent().hasExtra("settings")) {
    		View logoView = findViewById(R.id.logofull);
    		if (logoView != null) {
    			logoView.setVisibility(View.GONE);
    		}
            
    		Button activate = (Button) findViewById(R.id.activate_button);
    		if (activate != null) {
    			activate.setText(getString(R.string.save));
    		}
    	} else {
            Button backButton = (Button) findViewById(R.id.backbutton);
            backButton.setVisibility(View.INVISIBLE);
           
    		TextView topbar = (TextView) findViewById(R.id.topbar);
            // Fresh WRAP_CONTENT params replace every rule the layout gave the top bar.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Centers the top bar once the back button is hidden.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            topbar.setLayoutParams(params);
    	}
    }

    public void onBack(View v) {
        finish();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-checked on every resume; the null check covers a resume that happens before the
    	// service is bound.
    	if (mService != null && mService.isRemoteControlled()) {
    		// Could not finish this activity. Put statusActivity on top
    		Intent statusIntent = new Intent(this, StatusActivity.class);
    		statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(statusIntent);
    		finish();
    	}
    }
    
    /**
     * Clears the server field only after Yes in a confirmation dialog, while No just closes it. An
     * error while building the dialog is logged through BDMobileUtils instead of being thrown.
     */
    public void onDeleteServer(View v) {
    	try {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.app_name));
    		builder.setMessage(getString(R.string.delete_value_conf));
    		
    		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TextView serverTxt = (TextView) findViewById(R.id.server_value);
                    serverTxt.setText("");
                    dialog.dismiss();
                }
    		});

    		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
    		});

    		builder.create().show();
    	}
    	catch(Exception e) {
    		BDMobileUtils.outputDebugString(this, getString(R.string.change_profile_error), e);
    	}
    }
    
    /**
     * Same confirmation flow as onDeleteServer, applied to the token field.
     */
    public void onDeleteToken(View v) {
    	try {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.app_name));
    		builder.setMessage(getString(R.string.delete_value_conf));
    		
    		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TextView tokenTxt = (TextView) findViewById(R.id.token_value);
                    tokenTxt.setText("");
                    dialog.dismiss();
                }
    		});

    		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
    		});

    		builder.create().show();
    	}
    	catch(Exception e) {
    		BDMobileUtils.outputDebugString(this, getString(R.string.change_profile_error), e);
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance's destroy from wiping the handle a newer
        // instance set in onCreate.
        if (self == this) {
            self = null;
        }
    }
    
    public static Activity self;
    
    /**
     * Registers this activity with the service only when bound. In settings mode the extra is
     * consumed here, so the pre-fill runs once per intent and does not overwrite later edits.
     */
    @Override
    protected void setup() {
    	Log.d("x", "y");
    	
    	if (mBound) {
    		mService.setInputCodeActivity(this);
    	}
    	
    	if (mBound && getIntent().hasExtra("settings")) {
    		getIntent().removeExtra("settings");
    		
    		if (!TextUtils.isEmpty(mService.getSrvAddr())) {
    			String srvAddr = mService.getSrvAddr().substring(0, mService.getSrvAddr().indexOf("/epc.js"));
                TextView srvAddrTxt = (TextView) findViewById(R.id.server_value);
                srvAddrTxt.setText(srvAddr);
    		}
    		
    		if (!TextUtils.isEmpty(mService.getToken())) {
    			TextView tok = (TextView) findViewById(R.id.token_value);
                tok.setText(mService.getToken());
    		}
    	}
    	
    	Log.d("x", "y");
    }
    
    static private String buildCompleteUrl(String Url) {
		Url = Url.toLowerCase();
		if (!Url.startsWith("https://") && !Url.startsWith("http://")) {
			Url = "https://" + Url;
		}
		if (!Url.endsWith("/")) {
			Url += "/";
		}
		Url += "epc.js";
    	return Url;
    }
    
    /**
     * Does nothing unless bound. The progress dialog is stored in the dialog field so
     * onCheckCallback can close it. The outcome is not known here; it comes back later through
     * onCheckCallback.
     */
    public void onActivateClick(View v) {
    	if (mBound) {
    		DeviceInfo.getInstalledApplications(getBaseContext());
    		
    		dialog = ProgressDialog.show(this, getString(R.string.activating), getString(R.string.please_wait_), true);
    		
    		Thread th = new Thread(new Runnable() {
    		    public void run() {
    		    	try {
    		    		String Url = ((EditText) findViewById(R.id.server_value)).getText().toString();
    		    		String token = ((EditText) findViewById(R.id.token_value)).getText().toString();

    		    		// A QR-filled address goes through the same normalization as a typed one.
    		    		Url = buildCompleteUrl(Url);
    		    		
    		    		// Checked again because the service link can drop between the click and
    		    		// the thread running.
    		    		if (mBound) {
    		    			// Saved before the overwrite; the failure branch of onCheckCallback
    		    			// passes these back to restoreSrvAddrAndToken.
    		    			oldSrvAddr = mService.getSrvAddr();
    		    			oldToken = mService.getToken();
    		    			    		    	
    		    			mService.setSrvAddrAndToken(Url, token);
    		    		} else {
    		    			((TextView) findViewById(R.id.invalid_data_label)).setText(R.string._network_problem_occured);
    		    			((TextView) findViewById(R.id.invalid_data_label)).setVisibility(View.VISIBLE);
    		    		}    		    		
    		    	} catch (Exception e){
    		    		e.printStackTrace();
    		    	}
    		    }
    		});

    		th.start();
    	}
    }
    
    /**
     * May be called from a non-UI thread, so all work is posted to the UI thread. On success the
     * service starts a sync, the status screen opens and this screen finishes. On failure the old
     * pair is restored first, then the user sees either the certificate screen or an
     * invalid-credentials message.
     */
    public void onCheckCallback(final boolean success, final RestClient.RestCertError restError) {
    	runOnUiThread(new Runnable() {
		     public void run() {
		    	 if (success) {
		    		 mService.asyncSynchronize();

		    		 // start the status activity
		    		 Intent statusIntent = new Intent(InputCodeActivity.this, StatusActivity.class);
		    		 // CLEAR_TOP brings an existing StatusActivity in the task forward and removes
		    		 // the activities above it, instead of stacking another copy.
		    		 statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		 startActivity(statusIntent);
		    		 
		    		 if(dialog != null) {
			    		 dialog.dismiss();
		    		 }
		    		 
		    		 finish();
		    	 } else {
		    		 mService.restoreSrvAddrAndToken(oldSrvAddr, oldToken);
		    		 
		    		 if(dialog != null) {
			    		 dialog.dismiss();
		    		 }
		    		 
		    		 if (restError != null && restError.hasCertError()) {
		    			 Intent i = new Intent(InputCodeActivity.this, ValidateCertificateActivity.class);
		    		     i.putExtra("restObj", restError);
		    			// use startActivityForResult to obtain the return value
		    		     startActivityForResult(i, 2);
		    		 } else {
		    			 ((TextView) findViewById(R.id.invalid_data_label)).setText(R.string._invalid_credentials);
			    		 ((TextView) findViewById(R.id.invalid_data_label)).setVisibility(View.VISIBLE);
		    		 }
		    	 }
		     }
		});
    }

    /**
     * Progress dialog created by onActivateClick; it is null until the first activation, so
     * onCheckCallback checks it before dismissing.
     */
    ProgressDialog dialog;
    
    public void onPrivacyPolicy(View v) {
    	startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse("https://www.lantavia.com/site/view/legal-privacy.html")));
    }
    
    /**
     * Sends the SCAN action in QR mode under request code 0. When no installed app handles it,
     * startActivityForResult throws and the catch shows a dialog offering to open a scanner's
     * store page. The dialog uses the Material alert theme from Lollipop on. A failure to open the
     * store is ignored, and No just closes the dialog.
     */
    public void onScanQRCode(View v) {
        // create an intent msg to launch the code scanner
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        }catch (Throwable e) {
            AlertDialog.Builder dlg = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				dlg = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
			} else {
				dlg = new AlertDialog.Builder(this);
			}

			dlg.setTitle(R.string.barcode_scanner_required)
				.setMessage(getString(R.string.requires_bardcode_scanner_plus) +
							getString(R.string.without_it_manually_activation_details) + getString(R.string.would_you_like_to_download_now))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Intent opening the scanner's store page
							Uri marketUri = Uri.parse("market://details?id=com.srowen.bs.android");
							Intent zxingMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
							startActivity(zxingMarketIntent);
						} catch (Exception e1) {
							// Intent launching market,  it failed
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Request 0 is the QR scan; a cancelled scan changes nothing. A payload that Gson cannot
    	// parse shows the invalid-QR toast and leaves the fields as they were.
    	if (requestCode == 0) {
    		if (resultCode == RESULT_OK) {
    			try {
    				String contents = intent.getStringExtra("SCAN_RESULT");
    				
    				Gson gson = new Gson();

    				Type collectionType = new TypeToken<QRData>(){}.getType();
    				final QRData qrdata = gson.fromJson(contents, collectionType);
    		     
    				// onActivityResult already runs on the UI thread, so this runnable executes at
    				// once, inside the surrounding try.
    				runOnUiThread(new Runnable() {
    					public void run() {
    						((EditText)InputCodeActivity.this.findViewById(R.id.server_value)).setText(qrdata.url);
    						((EditText)InputCodeActivity.this.findViewById(R.id.token_value)).setText(qrdata.token);
    					}
    				});
    		
    				// the scanned contents hold the token, so they are not logged
    				Log.d("TAG", "contents received");
    			} catch (Exception e) {
    				Toast.makeText(getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
    			}
    		}
    	} else if (requestCode == 2) {
    		if (resultCode == RESULT_OK) {
    			// A missing Result extra defaults to 2 and is treated as a refusal. Only 1 (allow)
    			// and 2 (refuse) are handled, and a cancelled result does nothing.
    			int certChoice = intent.getIntExtra("Result", 2);
    			if (certChoice == 1) {
    				Log.d("Enrollment", "Allow problem certificates");
		    		 
    				// clean the error message
    				((TextView) findViewById(R.id.invalid_data_label)).setVisibility(View.INVISIBLE);

    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setTitle(getString(R.string.app_name));
    				builder.setMessage(getString(R.string.try_erolling_again));
    		
    				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
    				{
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                	dialog.dismiss();
		                	// performClick runs the activate button's click handler, so confirming
		                	// the dialog restarts enrollment with whatever is in the fields now.
		                	Button activate = (Button) findViewById(R.id.activate_button);
		                	if (activate != null) {
		                		activate.performClick();
		                	}
		                }
    				});

    				builder.create().show();
    			} else if (certChoice == 2) {
    				Log.d("Enrollment", "Don't allow problem certificates");

    				// set the error message
    				((TextView) findViewById(R.id.invalid_data_label)).setText(R.string._invalid_server_certificate);
    				((TextView) findViewById(R.id.invalid_data_label)).setVisibility(View.VISIBLE);
    			}
    		}
    	}
    }
    
	/**
	 * Sorts each of five permissions that are not yet granted into one of two lists. It goes into
	 * listPermissions when the platform says a rationale should be shown, and into
	 * listRequestPermission otherwise. Only the second list is requested, in one batch under
	 * MY_PERMISSIONS_REQUEST_INDIRECT. For example, if only Wi-Fi state is missing and has never
	 * been refused, the request holds just ACCESS_WIFI_STATE. No request is made when that list is
	 * empty.
	 */
	public void checkPermissions() {
 		 List<String> listRequestPermission = new ArrayList<String>();
 		 List<String> listPermissions = new ArrayList<String>();
 		 
 		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
 		        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
 		            listPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
 		        } else {
 		            listRequestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
 		        }
 		 }
 		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
 		        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
 		        	listPermissions.add(Manifest.permission.READ_PHONE_STATE);
 		        } else {
 		        	listRequestPermission.add(Manifest.permission.READ_PHONE_STATE);
 		        }
 		 } else {
 		     hasTelephony = true;
 		 }
 		 
 		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
		        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_WIFI_STATE)) {
		        	listPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		        } else {
		        	listRequestPermission.add(Manifest.permission.ACCESS_WIFI_STATE);
		        }
		 } else {
		     hasWifi = true;
		 }
		 
	     if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
	        	listPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	        } else {
	        	listRequestPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	        }
	        //Permission not enabled
	     }
		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	listPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        } else {
	        	listRequestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }
	        //Permission not enabled
	     }
 		 	
 		 String[] permissionStackRequest = listRequestPermission.toArray(new String[listRequestPermission.size()]);
 		 
 		 if(permissionStackRequest.length > 0) {
	 		 ActivityCompat.requestPermissions(this,
	                 permissionStackRequest,
	                 MY_PERMISSIONS_REQUEST_INDIRECT);
 		 }
	}
    
    /**
     * Passes the application context's telephony and Wi-Fi managers to the shared agent
     * singleton's device-details timer.
     */
    private void startDeviceDetailsTimer() {
		EnterpriseAgent agent = EnterpriseAgent.getInstance();
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Service.WIFI_SERVICE);
		agent.startDeviceDetailsTimer((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE), wifiManager);
	}
    
    /**
     * Removes the agent as a location listener before starting it again, so an earlier
     * registration is dropped first. Any exception, such as a missing location permission, is
     * logged through BDMobileUtils and not thrown.
     */
    private void startLocationServices() {
		EnterpriseAgent agent = EnterpriseAgent.getInstance();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.removeUpdates(agent);
			
	    	agent.startNormalLocationServices(locationManager);
		} catch (Exception ex) {
			BDMobileUtils.outputDebugString(null, "Error requesting location updates", ex);
		}

    }
    
    public static final int MY_PERMISSIONS_REQUEST_DIRECT = 99;
    /**
     * checkPermissions sends its batch under INDIRECT; onRequestPermissionsResult does not look at
     * the request code, so both values are handled the same way.
     */
    public static final int MY_PERMISSIONS_REQUEST_INDIRECT = 100;

	/**
	 * Walks permissions and grantResults in parallel, since the platform gives them the same
	 * length. Only a granted ACCESS_FINE_LOCATION triggers work, by starting location services.
	 * Other grants fall into empty branches, and denials are skipped.
	 */
	@Override
	  public void onRequestPermissionsResult(int requestCode,
	     String permissions[], int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
					// Permission Granted
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_WIFI_STATE)) {
					// Permission Granted
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
					// Permission Granted
					startLocationServices();
			        
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// Permission Granted
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Permission Granted
				} 
			}
		}
	}
}
