/*
 * Maps a policy response onto typed objects. RootObject holds the auth, tasks and policies
 * results, and Policies lists policies to add, with their files, and policies to remove, each
 * identified by polid and appid. Each file's Content carries Settings, whose General part and
 * per-profile settings nest down to password, security, app control, web access, Wi-Fi and VPN
 * data. The key "Product.Registration" contains a dot, so it is bound through Gson's
 * SerializedName. ParsedPassword turns the string password limits into ints.
 */
package com.bd.gravityzone.policymodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetPolicies {

    public class RootObject
    {
        public Auth auth;
        public Tasks tasks;
        public Policies policies;
    }

    static public class Auth
    {
        public boolean result;    
    }
    
    static public class Tasks
    {
        public boolean result;    
    }

    public class Policies
    {
        public boolean result;
        /**
         * No initializer, so add and rem are null until assigned.
         */
        public java.util.List<Add> add;
        public java.util.List<Rem> rem;
    }
    
    public class Rem
    {
        public String polid;
        public int appid;    
    }
    
    public class PolicyRequest
    {
        public String polid;
        public int appid;
    }
    
    public class Add
    {
        public String polid;
        public int appid;
        public java.util.List<File> files;
    }
    
    public class File
    {
        public String name;
        public Content content;
    }
   
    
    public class Content
    {
        public int server_time;
        public String name;
        public boolean issettpol;
        public int appid;
        public String type;
        public String lockPassword;
        public int app;
        public Settings settings;
    }
    
    public class Settings
    {
        public General general;
        public java.util.List<Profile> profiles;
        
        @SerializedName("Product.Registration")
        public List<ProductRegistration> productRegistrations;
    }
    
    public static class ProductRegistration
    {
        public String name;
        public Input input;
    }
    
    public static class Input
    {
        public int howLong;
        public String feature;
    }
    
    public class Profile
    {
    	public String id;
        public String name;
        public int priority;
        public Conditions conditions;
        public ProfileSettings settings;
    }
    
    /**
     * Holds the per-profile settings referenced by Profile.
     */
    public class ProfileSettings
    {
        public String websecurity;
        public WebAccessAndroid webAccessAndroid;
        public List<Wifi> wifi;
        public List<Vpn> vpn;
        public Scan scan;
    }
    
    public class Conditions
    {
        public String wifiSSID;
        public Location location;
    }
    
    /**
     * radius is a String while the coordinates are doubles, so it needs parsing before any numeric
     * use.
     */
    public class Location
    {
        public double latitude;
        public double longitude;
        public String radius;
    }
    
    public class General
    {
        public String sdkLicense;
        public Password password;
        public Security security;
        public AppControl appControl;
    }
    
    static public class ParsedPassword
    {
    	public boolean allowSimple;
		public boolean requireAlphanumeric;
		public int minLength;
		public int minComplexChars;
		public int maxPinAge;
		public int autoLock;
		public int maxFailedAttempts;
		public int pinHistory;
		
		/**
		 * Copies both flags, then converts each string limit: null or the word "none" becomes 0,
		 * and any other text goes through Integer.parseInt. Example: minLength "6" gives 6, and
		 * maxPinAge "none" gives 0. Text that is neither numeric nor "none" throws
		 * NumberFormatException, and a null argument throws NullPointerException.
		 */
		public void buildFromPassword(Password oldPolicyPassword)
		{
			this.allowSimple = oldPolicyPassword.allowSimple;
			this.requireAlphanumeric = oldPolicyPassword.requireAlphanumeric;

			this.minLength =
				oldPolicyPassword.minLength != null && ! oldPolicyPassword.minLength.equals("none") ?
						Integer.parseInt(oldPolicyPassword.minLength): 0;
						
			this.minComplexChars = 
				oldPolicyPassword.minComplexChars != null && !oldPolicyPassword.minComplexChars.equals("none") ?
					Integer.parseInt(oldPolicyPassword.minComplexChars): 0;
						
			this.maxPinAge = 
				oldPolicyPassword.maxPinAge != null && !oldPolicyPassword.maxPinAge.equals("none") ?
					Integer.parseInt(oldPolicyPassword.maxPinAge): 0;
						
			this.pinHistory =
				oldPolicyPassword.pinHistory != null && !oldPolicyPassword.pinHistory.equals("none") ?
				Integer.parseInt(oldPolicyPassword.pinHistory): 0;
						
			this.maxFailedAttempts =
				oldPolicyPassword.maxFailedAttempts != null && !oldPolicyPassword.maxFailedAttempts.equals("none")?
				Integer.parseInt(oldPolicyPassword.maxFailedAttempts): 0;
						
			this.autoLock =
				oldPolicyPassword.autoLock != null && !oldPolicyPassword.autoLock.equals("none") ?
				Integer.parseInt(oldPolicyPassword.autoLock): 0;
		}
    }
    
    /**
     * Each limit is a String so it can hold either a number or "none";
     * ParsedPassword.buildFromPassword turns these into ints.
     */
    public class Password
    {
        public boolean allowSimple;
        public boolean requireAlphanumeric;
        public String minLength;
        public String minComplexChars;
        public String maxPinAge;
        public String autoLock;
        public String maxFailedAttempts;
        public String pinHistory;
    }
    
    public class Security
    {
        public AndroidSecurity androidSecurity;
        public OsChanges osChanges;
        public Compliance compliance;
    }
    
    public class Compliance
    {
        public String nonCompliancePersonal;
        public String nonCompliant;
    }
    
    public class OsChanges
    {
        public boolean allowRootedJailbroken;
    }
    
    /**
     * The initializers apply to any instance built through the constructor and not later
     * overwritten: apps allowed by default, software installation allowed, blacklist blocking off,
     * and a grace period of 24.
     */
    static public class AppControl
    {
        public boolean enabled;
        public boolean defaultAllow = true;
        public boolean blockBlacklistedOnAndroid = false;
        public boolean allowSoftwareInstallation = true;
        public int gracePeriod = 24;
        public List<AppListItem> appList;
    }
    
    static public class AppListItem
    {
        public boolean allow;
        public String appId;
        public String appName;
        public String OS;
    }
    
    /**
     * USB debugging protection starts on and on-access scanning off. webSecurity stays null until
     * set, whereas Profile creates its WebSecurity up front.
     */
    static public class AndroidSecurity
    {
    	public boolean USBDebuggingProtection = true;
    	public boolean onAccessScaning = false;
		public boolean scanStorageOnMount;
        public boolean storageEncryption;
        public WebSecurity webSecurity = null;
    }

    static public class WebSecurity
    {
    	public boolean enabled = false;
    	public boolean blockPhishing = false;
    	public boolean blockMalware = false;
    	public boolean blockFraud = false;
    	public boolean warnUntrusted = false;
    }

    static public class Scan
    {
        public boolean oninstall;
        public boolean onmountstorage;
    }
    
    public class WebAccessiOS
    {
        public boolean safariAllowAutoFill;
        public boolean safariForceFraudWarning;
        public boolean safariAllowJavaScript;
        public boolean safariAllowPopups;
        public int safariAcceptCookies;
        public boolean allowSafari;
    }

    public class WebAccessAndroid
    {
        public int profile;
        public boolean enable;
        public WebAccessSettings settings;
    }
    
    /**
     * Holds the web access settings referenced by WebAccessAndroid.
     */
    public class WebAccessSettings
    {
        public WebRules webRules;
        public List<Scheduler> scheduler;
    }
    
    static public class WebRules
    {
    	public UseExceptions useExceptions;
    }

    static public class UseExceptions
    {
    	public boolean enable;
    	public java.util.List<ExceptionsItem> exceptionsItems;
    }

    static public class ExceptionsItem
    {
    	public int permission;
    	public String webAddress;
    }

    
    /**
     * One scheduled day: an int day number with its list of intervals, each given by int start and
     * end values.
     */
    static public class Scheduler
    {
        public int day;
    	public java.util.List<Interval> intervals;
    }
    
    static public class Interval
    {
        public int end;
        public int start;    	
    }
    
    public class Wifi
    {
        public String name;
        public String password;
        public String passwordAndroid;
        public String security;
        public TCPIP TCPIP;
        public Proxy proxy;
    }

    static public class Vpn
    {
        public String groupName;
        public String secret;
        public String server;
        public String encryption;
        public String password;
        public String user;
        public VpnProxy proxy;
    }

    static public class TCPIP
    {
        public String configureIPv4;
        public String configureIPv6;
    }
    
    static public class Proxy
    {
        public String autoURL;
        public int port;
        public String server;
    }

    static public class VpnProxy
    {
        public String server;
        public int port;
        public String username;
        public String password;
    }    
}
