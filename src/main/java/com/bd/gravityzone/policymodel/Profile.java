/*
 * Holds one profile's effective settings, named at construction, reusing GetPolicies types for
 * Wi-Fi, web, app control and password data.
 */
package com.bd.gravityzone.policymodel;

import java.util.List;

public class Profile
{
	public Profile ( String name)
	{
		super();
		this.name = name;
	}
	
    public String id = null;
    public String name = null;
    public int priority = 0;
    public String polid = null;
    public List<GetPolicies.Wifi> wifi;
    /**
     * The only object field created up front, with every flag off; webAccess, appControl and
     * password start null.
     */
    public GetPolicies.WebSecurity webSecurity = new GetPolicies.WebSecurity();
    public GetPolicies.WebAccessAndroid webAccess = null;
    public GetPolicies.AppControl appControl = null;
    
    public boolean allowRootedOrJailbroken = true;
    public boolean onInstallScan;
    public boolean onMountScan;
    public boolean USBDebuggingProtection;
    public boolean fullScan;
    public boolean storageEncryption;
    public GetPolicies.ParsedPassword password = null;
}
