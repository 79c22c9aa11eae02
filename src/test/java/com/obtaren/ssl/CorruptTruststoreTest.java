/*
 * Writes a valid backup keystore with one certificate next to a truststore file of plain text,
 * points the manager at them with trust-all off, then checks the files and the listing after the
 * manager starts.
 */
package com.obtaren.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obtaren.TestKeys;

/**
 * A start whose private truststore is corrupt: it is renamed .bad and the .bak is loaded.
 */
public class CorruptTruststoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backupLoadedInsteadOfACorruptTruststore() throws Exception {
		Certificate kept = TestKeys.genKey(new File(tmp.getRoot(), "keys.jks"), "kept", "CN=Kept", 1024);
		KeyStore backup = KeyStore.getInstance(KeyStore.getDefaultType());
		backup.load(null, null);
		// The "private." prefix marks a private entry; the manager lists it as "kept".
		backup.setCertificateEntry("private.kept", kept);
		File truststore = new File(tmp.getRoot(), "truststore");
		try (FileOutputStream out = new FileOutputStream(truststore + ".bak")) {
			backup.store(out, TestKeys.PASSWORD.toCharArray());
		}
		Files.write(truststore.toPath(), "not a keystore".getBytes());

		System.setProperty(SSLCertificatesManager.IS_TRUST_ALL_PROPERTY, "false");
		System.setProperty(SSLCertificatesManager.PRIVATE_TRUSTSTORE_PATH_PROPERTY, truststore.getPath());
		System.setProperty(SSLCertificatesManager.PRIVATE_TRUSTSTORE_PWD_PROPERTY, TestKeys.PASSWORD);
		// Two retries with short sleeps keep the start quick while loading fails.
		System.setProperty(SSLCertificatesManager.INIT_RETRIES_PROPERTY, "2");
		System.setProperty(SSLCertificatesManager.INIT_RETRY_SLEEP_TIME_MIN_PROPERTY, "1");
		System.setProperty(SSLCertificatesManager.INIT_RETRY_SLEEP_TIME_MAX_PROPERTY, "2");
		// Every property above must be set before instance() is called here.
		List<CertificateHolder> listed = SSLCertificatesManager.instance().getCertificates();

		assertEquals("not a keystore", new String(Files.readAllBytes(new File(truststore + ".bad").toPath())));
		// The truststore path now loads as the backup's content.
		assertEquals(kept, TestKeys.load(truststore).getCertificate("private.kept"));
		assertEquals(1, listed.size());
		assertEquals("kept", listed.get(0).getAlias());
		assertFalse(listed.get(0).isPredefined() || listed.get(0).isGlobal());
	}
}
