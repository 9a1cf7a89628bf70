/*
 * Auth header that adds an enrolment number and a flag stored as the negation of the
 * newCredentials argument.
 */
package com.bd.gravityzone.comm.auth;

public class EnrollAuthHeader extends AuthHeader {
	
	public String uniqueNumber = "-1";
	public boolean differentCredentials = false;
	
	public EnrollAuthHeader(String compname, String custid, long date,
			String hwid, String ip, String os, String uniqueNumber, boolean newCredentials) {
		super(compname, custid, date, hwid, ip, os);
		this.uniqueNumber = uniqueNumber;
		this.differentCredentials = !newCredentials;
	}
	
}
