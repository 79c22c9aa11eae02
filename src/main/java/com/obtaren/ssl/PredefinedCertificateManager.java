/*
 * Imports PEM certificates from a folder into a key store once, and records the imported aliases
 * in a list file so that later runs skip them. init builds a fresh manager and loads the saved
 * alias list unless told to ignore it. It then adds each certificate that is not yet recorded and
 * rewrites the list only when new aliases were added. The manager is published as the singleton in
 * a finally block, even when init returns early or throws. The alias map keys lower-cased aliases
 * to their original spelling.
 */
package com.obtaren.ssl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PredefinedCertificateManager {
	
	/**
	 * Volatile, so an instance assigned inside the synchronized init is visible to instangce
	 * callers without locking; it stays null until init first runs.
	 */
	private static volatile PredefinedCertificateManager instance = null;
	
	private static final String IMPORTED_PREDEFINED_CERTS = "imported_predefine_certs";
	
	public static PredefinedCertificateManager instangce() {
		return instance;
	}
	
	public static Logger log = Logger.getLogger(PredefinedCertificateManager.class);				
	/**
	 * Keyed by lower case so that alias matching ignores case; aliases that differ only in case
	 * share one entry.
	 */
	private Map<String, String> /*lowerAlias, origAlias*/ predefinedAliasMapper = new HashMap<String, String>();
	
	
	public synchronized static boolean init(MsmsKeyStore ks, 
			String predefinedCertificatesFolder,
			String folderForImportedFile,
			boolean ignoreImportedFiles) throws InitRetryException {
		PredefinedCertificateManager tmp = new PredefinedCertificateManager();
		try {
			if (predefinedCertificatesFolder == null || predefinedCertificatesFolder.isEmpty()) {
				log.warn("The pre defined certificates folder is null or empty.");
			} else {
				File dir = new File(predefinedCertificatesFolder);
				if (!dir.exists() || !dir.isDirectory()) {
					log.warn("The pre defined certificates folder not exist or not directory - skip it. folder:" + predefinedCertificatesFolder);
				} else {					
					if (folderForImportedFile == null || folderForImportedFile.isEmpty()) {
						log.warn("The folderForImportedFile is null use the predefined folder.");
						folderForImportedFile = predefinedCertificatesFolder;
					}
					
					log.info("Folder for the imported_predefine_file is:" + folderForImportedFile);
					
					if (!ignoreImportedFiles) {
						// The path is plain concatenation with no separator added, so
						// "/etc/certs/" yields "/etc/certs/imported_predefine_certs", while
						// "/etc/certs" yields "/etc/certsimported_predefine_certs".
						tmp.initAliasMapping(folderForImportedFile+IMPORTED_PREDEFINED_CERTS);
					}
					
					// The map only grows, so an unchanged size after handling means nothing new
					// was added; init then returns false and skips rewriting the file.
					int numberOfMapRecords = tmp.getNumberOfAliasRecords();
					
					tmp.handlePredefinedCertificates(ks, predefinedCertificatesFolder);
					
					if (numberOfMapRecords == tmp.getNumberOfAliasRecords()) {
						return false;
					} else {
						tmp.writeAliasMapping(folderForImportedFile+IMPORTED_PREDEFINED_CERTS);
						return true;
					}
				}
			}
		} finally {
			// Runs on every exit, including an InitRetryException from writing the list, so the
			// singleton holds whatever aliases were collected.
			instance = tmp;
		}
		
		return false;
	}
	
	
	private int getNumberOfAliasRecords() {
		return this.predefinedAliasMapper != null ? this.predefinedAliasMapper.size() : 0;
	}


	private void writeAliasMapping(String filename) throws InitRetryException {
		File file = new File(filename);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			// Overwrites the whole file with one original-cased alias per line, in HashMap
			// iteration order rather than import order.
			for (String alias : this.predefinedAliasMapper.values()) {
				writer.write(alias);
				writer.newLine();
			}
			writer.flush();
		} catch (Exception e) {
			log.error("caught an exception during writing predefined certificate information.", e);
			throw new InitRetryException("error writing imported predefined certificates map file", e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {}
		}
	}


	private void initAliasMapping(String filename) throws InitRetryException {
		File file = new File(filename);
		if (file.exists() && file.isFile()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				// A read error is logged and swallowed, keeping any lines already read; aliases
				// that were not read are not skipped later.
				while(reader.ready()) {
					String line = reader.readLine();
					if (line != null && !line.isEmpty()) {
						log.info("Add alias mapping to:" + line);
						this.predefinedAliasMapper.put(line.toLowerCase(), line);
					}
				}
				
			} catch (Exception e) {
				log.error("caught an exception during getting predefined certificate information.", e);
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {}
			}
		}

	}

	private void handlePredefinedCertificates(MsmsKeyStore ks,
			String predefinedCertificatesFolder) {
		if (predefinedCertificatesFolder == null || predefinedCertificatesFolder.isEmpty()) {
			return;
		}
		
		File dir = new File(predefinedCertificatesFolder);
		if (!dir.exists() || !dir.isDirectory()) {
			log.warn("The pre defined certificates folder not exist or not directory - skip it. folder:" + predefinedCertificatesFolder);
		} else {
			File[] certificateFiles = dir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					// The extension match ignores case, so both "root.pem" and "Root.PEM" are
					// accepted.
					return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".pem");
				}
			});
			
			for (File file : certificateFiles) {
				Certificate[] certs = KeystoreUtils.createCertificateFromPEMFile(file);
				if (certs == null) {
					log.error("Failed to parse certificate file. file:" + file);
				} else {
					// Cuts the name at the last ".pem" found in its lower-case form, so "Root.PEM"
					// gives the base alias "Root".
					String basedAlias = file.getName().substring(0, file.getName().toLowerCase().lastIndexOf(".pem"));
					log.info("Handle predefined certificate:" + basedAlias);
					int i = 1;
					for (Certificate cert : certs) {
						// A single certificate uses the base name; a file holding three
						// certificates gives "Root-1", "Root-2" and "Root-3".
						String alias = (certs.length == 1) ? basedAlias : basedAlias+"-"+i;
						// the index follows the certificate's position in the file, imported or not
						i++;
						// A recorded "root" also skips "Root"; a new alias is added to the key
						// store and the map together.
						if (this.predefinedAliasMapper.containsKey(alias.toLowerCase())) {
							log.info("The predefined certificate already imported - skip it.");
						} else {
							ks.addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE, alias, cert, false);
							this.predefinedAliasMapper.put(alias.toLowerCase(), alias);
						}
					}
				}
			}
		}
		
	}

	/**
	 * c'tor - private for singleton.
	 */
	private PredefinedCertificateManager() {
	}


	/**
	 * Get the original alias (not converted to lower case).
	 * @param lowerAlias
	 * @return the original alias if found or null in case not exists.
	 */
	public String getOrigAlias(String lowerAlias) {
		// The key must already be lower case, so "root" returns "Root" and "Root" returns null.
		return this.predefinedAliasMapper.get(lowerAlias);
	}
}
