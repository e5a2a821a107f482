/*
 * Wraps a pluggable encryptor and decryptor, loaded by class name from system properties, around
 * one current AspectEncryptableObject that callers fill and read through setParm and getParm. The
 * expected order is the constructor, an optional setAliasFormat, init (which builds the AliasMaker
 * and initialises the components and the MD5 digest), createNewEncryptableObject, setParm calls,
 * then encrypt or decrypt. encrypt normalises the plain value, stores the encrypted, Base64 and
 * hashed forms, and rebuilds the alias from the number. When either component is null, its step
 * falls back to copying values between the plain and encrypted keys. The as400 methods repeat the
 * same operations with void or String signatures.
 */
package com.torvaza.dsm;

import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.internal.sdk.ICustomDSMObject;
import com.torvaza.dsm.tools.AliasMaker;
import com.torvaza.dsm.tools.Base64Utility;
import com.torvaza.dsm.tools.DSMToolBox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class AspectDSM {
	/**
	 * Current object, null until createNewEncryptableObject or as400CreateNewEncryptableObject
	 * runs, so setParm, getParm, clear and the value getters need one of those first.
	 */
	protected AspectEncryptableObject aeo;
	protected ICustomDSMObject encryptor;
	protected ICustomDSMObject decryptor;
	/**
	 * Set only by init, so createNewEncryptableObject needs init to have run.
	 */
	protected AliasMaker am;

	protected MessageDigest shaDigest;
	protected MessageDigest md5Digest;

	/**
	 * Alias format requested before init; -1 means none was requested, and init then leaves the
	 * AliasMaker's own format.
	 */
	protected int amFormat = -1;
	protected boolean isShutdownComplete;
	private static Logger logger = Logger.getLogger(AspectDSM.class);
	/**
	 * Read from a system property in initCryptoObjects; it chooses between the two alias layouts
	 * in encrypt.
	 */
	protected boolean isPartialCC = false;

	public AspectDSM() {
		// A failure to load or instantiate a class is only printed, leaving the field null; if the
		// encryptor fails, the decryptor line is skipped too, so both stay null.
		try {
			encryptor = (ICustomDSMObject) Class.forName(System.getProperty("com.torvaza.DSM.encryptor")).newInstance();

			decryptor = (ICustomDSMObject) Class.forName(System.getProperty("com.torvaza.DSM.decryptor")).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public ICustomDSMObject getEncryptor() {
		return encryptor;
	}

	public ICustomDSMObject getDecryptor() {
		return decryptor;
	}

	/**
	 * Called only from init, which ignores this result; the MD5 digest created here is the one
	 * getShaHash uses.
	 */
	private boolean initCryptoObjects() {
		try {
			logger.debug("init encryptor !!!");
			encryptor.init();
			logger.debug("init decryptor !!!");
			decryptor.init();
			md5Digest = MessageDigest.getInstance("MD5");
			isPartialCC = Boolean.parseBoolean(System.getProperty("com.torvaza.DSM.alias.format.partial.creditno"));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		logger.debug("Exiting initCryptoObjects.");
		return true;
	}

	/**
	 * Replaces the current object with an empty one seeded with a fresh alias, which encrypt later
	 * combines with the number.
	 */
	public AspectEncryptableObject createNewEncryptableObject() {
		aeo = new AspectEncryptableObject();
		aeo.setParm(DSMValues.PROP_DSM_ALIAS, am.createAlias());
		return aeo;
	}

	public void as400CreateNewEncryptableObject() {
		aeo = new AspectEncryptableObject();
		aeo.setParm(DSMValues.PROP_DSM_ALIAS, am.createAlias());
	}

	public AspectEncryptableObject decrypt() {
		return decrypt(aeo);
	}

	public void as400Encrypt() {
		encrypt(aeo);
	}

	public AspectEncryptableObject encrypt() {
		return encrypt(aeo);
	}

	/**
	 * Works on the passed object itself; with no decryptor it copies the encrypted value into the
	 * plain key, otherwise the object the decryptor returns is used.
	 */
	public AspectEncryptableObject decrypt(AspectEncryptableObject encObj) {
		AspectEncryptableObject dobj = encObj;
		if (decryptor == null) {
			dobj.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, dobj.getParm(DSMValues.PROP_ENCRYPTED_VALUE));
		} else {
			dobj = decryptor.decrypt(dobj);
		}

		return dobj;
	}

	/**
	 * Trims first, then strips leading '0' characters, so "00123" gives "123" and " 0012" gives
	 * "12"; an all-zero value such as "000" becomes a single space, and null or empty input gives
	 * "".
	 */
	protected String removeLeadingZero(String ccnum) {
		String retNum = "";

		int pointer = 0;
		if ((ccnum != null) && (ccnum.length() > 0)) {
			retNum = ccnum.trim();
			int len = retNum.length();
			while (pointer < len) {
				if (retNum.charAt(pointer) == '0') {
					pointer++;
				} else {
					break;
				}
			}

			if ((retNum != null) && (pointer < retNum.length())) {
				retNum = retNum.substring(pointer);
			} else if ((retNum != null) && (pointer == retNum.length())) {
				// value consisted only of zeros
				retNum = " ";
			}

		}
		return retNum;
	}

	/**
	 * Unlike encrypt, this does no normalisation, hashing or alias step; it sets only the
	 * encrypted value and, when an encryptor exists, its Base64 form.
	 */
	public void setEncryptedValue(AspectEncryptableObject encObj) {
		if (encryptor == null) {
			encObj.setParm(DSMValues.PROP_ENCRYPTED_VALUE, encObj.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		} else {
			encObj = encryptor.encrypt(encObj);
			encObj.setParm(DSMValues.PROP_UUENCODED_VALUE, Base64Utility.encodeBytes((byte[]) encObj.getParm(DSMValues.PROP_ENCRYPTED_VALUE)));
		}
	}

	/**
	 * Despite the name, this uses the MD5 digest from initCryptoObjects, so init must run first;
	 * the trimmed value's default-charset bytes are digested and hex-encoded. Null or blank input
	 * is returned unchanged.
	 */
	public String getShaHash(String val) {
		String encCC = "";
		if (val == null || (val != null && val.trim().length() == 0)) {
			return val;
		}

		byte[] mde = md5Digest.digest(val.trim().getBytes());

		encCC = DSMToolBox.hexEncode(mde);

		return encCC;
	}

	/**
	 * The object is marked "U" first and "Y" only at the end, so a blank value, which returns
	 * early, stays marked "U".
	 */
	public AspectEncryptableObject encrypt(AspectEncryptableObject oaeo) {
		oaeo.setParm(DSMValues.PROP_DSM_INDICATOR, "U");
		String tmpACN = (String) oaeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);

		if (tmpACN == null || (tmpACN != null && tmpACN.trim().length() == 0)) {
			return oaeo;
		}

		// A value starting with a space becomes "X" plus its trimmed text, so " 0123" turns into
		// "X0123" and keeps its zeros in removeLeadingZero, while "0123" becomes "123".
		if (Character.isSpaceChar(tmpACN.charAt(0))) {
			tmpACN = "X" + tmpACN.trim();
		}
		oaeo.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, removeLeadingZero(tmpACN).trim());

		AspectEncryptableObject returnableEncryptableObject = oaeo;
		if (encryptor == null) {
			returnableEncryptableObject.setParm(DSMValues.PROP_ENCRYPTED_VALUE,
					returnableEncryptableObject.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		} else {
			returnableEncryptableObject = encryptor.encrypt(returnableEncryptableObject);
		}

		returnableEncryptableObject.setParm(DSMValues.PROP_UUENCODED_VALUE,
				Base64Utility.encodeBytes((byte[]) returnableEncryptableObject.getParm(DSMValues.PROP_ENCRYPTED_VALUE)));

		String unEncryptedCreditNo = "" + returnableEncryptableObject.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);
		unEncryptedCreditNo = unEncryptedCreditNo.trim();

		// The hash is taken after zero stripping, so "00123" and "123" hash alike.
		returnableEncryptableObject.setParm(DSMValues.PROP_DSM_SHA_VALUE, getShaHash(unEncryptedCreditNo.trim()));

		// Example: number "4111222233334444" with seed alias "ab12cd34ef" gives
		// "4111AB12CD344444", and a seed shorter than 8 is used whole; this layout needs at least
		// 4 characters in the number.
		if (isPartialCC) {
			// alias = first 4 digits + up to 8 alias chars + last 4 digits
			int ccLen = unEncryptedCreditNo.length();
			String aliasn = ("" + returnableEncryptableObject.getParm(DSMValues.PROP_DSM_ALIAS)).toUpperCase();
			String ret = "";
			if(aliasn.length() < 8 ) {
				ret = unEncryptedCreditNo.substring(0, 4) + aliasn + unEncryptedCreditNo.substring(ccLen - 4, ccLen);
			}
			else {
				ret = unEncryptedCreditNo.substring(0, 4) + aliasn.substring(0, 8) + unEncryptedCreditNo.substring(ccLen - 4, ccLen);
			}
			returnableEncryptableObject.setParm(DSMValues.PROP_DSM_ALIAS, ret);
		} else {
			// The first character of the normalised value is prefixed to the seed without
			// upper-casing, so "5123…" with seed "k9x" gives "5k9x".
			returnableEncryptableObject.setParm(DSMValues.PROP_DSM_ALIAS,
					((String) returnableEncryptableObject.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)).substring(0, 1) + returnableEncryptableObject.getParm(DSMValues.PROP_DSM_ALIAS));
		}
		logger.debug("done creating alias: " + returnableEncryptableObject.getParm(DSMValues.PROP_DSM_ALIAS));
		returnableEncryptableObject.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
		return returnableEncryptableObject;

	}

	/**
	 * Returns the current object so calls can be chained on it.
	 */
	public AspectEncryptableObject setParm(String parmName, Object value) {
		aeo.setParm(parmName, value);
		return aeo;
	}

	public void as400SetParm(String parmName, String value) {
		aeo.setParm(parmName, value);
	}

	public Object getParm(String parmName) {
		return aeo.getParm(parmName);
	}

	public String as400GetParm(String parmName) {
		return (String) aeo.getParm(parmName);
	}

	public AspectEncryptableObject getEncryptableObject() {
		return aeo;
	}

	public void clear() {
		aeo.clear();
	}

	/**
	 * Returns false if either component's shutdown() returned true, and true otherwise; both
	 * fields are nulled either way, so later encrypt and decrypt calls take their copying
	 * branches. isShutdownComplete is not changed here.
	 */
	public boolean shutdown() {
		boolean bVal = true;
		if (encryptor != null) {
			if (encryptor.shutdown()) {
				bVal = false;
			}
			encryptor = null;
		}
		if (decryptor != null) {
			if (decryptor.shutdown()) {
				bVal = false;
			}
			decryptor = null;
		}
		return bVal;

	}

	public static void main(String[] args) {
	}

	/**
	 * This and the next three methods delegate directly to the current components, which are null
	 * after shutdown.
	 */
	public void setEncryptKey(AspectProtoKey key) {
		encryptor.setEncryptKey(key);
	}

	public void setDecryptKey(AspectProtoKey key) {
		decryptor.setDecryptKey(key);
	}

	public Object getEncryptKeyHash() {
		return encryptor.getEncryptKeyHash();
	}

	public Object getDecryptKeyHash() {
		return decryptor.getDecryptKeyHash();
	}

	/**
	 * Always returns true, even when initCryptoObjects fails; a format stored by an earlier
	 * setAliasFormat is applied to the new AliasMaker.
	 */
	public boolean init() {
		am = new AliasMaker();
		if (amFormat > -1) {
			am.setFormat(amFormat);
		}
		logger.debug("done initial alias marker");
		logger.debug("done initial encrypt object");
		initCryptoObjects();
		logger.debug("done initial cipher object");
		return true;
	}

	public AspectEncryptableObject fetch() {
		return aeo;
	}

	public void setJavaEnvironmentalVariable(String key, String val) {
		System.setProperty(key, val);
	}

	/**
	 * Each of these getters returns fixed error text instead of null when its key is unset;
	 * getSHAValue reuses this method's A001 code.
	 */
	public String getUUEncodedValue() {
		if (aeo.getParm(DSMValues.PROP_UUENCODED_VALUE) != null) {
			return (String) aeo.getParm(DSMValues.PROP_UUENCODED_VALUE);
		}
		return "Decryption Error DSM-A001";
	}

	public String getUnEncryptedValue() {
		if (aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE) != null) {
			return (String) aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);
		}
		return "Decryption Error DSM-A002";
	}

	public String getDSMAlias() {
		if (aeo.getParm(DSMValues.PROP_DSM_ALIAS) != null) {
			return (String) aeo.getParm(DSMValues.PROP_DSM_ALIAS);
		}
		return "Decryption Error DSM-A003";
	}

	public String getSHAValue() {
		if (aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE) != null) {
			return "" + aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE);
		}
		return "Decryption Error DSM-A001";
	}

	public boolean isShutdownComplete() {
		return isShutdownComplete;
	}

	public void setShutdownComplete(boolean isShutdownComplete) {
		this.isShutdownComplete = isShutdownComplete;
	}

	public void readPropertyFile(String propFileURL) {
		PropertiesReader pr = new PropertiesReader();
		pr.readProperties(propFileURL.trim());
	}

	public String as400Init() {
		if (init()) {
			return "Y";
		}
		// Init error...
		return "N";
	}

	/**
	 * The file is read before init, so the components are initialised only after it has been read.
	 */
	public String as400Init(String PropFileURL) {
		readPropertyFile(PropFileURL);
		if (init()) {
			return "Y";
		}
		// Init error...
		return "N";
	}

	public String getXREFTable() {
		return null;
	}

	public void setXREFTable(String sT) {
	}

	public int getErrorCount() {
		return aeo.getErrorCount();
	}

	public Exception getNextError() {
		return aeo.getNextError();
	}

	/**
	 * Before init the format is kept in amFormat for init to apply; after init it goes straight to
	 * the AliasMaker.
	 */
	public void setAliasFormat(int format) {
		if (null != am) {
			am.setFormat(format);
		} else {
			amFormat = format;
		}
	}

	/**
	 * Reads Implementation-Version from this package's manifest; the result is null when none is
	 * available.
	 */
	public String getVersion() {
		return AspectDSM.class.getPackage().getImplementationVersion();
	}

}
