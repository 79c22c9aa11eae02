/*
 * Static helpers for JKS keystores and X.509 certificates. importCertificate writes an RSA private
 * key and its certificate chain into a keystore under an alias, and checkIfNeedToChangeCertificate
 * decides from the aliases present and RSA key sizes whether a certificate must be replaced.
 * Certificates convert to PEM text and back; createCertificateFromPEMFile reads a file and hands
 * its text to createCertificateFromPEM. parseCert flattens one certificate into a map of strings,
 * dates and byte arrays, using getBigIntBytes for unsigned numbers and
 * parseSmartNameFromPrincipals for short names. The only shared state is the logger.
 */
package com.obtaren.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class KeystoreUtils {

	private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
	private static final String PEM_END = "-----END CERTIFICATE-----";
	
	private static Logger log = Logger.getLogger(KeystoreUtils.class);
	
	/**
	 * One password opens the keystore, protects the new key entry and saves the store. If the
	 * keystore file does not exist, load(null) starts an empty store. The key file must hold raw
	 * DER PKCS#8 RSA bytes. The certificates in the cert file form the chain in the order the
	 * factory returns them.
	 */
	public static boolean importCertificate(String alias,String keyPath, String certPath,String keystore, String password) throws Exception{
		KeyStore ks = KeyStore.getInstance("JKS");
		//keep the entries of an existing keystore
		InputStream ksInputStream = new File(keystore).exists() ? new FileInputStream(keystore) : null;
		ks.load(ksInputStream, password.toCharArray());
		if (ksInputStream != null) ksInputStream.close();
		
		//get private key
		KeyFactory kf = KeyFactory.getInstance("RSA");
		
		InputStream keyInputStream = new DataInputStream(new FileInputStream(keyPath));
		byte[] key = new byte[keyInputStream.available()];
		keyInputStream.read( key, 0, key.length );
		keyInputStream.close();

		PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec ( key );
		PrivateKey privateKey = kf.generatePrivate (keysp);
		
		//get certificate
		CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
		InputStream certInputStream = new DataInputStream(new FileInputStream(certPath));
		Collection<? extends Certificate> c = cf.generateCertificates(certInputStream) ;
		certInputStream.close();
		
		// Returns before the store is written, so the keystore file is left untouched.
		if (c.isEmpty()) return false;
		
		//add to keystore
		Certificate[] chain = c.toArray(new Certificate[0]) ;
		// Replaces any existing entry under the same alias.
		ks.setKeyEntry(alias,privateKey,password.toCharArray(),chain);
		
		ks.store(new FileOutputStream(keystore), password.toCharArray());
		return true;
	}
	
	/**
	 * Only RSA private keys with a modulus of 2048 bits or more pass. A 1024-bit RSA key or any
	 * non-RSA key counts as invalid.
	 */
	private static boolean aliasPrivateKeyValid(Key key){
		if (key instanceof RSAPrivateKey) {
			return ((RSAPrivateKey)key).getModulus().bitLength() >= 2048;
		}
		return false;
	}
	/*
	 * returns true if any of the following holds:
	 * 1 - keystore doesn't exist
	 * 2 - msms alias exists
	 * 3 - msms2 alias doesn't exist or its RSA key is smaller than 2048 bit
	 * 4 - imported alias exists and its RSA key is smaller than 2048 bit
	 */
	public static boolean checkIfNeedToChangeCertificate(String keystore, String password) throws Exception{
		
		// Rules are checked in the listed order and the first match decides. "imported" is
		// examined only after "msms2" passed. A wrong password makes load or getKey throw to the
		// caller.
		KeyStore ks = KeyStore.getInstance("JKS");

		File keystoreFile = new File(keystore);
		if (!keystoreFile.exists()) return true;
		
		FileInputStream ins = new FileInputStream(keystoreFile);
		
		ks.load(ins, password.toCharArray());
		ins.close();
		
		// if msms alias exist, replace it
		if (ks.getKey("msms",password.toCharArray()) != null)
			return true;
		
		Key key = ks.getKey("msms2",password.toCharArray());
		if (key == null) return true;	// certificate need to be imported
		if (!aliasPrivateKeyValid(key))
			return true; 				// replace the private key - because key size is below 2048 bit
		
		key = ks.getKey("imported",password.toCharArray());
		if (key == null)
			return false; // key doesn't exist - don't change 
		if (!aliasPrivateKeyValid(key))
			return true;  // replace the private key - because key size is below 2048 bit
		
		return false; // key exists and valid - don't change
	}
	
	/*
	 * Create PEM certificate
	 * convert Certificates to PEM string
	 */
	
	public static String convertCertificatesToPEM(Certificate[] certs){
		StringBuilder sb = new StringBuilder();
		// Wraps Base64 at 64 characters per line. A 1000-byte DER gives 1336 characters, which
		// makes 20 full lines and one line of 56; the appended newline ends that last line.
		Base64.Encoder enc = Base64.getMimeEncoder(64, new byte[] {'\n'});
		for (Certificate cert:certs){
			try {
				byte [] der = cert.getEncoded();
				String pem = enc.encodeToString(der) + "\n";
				sb.append(PEM_BEGIN+"\n");
				sb.append(pem);
				sb.append(PEM_END+"\n");
			} catch (CertificateEncodingException e) {
				// A certificate that cannot be encoded is logged and skipped while the rest are
				// still emitted. If all fail, the result is an empty string.
				log.error("Failed to convert certificate to PEM.",e);
			}
		}
		
		return sb.toString();
	}
	
	/*
	 * convert PEM file to Array of Certificates
	 */
	public static Certificate[] createCertificateFromPEMFile(File file){
		// Bytes are decoded with the platform default charset. Any read or parse error is logged
		// and gives null.
		try{
			FileInputStream fs = new FileInputStream(file.getPath());
			StringBuilder sb = new StringBuilder();
			byte[] arr = new byte [2048];
			int n = 0;
			while ((n=fs.read(arr))>0){
				sb.append(new String(arr,0,n));
			}
			fs.close();
			return createCertificateFromPEM(sb.toString());
		}
		catch (Exception e) {
			log.error("Failed to create certificate from PEM file. file:"+file.getPath(),e);
			return null;
		}
	}
	
	/*
	 * Create Certificate[] from PEM String
	 * in PEM, several certificates can apears, try to get them all.
	 * certificates are seperated by PEM_BEGIN and PEM_END indicaors.
	 */
	public static Certificate[] createCertificateFromPEM(String pemPublicKey) throws Exception{
		/*
			support several certificates in PEM file.
			get buffer that represent the certificate
		 */
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		// Each pass takes the text between the next BEGIN marker and the END marker after it,
		// appends its decoded DER, and continues after that END. Text outside the markers is
		// ignored. A BEGIN without an END stops the loop and keeps earlier blocks. An empty block
		// returns null at once, even if earlier blocks decoded.
		while ( true ){
			int indexBegin = pemPublicKey.indexOf(PEM_BEGIN);
			if (indexBegin<0)
				break;
			String pre = pemPublicKey.substring(indexBegin+PEM_BEGIN.length());
			int indexEND = pre.indexOf(PEM_END);
			if (indexEND <0)
				break;
			String finalKey = pre.substring(0, indexEND);
			if (finalKey.isEmpty())
				return null;
			// The MIME decoder skips line breaks, so wrapped PEM lines decode as one run.
			sb.write(Base64.getMimeDecoder().decode(finalKey));
			pemPublicKey = pre.substring(indexEND+PEM_END.length());
		}
		
		if (sb.size()==0){
			log.error("No certificate in the PEM file.");
			return null;
		}
		byte[] keyDER = sb.toByteArray();
		if (keyDER == null || keyDER.length ==0) {
			log.error("Failed to decode the PEM file.");
			return null;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The factory parses the concatenated DER blocks as a sequence, one certificate each.
		Collection<? extends Certificate> certificates = cf.generateCertificates(new ByteArrayInputStream(keyDER));
		if (certificates == null || certificates.isEmpty()){
			log.error("Failed to generate certificates from PEM.");
			return null;
		}
		
		return certificates.toArray(new Certificate[0]);
	}
	
	/**
	 * Returns null for non-X.509 certificates. Otherwise the map holds issuer and subject strings,
	 * a version such as "V3", validity dates, signature bytes, an unsigned serial, short names (IT
	 * from Subject, IB from Issuer), public key data and a SHA-1 thumbprint of the DER. TP and
	 * TPAlg are absent if hashing fails.
	 */
	public static Map<String,Object> parseCert(Certificate c){
		if (!(c instanceof X509Certificate)){
			log.error("The certificate is not of x509. class:"+c.getClass());
			return null;
		}
		
		X509Certificate cert = (X509Certificate)c;

		Map<String,Object> retMap = new HashMap<String,Object>();
		retMap.put("Issuer",cert.getIssuerDN().toString());
		retMap.put("Subject",cert.getSubjectDN().toString());
		
		retMap.put("Version", String.format("V%d", cert.getVersion()));
		retMap.put("ValidFrom",cert.getNotBefore());
		retMap.put("ValidTo", cert.getNotAfter());
		retMap.put("SigAlg", cert.getSigAlgName());
		retMap.put("Sig", cert.getSignature());
		retMap.put("SN", getBigIntBytes(cert.getSerialNumber()));
		retMap.put("IT", parseSmartNameFromPrincipals((String)retMap.get("Subject")));
		retMap.put("IB", parseSmartNameFromPrincipals((String)retMap.get("Issuer")));
		
		//Public Key section
		PublicKey pk = cert.getPublicKey();
		if (pk!= null){
			retMap.put("PKAlg", pk.getAlgorithm());
			retMap.put("PK", pk.getEncoded());

			if (pk instanceof RSAPublicKey){
				RSAPublicKey rsaPK = (RSAPublicKey)pk;
				retMap.put("RSAPKModulus",getBigIntBytes(rsaPK.getModulus()));
				// An exponent of 65537 is stored as "0x10001".
				retMap.put("RSAPKExponent",String.format("0x%s",rsaPK.getPublicExponent().toString(16)));
			}
		}
		
		//Thumb print calculation
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte [] der = cert.getEncoded();
			md.update(der);
			retMap.put("TP", md.digest());
			retMap.put("TPAlg", "sha1");
		} catch (NoSuchAlgorithmException e) {
			log.error("Caught an excpeion",e);
		} catch (CertificateEncodingException e) {
			log.error("Caught an excpeion",e);
		}
		
		return retMap;
	}
	
	private static byte[] getBigIntBytes(BigInteger bigInt){
		// BigInteger.toByteArray is two's complement, so a positive value with its top bit set
		// gets a leading zero byte; 255 gives {0x00, 0xFF}, which becomes {0xFF}. A lone zero byte
		// and a nonzero leading byte are returned as is.
		byte [] ar = bigInt.toByteArray();
		if (ar == null || ar.length==0)
			return null;
		
		if (ar[0]!=0 || ar.length==1)
			return ar;
		
		// drop the leading sign byte
		byte [] newAr = new byte [ar.length-1];
		System.arraycopy(ar, 1, newAr, 0, newAr.length);
		return newAr;
	}
	
	/**
	 * LdapName indexes RDNs from the rightmost one. In "CN=a, OU=b, O=c" the loop meets O, then
	 * OU, then CN and returns "a". With no CN, the last OU index seen (the leftmost OU) wins, then
	 * the last O. Types compare case-insensitively. An unparsable name, or one without these
	 * types, gives null.
	 */
	private static String parseSmartNameFromPrincipals(String inputString){
		try {
			int OUID = -1;
			int OID = -1;
			LdapName lName = new LdapName(inputString);
			for (int i = 0;i<lName.size();i++){
				Rdn rdn = lName.getRdn(i);
				if (rdn.getType().toUpperCase().equals("CN")){
					return rdn.getValue().toString();
				}
				else if (rdn.getType().toUpperCase().equals("OU")){
					OUID = i;
				}
				else if (rdn.getType().toUpperCase().equals("O")){
					OID = i;
				}
			}
					
			if (OUID != -1)
				return lName.getRdn(OUID).getValue().toString();
			
			if (OID != -1)
				return lName.getRdn(OID).getValue().toString();
			
		} catch (InvalidNameException e) {
		}
		return null;
	}
}
