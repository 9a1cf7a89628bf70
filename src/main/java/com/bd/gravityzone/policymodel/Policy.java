/*
 * Stores one policy's id, name, flags and three long timestamps that default to 0. It also holds a
 * Profile list that starts empty and settings reduced to the SDK license string.
 */
package com.bd.gravityzone.policymodel;

import java.util.ArrayList;
import java.util.List;

public class Policy {
    public String id;
    public String name;
    public boolean isTask = false;
    public boolean isLicense = false;
    public long srvTime = 0L;
    public long amTime = 0L;
    public long wsTime = 0L;
    public boolean isOwnership = false;
    public List<Profile> profiles = new ArrayList<Profile>();
    public int type;
    public Settings settings;
    
    static public class Settings
    {
        public General general;
    }
    
    static public class General
    {
        public String sdkLicense;
    }
}
