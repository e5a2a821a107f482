package com.torvaza.dsm.coders;

import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCoder
{
	MessageDigest hasher;

	public boolean init()
	{
		try
		{
			hasher = MessageDigest.getInstance(System.getProperty("com.torvaza.ccencrypt.hashAlgorithm"));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public AspectEncryptableObject encrypt(AspectEncryptableObject inValue)
	{
		// encode the string into a sequence of bytes using the platform's default charset
		// storing the result into a new byte array.
		inValue.setParm(DSMValues.PROP_DSM_INDICATOR, "N");
		byte[] oRawData = ((String) inValue.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)).getBytes();

		try
		{
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, hasher.digest(oRawData));
			inValue.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return inValue;
	}

	public AspectEncryptableObject decrypt(AspectEncryptableObject inValue)
	{
		// A hash can't be reversed; only mark the value as not decrypted
		inValue.setParm(DSMValues.PROP_DSM_INDICATOR, "N");
		return inValue;
	}

	public boolean shutdown()
	{
		return true;
	}

	public static void main(String args[])
	{
	}

}
