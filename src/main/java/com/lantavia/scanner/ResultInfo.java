package com.lantavia.scanner;

import java.io.Serializable;

/**
 * One scanned item. Travels as a Serializable (the RESULT_LIST extra).
 */
public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0 clean, 1 and 8 malware, 2 and 4 adware.
     */
    public int result;
    /**
     * The package name of a scanned app, or the path of a scanned file.
     */
    public String sPackage;
    /**
     * The threat name, null when clean.
     */
    public String sThreatName;
}
