/*
 * Models events a device reports. An Event carries a type code and a subtype code from Constants,
 * a name, a desc number and an EventData payload. DeviceDetailsData can reduce itself to its
 * changes against an earlier report: diffFrom lists changed values directly and uses a
 * DeviceDetailsUnset to mark values that went missing. AppInfo bases its identity, ordering and
 * hash on appId alone.
 */
package com.bd.gravityzone.policymodel;

import java.util.ArrayList;
import java.util.List;

public class Event {

    /**
     * Constants is an inner class, but its fields are compile-time constants, so they are read as
     * Event.Constants.NAME without an Event instance. The field defaults put EVT_ values in type
     * and EVST_ values in subtype.
     */
    public class Constants
    {
        public static final int EVT_POLICY_STATUS   = 101;
        public static final int EVT_MOBILE_ANDROID = 1501;
        
        public static final int EVST_DEVICE_ADMIN = 1;
        public static final int EVST_MANUAL_PROFILE = 2;
        public static final int EVST_NOTIFICATIONS = 3;
        public static final int EVST_LOCATE = 4;
        public static final int EVST_POLICY_STARTED = 5;
        public static final int EVST_USB_DEBUGGING = 5;
        
        public static final int EVST_POLICY_RUN = 7;
        public static final int EVST_DEVICE_DETAILS = 9;
        
        public static final int EVST_ROOTED_DEVICE  = 8;
        public static final int EVST_NOT_ENCRYPTED  = 11;
        public static final int EVST_WEB_ACCESS  = 12;
        public static final int EVST_WEB_SECURITY  = 13;

        public static final int EVST_APP_EVENT  = 14;
        public static final int EVST_APP_COMPLIANCE  = 15;

        /**
         * Defined as EVST_POLICY_RUN, so both equal 7 and a subtype of 7 cannot tell them apart.
         */
        public static final int EVST_OLD_PASSWORD = EVST_POLICY_RUN;

        public static final int DEV_ADMIN_STATE_OFF = 0;
        public static final int DEV_ADMIN_STATE_ON  = 1;

        public static final int EVST_OLD_MALWARE = 6;

        public static final int SINGLE_RUN_COUNT = 1;
    }

    /**
     * A new Event is a policy-status event of subtype EVST_POLICY_RUN until a caller sets type and
     * subtype.
     */
    public int type = Constants.EVT_POLICY_STATUS;
    public int subtype = Constants.EVST_POLICY_RUN;
    public String name = null;
    public int desc = 1;
    public EventData data = null;

    /**
     * Both lists start null, not empty, so readers must check before iterating.
     */
    public class Events
    {
        public List<Event> polevs = null;
        public List<Event> androidevs = null;
    }
    
	/**
	 * Holds one Integer marker for each of the twelve DeviceDetailsData fields. A marker of 1
	 * means the field is null in the current report but was set in the report compared against,
	 * or, when there is no earlier report, simply null. A null marker means there is nothing to
	 * clear.
	 */
	static public class DeviceDetailsUnset
	{
		public Integer manufacturer = null;
		public Integer modelNumber = null;
		public Integer imei = null;
		public Integer serialNumber = null;
		public Integer totalStorage = null;
		public Integer freeStorage = null;
		public Integer cellularTechnology = null;
		public Integer carrier = null;
		public Integer phoneNumber = null;
		public Integer imsi = null;
		public Integer wifiMacAddress = null;
		public Integer encryptionStatus = null;
	}
	
    static public class DeviceDetailsData extends EventData
	{
		public String  manufacturer = null;
		public String modelNumber = null;
		public String imei = null;
		public String serialNumber = null;
		public Long   totalStorage = null;
		public Long   freeStorage = null;
		public String cellularTechnology = null;
		public String carrier = null;
		public String phoneNumber = null;
		public String imsi = null;
		public String wifiMacAddress = null;
		public Integer encryptionStatus = null;

		
		/**
		 * Filled by diffFrom. equals ignores it, so objects that differ only in unset still
		 * compare equal.
		 */
		public DeviceDetailsUnset unset = null;
		
		/**
		 * With other null, it marks every null field in unset and returns this same object,
		 * changed in place. Otherwise it returns a new object holding only the fields that are
		 * non-null here and differ from other, plus unset markers. Example: carrier "A" against
		 * "A" leaves updated.carrier null, while "B" against "A" copies "B". A null imei here
		 * against "x" copies nothing and sets updated.unset.imei to 1.
		 */
		public DeviceDetailsData diffFrom(DeviceDetailsData other)
		{
			if (null == other)
			{
				unset = this.getComplementary(); 
				return this;
			}
			
			DeviceDetailsData updated = new DeviceDetailsData();
			
			if (null != this.manufacturer && !this.manufacturer.equals(other.manufacturer))
			{
				updated.manufacturer = this.manufacturer;
			}
			
			if (null != this.modelNumber && !this.modelNumber.equals(other.modelNumber))
			{
				updated.modelNumber = this.modelNumber;
			}

			if (null != this.imei && !this.imei.equals(other.imei))
			{
				updated.imei = this.imei;
			}

			if (null != this.serialNumber && !this.serialNumber.equals(other.serialNumber))
			{
				updated.serialNumber = this.serialNumber;
			}

			if (null != this.totalStorage && !this.totalStorage.equals(other.totalStorage))
			{
				updated.totalStorage = this.totalStorage;
			}

			if (null != this.freeStorage && !this.freeStorage.equals(other.freeStorage))
			{
				updated.freeStorage = this.freeStorage;
			}

			if (null != this.cellularTechnology && !this.cellularTechnology.equals(other.cellularTechnology))
			{
				updated.cellularTechnology = this.cellularTechnology;
			}

			if (null != this.carrier && !this.carrier.equals(other.carrier))
			{
				updated.carrier = this.carrier;
			}

			if (null != this.phoneNumber && !this.phoneNumber.equals(other.phoneNumber))
			{
				updated.phoneNumber = this.phoneNumber;
			}

			if (null != this.imsi && !this.imsi.equals(other.imsi))
			{
				updated.imsi = this.imsi;
			}

			if (null != this.wifiMacAddress && !this.wifiMacAddress.equals(other.wifiMacAddress))
			{
				updated.wifiMacAddress = this.wifiMacAddress;
			}

			if (null != this.encryptionStatus && !this.encryptionStatus.equals(other.encryptionStatus))
			{
				updated.encryptionStatus = this.encryptionStatus;
			}
			
			// Computed from this, not from updated, because updated holds null for every unchanged
			// field and would make those fields look cleared.
			updated.unset = this.unsetFrom(other);
			
			return updated;
		}

		/**
		 * Sets 1 for each field that is null here but non-null in other; fields null on both sides
		 * stay null. other must be non-null, which diffFrom checks first.
		 */
		private DeviceDetailsUnset unsetFrom(DeviceDetailsData other)
		{
			DeviceDetailsUnset updated = new DeviceDetailsUnset();

			if (null == this.manufacturer && null != other.manufacturer)
			{
				updated.manufacturer = 1;
			}

			if (null == this.modelNumber && null != other.modelNumber)
			{
				updated.modelNumber = 1;
			}

			if (null == this.imei && null != other.imei)
			{
				updated.imei = 1;
			}

			if (null == this.serialNumber && null != other.serialNumber)
			{
				updated.serialNumber = 1;
			}

			if (null == this.totalStorage && null != other.totalStorage)
			{
				updated.totalStorage = 1;
			}

			if (null == this.freeStorage && null != other.freeStorage)
			{
				updated.freeStorage = 1;
			}

			if (null == this.cellularTechnology && null != other.cellularTechnology)
			{
				updated.cellularTechnology = 1;
			}

			if (null == this.carrier && null != other.carrier)
			{
				updated.carrier = 1;
			}

			if (null == this.phoneNumber && null != other.phoneNumber)
			{
				updated.phoneNumber = 1;
			}

			if (null == this.imsi && null != other.imsi)
			{
				updated.imsi = 1;
			}

			if (null == this.wifiMacAddress && null != other.wifiMacAddress)
			{
				updated.wifiMacAddress = 1;
			}

			if (null == this.encryptionStatus && null != other.encryptionStatus)
			{
				updated.encryptionStatus = 1;
			}			
			
			return updated;
		}

		/**
		 * Used when there is no earlier report: every null field gets marker 1, so a first report
		 * states what it lacks as well as what it has.
		 */
		private DeviceDetailsUnset getComplementary()
		{
			DeviceDetailsUnset result = new DeviceDetailsUnset();
			
			if (null == this.manufacturer)
			{
				result.manufacturer = 1;
			}

			if (null == this.modelNumber)
			{
				result.modelNumber = 1;
			}

			if (null == this.imei)
			{
				result.imei = 1;
			}

			if (null == this.serialNumber)
			{
				result.serialNumber = 1;
			}

			if (null == this.totalStorage)
			{
				result.totalStorage = 1;
			}

			if (null == this.freeStorage)
			{
				result.freeStorage = 1;
			}

			if (null == this.cellularTechnology)
			{
				result.cellularTechnology = 1;
			}

			if (null == this.carrier)
			{
				result.carrier = 1;
			}

			if (null == this.phoneNumber)
			{
				result.phoneNumber = 1;
			}

			if (null == this.imsi)
			{
				result.imsi = 1;
			}

			if (null == this.wifiMacAddress)
			{
				result.wifiMacAddress = 1;
			}

			if (null == this.encryptionStatus)
			{
				result.encryptionStatus = 1;
			}
			
			return result;
		}
		
		
		/**
		 * Null-safe equality: two nulls are equal, and a null never equals a non-null. The intEq
		 * overloads for Long and Integer are chosen by the argument's field type.
		 */
		static private boolean strEq(String a, String b)
		{
			if (null != a) return a.equals(b);
			else return null == b;  
		}

		static private boolean intEq(Long a, Long b)
		{
			if (null != a) return a.equals(b);
			else return null == b;  
		}

		static private boolean intEq(Integer a, Integer b)
		{
			if (null != a) return a.equals(b);
			else return null == b;  
		}
		
		/**
		 * Compares all twelve detail fields with the null-safe helpers and skips unset. Any other
		 * type falls back to EventData, which inherits Object identity, so the result is false.
		 */
		@Override
		public boolean equals(Object o) 
		{
			if (o instanceof DeviceDetailsData)
			{
				DeviceDetailsData other = (DeviceDetailsData)o;
				return strEq(manufacturer, other.manufacturer)
				&& strEq(modelNumber, other.modelNumber)
				&& strEq(imei, other.imei)
				&& strEq(serialNumber, other.serialNumber)
				&& intEq(totalStorage, other.totalStorage)
				&& intEq(freeStorage, other.freeStorage)
				&& strEq(cellularTechnology, other.cellularTechnology)
				&& strEq(carrier, other.carrier)
				&& strEq(phoneNumber, other.phoneNumber)
				&& strEq(imsi, other.imsi)
				&& strEq(wifiMacAddress, other.wifiMacAddress)
				&& intEq(encryptionStatus, other.encryptionStatus);
			}
			else
			{
				return super.equals(o);
			}
		}
		
	}
    
    static public class WebAccessData extends EventData
    {
        public int type;
        public String url;
        public String date;
    }

    static public class LocationData extends EventData
    {
        public double radius;
        public double latitude;
        public double longitude;
        public double altitude;
        public String date;
    }

    static public class PushNotifData extends EventData
    {
        public String fcm_id;
    }
    
    static public class ProfileChangeData extends EventData
    {
        public String id;
        public String date;
        public String name;
    }
    
    static public class StateData extends EventData
    {
        public int allow = 0;
        public int state = 0;
        public int unlink = 0;
        public String date;
    }

    static public class ApplicationEventData extends EventData {}

    /**
     * Empty base type for every payload, so Event.data can hold any of them and readers cast to
     * the concrete subclass.
     */
    static public class EventData {}

    static public class ApplicationListData extends ApplicationEventData
    {
        public List<AppInfo> list = new ArrayList<AppInfo>();
    }
    
    static public class ApplicationNCListData extends ApplicationEventData
    {
        public List<AppInfo> NClist = new ArrayList<AppInfo>();
    }
    
    static public class ApplicationAddedData extends ApplicationEventData
    {
        public AppInfo added = new AppInfo();
    }

    static public class ApplicationRemovedData extends ApplicationEventData
    {
        public AppInfo removed = new AppInfo();
    }
    
    static public class ApplicationUpdatedData extends ApplicationEventData
    {
        public AppInfo updated = new AppInfo();
    }
    
    /**
     * equals, hashCode and compareTo all use appId only. Two entries with the same appId but
     * different versions therefore count as the same app when sorted or kept in a set.
     */
    static public class AppInfo implements Comparable<AppInfo>
    {
        public String appId;
        public String name;
        public String appVersion;
        public String installSource;
        
        public String toString()
        {
            return new String(
                    "[name:"+ name +
                    ";appID: " + appId + ";" +                     
                    "appVersion: " + appVersion + ";" +
                    "installSource: " + installSource + "]"
                    );
        }
                
        /**
         * True exactly when compareTo returns 0, which keeps equals consistent with the ordering.
         * Any non-AppInfo, null included, gives false.
         */
        public boolean equals(Object o)
        {
            if (o instanceof AppInfo)
            {
                return (0 == compareTo((AppInfo)o));
            }
            else return false;
        }

        /**
         * A null appId hashes to 0, in line with equals treating all null appIds as equal.
         */
        public int hashCode()
        {
            return (null == appId) ? 0 : appId.hashCode();
        }
        
        /**
         * Orders by appId string order, with a null appId first. A null argument gives -1 when
         * appId is null and 1 otherwise. For example, "a" against "b" is negative, and a null
         * appId against "a" is -1.
         */
        @Override
        public int compareTo(AppInfo app)
        {
            // compare with NULL to avoid Null pointer exceptions
            if (null == appId)
            {
                if (null != app && null == app.appId)
                    return 0;
                else 
                    return -1;
            }
            else
            {
                if (null != app && null != app.appId)
                {
                    return appId.compareTo(app.appId);
                }
                else 
                    return 1;
            }
        }
    }
}
