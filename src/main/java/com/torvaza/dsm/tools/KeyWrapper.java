/*
 * Wraps and unwraps secret keys with AES, using a wrapping key derived from the customer ID. init
 * must run first: it derives that key and sets up the two ciphers that wrap and unwrap then reuse.
 * A key wrapped by one instance therefore unwraps in another only when both see the same customer
 * ID. main runs a wrap-and-unwrap round trip on a fixed test key.
 */
package com.torvaza.dsm.tools;

import com.torvaza.Customer.Customer;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeyWrapper {
    
    protected boolean init = false;
    protected Cipher encipher;
    protected Cipher decipher;
    protected String copyright = "Example Software (c) 2005.";
    
    public void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
      String customerID = Customer.getCustomerID();
	  // Build 32 byte key from customerID for AES encryption
      StringBuffer sb = new StringBuffer();
      while (sb.length() < 32) sb.append(customerID);
      // Repeating the ID and then cutting gives exactly 32 characters; for example, an
      // 11-character ID is appended three times to 33 characters and trimmed to 32.
      String thirtyTwo = sb.toString().substring(0, 32);
      // build SecretKeySpec object for wrap(key)
      SecretKeySpec wrapKey;
      // getBytes uses the platform default charset, so with single-byte characters this yields a
      // 32-byte key, which selects AES-256.
      byte[] k = thirtyTwo.getBytes();
      wrapKey = new SecretKeySpec(k, "AES");
      // Plain "AES" leaves the mode and padding to the provider default; both ciphers are obtained
      // the same way, so they agree on these.
      encipher = Cipher.getInstance("AES");
      decipher = Cipher.getInstance("AES");
      encipher.init(Cipher.WRAP_MODE, wrapKey);
      decipher.init(Cipher.UNWRAP_MODE, wrapKey);
    }
    
    public byte[] wrap(Key key) throws InvalidKeyException, IllegalBlockSizeException{
        return encipher.wrap(key);
    }
    
    public Key unwrap(byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException{
        // The recovered key is labelled with the cipher's algorithm name, so it comes back as an
        // AES secret key that can be used directly.
        return decipher.unwrap(keyBytes, decipher.getAlgorithm(), Cipher.SECRET_KEY);
    }
    
    public static void main(String[] args) {
        byte[] germK = "My dog has fleasMy dog has fleas".getBytes();
        SecretKeySpec secretKey = new SecretKeySpec(germK, "AES");
        System.out.println("Secret Key = " + secretKey.getEncoded() );
        
        KeyWrapper kw = new KeyWrapper();
        try {
            kw.init();
            byte[] wrappedBytes = kw.wrap(secretKey);
            System.out.println("Wrapped key = " + new String(wrappedBytes) );
            
            Key unwrappedKey = kw.unwrap( wrappedBytes );
            System.out.println("Unwrapped key = " + new String(unwrappedKey.getEncoded()) );
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
          e.printStackTrace();
        }
    } // end of main
}
