package com.torvaza.dsm.util;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.decrypt.Decryptor;
import com.torvaza.dsm.tools.Base64Utility;
import com.torvaza.dsm.tools.DSMToolBox;
import com.torvaza.dsm.tools.KeyWrapper;

import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  Rebuilds LP_DSM_TABLE with a new reference hash (MD5 hex of each
 *  unwrapped key) and, on SQL Server, recreates LP_DSM_ALIAS joined
 *  against the new hashes.
 */

public class ConvertRefHash {
	private static Logger logger = Logger.getLogger(Decryptor.class);
	
	public static void main(String[] args) {
		if (args.length < 1) {
			logger.error("Please provide the Aspect home directory.");
			return;
		} // if
				
		DatabaseConnection connection = null;
		Statement stmt = null;
		Statement uStmt = null;
		ResultSet rs = null;
		String insertsql = "INSERT INTO lp_dsm_table VALUES ('";
		try {
		    	 // Get the properties 
		    	 PropertiesReader propertiesReader = new PropertiesReader();
		    	 propertiesReader.readProperties(args[0].concat("/config/torvaza.properties"));
		    	 KeyWrapper kw = new KeyWrapper();
		    	 kw.init();
		    	 connection = DSMDatabaseConnection.getInstance();
		    	 connection.setAutoCommit( false );
		    	 Vector<KeyRow> allKeyRows = getAllKey(connection);
		    	 if (null == allKeyRows) {
		    	 	throw new Exception("New column (NEW_HASH) not applied to LP_DSM_TABLE!");	 
		    	 }
		    	 stmt = connection.createStatement();
		    	 // deleted in the same transaction as the new rows, so that a failure keeps the keys
		    	 stmt.execute("DELETE FROM lp_dsm_table");
		    	 int cnt = allKeyRows.size();
		    	 byte[] keyBytes;
		    	 byte[] newkeyhash = null;
		    	 KeyRow row = null;
		    	 MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		    	 String strKeyHash;
		         for (int kC = 0; kC < cnt; kC++) {
		        	 row = allKeyRows.elementAt(kC);

		        	 keyBytes = kw.unwrap(Base64Utility.decode(row.getKey())).getEncoded();
		        	 newkeyhash = md5Digest.digest(keyBytes);
		        	 // raw hex string...
		        	 strKeyHash = DSMToolBox.hexEncode(newkeyhash);
		        	 String innerquery;
		        	 if ( connection.isMssqlserver() ) {
							innerquery = insertsql + row.getKey() + "', '" + 
									row.getDate() +
		                           "', '" + strKeyHash + "', '" + 
		                           escapeSingleQuote(row.getHash()) + "')";
		                 
		        	 } else {
						innerquery = insertsql + row.getKey() + "', to_date('" + 
							row.getDate() +
		                        "', 'yyyy-mm-dd'), '" + strKeyHash + "', '" + 
		                        escapeSingleQuote(row.getHash()) + "')";
		                 
		        	 }
		          logger.debug(innerquery);
		          stmt.addBatch(innerquery);
		        } // for
			 stmt.executeBatch();

			 if (connection.isMssqlserver()) {
				 stmt.execute("if exists (select * from dbo.sysobjects where id = object_id(N'[dbo].[LP_DSM_ALIAS2]') and OBJECTPROPERTY(id, N'IsUserTable') = 1) drop table [dbo].[LP_DSM_ALIAS2]");
				 stmt.execute("SELECT ACCOUNT_ALIAS, ACCOUNT_NO, ref_hash as key_hash, SHA_HASH INTO dbo.LP_DSM_ALIAS2 FROM LP_DSM_ALIAS JOIN LP_DSM_TABLE ON ltrim(rtrim(KEY_HASH)) = ltrim(rtrim(NEW_HASH)) OR ltrim(rtrim(key_hash)) = ltrim(rtrim(substring(new_hash, 2, len(new_hash))))");
				 stmt.execute("drop table lp_dsm_alias");
				 stmt.execute("alter table lp_dsm_table drop column new_hash");
				 stmt.execute("EXEC sp_rename 'lp_dsm_alias2', 'lp_dsm_alias'");
			 	}
			 
		         if ( !connection.getAutoCommit() ) {
		        	 connection.commit();
		         } // if !autocommit
		    } // normal try
		        
		    catch ( Exception e) {
		    	e.printStackTrace();
		    	logger.error(e.getMessage());
		    	try {
		    		if (connection != null) connection.rollback();
		    	} catch (SQLException se) {
		    		logger.error(se.getMessage());
		    	}
		    }// catch
		    
		    finally {
		        try {
		          if ( rs != null ) rs.close();
		          if ( stmt != null ) stmt.close();
		          if ( uStmt != null ) uStmt.close();
				  if (connection !=null)
				      connection.close(); 
		        } catch (Exception e) {
		        		e.printStackTrace();
		        		logger.error(e.getMessage());
		        } // inner try/catch
		    } // finally
		    
	} // main


	/**
	 * Doubles every single quote so the value can be used inside an SQL literal.
	 * @param s
	 * @return the escaped string, or s itself if it is null or empty
	 */
	private static String escapeSingleQuote(String s) {

		StringBuffer sb = new StringBuffer();

		if ((s != null) && (s.length() > 0)) {
			int idx;
			int l = s.length();

			for (idx = 0; idx < l ; idx++) {
				sb.append(s.charAt(idx));
				if (s.charAt(idx) == '\'') {
					sb.append('\'');
				} //if
			} //for

			return sb.toString();
		}
		else {
			return s;
		}
	}

	/**
	 * This method creates a vector that includes instances of the KeyRow
	 * class. This class is used mainly to fill in the fields in the new
	 * table.  Returns null if there's an error.
	 * @param conn
	 * @return a Vector of type KeyRow
	 */
	public static Vector getAllKey(DatabaseConnection conn) {
			Vector<KeyRow> keyRows = new Vector<KeyRow>();
		    String query = "select * from lp_dsm_table";
		    Statement stmt = null;
		    ResultSet rs = null;
		    KeyRow keyRow = null;
		    
		    try {

		        stmt = conn.createStatement();
		        rs =  stmt.executeQuery(query);

		        while (rs.next() ) {
					keyRow = new KeyRow(rs.getString(1), rs.getTimestamp(2),
							 rs.getString(3));
					// fails if the NEW_HASH column is missing
					rs.getString(4);
		            keyRows.addElement(keyRow);
		        } //while

		     } catch (SQLException e) {
		    	keyRows = null;
		         logger.error("Convert hash: " + e.getMessage());
		     } finally {
		         try {
		            if (stmt != null ) stmt.close();
		         } catch (SQLException e) {
		         		logger.error("Convert hash: " + e.getMessage());
		         } // inner try/catch
		     } // finally
			return keyRows;
		} // getAllKey

	
}
