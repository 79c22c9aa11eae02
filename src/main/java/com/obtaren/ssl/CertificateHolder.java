/*
 * Pairs a certificate with its alias and certificate type as a serializable record. isGlobal and
 * isPredefined each test the type against a single enum constant, so a PRIVATE or TMP type answers
 * false to both.
 */
package com.obtaren.ssl;

import java.io.Serializable;
import java.security.cert.Certificate;

public class CertificateHolder implements Serializable {

	private static final long serialVersionUID = -4069346463139595775L;
	Certificate cert;
	String alias;
	MsmsCertificateAlias.CERTIFICATE_TYPE type;
	
	public CertificateHolder(Certificate cert, String alias, MsmsCertificateAlias.CERTIFICATE_TYPE type) {
		this.cert = cert;
		this.alias = alias;
		this.type = type;
	}

	@Override
	public String toString() {
		// Output runs alias, type, then the predefined flag directly followed by the certificate's
		// own string form.
		return alias + " " + type + ":" + isPredefined() + cert;
	}

	public Certificate getCert() {
		return cert;
	}

	public String getAlias() {
		return alias;
	}
	
	public boolean isGlobal() {
		return type == MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL;
	}
	public boolean isPredefined() {
		return type == MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE_PREDEFINED;
	}

}
