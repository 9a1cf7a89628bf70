/*
 * Base class for screens that need the EnterpriseAgent service. It binds while the screen is
 * started and unbinds when it is stopped. It calls the subclass's setup only after the binder has
 * delivered the service into mService.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bd.gravityzone.agent.EnterpriseAgent;

public abstract class BindedActivity extends Activity {

	public EnterpriseAgent mService;
	protected boolean mBound = false;

	protected ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			EnterpriseAgent.LocalBinder binder = (EnterpriseAgent.LocalBinder) iservice;
			mService = binder.getService();
			mBound = true;
			// setup runs after mService is set, so subclasses can use the service there. It runs
			// again on every new connection.
			setup();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		if (!mBound) {
			Intent intent = new Intent(this, EnterpriseAgent.class);
			intent.setAction("LocalBinder");
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			Log.d("x", "y");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			// mBound is cleared before unbinding, so the next onStart binds again.
			mBound = false;
			unbindService(mConnection);
		}
		Log.d("x", "Y");
	}

	protected abstract void setup();

}
