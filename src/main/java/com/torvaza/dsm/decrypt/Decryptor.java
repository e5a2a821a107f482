/*
 * Looks up account numbers by alias and decrypts them with AspectDSM, after the constructor has
 * loaded torvaza.properties from the directory it is given. The constructor sets a success flag,
 * and both decrypt overloads check it first. One overload works on the caller's connection and
 * leaves it open. The other opens its own DSMDatabaseConnection and closes it. getEncryptTender
 * lists the tender codes flagged for encryption, and main uses that list to decide whether to
 * decrypt.
 */
package com.torvaza.dsm.decrypt;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.commons.DSMValues;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Decryptor {

	private static Logger logger = Logger.getLogger(Decryptor.class);
	/**
	 * Static, so every Decryptor shares this one reader, and each successful constructor reads its
	 * file into the same object.
	 */
	static PropertiesReader properties = new PropertiesReader();
	/**
	 * Set only by the constructor; while it is false, both decrypt overloads log an error and
	 * return null before touching the database.
	 */
	private boolean success = false;
	
	/**
	 * Constructor of Decryptor
	 * @param key Aspect directory is used to create DSM
	 */
	public Decryptor(String key) {
		// A null or empty directory skips the file check entirely and leaves success false.
		if(key != null && key.length() > 0) {
			
			// Only one trailing backslash is stripped, so "C:\alp\" and "C:\alp" both resolve to
			// "C:\alp/config/torvaza.properties". A trailing forward slash is kept.
			if(key.charAt(key.length()-1) == '\\') {
				key = key.substring(0, key.length()-1);
			}
						
			File file = new File(key.concat("/config/torvaza.properties"));
			
			// Checking existence first means a missing file is only logged and success stays
			// false, rather than handing a missing path to readProperties.
			if(!file.exists()){
				logger.error("Cannot find torvaza.properties. Decryptor cannot create");
				this.success = false;
			} else {
				properties.readProperties(key.concat("/config/torvaza.properties"));
				this.success = true;
			}
		} else {
			logger.error("Decryptor cannot create with an empty directory!!");
			this.success = false;
		}		
	}
		
	/**
	 * Return a vector of encryptable tender from DB. If no tender is encrypted, the vector is empty
	 * 
	 * @return Vector of encryptable tender from DB
	 */
	public Vector getEncryptTender(DatabaseConnection conn) throws SQLException{
		Vector encryptTender = new Vector();

		// Each tender_cd is boxed as an Integer in the order the rows come back, duplicates
		// included. No flagged rows gives an empty vector, which main treats as an unencrypted
		// tender.
		String sql = "select tender_cd from tender_codes where tender_encrypt = '1' ";
				
		Statement stmt = conn.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		try{
			while(resultSet.next()){
				encryptTender.add(new Integer(resultSet.getInt(1)));			
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally{
			if(resultSet != null)
				resultSet.close();
			if(stmt != null)
				stmt.close();
		}
		
		return encryptTender;
	}	
	
	/**
	 * Return actual account number from a alias 
	 * @param alias the alias number
	 * @param conn a DB connection
	 * @return Actual account number
	 * @throws SQLException 
	 */
	public String decrypt(String alias, DatabaseConnection conn) throws SQLException {
		// Returns null when construction failed, the connection is null, the alias is empty, no
		// row matches or a matched column is null. Only SQL errors are thrown, and the result set
		// and statement are closed first.
		String result = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		
		if(this.success == false){
			logger.error("Decryptor fail to create. Aspect directory isnot found.");
			return result;
		}
		
		if(conn == null){
			logger.error("Connection is null.  Cannot decrypt!");
			return result;
		}
		
		if(alias != null && alias.length() > 0) {
			// The alias row is joined to the DSM row whose ref_hash equals the alias key_hash, and
			// the alias is bound as a parameter.
			String query = "SELECT reference_no, key_hash, account_no FROM lp_dsm_table T " +
					",lp_dsm_alias A " +  
					"  WHERE A.key_hash = T.ref_hash" +
					" AND A.account_alias = ?";
			
			logger.debug("Your alias is : "+ query);
			
			String refNo = null;
			String encodeString = null;
			String hashNo = null;
			
			try{
				
				stmt = conn.prepareStatement(query);
				stmt.setString(1, alias);
				resultSet = stmt.executeQuery();
					
				// Only the first matching row is used; any further rows are ignored.
				if(resultSet.next()){
					hashNo = resultSet.getString(2);
					refNo = resultSet.getString(1);
					encodeString = resultSet.getString(3);
					// All three columns must be present, although key_hash is only checked and
					// never used after this.
					if(hashNo != null && encodeString != null && refNo != null){
						// set the system properties
						AspectDSM dsm = new AspectDSM();
						// The runtime key is the row's reference_no, so each alias is decrypted
						// under the key recorded with its own DSM row.
						dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", refNo);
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
															
						// The instance above only carries the settings. A new instance is
						// initialised after they are in place, and init,
						// createNewEncryptableObject, setParm, decrypt and getParm must run in
						// this order.
						dsm = new AspectDSM();
						dsm.init();
						dsm.createNewEncryptableObject();
						dsm.setParm(DSMValues.PROP_UUENCODED_VALUE, encodeString);
						dsm.decrypt();
														
						result = (String) dsm.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);										
					} else {
						logger.error("Missing data - Cannot decrypt !!!");
						return result;
					}										
				} else {
					logger.error("Sorry record cannot found !!!");
				}						
						
			} catch(SQLException e) {
				throw e;
			} finally{				
				try {
					if(resultSet != null)
						resultSet.close();
					
					if(stmt != null)
						stmt.close();
					
				} catch (SQLException e) {
					throw e;
				}				
			}
					
		} else {
			logger.error("Alias is null.  Cannot decrypt !!!");
		}
			
		return result;
	}
	
	/**
	 * Return actual account number from a alias, using its own DSM connection
	 * @param alias the alias number
	 * @return Actual account number
	 */
	public String decrypt(String alias) throws SQLException, ClassNotFoundException{
			
		// Same lookup and decryption as the overload above, but on a connection from
		// DSMDatabaseConnection.getInstance(). That connection is closed here along with the
		// statement and result set, and the ClassNotFoundException from obtaining it is rethrown.
		String result = null;
		DatabaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;

		if(this.success == false){
			logger.error("Decryptor fail to create. Aspect directory isnot found.");
			return result;
		}
		
		if(alias != null && alias.length() > 0) {
			// The same query as the other overload, written with an explicit JOIN.
			String query = "SELECT reference_no, key_hash, account_no FROM lp_dsm_table T JOIN lp_dsm_alias A on A.key_hash = T.ref_hash "  
					+ " WHERE A.account_alias = ?";
							
			logger.info("Your alias is : " + query);
					
			String refNo = null;
			String encodeString = null;
			String hashNo = null;
					
			try{

				conn = DSMDatabaseConnection.getInstance();						
				stmt = conn.prepareStatement(query);
				stmt.setString(1, alias);
				resultSet = stmt.executeQuery();

				if(resultSet.next()){
					hashNo = resultSet.getString(2);
					refNo = resultSet.getString(1);
					encodeString = resultSet.getString(3);
							
					if(hashNo != null && encodeString != null && refNo != null){
						// set the system properties
						AspectDSM dsm = new AspectDSM();
						dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", refNo);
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
																
						dsm = new AspectDSM();
						dsm.init();
						dsm.createNewEncryptableObject();
						dsm.setParm(DSMValues.PROP_UUENCODED_VALUE, encodeString);
						dsm.decrypt();
															
						result = (String) dsm.getParm(DSMValues.PROP_UNENCRYPTED_VALUE);										
					 } else {
					 	logger.error("Missing data - Cannot decrypt !!!");
					 	return result;
					 }
				} else {
					logger.error("Sorry record cannot found !!!");
				}
						
			} catch(SQLException e) {
				throw e;
			} catch (ClassNotFoundException e){
				throw e;
			} finally{				
				try {
					if(resultSet != null)
						resultSet.close();
							
					if(stmt != null)
						stmt.close();
							
					if(conn != null)
						conn.close();				
							
				} catch (SQLException e) {
					throw e;
				}				
			}
					
		} else {
			logger.error("Alias is null.  Cannot decrypt !!!");
		}
			
		return result;
	}

	/**
	 * Manual check run with the home directory as args[0]. It decrypts the fixed alias only when
	 * the fixed tender code is among the encrypted tenders. Running with no argument exits with
	 * status 0.
	 */
	public static void main(String[] args) {
		if(args.length < 1){
			logger.error("Please provide the alphome director !!!");			
			System.exit(0);
		}
		
		Decryptor dr = new Decryptor(args[0]);
		String alias = "5MEDIUFKUEKN";
		int tendCode = 44;
		DatabaseConnection conn = null;
		
		try{
			// One connection serves both calls. decrypt(alias, conn) leaves it open, so it is
			// closed once in the finally block.
			conn = DSMDatabaseConnection.getInstance();
			 		
			Vector encTend = dr.getEncryptTender(conn);
			
			if(encTend.contains(new Integer(tendCode))){
				String no = dr.decrypt(alias, conn);
				logger.info("Account_no of " + alias +" is: " + no);
			} else {
				logger.info("This is unencrypt account");
			}
				
		}			
		catch (SQLException e)
		{
			logger.error(e.getMessage());
		}
		
		catch (ClassNotFoundException e){
			logger.error(e.getMessage());
		} finally{
			try{
				if(conn != null){
					conn.close();
				}
			} catch(SQLException e){
				logger.error("Connection cannot close !!!");
			}			
		}		
	}
}
