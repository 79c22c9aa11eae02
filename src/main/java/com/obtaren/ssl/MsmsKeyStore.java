/*
 * Wraps a KeyStore of certificate entries stored under aliases built by MsmsCertificateAlias, and
 * tracks changes so that saving and building a TrustManagerFactory can be skipped when nothing
 * changed. Instances come from create (empty), loadKeyStore (read from a file) or
 * initFromGlobalKeyStore (empty store seeded from a cacerts file). addCertificate and
 * removeCertificate set two separate dirty flags. saveKeystore clears one flag and
 * createTrustManagerFactory clears the other, so each learns of changes independently. Load
 * failures and save I/O or keystore failures surface as InitRetryException; other failures are
 * logged and reported as null or false.
 */
package com.obtaren.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class MsmsKeyStore {
	
	private KeyStore keystore = null;
	private static final Logger log = Logger.getLogger(MsmsKeyStore.class);
	/**
	 * Holds the certificates passed to addCertificate on this instance, so the same certificate is
	 * not stored twice under different aliases; certificates loaded from a file are not in it.
	 */
	private Set<Certificate> certificatesAddedInThisSession = new HashSet<Certificate>();
	/**
	 * Set by add and remove; cleared only by a successful saveKeystore.
	 */
	private boolean isChangedSinceLastSave = false;
	/**
	 * Set by add and remove; cleared only by createTrustManagerFactory.
	 */
	private boolean isChangedSinceInitOfTrustManagerFactory = false;
	
	private MsmsKeyStore(KeyStore ks) {
		this.keystore = ks;
	}
	
	public static MsmsKeyStore create() {
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from null initializes an empty store; without it, setting entries fails
			// because the keystore is not initialized.
			ks.load(null, null);
			return new MsmsKeyStore(ks);
		} catch (Exception e) {
			log.error("Failed to create KeyStore.", e);
			return null;
		}
	}
	
	public static MsmsKeyStore loadKeyStore(String path, String password) throws InitRetryException {
		// Any load failure is thrown as InitRetryException by internalLoadKeyStore rather than
		// returned.
		KeyStore ks = internalLoadKeyStore(path, password);
		if (ks == null) {
			return null;
		} else {
			return new MsmsKeyStore(ks);
		}
	}
	
	/**
	 * Creates a new empty keystore and copies the certificate entries of the cacert file into it as global certificates.
	 * @param cacertPath
	 * @param cacertPwd
	 * @return the global keystore with all the setting as described.
	 * @throws InitRetryException
	 */
	public static MsmsKeyStore initFromGlobalKeyStore(String cacertPath, String cacertPwd) throws InitRetryException {
		KeyStore privateKs = null;
		try {
			privateKs = KeyStore.getInstance(KeyStore.getDefaultType());
			privateKs.load(null, null);
		} catch (Exception e) {
			log.error("Failed to create keystore.", e);
			return null;
		}
		
		//init it from the cacerts
		try {
			// A missing path or password, or a missing file, is not an error: the result is an
			// empty store.
			if (cacertPath == null || cacertPwd == null) {
				log.warn("cacert or cacertpwd is null - init the private truststore without cacerts." + cacertPath);
			} else {
				File cacertPathFile = new File(cacertPath);
				if (!cacertPathFile.exists()) {
					log.warn("cacert is not exist - init the private truststore without cacerts." + cacertPath);
				} else {
					KeyStore ks = internalLoadKeyStore(cacertPath, cacertPwd);
					if (ks != null) {
						Enumeration<String> en = ks.aliases();
						while (en.hasMoreElements()) {
							String alias = en.nextElement();
							// Only certificate entries are copied and each gets a GLOBAL-typed
							// alias. The dirty flags stay false, so a non-forced save straight
							// after this call writes nothing.
							if (ks.isCertificateEntry(alias)) {
								privateKs.setCertificateEntry(
										MsmsCertificateAlias.createMsmsAlias(MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL, alias),
										ks.getCertificate(alias));
							}
						}
					} else {
						log.warn("Failed to load cacert - init the private truststore without cacerts." + cacertPath);
					}
				}
			}
		} catch (InitRetryException re) {
			throw re;
		} catch (Exception e) {
			log.error("Failed to load cacerts.", e);
		}
		
		return new MsmsKeyStore(privateKs);
	}

	public boolean isAliasInKeystore(String alias) {
		try {
			if (!this.keystore.containsAlias(alias)) {
				return false;
			}
		} catch (KeyStoreException e) {
			log.error("Failed to check if alias in keystore.", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds a fresh instance whose session set is empty and both flags are false, copying every
	 * entry whose alias is not marked as temporary.
	 */
	public MsmsKeyStore cloneKeystoreWithoutTempCertificates() {
		try {
			KeyStore clonedKs = KeyStore.getInstance(KeyStore.getDefaultType());
			clonedKs.load(null, null);
			Enumeration<String> en = this.keystore.aliases();
			while (en.hasMoreElements()) {
				String alias = en.nextElement();
				if (!MsmsCertificateAlias.isTempCertificate(alias)) {
					clonedKs.setCertificateEntry(alias, this.keystore.getCertificate(alias));
				}
			}
			
			return new MsmsKeyStore(clonedKs);
		} catch (Exception e) {
			log.error("Failed to clone the keystore.", e);
			return null;
		}
	}
	
	
	public boolean saveKeystore(String path, String password, boolean isForce) throws InitRetryException {
		// isForce bypasses the dirty check, e.g. to write a store that was just built by
		// initFromGlobalKeyStore.
		if (!isForce && !isChangedSinceLastSave) {//if not changed since last save - return!
			return true;
		}
		
		log.info("Save keystore - " + path);
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			this.keystore.store(out, password.toCharArray());
			// The flag is cleared only after store succeeds, so a failed save leaves the changes
			// pending.
			isChangedSinceLastSave = false;
			
			return true;
		} catch(IOException ioe) {
			throw new InitRetryException("failed to save keystore - IO exception", ioe);
		} catch (KeyStoreException kse) {
			throw new InitRetryException("failed to save keystore - KeyStore exception", kse);
		} catch (Exception e) {
			log.error("Failed to save keystore. " + path , e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch(Exception e) {}
			}
		}
	}

	public List<CertificateHolder> getCertificates() {
		List<CertificateHolder> certificates = new LinkedList<CertificateHolder>();
		try {
			Enumeration<String> en = this.keystore.aliases();
			while (en.hasMoreElements()) {
				String alias = en.nextElement();
				// Each stored alias is split back into the caller's alias and its type. On an
				// error, the entries collected so far are returned.
				MsmsCertificateAlias msmsAlias = new MsmsCertificateAlias(alias);
				certificates.add(new CertificateHolder(this.keystore.getCertificate(alias), 
						msmsAlias.getAlias(), msmsAlias.getType()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return certificates;
	}
	
	public boolean addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias, Certificate cert, boolean isReplaceAliasIfAlreadyExists) {
		if (cert == null) {
			return false;
		}
		String msmsAlias = MsmsCertificateAlias.createMsmsAlias(type, alias);
		log.info("Add certificate to keystore. internal-aliase" + msmsAlias);
		// For an existing alias, the default is to keep the stored entry and report success. With
		// the replace option, the new certificate goes under a random UUID alias of the same type,
		// and the old entry stays.
		if (isAliasInKeystore(msmsAlias)) {
			if (!isReplaceAliasIfAlreadyExists) {
				log.info("Alias already exists - nothing to do.");
				return true;
			} else {
				String newAlias = UUID.randomUUID().toString();
				log.info("Alias already exists in keystore - replace it. orig:"+ alias + " new:" + newAlias);
				msmsAlias = MsmsCertificateAlias.createMsmsAlias(type, newAlias);
			} 
		}
		
		// Checked after the alias is resolved, so a certificate already added in this session is
		// skipped even under a fresh alias.
		if (certificatesAddedInThisSession.contains(cert)) {
			log.info("Certificate already exists - nothing to do.");
			return true;
		} else {
			try {
				this.keystore.setCertificateEntry(msmsAlias, cert);
			} catch (KeyStoreException e) {
				log.error("Failed to add certificate to keystore.");
				return false;
			}
			
			// Flags change only after a successful set, so a failed add leaves save and factory
			// state untouched.
			certificatesAddedInThisSession.add(cert);
			isChangedSinceLastSave = true;
			isChangedSinceInitOfTrustManagerFactory = true;
			
			return true;
		}
	}
	
	/**
	 * Returns the live store; changes made through it do not set the dirty flags.
	 */
	KeyStore getInternalKeyStore() {
		return this.keystore;
	}
	
	public boolean removeCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias) {
		String msmsAlias = MsmsCertificateAlias.createMsmsAlias(type, alias);
		log.info("Remove certificate from keystore. alias=" + msmsAlias);
		
		if (!isAliasInKeystore(msmsAlias)) {
			log.info("Alias not exists - nothing to do.");
			return true;
		}
			
		Certificate cert = null;
		try {
			cert = this.keystore.getCertificate(msmsAlias);
			this.keystore.deleteEntry(msmsAlias);
		} catch (KeyStoreException e) {
			log.error("Failed to delete certificate." + msmsAlias, e);
			return false;
		}
		
		if (cert != null) {
			// Dropping it from the session set lets the same certificate be added again later.
			certificatesAddedInThisSession.remove(cert);
		}
		isChangedSinceLastSave = true;
		isChangedSinceInitOfTrustManagerFactory = true;
		
		return true;
	}
	
	public TrustManagerFactory createTrustManagerFactory(boolean isForce) throws KeyStoreException, NoSuchAlgorithmException {
		// Returns null when nothing changed since the last factory was built, so callers must keep
		// using the factory they already have.
		if (!isForce && !isChangedSinceInitOfTrustManagerFactory) {
			log.info("No need to create new TrustManagerFactory. isChangedSinceInitOfTrustManagerFactory:" 
					+ isChangedSinceInitOfTrustManagerFactory);
			return null;
		}
		
    	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	tmf.init(this.keystore);
    	isChangedSinceInitOfTrustManagerFactory = false;
    	return tmf;
	}
	
	private static KeyStore internalLoadKeyStore(String path, String password) throws InitRetryException {
		log.info("Load keystore - " + path);
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// A null password throws here and, like any other failure, is wrapped in
			// InitRetryException.
			ks.load(in, password.toCharArray());
			return ks;
		} catch (Exception e) {
			log.error("Failed to load keystore. " + path , e);
			throw new InitRetryException("failed to load keystore. retring...", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch(IOException e) {} 
			}
		}
	}

	
}
