/*
 * Holds the identity fields that go into the "auth" object of agent messages, and computes a seal
 * over them. getSeal joins the non-null fields in the order compname, hwid, custid, date, ip, os,
 * with date always included. It then computes an HMAC-SHA1 keyed with hwid followed by date, and
 * returns the result Base64-encoded without line breaks, or null if any step throws.
 */
package com.bd.gravityzone.comm.auth;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthHeader {
	
	public String	compname;
	public String	custid;
	public String	hwid;
	public long		date;
	public String	ostype			= "41";
	public String	os;
	public String 	ip;
	public String	version			= "1";
	public String	srvclid;
	public int		appid  			= 41;
	
	public AuthHeader(String compname, String custid, long date, String hwid, String ip, String os) {
		this.compname	= compname;
		this.custid		= custid;
		this.date		= date;
		this.hwid		= hwid;
		this.ip			= ip;
		this.os			= os;
	}

	public String getSeal() {
		
		String combinedData = "";
		if (compname != null)
			combinedData += compname;
		if (hwid != null)
			combinedData += hwid;
		if (custid != null)
			combinedData += custid;
		combinedData += date;
		if (ip != null)
			combinedData += ip;
		if (os != null)
			combinedData += os;

		// A null hwid becomes the text "null" in the key, while the data string above simply skips
		// it.
		String secret = hwid + date;
		Mac mac;
		try {
            mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), mac.getAlgorithm());
            mac.init(key);
            byte[] bytes = mac.doFinal(combinedData.getBytes());
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
            e.printStackTrace();
            Log.d("xxx", e.toString());
            return null;
        }
		
	}
}
