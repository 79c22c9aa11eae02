/*
 * Builds and holds one process-wide SSLSocketFactory, chosen by system properties as either a
 * trust-all factory or one backed by a private truststore. The instance() accessor or any static
 * init method sets the single shared instance. The validation path loads the truststore, falls
 * back to its .bak copy and then to a store seeded from a global truststore, runs
 * predefined-certificate setup, saves when needed, and adds an in-memory dummy certificate. After
 * init, addCertificate and removeCertificate change the full keystore, rebuild the factory and
 * persist the non-temporary certificates; these and getCertificates synchronize on the instance.
 */
package com.obtaren.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

import com.obtaren.ssl.MsmsCertificateAlias.CERTIFICATE_TYPE;

/**
 * Instance fields are set only by the two private constructors, which are called from the static
 * init methods; isTrustAll decides whether the certificate-management methods do anything.
 */
public class SSLCertificatesManager {
	// Singleton pattern implementation:
	private static volatile SSLCertificatesManager instance=null;
	
	// configuration properties:
	public static final String IS_TRUST_ALL_PROPERTY = "msms_ssl.is_trust_all";
	public static final String GLOBAL_TRUSTSTORE_PATH_PROPERTY = "msms_ssl.global_truststore_path";
	public static final String GLOBAL_TRUSTSTORE_PWD_PROPERTY = "msms_ssl.global_truststore_password";
	public static final String PRIVATE_TRUSTSTORE_PATH_PROPERTY = "msms_ssl.private_truststore_path";
	public static final String PRIVATE_TRUSTSTORE_PWD_PROPERTY = "msms_ssl.private_truststor_password";
	public static final String PREDEFINED_CERTIFICATES_PROPERTY = "msms_ssl.predefined_certificates_folder";
	public static final String INIT_RETRIES_PROPERTY = "msms_ssl.init_retries";
	public static final String INIT_RETRY_SLEEP_TIME_MIN_PROPERTY = "msms_ssl.init_retry_sleep_time_min_ms";
	public static final String INIT_RETRY_SLEEP_TIME_MAX_PROPERTY = "msms_ssl.init_retry_sleep_time_max_ms";
	/**
	 * Shared by both retry loops, and instance() may overwrite them from system properties before
	 * validation init. With the defaults, up to 4 attempts are made, and each failed one is
	 * followed by a sleep in [1000, 3000) ms.
	 */
	private static int initRetries = 4;
	private static int initRetrySleepTimeMin = 1000;// Inclusive
	private static int initRetrySleepTimeMax = 3000;// Exclusive
	
	/**
	 * Alias under which the dummy certificate is added as TMP during validation init.
	 */
	private static String DUMMY_XIV_CERT_ALIAS = "DUMMY_XIV_CERT_ALIAS";

	/**
	 * Initializes lazily on the first call with double-checked locking, loading an optional test
	 * properties resource into the system properties before choosing a policy from
	 * msms_ssl.is_trust_all, which defaults to true. Throws SSLFactoryInitializationError when the
	 * private truststore path or password is missing, or when neither init path set the instance.
	 */
	public static SSLCertificatesManager instance() throws SSLFactoryInitializationError{
		if (instance==null) {
			synchronized (SSLCertificatesManager.class) {
				if (instance==null) {

					try{
						// When the resource is absent, getResourceAsStream returns null and the
						// load fails; the catch swallows that, leaving the system properties
						// unchanged.
						System.getProperties().load(SSLCertificatesManager.class.getResourceAsStream("/conf/msms_test_conf.properties"));
					}catch (Exception e) {
						//ignore - the test configuration is optional
					}
					String isTrustAll = System.getProperty(IS_TRUST_ALL_PROPERTY,"true");
					// Any value other than "true" in any letter case, for example "yes", selects
					// certificate validation.
					if ("true".equalsIgnoreCase(isTrustAll)){
						initWithTrustAllPolicy();
					}else{
						String cacertPath = System.getProperty(GLOBAL_TRUSTSTORE_PATH_PROPERTY);
						String cacertPwd = System.getProperty(GLOBAL_TRUSTSTORE_PWD_PROPERTY);
						String truststorePath = System.getProperty(PRIVATE_TRUSTSTORE_PATH_PROPERTY);
						String truststorePwd = System.getProperty(PRIVATE_TRUSTSTORE_PWD_PROPERTY);
						String predefinedCertificatesFolder = System.getProperty(PREDEFINED_CERTIFICATES_PROPERTY);
						
						if (truststorePath==null || truststorePwd==null){
							throw new SSLFactoryInitializationError("The private truststore was not configured correctly.");
						}
						
						try{
							// Parsed one at a time: if only the min value is malformed,
							// initRetries keeps its newly parsed value while both sleep bounds
							// keep their previous values.
							initRetries = Integer.parseInt(System.getProperty(INIT_RETRIES_PROPERTY,String.valueOf(initRetries)));
							initRetrySleepTimeMin = Integer.parseInt(System.getProperty(INIT_RETRY_SLEEP_TIME_MIN_PROPERTY,String.valueOf(initRetrySleepTimeMin)));
							initRetrySleepTimeMax = Integer.parseInt(System.getProperty(INIT_RETRY_SLEEP_TIME_MAX_PROPERTY,String.valueOf(initRetrySleepTimeMax)));
						}catch (Exception e) {
							log.error("cannot parse retry sub-system params",e);
						}

						initWithCertificateValidationPolicy(cacertPath, cacertPwd, truststorePath, truststorePwd, predefinedCertificatesFolder );
					}
				}
				
				// Reached both after a failed init and after another thread already set the
				// instance; only the first case throws.
				if (instance==null){
					throw new SSLFactoryInitializationError("Failed to init SSLFactory.");
				}
			}
		}

		return instance;
	}

	/*
	 * Instance methods and members:
	 */
	private MsmsKeyStore fullKS=null, noneTempKs=null;
	/**
	 * Replaced only when a rebuilt factory is non-null, so a failed or skipped rebuild keeps the
	 * previous factory in use.
	 */
	private volatile SSLSocketFactory socketFactory;// can be changed under addCertificate/removeCertificate.
	private String trustorePath=null, truststorePwd=null;
	private static Logger log = Logger.getLogger(SSLCertificatesManager.class);
	private boolean isTrustAll=false;
	
	/**
	 * Returns the current factory; a caller that keeps an earlier reference does not see factories
	 * rebuilt by later certificate changes.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return socketFactory;
	}

	/**
	 * Validation-policy constructor: fullKS holds every certificate including temporary ones,
	 * while noneTempKs is a copy without them and is the store that gets saved and listed.
	 */
	private SSLCertificatesManager(String truststorePath, String truststorePwd, SSLSocketFactory socketFactory, MsmsKeyStore ks){
		isTrustAll = false;
		fullKS = ks;
		this.socketFactory = socketFactory;
		this.trustorePath = truststorePath;
		this.truststorePwd = truststorePwd;
		if (fullKS!=null){
			noneTempKs = ks.cloneKeystoreWithoutTempCertificates();
		}
	}

	private SSLCertificatesManager(SSLSocketFactory socketFactory){
		isTrustAll = true;
		this.socketFactory = socketFactory;
	}
	
	/**
	 * Same policy choice as instance(), but it reports failure as false instead of throwing, does
	 * not load the test properties or the retry settings, and takes no lock.
	 */
	public static boolean initFromSystemProperties(){
		if (instance!=null){
			return true;// Already initialized
		}

		String isTrustAll = System.getProperty(IS_TRUST_ALL_PROPERTY,"true");
		if ("true".equalsIgnoreCase(isTrustAll)){
			return initWithTrustAllPolicy();
		}else{
			String cacertPath = System.getProperty(GLOBAL_TRUSTSTORE_PATH_PROPERTY);
			String cacertPwd = System.getProperty(GLOBAL_TRUSTSTORE_PWD_PROPERTY);
			String truststorePath = System.getProperty(PRIVATE_TRUSTSTORE_PATH_PROPERTY);
			String truststorePwd = System.getProperty(PRIVATE_TRUSTSTORE_PWD_PROPERTY);
			String predefinedCertificatesFolder = System.getProperty(PREDEFINED_CERTIFICATES_PROPERTY);
			
			if (truststorePath==null || truststorePwd==null){
				return false;
			}
			return initWithCertificateValidationPolicy(cacertPath, cacertPwd, truststorePath, truststorePwd, predefinedCertificatesFolder);
		}
	}

	/**
	 * Once any init has succeeded, a later call returns true and leaves the existing policy in
	 * place.
	 */
	public static boolean initWithTrustAllPolicy(){
		if (instance!=null){
			return true;// Already initialized
		}
		
		log.info("SSLSocketFactory is configured to work with trust-all policy.");
		
		SSLSocketFactory socketFactory = getTrustAllSSLFactory();
		if (socketFactory==null){
			log.error("Failed to create socket-factory - exit.");
			return false;
		}
		
		instance = new SSLCertificatesManager(socketFactory);
		return true;

	}

	/**
	 * Retries only on InitRetryException; a false result is returned at once without another
	 * attempt. If initRetries is 0 or less, no attempt is made and the result is false.
	 */
	public static boolean initWithCertificateValidationPolicy(String cacertPath, String cacertPwd, String truststorePath, String truststorePwd, String predefinedCertificatesFolder){
		for(int i=0; i<initRetries; i++){
			try{
				return tryToInitWithCertificateValidationPolicy(cacertPath, cacertPwd, truststorePath, truststorePwd, predefinedCertificatesFolder);
			}catch(InitRetryException e){
				//Try again later...
				try {
					// Uniform random wait between the bounds; for example, with 1000 and 3000,
					// Math.random() of 0.25 gives 0.25*2000+1000 = 1500 ms. An interrupt ends the
					// sleep early and the loop moves to the next attempt.
					long waitTime = (long) (Math.random()*
							(initRetrySleepTimeMax - initRetrySleepTimeMin) + initRetrySleepTimeMin);
					Thread.sleep(waitTime);
					log.warn("waiting for the next SSL init try. Waiting for:"+waitTime+" ms");
				} catch (InterruptedException e1) {}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when every attempt throws InitRetryException, and the caller treats that null
	 * as a corrupt store.
	 */
	private static MsmsKeyStore loadKeyStoreWithRetries(String path, String password){
		for(int i=0; i<initRetries; i++){
			try{
				return MsmsKeyStore.loadKeyStore(path,password);
			}catch(InitRetryException e){
				//Try again later...
				try {
					long waitTime = (long) (Math.random()*
							(initRetrySleepTimeMax - initRetrySleepTimeMin) + initRetrySleepTimeMin);
					Thread.sleep(waitTime);
					log.warn("waiting for the next keystore loading try. Waiting for:"+waitTime+" ms");
				} catch (InterruptedException e1) {}
			}
		}

		return null;
	}
	
	/**
	 * Steps run in order. A store taken from the backup or newly seeded is marked for saving, so
	 * both the main file and .bak are rewritten. InitRetryException from seeding or saving
	 * propagates so the caller can retry, and any later failure returns false without setting the
	 * instance.
	 */
	public static boolean tryToInitWithCertificateValidationPolicy(String cacertPath, String cacertPwd, String truststorePath, String truststorePwd, String predefinedCertificatesFolder) throws InitRetryException{
		if (instance!=null){
			return true;// Already initialized
		}
		
		SSLSocketFactory socketFactory=null;
		MsmsKeyStore ks=null;
		boolean keystoreShouldBeSaved = false;
		File truststoreFile  = new File(truststorePath);
		// .bak is the fallback read in step 2; .bad receives a main file that failed to load, so
		// it is not read again.
		File backupTruststoreFile  = new File(truststorePath+".bak");
		File badTruststoreFile  = new File(truststorePath+".bad"); 

		//1. Try to load the keystore:
		if (truststoreFile.exists()){
			//Load an existing truststore:
			ks = loadKeyStoreWithRetries(truststorePath,truststorePwd);
			// Moving the file aside sends the next start straight to the backup until step 6
			// writes a new main file.
			if (ks==null){//renaming the file to .bad:
				log.error("Truststore corrupt. Renaming to .bad");
				renameFile(truststoreFile, badTruststoreFile);
			}
		}
		
		//2. If keystore is still null - try to load the keystore's backup:
		if (ks==null){
			log.error("Truststore corrupt. Retring with backup file.");
			if (backupTruststoreFile.exists()){
				ks = loadKeyStoreWithRetries(backupTruststoreFile.getPath(), truststorePwd);
				// The main file is missing or was moved to .bad, so a store loaded from the backup
				// must be written back.
				keystoreShouldBeSaved = (ks==null? false : true); 
			}
		}

		//3. If keystore is still null - create the one from the global truststore:
		boolean ignoreImportedCertificates=false;
		if (ks==null){
			log.error("Failed to load the truststore and even truststore's backup, so creatging the one: ");
			// Seeds the store from the global truststore path and password.
			ks = initPrivateTruststore(cacertPath, cacertPwd, truststorePath, truststorePwd, predefinedCertificatesFolder);
			if (ks!=null){
				keystoreShouldBeSaved = true;
				// ignoreImportedCertificates becomes true only for a store just built from the
				// global truststore.
				ignoreImportedCertificates = true;
			}
		}

		//4. If still null - fail init:
		if (ks==null){
			log.error("Failed to create the trustore - exit.");
			return false;
		}
		
		//5. init certificates:		
		boolean newPredefinedCertsWereAdded = 
				PredefinedCertificateManager.init(ks, predefinedCertificatesFolder, truststoreFile.getParent()+File.separator,ignoreImportedCertificates);
		
		//6. If the keystore changed or was not loaded properly - save it to storage:	
		if (newPredefinedCertsWereAdded || keystoreShouldBeSaved){
			// The main file is written first and then .bak, so if the process stops between the
			// two writes, the backup still holds the previous contents.
			ks.saveKeystore(truststorePath,truststorePwd,true);
			ks.saveKeystore(truststorePath+".bak",truststorePwd,true);	
		}
		
		//7. Add Dummy certificate:
		Certificate cert = createDummyCertificate();
		if (cert != null){
			// Added as TMP after the save, so it is in fullKS and the factory, but the
			// constructor's clone leaves it out of noneTempKs.
			ks.addCertificate(CERTIFICATE_TYPE.TMP, DUMMY_XIV_CERT_ALIAS, cert, false);
		}
		
		// Forced because there is no earlier factory to fall back on; a null result fails the
		// init.
		socketFactory = createSSLSocketFactory(ks,true);
		if (socketFactory==null){
			log.error("Failed to create socket-factory - exit.");
			return false;
		}
		
		instance = new SSLCertificatesManager(truststorePath, truststorePwd, socketFactory, ks);
		return true;
	}

	/**
	 * Adds the certificate to fullKS, swaps in a rebuilt factory when one is produced, and for
	 * non-TMP types mirrors the change into noneTempKs and saves that store. Returns false in
	 * trust-all mode, for a null certificate, when fullKS rejects it, or when saving throws; in
	 * the last case fullKS and the factory have already changed.
	 */
	public synchronized boolean addCertificate(CERTIFICATE_TYPE type, String alias, Certificate cert){
		if (isTrustAll){
			log.info("Not supported in trust-all policy.");
			return false;
		}
		
		if (cert==null){
			return false;
		}
		
		if (!fullKS.addCertificate(type, alias, cert, false)){
			return false;
		}
		
		// Not forced: a null TrustManagerFactory gives a null factory here, and the current one is
		// kept.
		SSLSocketFactory tmpSocketFactory = createSSLSocketFactory(fullKS,false);

		if (tmpSocketFactory!=null){
			socketFactory = tmpSocketFactory;
		}
		
		if (type!=CERTIFICATE_TYPE.TMP){
			// If the mirror rejects the add, it is rebuilt from fullKS without temporary
			// certificates so the two stores stay in step; a null clone keeps the old mirror.
			if (!noneTempKs.addCertificate(type, alias, cert, false)){
				MsmsKeyStore tmp = fullKS.cloneKeystoreWithoutTempCertificates();
				if (tmp!=null){
					noneTempKs = tmp;
				}
			}
			
			try{
				// Only the main truststore file is written here; .bak is rewritten only during
				// init.
				noneTempKs.saveKeystore(trustorePath, truststorePwd,false);
			}catch(InitRetryException e){
				return false;
			}
		}

		return true;
	}

	/**
	 * Mirror of addCertificate: removes from fullKS, rebuilds the factory when possible, and for
	 * non-TMP types updates and saves noneTempKs, returning false on the same kinds of failure.
	 */
	public synchronized boolean  removeCertificate(CERTIFICATE_TYPE type, String alias){
		if (isTrustAll){
			log.info("Not supported in trust-all policy.");
			return false;
		}
		
		if (!fullKS.removeCertificate(type,alias)){
			return false;
		}

		SSLSocketFactory tmpSocketFactory = createSSLSocketFactory(fullKS,false);

		if (tmpSocketFactory!=null){
			socketFactory = tmpSocketFactory;
		}

		if (type!=CERTIFICATE_TYPE.TMP){
			if (!noneTempKs.removeCertificate(type,alias)){
				MsmsKeyStore tmp = fullKS.cloneKeystoreWithoutTempCertificates();
				if (tmp!=null){
					noneTempKs = tmp;
				}
			}
			
			try{
				noneTempKs.saveKeystore(trustorePath, truststorePwd,false);
			}catch(InitRetryException e){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Lists noneTempKs, which TMP additions never reach, so temporary entries such as the dummy
	 * are not listed; returns null in trust-all mode.
	 */
	public synchronized List<CertificateHolder> getCertificates(){
		if (isTrustAll){
			log.info("Not supported in trust-all policy.");
			return null;
		}
		
		if (noneTempKs==null){
			return null;
		}

		return noneTempKs.getCertificates();
	}

	/**
	 * Returns null either when the keystore yields no TrustManagerFactory or on any exception, and
	 * callers read null as keep-the-old-factory or fail-init. Only the first trust manager is
	 * used, cast to X509TrustManager and wrapped in MsmsTrustManager.
	 */
	private static SSLSocketFactory createSSLSocketFactory(MsmsKeyStore ks, boolean isForce){
		log.info("Create SSLSocketFactory with new keystore.");
		
		try {
			TrustManagerFactory tmf = ks.createTrustManagerFactory(isForce);

			if (tmf==null){
				log.info("No need to create a new TMF.");
				return null;
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] {new MsmsTrustManager((X509TrustManager) tmf.getTrustManagers()[0])}, new SecureRandom());

			return sslContext.getSocketFactory();
		}catch (Exception e) {
			log.error("Failed to create SSLSocketFactory.",e);
		}

		return null;
	}

	/**
	 * Returns the store built from the global truststore, or null when that fails.
	 */
	private static MsmsKeyStore initPrivateTruststore(String cacertPath, 
													  String cacertPwd, 
			                                          String truststorePath, 
			                                          String trustorePwd,
			                                          String predefinedCertificatesFolder) throws InitRetryException{
		MsmsKeyStore  privateKs = MsmsKeyStore.initFromGlobalKeyStore(cacertPath, cacertPwd);

		if (privateKs==null){
			return null;
		}

		return privateKs;
	}
	
	/**
	 * Deletes an existing destination first, so a newer .bad file replaces an older one.
	 */
	private static void renameFile(File src, File dest){
		try{
			if (dest.exists()){
				dest.delete();
			}
			
			src.renameTo(dest);
		}catch(Exception e){
			log.error("Failed to rename "+src+" to:"+dest,e);
		}
	}
	
	/**
	 * Wraps the keystore's trust manager and delegates issuer lists and server-chain checks to it,
	 * changing only how server-check failures are reported.
	 */
	static class MsmsTrustManager implements X509TrustManager{

		private X509TrustManager tm;

		MsmsTrustManager(X509TrustManager tm){
			this.tm = tm;
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try{

				tm.checkServerTrusted(chain, authType);

			}catch (CertificateException e){
				/* A failed KeyUsage (key encipherment) check is tolerated and the certificate is treated as trusted.
				*  The expected error message can be overridden by the KEY_ENCIPHERMENT_ERROR_MSG system property.
				*/				
				String enciphermentErrorMessage = System.getProperty("KEY_ENCIPHERMENT_ERROR_MSG");
				if(enciphermentErrorMessage == null){
					enciphermentErrorMessage = "KeyUsage does not allow key encipherment";
				}
				// Exact string match: with the property unset, a failure whose message is exactly
				// the default text returns normally, while any other message, even one with extra
				// words, is rethrown as MsmsCertificateException carrying the chain.
				if(enciphermentErrorMessage.equals(e.getMessage())){
					if (log.isDebugEnabled()){
						log.debug("Certificate KeyUsage validation(encipherment) is broken but treat certificate as trusted...",e);
					}
				}
				else
				{
					log.info("Caught a certificate-exception.",e);
					throw new MsmsCertificateException(chain, e);
				}
			}
		}

	}

	/**
	 * Carries the rejected server chain so code that catches it can inspect the certificates.
	 */
	public static class MsmsCertificateException extends CertificateException{
		private static final long	serialVersionUID	= 6636616137583369650L;
		// save state:
		private X509Certificate[] chain=null;
		private CertificateException cause=null;

		public MsmsCertificateException(X509Certificate[] chain, CertificateException e) {
			this.chain = chain;
			this.cause = e;
		}

		public X509Certificate[] getChain(){
			return chain;
		}

		/**
		 * Returns the cause of the wrapped exception, one level below it, which is null when that
		 * exception had no cause.
		 */
		@Override
		public Throwable getCause() {
			return cause.getCause();
		}
	}
	
	/**
	 * Trust manager that advertises no issuers and whose checks return without throwing for any
	 * chain; only the trust-all factory uses it.
	 */
	private static TrustManager[] getTrustAll(){
		return new TrustManager[]{new X509TrustManager()
		{
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
			}
		}
		};
	}
	
	/**
	 * Returns null on failure, which makes initWithTrustAllPolicy return false.
	 */
	private static SSLSocketFactory getTrustAllSSLFactory(){
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, getTrustAll(), new SecureRandom());

			return sslContext.getSocketFactory();
		}catch (Exception e) {
			log.error("Failed to create SSLSocketFactory.",e);
		}

		return null;
	}
	
	/**
	 * Extends Error rather than Exception, so callers of instance() are not forced to catch it.
	 */
	public static class SSLFactoryInitializationError extends Error{
		private static final long	serialVersionUID	= 7964785761432758383L;
		public SSLFactoryInitializationError(String message){
			super(message);
		}
	}

	/**
	 * Returns null when parsing or patching fails, and init then carries on without a dummy
	 * certificate.
	 */
	private static Certificate createDummyCertificate(){
		String pemPublicKey = "-----BEGIN CERTIFICATE-----\nMIIDFjCCAf4CCQCJMPdLfncRdjANBgkqhkiG9w0BAQUFADBNMQswCQYDVQQGEwJJTDELMAkGA1UEBwwCVEExDjAMBgNVBAoMBVhJVklDMQ4wDAYDVQQLDAVYSVZJQzERMA8GA1UEAwwISU5URVJOQUwwHhcNMTMxMDEwMTEzNTU0WhcNMjMxMDA4MTEzNTU0WjBNMQswCQYDVQQGEwJJTDELMAkGA1UEBwwCVEExDjAMBgNVBAoMBVhJVklDMQ4wDAYDVQQLDAVYSVZJQzERMA8GA1UEAwwISU5URVJOQUwwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCiEFSgFQAOw/RHDtJUaH/2QuODeEDnYfduibAURDaX7BTloNdtY04ybmHvOeRZ6keggIIV3TP1uomYUp0xnWBiOlP0dvbEQ5S49HnPFfDcUn7oEmVYL6QhhkcWUxCLHk9Odn/jnaEv/syoH3pCtxyLVQuYZ90FWQga9faAM9tU1nKztQ/xLzPxhhc02le0HL0kDp8iPHXxdHPp6CvOshp6GNu+6k/mAn/myOKydcMrlpsFwGHW5n+OnPxOpIGogyF2A4Cl//tGR6Iy8MGiWPkt1MONS9ffxfFOoJtlFGhZ08yAiZ5HqeK/VvU2d7b5fLElxNS5WS8nJt1f9nYWIg7bAgMBAAEwDQYJKoZIhvcNAQEFBQADggEBAJ19h+g6y/Nm/SAnLbiQESA2LueaNQFYINJ/6ev7cZwcWlWqchXKMVVWry+hgRGIjazMWJqqe65tO2QW/jzAw8oNfCBY28Sws+Gv4mTcN47A+JHS4IId62Or4EuEnQlWmLC1mFwrSnlSiKJWJ87egWs3IpQeuTqJJKCojmXrF3hPZ+VlePyogFKipIUwKrcgN0EsNVfwlMASWHeKvaLuHKk7CbfSXJal5HDFbMlr6d4ntpdEsIfxjjjZaHyL1+ysmuFEnFyBLzs7+2/q4EU65DIB69ZzhNmFfA+cQi7ldEZlE3f+LElLV6VfN/q7Pon6v79P3FgwHDRpU/PMcb3UnPo=\n-----END CERTIFICATE-----";
		
		Certificate res = null;
		try {
			Certificate[] certificates = KeystoreUtils.createCertificateFromPEM(pemPublicKey);
			if (certificates==null || certificates.length==0){
				log.warn("Failed to create dummy certificate.");
			}else{
				// The dummy only keeps the truststore from being empty: it takes a new public key whose private key is dropped, so no server can pass with it.
				byte[] der = certificates[0].getEncoded();
				// ISO-8859-1 maps each byte to exactly one char, so indexOf on the two strings
				// gives the byte offset of the encoded public key inside the certificate's DER.
				String oldKey = new String(certificates[0].getPublicKey().getEncoded(), StandardCharsets.ISO_8859_1);
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048);
				byte[] newKey = kpg.generateKeyPair().getPublic().getEncoded();
				// Overwrites newKey.length bytes starting at that offset; if the key is not found,
				// indexOf gives -1, arraycopy throws, and the catch returns null.
				System.arraycopy(newKey, 0, der, new String(der, StandardCharsets.ISO_8859_1).indexOf(oldKey), newKey.length);
				// Parses the patched bytes so the returned certificate carries the generated key.
				res = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			}
		} catch (Exception e) {
			log.warn("Failed to create dummy certificate.",e);
		}
		
		return res;
	}
}
