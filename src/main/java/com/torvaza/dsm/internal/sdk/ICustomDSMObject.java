/*
 * Contract for pluggable encryption methods. init and shutdown bracket their use, encrypt and
 * decrypt transform a group, and keys are supplied through the setters and identified by their key
 * hashes.
 */
package com.torvaza.dsm.internal.sdk;

public interface ICustomDSMObject {

	/**
	 * initialize the encryption method
	 * @return
	 */
	public abstract boolean init();

	/**
	 * shutdown the encryption method
	 * @return
	 */
	public abstract boolean shutdown();

	public AspectEncryptableObject encrypt(AspectEncryptableObject group);
	public AspectEncryptableObject decrypt(AspectEncryptableObject group);

	public abstract void setEncryptKey(AspectProtoKey eKey);

	public abstract void setDecryptKey(AspectProtoKey dKey);
	
	public abstract Object getEncryptKeyHash();
	
	public abstract Object getDecryptKeyHash();

}
