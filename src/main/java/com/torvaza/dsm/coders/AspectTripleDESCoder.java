/*
 * Encrypts and decrypts an AspectEncryptableObject's string value with Triple DES (DESede) in the
 * standard JCE provider. init creates the ciphers and checks the keys. After that, encrypt and
 * decrypt both run on the cipher field and re-key it in their own mode on every call, so calls may
 * come in any order and key changes apply on the next call. Unlike the AES coders, decrypt reads
 * PROP_ENCRYPTED_VALUE only as a byte array and has no Base64 step. main runs a round trip with a
 * test key.
 */
package com.torvaza.dsm.coders;

import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoCoder;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.internal.sdk.ICustomDSMObject;
import com.torvaza.dsm.keys.TestTripleDESKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class AspectTripleDESCoder extends AspectProtoCoder
{
	private Cipher dcipher;
	private Cipher cipher;

	/**
	 * Creates the ciphers with the coder's encrypt and decrypt keys.
	 */
	@Override
	public boolean init()
	{
		try
		{
			cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			// A missing or unsuitable key makes init fail here with InvalidKeyException and return
			// false.
			cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.getEncryptKey());
			dcipher = Cipher.getInstance("DESede");
			dcipher.init(Cipher.DECRYPT_MODE, (SecretKey) this.getDecryptKey());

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
			// Needed on every call because decrypt switches this same cipher to decrypt mode.
			cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.getEncryptKey());

			// --------- Encrypt using the Triple DES Engine --------------
			byte[] oEnc = new byte[cipher.getOutputSize(iLen)];
			// With 8-byte blocks, the 14-byte "mary sampleton" becomes 16 encrypted bytes; an
			// 8-byte value also becomes 16, since PKCS5 then adds a full padding block.
			iOne = cipher.update(oRawData, 0, iLen, oEnc, 0);
			cipher.doFinal(oEnc, iOne);
			// ============================================
			inValue.setParm(DSMValues.PROP_ENCRYPTED_VALUE, oEnc);

		}
		catch (IllegalStateException e)
		{

			// Failures only print the trace, leaving inValue with no new encrypted value and no
			// error entry.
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

		// Must be a byte array as written by encrypt; a String here fails the cast.
		byte[] oEncRawData = (byte[]) inValue.getParm(DSMValues.PROP_ENCRYPTED_VALUE);
		int iLen = oEncRawData.length;

		try
		{
			// Switches the shared cipher to decrypt mode with the decrypt key; the next encrypt
			// switches it back.
			cipher.init(Cipher.DECRYPT_MODE, (SecretKey) this.getDecryptKey());

			// --------- Triple DES Engine --------------
			byte[] oResult2 = new byte[cipher.getOutputSize(iLen)];
			int iOffset = cipher.update(oEncRawData, 0, iLen, oResult2, 0);
			// getOutputSize leaves room for padding, so the String spans outputLength only; the 16
			// encrypted bytes of the example give 14.
			int outputLength = iOffset + cipher.doFinal(oResult2, iOffset);
			inValue.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, new String(oResult2, 0, outputLength));
		}
		catch (IllegalStateException e)
		{
			// Errors are recorded on inValue for the caller; the next call re-keys the cipher, so
			// nothing is reset here.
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

	/**
	 * Performs an encrypt/decrypt round-trip test of this coder
	 */
	public static void main(String args[])
	{
		String sValueThatIsEncrypted = "mary sampleton";
		System.out.println("Original Value " + sValueThatIsEncrypted);

		ICustomDSMObject oCoder1 = new AspectTripleDESCoder();
		// One test key serves both directions so the round trip can restore the text; init runs
		// after the keys are set because it reads them.
		AspectProtoKey oKey1 = new TestTripleDESKey();
		oKey1.init();
		oCoder1.setEncryptKey(oKey1);
		oCoder1.setDecryptKey(oKey1);
		oCoder1.init();

		// Runs 99 rounds, i from 1 to 99, each reusing the one coder and its cipher.
		for (int i = 1; i < 100; i++)
		{
			System.out.println("------ New encryption  (" + i + ") ------ ");

			// Get test object
			AspectEncryptableObject oMasterObject = new AspectEncryptableObject();
			// A fresh object each round keeps results from earlier rounds out of this one.
			oMasterObject.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, sValueThatIsEncrypted);

			// Encrypt
			oCoder1.encrypt(oMasterObject);

			// Show
			System.out.println("Encrypted value: " + oMasterObject.getParm(DSMValues.PROP_ENCRYPTED_VALUE));

			// Decrypt
			oMasterObject.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, new String());
			// PROP_UNENCRYPTED_VALUE was just emptied, so the value printed next comes only from
			// this decrypt.
			oCoder1.decrypt(oMasterObject);

			// Show
			System.out.println("Unencrypted Value: " + oMasterObject.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));

		}

	}

	@Override
	public boolean shutdown()
	{
		return true;
	}
}
