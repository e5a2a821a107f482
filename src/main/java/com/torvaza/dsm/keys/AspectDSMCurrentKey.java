/*
 * Loads the current key from AspectDBKeyStore. init opens a store, asks it for the current key,
 * then calls cleanup, printing any SQLException, and returns true regardless. setSecret instead
 * builds a store from its second argument, decodes that same argument as base64 and unwraps it
 * with the store's KeyWrapper. Its first argument is unused.
 */
package com.torvaza.dsm.keys;

import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.AspectDBKeyStore;
import com.torvaza.dsm.tools.Base64Utility;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.crypto.SecretKey;

public class AspectDSMCurrentKey extends AspectProtoKey {

	public AspectDSMCurrentKey() {
		super();
	}
	
	public void setSecret(String rKey, String encr) throws InvalidKeyException, NoSuchAlgorithmException {
		/* get the encoded bytes for the key */
		AspectDBKeyStore  db = new AspectDBKeyStore(encr);
		key = (SecretKey)db.getKeyWrapper().unwrap(Base64Utility.decode(encr));
    }
	
	public String getSecret() {
		return null;
    }
	public boolean init() {
		AspectDBKeyStore  db = new AspectDBKeyStore();
		key = (SecretKey)db.getCurrentKey("junk");
		try {
			db.cleanup();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Manual check: it loads properties from a fixed path, which has to happen before init reaches
	 * the key store.
	 */
	public static void main(String[] a) {
		PropertiesReader pReader = new PropertiesReader();
		pReader.readProperties("C:/customer/BloaderRegression/config/torvaza.properties");
		AspectDSMCurrentKey currentKey = new AspectDSMCurrentKey();
		currentKey.init();
		System.out.println("Current key = " + ((Key)currentKey.getKey()).getEncoded());
	}
	
}
