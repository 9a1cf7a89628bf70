/*
 * Reads a binary Android manifest from a stream with AXmlResourceParser and condenses it into a
 * short-keyed JSON summary: version code and name, package, component names, permissions, and, on
 * request, processes, intent actions and warnings. getApkInfo drives a pull-parser loop and keeps
 * state across events: the namespace prefixes bound on the manifest tag, whether the application
 * tag is open or closed, the component currently open with its pending JSON object, and a flag for
 * skipped nested components. The static helpers turn typed attribute values into strings, scale
 * packed dimension values and check arrays for duplicates. The toFinish flag adds the detailed
 * fields, and periodicScan only sets one output flag.
 */
package com.lantavia.scanner.server;

import android.os.Build;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDLogging;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import thirdparty.sdcard.AXmlResourceParser;

class ScanSDFile {
	
	/**
	 * Attributes whose prefix is bound to this URI on the manifest tag count as platform
	 * attributes when getApkInfo picks a component or permission name.
	 */
	private static final String DEFAULT_NAMESPACE = "http://schemas.android.com/apk/res/android";
    
	// Parser stuff
    private static final int DEPTH_MANIFEST = 1;
    /**
     * These match getDepth() for start and end tags: the manifest root is 1, its children 2,
     * components inside application 3, and action elements two levels below a component.
     */
    private static final int DEPTH_APPLICATION = 2;
    private static final int DEPTH_PROVIDER = 3;
    private static final int DEPTH_RECEIVER = 3;
    private static final int DEPTH_SERVICE = 3;
    private static final int DEPTH_ACTIVITY = 3;
    private static final int DEPTH_USES_PERMISSION = 2;
    private static final int DEPTH_USES_SDK = 2;
    private static final int DEPTH_ACTION = 5;
    
	// Radix multipliers and unit suffixes for complex dimension/fraction values
	private final static float RADIX_MULTS[] = { 0.00390625F, 3.051758E-005F,
			1.192093E-007F, 4.656613E-010F };
	/**
	 * Indexed by the unit bits of a TYPE_DIMENSION value; unit codes with no entry of their own
	 * get an empty suffix.
	 */
	private final static String DIMENSION_UNITS[] = { "px", "dip", "sp", "pt",
			"in", "mm", "", "" };
	/**
	 * Indexed like DIMENSION_UNITS but for TYPE_FRACTION values; only the first two unit codes
	 * have a suffix.
	 */
	private final static String FRACTION_UNITS[] = { "%", "%p", "", "", "", "",
			"", "" };

	// ----------------------------------------------------------------------------------------
	
	private static String getAttributeFirstStringValue(AXmlResourceParser parser, int i) {
		// Returns the raw value of attribute i only when it is typed TYPE_STRING and is not named
		// package or sharedUserId, otherwise null. Callers call it for each attribute until it
		// gives a non-null result, so they keep the first such string as a fallback name.
		String attrStringValue = null;
		int attrValueType = parser.getAttributeValueType(i);
		String attrName = parser.getAttributeName(i);
		if (attrValueType == TypedValue.TYPE_STRING) {
			if (!attrName.equals("package") && !attrName.equals("sharedUserId"))
				attrStringValue = parser.getAttributeValue(i);
		}
		return attrStringValue;
	}
	
    /**
     * Renders any attribute as text according to its TypedValue type, so callers can treat every
     * attribute as a string and parse numbers back out of it.
     */
    private static String getAttributeValue(AXmlResourceParser parser, int index) {
    	
        int type = parser.getAttributeValueType(index);
        int data = parser.getAttributeValueData(index);
        if(type == TypedValue.TYPE_STRING) return parser.getAttributeValue(index);
        if(type == TypedValue.TYPE_ATTRIBUTE) {
            // Attribute and reference ids become eight hex digits behind a marker, e.g. reference
            // 0x7F010001 gives "@7F010001", while 0x01010001 gives "@android:01010001".
            return String.format("?%s%08X", getPackage(data), data);
        }
        if(type == TypedValue.TYPE_REFERENCE)
            return String.format("@%s%08X", getPackage(data), data);
        // The data word holds the raw IEEE bits of the float, so they are reinterpreted rather
        // than converted.
        if(type == TypedValue.TYPE_FLOAT) return String.valueOf(Float.intBitsToFloat(data));
        if(type == TypedValue.TYPE_INT_BOOLEAN) return data != 0 ? "true" : "false";
        // The unit code sits in the low bits; the rest of the word is scaled by complexToFloat.
        if(type == TypedValue.TYPE_DIMENSION) return Float.toString(complexToFloat(data)) + DIMENSION_UNITS[data & TypedValue.COMPLEX_UNIT_MASK];
        if(type == TypedValue.TYPE_FRACTION) return Float.toString(complexToFloat(data)) + FRACTION_UNITS[data & TypedValue.COMPLEX_UNIT_MASK];
        // Color values print as eight hex digits with a leading "#", e.g. data 0xFF00FF00 gives
        // "#FF00FF00".
        if(type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) return String.format("#%08X", data);
        // Decimal and hex integer types both print in decimal, e.g. 16 gives "16", which is what
        // the callers parse back with Integer.parseInt.
        if(type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT) return String.valueOf(data);
        // Any other type prints its raw data and type code instead of failing, e.g. "<0x5, type
        // 0x07>".
        return String.format("<0x%X, type 0x%02X>", data, type);
    }
    
    private static String getPackage(int id) {
        // Only the top byte of the resource id decides: 1 gives the "android:" prefix, e.g.
        // 0x01010003 >>> 24 is 1, while 0x7F010001 gives 0x7F and an empty prefix.
        if(id >>> 24 == 1)
            return "android:";
        else
            return "";
    }
    
    static float complexToFloat(int complex) {
        // Masking with -256 clears the low eight bits (unit and radix) and keeps the mantissa in
        // place; the radix bits then pick which RADIX_MULTS entry scales that mantissa down to the
        // final float.
        return (complex & -256) * RADIX_MULTS[complex >> TypedValue.COMPLEX_RADIX_SHIFT & TypedValue.COMPLEX_RADIX_MASK];
    }
    
    /**
     * Linear duplicate check used before every put into the result arrays; it compares text, so
     * JSONException from a read is swallowed and reported as not found.
     */
    private static boolean containsValue(@NonNull JSONArray arr, @NonNull Object value) {
        try {
            for (int i = 0;i < arr.length();i++) {
                // Comparing toString() forms makes the number 5 and the string "5" equal.
                if (arr.get(i).toString().equals(value.toString()))
                    return true;
            }
        } catch (JSONException e) { /* do nothing */ }
        
        return false;
    }
    
    /**
     * Parses the manifest from xmlInputStream and returns the summary under "m" (manifest), "h"
     * (host info), "l" and, with toFinish, "w" (warnings). fileName is used only in the error
     * message. Throws with a "Malformed file" message when no manifest version data was read or a
     * component has no name.
     */
    static JSONObject getApkInfo(String fileName, InputStream xmlInputStream, String hostInfo, boolean toFinish, boolean periodicScan) throws Exception {
    	 
    	// Prefixes bound to DEFAULT_NAMESPACE on the manifest tag, with "android" added when none
    	// usable is bound.
    	ArrayList<String> nsprefixes = new ArrayList<>();
    	
        JSONObject object;
        JSONArray actions;
        JSONArray processnames;
        JSONObject fullinfo;
        JSONObject manifest;
        JSONObject application;
        JSONObject hostinfo;
        JSONArray activities;
        JSONArray providers;
        JSONArray receivers;
        JSONArray services;
        JSONArray usesPermissions;
        JSONArray usesPermissionsOther;
        // Stays null until the manifest package attribute is read; the name shortening below then
        // compares against "null.".
        String packname = null;
        int depth;
        // Set when a component starts while another is still open; cleared by the next component
        // end tag at depth 3.
        boolean skipComponent = false;
        JSONArray warnings;
        
        // Parser stuff
        AXmlResourceParser parser = new AXmlResourceParser();
        
        // Both stay 0 when there is no uses-sdk tag, which later counts as below DONUT.
        int minSdkVersion = 0;
        int targetSdkVersion = 0;
        
        fullinfo = new JSONObject();
        object = new JSONObject();
        actions = new JSONArray();
        processnames = new JSONArray();
        manifest = new JSONObject();
        application = new JSONObject();
        hostinfo = new JSONObject();
        activities = new JSONArray();
        providers = new JSONArray();
        receivers = new JSONArray();
        services = new JSONArray();
        usesPermissions = new JSONArray();
        usesPermissionsOther = new JSONArray();
        warnings = new JSONArray();
        // inside the <application> tag
        boolean inAppTag = false;
        // the <application> tag has already been closed
        boolean appTagClosed = false;
        // Tag name of the component being collected; object, actions and processnames belong to it
        // until its end tag.
        String componentTag = null;
    	try {
    		
    		// The parser is closed in the finally block on every exit path.
    		parser.open(xmlInputStream);
            
            int type;
            
            while (true) {
                
                // Tells a real END_DOCUMENT event apart from one substituted after the read threw.
                boolean parseFailed = true;
                try {
                    type = parser.next();
                    parseFailed = false;
                } catch(Exception e){
                	// Any read failure is handled like the end of the document; parseFailed alone
                	// then decides that parsing is over.
                	type = XmlPullParser.END_DOCUMENT;
                }
                
                if (type == XmlPullParser.END_DOCUMENT) {
                    // Read once more: only a real end of file (or a failed read) ends the parsing
                    boolean finished = parseFailed;
                    // A second read tells a real end of file (EOFException or another
                    // END_DOCUMENT) from a document end that is followed by more data.
                    try {
                        type = parser.next();
                    } catch (EOFException e) {
                        finished = true;
                    } catch (Exception e) {
                        // Any other failure on the second read aborts the parse with a Malformed
                        // file message.
                        throw new Exception("Malformed file: " + e.getMessage());
                    }
                    if (type == XmlPullParser.END_DOCUMENT) {
                        finished = true;
                    }
                    
                    // Both keys are written whenever a depth-1 manifest start tag is processed, so
                    // this fails when no manifest tag was seen; it runs before finished is
                    // checked, so every END_DOCUMENT, even one followed by more data, needs them.
                    if ((!manifest.has("c")) || (!manifest.has("n"))) {
                        throw new Exception("Malformed file: " + fileName);
                    }
                    
                    // When not finished, the event from the second read falls through to the
                    // switch below and parsing goes on.
                    if (finished) {
                        
                        // Android grants these two permissions implicitly when both min and target
                        // SDK are below DONUT (4), so they are listed as if declared. A manifest
                        // without uses-sdk leaves both at 0 and also lands here.
                        if ((minSdkVersion < Build.VERSION_CODES.DONUT) && (targetSdkVersion < Build.VERSION_CODES.DONUT)) {
                            // For older specifications: storage and phone ID
                            if(!containsValue(usesPermissions, "WRITE_EXTERNAL_STORAGE"))
                                usesPermissions.put("WRITE_EXTERNAL_STORAGE");
                            if(!containsValue(usesPermissions, "READ_PHONE_STATE"))
                                usesPermissions.put("READ_PHONE_STATE");
                        }
                        
                        // Component names are stored as arrays of names.
                        application.putOpt("a", activities);	// "activities"
                        application.putOpt("p", providers);		// "providers"
                        application.putOpt("r", receivers);		// "receivers"
                        application.putOpt("s", services);		// "services"
                        
                        manifest.putOpt("a", application);			// application
                        manifest.putOpt("u", usesPermissions);		// "usesPermissions"
                        
                        // Non-platform permissions are only collected when toFinish is set.
                        if (toFinish == true) {
                            manifest.putOpt("usesPermissionsOther", usesPermissionsOther);
                        }
                        
                        // putOpt does nothing for a null value, so a null hostInfo leaves "h" as
                        // an empty object.
                        hostinfo.putOpt("m", hostInfo);
                        
                        fullinfo.putOpt("m", manifest);
                        fullinfo.putOpt("h", hostinfo);
                        
                        // 0 marks a periodic scan, 1 any other scan.
                        fullinfo.putOpt("l", periodicScan ? 0 : 1);
                        
                        if (toFinish == true) {
                            fullinfo.putOpt("w", warnings);
                        }
                        
                        return fullinfo;
                    }
                }
                
                // Only start and end tags matter; text and other events fall to the default
                // branch.
                switch(type) {
                default:
                	break;
                	
                case XmlPullParser.END_TAG: {
                	
                    String tagName = parser.getName();
                    // For an end tag getDepth() equals the depth of its start tag, so it can be
                    // compared with the same constants.
                    depth = parser.getDepth();
                    // Only the first depth-2 application end tag counts; after it, every component
                    // test below fails because appTagClosed is true.
                    if ((tagName.equals("application")) && (depth == DEPTH_APPLICATION) && (!appTagClosed)) {
                        appTagClosed = true;
                        inAppTag = false;
                    }
                    // A component that opened while another was still open was skipped. Its end
                    // tag clears the flag and is consumed here, so it cannot also close the
                    // component held in componentTag.
                    if ((((tagName.equals("activity")) || (tagName.equals("activity-alias"))
                            || (tagName.equals("service")) || (tagName.equals("provider"))
                            || (tagName.equals("receiver"))) && (depth == DEPTH_ACTIVITY)) && (skipComponent)) {
                        skipComponent = false;
                        continue;
                    }
                    // The end tag that matches the open component finishes it and files its name
                    // in the list for its kind.
                    if(tagName.equals(componentTag)) {
                        // Actions and process names are attached only in detailed mode, which is
                        // also the only mode that collects them.
                        if(toFinish == true) {
                            object.put("actions", actions);
                            object.put("process", processnames);
                        }
                        
                        // Activities and activity-aliases share one list; each list skips names it
                        // already holds.
                        if( ( (componentTag.equals("activity")) || (componentTag.equals("activity-alias"))  )
                                && (!containsValue(activities, object.getString("name"))) ) activities.put(object.getString("name"));
                        if((componentTag.equals("receiver")) && (!containsValue(receivers, object.getString("name"))) ) receivers.put(object.getString("name"));
                        if((componentTag.equals("service")) && (!containsValue(services, object.getString("name"))) ) services.put(object.getString("name"));
                        if((componentTag.equals("provider")) && (!containsValue(providers, object.getString("name"))) ) providers.put(object.getString("name"));
                        
                        // Fresh objects are needed because the old ones are now referenced from
                        // the output or must not carry data into the next component.
                        actions = new JSONArray();
                        object = new JSONObject();
                        processnames = new JSONArray();
                        componentTag = null;
                    }
                    break;
                }
                case XmlPullParser.START_TAG: {
                	
                    String attrStringVal = null;
                    String tagName = parser.getName();
                    depth = parser.getDepth();
                    
                    // Entering the application tag allows component collection; in detailed mode
                    // its name and process attributes are recorded first.
                    if ((tagName.equals("application")) && (depth == DEPTH_APPLICATION) && (!appTagClosed)) {
                        
                        if (toFinish == false) {
                        	inAppTag = true;
                        } else {
                        	for(int i = 0; i != parser.getAttributeCount(); ++i) {
                        		 
                                String attribute_name_str = parser.getAttributeName(i);
                                // The process array is read back on every attribute so values from
                                // several process attributes add up in one array.
                                JSONArray processes = application.has("process") ? application.getJSONArray("process") : new JSONArray();
                                
                                String applicationName = null;
                                if(attribute_name_str.equals("name")) {           // attri name
                                    applicationName = getAttributeValue(parser, i);
                                } else applicationName = null;
                                
                                if (attribute_name_str.equals("process")) { // attri process
                                	processes.put(getAttributeValue(parser, i));
                                }
                                // Without a name attribute the key keeps any earlier name or
                                // becomes the literal string "null".
                                if(applicationName == null) application.putOpt("name", application.optString("name", "null"));
                                else application.putOpt("name", applicationName);
                                
                                application.putOpt("process", processes);
                            }

                            inAppTag = true;
                        }
                    }
                    
                    if(tagName.equals("manifest") && (depth == DEPTH_MANIFEST)) {
                    	
                    	// The counts at depth-1 and depth bound the namespace declarations made on
                    	// this tag alone, e.g. counts 0 and 1 give declaration 0.
                    	int nsStart = parser.getNamespaceCount(parser.getDepth() - 1);
                        int nsEnd = parser.getNamespaceCount(parser.getDepth());
                        String nsprefix = null;
                        for (int i = nsStart; i < nsEnd; i++) {
                            String nsu = parser.getNamespaceUri(i);
                            if (nsu != null && nsu.equals(DEFAULT_NAMESPACE)) {
                                nsprefix = parser.getNamespacePrefix(i);
                                if (nsprefix != null && !nsprefix.equals("")) {
                                    nsprefixes.add(nsprefix);
                                }
                            }
                        }
                        
                        // nsprefix holds only the last prefix bound to the platform URI; if that
                        // one is empty, or none was bound, "android" is added so the usual prefix
                        // still counts.
                        if (nsprefix == null || nsprefix.equals("")) {
                            nsprefixes.add("android");
                        }
                    	
                        // The attribute loop stops once versionCode, versionName and package have
                        // all been seen.
                        int foundAttributes = 0;
                        // MIN_VALUE marks that no versionCode attribute was seen; an unparseable
                        // one becomes 0 instead.
                        int versionCode = Integer.MIN_VALUE;
                        String versionName = null;
                        int a = 0;
                        
                        while (a != parser.getAttributeCount()) {
                            // Remembers the first plain string attribute other than package or
                            // sharedUserId as a fallback version name.
                            if(attrStringVal == null) attrStringVal = getAttributeFirstStringValue(parser, a);
                            String attribute_str = parser.getAttributeName(a);
                            
                            if (attribute_str.equals("versionCode")) {
                                versionCode = 0;
                                // A value that does not parse as an integer (for example a
                                // reference) leaves versionCode at 0.
                                try { versionCode = Integer.parseInt(getAttributeValue(parser, a)); } catch (Exception e) {}
                                manifest.putOpt("c", versionCode);
                                foundAttributes = foundAttributes + 1;
                            }
                            
                            if(attribute_str.equals("versionName")) {
                                versionName = getAttributeValue(parser, a);
                                manifest.putOpt("n", versionName);
                                foundAttributes = foundAttributes + 1;
                            }
                            if (attribute_str.equals("package")) {
                                packname = getAttributeValue(parser, a);
                                manifest.putOpt("p", packname);
                                foundAttributes = foundAttributes + 1;
                                
                            }
                            
                            if(foundAttributes == 3) {
                                break;
                            }
                            ++a;
                        }
                        
                        // A manifest without versionCode still gets "c", set to 0.
                        if(versionCode == Integer.MIN_VALUE) {
                            manifest.putOpt("c", 0);
                            versionCode = 0;
                        }
                        // Without versionName, "n" becomes the version code text, or the fallback
                        // string when the code is non-zero; e.g. code 7 with no other string
                        // attribute gives "7", and code 0 always gives "0".
                        if(versionName == null) {
                            if(versionCode == 0) {
                                attrStringVal = Integer.toString(versionCode);
                            } else if(attrStringVal == null) {
                                attrStringVal = Integer.toString(versionCode);
                            }
                            manifest.putOpt("n", attrStringVal);
                        }
                        
                    }
                    // An activity-alias is filed under its targetActivity value rather than its
                    // own name, and no process attributes are collected for it.
                    if((tagName.equals("activity-alias")) && (depth == DEPTH_ACTIVITY) && (!appTagClosed)) {
                        // Outside the application tag the tag is ignored; continue skips the rest
                        // of this event.
                        if (!inAppTag) {
                            continue;
                        }
                        // A nested component is not collected; the flag makes its end tag be
                        // consumed without closing the open component.
                        if (componentTag != null) {
                            skipComponent = true;
                            continue;
                        }
                    		
                        attrStringVal = null;
                        String name = null;
                        String nonPlatformName = null;
                        int useName = 0;
                        // The first targetActivity with a platform prefix wins; non-platform ones
                        // are only kept as a fallback, the last one seen being kept.
                        for(int i = 0; i != parser.getAttributeCount(); ++i) {
                        	
                        	if (attrStringVal == null) {
                                attrStringVal = getAttributeFirstStringValue(parser, i);
                    		}
                        	 
                            String attrName = parser.getAttributeName(i);
                            String ns      = parser.getAttributePrefix(i);
                            if ((attrName != null) && (attrName.equals("targetActivity"))) {
                                if (useName == 0) {
                            		if (!nsprefixes.contains(ns)) {
                            			nonPlatformName = getAttributeValue(parser, i);
                            		} else {
                            			name = getAttributeValue(parser, i);
                                        useName = 1;
                            		}
                            	}
                            }
                        }
                        // Without a platform-prefixed value a "c" warning is recorded, and the
                        // non-platform value, or else the first plain string attribute, is used
                        // instead.
                        if(useName == 0) {
                        	warnings.put("c");
                            if((nonPlatformName != null) || (attrStringVal == null)) {
                            	name = nonPlatformName;
                            } else {
                            	name = attrStringVal;
                            }
                        }
                        if(name != null) {
                            // Names are shortened to package-relative form, e.g. package "com.ex":
                            // "com.ex.Main" gives ".Main", "Main" gives ".Main", and "org.x.Y"
                            // stays unchanged.
                            if(name.startsWith(packname + ".")) object.put("name", name.substring(packname.length()));
                            else if(!name.contains(".")) object.put("name", "." + name);
                            else object.put("name", name);
                        }
                        // No usable name at all means the whole parse fails.
                        if(!object.has("name")) throw new Exception("Malformed file: activity-alias without NAME");
                        // Marks this component as open so later action tags and its end tag are
                        // attributed to it.
                        componentTag = tagName;
                    }
                    
                    // Activities follow the alias logic but read the name attribute and, in
                    // detailed mode, also collect process attributes.
                    if(tagName.equals("activity") && (depth == DEPTH_ACTIVITY) && (!appTagClosed)) {
                    	
                        if (!inAppTag) {
                            continue;
                        }
                        if (componentTag != null) {
                            skipComponent = true;
                            continue;
                        }
                        
                		attrStringVal = null;
                        String name = null;
                        String nonPlatformName = null;
                        int useName = 0;
                        for(int i = 0; i != parser.getAttributeCount(); ++i) {
                        	
                        	 if(attrStringVal == null) {
                                 attrStringVal = getAttributeFirstStringValue(parser, i);
                     		}
                        	 
                            String attrName = parser.getAttributeName(i);
                            String ns      = parser.getAttributePrefix(i);
                            if ((attrName != null) && (attrName.equals("name"))) {
                                if (useName == 0) {
                            		if (!nsprefixes.contains(ns)) {
                            			nonPlatformName = getAttributeValue(parser, i);
                            		} else {
                            			name = getAttributeValue(parser, i);
                                        useName = 1;
                            		}
                            	}
                            }
                            // Every process attribute value is added, platform prefix or not.
                            if ((toFinish == true) && (attrName != null) && (attrName.equals("process"))) {
                            	processnames.put(getAttributeValue(parser, i));
                            }
                        }
                        if (useName == 0) {
                            warnings.put("c");
                            if ((nonPlatformName != null) || (attrStringVal == null)) {
                            	name = nonPlatformName;
                            } else {
                            	name = attrStringVal;
                            }
                        }
                        if (name != null) {
                            if (name.startsWith(packname + ".")) object.put("name", name.substring(packname.length()));
                            else if(!name.contains(".")) object.put("name", "." + name);
                            else object.put("name", name);
                        }
                        if(!object.has("name")) throw new Exception("Malformed file: activity without NAME");
                        componentTag = tagName;
                    }
                    // Services are handled like activities.
                    if((tagName.equals("service")) && (depth == DEPTH_SERVICE) && (!appTagClosed)) { // service
                        if (!inAppTag) {
                            continue;
                        }
                        if (componentTag != null) {
                            skipComponent = true;
                            continue;
                        }
                        
                		attrStringVal = null;
                        String name = null;
                        String nonPlatformName = null;
                        int useName = 0;
                        for(int i=0;i!=parser.getAttributeCount();++i) {
                        	 if (attrStringVal == null) {
                                 attrStringVal = getAttributeFirstStringValue(parser, i);
                     		}
                        	 
                            String attrName = parser.getAttributeName(i);
                            String ns      = parser.getAttributePrefix(i);
                            if ((attrName != null) && (attrName.equals("name"))) {
                                if (useName == 0) {
                            		if (!nsprefixes.contains(ns)) {
                            			nonPlatformName = getAttributeValue(parser, i);
                            		} else {
                            			name = getAttributeValue(parser, i);
                                        useName = 1;
                            		}
                            	}
                            }
                            if ((toFinish == true) && (attrName != null) && (attrName.equals("process"))) {
                                processnames.put(getAttributeValue(parser, i));
                            }
                        }
                        if(useName == 0) {
                            warnings.put("c");
                            if((nonPlatformName != null) || (attrStringVal == null))
                                name = nonPlatformName;
                            else
                                name = attrStringVal;
                        }
                        if(name != null) {
                            if(name.startsWith(packname + "."))
                                object.put("name", name.substring(packname.length()));
                            else if(!name.contains("."))
                                object.put("name", "."+name);
                            else
                                object.put("name", name);
                        }
                        if(!object.has("name")) throw new Exception("Malformed file: service without NAME");
                        componentTag = tagName;
                    }
                    // Receivers are handled like activities.
                    if((tagName.equals("receiver")) && (depth == DEPTH_RECEIVER) && (!appTagClosed)) {
                    	
                        if (!inAppTag) {
                            continue;
                        }
                        if (componentTag != null) {
                            skipComponent = true;
                            continue;
                        }
                		
                		attrStringVal = null;
                        String name = null;
                        String nonPlatformName = null;
                        int useName = 0;
                        for(int i=0;i!=parser.getAttributeCount();++i) {
                        	if (attrStringVal == null) {
                                attrStringVal = getAttributeFirstStringValue(parser, i);
                    		}
                        	
                            String attrName = parser.getAttributeName(i);
                            String ns      = parser.getAttributePrefix(i);
                            if ((attrName != null) && (attrName.equals("name"))) {
                                if (useName == 0) {
                            		if (!nsprefixes.contains(ns)) {
                            			nonPlatformName = getAttributeValue(parser, i);
                            		} else {
                            			name = getAttributeValue(parser, i);
                                        useName = 1;
                            		}
                            	}
                            }
                            if ((toFinish == true) && (attrName != null) && (attrName.equals("process"))) {
                                processnames.put(getAttributeValue(parser, i));
                            }
                        }
                        if (useName == 0) {
                            warnings.put("c");
                            if ((nonPlatformName != null) || (attrStringVal == null)) {
                            	name = nonPlatformName;
                            } else {
                            	name = attrStringVal;
                            }
                        }
                        if (name != null) {
                            if (name.startsWith(packname + ".")) object.put("name", name.substring(packname.length()));
                            else if (!name.contains(".")) object.put("name", "." + name);
                            else object.put("name", name);
                        }
                        if(!object.has("name")) throw new Exception("Malformed file: receiver without NAME");
                        componentTag = tagName;
                    }
                    // Providers are handled like activities, but actions are never collected for
                    // them.
                    if((tagName.equals("provider")) && (depth == DEPTH_PROVIDER) && (!appTagClosed)) {
                    	
                        if (!inAppTag) {
                            continue;
                        }
                        if (componentTag != null) {
                            skipComponent = true;
                            continue;
                        }
                        
                		attrStringVal = null;
                        String name = null;
                        String nonPlatformName = null;
                        int useName = 0;
                        for(int i=0;i!=parser.getAttributeCount();++i) {
                        	
                        	if (attrStringVal == null) {
                                attrStringVal = getAttributeFirstStringValue(parser, i);
                    		}
                        	
                            String attrName = parser.getAttributeName(i);
                            String ns      = parser.getAttributePrefix(i);
                            if ((attrName != null) && (attrName.equals("name"))) {
                                if (useName == 0) {
                            		if (!nsprefixes.contains(ns)) {
                            			nonPlatformName = getAttributeValue(parser, i);
                            		} else {
                            			name = getAttributeValue(parser, i);
                                        useName = 1;
                            		}
                            	}
                            }
                            if ((toFinish == true) && (attrName != null) && (attrName.equals("process"))) {
                            	processnames.put(getAttributeValue(parser, i));
                            }
                        }
                        if (useName == 0) {
                            warnings.put("c");
                            if ((nonPlatformName != null) || (attrStringVal == null)) {
                            	name = nonPlatformName;
                            } else {
                            	name = attrStringVal;
                            }
                        }
                        if(name != null) {
                            if (name.startsWith(packname + ".")) object.put("name", name.substring(packname.length()));
                            else if(!name.contains(".")) object.put("name", "." + name);
                            else object.put("name", name);
                        }
                        if(!object.has("name")) throw new Exception("Malformed file: provider without NAME");
                        componentTag = tagName;
                    }
                    // Permissions are read at depth 2 whether or not the application tag has been
                    // seen.
                    if((tagName.equals("uses-permission")) && (depth == DEPTH_USES_PERMISSION)) {
                    	
                        String name = null;    
                        attrStringVal = null;
                        for(int i=0;i!=parser.getAttributeCount();++i) {
                        	
                        	if (attrStringVal == null) {
                                attrStringVal = getAttributeFirstStringValue(parser, i);
                    		}
                        	
                            String attr = parser.getAttributeName(i);
                            String nsp      = parser.getAttributePrefix(i);
                            // Only a platform-prefixed name counts; every other attribute adds a
                            // "p" warning, e.g. android:name plus android:maxSdkVersion gives one
                            // "p".
                            if((attr.equals("name")) && (nsprefixes.contains(nsp))) {
                                name = getAttributeValue(parser, i);
                            } else {
                            	warnings.put("p");
                            }
                        }
                        // Without such a name the first plain string attribute is taken as the
                        // permission name.
                        if ((name == null) && (attrStringVal != null)) {
                        	name = attrStringVal;
                        }
                        if (name != null) {
                            // Platform permissions are stored without their prefix, e.g.
                            // "android.permission.CAMERA" becomes "CAMERA"; any other name goes to
                            // the second list.
                            if (name.startsWith("android.permission.")) {
                            	name = name.substring("android.permission.".length());
                                if (!containsValue(usesPermissions, name)) {
                                	usesPermissions.put(name);
                                }
                            } else {
                                if ((toFinish == true) && (!containsValue(usesPermissionsOther, name))) {
                                	usesPermissionsOther.put(name);
                                }
                            }
                        }
                    }
                    
                    // The SDK levels gathered here decide at the end whether the implicit old
                    // permissions are added.
                    if((tagName.equals("uses-sdk")) && (depth == DEPTH_USES_SDK)) {
                    	
                    	int a = 0;
                    	while (a != parser.getAttributeCount()) {
                            	
                            String attrName = parser.getAttributeName(a);
                            if (attrName.equals("minSdkVersion")) {
                            	// An unparseable minSdkVersion, such as a reference rendered as
                            	// "@7F010001", counts as 1.
                            	int version = 1;
                            	try {
                            		version = Integer.parseInt(getAttributeValue(parser, a));
                            	} catch (NumberFormatException nfe) {}
                            	minSdkVersion = version;
                               
                            }
                            
                            if (attrName.equals("targetSdkVersion")) {
                            	try {
                            		// An unparseable targetSdkVersion keeps its previous value and
                            		// is logged.
                            		targetSdkVersion = Integer.parseInt(getAttributeValue(parser, a));
                            	} catch (NumberFormatException nfe) {
                            		BDLogging.Log_ERROR("ScanSDK - ScanSDFile - getApkInfo: " + nfe.toString());
                            	}
                            }
                            a++; 
                        }
                    	// A missing target follows the minimum, e.g. minSdkVersion 3 with no
                    	// target gives 3 and 3, both below DONUT, so the implicit permissions are
                    	// added.
                    	if (targetSdkVersion == 0) {
                    		targetSdkVersion = minSdkVersion;
                    	}
                    }
                    
                    // Depth 5 is two levels below a depth-3 component, so only actions nested one
                    // tag inside a component match.
                    if((tagName.equals("action")) && (depth == DEPTH_ACTION)) {
                        if(toFinish == true) {
                            // Actions count only for an open, non-skipped service, receiver,
                            // activity or alias, and only in detailed mode.
                            if((componentTag != null) && (skipComponent == false) && ((componentTag.equals("service")) || (componentTag.equals("receiver")) || (componentTag.equals("activity"))|| (componentTag.equals("activity-alias")))) {
                                int i = 0;
                                attrStringVal = null;
                                for(i=0;i!=parser.getAttributeCount();++i) {
                                    if(attrStringVal == null) attrStringVal = getAttributeFirstStringValue(parser, i);
                                    String attrName = parser.getAttributeName(i);
                                    if((attrName.equals("name"))) {
                                        String actionName = getAttributeValue(parser, i);
                                        if (!containsValue(actions, actionName)) {
                                        	actions.put(actionName);
                                        }
                                    }
                                }
                                // The first plain string attribute is also added as an action;
                                // when it is the name itself, the duplicate check keeps one copy.
                                if (attrStringVal != null) {
                                	if (!containsValue(actions, attrStringVal)) {
                                		actions.put(attrStringVal);
                                	}
                                }
                            }
                        }
                    }
                }
                }
            }
    	} catch( IOException e ) {
    		// fullinfo is only filled just before the normal return, so an I/O failure here
    		// returns the empty object.
    		return fullinfo;
        } catch( Exception e ) {
        	// Malformed-file and JSON errors reach the caller unchanged.
        	throw e;
        } catch( Throwable t ) {
        	// Errors that are not exceptions end the parse with a null result.
        	return null;
        } finally {
        	// Runs after every return and throw above, so the parser is released on each path.
        	parser.close();
        }
		
	}
}
