/*
 * Turns agent state and results into JSON request bodies for the server. Each compose method
 * builds a fresh map and puts an "auth" entry made from the agent's current identity fields. It
 * adds an "events" entry in the model shape that the message type needs, then serialises the map
 * with the agent's shared Gson instance. The web-security and scan messages also carry getsrvpush
 * true and a "seal" from AuthHeader.getSeal. The product-status message carries the seal only.
 * Apart from the agent reference, no state is kept between calls.
 */
package com.bd.gravityzone.comm.events;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.comm.auth.AuthHeader;
import com.bd.gravityzone.policymodel.ProductStatus;
import com.bd.gravityzone.policymodel.SendScanResults;
import com.bd.gravityzone.utils.BDMobileUtils;
import com.lantavia.websecurity.ResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds events to be distributed on the agent-server comm channel
 */
public class EventBuilder {
	
	/**
	 * Supplies the identity fields, localized strings, policy state and package info for every
	 * message; set once in the constructor.
	 */
	private EnterpriseAgent agent;

	public EventBuilder(EnterpriseAgent agent) {
		super();
		this.agent = agent;
	}
		
	/**
	 * Wraps a single policy-model event, without a seal or getsrvpush.
	 */
	public String composeEventData(com.bd.gravityzone.policymodel.Event event) {
		
		Map<String, Object> mapObject = new HashMap<String, Object>();

	    // add auth header to event
	    AuthHeader auth = new AuthHeader(agent.getCompname(), agent.getCustid(), agent.getDate(), agent.getHwid(), agent.getIp(), agent.getOs());
	    // Gson serialises the header's public fields, including fixed defaults such as ostype,
	    // version and appid, as the auth object.
	    mapObject.put("auth", auth);
	    
	    // add events to event
	    com.bd.gravityzone.policymodel.Event.Events events = (new com.bd.gravityzone.policymodel.Event()).new Events();
	    // Only policy-status and Android event types are wrapped in a one-element list; any other
	    // type leaves both lists unassigned, so the input event is not included.
	    if (event.type == com.bd.gravityzone.policymodel.Event.Constants.EVT_POLICY_STATUS)  {
	    	events.polevs = new ArrayList<>(1);
	    	events.polevs.add(event);
	    } else if (event.type == com.bd.gravityzone.policymodel.Event.Constants.EVT_MOBILE_ANDROID) {
	    	events.androidevs = new ArrayList<>(1);
	    	events.androidevs.add(event);
	    }
	    mapObject.put("events", events);
	    
		return (EnterpriseAgent.gson.toJson(mapObject));
	}
	
	/**
	 * @return web security event as a json string
	 */
	public String composeWebSecEventData(ResultInfo websecInfo) {
		// Web-security payload: one malware entry and one summary item per result URL, with polevs
		// and quarevs sent as empty lists.
		Map<String, Object> mapObject = new HashMap<String, Object>();

	    // add auth header to event
	    AuthHeader auth = new AuthHeader(agent.getCompname(), agent.getCustid(), agent.getDate(), agent.getHwid(), agent.getIp(), agent.getOs());
	    mapObject.put("auth", auth);
	    
	    SendScanResults jsonModel = new SendScanResults();
	    SendScanResults.RootObject rootObj = jsonModel.new RootObject();
	    
	    rootObj.getsrvpush = true; 
	    rootObj.events = jsonModel.new Events();
	    rootObj.events.polevs = new ArrayList<>();
	    rootObj.events.quarevs = new ArrayList<>();
	    rootObj.events.malware = new ArrayList<>();
	    
	    // With a null or empty resultUrl no events entry is added at all; the message still
	    // carries auth, getsrvpush and seal.
	    if (websecInfo.resultUrl != null && websecInfo.resultUrl.size() > 0) {
		    // Construct Malware list
			for (int index = 0; index < websecInfo.resultUrl.size(); index++) {
				SendScanResults.Malware malware = jsonModel.new Malware();
				malware.date = BDMobileUtils.getUnixTime();
				malware.id = index + 1;
				malware.state = 1;
				malware.maltype = 1; 
				malware.present = 1;
				malware.scantype = 1;
				// Every entry reports the same sUrl, and the resultUrl elements only set how many
				// entries are built, so two result URLs give ids 1 and 2, both pointing at sUrl.
				malware.path = websecInfo.sUrl;
				malware.virus = agent.getString(R.string.phising);
				rootObj.events.malware.add(malware);
			}

			// Construct Malact
		    rootObj.events.malactsum = jsonModel.new Malactsum();
			rootObj.events.malactsum.items = new ArrayList<>();
			// For each result url, add an entry in "items" section
			for (int index = 0; index < websecInfo.resultUrl.size(); index++) {
				SendScanResults.Item item = jsonModel.new Item();
				item.datefrom = BDMobileUtils.getUnixTime();
				item.dateto = BDMobileUtils.getUnixTime();
				item.present = 1;
				item.virus = agent.getString(R.string.phising);
				rootObj.events.malactsum.items.add(item);
			}

		    mapObject.put("events", rootObj.events);
	    }
	    
	    mapObject.put("getsrvpush", true);
	    // The seal covers only the identity fields joined in getSeal, not the events, and is null
	    // if the MAC computation failed.
	    mapObject.put("seal", auth.getSeal());

		return EnterpriseAgent.gson.toJson(mapObject);
	}
	
	/**
	 * @param scanResults - a list containing all the scan results
	 * @param polId - policy id attached to the reported items, if not null
	 * @return scan event as a json string
	 */
	public String composeScanEventData(ArrayList<com.lantavia.scanner.ResultInfo> scanResults, String polId) {
		Map<String, Object> mapObject = new HashMap<String, Object>();

	    // add auth header to event
	    AuthHeader auth = new AuthHeader(agent.getCompname(), agent.getCustid(), agent.getDate(), agent.getHwid(), agent.getIp(), agent.getOs());
	    mapObject.put("auth", auth);
	    
	    // init json model structures
	    SendScanResults jsonModel = new SendScanResults();
	    SendScanResults.RootObject rootObj = jsonModel.new RootObject();
	    
	    rootObj.getsrvpush = true; 
	    rootObj.events = jsonModel.new Events();
	    rootObj.events.polevs = new ArrayList<>();
	    rootObj.events.quarevs = new ArrayList<>();
	    rootObj.events.malware = new ArrayList<>();
	    
	    // A null or empty list sends no events entry, only auth, getsrvpush and seal.
	    if (scanResults != null && scanResults.size() > 0) {
		    // Construct Malware list
			for (int index = 0; index < scanResults.size(); index++) {
				// Only results equal to 1 or 2 are reported, and the id keeps the position in the
				// full list, so results 1, 0, 2 give malware ids 1 and 3.
				if ((scanResults.get(index).result == 1) || (scanResults.get(index).result == 2)) {
					SendScanResults.Malware malware = jsonModel.new Malware();
					malware.date = BDMobileUtils.getUnixTime();
					malware.id = index + 1;
					malware.state = 1;
					malware.maltype = 1;
					malware.present = 1;
					malware.scantype = 1;
					malware.path = scanResults.get(index).sPackage;
					// A missing threat name falls back to the localized n_a string; the summary
					// items below use the same rule.
					malware.virus = scanResults.get(index).sThreatName==null?agent.getString(R.string.n_a):scanResults.get(index).sThreatName;
					if (polId != null) {
						malware.polid = polId;
					}
					rootObj.events.malware.add(malware);
				}
			}

		    // Construct Malact
		    rootObj.events.malactsum = jsonModel.new Malactsum();
			rootObj.events.malactsum.items = new ArrayList<>();
			
			int totalScanned = 0; // number of clean items
			// For each infected file, add an entry in "items" section
			for (int index = 0; index < scanResults.size(); index++) {
				if ((scanResults.get(index).result == 1) || (scanResults.get(index).result == 2)) {
					SendScanResults.Item item = jsonModel.new Item();
					item.datefrom = BDMobileUtils.getUnixTime();
					item.dateto = BDMobileUtils.getUnixTime();
					item.present = 1;
					item.virus = scanResults.get(index).sThreatName==null?agent.getString(R.string.n_a):scanResults.get(index).sThreatName;
					if (polId != null) {
						item.polid = polId;
					}
					rootObj.events.malactsum.items.add(item);
				} else {
					totalScanned++; // checked item is clean
				}
			}
			
			// we add a last entry to transmit the total amount of scanned items
			SendScanResults.Item item = jsonModel.new Item();
			// The closing summary item carries present 0, an empty threat name and the count of
			// other results; for results 1, 0, 2 the items list holds two threat entries followed
			// by this one with totalScanned 1.
			item.datefrom = BDMobileUtils.getUnixTime();
			item.dateto = BDMobileUtils.getUnixTime();
			item.present = 0;
			item.virus = "";
			item.totalScanned = totalScanned;
			if (polId != null) {
				item.polid = polId;
			}
			rootObj.events.malactsum.items.add(item);
		    mapObject.put("events", rootObj.events);
	    }

	    mapObject.put("getsrvpush", true);
	    mapObject.put("seal", auth.getSeal());

		return EnterpriseAgent.gson.toJson(mapObject);
	}
	
	public String composeProductStatusEventData() {

		// Registration labels are chosen per feature from the license checks below; a thrown
		// exception yields "trial" instead.
		String authorized = "registered";
		String notAuthorized ="expired"; 
		
	    Map<String, Object> mapObject = new HashMap<String,Object>();
	    AuthHeader auth = new AuthHeader(agent.getCompname(), agent.getCustid(), agent.getDate(), agent.getHwid(), agent.getIp(), agent.getOs());
	    mapObject.put("auth", auth);
	    mapObject.put("seal", auth.getSeal());
	    
	    ProductStatus productStatus = new ProductStatus();
	    ProductStatus.Events evs = productStatus.new Events();
	    evs.psevs = new ArrayList<>();
	    ProductStatus.Psev psev = productStatus.new Psev();
	    psev.data = productStatus.new Data();
	    
	    psev.data.Features = new ArrayList<>(2);
	    
	    ProductStatus.Feature featureScan = productStatus.new Feature();
	    // The id is assigned first, so it survives a failure in the license or profile lookup; in
	    // that case enabled keeps its default and registrationStatus becomes trial.
	    try {
	    	featureScan.id = "FileScan.OnAccess";
			featureScan.registrationStatus 
			= (agent.getPolicyManager().checkAMLicense())? authorized : notAuthorized;
			// Scanning counts as enabled when either install-time or mount-time scanning is on in
			// the active profile.
			featureScan.enabled = (agent.getActiveProfile().onInstallScan 
					|| agent.getActiveProfile().onMountScan);
		} catch (Exception e) {
			featureScan.registrationStatus = "trial";
		}
	    psev.data.Features.add(featureScan);
	    
	    ProductStatus.Feature featureWS = productStatus.new Feature();
	    try {
	    	featureWS.id = "Antiphishing";
			featureWS.registrationStatus 
				= (agent.getPolicyManager().checkWSLicense()) ? authorized : notAuthorized;
			featureWS.enabled = (agent.getActiveProfile().webSecurity.enabled);
		} catch (Exception e) {
			featureWS.registrationStatus = "trial";
		}
	    psev.data.Features.add(featureWS);
	    
	    psev.data.Locations = productStatus.new Locations(); 
	    psev.data.Locations.Product = productStatus.new Product();
	    try {
			// Falls back to the integer "version" preference, default 1, when the package lookup
			// throws.
			psev.data.Locations.Product.Version = 
				agent.getPackageManager().getPackageInfo(agent.getPackageName(), 0).versionName;
		} catch (Exception e) {
			psev.data.Locations.Product.Version 
				= String.valueOf(agent.getPrefs().getInt("version", 1));
		}
	    // The check, install and update sections are sent as freshly constructed objects with no
	    // fields set here.
	    psev.data.Locations.Product.check = productStatus.new ProductCheck();
	    psev.data.Locations.Product.install = productStatus.new Install();
	    psev.data.Locations.Product.update = productStatus.new ProductUpdate();
	    
	    evs.psevs.add(psev);
	    mapObject.put("events", evs);

	    return (EnterpriseAgent.gson.toJson(mapObject));
		
	}
	
	
	
}
