/*
 * Abstract key store that creates AES keys and hands them to subclass storage through storeKey and
 * write, leaving lookups of current and indexed keys and hashes to subclasses.
 */
package com.torvaza.dsm.tools;

import com.torvaza.Customer.Customer;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public abstract class AspectDSMKeyStore
{
  protected int errorCount;
  protected ArrayList errorList = new ArrayList();

  /**
   * Generates a random 256-bit AES key, stores it, then persists it with write; returns false if
   * storeKey refuses the key.
   */
  public boolean generateNewRandomAES256Key()
  {
    KeyGenerator kg;
    try {
      kg = KeyGenerator.getInstance("AES");
      kg.init(256);
      if (!storeKey(kg.generateKey()))
        return false;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return false;
    }
    write();
    return true;
  }

  public boolean generatePBEAES256Key(String pass) {
    String userId = Customer.getCustomerID();
    // Key text is userId plus pass, padded by repeating userId and cut to 32 characters: userId u1
    // and pass pw give u1pwu1u1... up to 32. Unlike the random method, this does not call write.
    byte key[] = StringUtils.rightPad(userId + pass, 32, userId).substring(0,32).getBytes();

    return storeKey(new SecretKeySpec(key, "AES"));
  }

  protected abstract boolean write();

  protected abstract boolean storeKey(SecretKey newKey);

  public abstract Key getCurrentKey(String s);

  public abstract Key getKey(String s);

  public abstract String getCurrentKeyHash(String s);

  public abstract String getKeyHash(String s);
  
  public static void main(String[] args)
  {
  }
}
