/*
 * Creates RMI client SSL sockets that use the SSL socket factory from SSLCertificatesManager, a
 * read timeout, a connect timeout and TLSv1.2 only. During each handshake a listener records the
 * server's certificate chain in a static map keyed by host. Any IOException while connecting or
 * handshaking removes that host's entry and is rethrown. The map is shared by all instances, and
 * every access is synchronized on it.
 */
package com.obtaren.msms;

import com.obtaren.ssl.SSLCertificatesManager;
import com.obtaren.utils.GeneralOperations;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.apache.log4j.Logger;

public class TimeoutSslRMIClientSocketFactory extends SslRMIClientSocketFactory implements Serializable {

	private static final long serialVersionUID = -7939721049837008525L;

	final static Logger log = Logger.getLogger(TimeoutSslRMIClientSocketFactory.class);

	/**
	 * Passed to setSoTimeout before connecting, so it bounds each blocking read, the handshake
	 * included.
	 */
	private int SO_TIMEOUT;

	private int CONNECT_TIMEOUT;

	/**
	 * Host string as given to createSocket mapped to the peer chain of the last handshake that
	 * completed for it.
	 */
	private static Map<String, Certificate[]> hostsCertificate = new HashMap<String, Certificate[]>();

	public TimeoutSslRMIClientSocketFactory(int SO_TIMEOUT,
			int CONNECT_TIMEOUT) {
		this.SO_TIMEOUT = SO_TIMEOUT;
		this.CONNECT_TIMEOUT = CONNECT_TIMEOUT;
	}

	private static void removeHostCertificate(String host) {
		synchronized (hostsCertificate) {
			hostsCertificate.remove(host);
		}
	}

	private static void addHostCertificate(String host,
			Certificate[] hostCertificates) {
		synchronized (hostsCertificate) {
			hostsCertificate.put(host, hostCertificates);
		}
	}

	public static Certificate[] getHostCertificate(String host) {
		synchronized (hostsCertificate) {
			return hostsCertificate.get(host);
		}
	}

	/**
	 * Returns a copy of the map taken under the lock, so callers can iterate it while other
	 * threads change the original; the certificate arrays themselves are not copied.
	 */
	public static Map<String, Certificate[]> getAllHostsCertificate() {
		synchronized (hostsCertificate) {
			Map<String, Certificate[]> m = new HashMap<String, Certificate[]>();
			m.putAll(hostsCertificate);
			return m;
		}
	}

	@Override
	public Socket createSocket(final String host, final int port)
			throws IOException {
		SSLSocket s = (SSLSocket) SSLCertificatesManager.instance()
				.getSSLSocketFactory().createSocket();
		if (log.isDebugEnabled())
			log.debug(String.format("Creating socket for %s:%d (SO_TIMEOUT=%d ms)", host, port, SO_TIMEOUT));
		
		s.setSoTimeout(SO_TIMEOUT);
		// Only TLSv1.2 is offered, so a server that does not support it fails at startHandshake.
		String[] enabledProtocols = {"TLSv1.2"};
		s.setEnabledProtocols(enabledProtocols);

		try {
			InetSocketAddress inetSocketAddress = null;
			//If host is in the "IP" representation, then create an InetAddress instance that does not perform reverse DNS resolution
			boolean isIp = GeneralOperations.isIp(host);
			if (isIp) {
				try {
					if (log.isDebugEnabled()) {
						log.debug("Creating InetAddress with dumm y hostnamne for IP " + host);
					}					
					InetAddress address = InetAddress.getByName(host);
					byte[] addressAsByteArray = address.getAddress();				
					// Passing an empty host name with the raw address gives an InetAddress that
					// already has a host name, so it has no need to look one up from the IP.
					InetAddress addressWithDummyHostName = InetAddress.getByAddress("", addressAsByteArray);
					if (log.isDebugEnabled()) {
						log.debug("InetAddress with dummy hostnamne for IP " + host);
					}
					inetSocketAddress = new InetSocketAddress(addressWithDummyHostName, port);
				}
				catch (Exception e) {
					log.error("Failed to prevent reverse DNS lookup for IP " + host + ".", e);
					// Fallback: the address is resolved from the host string the usual way.
					inetSocketAddress = new InetSocketAddress(host, port);
				}
			} 
			else {
				inetSocketAddress = new InetSocketAddress(host, port);				
			}
			s.connect(inetSocketAddress, CONNECT_TIMEOUT);

			// The listener is registered before startHandshake so that it is called for this first
			// handshake.
			s.addHandshakeCompletedListener(new HandshakeCompletedListener() {

				@Override
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					log.info("HS completed.");
					try {
						addHostCertificate(host, event.getPeerCertificates());
					} catch (SSLPeerUnverifiedException e) {
						log.error("Failed to get peer certificates.", e);
					}
				}

			});

			s.startHandshake();

			return s;

		} catch (IOException e) {
			// Clears any chain recorded earlier for this host, so a failed connection does not
			// leave an earlier certificate in the map.
			removeHostCertificate(host);
			throw e;
		}
	}

}
