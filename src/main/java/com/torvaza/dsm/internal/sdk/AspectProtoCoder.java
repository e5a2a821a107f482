/*
 * Base for coders that encrypt and decrypt AspectEncryptableObject groups with one encryption and
 * one decryption AspectProtoKey. The constructor can choose each key class by name from the system
 * properties com.torvaza.DSM.encryption.key and com.torvaza.DSM.decryption.key, creating it
 * through its no-argument constructor. Load failures are printed and leave that key null. Keys can
 * also be given through the setters. makeKey calls init on both keys, and the key and hash getters
 * delegate to the current key objects, so both keys must be set before any of these calls.
 */
package com.torvaza.dsm.internal.sdk;

public abstract class AspectProtoCoder implements ICustomDSMObject {

	public AspectProtoCoder() {
		super();
		try {
			// A property that is absent leaves its key untouched, so a key set earlier through a
			// setter is not overwritten.
			if(System.getProperty("com.torvaza.DSM.encryption.key")!=null) 
				encryptionKey = (AspectProtoKey)Class.forName(System.getProperty("com.torvaza.DSM.encryption.key")).newInstance();
			if(System.getProperty("com.torvaza.DSM.decryption.key")!=null)
				decryptionKey = (AspectProtoKey)Class.forName(System.getProperty("com.torvaza.DSM.decryption.key")).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void makeKey(){
		encryptionKey.init();
		decryptionKey.init();
	}
	
	public AspectProtoKey getEncryptKeyObj() {
		return encryptionKey;
	}
	
	public AspectProtoKey getDecryptKeyObj() {
		return decryptionKey;
	}
	
	protected AspectProtoKey encryptionKey;

	protected AspectProtoKey decryptionKey;

	public abstract AspectEncryptableObject encrypt(AspectEncryptableObject group);

	public abstract AspectEncryptableObject decrypt(AspectEncryptableObject group);

	public void setEncryptKey(AspectProtoKey eKey) {
		encryptionKey = eKey;
	}

	public void setDecryptKey(AspectProtoKey dKey) {
		decryptionKey = dKey;
	}

	public Object getEncryptKey() {
		return encryptionKey.getKey();
	}

	public Object getDecryptKey() {
		return decryptionKey.getKey();
	}
	
	public abstract boolean shutdown();

	public abstract boolean init();
	
	public Object getEncryptKeyHash() {
		return encryptionKey.getKeyHash();
	}
	
	public Object getDecryptKeyHash() {
		return decryptionKey.getKeyHash();
	}

	public static void main(String[] args) {
	}
}
