package com.obtaren.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class GeneralOperations {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

	/**
	 * @return true if the host is an IPv4 or IPv6 literal, false for a host name
	 */
	public static boolean isIp(String host) {
		if (host == null)
			return false;
		if (IPV4.matcher(host).matches())
			return true;
		if (host.indexOf(':') < 0)
			return false;
		try {
			// a literal holding ':' is parsed as IPv6, never looked up
			InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
