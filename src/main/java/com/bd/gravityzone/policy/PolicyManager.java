/*
 * Keeps the policies pushed by the management server, keyed by id, and persists them in the
 * agent's shared preferences. From them it derives the active profile, the license expiry, the
 * non-compliance action and web-access decisions. parsePolicies is the entry point. It
 * deserializes a server response and turns each added file into a Policy for addPolicy, which
 * either queues it as an asynchronous device task or stores it and re-picks the active profile. It
 * then removes the listed ids and saves. Mutators only set the dirty flag, and savePolicies writes
 * nothing unless that flag is set. The lock and scan flags are written separately by saveTasks so
 * restartActiveTasks can replay them. checkCompliance compares the agent's compliance flags with
 * the last stored verdict, then runs or reverses the configured action and syncs the issue list.
 */
package com.bd.gravityzone.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bd.android.shared.NotInitializedException;
import com.bd.gravityzone.agent.AgentTask;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.NonComplianceAgent;
import com.bd.gravityzone.policymodel.Event;
import com.bd.gravityzone.policymodel.GetPolicies;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.policymodel.Policy;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.policymodel.Task;
import com.bd.gravityzone.ui.SecurityStatusActivity;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PolicyManager
{    
    /**
     * Fallback password passed to NonComplianceAgent.doLock by doSyncLockTask when
     * agent.getLockPassword() returns null.
     */
    public static final String LOCK_DEV_PASSWORD = "YOUR_LOCK_PASSWORD";      
    /**
     * Filled by parsePolicies from the decrypted lockPassword of a received file, which also puts
     * it into the preferences editor; doSyncLockTask reads the password from the agent, not from
     * this field.
     */
    public String lockPassword = null;
    /**
     * Policies keyed by id, except that the license policy is always stored under the key
     * "license", so a newly received license replaces the previous one.
     */
    private Map<String, Policy> policies = new HashMap<String, Policy>();
    private Profile activeProfile = null;
    /**
     * The constructor overwrites both action fields with stored values that default to "ignore", a
     * string none of the doNonCompliantAction branches matches, so nothing runs until a settings
     * policy sets a real action.
     */
    private String nonComplianceAction = "denyAccess";
    private String nonComplianceActionPersonal = "denyAccess";
    /**
     * Only the exact value "enterprise" selects nonComplianceAction; any other value selects
     * nonComplianceActionPersonal. parsePolicies sets it from the id of an ownership policy.
     */
    private String ownership = "enterprise";
    /**
     * Id of the last stored policy that was neither a task, a license nor an ownership policy. Its
     * part before the last underscore decides in addPolicy whether the active profile is kept.
     */
    private String currentPolicyId = null;	
    /**
     * Set by every mutation; savePolicies writes the policy state only while this is true and then
     * clears it.
     */
    private boolean dirty = false;
    /**
     * Both task flags are persisted by saveTasks on every change so restartActiveTasks can replay
     * an unfinished lock or scan after the process restarts.
     */
    private boolean lockTaskActive = false;
    private boolean scanTaskActive = false;
    /**
     * In-memory only, so the replay in restartActiveTasks happens at most once per PolicyManager
     * instance.
     */
    private boolean restartedActiveTasks = false;
    private EnterpriseAgent agent;
    NonComplianceAgent nAgent = new NonComplianceAgent();
    /**
     * Reason values returned by getBlockedReason: the first for a block by the profile or its
     * schedule, the second for a block by a web-rule exception.
     */
    public static final String WEB_ACCESS_SCHEDULER = "SCHEDULER";
    public static final String WEB_ACCESS_WEB_CONTROL = "WEB_CONTROL";

    public PolicyManager(EnterpriseAgent agent)
    {
        this.agent = agent;	
        // If any read throws, the fields already read keep their stored values and the rest keep
        // their initializers; only a log line records the failure.
        try
        {
      
            lockTaskActive = this.agent.getPrefs().getBoolean("lockTaskActive", false);
            scanTaskActive = this.agent.getPrefs().getBoolean("scanTaskActive", false);           
            nonComplianceAction = this.agent.getPrefs().getString("nonComplianceAction", "ignore");
            nonComplianceActionPersonal = this.agent.getPrefs().getString("nonComplianceActionPersonal", "ignore");
            ownership = this.agent.getPrefs().getString("ownership", "enterprise");
            // The stored JSON strings are turned back into objects with the agent's shared Gson
            // instance, using TypeToken to keep the generic map type.
            activeProfile = EnterpriseAgent.gson.fromJson(this.agent.getPrefs().getString("activeProfile", ""), new TypeToken<Profile>() {}.getType());
            policies = EnterpriseAgent.gson.fromJson(this.agent.getPrefs().getString("policies", ""), new TypeToken<Map<String, Policy>>() {}.getType());
            currentPolicyId = EnterpriseAgent.gson.fromJson(this.agent.getPrefs().getString("currentPolicyId", ""), new TypeToken<String>() {}.getType());
        }catch (Exception e)
        {
            BDMobileUtils.outputDebugString(null, "Error creating policyManager");
        }		
        // Guarantees a non-null map after construction, even when nothing was stored or parsing
        // failed, so later methods can iterate without checks.
        if (policies == null)
        {
            policies = new HashMap<String, Policy>();
        }       
    }

    public synchronized void addPolicy(Policy p)
    {
        // Task policies are turned into a Task that carries the policy's type and id and handed to
        // the async executor; the policy is also stored so constructPolicyRequests keeps reporting
        // its id.
        if (p.isTask)
        {
            Task t = new Task();
            t.type = p.type;
            t.polid = p.id;
            asyncExecutePolicyTask(t);
            policies.put(p.id, p);
        }else
        if (p.isLicense)
        	policies.put("license", p);
        else
        {
            // Compares the id prefixes before the last underscore, for example "settings_3"
            // against "settings_2" gives "settings" on both sides, so they count as the same.
            boolean policyIdFormSame = false;			
			// The catch covers a null currentPolicyId on the first policy and ids without an
			// underscore: lastIndexOf returns -1 and substring(0, -1) throws, so the flag stays
			// false.
			try
			{
				if (p.id.substring(0, p.id.lastIndexOf('_')).equals(currentPolicyId.substring(0, currentPolicyId.lastIndexOf('_'))))
					policyIdFormSame = true;				
			}catch(Throwable e) { }
           
            policies.put(p.id, p);
            // Ownership policies are stored but do not move currentPolicyId, so they never break
            // the prefix comparison for the next settings policy.
            if (!p.isOwnership) currentPolicyId = p.id;
            // Committed at once, unlike the rest of the policy state, which waits for
            // savePolicies.
            agent.getEditor().putString("currentPolicyId", currentPolicyId).commit();

            if (p.profiles.size() > 0)
            {
                // Keeps a profile with the same name as the current one, but only when the new
                // policy has the same id prefix. Example: active "Work", new "settings_4" after
                // "settings_3" with "Work" as the third profile, so that third profile is chosen.
                // With a different prefix the first profile is used.
                Profile ap = getActiveProfile();
                boolean changed = false;
                if (ap != null)
                {
                    for (Profile pk : p.profiles)
                    {
                        if (pk.name.equals(ap.name))
                        {                     
							activeProfile = pk;
							changed = true;									
                            break;
                        }					
                    }                     					
                }               
                if (!policyIdFormSame || !changed)
                activeProfile = p.profiles.get(0);		
			}
        }
        // Reached on all three routes, but nothing is written here; callers such as parsePolicies
        // call savePolicies afterwards.
        dirty = true;
    }

	synchronized private void doSyncLockTask()
    {
        try
        {
            // The flag is set and persisted before the lock is attempted, so a restart replays the
            // lock through restartActiveTasks even if this attempt throws.
            setLockTaskActive(true);
      
            String password = agent.getLockPassword();
            if (password!=null)
                NonComplianceAgent.doLock(agent.getmDPM(), agent.getDevAdminCompName(), agent.getLockPassword());
            else
                NonComplianceAgent.doLock(agent.getmDPM(), agent.getDevAdminCompName(), LOCK_DEV_PASSWORD);
        }catch (Throwable e)
        {
            BDMobileUtils.outputDebugString(null, "DEVICE LOCKED REMOTELY WITH HACK(can only unlock from console)");
        }
    }
	
	    synchronized private void doSyncUnlockTask()
    {
        try
        {
            // Clears the persisted lock flag first. It then drops the password minimum length to 0
            // and the quality to unspecified, sets the maximum time to lock to 600000 ms (10
            // minutes), and calls resetPassword, logging its boolean result.
            setLockTaskActive(false);
            agent.getmDPM().getPasswordQuality(agent.getDevAdminCompName());
            agent.getmDPM().getPasswordQuality(null);
            agent.getmDPM().setPasswordMinimumLength(agent.getDevAdminCompName(), 0);
            agent.getmDPM().setPasswordQuality(agent.getDevAdminCompName(), DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            agent.getmDPM().getPasswordQuality(agent.getDevAdminCompName());
            agent.getmDPM().getPasswordQuality(null);
            agent.getmDPM().setMaximumTimeToLock(agent.getDevAdminCompName(), 600000L);
            BDMobileUtils.outputDebugString(null, "DEVICE UNLOCKED REMOTELY: " + agent.getmDPM().resetPassword("", 0));
			Log.d("Tag", "doSyncUnlockTask: DEVICE UNLOCKED REMOTELY");
        }catch (Throwable e)
        {
            BDMobileUtils.outputDebugString(null, "ERROR_UNLOCK WITH ERROR: " + e.getMessage());
        }finally
        {          
            BDMobileUtils.outputDebugString(null, "DEVICE UNLOCKED REMOTELY WITH HACK");
			Log.d("Tag", "doSyncUnlockTask: DEVICE UNLOCKED REMOTELY WITH HACK");
        }
    }
	
	synchronized private void doSyncWipeTask()
    {
        try
        {
            // Waits five seconds before wiping; an interrupt only cuts the wait short and the wipe
            // still runs. The monitor is held during the sleep, so other synchronized methods of
            // this manager block meanwhile.
            Thread.sleep(5000);
        }catch (InterruptedException ie)
        {}
        NonComplianceAgent.doWipe(agent.getmDPM());
        BDMobileUtils.outputDebugString(null, "DEVICE IS NOW BEING WIPED  ... not really ;)");
    }
	
     /**
      * Not synchronized; it only wraps the work in an AgentTask and hands it to
      * agent.executeAgentTask, so the action runs later on whatever thread the agent uses.
      */
     public void asyncExecutePolicyTask(final Task task)
    {
        AgentTask at = new AgentTask(new Callable<Void>()
        {

            @Override
            public Void call()
            {
                try
                {
                    // Prepares a Looper for this thread if it has none, for code further down that
                    // needs one on the calling thread.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    // Without a valid license the task is dropped silently: no action and no
                    // event.
                    if (!agent.isValidLicense())
                        return null;

                    agent.getmDPM().isAdminActive(agent.getDevAdminCompName());
                    // Types 1024 and 1040 lock, 1025 and 1041 unlock, 1026 and 1042 wipe, 1027 and
                    // 1043 scan, and 1028 and 1044 locate. Any other type does nothing here but
                    // still reaches the event report below.
                    switch (task.type)
                    {
                    case 1040: // admin lock device
                    {
                        doSyncLockTask();
                        break;
                    }
                    case 1024: // admin lock device
                    {
                        doSyncLockTask();
                        break;
                    }
                    case 1025: // admin unlock device
                    {
                        doSyncUnlockTask();
                        break;
                    }
                    case 1026: // admin wipe device
                    {
                        doSyncWipeTask();
                        break;
                    }
                    case 1027: // admin scan
                    {
                        // Persists the scan flag before starting, so restartActiveTasks replays
                        // the scan as type 1043 if the process dies mid-scan.
                        setScanTaskActive(true);
                        BDMobileUtils.outputDebugString(null, "SCAN STARTED REMOTELY");
						SecurityStatusActivity.isFullScan= true;
                        agent.asyncScan(task.polid);
                        break;
                    }
                    case 1043: // admin scan
                    {
                        setScanTaskActive(true);
                        BDMobileUtils.outputDebugString(null, "SCAN STARTED REMOTELY");
                        SecurityStatusActivity.isFullScan = true;
                        agent.asyncScan(task.polid);
                        break;
                    }
                    case 1042: // admin wipe device
                    {
                        doSyncWipeTask();
                        break;
                    }
                    case 1041: // admin unlock device
                    {
                        doSyncUnlockTask();
                        break;
                    }
                    case 1028:
                    case 1044: // admin locate device
                    {
                        // Prefers the location the agent already holds; otherwise takes the most
                        // accurate last-known fix from the enabled providers and caches it on the
                        // agent.
                        if (agent.getLocation() == null)
                        {
                            Location loc = getLastKnownLocation();
                            agent.setLocation(loc);
                        }
                        if (agent.getLocation() != null)
                        {
                            // Builds a locate event whose date is Unix seconds and whose radius is
                            // the fix accuracy. It sends the event at once with sendEvent rather
                            // than queueing it, then asks the agent for a finer fix.
                            Event e = new Event();
                            e.name = "none";
                            e.type = Event.Constants.EVT_MOBILE_ANDROID;
                            e.subtype = Event.Constants.EVST_LOCATE;
                            e.desc = 1;
                            Event.LocationData d = new Event.LocationData();
                            d.date = String.valueOf((System.currentTimeMillis() / 1000));
                            d.altitude = agent.getLocation().getAltitude();
                            d.longitude = agent.getLocation().getLongitude();
                            d.latitude = agent.getLocation().getLatitude();
                            d.radius = agent.getLocation().getAccuracy();
                            e.data = d;
                            agent.getEventManager().sendEvent(String.valueOf(Event.Constants.EVT_MOBILE_ANDROID), 1, agent.getEventBuilder().composeEventData(e));
                            agent.requestFineLocationEvent();
                        }else
                        {
                            BDMobileUtils.outputDebugString(null, "Locate task: no location available (probably, the providers are disabled on the device)");
                            Log.d("Tag", "call:Locate task: no location available (probably, the providers are disabled on the device) ");
                        }
                        break;
                    }

                    }
                   
					// Runs after the switch for every task that did not throw. A task with a
					// policy id queues an event named after that id, and only type 1027 also gets
					// the policy-started subtype. Tasks with a null id, as from restartActiveTasks
					// or doLock, report nothing.
					if (task.polid != null && task.type != 1027)
                    {
                        Event e = new Event();
                        e.name = task.polid;
                        agent.getEventManager().addEvent(String.valueOf(task.type), 1, agent.getEventBuilder().composeEventData(e));
                    }
					else if (task.polid != null && task.type == 1027)
                    {
                        Event e = new Event();
                        e.name = task.polid;
						e.subtype = Event.Constants.EVST_POLICY_STARTED;	
                        agent.getEventManager().addEvent(String.valueOf(task.type), 1, agent.getEventBuilder().composeEventData(e));
                    }
					
                }catch (Exception e)
                {
                    // Exceptions are logged and swallowed, so a failed task never reaches the
                    // executor as an error.
                    BDMobileUtils.outputDebugString(null, "Error executing task", e);
                }
                return null;
            }
        });

        agent.executeAgentTask(at);
    }
    
   /**
    * Returns the fix with the smallest accuracy radius among the enabled providers, or null when
    * none has a cached fix. Example: gps at 30 m and network at 500 m, so the gps fix is chosen.
    */
   private Location getLastKnownLocation()
    {
        LocationManager mLocationManager = (LocationManager) agent.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location best = null;
        for (String provider : providers)
        {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null)
            if (best==null || l.getAccuracy()<best.getAccuracy())
                best = l;
        }
        return best;
    }
	
	   /**
	    * Returns srvTime + amTime of a license policy with a non-zero amTime, for example 1000000
	    * + 86400 = 1086400. It returns 0 when there is no such policy or an exception occurs.
	    * Unlike checkAMLicense it does not check the current time.
	    */
	   public long getLicenseExpireTime ()
    {
        long time = 0;
        try{
            Collection<Policy> ps = policies.values();
            Iterator<Policy> it = ps.iterator();
            long mlexp = 0;         
            while (it.hasNext())
            {
                Policy p = it.next();
                if (p.isLicense)
                {
                    if (p.amTime != 0)
                    {						
                        mlexp = p.srvTime + p.amTime;
                    }
                }
            }
            time = mlexp;
        }catch (Exception e)
        {}
		
        return time;
    }
	
	   /**
	    * Unlike addPolicy, this saves immediately, so a profile chosen elsewhere survives a
	    * restart at once.
	    */
	   public synchronized void setActiveProfile(Profile active)
    {
        activeProfile = active;
        dirty = true;
        savePolicies();
    }

    public synchronized void removePolicy(String polid)
    {
        // Removing an unknown id is a no-op but still marks the state dirty.
        policies.remove(polid);
        dirty = true;
    }

    public synchronized Profile getActiveProfile()
    {
        return activeProfile;
    }

    /**
     * Scans the policies in HashMap order and returns the first profile with that name, so when
     * two policies hold the same name which one is returned is unspecified; returns null if none
     * matches.
     */
    public synchronized Profile getProfile(String name)
    {
        Collection<Policy> ps = policies.values();
        Iterator<Policy> it = ps.iterator();
        while (it.hasNext())
        {
            Policy p = it.next();
            List<Profile> profiles = p.profiles;
            Iterator<Profile> itprofiles = profiles.iterator();

            while (itprofiles.hasNext())
            {
                Profile cp = itprofiles.next();
                if (cp.name.equals(name))
                {
                    return cp;
                }
            }
        }
        return null;
    }

    public synchronized List<Profile> getProfiles()
    {
        // Flattens the profiles of all policies into one list in HashMap order; the policy count
        // is only the initial capacity.
        List<Profile> list = new ArrayList<Profile>(policies.size());
        Collection<Policy> ps = policies.values();
        Iterator<Policy> it = ps.iterator();
        while (it.hasNext())
        {
            Policy p = it.next();
            List<Profile> profiles = p.profiles;
            Iterator<Profile> itprofiles = profiles.iterator();
            while (itprofiles.hasNext())
            {
                Profile cp = itprofiles.next();
                list.add(cp);
            }        
        }
        return list;
    }

    /**
     * Write-through: each call commits both task flags immediately through saveTasks.
     */
    public void setLockTaskActive(boolean lockTaskActive)
    {
        this.lockTaskActive = lockTaskActive;
        saveTasks();
    }

    public void setScanTaskActive(boolean scanTaskActive)
    {
        this.scanTaskActive = scanTaskActive;
        saveTasks();
    }

    public boolean getLockTaskActive()
    {
        return lockTaskActive;
    }

    public boolean getScanTaskActive()
    {
        return scanTaskActive;
    }

    /**
     * Clears the policies and the active profile, then writes everything. The actions, ownership
     * and task flags are rewritten with their in-memory values, and currentPolicyId is left
     * untouched.
     */
    public void reset()
    {
        policies.clear();
        activeProfile = null;
        dirty = true;
        save();
    }
	
	/**
	 * Replays the persisted lock (1040) and scan (1043) once. The null policy id means neither
	 * replay sends a task event.
	 */
	public void restartActiveTasks()
    {
        if (restartedActiveTasks)
            return;
        if (lockTaskActive)
        {
            Task t = new Task();
            t.type = 1040;
            t.polid = null;
            asyncExecutePolicyTask(t);
        }

        if (scanTaskActive)
        { //scan
            Task t = new Task();
            t.type = 1043;
            t.polid = null;
            asyncExecutePolicyTask(t);
        }
        restartedActiveTasks = true;
    }
	
	/**
	 * The lock, unlock and wipe helpers only queue a task with a null policy id, so they return at
	 * once and the device action runs asynchronously.
	 */
	synchronized private void doLock()
    {
        Task t = new Task();
        t.type = 1040;
        t.polid = null;
        asyncExecutePolicyTask(t);
    }

    synchronized private void undoLock()
    {
        Task t = new Task();
        t.type = 1041;
        t.polid = null;
        asyncExecutePolicyTask(t);       
    }

    synchronized private void doWipe()
    {
        Task t = new Task();
        t.type = 1042;
        t.polid = null;
        asyncExecutePolicyTask(t);        
    }

    synchronized private void doDenyAccess()
    {        
         
         // Marks access as denied and removes the Wi-Fi networks, with the removal bracketed by
         // the start/end Wi-Fi operation calls the agent requires.
         agent.setDenyAccess(true);
         agent.startWiFiOperations();
         agent.removeWiFis();
         agent.endWiFiOperations(); 
        
    }

    synchronized private void undoDenyAccess()
    {
        // Clears the deny flag first. If the agent is not initialized, the exception is swallowed
        // and the profile settings, including Wi-Fi, are not reapplied.
        agent.setDenyAccess(false);
        try
        {
            agent.startWiFiOperations();
            agent.applyProfileSettings();
            agent.endWiFiOperations();
        }catch (NotInitializedException e)
        {
        }
       
    }

    synchronized private void doUnlink()
    {
       
         // Removes the Wi-Fi networks and then hands over to BDMobileUtils.simAppReinstall.
         agent.startWiFiOperations();
         agent.removeWiFis();
         agent.endWiFiOperations(); 
         BDMobileUtils.simAppReinstall(agent);        
    }

    synchronized private void doNonCompliantAction(String nonComplianceAction)
    {
        // Unknown strings such as "ignore" match no branch and do nothing; a null action throws
        // NullPointerException.
        if (nonComplianceAction.equals("lock"))
            doLock();
        else if (nonComplianceAction.equals("wipe"))
            doWipe();
        else if (nonComplianceAction.equals("denyAccess"))
            doDenyAccess();
        else if (nonComplianceAction.equals("unlink"))
            doUnlink();
    }

    synchronized private void undoNonCompliantAction(String nonComplianceAction)
    {
        // Only lock and denyAccess can be reversed; wipe and unlink have no undo.
        if (nonComplianceAction.equals("lock"))
            undoLock();
        else if (nonComplianceAction.equals("wipe"))
        {}
        else if (nonComplianceAction.equals("denyAccess"))
            undoDenyAccess();
        else if (nonComplianceAction.equals("unlink"))
        {}
    }

    synchronized public void checkCompliance(int numTries)
    {
        // The action is chosen by ownership at call time.
        String action = getNonComplianceAction();
        boolean compliant = true;  
      
        // Six agent flags decide compliance. Expired or non-compliant passwords and a disabled
        // device admin only raise issues below and do not change this verdict.
        if (agent.hasOldMalware ||             
            agent.hasOldPassword ||            
            agent.hasUsbDebuggingEnabled ||           
            agent.isRooted ||
			agent.storageNotEncrypted || 
            agent.hasOldBlockedApps)
       
            compliant = false;

        // A disabled device admin is handled on its own. A persisted flag makes denyAccess run
        // only once per disable, and the matching branch reverses it once after re-enabling.
        if (agent.hasDeviceAdminDisabled && !agent.hasDeviceAdminDisabledAfterProcessing)
        {
            // we have not processed this event yet, so do the required action
            doNonCompliantAction("denyAccess");
            agent.getEditor().putBoolean("hasDeviceAdminDisabledAfterProcessing", true).commit();
        }else if (!agent.hasDeviceAdminDisabled && agent.hasDeviceAdminDisabledAfterProcessing)
        {
            // The condition reduces to compliant or an action other than "denyAccess". Example:
            // still non-compliant with action "denyAccess", so access stays denied; with action
            // "lock", denyAccess is lifted.
            if (compliant || (!compliant && !action.equals("denyAccess")))
            {
                // we have not processed this event yet, so do the required
                // action
                undoNonCompliantAction("denyAccess");
            }
            agent.getEditor().putBoolean("hasDeviceAdminDisabledAfterProcessing", false).commit();
        }
       
        // Acts only on a change from the previous verdict in agent.isCompliant, so repeated
        // non-compliant checks do not rerun the action.
        if (!compliant && agent.isCompliant)
        {
            // we have not processed this event yet, so do the required action
            doNonCompliantAction(action);           
            // For unlink the method returns before syncing issues and storing the verdict.
            if (action.equals("unlink"))
                return; // the agent starts over as a fresh install
        }else if (compliant && !agent.isCompliant)
            undoNonCompliantAction(action);
		
		checkNonComplianceIssues();
       
        // The verdict is stored only after the actions and issues, so the next call compares
        // against this outcome.
        agent.isCompliant = compliant;
        agent.getEditor().putBoolean("isCompliant", agent.isCompliant).commit();
    }

    /**
     * Each agent flag maps to one issue type, added while true and removed while false, so the
     * issue list mirrors the current flags after every call.
     */
    public void checkNonComplianceIssues()
    {
        if (agent.hasDeviceAdminDisabled)
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED);
        else
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED);

        if (agent.hasOldMalware)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_OLD_MALWARE);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_OLD_MALWARE);
        }

        if (agent.hasOldPassword)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_OLD_PASSWORD);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_OLD_PASSWORD);
        }
		
		if (agent.passwordDidExpire)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_PASSWORD_EXPIRED);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_PASSWORD_EXPIRED);
        }
		
		if (agent.passwordIsNotCompliant)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT);
        }

        if (agent.hasUsbDebuggingEnabled)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_USB_DEBUGGING);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_USB_DEBUGGING);
        }

        if (agent.hasOldBlockedApps)
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP);
        }

        // The rooted issue is raised only when the agent's active profile disallows rooted
        // devices, although checkCompliance counts any rooted device as non-compliant.
        if (agent.isRooted && !(agent.getActiveProfile().allowRootedOrJailbroken))
        {
            agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS);
        }else
        {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS);
        }
		
		// When encryption is required but missing, exactly one of two issue types is kept, chosen
		// by isEncryptionAnIssue. Otherwise both are removed and the agent is asked to check
		// whether there was an encryption issue before.
		if (agent.storageEncryptionRequired && !agent.storageEncrypted) {
            if (agent.isEncryptionAnIssue()) {
                agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_ENCRYPT_DEVICE);
                agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_NOT_ENCRYPTED);
            } else {
                agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_NOT_ENCRYPTED);
                agent.getIssueManager().addUniqueIssue(Issue.ISSUE_TYPE_ENCRYPT_DEVICE);
            }
        } else {
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_ENCRYPT_DEVICE);
            agent.getIssueManager().removeIssue(Issue.ISSUE_TYPE_NOT_ENCRYPTED);
            agent.checkWasEncryptionIssue();
        }

        // Refreshes once, after all the adds and removes.
        agent.getIssueManager().refreshIssues();
    }
	
	 /**
	  * Starts as valid, so with no license policy it returns true. A license fails when amTime is
	  * 0 or srvTime + amTime is before now: srvTime 1000, amTime 500 and now 1600 give 1500 <
	  * 1600, so false.
	  */
	 public boolean checkAMLicense() throws NotInitializedException
    {
        boolean result = true;
        try
        {
            Collection<Policy> ps = policies.values();
            Iterator<Policy> it = ps.iterator();
            while (it.hasNext())
            {
                Policy p = it.next();
                if (p.isLicense)
                {
                    int currentTime = BDMobileUtils.getUnixTime();
                    if (p.amTime == 0 || p.srvTime + p.amTime < currentTime)
                        result = false;
                    
                }
            }
        }catch (Exception e)
        {}
        // Both license checks report to the same onLicenseStatus, so the agent keeps whichever
        // result was reported last.
        agent.onLicenseStatus(result);
        return result;
    }

    public boolean checkWSLicense() throws NotInitializedException
    {
        boolean result = true;
        try
        {
            Collection<Policy> ps = policies.values();
            Iterator<Policy> it = ps.iterator();
            while (it.hasNext())
            {
                Policy p = it.next();
                if (p.isLicense)
                {
                    int currentTime = BDMobileUtils.getUnixTime();                  
                    // Same test as checkAMLicense but with wsTime, the Antiphishing duration
                    // parsed in parsePolicies.
                    if (p.wsTime == 0 || p.srvTime + p.wsTime < currentTime)
                        result = false;                   
                  
                }
            }
        }catch (Exception e)
        {}
        agent.onLicenseStatus(result);
        return result;
    }

    synchronized public void savePolicies()
    {
        // currentPolicyId is not written here; addPolicy commits it itself.
        if (dirty)
        {            
            agent.getEditor().putString("policies", EnterpriseAgent.gson.toJson(policies));
            agent.getEditor().putString("activeProfile", EnterpriseAgent.gson.toJson(activeProfile));
            agent.getEditor().putString("nonComplianceAction", nonComplianceAction);
            agent.getEditor().putString("nonComplianceActionPersonal", nonComplianceActionPersonal);
            agent.getEditor().putString("ownership", ownership);
            agent.getEditor().commit();
            dirty = false;
        }
    }

    synchronized public void saveTasks()
    {
        // Writes unconditionally, independent of the dirty flag.
        agent.getEditor().putBoolean("lockTaskActive", lockTaskActive);
        agent.getEditor().putBoolean("scanTaskActive", scanTaskActive);
        agent.getEditor().commit();
    }

    synchronized public void save()
    {
        savePolicies();
        saveTasks();
    }

    synchronized public List<GetPolicies.PolicyRequest> constructPolicyRequests()
    {
        // One request per stored policy carrying its server id. PolicyRequest is an inner class,
        // so each request is created through a new GetPolicies instance.
        List<GetPolicies.PolicyRequest> requests = new ArrayList<GetPolicies.PolicyRequest>(policies.size());
        Collection<Policy> ps = policies.values();
        Iterator<Policy> it = ps.iterator();
        while (it.hasNext())
        {
            Policy p = it.next();
            GetPolicies.PolicyRequest pr = new GetPolicies().new PolicyRequest();
            pr.appid = 41;
            pr.polid = p.id;
            requests.add(pr);
        }
        return requests;
    }
  
    public String  getNonComplianceAction()
    {   
        // Only "enterprise" selects the enterprise action; any other ownership value selects the
        // personal one.
        if (ownership.equals("enterprise"))
        {
            return nonComplianceAction;
        }
        else
            return nonComplianceActionPersonal;
        
    }
   
   /**
    * Pure variant that decides from its arguments alone and ignores the fields.
    */
   public String getNonComplianceAction(String ownership, String nonComplianceAction, String nonComplianceActionPersonal)
   {
		if (ownership.equals("enterprise"))
        {
            return nonComplianceAction;
        }
        else
            return nonComplianceActionPersonal;
   }

    public void setNonComplianceAction(String nonComplianceAction)
    {
        this.nonComplianceAction = nonComplianceAction;
        dirty = true;       
    }
	
	 public void setNonComplianceActionPersonal(String nonComplianceActionPersonal)
    {
		// A null personal action falls back to the current enterprise action, so parsePolicies
		// must set the enterprise action first.
		if (nonComplianceActionPersonal != null)
			this.nonComplianceActionPersonal = nonComplianceActionPersonal;
		else
			this.nonComplianceActionPersonal = this.nonComplianceAction;
        dirty = true;       
    }

	public boolean parsePolicies(String res)
    {
        // Parses the whole response. When the response, its policies or its add list is missing,
        // nothing changes and false is returned.
        GetPolicies.RootObject policies = EnterpriseAgent.gson.fromJson(res, new TypeToken<GetPolicies.RootObject>() {}.getType());
        String currentNonComplianceAction = null;
        
        if (policies != null && policies.policies != null && policies.policies.add != null)
        {         
            // Captured before any change, so the change check after processing compares the old
            // and new effective actions.
            currentNonComplianceAction = getNonComplianceAction();                 
            Iterator<GetPolicies.Add> it = policies.policies.add.iterator();
            while (it.hasNext())
            {
                GetPolicies.Add a = it.next();                        
              
				// Only the first file of each added entry is read. A lock password is decrypted
				// and put into the editor, to be committed by a later commit on the agent's
				// editor.
				if (a.files.get(0).content.lockPassword != null)
                {
                   lockPassword = BDMobileUtils.getDecriptedLockPassword(a.files.get(0).content.lockPassword);
                   agent.getEditor().putString("lockPassword", lockPassword);                     
                }
				
                // License files give the server time as srvTime, the FileScan duration as amTime
                // and the Antiphishing duration as wsTime; other features are ignored.
                // sentProductStatus is reset so the product status is sent again.
                if (a.files.get(0).content.type.equals("license"))
                {
                    Policy p = new Policy();
                    p.name = a.files.get(0).content.name;
                    p.id = a.polid;
                    p.isLicense = true;
                    Iterator<GetPolicies.ProductRegistration> itFeature = a.files.get(0).content.settings.productRegistrations.iterator();
                    while (itFeature.hasNext())
                    {
                        GetPolicies.ProductRegistration f = itFeature.next();                              
                        p.srvTime = a.files.get(0).content.server_time;								
                        if (f.input.feature.equals("FileScan"))
                            p.amTime = f.input.howLong;								
						else
                        if (f.input.feature.equals("Antiphishing"))
                            p.wsTime = f.input.howLong;									
                    }
                    agent.getEditor().putBoolean("sentProductStatus", false).commit();                         
                    addPolicy(p);
                }
                else
                if (a.files.get(0).content.type.equals("ownership"))
                {                         
					Policy p = new Policy();
                    p.name = a.files.get(0).content.name;
                    p.id = a.polid;
                    p.srvTime = a.files.get(0).content.server_time;
                    p.isOwnership = true;                          
                    // Ownership comes from the policy id: "ownership_1" means enterprise and any
                    // other id means personal. It is set before addPolicy so later settings use
                    // it.
                    if (p.id.equals("ownership_1"))
                        ownership = "enterprise";
                    else
                        ownership = "personal";                           
					addPolicy(p);
                }
                else
                if (a.files.get(0).content.type.equals("settings"))
                {                           
                    // Builds one Profile per server profile. The general settings (security, app
                    // control, password, encryption, rooted) are copied into every profile, while
                    // web access and Wi-Fi come from each profile's own settings.
                    Policy p = new Policy();
                    p.name = a.files.get(0).content.name;
                    p.id = a.polid;
					Iterator<GetPolicies.Profile> itProfiles = a.files.get(0).content.settings.profiles.iterator();
                    while (itProfiles.hasNext())
                    {
                        GetPolicies.Profile profile = itProfiles.next();
                        Profile pa = new Profile(profile.name);
                        pa.priority = profile.priority;
                        pa.id = profile.id;
                        pa.polid =a.polid;
                        
                        // A profile without an id gets a fixed id string.
                        if (pa.id == null)
                            pa.id = "fffff";
                        
                        // When an SDK license is present, it is decrypted and posted to the main
                        // looper, so onNewLicense runs on the main thread, once per profile in
                        // this loop.
                        if (a.files.get(0).content.settings.general.sdkLicense != null){
                            final String license = BDMobileUtils.decryptWifiPassword(a.files.get(0).content.settings.general.sdkLicense);
                            new Handler(agent.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    agent.onNewLicense(license);
                                }
                            });
                        }
                        pa.onInstallScan = a.files.get(0).content.settings.general.security.androidSecurity.onAccessScaning;
		pa.onMountScan = a.files.get(0).content.settings.general.security.androidSecurity.scanStorageOnMount;	
		pa.USBDebuggingProtection = a.files.get(0).content.settings.general.security.androidSecurity.USBDebuggingProtection;
		// Web access is copied only when enabled; otherwise the profile keeps whatever Profile
		// sets.
		if (profile.settings.webAccessAndroid.enable == true)
                            pa.webAccess = profile.settings.webAccessAndroid;								
		if (a.files.get(0).content.settings.general.security.androidSecurity.webSecurity != null)
                            pa.webSecurity = a.files.get(0).content.settings.general.security.androidSecurity.webSecurity;								
		pa.appControl = a.files.get(0).content.settings.general.appControl;
		pa.password = new GetPolicies.ParsedPassword();                              
                        pa.password.buildFromPassword(a.files.get(0).content.settings.general.password);									
		pa.storageEncryption = a.files.get(0).content.settings.general.security.androidSecurity.storageEncryption;
                        pa.wifi = profile.settings.wifi;                               
		pa.allowRootedOrJailbroken = a.files.get(0).content.settings.general.security.osChanges.allowRootedJailbroken;
                        p.profiles.add(pa);
                    }								                              
                    // The enterprise action must be set before the personal one, because a null
                    // personal value copies it.
                    setNonComplianceAction(a.files.get(0).content.settings.general.security.compliance.nonCompliant);
					setNonComplianceActionPersonal(a.files.get(0).content.settings.general.security.compliance.nonCompliancePersonal);
                    addPolicy(p);                      
                }
                else                      
                {
                    // Any other type string is treated as a numeric task type; a non-numeric value
                    // makes Integer.parseInt throw out of parsePolicies.
                    Policy p = new Policy();
                    p.name = a.files.get(0).content.name;
                    p.id = a.polid;
                    p.isTask = true;
                    p.type = Integer.parseInt(a.files.get(0).content.type);                          
					addPolicy(p);
                }						
            }
            // Removals run after all additions, so an id both added and removed in one response
            // ends up removed.
            Iterator<GetPolicies.Rem> itRem = policies.policies.rem.iterator();
            while (itRem.hasNext())
            {
                GetPolicies.Rem r = itRem.next();                
				removePolicy(r.polid);
            }
            savePolicies();
            String newNonComplianceAction = getNonComplianceAction();
            // If the effective action changed while the device is non-compliant, the old action is
            // reversed. A new unlink or wipe action first resends the non-compliance event, and
            // the new action is persisted before it runs.
            if (!currentNonComplianceAction.equals(newNonComplianceAction) &&
                !(agent.isCompliant))
            {
				
                undoNonCompliantAction(currentNonComplianceAction);               
                String nca = getNonComplianceAction();
                if (nca.equals("unlink") || nca.equals("wipe"))
                    agent.resendNonComplianceEventWithUnlink();
               
                agent.getEditor().putString("nonComplianceAction", newNonComplianceAction).commit();                           
                doNonCompliantAction(newNonComplianceAction);
               
            }
			
			 // Wakes every thread waiting on the agent's USB-debugging reminder monitor so it sees
			 // the new settings.
			 synchronized (agent.USBDebuggingEnabledReminderLock) 
            {
                agent.USBDebuggingEnabledReminderLock.notifyAll();
            }           
            return true;
        }
       
        return false;
    }   

    public boolean isWebAddressAllowed(String webAddress)
    {
        // A null address, a missing profile or disabled web access means everything is allowed.
        if (webAddress == null)
            return true;
        if (activeProfile != null && activeProfile.webAccess != null && activeProfile.webAccess.enable)
        {
            GetPolicies.WebAccessAndroid w = activeProfile.webAccess;            
			// Profile 1 blocks by default, profile 2 allows except inside today's scheduled hours,
			// and any other value allows; exceptions below can override the result.
			boolean permission = (w.profile != 1);  
			
			if (w.profile == 2) // blocked inside the scheduled intervals of the current day
            {
                Calendar c = Calendar.getInstance();   
				int day = c.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; (day + 6) % 7 turns Sunday
				// into 0, Monday into 1 and Saturday into 6.
				day = ((day + 6) % 7);
				int hour = c.get(Calendar.HOUR_OF_DAY);              
                GetPolicies.Scheduler daySch = null; 
				Iterator<GetPolicies.Scheduler> it =  w.settings.scheduler.iterator();
				while (it.hasNext())
				{	
					GetPolicies.Scheduler s = it.next();
					if (s.day == day)
					{
						daySch = s; 
						break;
					}						
				}
				if (daySch != null)
				{
					Iterator<GetPolicies.Interval> itI = daySch.intervals.iterator();
					while (itI.hasNext())
					{	GetPolicies.Interval i = itI.next(); 
                        // Both ends are inclusive whole hours: an interval from 9 to 17 blocks
                        // from 9:00 through 17:59.
                        if (i.start <= hour&& hour <= i.end)
                        {                       
                            permission = false;
                            break;
                        }
					}					
				}
            }	
            
            // Every matching exception overwrites the result, so the last match in the list wins.
            // Permission 2 allows, and an exception can also open an address during scheduled
            // hours.
            if (w.settings.webRules.useExceptions.enable)
            {
                List<GetPolicies.ExceptionsItem> e = w.settings.webRules.useExceptions.exceptionsItems;
                Iterator<GetPolicies.ExceptionsItem> itE = e.iterator();
                while (itE.hasNext())
                {
                    GetPolicies.ExceptionsItem i = itE.next();
                    if (BDMobileUtils.isWebAddressInDomain(webAddress, i.webAddress))
                    {
                        permission = (i.permission == 2); 
                    }
                }
            }
			return permission;			
        }
        return true;
    }
	/**
	 * Applies the same rules as isWebAddressAllowed and returns null when the address is allowed.
	 * Otherwise it returns the scheduler reason for a block by profile or schedule, or the
	 * web-control reason when an exception blocks an address that was allowed so far.
	 */
	public String getBlockedReason(String webAddress)
    {
		String ret = null;
        if (webAddress == null)
            return ret;
        if (activeProfile != null && activeProfile.webAccess != null && activeProfile.webAccess.enable)
        {                 
            GetPolicies.WebAccessAndroid w = activeProfile.webAccess;            
			
			boolean permission = (w.profile != 1);
			if (!permission) 
				ret = WEB_ACCESS_SCHEDULER; 
			
			if (w.profile == 2) // blocked inside the scheduled intervals of the current day
            {
                Calendar c = Calendar.getInstance();    
				int day = c.get(Calendar.DAY_OF_WEEK);
				day = ((day + 6) % 7);
				int hour = c.get(Calendar.HOUR_OF_DAY);              
                GetPolicies.Scheduler daySch = null;
				Iterator<GetPolicies.Scheduler> it =  w.settings.scheduler.iterator();
				while (it.hasNext())
				{
					GetPolicies.Scheduler s = it.next();
					if (s.day == day)
					{
						daySch = s;
						break;
					}
				}
				if (daySch != null)
				{
					Iterator<GetPolicies.Interval> itI = daySch.intervals.iterator();	
					while (itI.hasNext())
					{						
						GetPolicies.Interval i = itI.next();
						if (i.start <= hour&& hour <= i.end)
						{                       
							permission = false;
							ret = WEB_ACCESS_SCHEDULER; 
							break;
						}
					}					
				}
            }
            
            if (w.settings.webRules.useExceptions.enable)
            {
                List<GetPolicies.ExceptionsItem> e = w.settings.webRules.useExceptions.exceptionsItems;
                Iterator<GetPolicies.ExceptionsItem> itE =e.iterator();
                while (itE.hasNext())
                {					
                    GetPolicies.ExceptionsItem i = itE.next();
                    if (BDMobileUtils.isWebAddressInDomain(webAddress, i.webAddress))
                    {
						boolean allowed = (i.permission == 2);						
						// The web-control reason is set only when an exception turns an allowed
						// address into a blocked one; a block already from the scheduler keeps the
						// scheduler reason.
						if (permission && !allowed) 
							ret = WEB_ACCESS_WEB_CONTROL;
                        permission = allowed;						
                    }
                }
            }
			// Clears the reason when the final result is allowed. Example: profile 1 with a
			// matching exception of permission 2 first gets the scheduler reason, then ends
			// allowed and returns null.
			if (permission) ret = null; 
            return ret;
        }
        return ret;
    }
}
