/*
 * Prepares, once for the class, a global keystore with one CA, a folder of PEM files and a
 * truststore path with no file yet, sets the manager's properties with trust-all off, and starts
 * the manager. The tests read back what that start wrote, add a certificate to a fresh keystore,
 * and watch the manager's socket factory refuse and then accept a self-signed TLS server as its
 * certificate is added and removed. That last test brings the listing back to four entries, so the
 * first test sees four in either order.
 */
package com.obtaren.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obtaren.TestKeys;
import com.obtaren.ssl.MsmsCertificateAlias.CERTIFICATE_TYPE;
import com.obtaren.ssl.SSLCertificatesManager.MsmsCertificateException;

/**
 * The certificate-validation policy, started as a server starts it: system properties and instance().
 */
public class SSLCertificatesManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File keys, serverKeys, truststore;
	static Certificate ca, first, second, single, server;

	@BeforeClass
	public static void firstStart() throws Exception {
		keys = new File(tmp.getRoot(), "keys.jks");
		// Each genKey call adds a self-signed key to keys.jks; only the certificates are used
		// below.
		ca = TestKeys.genKey(keys, "ca", "CN=Global CA", 1024);
		first = TestKeys.genKey(keys, "first", "CN=First", 1024);
		second = TestKeys.genKey(keys, "second", "CN=Second", 1024);
		single = TestKeys.genKey(keys, "single", "CN=Single", 1024);
		serverKeys = new File(tmp.getRoot(), "server.jks");
		// The server key sits in its own keystore, so the TLS server presents only it.
		server = TestKeys.genKey(serverKeys, "server", "CN=Server", 2048);

		KeyStore global = KeyStore.getInstance(KeyStore.getDefaultType());
		global.load(null, null);
		global.setCertificateEntry("ca", ca);
		File globalFile = new File(tmp.getRoot(), "cacerts");
		try (FileOutputStream out = new FileOutputStream(globalFile)) {
			global.store(out, TestKeys.PASSWORD.toCharArray());
		}
		File predefined = tmp.newFolder("predefined");
		// A file with two certificates gives two entries, numbered -1 and -2 after its name.
		Files.write(new File(predefined, "Pair.pem").toPath(), KeystoreUtils.convertCertificatesToPEM(new Certificate[] { first, second }).getBytes());
		// The upper-case .PEM extension is still picked up.
		Files.write(new File(predefined, "Single.PEM").toPath(), KeystoreUtils.convertCertificatesToPEM(new Certificate[] { single }).getBytes());
		// PEM content in a .txt file is not imported.
		Files.write(new File(predefined, "notes.txt").toPath(), KeystoreUtils.convertCertificatesToPEM(new Certificate[] { server }).getBytes());
		// No file exists here yet; the start creates it and its .bak.
		truststore = new File(tmp.newFolder("private"), "truststore");

		System.setProperty(SSLCertificatesManager.IS_TRUST_ALL_PROPERTY, "false");
		System.setProperty(SSLCertificatesManager.GLOBAL_TRUSTSTORE_PATH_PROPERTY, globalFile.getPath());
		System.setProperty(SSLCertificatesManager.GLOBAL_TRUSTSTORE_PWD_PROPERTY, TestKeys.PASSWORD);
		System.setProperty(SSLCertificatesManager.PRIVATE_TRUSTSTORE_PATH_PROPERTY, truststore.getPath());
		System.setProperty(SSLCertificatesManager.PRIVATE_TRUSTSTORE_PWD_PROPERTY, TestKeys.PASSWORD);
		System.setProperty(SSLCertificatesManager.PREDEFINED_CERTIFICATES_PROPERTY, predefined.getPath());
		SSLCertificatesManager.instance();
	}

	@Test
	public void truststoreMadeFromGlobalAndPredefinedCertificates() throws Exception {
		// Global entries get the "global." prefix, predefined ones "private." with the file name
		// in lower case.
		for (File f : new File[] { truststore, new File(truststore + ".bak") }) {
			KeyStore ks = TestKeys.load(f);
			assertEquals(ca, ks.getCertificate("global.ca"));
			assertEquals(first, ks.getCertificate("private.pair-1"));
			assertEquals(second, ks.getCertificate("private.pair-2"));
			assertEquals(single, ks.getCertificate("private.single"));
			assertFalse(ks.containsAlias("private.notes"));
			// No temporary dummy entry is left in either file.
			assertFalse(ks.containsAlias("tmp.dummy_xiv_cert_alias"));
		}
		// The record file names each imported predefined certificate, one a line; sorting removes
		// any dependence on order.
		List<String> imported = Files.readAllLines(new File(truststore.getParentFile(), "imported_predefine_certs").toPath());
		Collections.sort(imported);
		assertEquals(Arrays.asList("Pair-1", "Pair-2", "Single"), imported);

		Map<String, CertificateHolder> listed = new HashMap<String, CertificateHolder>();
		for (CertificateHolder h : SSLCertificatesManager.instance().getCertificates())
			listed.put(h.getAlias(), h);
		// One global and three predefined certificates, listed without prefixes and in the file
		// names' case.
		assertEquals(listed.keySet().toString(), 4, listed.size());
		assertTrue(listed.get("ca").isGlobal());
		assertTrue(listed.get("Pair-1").isPredefined());
		assertEquals(second, listed.get("Pair-2").getCert());
		assertTrue(listed.get("Single").isPredefined());
	}

	@Test
	public void createdKeystoreTakesCertificates() {
		// create gives a keystore that stores a PRIVATE certificate under "private.server".
		MsmsKeyStore ks = MsmsKeyStore.create();
		assertTrue(ks.addCertificate(CERTIFICATE_TYPE.PRIVATE, "server", server, false));
		assertTrue(ks.isAliasInKeystore("private.server"));
	}

	/** @return null when the handshake passed, else what refused it */
	private static Throwable handshake(int port) throws IOException {
		try (SSLSocket s = (SSLSocket) SSLCertificatesManager.instance().getSSLSocketFactory().createSocket("127.0.0.1", port)) {
			s.startHandshake();
			return null;
		} catch (IOException e) {
			// The manager's refusal arrives as the cause of the IOException the handshake throws.
			return e.getCause();
		}
	}

	@Test
	public void addedCertificateIsTrustedAndSaved() throws Exception {
		SSLCertificatesManager manager = SSLCertificatesManager.instance();
		try (SSLServerSocket tls = TestKeys.tlsServer(serverKeys)) {
			int port = tls.getLocalPort();
			Throwable refused = handshake(port);
			// The server's certificate is not in the truststore yet, so the refusal carries the
			// peer's chain, headed by that certificate.
			assertTrue(String.valueOf(refused), refused instanceof MsmsCertificateException);
			assertEquals(server, ((MsmsCertificateException) refused).getChain()[0]);

			// The same factory accepts the server right after the add, and the truststore file
			// already holds the entry.
			assertTrue(manager.addCertificate(CERTIFICATE_TYPE.PRIVATE, "server", server));
			assertNull(handshake(port));
			assertEquals(server, TestKeys.load(truststore).getCertificate("private.server"));

			// After removal the server is refused again, the entry is gone from the file, and the
			// listing is back to four.
			assertTrue(manager.removeCertificate(CERTIFICATE_TYPE.PRIVATE, "server"));
			assertTrue(handshake(port) instanceof MsmsCertificateException);
			assertFalse(TestKeys.load(truststore).containsAlias("private.server"));
			assertEquals(4, manager.getCertificates().size());
		}
	}
}
