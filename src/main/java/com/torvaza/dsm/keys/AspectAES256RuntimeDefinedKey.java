/*
 * Key whose secret arrives at runtime. init creates and initialises a KeyWrapper, decodes the
 * base64 value of the system property com.torvaza.DSM.runtime.key and unwraps it into the
 * SecretKey. The setSecret overloads do nothing and getSecret returns null, so init is the only
 * place that sets the key.
 */
package com.torvaza.dsm.keys;

import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.Base64Utility;
import com.torvaza.dsm.tools.KeyWrapper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AspectAES256RuntimeDefinedKey extends AspectProtoKey {

	protected String secret;

	/**
	 * Constructor for AspectAES256RuntimeDefinedKey.
	 */
	public AspectAES256RuntimeDefinedKey() {
		super();
	}

	/**
	 * Checked failures are printed, leave key unchanged and return false.
	 */
	@Override
	public boolean init() {

		// Only the three checked exceptions below are caught. Unchecked exceptions from decoding,
		// unwrapping or the cast propagate to the caller.
		try {
		KeyWrapper k = new KeyWrapper();
		k.init();
		
			// the wrapped key is supplied base64 encoded through a system property
			byte[] keyb = Base64Utility.decode(System.getProperty("com.torvaza.DSM.runtime.key"));
			key = (SecretKey)k.unwrap(keyb);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void main(String[] a){
		
	}

	public void setSecret(String rKey) {
	}

	public String getSecret() {
		return null;
	}

	public void setSecret(String rKey, String alias) {
	}

}
