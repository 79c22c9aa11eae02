/*
 * Each send call builds a new JavaMail session from the stored host and port, fills a MimeMessage
 * with the header sender, recipients, subject and text, and hands it to Transport with the stored
 * credentials.
 */
package com.obtaren.smtp;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends plain-text e-mails through an SMTP server.
 */
public class SMTPGateway {

	private static Logger logger = Logger.getLogger(SMTPGateway.class);

	private String ip;
	private int port;
	private String user;
	private String password;

	public SMTPGateway(String ip, int port, String user, String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * Send one e-mail to all the recipients.
	 * @param from the envelope sender
	 * @param mimeFrom the From header
	 */
	public void send(String from, String mimeFrom, String[] recipients, String subject, String body) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", ip);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		// The envelope sender goes in this session property while the From header is set
		// separately below, so the two may differ.
		props.setProperty("mail.smtp.from", from);
		// Authentication turns on whenever user is non-null; a null user gives false.
		props.setProperty("mail.smtp.auth", String.valueOf(user != null));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setHeader("From", mimeFrom);
		InternetAddress[] addresses = new InternetAddress[recipients.length];
		for (int i = 0; i < recipients.length; i++) {
			// Each address is parsed here, so one malformed entry throws before anything is sent.
			addresses[i] = new InternetAddress(recipients[i]);
		}
		message.setRecipients(Message.RecipientType.TO, addresses);
		message.setSubject(subject);
		message.setText(body);

		logger.info("Sending e-mail to " + recipients.length + " recipients through " + ip + ":" + port);
		Transport.send(message, addresses, user, password);
	}
}
