package com.obtaren;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Keys made with the JDK's keytool, and a TLS server on loopback, for the tests.
 */
public class TestKeys {
	/**
	 * Every keystore and key the tests make uses this one password, and load() opens them with it.
	 */
	public static final String PASSWORD = "changeit";

	/** Adds an RSA key pair and its self-signed certificate to a JKS keystore. */
	public static Certificate genKey(File keystore, String alias, String dname, int keySize) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-alias", alias, "-dname", dname, "-keyalg", "RSA", "-keysize", String.valueOf(keySize), "-validity", "365")
				.redirectErrorStream(true).start();
		// Output is read to the end before waitFor so keytool can't stall on a full pipe; it is
		// the assertion message if keytool exits non-zero.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return load(keystore).getCertificate(alias);
	}

	public static KeyStore load(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	/** Starts a TLS server on 127.0.0.1 with the keystore's keys; it handshakes each connection and closes it. */
	public static SSLServerSocket tlsServer(File keystore) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keystore), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes any free port, and the server is bound to loopback only.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					// The read timeout stops a client that never handshakes from holding up the
					// single accept loop.
					s.setSoTimeout(5000);
					((SSLSocket) s).startHandshake();
				} catch (IOException e) {
				}
			}
		});
		// As a daemon it never keeps the JVM alive; the loop ends once the server socket is
		// closed.
		t.setDaemon(true);
		t.start();
		return server;
	}
}
