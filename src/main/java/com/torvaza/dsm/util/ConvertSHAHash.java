/*
 * Produces a tilde-separated export of the alias table whose last column is recomputed from each
 * decrypted account number. main reads the properties and refuses to run if the output file
 * already exists. It then streams every alias row, decrypts the account number through AspectDSM
 * and writes the row out with the new hash. The process ends with System.exit(1) on any exception
 * and System.exit(0) after a complete run; the database itself is only read.
 */
package com.torvaza.dsm.util;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.decrypt.Decryptor;
import com.torvaza.dsm.tools.DSMToolBox;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 *  Decrypts each account number in LP_DSM_ALIAS and writes every row,
 *  with a new SHA_HASH value (MD5 hex of the decrypted number), to
 *  work/lp_dsm_alias.bcp.
 */

public class ConvertSHAHash {
	private static Logger logger = Logger.getLogger(Decryptor.class);
	/**
	 * Tells the driver how many rows to fetch per round trip on the forward-only, read-only
	 * cursor.
	 */
	private static int FETCH_SIZE = 2000; 
	private static long processCount = 0;
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Program error: Please provide the Aspect home directory.");
			return;
		} // if

		Statement s = null;
		ResultSet rs = null;
			
		try {
			// Get the properties 
		    	PropertiesReader propertiesReader = new PropertiesReader();
		    	propertiesReader.readProperties(args[0].concat("/config/torvaza.properties"));
				File upd = new File(args[0].concat("/work/lp_dsm_alias.bcp"));

				// An existing file is taken as a sign of an earlier unfinished run. The method
				// then returns without writing, without logging "Normal exit." and without calling
				// System.exit.
				if (upd.exists()) {
					logger.info("Cannot overwrite " + upd.getCanonicalPath());
					logger.info("There appears to be an incomplete SHA_HASH conversion. ");
					return;
				}
				BufferedWriter bw = new BufferedWriter(
		    		new FileWriter(upd));
		    	 DatabaseConnection connection = DSMDatabaseConnection.getInstance();
		    	 connection.setAutoCommit( false );
		    	 AspectDSM aspectDSM = new AspectDSM();
				 aspectDSM.init();
		    	 MessageDigest md5Digest = MessageDigest.getInstance("MD5");
				 s = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				 s.setFetchSize(FETCH_SIZE);
				 rs = s.executeQuery("SELECT ACCOUNT_ALIAS, ACCOUNT_NO, KEY_HASH, SHA_HASH FROM lp_dsm_alias");
				 logger.info("Converting SHA_HASH for lp_dsm_alias...");
				 String databaseValue = null;
				 while (rs.next() ) {
					 databaseValue = rs.getString(2);
					 

						 // For each row the sequence is: create a new encryptable object, set the
						 // encoded value, decrypt, then read the unencrypted value.
						 aspectDSM.createNewEncryptableObject();
						 aspectDSM.setParm(DSMValues.PROP_UUENCODED_VALUE, databaseValue);
						 aspectDSM.decrypt();
						 databaseValue = (String) aspectDSM.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);
						 // The plaintext is trimmed before hashing, so padded and unpadded numbers
						 // hash alike. The 16-byte MD5 digest becomes 32 hex characters.
						 String shaHash = DSMToolBox.hexEncode(md5Digest.digest(databaseValue.trim().getBytes()));
						 // Columns are, in order, the alias, the still-encrypted account number,
						 // the key hash and the new hash. Values must not contain "~", or the
						 // columns shift.
						 bw.write(rs.getString(1) + "~" + rs.getString(2) + "~" + rs.getString(3) + "~" + shaHash);
						 bw.newLine();
						 processCount++;
					}
				 bw.flush();
				 bw.close();
				 logger.info("Processed " + processCount + " records.");
				 logger.info("Complete.");
		}  catch ( Exception e) {
				logger.info(e.getMessage());
				// Any failure, including a decrypt error on a single row, stops the run with
				// status 1. The output file already created then blocks the next run until it is
				// removed.
				System.exit(1);
		}// catch

		logger.info("Normal exit.");
		System.exit(0);
	} // main


}
