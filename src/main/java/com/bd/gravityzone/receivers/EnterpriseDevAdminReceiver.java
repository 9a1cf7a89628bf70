/*
 * Receives device-administrator callbacks from Android and turns them into app-level actions.
 * Enable, disable and password-change events are re-sent as plain broadcasts that carry the
 * original extras, so other components can react to them. Disabling also removes the Wi-Fi
 * networks whose names were saved under the "wifis" preference. Password change and password
 * expiry hand control to the EnterpriseAgent singleton, which updates its state and then re-runs
 * the policy manager's non-compliance check.
 */
package com.bd.gravityzone.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bd.android.shared.BDLogging;
import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.NonComplianceAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseDevAdminReceiver extends DeviceAdminReceiver
{
	/**
	 * One shared Gson instance, used here to parse the stored Wi-Fi list from JSON.
	 */
	public static final Gson gson = new GsonBuilder().create();
	Thread worker = null;
	Object syncObj = new Object();
	boolean wipe = false;

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		Log.d("TAG", "DEVICE ADMIN is enabled.");
		Intent intentbr = new Intent();
		intentbr.setAction("ACTION_DEV_ADMIN_ENABLED");
		intentbr.putExtras(intent);
		context.sendBroadcast(intentbr);
	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try
		{
			Intent intentbr = new Intent();
			intentbr.setAction("ACTION_DEV_ADMIN_DISABLED");
			intentbr.putExtras(intent);
			context.sendBroadcast(intentbr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The "wifis" preference holds a JSON array of strings. When it is missing or parses to
		// nothing, the null check below puts in an empty list, so the removal call always gets a
		// list.
		List<String> networksList = gson.fromJson(prefs.getString("wifis", ""), new TypeToken<ArrayList<String>>()
		{
		}.getType());
		if (networksList == null)
			networksList = new ArrayList<String>();

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		NonComplianceAgent.doRemoveWifis(wifiManager, networksList);
		// The removals are persisted with saveConfiguration, and its boolean result is logged.
		BDLogging.Log_WARNING("Removed: " + wifiManager.saveConfiguration());
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		// Android shows this text to the user who asks to disable the admin, before the disable is
		// confirmed.
		return context.getResources().getString(R.string.alert_non_compliant);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent)
	{
		Intent intentbr = new Intent();
		intentbr.setAction("ACTION_DEV_ADMIN_PASS_CHANGED");
		intentbr.putExtras(intent);
		context.sendBroadcast(intentbr);
		EnterpriseAgent service = EnterpriseAgent.getInstance();
		// The agent's own password-change handling runs first, so the compliance check that
		// follows evaluates the state after it.
		service.applyLogicForPasswordChanged();
		service.getPolicyManager().checkNonComplianceIssues();
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent)
	{
		Toast.makeText(context, R.string.device_password_expire, Toast.LENGTH_LONG).show();

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		long expiration = dpm.getPasswordExpiration(new ComponentName(context,
							EnterpriseDevAdminReceiver.class));
		// Milliseconds left until expiry. For example, an expiration of 1,000,000 and a current
		// time of 1,000,500 give a delta of -500, so the password counts as expired and the agent
		// is told. A positive delta only shows the toast.
		long delta = expiration - System.currentTimeMillis();
		boolean expired = delta < 0L;
		if (expired)
		{
			EnterpriseAgent service = EnterpriseAgent.getInstance();
			service.applyLogicForPasswordDidExpire();
			service.getPolicyManager().checkNonComplianceIssues();
		}
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent)
	{
		Log.d("x", "y");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class decodes the intent and calls the matching callback above.
		super.onReceive(context, intent);
	}

}
