/*
 * Routes broadcast intents by action to the EnterpriseAgent: web-security URL results,
 * device-admin on and off, install or mount scan results, server and token registration, and
 * password-change wake-ups on a shared lock. The agent reference is static, so a receiver the
 * system creates with the no-argument constructor still uses the agent set by the last
 * one-argument construction.
 */
package com.bd.gravityzone.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bd.gravityzone.policymodel.Event;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.lantavia.websecurity.ResultInfo;

import java.util.ArrayList;

public class AgentReceiver extends BroadcastReceiver {
	/**
	 * Null until the one-argument constructor has run; a dispatch before that throws, and the
	 * outer handler in onReceive catches it.
	 */
	private static EnterpriseAgent			agent;
	
	public AgentReceiver(EnterpriseAgent agent) {
		AgentReceiver.agent = agent;	
	}
	public AgentReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{			
		    // A null action throws here and falls to the outer catch, which logs the error and
		    // returns.
		    if(intent.getAction().equals("com.lantavia.websecurity.URL_SCAN_RESULT")){
				try{
					// The inner catch silently swallows a failed cast or a failing
					// onWebSecResults, without the debug log that the outer catch writes.
					ResultInfo result = (ResultInfo) intent.getSerializableExtra("URL_RESULT");
					agent.onWebSecResults( result );
				}
				catch(Exception e){
				}
		    }
		    else if(intent.getAction().equals("ACTION_DEV_ADMIN_DISABLED")){
                agent.onDevAdminStatus( Event.Constants.DEV_ADMIN_STATE_OFF );
		    }
		    else if(intent.getAction().equals("ACTION_DEV_ADMIN_ENABLED")){
                agent.onDevAdminStatus( Event.Constants.DEV_ADMIN_STATE_ON );
		    }
		    else if(intent.getAction().equals("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
		    		|| intent.getAction().equals("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")){
		    	ArrayList results = ( ArrayList ) intent.getSerializableExtra( "RESULT_LIST" );
                // No policy id is passed, unlike the scan-finished path in ScanResponse.
                agent.onScanResults( results, null );
		    }
		    else if(intent.getAction().equals("ACTION_REG_SRV_TOKEN")){
		    	agent.setSrvAddr(intent.getStringExtra("SERVER"));
		    	agent.setToken(intent.getStringExtra("TOKEN"));
		    	// Server and token are stored before the check starts so that the asynchronous
		    	// check sees both.
		    	agent.asyncCheckCredentials();
		    }
		    else if(intent.getAction().equals("ACTION_DEV_ADMIN_PASS_CHANGED")){
			    // Wakes one thread waiting on the agent's shared lock; Java requires holding the
			    // monitor to call notify.
			    synchronized (EnterpriseAgent.applyPasswordRemiderLock) {
					EnterpriseAgent.applyPasswordRemiderLock.notify();
				}
		    }
		}
		catch(Exception e){
			BDMobileUtils.outputDebugString( null, "ERROR_AGENT_RECEIVE", e );
			return;
		}
	}
	 
	public void init(){
	}
	
	public void uninit(){
	}

}
