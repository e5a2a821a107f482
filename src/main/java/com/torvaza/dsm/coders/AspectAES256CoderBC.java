/*
 * Encrypts and decrypts an AspectEncryptableObject's string value with AES through the Bouncy
 * Castle provider, using PKCS7 padding. init registers the provider and creates a single cipher
 * that encrypt and decrypt share. Each call re-keys that cipher in its own mode with the coder's
 * current encrypt or decrypt key. Because of this, key changes apply on the next call without
 * another init, but two calls must not use the one cipher at the same time. Data moves between
 * PROP_UNENCRYPTED_VALUE and PROP_ENCRYPTED_VALUE, and decrypt also reads PROP_UUENCODED_VALUE.
 */
package com.torvaza.dsm.coders;

import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoCoder;
import com.torvaza.dsm.tools.Base64Utility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AspectAES256CoderBC extends AspectProtoCoder
{
	/**
	 * Shared by both directions; only init creates it, and every encrypt or decrypt call sets its
	 * mode and key.
	 */
	private Cipher cipher;

	/**
	 * Registers the Bouncy Castle provider and creates the cipher; the key is set per call.
	 */
	@Override
	public boolean init()
	{

		// addProvider adds nothing when a provider of the same name is already installed, so
		// calling init again does not register it twice.
		Security.addProvider(new BouncyCastleProvider());

		try
		{
			// "BC" selects the provider registered just above.
			cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public AspectEncryptableObject encrypt(AspectEncryptableObject inValue)
	{
		// encode the string into a sequence of bytes using the platform's default charset
		// storing the result into a new byte array.
		int iOne = 0;

		String sRawData = (String) inValue.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);
		byte[] oRawData = sRawData.getBytes();
		int iLen = oRawData.length;

		try
		{
			// Re-keying here also clears any decrypt mode left by the previous call.
			cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.getEncryptKey());

			// --------- Encrypt using the AES Engine --------------
			byte[] oEnc = new byte[cipher.getOutputSize(iLen)];
			// With 16-byte blocks, a 14-byte value becomes 16 encrypted bytes and a 16-byte value
			// becomes 32, matching getOutputSize.
			iOne = cipher.update(oRawData, 0, iLen, oEnc, 0);
			cipher.doFinal(oEnc, iOne);
			// ============================================
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, oEnc);

		}
		catch (IllegalStateException e)
		{

			// A failure prints the trace and returns inValue with no encrypted value set by this
			// call.
			e.printStackTrace();
		}
		catch (ShortBufferException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}

		return inValue;
	}

	@Override
	public AspectEncryptableObject decrypt(AspectEncryptableObject inValue)
	{
		if (inValue.getParm(DSMValues.PROP_UUENCODED_VALUE) != null)
		{
			// A Base64 text, when present, replaces the stored encrypted value before decrypting.
			byte[] oBacktoBytes = Base64Utility.decode((String) inValue.getParm(DSMValues.PROP_UUENCODED_VALUE));
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, oBacktoBytes);

		}

		byte[] oEncRawData;

		if (inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE) instanceof String)
			oEncRawData = ((String) inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE)).getBytes();
		else
			oEncRawData = (byte[]) inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE);

		int iLen = oEncRawData.length;

		try
		{
			// No re-init is needed after a failure below, since this line re-keys the cipher at
			// the start of every call.
			cipher.init(Cipher.DECRYPT_MODE, (SecretKey) this.getDecryptKey());

			// --------- Decrypt using the AES Engine --------------
			byte[] oResult2 = new byte[cipher.getOutputSize(iLen)];
			int iOffset = cipher.update(oEncRawData, 0, iLen, oResult2, 0);
			// outputLength counts only the real plaintext bytes, so the padding room left in
			// oResult2 is dropped from the String.
			int outputLength = iOffset + cipher.doFinal(oResult2, iOffset);

			inValue.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, new String(oResult2, 0, outputLength));
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			inValue.addError(e);
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			inValue.addError(e);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
			inValue.addError(e);
		}
		catch (ShortBufferException e)
		{
			e.printStackTrace();
			inValue.addError(e);
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			inValue.addError(e);
		}

		return inValue;
	}

	@Override
	public boolean shutdown()
	{
		return true;
	}

	public static void main(String args[])
	{

	}
}
