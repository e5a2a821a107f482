/*
 * Test key that registers the Bouncy Castle provider and builds a 32-byte AES key from a fixed
 * digit string in init. main round-trips a 44-character string through AES/ECB/PKCS7Padding with
 * provider BC. It encrypts, then reinitialises the same Cipher for decryption, and prints both
 * results. The setSecret overloads do nothing.
 */
package com.torvaza.dsm.keys;

import com.torvaza.dsm.internal.sdk.AspectProtoKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestAspectAES256KeyBC extends AspectProtoKey {

	/**
	 * Constructor for TestAspectAES256KeyBC.
	 */
	public TestAspectAES256KeyBC() {
		super();
	}

	@Override
	public boolean init() {
			String secret = "12345678901234567890123456789012";
		// addProvider returns -1 and changes nothing if the provider is already installed, so
		// repeated init calls are harmless. It must run before Cipher.getInstance asks for "BC".
		Security.addProvider(new BouncyCastleProvider());
		byte[] by = secret.getBytes();
		key = new SecretKeySpec(by,"AES");
		return true;
	}
	
	public static void main(String[] a) {
		String orig = "12233344445555566666677777778888888899999999";
		System.out.println("Original: "+orig+"("+orig.length()+")");
		byte [] plain = orig.getBytes();
		
		TestAspectAES256KeyBC tKey = new TestAspectAES256KeyBC();
		tKey.init();
		
		try {
			Cipher m_enc = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			byte [] out;
			int out_len;
			m_enc.init(Cipher.ENCRYPT_MODE, (SecretKeySpec)tKey.getKey());
			// 44 plaintext bytes pad up to 48 bytes, which is three 16-byte blocks, so the buffer
			// is 48 bytes long.
			out = new byte[m_enc.getOutputSize(plain.length)];
			int c = m_enc.update(plain, 0, plain.length, out, 0);
			// update may hold back a partial block. doFinal writes from offset c and returns the
			// rest, so out_len ends at the full ciphertext length, 48 here.
			out_len = c + m_enc.doFinal(out, c);
			System.out.println("Encoded value = " + new String(out));
			
			// the same cipher is reused for decryption
			byte [] dec = new byte[m_enc.getOutputSize(out.length)];
			m_enc.init(Cipher.DECRYPT_MODE, (SecretKeySpec)tKey.getKey());
			c = m_enc.update(out, 0, out.length, dec, 0);
			// After the padding is stripped, out_len comes to 44, and the substring drops the
			// unused tail of dec.
			out_len = c + m_enc.doFinal(dec, c);
			System.out.println("Decoded value = " + new String(dec).substring(0,out_len)+"("+dec.length+")");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (ShortBufferException e) {
			e.printStackTrace();
		}
		
	}

	public void setSecret(String rKey) {
	}

	public String getSecret() {
		return null;
	}

	public void setSecret(String rKey, String alias) {
	}

}
