/*
 * Placeholder key that never sets a SecretKey. init always succeeds, the secret methods are
 * no-ops, and getKeyHash returns a fixed string without hashing anything or touching the key
 * store.
 */
package com.torvaza.dsm.keys;

import com.torvaza.dsm.internal.sdk.AspectProtoKey;

public class NullKey extends AspectProtoKey {

	protected String secret;

	/**
	 * Constructor for NullKey.
	 */
	public NullKey() {
		super();
	}

    public boolean init() {
		return true;
    }
	
	public static void main(String[] a){
	}

	public void setSecret(String rKey) {
	}

	public String getSecret() {
		return null;
	}
	
	public Object getKeyHash() {
		return "123456789456123456789";
	}

	public void setSecret(String rKey, String alias) {
	}

}
