/*
 * Test key built from a fixed 32-digit secret. init turns it into an AES SecretKeySpec using the
 * default charset, where 32 digits give 32 bytes, an AES-256 key. setSecret ignores its input, so
 * the fixed secret is always the one used.
 */
package com.torvaza.dsm.keys;

import com.torvaza.dsm.internal.sdk.AspectProtoKey;

import javax.crypto.spec.SecretKeySpec;

public class TestAspectAES256Key extends AspectProtoKey {

	protected String secret;

	/**
	 * Constructor for TestAspectAES256Key.
	 */
	public TestAspectAES256Key() {
		super();
	}

	@Override
	public boolean init() {
		if(secret==null) secret = "12345678901234567890123456789012";
		/* get the encoded bytes for the key */
		byte[] by = secret.getBytes();
		key = new SecretKeySpec(by,"AES");
		return true;
	}
	
	public static void main(String[] a) {
	}

	public void setSecret(String rKey) {
	}

	public String getSecret() {
		return null;
	}

	public void setSecret(String rKey, String alias) {
	}

}
