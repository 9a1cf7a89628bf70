package com.bd.gravityzone.policymodel;

import java.util.List;

public class GetPolicies3 {
	/**
	 * Holds the web access settings referenced by GetPolicies.WebAccessAndroid.
	 */
	public class Settings
    {
        public GetPolicies.WebRules webRules;
        public List<GetPolicies.Scheduler> scheduler;
    }

    public class PolicyRequest
    {
        public String polid;
        public int appid;
    }
}
