package com.torvaza.dsm.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public class DSMToolBox {
	/**
	 * Returns the hash of the encoded key: SHA-1 when the key store's
	 * key size is below 32, MD5 otherwise.
	 * @param key
	 * @return byte[] 
	 */
	public static byte[] keyHash(SecretKey key) {
		byte[] encodedKey = key.getEncoded();
		MessageDigest digest;
		try {
			if ( AspectDBKeyStore.m_key_size < 32) {
				digest = MessageDigest.getInstance("SHA-1");
			} else {
				digest = MessageDigest.getInstance("MD5"); 
			}
			return digest.digest(encodedKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} // try/catch
		
		return null;
	}
	
	/**
	 * Encode a byte array into a string of hex characters.
	 * 
	 * @param arr - byte array to be encoded
	 * @return String of Hex characters.
	 */
	public static String hexEncode(byte[] arr) {
		StringBuffer sb = new StringBuffer();
		char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', 
						  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		
		for (int i = 0; i < arr.length; i++) {
			byte b = arr[i];
			sb.append(hexChar[(b & 0xf0) >> 4]);
			sb.append(hexChar[b & 0x0f]);
		} // for
		
		return sb.toString();
	}

	/**
	 * 
	 * @param str The hex string to be decoded.
	 * @return A byte array representing the input string.
	 * @throws IllegalArgumentException
	 */
	public static byte[] hexDecode(String str) {
	int len = str.length();
	if (len%2 == 1) {
		throw new IllegalArgumentException("String has odd length " + len);
	} //if
	byte[] retArr = new byte[len/2];
	
	char[] chArr = new char[len];
	str.toUpperCase().getChars(0, len, chArr, 0);
	for (int i = 0; i < len; i+=2) {
		retArr[i/2] = (byte) ( ((decodeNibble(chArr[i]) << 4) & 0xf0) | 
				                 (decodeNibble(chArr[i+1])       & 0x0f) );
	}
	return retArr;
	}

	/**
	 * Determines which nibble value is represented by a particular hex character.
	 * 
	 * @param c A single upper-case hex character we wish to decode.
	 * @return A byte holding the nibble value.
	 * @throws IllegalArgumentException if c is not a valid hex character.
	 */
	private static byte decodeNibble(char c)  {
		byte[] nibArr = {0x30, // '0' 
						 0x31, // '1'
						 0x32, // '2'
						 0x33, // '3'
						 0x34, // '4'
						 0x35, // '5'
						 0x36, // '6'
						 0x37, // '7'
						 0x38, // '8'
						 0x39, // '9'
						 0x41, // 'A'
						 0x42, // 'B'
						 0x43, // 'C' 
						 0x44, // 'D'
						 0x45, // 'E'
						 0x46  // 'F'
		};
		
		for (byte b = 0; b < nibArr.length; b++) {
			if ((byte) c == nibArr[b]) {
				return b;
			}
		} // if not found
		throw new IllegalArgumentException("\"" + c + "\"" + " does not represent a nibble.");
	}
	
}
