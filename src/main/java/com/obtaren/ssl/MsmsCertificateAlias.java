/*
 * Parses a prefixed alias string into a type and a bare alias, and builds prefixed aliases from a
 * type and a bare name. The constructor tries the prefixes in the order global, private,
 * temporary. A private alias is then looked up through PredefinedCertificateManager to choose
 * between PRIVATE and PRIVATE_PREDEFINED.
 */
package com.obtaren.ssl;

public class MsmsCertificateAlias {
	public static final String TEMP_ALIAS_PREFIX = "tmp.";
	public static final String GLOBAL_ALIAS_PREFIX = "global.";
	public static final String PRIVATE_ALIAS_PREFIX = "private.";

	public enum CERTIFICATE_TYPE {
		GLOBAL(GLOBAL_ALIAS_PREFIX),
		TMP(TEMP_ALIAS_PREFIX),
		PRIVATE(PRIVATE_ALIAS_PREFIX),
		/**
		 * Shares the private prefix with PRIVATE, so createMsmsAlias yields the same string for
		 * both types.
		 */
		PRIVATE_PREDEFINED(PRIVATE_ALIAS_PREFIX),
		;

		private String prefix;
		private CERTIFICATE_TYPE(String prefix){
			this.prefix = prefix;
		}
		public String getPrefix() {
			return prefix;
		}
	}

	private String msmsAlias;
	private CERTIFICATE_TYPE type;
	private String alias;

	/*
	 * If alias is in predefined names, then <b>alias</b> gets the name of the original certificate (not the standardized one)
	 * as provided by <tt>PredefinedCertificateManager</tt>
	 */
	public MsmsCertificateAlias(String msmsAlias) {
		this.msmsAlias = msmsAlias;

		if (isGlobalCertificate(msmsAlias)){
			type = CERTIFICATE_TYPE.GLOBAL;
			alias = msmsAlias.substring(GLOBAL_ALIAS_PREFIX.length());
		}
		else if (isPrivateCertificate(msmsAlias)){
			String lowerAlias = msmsAlias.substring(PRIVATE_ALIAS_PREFIX.length());
			// A non-null lookup result marks the certificate as predefined and replaces the bare
			// alias with the returned name.
			alias = PredefinedCertificateManager.instangce().getOrigAlias(lowerAlias);
			if (alias == null){
				type = CERTIFICATE_TYPE.PRIVATE;
				alias = lowerAlias;
			}
			else {
				type = CERTIFICATE_TYPE.PRIVATE_PREDEFINED;
			}

		}
		else if (isTempCertificate(msmsAlias)){
			type = CERTIFICATE_TYPE.TMP;
			alias = msmsAlias.substring(TEMP_ALIAS_PREFIX.length());
		}
		else {
			// A name with none of the prefixes is treated as temporary, and msmsAlias is rebuilt
			// with the temporary prefix, e.g. "abc" becomes "tmp.abc".
			this.alias = msmsAlias;
			this.type = CERTIFICATE_TYPE.TMP;
			this.msmsAlias = createMsmsAlias(this.type,this.alias);
		}
	}

	public static boolean isTempCertificate(String msmsAlias) {
		return msmsAlias.startsWith(TEMP_ALIAS_PREFIX);
	}

	public static boolean isGlobalCertificate(String msmsAlias) {
		return msmsAlias.startsWith(GLOBAL_ALIAS_PREFIX);
	}

	public static boolean isPrivateCertificate(String msmsAlias) {
		return msmsAlias.startsWith(PRIVATE_ALIAS_PREFIX);
	}

	public static String createMsmsAlias(CERTIFICATE_TYPE type, String alias) {
		return type.getPrefix() + alias;
	}

	public  String getMsmsAlias() {
		return msmsAlias;
	}

	public CERTIFICATE_TYPE getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}
}
