/*
 * Sends e-mail notifications through an SMTP gateway built from a configuration file, and also
 * offers static paths for one-off sends. init loads the file through initSMTPNotification, which
 * prefixes the subclass path, then runs validate. If validate reports success, init schedules a
 * timer that repeats the load and validate every five minutes. Loading and both instance send
 * methods are synchronized, so a reload never swaps the gateway, recipients or sender while a send
 * is using them. main runs a command-line test send and exits with its status.
 */
package com.obtaren.babysitter;

import com.obtaren.smtp.SMTPConf;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.smtp.SMTPGateway;
import com.obtaren.utils.HostInfo;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is a base class for E-mail sending objects. Deriving classes need to
 * implement the "getConfPath" abstract function. The configuration path is where
 * the SMTP conf file is.
 *
 */
public abstract class BaseNotificationCenter {

    private static final String DEFAULT_MIME_FROM_FORMAT = "IBM Hyper-Scale Manager - {0} <norply@hyper-scale-manager>";
	//SMTP gateway through which we send e-mails
    SMTPGateway smtpGateway = null;

    //The recipients to whom e-mails will be sent
    private String[] recipients = null;

    //The From of the e-mail
    private String from = null;
    
	//Indicates if notification is enabled or disabled.
    protected boolean isNotificationEnabled = false;

    //Logger
    private static Logger logger = Logger.getLogger(BaseNotificationCenter.class);
    
    //SMTP Configuration
    protected SMTPConf smtpConf;

    
    /**
     * Checks run only while notification is enabled. Each missing piece logs an error and clears
     * isNotificationEnabled, so a reload that loses the gateway, recipients or sender switches
     * notification off.
     */
    protected boolean validate(){
    	if (isNotificationEnabled){

    		if (smtpGateway == null ) {
    			logger.error("Invalid configuration - Notification is enabled but smtp-gw is null - disable notification.");
    			isNotificationEnabled = false;    			
    			return true;
    		}
    		
    		if (recipients == null || recipients.length == 0) {
    			logger.error("Invalid configuration - No recipients found - disable notification.");
    			isNotificationEnabled = false;    			
    			return true;
    		}

    		if (from == null) {
    			logger.error("Invalid configuration - The from is empty - disable notification.");
    			isNotificationEnabled = false;    			
    			return true;
    		}    			
    	}

    	return true;
    }
    
    /**
     * 
     * @param confFile smtp configuration file
     */
    public void initSMTPNotification(String confFile){
    	initSMTPNotification(confFile, false);
    }
    public synchronized void initSMTPNotification(String confFile, boolean loadAsResource){
    	if (confFile == null) {
    		logger.error("The smtp conf file is empty - disable notification.");
    		isNotificationEnabled = false;
    		return;
    	}
    	
       	// The subclass path and file name are joined by plain concatenation, so getConfPath must
       	// supply any trailing separator; for example "conf/" plus "smtp.properties" gives
       	// "conf/smtp.properties".
       	String path = getConfPath();
    	confFile = path + confFile;
    	
    	//Load sender properties
    	smtpConf = SMTPConf.getInstance();

    	if (!smtpConf.init(confFile, loadAsResource)) {
    		logger.warn("Failed to read conf file - disable notification. file:" + confFile);
    		isNotificationEnabled = false;
    		return;
    	}
    	
    	// The enabled flag is read from the file itself; when it is false, the gateway, recipients
    	// and sender from an earlier load stay in place.
    	isNotificationEnabled = smtpConf.isEnabled();
    	if (!isNotificationEnabled) {
    		logger.warn("The notifications are disabled.");
    		return;
    	}    	
    	
        smtpGateway = new SMTPGateway(smtpConf.getIp(), 
             smtpConf.getPort(), smtpConf.getUser(), smtpConf.getPassword());
        
        String recipientsList = smtpConf.getRecipients();
        // Recipients are split on commas without trimming, so "a@x, b@y" yields " b@y" with a
        // leading space; a null list keeps the previous recipients.
        if (recipientsList != null)
        	recipients = recipientsList.split(",");

        from = smtpConf.getSender();
    }

	protected abstract String getConfPath();    
    
    
    /**
     * Send an e-mail.
     */
    public synchronized boolean send(String mimeFrom, String subject, String body) {
    	// Any failure, including a gateway that was never built, is swallowed and reported only as
    	// false.
    	try{
    		smtpGateway.send(from, mimeFrom, recipients, subject, body);
    		return true;
    	}catch (Exception e) {
    		return false;
			
		}
    }

    /**
     * Send an e-mail.
     */
    public synchronized boolean send(String subject, String body) {
      	try{
      		String defaultMimeFrom = getDefaultMimeFrom();
      		smtpGateway.send(from, defaultMimeFrom, recipients, subject, body);
    		return true;

    	}catch (Exception e) {
    		return false;
			
		}
    }

	public boolean init(String confFile) {
		return init(confFile, false);
	}
    public boolean init(final String confFile, final boolean loadAsResource) {
		initSMTPNotification(confFile, loadAsResource);
		boolean validate = validate();
		if (validate) {
			// Reload the SMTP configuration every 5 minutes
			Timer t = new Timer("SMTP timer");
			// Delay and period are both 5 * 60 * 1000 = 300000 ms; each init call that passes
			// validation creates its own timer thread.
			t.schedule(new TimerTask(){
				public void run() {
					logger.info("Reloading " + confFile);
					initSMTPNotification(confFile, loadAsResource);
					BaseNotificationCenter.this.validate();
				}}, 5 * 60 * 1000, 5 * 60 * 1000);
		}
		return validate;
	}    
	
	protected static String getDefaultMimeFrom(){
		String hostName = HostInfo.getInstance().getHostName();
		// MessageFormat substitutes the local host name for placeholder {0} of the fixed display
		// format.
		return MessageFormat.format(DEFAULT_MIME_FROM_FORMAT, hostName);

	}
	
	public static void send(SMTPConfiguration smtpConf, String subject, String msg) throws Exception {
		String defaultMimeFrom = getDefaultMimeFrom();
		// Gateway, sender and destinations all come from the given configuration, and unlike the
		// instance methods, failures propagate to the caller.
		smtpConf.getGateway().send(smtpConf.getFromAddress(), defaultMimeFrom, smtpConf.getDestinations().toArray(new String[0]), subject, msg);					
	}
	
	/**
	 * Entry point used from script
	 */
	private static int sendMailUsedByScript(String[] args) {
	   BasicConfigurator.configure();
	   Logger.getRootLogger().setLevel(Level.OFF);
		// Arguments are ip, port, sender and recipients, then an optional user and password; fewer
		// than four exits with status 1 before any parsing.
		if (args.length < 4) {
			System.err.println("Not enough params <ip port sender recipient>");
			System.exit(1);
		}
		
		String user = args.length > 4 ? args[4] : null;
		String pass = args.length > 5 ? args[5] : null;
		
		// A non-numeric port throws NumberFormatException here, outside the try, so it is not
		// turned into return code 1.
		SMTPGateway gw = new SMTPGateway(args[0], Integer.parseInt(args[1]), user, pass);
		
		String from = args[2];
		String defaultMimeFrom = getDefaultMimeFrom();
		// Script recipients are separated by semicolons, unlike the commas used in the
		// configuration file.
		String destinations[]=args[3].split(";");
		
		
		
		try {
			gw.send(from, defaultMimeFrom, destinations,
					"SMTP Configuration Test e-mail",
					"This is a test e-mail for Manager SMTP configuration");
			
			return 0;
		} catch (Exception e) {
			// A send failure prints its message to stderr and gives exit status 1; success gives
			// 0.
			System.err.println(e.getMessage());
			return 1;
		}


	}
	
	public static void main(String[] args) {		
		System.exit(sendMailUsedByScript(args));
	}
	
	

}
