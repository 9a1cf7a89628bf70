/*
 * Nested classes with public fields, and no methods, that model a scan report. RootObject holds a
 * flag and Events. Events carries policy and quarantine event lists, one Malware record per
 * detection, and a Malactsum summary made of Item entries.
 */
package com.bd.gravityzone.policymodel;

import java.util.List;

/** Scan and web-security event model. */
public class SendScanResults {

    /**
     * These nested classes are non-static, so code outside this class needs an enclosing
     * SendScanResults instance to build one with new.
     */
    public class RootObject {
        public boolean getsrvpush;
        public Events events;
    }

    public class Events {
        public List<Object> polevs;
        public List<Object> quarevs;
        public List<Malware> malware;
        public Malactsum malactsum;
    }

    public class Malware {
        public int date;
        public int id;
        public int state;
        public int maltype;
        public int present;
        public int scantype;
        public String path;
        public String virus;
        public String polid;
    }

    public class Malactsum {
        public List<Item> items;
    }

    public class Item {
        public int datefrom;
        public int dateto;
        public int present;
        public String virus;
        public int totalScanned;
        public String polid;
    }
}
