/*
 * Fills the same fields a real coder would but copies the value unchanged in both directions.
 * encrypt stores the plaintext as bytes and as text, decrypt turns those bytes back into text, and
 * both set the indicator to "Y".
 */
package com.torvaza.dsm.coders;

import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoCoder;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;

public class NullCoder extends AspectProtoCoder
{
	@Override
	public boolean init()
	{
		return true;
	}

	@Override
	public AspectEncryptableObject encrypt(AspectEncryptableObject inValue)
	{
		// encode the string into a sequence of bytes using the platform's default charset
		// storing the result into a new byte array.
		inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, ((String) inValue.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)).getBytes());
		// The plain text goes into PROP_UUENCODED_VALUE unchanged, not Base64-encoded.
		inValue.setParm(DSMValues.PROP_UUENCODED_VALUE, inValue.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		inValue.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
		return inValue;
	}

	@Override
	public AspectEncryptableObject decrypt(AspectEncryptableObject inValue)
	{
		Object encrypted = inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE);
		// A byte array is read with the default charset; any other value, such as a String, is
		// copied as is.
		inValue.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, encrypted instanceof byte[] ? new String((byte[]) encrypted) : encrypted);
		inValue.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
		return inValue;
	}

	/**
	 * Takes no key, since nothing here is keyed.
	 */
	public void setKey(AspectProtoKey inKey)
	{
	}

	public static void main(String args[])
	{
	}

	@Override
	public boolean shutdown()
	{
		return true;
	}
	
	@Override
	public Object getDecryptKeyHash()
	{
		// Both key hashes return this one fixed text, since no key is used.
		return "99999999999999999999999999999999";
	}

	@Override
	public Object getEncryptKeyHash()
	{
		return getDecryptKeyHash();
	}
}
