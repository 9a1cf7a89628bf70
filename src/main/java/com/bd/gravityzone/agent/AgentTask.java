/*
 * Runnable run on behalf of the agent. It either calls a supplied Callable or dispatches a numeric
 * command. Command 2 decodes JSON data into a Policy, hands it to the policy manager and
 * broadcasts a policy-added event. Exceptions from either path are swallowed in run.
 */
package com.bd.gravityzone.agent;

import android.content.Intent;

import com.bd.gravityzone.policymodel.Policy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.Callable;

public class AgentTask implements Runnable{
	private int cmd;
	private String data;
	private EnterpriseAgent agent;
	/**
	 * One Gson instance is shared by all tasks.
	 */
	private static Gson gson = new GsonBuilder().create();
	
	Callable<Void> callable;
	
	public AgentTask(EnterpriseAgent agent, int cmd, String data){
		this.cmd = cmd;
		this.data = data;
		this.agent = agent;
	}
	
	public AgentTask(Callable<Void> callable){
		this.callable = callable;
	}
	
	@Override
	public void run(){
		try{
			// A Callable, when present, wins. The command constructor leaves callable null, and
			// the Callable constructor leaves cmd at 0, which does nothing.
			if(callable != null){
				callable.call();
			}else{
				switch(cmd){
					case 0:
						 //nothing to do
						break;
					case 2:
						setPolicy();
						break;
				}
			}
		}
		catch(Exception e){
			
		}
	}
	
	private void setPolicy(){
		// Any exception while decoding or adding ends the task without a broadcast, because run's
		// catch drops it.
		Policy policy = gson.fromJson(data, new TypeToken<Policy>(){}.getType());
		agent.getPolicyManager().addPolicy(policy);
		
		//Notify listeners that a policy was added
		Intent intent = new Intent("enable.package.name.agent.event");
		// The event code 2 mirrors command 2; listeners get the policy id from the second extra.
		intent.putExtra("constants.extras.event", 2);
		intent.putExtra("constants.extras.polid", policy.id);
		agent.sendBroadcast(intent);
	}
}
