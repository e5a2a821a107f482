/*
 * Loads an earlier key from AspectDBKeyStore under the id "1" in init. init returns true without
 * checking what was returned and makes no cleanup call. setSecret does nothing and getSecret
 * returns null.
 */
package com.torvaza.dsm.keys;

import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.AspectDBKeyStore;

import java.security.Key;

import javax.crypto.SecretKey;

public class AspectDSMPreviousKey extends AspectProtoKey{

	public AspectDSMPreviousKey() {
		super();
	}
	
	public void setSecret(String rKey, String encr) {
    }
	
	
	public String getSecret() {
		return null;
    }
	public boolean init() {
		AspectDBKeyStore  db = new AspectDBKeyStore();
		key = (SecretKey)db.getKey("1");
		return true;
	}
	
	/**
	 * Manual check: properties are read from a fixed path before init so that the key store can be
	 * reached.
	 */
	public static void main(String[] a) {

		PropertiesReader pReader = new PropertiesReader();
		pReader.readProperties("C:/customer/BloaderRegression/config/torvaza.properties");
		AspectDSMPreviousKey previousKey = new AspectDSMPreviousKey();
		previousKey.init();
		System.out.println("Previous key = " + ((Key)previousKey.getKey()).getEncoded());
	}
	
}
