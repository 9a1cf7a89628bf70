package com.bd.gravityzone.policymodel;

import java.util.List;

public class GetPolicies2 {
	/**
	 * Holds the per-profile settings referenced by GetPolicies.Profile.
	 */
	public class Settings
    {
        public String websecurity;
        public GetPolicies.WebAccessAndroid webAccessAndroid;
        public List<GetPolicies.Wifi> wifi;
        public List<GetPolicies.Vpn> vpn;
        public GetPolicies.Scan scan;
    }
}
