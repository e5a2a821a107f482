/*
 * Keeps AES keys in a JCEKS KeyStore file, using the local host name as the password for both the
 * file and every entry. Alias "0" holds the current key and older keys sit at higher numbers;
 * storeKey moves each one up one alias before putting the new key at "0". Every setKeyEntry
 * rewrites the whole file through write. Loading and entry errors are collected in errorList and
 * errorCount instead of being thrown, while read and write failures are printed.
 */
package com.torvaza.dsm.tools;

import com.torvaza.common.TorvaZaHost;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Stores/Retrieves DSM keys in a JCEKS file at -Dcom.torvaza.dsm.keystore.location,
 * protected by a password based on the host name.
 */

public class AspectFileKeyStore extends AspectDSMKeyStore {
  public static final String JCEKS_STORE_TYPE = "JCEKS";
  protected KeyStore ks;
  private String fileName; //  Filename to use for this keystore
  private char[] password;


  public AspectFileKeyStore() {
    password = TorvaZaHost.getInstance().getHostName().toCharArray();

    try {
      ks = KeyStore.getInstance(JCEKS_STORE_TYPE);
    } catch (KeyStoreException e) {
      addError(e);
    }

    // The location property overrides the fixed default path.
    if (System.getProperty("com.torvaza.dsm.keystore.location") != null) {
      fileName = System.getProperty("com.torvaza.dsm.keystore.location");
    }
    else
      fileName = "c:/aspect.ks";

    setKeyStoreLocation(fileName);
  }

  public AspectFileKeyStore(String passedFileName) {
    password = TorvaZaHost.getInstance().getHostName().toCharArray();

    try {
      ks = KeyStore.getInstance(JCEKS_STORE_TYPE);
    } catch (KeyStoreException e) {
      addError(e);
    }

    setKeyStoreLocation(passedFileName);
  }

  /**
   * Any load failure is recorded, and the keystore is then started empty, for example when the
   * file does not exist yet, so later getKey calls return null.
   */
  public void setKeyStoreLocation(String passedFileName) {
    fileName = passedFileName;
    try {
      loadKeys();
      return;
    } catch (FileNotFoundException e) {
      addError(e);
    } catch (NoSuchAlgorithmException e5) {
      addError(e5);
    } catch (CertificateException e6) {
      addError(e6);
    } catch (IOException e7) {
      addError(e7);
    }

    // loading failed: start with an empty keystore
    try {
      // Loading with a null stream creates an empty keystore, which KeyStore requires before
      // entries can be set.
      ks.load(null, password);
    } catch (FileNotFoundException e1) {
      addError(e1);
    } catch (NoSuchAlgorithmException e2) {
      addError(e2);
    } catch (CertificateException e3) {
      addError(e3);
    } catch (IOException e4) {
      addError(e4);
    }
  }

  private void loadKeys() throws NoSuchAlgorithmException, CertificateException, IOException {
    FileInputStream in = null;
    if (fileName != null & in == null)
      in = new FileInputStream(fileName);
    // Replaces the whole in-memory contents with the entries from the file.
    ks.load(in, password);

    in.close();
    in = null;
  }


  /**
   * Returns null when the alias is absent; store errors are printed and also give null.
   */
  public Key getKey(String keyName) {
    Key returnedKey = null;
    try {
      returnedKey = ks.getKey(keyName, password);

    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    } catch (UnrecoverableKeyException e2) {
      e2.printStackTrace();
    }
    return returnedKey;
  }

  /**
   * The current key is the one at alias "0".
   */
  public Key getCurrentKey(String x) {
    Key returnedKey = null;
    try {
      returnedKey = ks.getKey("0", password);
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    } catch (UnrecoverableKeyException e2) {
      e2.printStackTrace();
    }
    return returnedKey;
  }

  /**
   * Entries use the store password and no certificate chain, and every call writes the full file,
   * so one rotation writes it several times.
   */
  public void setKeyEntry(String passedName, Key passedKey) {
    try {
      ks.setKeyEntry(passedName, passedKey, password, null);
      write();
    } catch (KeyStoreException e) {
      addError(e);
    }
  }

  /**
   * Counts the errors recorded through addError until resetErrors clears both the count and the
   * list.
   */
  public int getErrorCount() {
    return errorCount;
  }

  public ArrayList getErrorList() {
    return errorList;
  }

  public void resetErrors() {
    errorCount = 0;
    errorList.clear();
  }

  private void addError(Exception e) {
    errorCount++;
    errorList.add(e);
  }

  /**
   * Overwrites the file with the in-memory store and returns false on any failure.
   */
  public boolean write() {
    boolean success = false;
    try {
      FileOutputStream out = null;

      out = new FileOutputStream(fileName);
      ks.store(out, password);
      out.close();
      out = null;
      success = true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (KeyStoreException e1) {
      e1.printStackTrace();
    } catch (NoSuchAlgorithmException e2) {
      e2.printStackTrace();
    } catch (CertificateException e3) {
      e3.printStackTrace();
    } catch (IOException e4) {
      e4.printStackTrace();
    }
    return success;
  }


  /**
   * Shift keys up, deleting last key and store at position 0, making it the current key
   */
  protected boolean storeKey(SecretKey passedKey) {
    // With the default of 5 generations, entries 4 through 0 move to 5 through 1, the old entry 5
    // is overwritten, and the new key goes to 0. Copying runs from the highest alias down, so no
    // key is overwritten before it has been copied.
    int generations = 5;

    if (System.getProperty("com.torvaza.dsm.key.generations") != null)
      generations = Integer.parseInt(System.getProperty("com.torvaza.dsm.key.generations"));

    for (int x = generations; x > 0; x--) {
      Key key = getKey(String.valueOf(x - 1));
      setKeyEntry(String.valueOf(x), key);
    }

    setKeyEntry("0", passedKey);

    return true;
  }

  /**
   * Reads serialized StoredKey objects, unwraps each with a fresh KeyWrapper and saves it under
   * its stored name. Reaching the end of the stream raises EOFException, an IOException that the
   * empty catch swallows, and that is what ends the loop.
   */
  public void importKeyFromFile(String passedFileName) throws IOException {
    StoredKey sk;
    FileInputStream fileInputStream = new FileInputStream(passedFileName);
    ObjectInputStream in = new ObjectInputStream(fileInputStream);

    KeyWrapper keyWrapper = new KeyWrapper();
    try {
      keyWrapper.init();
      while ((sk = (StoredKey) in.readObject()) != null) {
        setKeyEntry((String) sk.getKeyName(), keyWrapper.unwrap(sk.getWrappedKey()));
      }
      write();
    } catch (IOException excpt) {
    } catch (ClassNotFoundException classExcpt) {
      classExcpt.printStackTrace();
    } catch (NoSuchAlgorithmException algoException) {
      algoException.printStackTrace();
    } catch (InvalidKeyException invalidKeyException) {
      invalidKeyException.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    }
    in.close();
  }


  /**
   * Writes only alias "0", as a single StoredKey whose key is wrapped by KeyWrapper, in the form
   * importKeyFromFile reads. Errors opening or closing the file are recorded, and others are
   * printed.
   */
  public void exportKeyToFile(String passedFileName) {
    StoredKey sk;
    Key tempKey;
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(passedFileName);
      ObjectOutputStream out = new ObjectOutputStream(fileOutputStream);

      KeyWrapper keyWrapper = new KeyWrapper();
      try {
        keyWrapper.init();

        String keyName = "0";
        tempKey = ks.getKey(keyName, password);
        sk = new StoredKey();
        sk.setKeyName(keyName);
        sk.setWrappedKey(keyWrapper.wrap(tempKey));
        out.writeObject(sk);
        out.flush();

      } catch (KeyStoreException e) {
        e.printStackTrace();
      } catch (NoSuchAlgorithmException e2) {
        e2.printStackTrace();
      } catch (UnrecoverableKeyException e3) {
        e3.printStackTrace();
      } catch (InvalidKeyException e4) {
        e4.printStackTrace();
      } catch (NoSuchPaddingException e5) {
        e5.printStackTrace();
      } catch (IllegalBlockSizeException e6) {
        e6.printStackTrace();
      }

      out.close();
      out = null;

      fileOutputStream.close();
      fileOutputStream = null;

      sk = null;
    } catch (IOException destroyed) {
      addError(destroyed);
    }
  }

  /**
   * Generates a key, exports it and imports it again, then reads aliases 0 and 1.
   */
  public static void main(String[] args) {
    AspectFileKeyStore akp = new AspectFileKeyStore();
    akp.generateNewRandomAES256Key();

    akp.exportKeyToFile("C:/CISP/outfile.dat");
    try {
      akp.importKeyFromFile("C:/CISP/outfile.dat");
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    Key testKey;
    System.out.println("Retrieving key");
    try {
      testKey = akp.getKey("0");

      Cipher c, c1;
      try {
        c = Cipher.getInstance("AES");
        c1 = Cipher.getInstance("AES");
        c.init(Cipher.WRAP_MODE, testKey);
        c1.init(Cipher.UNWRAP_MODE, testKey);
      } catch (InvalidKeyException e) {
        e.printStackTrace();
      } catch (NoSuchPaddingException e1) {
        e1.printStackTrace();
      }


      System.out.println("DSMCurrent0 = " + new String(testKey.getEncoded()));
      testKey = akp.getKey("1");
      System.out.println("DSMCurrent1 = " + new String(testKey.getEncoded()));
    } catch (NoSuchAlgorithmException e2) {
      e2.printStackTrace();
    }

  }

  public String getCurrentKeyHash(String s) {
    return null;
  }  //  Not implemented

  public String getKeyHash(String s) {
    return null;
  }  //  Not implemented

}
