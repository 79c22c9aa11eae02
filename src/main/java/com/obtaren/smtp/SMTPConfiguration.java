package com.obtaren.smtp;

import java.util.Collection;

/**
 * The SMTP settings needed to send an e-mail: the gateway, the sender and the recipients.
 */
public interface SMTPConfiguration {

	SMTPGateway getGateway();

	String getFromAddress();

	Collection<String> getDestinations();
}
