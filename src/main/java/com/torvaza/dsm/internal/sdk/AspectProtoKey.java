/*
 * Base for key holders. Subclasses fill the protected SecretKey in init or setSecret, and getKey
 * and setKey read or replace it. getKeyHash hashes the key through DSMToolBox once and caches the
 * result, so a later setKey does not change the hash it returns.
 */
package com.torvaza.dsm.internal.sdk;

import com.torvaza.dsm.tools.AspectDBKeyStore;
import com.torvaza.dsm.tools.DSMToolBox;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class AspectProtoKey {

	public AspectProtoKey() {
		super();
	}
	protected SecretKey key;

	protected String alias;

	public abstract void setSecret(String rKey, String alias) throws InvalidKeyException, NoSuchAlgorithmException;

	public abstract String getSecret();

	public abstract boolean init();
		
	public Object getKey() {
		return key;
	}
	
	public AspectProtoKey setKey(SecretKeySpec s_spec) {
		key = s_spec;
		return this;
	}
	
	protected String keyHash;

	public Object getKeyHash() {
		if(keyHash==null) {
  			// The class-wide m_key_size takes the key store's size unless that size is 0. The
  			// branch below tests the key store value, so a size of 0 also yields the raw-bytes
  			// form.
  			m_key_size = AspectDBKeyStore.m_key_size==0? m_key_size : AspectDBKeyStore.m_key_size;
  			// short key sizes keep the raw hash bytes, larger ones are hex encoded
  			if(AspectDBKeyStore.m_key_size<32)
  			keyHash = new String(DSMToolBox.keyHash(key));
  			else
  			keyHash = DSMToolBox.hexEncode(DSMToolBox.keyHash(key));
		}
		return keyHash;
	}
	public static int m_key_size = 0;
}
