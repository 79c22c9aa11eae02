/*
 * Holds a robot user's name, optional domain and whether a password is set, and formats them for
 * display.
 */
package com.obtaren.msms;

import java.io.Serializable;

public class RobotUserData implements Serializable {

	private static final long serialVersionUID = -299979131317293622L;

	//the user name on the robot
	private String userName;

	//indicates if the user's password is set.
	private boolean isPasswordSet;
	
	private String domainName;

	public String getUserName() {
		return userName;
	}

	public boolean getIsPasswordSet() {
		return isPasswordSet;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isDomainNameDefined() {
		return domainName != null && !domainName.isEmpty();
	}

	/**
	 * With user "bob" and domain "corp" this returns "bob@corp"; a null or empty domain returns
	 * just "bob".
	 */
	public String getFullUserName() {
		if (!isDomainNameDefined()) {
			return getUserName();
		} else {
			return getUserName() + "@" + getDomainName();
		}
	}

	/**
	 * Leaves domainName null, so getFullUserName returns the bare user name.
	 */
	public RobotUserData(String userName, boolean isPasswordSet) {
		this.userName = userName;
		this.isPasswordSet = isPasswordSet;
	}

	public RobotUserData(String userName, String domainName,
			boolean isPasswordSet) {
		this.userName = userName;
		this.domainName = domainName;
		this.isPasswordSet = isPasswordSet;
	}

	public String toString() {
		return String.format("[user=%s,hasPassword=%s]", getFullUserName(), isPasswordSet ? "true" : "false");
	}

}
