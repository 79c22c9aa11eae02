/*
 * Runs KeystoreUtils over keys that makeKeys creates once with keytool in one JKS file: PEM text
 * and files both ways, the fields parseCert returns, importing a DER key and certificate, and how
 * checkIfNeedToChangeCertificate judges a keystore's aliases and key sizes. needsChange builds a
 * small keystore for each case of that rule.
 */
package com.obtaren.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obtaren.TestKeys;

public class KeystoreUtilsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File keys;
	static Certificate cn, ou, o;

	@BeforeClass
	public static void makeKeys() throws Exception {
		keys = new File(tmp.getRoot(), "keys.jks");
		// The names hold CN, OU and O, then OU and O, then only O, so parseCert's fallback shows;
		// the key sizes feed the change rule.
		cn = TestKeys.genKey(keys, "k2048", "CN=Server, OU=Unit, O=Org", 2048);
		ou = TestKeys.genKey(keys, "k1024", "OU=Unit, O=Org", 1024);
		o = TestKeys.genKey(keys, "org", "O=Org", 1024);
	}

	@Test
	public void pemTextAndFileHoldSeveralCertificates() throws Exception {
		// A DER length that divides by 3 gives Base64 with no '=', so a new 1024-bit key is made
		// until the length leaves a remainder.
		Certificate padded = cn;
		// the first body must end in '=' padding, as one decode of the joined bodies fails there
		for (int i = 0; padded.getEncoded().length % 3 == 0; i++)
			padded = TestKeys.genKey(keys, "padded" + i, "CN=Padded" + i, 1024);
		Certificate[] chain = { padded, ou };
		String pem = KeystoreUtils.convertCertificatesToPEM(chain);
		// Consecutive certificates are joined with only their END and BEGIN lines between them.
		assertTrue(pem.contains("=\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\n"));
		// The certificates come back in the order they were written.
		assertArrayEquals(chain, KeystoreUtils.createCertificateFromPEM(pem));

		File file = tmp.newFile("chain.pem");
		Files.write(file.toPath(), pem.getBytes());
		assertArrayEquals(chain, KeystoreUtils.createCertificateFromPEMFile(file));
		// Text with no certificate block gives null.
		assertNull(KeystoreUtils.createCertificateFromPEM("no certificate here"));
	}

	@Test
	public void parseCertGivesTheFields() throws Exception {
		Map<String, Object> fields = KeystoreUtils.parseCert(cn);
		// IT gives the CN, or the OU when there is none; IB gives the CN, or the O when the name
		// holds only O.
		assertEquals("Server", fields.get("IT"));
		assertEquals("Server", fields.get("IB"));
		assertEquals("Unit", KeystoreUtils.parseCert(ou).get("IT"));
		assertEquals("Org", KeystoreUtils.parseCert(o).get("IB"));
		assertEquals("V3", fields.get("Version"));
		assertEquals("RSA", fields.get("PKAlg"));
		// The public exponent comes as hex: 0x10001 is 65537.
		assertEquals("0x10001", fields.get("RSAPKExponent"));
		// the modulus has its top bit set: the sign byte is dropped
		assertEquals(256, ((byte[]) fields.get("RSAPKModulus")).length);
		for (Certificate c : new Certificate[] { cn, ou, o }) {
			byte[] sn = (byte[]) KeystoreUtils.parseCert(c).get("SN");
			// The serial has no leading zero unless it is one byte, and reads back as an unsigned
			// number.
			assertTrue(sn[0] != 0 || sn.length == 1);
			assertEquals(((X509Certificate) c).getSerialNumber(), new BigInteger(1, sn));
		}
		// TP is the SHA-1 digest of the whole DER encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cn.getEncoded()), (byte[]) fields.get("TP"));
	}

	@Test
	public void importedKeyAndTheRulesForChangingIt() throws Exception {
		KeyStore source = TestKeys.load(keys);
		Key key = source.getKey("k2048", TestKeys.PASSWORD.toCharArray());
		File keyFile = tmp.newFile("key.der"), certFile = tmp.newFile("cert.der");
		// getEncoded of the RSA private key gives the DER bytes written as the key file.
		Files.write(keyFile.toPath(), key.getEncoded());
		Files.write(certFile.toPath(), cn.getEncoded());
		String imported = new File(tmp.getRoot(), "imported.jks").getPath();
		// The key and certificate are stored under msms2 in a keystore made at that path.
		assertTrue(KeystoreUtils.importCertificate("msms2", keyFile.getPath(), certFile.getPath(), imported, TestKeys.PASSWORD));
		KeyStore ks = TestKeys.load(new File(imported));
		assertEquals(key, ks.getKey("msms2", TestKeys.PASSWORD.toCharArray()));
		assertEquals(cn, ks.getCertificate("msms2"));
		// a second import keeps the keys that the keystore holds
		assertTrue(KeystoreUtils.importCertificate("imported", keyFile.getPath(), certFile.getPath(), imported, TestKeys.PASSWORD));
		assertEquals(key, TestKeys.load(new File(imported)).getKey("msms2", TestKeys.PASSWORD.toCharArray()));

		// Entries msms2 and imported, both with the 2048-bit key, need no change; a missing file
		// does.
		assertFalse(KeystoreUtils.checkIfNeedToChangeCertificate(imported, TestKeys.PASSWORD));
		assertTrue(KeystoreUtils.checkIfNeedToChangeCertificate(imported + ".missing", TestKeys.PASSWORD));
		// Each other case needs a change: an extra msms entry, a 1024-bit msms2, no msms2 at all,
		// or a 1024-bit imported entry.
		assertTrue(needsChange(source, "msms2", "k2048", "msms", "k1024"));
		assertTrue(needsChange(source, "msms2", "k1024"));
		assertTrue(needsChange(source, "imported", "k2048"));
		assertTrue(needsChange(source, "msms2", "k2048", "imported", "k1024"));
		assertFalse(needsChange(source, "msms2", "k2048", "imported", "k2048"));
	}

	/** A keystore holding, under each alias given, the source's key of the alias after it. */
	private static boolean needsChange(KeyStore source, String... aliases) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		char[] pw = TestKeys.PASSWORD.toCharArray();
		// Aliases come in pairs, new alias first and source alias second; each entry gets the
		// source's key and chain.
		for (int i = 0; i < aliases.length; i += 2)
			ks.setKeyEntry(aliases[i], source.getKey(aliases[i + 1], pw), pw, source.getCertificateChain(aliases[i + 1]));
		// A new temporary file for each call keeps the cases apart.
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, pw);
		}
		return KeystoreUtils.checkIfNeedToChangeCertificate(file.getPath(), TestKeys.PASSWORD);
	}
}
