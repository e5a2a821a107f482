/*
 * Maps card numbers to stored aliases and back, using an AspectDSM cipher helper and pooled JDBC
 * connections against the lp_dsm_alias table. The public constructor sets JVM system properties,
 * builds the helper and the pool, and installs the key. encrypt hashes the input and reuses a row
 * with the same SHA hash and key hash, or else encrypts, picks an unused alias and inserts a row.
 * The decrypt and alias lookups read one row, check its key hash against this instance's, then
 * decrypt. The key text and the pool are static, so every instance shares them and the latest
 * constructor wins.
 */
package com.torvaza.dsm;

import com.torvaza.common.db.PooledConnection;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.keys.AspectDSMCurrentKey;
import com.torvaza.dsm.tools.AliasMaker;
import com.torvaza.dsm.tools.DSMToolBox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class DSM {
	/**
	 * Set to true only as the last step of the public constructor; the decrypt and alias lookups
	 * return null while it is false.
	 */
	private boolean m_createSuccess = false;
	
	/**
	 * Holds the trimmed key text from the latest setKey call on any instance. When it is non-null,
	 * getRealAcct selects it back as the decryption reference instead of joining lp_dsm_table.
	 */
	private static String m_key = null;
	/**
	 * Hex MD5 of the encoded key, compared with each row's key_hash before decrypting; when it is
	 * null the comparison is skipped.
	 */
	private String m_key_hash = null;

	/**
	 * Shared by every instance; each constructor replaces it, and close releases it and sets it to
	 * null for all instances.
	 */
	private static PooledConnection pool = null;
	
	private static Logger logger = Logger.getLogger(DSM.class);
	
	private AspectProtoKey m_aspectKey = null;
	private AspectDSM adsm = null;
	
	private DSM() {
	}
	
	/**
	 * Steps run in this order: the properties come first, with the key as the runtime key, then
	 * the helper, the pool and the key. An exception in any step means no instance is returned.
	 */
	public DSM(String key) throws Exception {
		setJavaProperty(key);
		adsm = new AspectDSM();
		pool = new PooledConnection();
		setKey(key);
		m_createSuccess = true;
	}
	
	/**
	 * Re-runs the helper's init; the iFind_ methods call this before each operation.
	 */
	public void setKey() {
		adsm.init();
	}
	
	public static String getKey() {
		return m_key;
	}
	
	/**
	 * Returns null for a null key, which later disables the key-hash check in getRealAcct.
	 */
	private String getKeyHash(SecretKey key) throws NoSuchAlgorithmException {
		if (key == null) {
			return(null);
		}
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] keyhash = md.digest(key.getEncoded());
		return DSMToolBox.hexEncode(keyhash);
	}
	
	/**
	 * A null key throws NullPointerException at the trim. The same key object serves as both the
	 * encrypt and the decrypt key, and the helper is re-initialised last so that it runs with both
	 * set.
	 */
	public void setKey(String key) throws InvalidKeyException, NoSuchAlgorithmException {
		// set my own supplied key
		m_key = key.trim();
		m_aspectKey = new AspectDSMCurrentKey();
		m_aspectKey.setSecret("hello", m_key);
		// This field is static, so the size applies to every AspectProtoKey user, not just this
		// instance.
		AspectProtoKey.m_key_size = 32;
		m_key_hash = getKeyHash((SecretKey) m_aspectKey.getKey());
		adsm.setDecryptKey(m_aspectKey);
		adsm.setEncryptKey(m_aspectKey);
		setKey();
	}
	
	private Connection getConnection() {
		return pool.getConnection();
	}
	
	private void freeConnection(Connection c) {
		pool.freeConnection(c);
	}
	
	/**
	 * Null, empty or all-blank aliases return null before any database access; the alias is
	 * trimmed before the lookup.
	 */
	public String getAcctNobyAlias(String alias) throws SQLException, ClassNotFoundException {
		if (m_createSuccess==false) {
			logger.error("DSM init fails.");
			return null;
		}
		
		if (alias==null || (alias!=null && alias.trim().length()==0)) {
			logger.error("Cannot get account no because alias is null");
			return null;
		}
		
		return getRealAcct(alias.trim(), null, true);
	}
	
	/**
	 * Same as getAcctNobyAlias, preceded by a re-initialisation of the helper.
	 */
	public String iFind_getAcctNobyAlias(String alias) throws SQLException, ClassNotFoundException {
		setKey();
		logger.debug("done setting key");
		if (m_createSuccess==false) {
			logger.error("DSM init fails.");
			return null;
		}
		
		if (alias==null || (alias!=null && alias.trim().length()==0)) {
			logger.error("Cannot get account no because alias is null");
			return null;
		}
		
		return getRealAcct(alias.trim(), null, true);
	}
	
	/**
	 * Treats str as a stored encrypted account_no and returns its plain value. Returns null when
	 * the instance was not built, the input is blank, no row matches, or the row was written under
	 * another key.
	 */
	public String decrypt(String str) throws SQLException, ClassNotFoundException {
		
		if (!m_createSuccess) return null;
		
		if (str==null || (str!=null && str.trim().length()==0)) return null;
		
		return getRealAcct(str.trim(), null,false);
	}
	
	/**
	 * Same as decrypt, preceded by a re-initialisation of the helper.
	 */
	public String iFind_decrypt(String str) throws SQLException, ClassNotFoundException {
		logger.debug("begin decrypt");
		setKey();
		logger.debug("Done setting key");
		if (!m_createSuccess) return null;
		
		if (str==null || (str!=null && str.trim().length()==0)) return null;
		
		return getRealAcct(str.trim(), null,false);
	}
	
	/**
	 * Reads only the first matching row; with no row, account_no stays null and the method returns
	 * null. Every caller here passes a null conn, so a pooled connection is taken and then handed
	 * back in the finally block.
	 */
	private String getRealAcct(String aliasorAcct, Connection conn, boolean isSearchingAlias) throws SQLException, ClassNotFoundException {
		String sql = "";
		String account_no = null;
		String key_hash = "";
		String ref_nbr = "";
		String keyLiteral = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		

		if (DSM.m_key!=null) {
			String keyValue = DSM.m_key;
			// Single quotes are doubled so the key can sit inside a SQL string literal; for
			// example, ab'c becomes 'ab''c'.
			keyLiteral = "'" + keyValue.replace("'", "''") + "'";
			if (isSearchingAlias)
				sql = "SELECT " + keyLiteral + ", key_hash, account_no FROM lp_dsm_alias " + 
						"WHERE account_alias = ?";
			else
				sql = "SELECT " + keyLiteral + ", key_hash, account_no FROM lp_dsm_alias " + 
						"WHERE account_no = ?";
			logger.debug("Key gets from DB");
		} else {
			// Without a static key, the decryption reference comes from lp_dsm_table, matched on
			// the row's key hash.
			if (isSearchingAlias)
				sql = "SELECT reference_no, key_hash, account_no FROM lp_dsm_table T , lp_dsm_alias A  " + 
						"WHERE A.key_hash = T.ref_hash  and A.account_alias = ?";
			else
				sql = "SELECT reference_no, key_hash, account_no FROM lp_dsm_table T , lp_dsm_alias A   " + 
				"WHERE A.key_hash = T.ref_hash and A.account_no = ?";
		}
		// the key is masked so that it does not end up in the log
		logger.debug("sql: " + (keyLiteral!=null ? sql.replace(keyLiteral, "'****'") : sql));
		
		try {
			if (conn==null) conn = getConnection();
			//Prepare Statement
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, aliasorAcct);
			//exec sql
			rs = stmt.executeQuery();
			if(rs.next()) 
			  {
			    ref_nbr = rs.getString(1);
			    key_hash = rs.getString(2);
			    account_no=rs.getString(3);
			  }
			// An empty key_hash from the row still passes this test and reaches the comparison
			// below.
			if (key_hash==null || account_no==null || ref_nbr==null) 
				return null;
			else {
				logger.debug("out: " + this.m_key_hash + " in: " + key_hash);
				// A row written under a different key yields null rather than a wrong decryption.
				if (this.m_key_hash!=null && !this.m_key_hash.equals(key_hash)) {
					logger.error("Error!!! Given key is not correct.");
					return null;
				}
			}
			logger.debug("Set java environment");
			// System properties are JVM-wide, so the key is set and read under one lock.
			synchronized (DSM.class) {
				setJavaProperty(ref_nbr);
				adsm.init();
			}
			adsm.createNewEncryptableObject();
			//set uuencoded value
			adsm.setParm(DSMValues.PROP_UUENCODED_VALUE, account_no);
			logger.debug("Starting decrypt");
			adsm.decrypt();
			logger.debug("Done decrypt");
			//get unencoded value
			account_no = adsm.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)+"";
			logger.debug("Real acct decrypted");
			return account_no;
		}
		catch (SQLException sqle)
		{
			throw sqle;
		} finally {
			try {
				if (rs!=null) rs.close();
			    if (stmt!=null) stmt.close();
				if (conn!=null) freeConnection(conn);
			} catch (SQLException sqle) {
				throw sqle;
			}
		}
	}
	
	/**
	 * After this call, connection use on any instance fails with a NullPointerException until a
	 * new DSM is built.
	 */
	public void close() {
		pool.release();
		pool = null;
	}

	/**
	 * Encrypts without returning the encrypted value, since no buffer is passed.
	 */
	public String iFind_encrypt(String cc) {
		setKey();
		return encrypt(cc, null);
	}
	
	/**
	 * Returns the alias, reused or new, and appends the encrypted value to alias when one is
	 * given. Returns null for null input or a failed insert.
	 */
	public String encrypt(String cc, StringBuffer alias) {
		String new_alias = "";
		String encryptedValue = "";
		String checkAlias = "";

		if (cc==null) {
			logger.error("Error!!!Credit card is null.");
			return null; 
		}

		AspectEncryptableObject obj = adsm.createNewEncryptableObject();

		obj.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, adsm.removeLeadingZero(cc));

		Connection con = null;
		
		long time = System.currentTimeMillis();
		

		// The hash is taken of cc as given, while the stored plain value has its leading zeros
		// removed.
		String shaStr = adsm.getShaHash(cc);
		obj.setParm(DSMValues.PROP_DSM_SHA_VALUE, shaStr);

		// check for alias existance
		logger.debug("Check if alias exists");
		String encryptKeyHash = (String)adsm.getEncryptKeyHash();
		String h = ALPDSM.escapeSingleQuote(encryptKeyHash);
		// A row with the same SHA hash under this key means the alias and encrypted value already
		// stored are reused.
		checkAlias = getExistingAlias(obj,h);
		//alias is null ==> need to encrypt, generate new alias and store in DB
		if ( checkAlias== null ) {
			// Only a new value is encrypted here; on the reuse path, obj already holds the stored
			// ciphertext copied in by getExistingAlias.
			adsm.setEncryptedValue(obj);
			encryptedValue = obj.getParm(DSMValues.PROP_UUENCODED_VALUE)+"";
			new_alias = getNewAlias(obj);
			PreparedStatement pstm = null;
			String insertSQL = "";
			logger.debug("begin to insert recort into alias");
			long time_insert = System.currentTimeMillis();
			try {
				// Columns in order: alias, encrypted value, key hash, SHA hash.
				insertSQL = "INSERT INTO lp_dsm_alias values(?,?,?,?)"; 
				con = pool.getConnection();
				pstm = con.prepareStatement(insertSQL);
				pstm.setString(1, new_alias);
				pstm.setString(2, encryptedValue);
				pstm.setString(3, encryptKeyHash);
				pstm.setString(4, shaStr);
				pstm.executeUpdate();
			} catch (SQLException se) {
				logger.error("Cannot insert: " + insertSQL); 
				logger.error(se.getMessage());
				return null;
			} catch (Exception e) {
				logger.error(e.getMessage());
				return null;
			} finally {
				try {
					if (pstm!=null) pstm.close();
				} catch (SQLException sqle) {
					logger.error(sqle.getMessage());
				}
				freeConnection(con);
			}
			// Integer division truncates, so an insert taking 1500 ms logs 1 second.
			logger.debug("Insert took: " + " " + ((System.currentTimeMillis() - time_insert)/1000) + "seconds");
		} else {
			// getExistingAlias has already copied the stored alias and ciphertext onto obj.
			encryptedValue=obj.getParm(DSMValues.PROP_UUENCODED_VALUE)+"";
			new_alias=obj.getParm(DSMValues.PROP_DSM_ALIAS)+"";
		}
		if (alias!=null) {
			alias.append(encryptedValue);
		}
		logger.debug("Encrypting took: " + ((System.currentTimeMillis() - time)/1000) + "seconds");
		return new_alias;
	}
	
	/**
	 * Encrypts without touching the database or creating an alias.
	 */
	public String getEncryptedValue(String cc) {
		String encryptedValue = "";
		if (cc==null) {
			logger.error("Error!!!Input is null.");
			return null; 
		}

		AspectEncryptableObject obj = adsm.createNewEncryptableObject();
		obj.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, adsm.removeLeadingZero(cc));
		adsm.setEncryptedValue(obj);
		encryptedValue = (String)obj.getParm(DSMValues.PROP_UUENCODED_VALUE);

		
		return encryptedValue;
	}
	/**
	 * Returns the key hash with its single quotes escaped by ALPDSM.
	 */
	public String getDBKeyHash()
	{
		return ALPDSM.escapeSingleQuote((String)adsm.getEncryptKeyHash());
	}
	/**
	 * Check any existance of this sha value in the alias table
	 * @param obj object holding the sha value
	 * @param keyHash key hash
	 * @return String alias
	 */
	private String getExistingAlias(AspectEncryptableObject obj, String keyHash) {
		// Returns null when nothing matches, and also on any exception, which is only logged; in
		// both cases encrypt goes on to create a new row.
		String sql = "", alias = null, accNo = null;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement pstm = null;
			
		String chkValue = obj.getParm(DSMValues.PROP_DSM_SHA_VALUE)+"";
		sql = "SELECT account_alias, account_no FROM lp_dsm_alias " + 
				"WHERE  sha_hash=? AND key_hash=?";
		
		logger.debug(sql);
		try {
			long t = System.currentTimeMillis();
			con = pool.getConnection();
			pstm = con.prepareStatement(sql);
			pstm.setString(1, chkValue);
			pstm.setString(2, keyHash);
			rs = pstm.executeQuery();
   			if (rs.next()) {
   				alias = rs.getString(1);
   				accNo = rs.getString(2);
   			}
   			if (alias!=null) {
   				logger.info("Alias found !!!");
   				obj.setParm(DSMValues.PROP_DSM_SHA_VALUE,chkValue);
   				obj.setParm(DSMValues.PROP_DSM_ALIAS, alias);
   				obj.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
   				obj.setParm(DSMValues.PROP_UUENCODED_VALUE, accNo);
   			}
			logger.debug("Checking existing " + chkValue + ":  " + (System.currentTimeMillis() - t) + " ms");
		} catch (SQLException se) {
			logger.error(se); 
		} catch (Exception e) {
			logger.error(e.toString());
		} finally {
			try {
				if (rs!=null) rs.close();
				if (pstm!=null) pstm.close();
			} catch (SQLException sqle) {
				logger.error(sqle);
			}
			pool.freeConnection(con);
		}
		return alias;
	}
	
	/**
	 * Generate alias
	 * @param obj
	 * @return alias
	 */
	private String getNewAlias(AspectEncryptableObject obj) {
		// obj's alias parameter is the seed; a null parameter becomes the text "null".
		String checkAlias = obj.getParm(DSMValues.PROP_DSM_ALIAS)+"";
		String checkCC = obj.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)+"";
		
		String maskAlias = checkAlias, prefixAlias = "", suffixAlias = "";
		int len = checkCC.length();
		
		if (checkCC!=null && checkCC.trim().length()>0) {
			checkCC = checkCC.trim();
			// The partial form keeps the first and last four digits around at most eight
			// upper-cased alias characters. For example, 4111111111111111 with alias abcdefghij
			// gives 4111ABCDEFGH1111.
			if (adsm.isPartialCC)  {
				suffixAlias = checkCC.substring(len-4, len);
				prefixAlias = checkCC.substring(0, 4);
				if (checkAlias.length()<8) {
					maskAlias = prefixAlias + checkAlias.toUpperCase() + suffixAlias;
				} else {
					maskAlias = prefixAlias + checkAlias.substring(0,8).toUpperCase() + suffixAlias;
				}
			} else {
				// Otherwise only the first digit is kept ahead of the alias.
				prefixAlias = checkCC.substring(0, 1);
				maskAlias = prefixAlias + checkAlias;
				// With format 8, the result is cut to len characters, the input length.
				if ((adsm.am.getAliasFormat()==AliasMaker.FORMAT8) && (maskAlias.length()>len)) {
					maskAlias = maskAlias.substring(0, len);
				}
			}
		} else {
			// With an empty value, the seed alias is used unprefixed at first; X only prefixes the
			// retries.
			prefixAlias = "X";
		}
		
		String sql = "SELECT account_alias FROM lp_dsm_alias " +
				"WHERE account_alias=?";
		ResultSet rs = null;
		long t = System.currentTimeMillis();
		Connection con = null;
		PreparedStatement pstm = null;
		
		try {
			con  = pool.getConnection();
			pstm = con.prepareStatement(sql);
			pstm.setString(1, maskAlias);
			rs   = pstm.executeQuery();
			logger.debug(sql + " [" + maskAlias + "]");
			// Each loop retries with a fresh alias until no row holds it; the non-partial retries
			// skip the format-8 cut.
			if (!adsm.isPartialCC) {
				while (rs.next()) {
					rs.close();
					maskAlias = prefixAlias + adsm.am.createAlias();
					pstm.setString(1, maskAlias);
					rs = pstm.executeQuery();
				}
			} else {
				while (rs.next()) {
					rs.close();
					maskAlias = prefixAlias + adsm.am.createAlias() + suffixAlias;
					if ((adsm.am.getAliasFormat()==AliasMaker.FORMAT8) && (maskAlias.length()>len)) {
						maskAlias = maskAlias.substring(0, len);
					}
					pstm.setString(1, maskAlias);
					rs = pstm.executeQuery();
				}
			}
		} catch (SQLException se) {
			// On a database error the last candidate is returned without a uniqueness check.
			logger.error(se);
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			
			try {
				
				if (rs!=null) rs.close();
				if (pstm!=null) pstm.close();
				pool.freeConnection(con);
			} catch (SQLException sqle) {
				logger.error(sqle);
			}
		}
		logger.debug("Create new alias: " + (System.currentTimeMillis() - t) +" ms");
		return maskAlias;
	}
	
	/**
	 * System properties are JVM-wide, so this affects every instance; getRealAcct calls it under
	 * the class lock with the row's reference.
	 */
	private void setJavaProperty(String ref_nbr) {
		System.setProperty("com.torvaza.DSM.runtime.key",ref_nbr);
		System.setProperty("com.torvaza.DSM.decryption.key","com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
		System.setProperty("com.torvaza.DSM.encryption.key","com.torvaza.dsm.keys.AspectDSMCurrentKey");
		System.setProperty("com.torvaza.DSM.encryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
		System.setProperty("com.torvaza.DSM.decryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
	}
	
	/**
	 * Takes the key as the first argument and encrypts one line from standard input; a missing
	 * argument is caught and its stack trace printed.
	 */
	public static void main(String[] args) 
	{
		String alias;
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		DSM dsm = null;
		try {
			dsm = new DSM(args[0]);
			System.out.println("Please enter the credit card no: ");
			alias = dsm.iFind_encrypt(in.readLine());
			System.out.println("Alias: " + alias);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dsm!=null) {
				dsm.close();
			}
		}
	}
}
