package com.obtaren.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * Singleton that keep hostname of this host
 */
public class HostInfo {
    
	private static HostInfo instance = new HostInfo();
    
	public static HostInfo getInstance(){
		return instance;
	}
	
    private String hostName = "Unknown host";
    
    public String getHostName() {
        return hostName;
    }
    
    private HostInfo(){
    	initHostName();
    }
    
    // initialize hostname from environment or in case of failure with java methods
    private void initHostName(){
    	// try to get from the environment first
        String host = System.getenv("HOSTNAME");
        if (host == null){
        	try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				//leave host as is (null)
			}
        }
        if (host != null){ // keep the default name when no host name was found
        	hostName = host;
        }
    }
}
