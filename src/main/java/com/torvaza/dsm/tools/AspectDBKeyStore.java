/*
 * Keeps symmetric keys in the LP_DSM_TABLE database table, where each row holds a Base64 wrapped
 * key, a timestamp and a key hash. setupKeys loads all rows newest first into two parallel lists,
 * unwrapping each key through the shared KeyWrapper, so index 0 is the current key; a key supplied
 * by DSM.getKey() bypasses the database altogether. storeKey inserts a row without committing, and
 * write commits and then reloads the lists so that the new row becomes index 0.
 */
package com.torvaza.dsm.tools;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.dsm.DSM;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AspectDBKeyStore extends AspectDSMKeyStore
{
  /**
   * Unwrapped keys and their stored hashes, kept at matching indexes, newest first; null means not
   * yet loaded.
   */
  protected ArrayList keys;
  protected ArrayList keyHash;
  protected DatabaseConnection db;
  protected KeyWrapper kw;
  /**
   * Selects the newest row, because setupKeys orders rows by EFFECTIVE_DATE descending.
   */
  protected int CURRENT_KEY = 0;
  /**
   * Insert and duplicate-check statements, prepared on first use and then reused.
   */
  PreparedStatement ps, ps2;
  /**
   * Base64 wrapped key from DSM or setCurrentKey; when it is non-blank it overrides the database
   * keys in getCurrentKey and getCurrentKeyHash.
   */
  private String outSideKey = null;
  /**
   * Width of the hash column, shared by all instances. Below 32 the hash is stored as raw bytes in
   * a String, otherwise as hex; an outside key forces it to 32.
   */
  public static int m_key_size;

  public KeyWrapper getKeyWrapper()
  {
    return kw;
  }

  public AspectDBKeyStore(String datasource) {
    kw = new KeyWrapper();
    try {
      kw.init();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    } catch (NoSuchPaddingException e2) {
      e2.printStackTrace();
    }
    setupKeys();
  }


  public AspectDBKeyStore() {
    kw = new KeyWrapper();
    try {
      kw.init();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    } catch (NoSuchPaddingException e2) {
      e2.printStackTrace();
    }
    setupKeys();
  }

  private void setupKeys() {
    try {
      // An outside key skips the database entirely, leaving db, keys and keyHash null.
      if (DSM.getKey()!=null)
      {
        outSideKey = DSM.getKey();
        m_key_size=32;

        return;
      }

      db = DSMDatabaseConnection.getInstance();
      if (keys == null) {
        Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT * from LP_DSM_TABLE ORDER BY EFFECTIVE_DATE DESC");

        // The display width of the third column, the hash column, decides which hash encoding
        // storeKey uses.
        m_key_size = rs.getMetaData().getColumnDisplaySize(3);
        int keyCounter = 0;
        keys = new ArrayList();
        keyHash = new ArrayList();
        if (rs.next()) {
          do {
            // Column 1 holds the Base64 wrapped key, which is unwrapped here; column 3 holds the
            // stored hash.
            keys.add(keyCounter, kw.unwrap(Base64Utility.decode(rs.getString(1))));
            keyHash.add(keyCounter++, rs.getString(3));
          } while (rs.next());
        }
        rs.close();
        st.close();
      }
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e1) {
      e1.printStackTrace();
    } catch (NoSuchAlgorithmException e2) {
      e2.printStackTrace();
    }
  }

  public boolean write() {
    boolean success = false;
    try {
      db.commit();
      success = true;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    keys = null; // reload, so that a new key becomes the current key
    setupKeys();
    return success;
  }

  protected boolean storeKey(SecretKey passedKey) {
    String strKey;
    boolean success = false;
    try {
      strKey = Base64Utility.encodeBytes(kw.wrap(passedKey));
      if ( ps == null )
        ps = db.prepareStatement("INSERT INTO LP_DSM_TABLE values (?,?,?)");
      // Inserts only when the same wrapped key is not already stored with an effective date in the
      // last year, and returns false otherwise.
      if(!keyExists(strKey)) {
        ps.clearParameters();
        ps.setString(1, strKey);
        ps.setTimestamp(2, new Timestamp(GregorianCalendar.getInstance().getTimeInMillis()));
        if (m_key_size<32)
          ps.setString(3, new String(DSMToolBox.keyHash(passedKey)));
        else
          ps.setString(3, DSMToolBox.hexEncode(DSMToolBox.keyHash(passedKey)));
        ps.execute(); // committed in write()
        success = true;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e1) {
      e1.printStackTrace();
    } catch (IllegalBlockSizeException e2) {
      e2.printStackTrace();
    }
    return success;
  }


  private boolean keyExists(String passedKey) {
    Calendar rightNow = GregorianCalendar.getInstance();
    rightNow.add(GregorianCalendar.YEAR , -1);
    boolean returnVal = false;
    String sqlStr = "SELECT count(*) from LP_DSM_TABLE where reference_no = ? and effective_date > ?";
    try {
      if ( (ps2 == null) )
        ps2 = db.prepareStatement(sqlStr);
      if ( (ps2 != null) ) {
        ps2.clearParameters();
        ps2.setTimestamp(2, new Timestamp(rightNow.getTimeInMillis()));
        ps2.setString(1, passedKey);
        ResultSet rs2 = ps2.executeQuery();
        if(rs2.next()) {
          if(rs2.getInt(1)>0)
            returnVal = true;
          rs2.close();
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return returnVal;
  }

  /**
   * Prefers a non-blank outside key and unwraps it again on every call; otherwise it returns the
   * newest loaded key, or null when none are loaded.
   */
  public Key getCurrentKey(String passedUserId) {
    try {
      if (outSideKey!=null && outSideKey.trim().length()>0)
        return kw.unwrap(Base64Utility.decode(outSideKey));

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    if (keys != null && keys.size() > 0)
      return (Key)keys.get(CURRENT_KEY); // Current key
    return null;
  }
  public void setCurrentKey(String passedKey)
  {
      outSideKey = passedKey;
  }

  public String getCurrentKeyHash(String passedUserId) {
    if (outSideKey!=null && outSideKey.trim().length()>0) {
      // Hashes the unwrapped outside key on the fly, using the same raw-or-hex choice as storeKey.
      if (m_key_size<32)
        return new String(DSMToolBox.keyHash((SecretKey)getCurrentKey("hello")));
      else
      return DSMToolBox.hexEncode(DSMToolBox.keyHash((SecretKey)getCurrentKey("hello")));
    }
    else
    if (keyHash.size() > 0)
      return (String)keyHash.get(CURRENT_KEY);
    return null;
  }

  /**
   * Keys are addressed by a decimal index string, with "0" the newest. A non-numeric string throws
   * NumberFormatException, and an index past the list throws IndexOutOfBoundsException.
   */
  public Key getKey(String passedKeyNum) {
    int keyNum = Integer.valueOf(passedKeyNum).intValue();
    return (Key)keys.get(keyNum);
  }

  public String getKeyHash(String passedKeyNum) {
    int keyNum = Integer.valueOf(passedKeyNum).intValue();
    return (String)keyHash.get(keyNum);
  }

  public void cleanup() throws SQLException {
    if (db != null)
      db.close();
  }

  public static void main(String[] args) {
  }

}
