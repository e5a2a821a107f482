/*
 * Maps account numbers to aliases in a cross-reference table, on top of the parent DSM's
 * encryption. encrypt strips leading zeros and checks the tender code against the set loaded by
 * init. For an encryptable tender it hashes the number and looks up an existing alias by that
 * hash. If none exists it lets the parent encrypt, builds a formatted alias and inserts a row,
 * retrying with fresh aliases on duplicate-key errors. Every instance shares one static connection
 * pool; each database method borrows a connection and returns it in a finally block, and counters
 * collected along the way are reported by shutdown. init must run first because it creates the
 * pool and alias maker and loads the tender set.
 */
package com.torvaza.dsm;

import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.common.db.PooledConnection;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.AliasMaker;
import com.torvaza.dsm.tools.Base64Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ALPDSM extends AspectDSM {

	/**
	 * Name of the alias cross-reference table; getXREFTable and getDSMAcctXREFTable both return
	 * it, so either setter changes the table used by inserts, lookups, joins and statistics
	 * refreshes.
	 */
	protected String DSMAcctXREFTable = "LP_DSM_ALIAS";
	private static Logger logger = Logger.getLogger(ALPDSM.class);
	protected static final String VERSION_NO = Constant.VERSION_NO;
	/**
	 * Static, so every instance shares it; the first init creates it, and shutdown and
	 * freeResources release it.
	 */
	protected static PooledConnection pool = null;
	protected PreparedStatement updateAcctPStmt;
	/**
	 * Trimmed tender codes mapped to their descriptions; while it is null, isEncryptableTender
	 * treats every tender as encryptable.
	 */
	protected Hashtable tenders;
	protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	// records encrypted since the last statistics update
	protected int counter = 0;

	protected Hashtable indexes = new Hashtable();

	protected int origs = 0;
	protected int dups = 0;

	protected boolean db2, oracle, mssqlserver, teradata;
	/**
	 * insertNewAlias treats these two vendor error codes as a duplicate key and answers them by
	 * retrying with another alias.
	 */
	protected static final int ORA_DUP_KEY_ERROR = 1;
	protected static final int MS_SQLSERVER_DUP_KEY_ERROR = 2601;

	// Database metadata variables
	protected int dbMajorVersion;
	protected int dbMinorVersion;

	ResultSet rs1 = null;
	/**
	 * Statistics Variables
	 */
	protected int insertAliasCount, insertAliasRetryCount, existingAliasCount;
	protected double totInsertTime, totLookupTime;

	public ALPDSM() {
		super();
	}

	public boolean init() {
		logger.info("Initializing Aspect DSM, " + VERSION_NO + "...");
		// The parent is initialized before the pool, alias maker and tender set are prepared here.
		super.init();

		boolean success = true;
		// The null check keeps a single pool across instances and repeated init calls.
		if (pool == null)
			pool = new PooledConnection();
		am = new AliasMaker();
		Connection cn = null;
		try {
			cn = pool.getConnection();

			logger.info("initialize insert/select prepareStatement on "
					+ getDSMAcctXREFTable());
		} catch (Exception e) {
			logger.error("DSM ERROR(1): " + e.getMessage());
			// A failure to borrow a connection is the only thing that makes init return false.
			success = false;
		}

		long startexeTime = System.currentTimeMillis();
		//for tender codes.
		String sql = "select tender_cd, inc_type, tender_desc from tender_codes where tender_encrypt = '1' ";

		logger.debug(sql);

		ResultSet rs = null;
		Statement stmt = null;

		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			tenders = new Hashtable();
			logger.info("DSM: Tenders to be encrypted:");
			while (rs.next()) {
				// The key is the trimmed code, so isEncryptableTender trims its argument before
				// the lookup. The value is the description in column 3, and inc_type is not kept.
				tenders.put(rs.getString(1).trim(), rs.getString(3));
				logger.info("DSM:  " + rs.getString(1) + " " + rs.getString(3));
			}
			rs.close();
			// No rows are read from this query; only the display size of ref_hash is used, and it
			// sets the static key size on AspectProtoKey.
			rs = stmt.executeQuery("SELECT ref_hash from LP_DSM_TABLE");
			ResultSetMetaData rsmd = rs.getMetaData();
			AspectProtoKey.m_key_size = rsmd.getColumnDisplaySize(1);
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			sql = null;
			// Integer division by 1000, so any run under one second logs 0.
			logger.info("select tender took: "
					+ ((System.currentTimeMillis() - startexeTime) / 1000)
					+ " seconds");
		} catch (SQLException e) {
			// SQL errors are logged without clearing success; if the first query fails, tenders
			// keeps its old value, which is null on a first init.
			logger.error("DSM ERROR(2): " + e.getMessage());
		} finally {

			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				pool.freeConnection(cn);
			} catch (SQLException e) {
				logger.error("DSM ERROR(3): " + e.getMessage());
			}
		}
		logger.info("DSM: * * * * * * * * * * * * * * * * * * * * * * * * * * * * * ");
		logger.info("DSM:                 Aspect Loss Prevention");
		logger.info("DSM:                  Data Security Module");
		logger.info("DSM:               Aspect Loss Prevention, LLC");
		logger.info("DSM:                    Patent, Pending");
		logger.info("DSM: * * * * * * * * * * * * * * * * * * * * * * * * * * * * * ");
		logger.info("");
		logger.info("                              **");
		logger.info("This product includes software developed by");
		logger.info("The Apache Software Foundation (http://www.apache.org/");

		logger.info("DSM: Initialization complete.  Return code = " + success);
		return success;
	}

	public Connection getConnection() {
		return pool.getConnection();
	}

	public void freeConnection(Connection conn) {
		pool.freeConnection(conn);
	}

	public boolean shutdown() {
		super.shutdown();

		Statement s = null;
		Connection cn = null;

		cn = this.getConnection();
		try {

			// execute statistics updates
			if (null != cn) {
				// Statistics are refreshed only on SQL Server.
				if (mssqlserver) {
					logger.info("DSM: Updating statistics...");
					s = cn.createStatement();

					if (mssqlserver)
						s.execute("UPDATE STATISTICS " + getDSMAcctXREFTable());

				}
			}

			logger.info("====================  DSM Statistics =======================");
			logger.info("");
			logger.info(" Total Num of New Accounts (All inserts to "
					+ getDSMAcctXREFTable() + ") : " + insertAliasCount);
			logger.info("                   New accounts without Alias collisions : "
					+ (insertAliasCount - insertAliasRetryCount));
			logger.info("                      New accounts with Alias collisions : "
					+ insertAliasRetryCount);
			logger.info("                           Existing Accounts Encountered : "
					+ existingAliasCount);
			// Each average is guarded so a zero count never divides.
			if (existingAliasCount > 0)
				logger.info("                Average Alias Lookup Time : "
						+ totLookupTime / existingAliasCount + " ms.");
			// Inserts and retries share one divisor: for example, 10 inserts plus 2 retries with
			// 240 ms in total logs 20 ms.
			if (insertAliasCount > 0 | insertAliasRetryCount > 0)
				logger.info("               Average Alias Insert Time : "
						+ totInsertTime
						/ (insertAliasCount + insertAliasRetryCount)
						+ " ms.");

			logger.info("");
			logger.info("====================  END DSM Statistics =======================");

		} catch (SQLException e) {
			logger.error("DSM ERROR(4): " + e.getMessage());
		} finally {
			try {
				if (null != s)
					s.close();
				if (null != cn)
					cn.close();
				cn = null;
			} catch (SQLException e) {
				logger.error("DSM ERROR(5): " + e.getMessage());
			}
		}
		// The pool is released only after the statistics connection has been handled.
		pool.release();
		this.setShutdownComplete(true);
		return true;
	}// shutdown

	/**
	 * Over ride AspectDSM Encrypt
	 * 
	 * @param aeo
	 *            the object to encrypt
	 * @return the Encryptable Object
	 */
	public AspectEncryptableObject encrypt(AspectEncryptableObject aeo) {

		//FORMAT C/C & DEBIT BY DELETING ANY LEADING ZERO

		aeo.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, super
				.removeLeadingZero((String) aeo
						.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)));
		// END OF C/C & DEBIT CARD SECTION
		String inctype = (String) aeo.getParm(DSMValues.PROP_TENDER_CODE);
		// Set only when the periodic statistics refresh borrows a connection; the finally block
		// passes it to freeConnection even when it is still null.
		Connection cn = null;

		try {

			// Tenders not in the loaded set skip hashing and alias creation and go to the
			// pass-through branch.
			if (isEncryptableTender(inctype)) {
				long startTime = System.currentTimeMillis();
				String creditCardNum = "" + aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);

				//for empty or 0 length account number just return.
				if (null == creditCardNum)
					return aeo;

				// A blank number returns before the final step, so no "U" indicator is added for
				// it.
				if ((null != creditCardNum)
						&& (creditCardNum.trim().length() == 0))
					return aeo;

				// create a sha hash for this acct#
				String sha_hash = super.getShaHash(creditCardNum);

				// set sha_hash parm in eo
				aeo.setParm(DSMValues.PROP_DSM_SHA_VALUE, sha_hash);

				// see if sha_hash exists
				logger.debug("Check if alias exists");
				// On a hit, getExistingAlias has already set the alias and the "Y" indicator on
				// aeo, so nothing more is created.
				boolean found = this.getExistingAlias(aeo,
						escapeSingleQuote((String) this.getEncryptKeyHash()));

				//make alias and insert if doesn't exist
				if (!found) {
					// populate rest of alias with encrypted account number
					// using AspectDSM encrypt methods
					super.encrypt(aeo);
					// A new alias is built and stored only when the parent's encrypt has set the
					// indicator to "Y".
					if (((String) aeo.getParm(DSMValues.PROP_DSM_INDICATOR))
							.equalsIgnoreCase("Y")) {
						String strAlias = getNewAlias(aeo);
						aeo.setParm(DSMValues.PROP_DSM_ALIAS, strAlias);
						// insertNewAlias may replace the alias on aeo with a retry alias if this
						// one collides.
						insertNewAlias(aeo, strAlias);
					}
				}

				long endTime = System.currentTimeMillis();

				logger.debug("Encrypting took: "
						+ ((endTime - startTime) / 1000) + "seconds");
				counter++;
				// Every 15000 encrypted records the counter resets; only SQL Server also refreshes
				// statistics on the alias table.
				if (counter >= 15000) {

					logger.info("DSM: Updating statistics...");
					if (mssqlserver) {
						try {
							cn = pool.getConnection();
							Statement s = cn.createStatement();
							s.execute("UPDATE STATISTICS "
									+ getDSMAcctXREFTable());
							s.close();
						} catch (SQLException e) {
							logger.error("DSM ERROR(6): " + e.getMessage());
						}
					}

					counter = 0;
				}

				// Counts every encryptable record, both new and already aliased.
				origs++;

			}
			else {
				logger.debug("No need to encrypt this record");
				// Pass-through records get indicator "N". Their alias is the plain value, the
				// encrypted string, or the encrypted bytes turned into a String with the platform
				// charset.
				aeo.setParm(DSMValues.PROP_DSM_INDICATOR, "N");
				if (null == this.getParm(DSMValues.PROP_ENCRYPTED_VALUE)) {
					aeo.setParm(DSMValues.PROP_DSM_ALIAS, aeo
							.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
				} else if (aeo.getParm(DSMValues.PROP_ENCRYPTED_VALUE) instanceof String)
					aeo.setParm(DSMValues.PROP_DSM_ALIAS, aeo
							.getParm(DSMValues.PROP_ENCRYPTED_VALUE));
				else
					aeo.setParm(DSMValues.PROP_DSM_ALIAS, new String(
							(byte[]) aeo
									.getParm(DSMValues.PROP_ENCRYPTED_VALUE)));
			}
		} catch (Exception e) {
			// Any failure is only logged, and aeo is still returned to the caller.
			logger.error("DSM ERROR(7): " + e.getMessage());
		} finally {
			pool.freeConnection(cn);
		}

		// Any path that left no indicator reports "U".
		if (null == aeo.getParm(DSMValues.PROP_DSM_INDICATOR)) {
			aeo.setParm(DSMValues.PROP_DSM_INDICATOR, "U");
		}
		return aeo;
	}

	/**
	 * Doubles each single quote, for example O'Neil becomes O''Neil; null or empty input is
	 * returned unchanged.
	 */
	public static String escapeSingleQuote(String value) {
		StringBuffer strBuffer = new StringBuffer();
		if (null == value || value.length() <= 0)
			return value;
		int length = value.length();

		for (int idx = 0; idx < length; idx++) {
			strBuffer.append(value.charAt(idx));
			if (value.charAt(idx) == '\'')
				strBuffer.append('\'');
		}
		return strBuffer.toString();
	}

	public String getNewAlias(AspectEncryptableObject aeo) {
		// The raw alias currently on the object is the starting point for each format below.
		String ourAlias = "" + aeo.getParm(DSMValues.PROP_DSM_ALIAS);
		String accountnum = ("" + aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));

		int acctSize = accountnum.length();
		String alias = "";
		// In MD5 format, set on this object or on the alias maker, the alias is the hash of the
		// unencrypted value and the raw alias is ignored.
		if (amFormat == AliasMaker.FORMAT_MD5 || am.getAliasFormat() == AliasMaker.FORMAT_MD5) {
			alias = am.getMD5Hash((String) aeo
					.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		} else {
			if (accountnum == null || accountnum.trim().length() <= 0)
				alias = ourAlias;
			else {
				accountnum = accountnum.trim();
				acctSize = accountnum.length();
				// Partial format joins the first four digits, up to eight upper-cased alias
				// characters and the last four digits, e.g. 4111222233334444 with alias abcdefghij
				// gives 4111ABCDEFGH4444; the number needs at least four characters.
				if (isPartialCC) {
					String accountlast4 = accountnum.substring(acctSize - 4,
							acctSize);
					String accountfirst4 = accountnum.substring(0, 4);
					if (ourAlias.length() < 8)
						alias = accountfirst4 + ourAlias.toUpperCase()
								+ accountlast4;
					else
						alias = accountfirst4 + ourAlias.substring(0, 8)
								.toUpperCase()
								+ accountlast4;
				} else {

					//if Format is 8, ensure that alias length matches the account length or may get a constraint violation,
					// if account number is shorter than the alias size.
					if (am.getAliasFormat() == AliasMaker.FORMAT8 && ourAlias.length() > acctSize) {
						ourAlias = ourAlias.substring(0, acctSize);
					}

					alias = ourAlias;
					// Format 9 masks the account with the alias; if masking throws, the unmasked
					// alias is kept.
					if (am.getAliasFormat() == AliasMaker.FORMAT9) {
						try {
							alias = am.mask(null, accountnum, ourAlias);
						} catch (Exception e) {
							logger.error("Error formatting alias with Format9.  Alias passed back unchanged.");
						}
					} else
						alias = ourAlias;
				}
			} // end else
		}
		return alias;
	}

	protected boolean insertNewAlias(
			AspectEncryptableObject aeo, String strAlias) {
		logger.debug("begin to insert recort into alias");
		long startTime = System.currentTimeMillis();
		boolean success = false;
		PreparedStatement stmt = null;
		Connection cn = null;

		// Four positional values in table column order, bound by bindAliasRow: alias, encoded
		// value, key hash and SHA hash.
		String insertSQL = "INSERT INTO "
				+ getXREFTable()
				+ " values(?,?,?,?)";
		try {
			cn = pool.getConnection();

			stmt = cn.prepareStatement(insertSQL);
			bindAliasRow(stmt, strAlias, aeo);
			// insert the record

			stmt.executeUpdate();
			success = true;
			totInsertTime += (System.currentTimeMillis()) - startTime;
			insertAliasCount++;

		} catch (SQLException dup) {
			logger.error("Cannot insert: " + insertSQL);
			logger.error("DSM ERROR(8): " + dup.getMessage());
			// A duplicate key from either vendor starts the retry loop; any other SQL error marks
			// the object "U" and attaches the exception.
			if (dup.getErrorCode() == MS_SQLSERVER_DUP_KEY_ERROR
					|| dup.getErrorCode() == ORA_DUP_KEY_ERROR) {
				boolean success_insertion_of_retried_alias = false;

				int sequence_of_dup = 0;
				// retry with a fresh alias, up to the retry limit
				do {
					try {
						// Counts every attempt, not only the ones that succeed.
						insertAliasRetryCount++;
						if (sequence_of_dup > 0) {
							logger.info("Attempting ( retries:"
									+ sequence_of_dup
									+ ")to re-insert record (sha_hash = )"
									+ aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE));

						}
						sequence_of_dup++;
						long startTime_for_dup = System.currentTimeMillis();
						aeo.setParm(DSMValues.PROP_DSM_ALIAS, am.createAlias());
						String retryAlias = getNewAlias(aeo);
						String sql = "INSERT INTO "
								+ getXREFTable()
								+ " values(?,?,?,?)";

						if (null != stmt)
							stmt.close();
						stmt = cn.prepareStatement(sql);
						bindAliasRow(stmt, retryAlias, aeo);
						stmt.executeUpdate();
						success_insertion_of_retried_alias = true;
						// After a successful insert the formatted alias replaces the raw one
						// stored at the start of the pass.
						aeo.setParm(DSMValues.PROP_DSM_ALIAS, retryAlias);
						insertAliasCount++;
						totInsertTime += System.currentTimeMillis()
								- startTime_for_dup;
						logger.info("Secondary attempt to insert record succeeded!(sha_hash = "
								+ aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE)
								+ ")");
						success = true;
						sql = null;
					} catch (SQLException retryE) {
						// only another SQL Server duplicate key is retried
						if (retryE.getErrorCode() != MS_SQLSERVER_DUP_KEY_ERROR)
							break;
					}

				} while (sequence_of_dup <= 100
						& success_insertion_of_retried_alias == false);

			} else {
				logger.error("DSM ERROR(9): " + dup.getMessage());

				aeo.setParm(DSMValues.PROP_DSM_INDICATOR, "U");

				// 1 is a unique key constraint violation for Oracle
				// 2601 is the code for s sql server error. If the unique key
				// constraint is violated
				aeo.addError(dup);
			}
		} catch (Exception e) {
			aeo.addError(e);
			aeo.setParm(DSMValues.PROP_DSM_INDICATOR, "U");
			logger.error("DSM ERROR(10): " + e.getMessage());

		} finally {
			try {
				if (null != stmt)
					stmt.close();
				// The statement and connection are released on every path, including after the
				// retries.
				pool.freeConnection(cn);
			} catch (SQLException ste) {
				logger.error("DSM ERROR(11): " + ste.getMessage());
			}
		}

		insertSQL = null;
		stmt = null;
		return success;
	}

	/**
	 * String.valueOf writes a missing parm as the text "null" rather than SQL NULL.
	 */
	private void bindAliasRow(PreparedStatement ps, String alias,
			AspectEncryptableObject aeo) throws SQLException {
		ps.setString(1, alias);
		ps.setString(2, String.valueOf(aeo.getParm(DSMValues.PROP_UUENCODED_VALUE)));
		ps.setString(3, String.valueOf((String) this.getEncryptKeyHash()));
		ps.setString(4, String.valueOf(aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE)));
	}

	/**
	 * Finds the alias stored for the object's SHA hash and reads only the first row. Lookup time
	 * is added only for hits, and any error returns false, so encrypt goes on to create a new
	 * alias.
	 */
	protected boolean getExistingAlias(AspectEncryptableObject aeo,
			String alias_account_rel_key_hash) {
		boolean found = false;
		String query = "SELECT account_alias FROM " + getXREFTable()
				+ " WHERE  sha_hash=?";
		Connection cn = null;
		ResultSet rs = null;
		String alias = null;
		PreparedStatement stmt = null;

		try {
			String sha_hash = (String) aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE);
			long startTime = System.currentTimeMillis();
			cn = pool.getConnection();
			stmt = cn.prepareStatement(query);
			stmt.setString(1, String.valueOf(sha_hash));
			rs = stmt.executeQuery();
			alias = null;
			if (rs.next()) {
				alias = rs.getString(1);
			}
			if (null != alias) {
				logger.debug("Alias found !!!");
				aeo.setParm(DSMValues.PROP_DSM_ALIAS, alias);
				aeo.setParm(DSMValues.PROP_DSM_INDICATOR, "Y");
				found = true;
				existingAliasCount++;
				totLookupTime += System.currentTimeMillis() - startTime;
			}
			logger.debug("Checking existing "
					+ aeo.getParm(DSMValues.PROP_DSM_SHA_VALUE)
					+ ":  "
					+ ((System.currentTimeMillis() - startTime) / 1000)
					+ "seconds");
		} catch (SQLException sqle) {
			logger.error("DSM ERROR(112): " + sqle.getMessage());
		} catch (Exception e) {
			logger.error("DSM ERROR(12): " + e.getMessage());
		} finally {

			try {
				if (null != rs)
					rs.close();
				if (null != stmt)
					stmt.close();

			} catch (SQLException ste) {
				logger.error("DSM ERROR(13): " + ste.getMessage());
			}
			pool.freeConnection(cn);
		}
		return found;
	}

	/**
	 * Accepted when no tender set is loaded, when the trimmed code is in the set, or when the code
	 * is exactly "-10000".
	 */
	protected boolean isEncryptableTender(String tendertype) {
		boolean found = false;
		if (tenders == null) {// encrypt all
			found = true;
		} else if (tendertype != null && tenders.containsKey(tendertype.trim())) {
			found = true;
		} else if ("-10000".equals(tendertype)) {
			found = true;
		}
		return found;
	}

	/**
	 * The base64 value on the inherited object is decoded into the byte array the parent decrypt
	 * reads from PROP_ENCRYPTED_VALUE.
	 */
	public AspectEncryptableObject decrypt() {

		//convert base64 encoded parm to byte[] for super class
		// super class expects byte[];
		if (null != aeo.getParm(DSMValues.PROP_UUENCODED_VALUE)) {
			String value = (String) aeo.getParm(DSMValues.PROP_UUENCODED_VALUE);
			aeo.setParm(DSMValues.PROP_ENCRYPTED_VALUE, Base64Utility.decode(value
							.getBytes(), 0, value.getBytes().length));
		}
		return super.decrypt();
	}

	///////begin DATABASE UTILITY METHODS

	/**
	 * Free all resources of the given database
	 * 
	 * 
	 */
	public void freeResources() {
		pool.release();
		shutdown();

	}

	/**
	 * Joins the key table to the alias table on key hash to find the reference and account numbers
	 * for an alias. The reference number becomes the runtime key property, the AES-256 key and
	 * coder classes are set, and dsm is re-initialized. Returns the stored account number: empty
	 * if no row matches, null if either column is null; SQL errors are rethrown after cleanup.
	 */
	public String initEnv(ALPDSM dsm, String alias)
			throws SQLException, ClassNotFoundException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection con = null;

		String referenceNo = "";
		String accountNo = "";

		String query = new StringBuilder().append(
				"SELECT reference_no,  account_no FROM lp_dsm_table T JOIN ")
				.append(getDSMAcctXREFTable()).append(
						" A on A.key_hash = T.ref_hash ").append(
						" WHERE A.account_alias = ?").toString();
		System.out.println(query);

		try {
			con = dsm.getConnection();
			stmt = con.prepareStatement(query);
			stmt.setString(1, alias);
			rs = stmt.executeQuery();
			if (rs.next()) {

				referenceNo = rs.getString(1);
				accountNo = rs.getString(2);

				if (referenceNo == null || accountNo == null) {
					return null;
				}

				dsm.setJavaEnvironmentalVariable(
						"com.torvaza.DSM.runtime.key", referenceNo);
				dsm.setJavaEnvironmentalVariable(
						"com.torvaza.DSM.decryption.key",
						"com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
				dsm.setJavaEnvironmentalVariable(
						"com.torvaza.DSM.encryption.key",
						"com.torvaza.dsm.keys.AspectDSMCurrentKey");
				dsm.setJavaEnvironmentalVariable(
						"com.torvaza.DSM.encryptor",
						"com.torvaza.dsm.coders.AspectAES256Coder");
				dsm.setJavaEnvironmentalVariable(
						"com.torvaza.DSM.decryptor",
						"com.torvaza.dsm.coders.AspectAES256Coder");
				dsm.init();
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					dsm.freeConnection(con);
				}

			} catch (SQLException e) {
				throw e;
			}
		}

		return accountNo;
	}

	/**
	 * args[0] must be a directory containing config/torvaza.properties; the method runs one sample
	 * encryption with tender code 30 and prints the resulting alias.
	 */
	public static void main(String[] args) {
		PropertiesReader pl = new PropertiesReader();
		pl.readProperties(args[0] + "/config/torvaza.properties");
		ALPDSM dsm = new ALPDSM();
		dsm.init();

		dsm.createNewEncryptableObject();
		dsm.setParm(DSMValues.PROP_TENDER_CODE, "30");
		dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, "1934575166");
		dsm.encrypt();
		String parm = (String) dsm.getParm(DSMValues.PROP_DSM_ALIAS);

		System.out.println("alias: " + parm);

	}

	/**
	 * Returns the same field as getDSMAcctXREFTable.
	 */
	public String getXREFTable() {
		return this.DSMAcctXREFTable;

	}

	public void setXREFTable(String tableName) {
		this.DSMAcctXREFTable = tableName;
	}

	/**
	 * @return Returns the DSMAcctXREFTable.
	 */
	public String getDSMAcctXREFTable() {
		return DSMAcctXREFTable;
	}

	/**
	 * @param acctXREFTable
	 *            The DSMAcctXREFTable to set.
	 */
	public void setDSMAcctXREFTable(String acctXREFTable) {
		DSMAcctXREFTable = acctXREFTable;
	}

	/**
	 * Reads account_no from the fixed lp_dsm_alias table through the DatabaseConnection singleton,
	 * not the pool, and decrypts it as base64 through decrypt. Returns an empty string when no row
	 * matches or a lookup error is logged.
	 */
	public String findAccountByAlias(String alias) {
		PreparedStatement st = null;
		ResultSet rs = null;

		String accountNo = new String();

		try {
			st = DatabaseConnection.getInstance().prepareStatement(
					"SELECT account_no from lp_dsm_alias where account_alias = ?");
			st.setString(1, alias);
			rs = st.executeQuery();

			if (rs.next()) {
				this.createNewEncryptableObject();
				this.setParm(DSMValues.PROP_UUENCODED_VALUE, rs.getString(1));
				this.decrypt();
				accountNo = (String) this
						.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);
			}
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
			}
		}
		return accountNo;
	}

}
