/*
 * Checks two RMI client socket factories. ClientSocketManagerFactory keeps the sockets it opens in
 * a static collection that closeSockets closes and empties; TimeoutSslRMIClientSocketFactory sets
 * timeouts on SSL sockets and records, per host name, the certificate chain its handshake saw.
 * serverKey makes one self-signed key, which both the RMI server and the plain TLS server present.
 */
package com.obtaren.msms;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obtaren.TestKeys;
import com.obtaren.babysitter.IBabysitterKeepAlive;
import com.obtaren.ssl.MsmsCertificateAlias.CERTIFICATE_TYPE;
import com.obtaren.ssl.SSLCertificatesManager;

public class SocketFactoriesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File keystore;
	static Certificate serverCert;

	@BeforeClass
	public static void serverKey() throws Exception {
		keystore = new File(tmp.getRoot(), "server.jks");
		serverCert = TestKeys.genKey(keystore, "server", "CN=localhost", 2048);
		// the JVM's default SSL context, used by the RMI server and by ClientSocketManagerFactory
		for (String store : new String[] { "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" }) {
			System.setProperty(store, keystore.getPath());
			System.setProperty(store + "Password", TestKeys.PASSWORD);
			System.setProperty(store + "Type", "JKS");
		}
		// Exported stubs carry this address, so RMI clients connect over loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	}

	/**
	 * Binding port 0 and closing the socket yields a port that was free a moment ago.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The fixed value 7 shows that a call crossed RMI.
	 */
	static class KeepAlive implements IBabysitterKeepAlive {
		public int isAlive() {
			return 7;
		}
	}

	@Test
	public void rmiCallOverManagedSslSockets() throws Exception {
		KeepAlive server = new KeepAlive();
		int port = freePort();
		Registry registry = LocateRegistry.createRegistry(port);
		// The client factory travels in the stub, so the looked-up stub's calls open their sockets
		// through ClientSocketManagerFactory.
		registry.rebind("keepAlive", UnicastRemoteObject.exportObject(server, 0, new ClientSocketManagerFactory(5000), new SslRMIServerSocketFactory()));
		try {
			IBabysitterKeepAlive client = (IBabysitterKeepAlive) LocateRegistry.getRegistry("127.0.0.1", port).lookup("keepAlive");
			assertEquals(7, client.isAlive());
			// A copy is taken because closeSockets empties the shared collection.
			List<Socket> open = new ArrayList<Socket>(ClientSocketManagerFactory.sockets);
			assertFalse(open.isEmpty());
			for (Socket s : open)
				assertTrue(s.isConnected() && !s.isClosed());

			ClientSocketManagerFactory.closeSockets();
			assertTrue(ClientSocketManagerFactory.sockets.isEmpty());
			for (Socket s : open)
				assertTrue(s.isClosed());
		} finally {
			// Forced unexport frees the ports even when an assertion failed.
			UnicastRemoteObject.unexportObject(server, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	/**
	 * Polls up to 100 times, 50 ms apart, five seconds in all, and returns null if no chain
	 * appeared.
	 */
	private static Certificate[] chainOf(String host) throws InterruptedException {
		// the handshake listener runs in a thread of its own
		for (int i = 0; i < 100 && TimeoutSslRMIClientSocketFactory.getHostCertificate(host) == null; i++)
			Thread.sleep(50);
		return TimeoutSslRMIClientSocketFactory.getHostCertificate(host);
	}

	@Test
	public void timeoutFactoryKeepsThePeersChainUnderTrustAll() throws Exception {
		TimeoutSslRMIClientSocketFactory factory = new TimeoutSslRMIClientSocketFactory(5000, 5000);
		try (SSLServerSocket server = TestKeys.tlsServer(keystore)) {
			// The same server under two host names gives two recorded entries, checked as 2 below.
			for (String host : new String[] { "127.0.0.1", "localhost" }) {
				try (SSLSocket s = (SSLSocket) factory.createSocket(host, server.getLocalPort())) {
					assertEquals("TLSv1.2", s.getSession().getProtocol());
					assertEquals(5000, s.getSoTimeout());
					assertEquals(serverCert, chainOf(host)[0]);
				}
			}
			assertEquals(2, TimeoutSslRMIClientSocketFactory.getAllHostsCertificate().size());
		}
		try {
			factory.createSocket("127.0.0.1", freePort());
			fail("nothing listens there");
		} catch (IOException e) {
			// A failed connect removes the chain recorded earlier for that host.
			assertNull(TimeoutSslRMIClientSocketFactory.getHostCertificate("127.0.0.1"));
		}

		// trust-all: the self-signed server was trusted, and no certificate is managed
		SSLCertificatesManager manager = SSLCertificatesManager.instance();
		// Adding or removing returns false here, and getCertificates gives null.
		assertFalse(manager.addCertificate(CERTIFICATE_TYPE.PRIVATE, "server", serverCert));
		assertFalse(manager.removeCertificate(CERTIFICATE_TYPE.PRIVATE, "server"));
		assertNull(manager.getCertificates());
	}
}
