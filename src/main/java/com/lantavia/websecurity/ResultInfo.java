package com.lantavia.websecurity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class that defines object send by application at each scanning request
 */
public class ResultInfo implements Serializable {
    /**
     * Instances travel as a Serializable intent extra. Besides HTTP codes, resultConnection
     * carries SDK codes such as -1000 (null URL), -108 (no cloud response) and -109 (no JSON
     * body). resultUrl is null on error broadcasts and empty when the status is not recognised.
     */
    private static final long serialVersionUID = 8734548492536165022L;
    /**
     * Hold the URLs secured list. Possible values:
     * 1=clean - The URL does not belong to any blacklist.
     * 3=untrusted - The URL is suspect.
     * 4=malware - The URL is hosting malware.
     * 5=phishing - The URL belongs to a phishing websites list.
     * 6=fraud - The URL is hosting scams or security threats.
     * 7=spam - The URL is hosting unwanted content.
     * 8=miner - The URL is hosting web miners that capture client's CPU power.
     * 9=pua - The URL is hosting apps that are not considered malware, but are intended to
     * replace, disable or otherwise diminish the useful functionality of the device as normally intended by the user.
     */
    public ArrayList<Integer> resultUrl;
    /**
     * Holds the URLs categories list, if any.
     */
    public ArrayList<String> categories;
    /**
     * Holds the HTTP response code or an error code.
     */
    public int resultConnection;
    //the string url that is scanned at the moment
    public String sUrl;

    //boolean that represent if it is a specific browser from those supported
    public boolean isAppSpecificBrowser;

    //String that represents the possible browser package name
    public String browserPackageName;
}
