/*
 * Test key that makes a fresh random Triple DES (DESede) key on each init, replacing the previous
 * key. A hash already cached by getKeyHash stays unchanged. A missing algorithm is printed and
 * reported as false, and setSecret does nothing.
 */
package com.torvaza.dsm.keys;

import com.torvaza.dsm.internal.sdk.AspectProtoKey;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class TestTripleDESKey extends AspectProtoKey {

	/**
	 * Constructor for TestTripleDESKey.
	 */
	public TestTripleDESKey() {
		super();
	}

	@Override
	public boolean init() {
		try {
			key =  generateKey();
		} catch (NoSuchAlgorithmException e) {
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

/**
 * No init call is made on the generator, so it uses its default key size.
 */
public static SecretKey generateKey() throws NoSuchAlgorithmException {
	return KeyGenerator.getInstance("DESede").generateKey();
}

}
