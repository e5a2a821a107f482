/*
 * Encrypts and decrypts the string value held by an AspectEncryptableObject with AES through the
 * standard JCE provider. init builds one cipher for each direction and keys each one once, from
 * the DSM key when one is set or else from the coder's own encrypt and decrypt keys. Every later
 * encrypt and decrypt call reuses those ciphers. encrypt turns PROP_UNENCRYPTED_VALUE into bytes
 * in PROP_ENCRYPTED_VALUE, and decrypt reverses this, first taking a Base64 text from
 * PROP_UUENCODED_VALUE when one is present. init must succeed before either call, since both use
 * the fields it fills.
 */
package com.torvaza.dsm.coders;

import com.torvaza.dsm.DSM;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoCoder;
import com.torvaza.dsm.keys.AspectDSMCurrentKey;
import com.torvaza.dsm.tools.Base64Utility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class AspectAES256Coder extends AspectProtoCoder
{
	/**
	 * Encrypting cipher, keyed only in init; nothing re-keys it per call, so a key change takes
	 * effect only after init runs again.
	 */
	protected Cipher cipher;
	/**
	 * Decrypting cipher, which init rebuilds after any decrypt failure.
	 */
	protected Cipher dcipher;

	/**
	 * Uses the DSM key when one is set, otherwise the coder's own keys.
	 */
	@Override
	public boolean init()
	{
		try
		{
			// Clearing both fields first means ciphers set up with an earlier key do not survive
			// if this run fails before replacing them.
			cipher = null;
			dcipher = null;

			makeKey();

			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			SecretKey key = null;

			// Add support for DSM keys
			String oKeyUse = DSM.getKey();

			if (oKeyUse != null)
			{
				// Derive Key --> Key needs to be 16, 24, or 32 bytes in length for AES
				AspectDSMCurrentKey dk = new AspectDSMCurrentKey();

				// Both ciphers get this one derived key, so values encrypted while a DSM key is
				// set decrypt with dcipher.
				dk.setSecret("hello", oKeyUse);
				key = (SecretKey) dk.getKey();

				cipher.init(Cipher.ENCRYPT_MODE, key);
				dcipher.init(Cipher.DECRYPT_MODE, key);

			}
			else
			{
				cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.getEncryptKey());
				dcipher.init(Cipher.DECRYPT_MODE, (SecretKey) this.getDecryptKey());
			}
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
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return false;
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
			// --------- Encrypt using the AES Engine --------------
			byte[] oEnc = new byte[cipher.getOutputSize(iLen)];
			// update writes the whole blocks and doFinal writes the padded last block after them;
			// a 14-byte value gives 16 bytes and a 16-byte value gives 32, which matches
			// getOutputSize, so oEnc needs no trimming.
			iOne = cipher.update(oRawData, 0, iLen, oEnc, 0);
			cipher.doFinal(oEnc, iOne);
			// ============================================
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, oEnc);

		}
		catch (IllegalStateException e)
		{

			// On any failure the trace is printed and inValue comes back with no encrypted value
			// from this call and no error added.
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

		return inValue;
	}

	@Override
	public AspectEncryptableObject decrypt(AspectEncryptableObject inValue)
	{
		if (inValue.getParm(DSMValues.PROP_UUENCODED_VALUE) != null)
		{
			// A Base64 text in PROP_UUENCODED_VALUE takes precedence and overwrites whatever
			// PROP_ENCRYPTED_VALUE held.
			byte[] oBacktoBytes = Base64Utility.decode((String) inValue.getParm(DSMValues.PROP_UUENCODED_VALUE));
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, oBacktoBytes);

		}

		byte[] oEncRawData;

		// A String is turned into bytes with the platform's default charset; any other value must
		// be a byte array.
		if (inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE) instanceof String)
			oEncRawData = ((String) inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE)).getBytes();
		else
			oEncRawData = (byte[]) inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE);

		int iLen = oEncRawData.length;

		try
		{
			// --------- Decrypt using the AES Engine --------------
			byte[] oResult2 = new byte[dcipher.getOutputSize(iLen)];
			// getOutputSize can exceed the plaintext length because padding is stripped only in
			// doFinal, so the String is bounded by outputLength, the sum of both writes; 16 cipher
			// bytes from a 14-byte value give outputLength 14.
			int iOffset = dcipher.update(oEncRawData, 0, iLen, oResult2, 0);
			int outputLength = iOffset + dcipher.doFinal(oResult2, iOffset);

			inValue.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, new String(oResult2, 0, outputLength));
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			// Re-running init rebuilds both ciphers, so dcipher is usable for the next value after
			// the failed call. The error is then recorded on the object instead of thrown.
			init();
			inValue.addError(e);
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			init();
			inValue.addError(e);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
			init();
			inValue.addError(e);
		}
		catch (ShortBufferException e)
		{
			e.printStackTrace();
			init();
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
