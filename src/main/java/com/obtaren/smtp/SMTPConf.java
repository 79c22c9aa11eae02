/*
 * Keeps SMTP settings in one static Properties object that init fills from a file path or from a
 * classpath resource found through Configuration. Getters read values with defaults. Setters go
 * through setProperty, which raises the static needsSave flag, and store writes the properties
 * back only when that flag is set and they came from a file. Every getter reads props, which stays
 * null until init runs, so init must come first. The state is static, so it is shared by the
 * single instance that getInstance creates on first use.
 */
package com.obtaren.smtp;

import com.obtaren.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

/**
 * a wrapper around the smtp.properties file
 * 
 *
 */
public class SMTPConf implements SMTPConfiguration {
	/**
	 * Keys looked up in the loaded properties file.
	 */
	public static String CONF_ENABLED = "smtp_enable";
	public static String CONF_IP = "smtp_server";
	public static String CONF_PORT = "smtp_port";
	public static String CONF_RECIPIENTS = "smtp_destinations";
	public static String CONF_SENDER = "smtp_sender";
	public static String CONF_USER = "smtp_username";
	public static String CONF_PASS = "smtp_password";
	public static String CONF_REMINDER_TIME = "reminder_time";
	public static String CONF_POLL_QUEUE_TIME = "poll_queue_time";
	
	/**
	 * Set by every accepted setter call and cleared only by a successful write to a file in store.
	 */
	public static boolean needsSave = false;
	
	private static Properties props = null;
	private static boolean loadAsResource;
	private static String path;

	/**
	 * Loads from the file system, not the classpath.
	 */
	public boolean init(String path) {
		return init(path, false);
	}
	
	private SMTPConf() {		
	}
	
	/**
	 * Singleton.
	 * @return the single instance
	 */
	public static SMTPConf getInstance() {
		if (instance == null) 
			instance = new SMTPConf();    
		return instance;
	}
	
	private static SMTPConf instance;
	/**
	 * Returns false if loading throws, including when a missing resource yields a null stream. It
	 * also returns false if the server, recipients or sender key is absent, or if the port is zero
	 * or negative. A missing or non-numeric port falls back to 25 and passes.
	 */
	public boolean init(String path, boolean loadAsResource) {
		SMTPConf.loadAsResource = loadAsResource;
		SMTPConf.path = path;
		props = new Properties();
		try {
			if (loadAsResource){
				// A path without a leading slash is resolved relative to the package of
				// Configuration, as Class.getResourceAsStream does.
				props.load(Configuration.class.getResourceAsStream(path));
			} else {
				props.load(new FileInputStream(new File(path)));
			}
		} catch (Exception e) {
			return false;
		}
		
		if (getIp() == null)
			return false;
		if (getPort() <= 0)
			return false;
		if (getRecipients() == null)
			return false;
		if (getSender() == null)
			return false;
		return true;
	}

	public boolean isEnabled() {
		// An absent key or any value other than "true" in any letter case means disabled.
		return "true".equalsIgnoreCase(props.getProperty(CONF_ENABLED, "false"));
	}

	/**
	 * Null values are ignored, so they never remove an existing key. needsSave is set even when
	 * the value is unchanged.
	 */
	private void setProperty(String name, String value) { 
		if (value == null)
			return; 
		props.setProperty(name, value); 
		needsSave = true; 
	} 

	public void setEnabled(boolean enabled) { 
		setProperty(CONF_ENABLED, enabled ? "true" : "false"); 
	} 

	public String getIp() {
		return props.getProperty(CONF_IP, null);
	}
	
	public void setIp(String ip) { 
		setProperty(CONF_IP, ip); 
	}	
	
	public String getRecipients() {
		return props.getProperty(CONF_RECIPIENTS, null);
	}	
	
	public void setRecipients(String recipients) {
		setProperty(CONF_RECIPIENTS, recipients);
	}	
	
	public String getSender() {
		return props.getProperty(CONF_SENDER, null);
	}	
	
	public void setSender(String sender) {
		setProperty(CONF_SENDER, sender);
	}	
	
	public String getUser() {	
		return props.getProperty(CONF_USER, null);
	}
	
	public void setUser(String user) {	
		setProperty(CONF_USER,user);
	}
	
	public String getPassword() {
		return props.getProperty(CONF_PASS, null);
	}		
	
	public void setPassword(String password) {
		setProperty(CONF_PASS, password);
	}	
	
	/**
	 * amount of time in Millis the reminder interval
	 * @return default is 86400000 Millis (=24Hours)
	 */
	public int getReminderTime() {
		// The property is in hours, and the default of 24 gives 24*3600000 = 86400000 ms.
		int time = 24; // hours;
		time = getIntProperty(time, CONF_REMINDER_TIME);		
		return getHoursInMillis(time);
	}
	
	/**
	 * @return the amount of millis to wait between the mail queue polls, default 60 seconds
	 */
	public int getPollMailQueueTime() {
		// The property is in seconds, and the default of 60 gives 60000 ms.
		int time = 60; // seconds;
		time = getIntProperty(time, CONF_POLL_QUEUE_TIME);				
		return getSecondsInMillis(time);
	}
	
	/**
	 * @return the smtp port, default is 25
	 */
	public int getPort() {
		int port = 25;
		port = getIntProperty(port, CONF_PORT);
		return port;
	}
	public void setPort(int port) { 
		setProperty(CONF_PORT, ""+port); 
	}
		
	private int getSecondsInMillis(int seconds) {
		return seconds*1000;
	}

	/**
	 * Int arithmetic: 596 hours gives 2145600000, and anything above 596 exceeds the int range and
	 * wraps.
	 */
	private int getHoursInMillis(int hours){
		return hours*60*60*1000;
	}
	
	/**
	 * A missing key makes parseInt(null) throw, as does any text that is not a plain decimal int,
	 * such as " 30". Both cases return defaultValue.
	 */
	private int getIntProperty(int defaultValue, String propertyName  ) {
		try{
			defaultValue = Integer.parseInt(props.getProperty(propertyName));
		}
		catch(Exception e){}
		return defaultValue;
	}

	public SMTPGateway getGateway() {
		// Builds a new gateway from the current settings on every call.
		return new SMTPGateway(getIp(), getPort(), getUser(), getPassword());
	}

	public String getFromAddress() {
		return getSender();
	}

	public Collection<String> getDestinations() {
		// Splits on commas without trimming, so "a@x, b@y" yields " b@y". Needs recipients to be
		// set, which init checks.
		return Arrays.asList(getRecipients().split(","));
	}

	/**
	 * Returns true without writing when nothing changed, or when the settings came from a
	 * resource, in which case needsSave stays set. A failed write returns false and keeps
	 * needsSave, so a later call tries again.
	 */
	public synchronized boolean store(){ 
		if (!needsSave)
			return true;
		try {
			if (loadAsResource) {
				// configuration loaded from a resource is not written back
				return true;
			}
			props.store(new FileOutputStream(new File(path)), "");
			needsSave = false;
			return true;
		} catch (Exception e) {
			return false;
		}		
	} 
	
}
