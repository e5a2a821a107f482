/*
 * Batch job that gives every historic account number an encrypted alias. main reads the properties
 * and connects, then writes a command file listing the columns of three detail tables with the
 * account columns replaced. It sets the key size from the width of the ref_hash column and selects
 * the distinct account numbers with their leading zeros stripped. generateCCFile writes those
 * numbers to an account file, one per line, and generateAliasTable encrypts each line into a
 * tab-separated alias file. The connection and SQL must be set before generateCCFile runs, and
 * generateAliasTable reads the file that generateCCFile writes.
 */
package com.torvaza.dsm.historicencryptor;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.Constant;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CCEncryptor {
	/**
	 * application version
	 */
		
	private final static String VERSION_NO = Constant.VERSION_NO;
	
	/**
	 * app name
	 */
	protected static final String APP_NAME = "Northwind Data Services, Historic Encryptor";
	/**
	 * copyright info string
	 */
	protected static final String COPYRIGHT = "(c) Northwind Data Services, Inc.";

	protected static final String ERROR_MESSAGE = "!!! CRITICAL ARGUMENT MISSING.  Contact Northwind Data Services for Technical Support.";

	/**
	 * log4j logger
	 */
	private static Logger logger = Logger.getLogger(CCEncryptor.class);
	
	/**
	 * Query whose first column generateCCFile writes out; it must be set before that call.
	 */
	protected String m_sqlStm;
	
	/**
	 * Prefix that makeFilePath puts before m_subDir and the file name.
	 */
	protected String m_ALPHome;
	
	public final String m_subDir = "/work/dsm_";
	
	public final String m_dsmTable = "lp_dsm_alias";
	
	static final int INC_TYPE = 1;
	
	/**
	 * Read only by generateCCFile; main sets it through setConnection.
	 */
	protected DatabaseConnection conn;
	
	public CCEncryptor(){		
		this(null, null);
	}
	
	/**
	 * @param ALPHome
	 */
	public CCEncryptor(String ALPHome){		
		this(null, ALPHome);
	}
	
	/**
	 * @param sql
	 * @param ALPHome
	 */
	public CCEncryptor(String sql, String ALPHome){
		m_sqlStm = sql;
		m_ALPHome = ALPHome;
	}
	
	/**
	 * @param sql
	 */
	public void setSqlStm(String sql){
		m_sqlStm = sql;		
	}
	
	public void setHomeDir(String rootDir){
		m_ALPHome = rootDir;		
	}
	
	/**
	 * @param conn
	 */
	public void setConnection(DatabaseConnection conn){
		this.conn = conn;
	}
	
	/**
	 * Trims the account and strips its leading zeros; an all-zero account becomes "0"
	 */
	protected String removeLeadingZero(String account){
		// method to remove leading zero
		String result = "";
		int index = 0;
		
		if(account != null && account.length() > 0){
											
			// Trimming comes first. For example, " 00120 " becomes "00120", the loop stops at
			// index 2 and "120" is returned, while "000" runs the index to 3 and returns "0".
			String cleanString = account.trim();
			
			int length = cleanString.length();
			
			while(index < length && cleanString.charAt(index) == '0'){
				index++;
			} 
			
			if(cleanString != null && index < cleanString.length()){
				result = cleanString.substring(index);			
			} else if(cleanString != null && index == cleanString.length()){
				result = "0";
			} else {
				result = cleanString;
			}			
		}
						
		return result;
	}
	
	/**
	 * @param inputString
	 * @return
	 */
	protected static boolean isNumeric(String inputString){
		// True only for a non-empty string made entirely of characters that Character.isDigit
		// accepts, which includes non-ASCII digits. For "12a" the loop stops at index 2, short of
		// the length 3, so the result is false.
		boolean expr = false;
		
		int index = 0;
		if(inputString != null && inputString.length() > 0){
			while(index < inputString.length() && Character.isDigit(inputString.charAt(index))){
				index++;
			}
			
			if(index == inputString.length()){
				expr = true;
			}			
		}
		
		return expr;
	}
	
	
	/**
	 * Writes alias, encoded value, key hash, SHA value and the raw line, tab-separated, per input
	 * line. Returns true only if every line was processed; a missing file or I/O error gives false.
	 */
	public boolean generateAliasTable(String inputFile, String outputFile){
		// to generate the new file
		
		boolean success = false;
		// One instance is initialised once and reused; each input line gets its own encryptable
		// object on it.
		AspectDSM dsm = new AspectDSM();

		dsm.init();
		
		FileInputStream fstream = null;
		InputStreamReader reader = null;
		BufferedReader in = null;
		FileWriter fwstream = null;
		
		try{
			fstream = new FileInputStream(inputFile);
			reader = new InputStreamReader(fstream);	
			in = new BufferedReader(reader);			
			fwstream = new FileWriter(outputFile);
						 
			String line = null;
			String encodeString = null;
			String alias = "";
			String value = "";
			String hashKey = "";
			
			while((line = in.readLine()) != null ){
				dsm.createNewEncryptableObject();
				dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, line);
				dsm.encrypt();				
				
				encodeString = (String) dsm.getParm(DSMValues.PROP_UUENCODED_VALUE);
				alias = (String) dsm.getParm(DSMValues.PROP_DSM_ALIAS);
				// When the alias.format system property is "8", the alias is cut to the input's
				// length. A 6-character line with a 12-character alias keeps the alias's first 6
				// characters.
				if ("8".equalsIgnoreCase(System.getProperty("com.torvaza.DSM.alias.format"))) {
					if (alias.length() > line.length()) {
						alias = alias.substring(0, line.length());
					}
				}
				
				// The "" + prefix turns a null value into the text "null" instead of failing on
				// trim below.
				value = "" + dsm.getParm(DSMValues.PROP_DSM_SHA_VALUE);
				hashKey = "" + dsm.getEncryptKeyHash();
											
								
				// Column order is alias, encoded value, key hash, SHA value, raw line. Only the
				// first four are trimmed.
				fwstream.write("" + alias.trim() + "\t" + encodeString.trim() + "\t" + hashKey.trim() + "\t" + value.trim() + "\t" + line + "\n");
								
				} // end while
					
			success = true;
			
		} catch(FileNotFoundException e){
			e.printStackTrace();
			logger.error(e.toString());
		} catch(IOException e){
			e.printStackTrace();
			logger.error(e.toString());
		} catch(Exception e){
			logger.error(e.toString());
			e.printStackTrace();
		} finally {
			try{
				in.close();
				reader.close();
				fstream.close();
				fwstream.close();
			}catch(Exception e){
				logger.error(e.toString());
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	/**
	 * @param rs
	 * @param accountFile
	 * @throws IOException
	 * @throws SQLException
	 */
	protected void writeToFile(
			ResultSet rs, 
			String accountFile) throws IOException, SQLException {
		 
		
		 // Column 1 of each row goes on its own line; a null value is written as the text "null".
		 FileWriter fwriter = new FileWriter(accountFile);		
	     
		 while(rs.next()) {		 			 	
			 fwriter.write(rs.getString(1) + "\n");		      						
		 }

		 fwriter.close();			
	}
			
	
	/**
	 * @param outputFile
	 * @return
	 */
	public boolean generateCCFile(String outputFile){
		ResultSet rs = null;
		boolean success = true;
		
		try{
			// Needs setConnection and setSqlStm first. If no connection is set, the
			// NullPointerException is caught below and the method returns false.
			PreparedStatement pstmt = conn.prepareStatement(m_sqlStm);
			rs  = pstmt.executeQuery();
			
			writeToFile(rs, outputFile);
			
			if(rs != null){
				rs.close();
			}
			pstmt.close();				
				
		} catch(SQLException e){
			success = false;
			e.printStackTrace();
		} catch(Exception e){
			success = false;
			e.printStackTrace();		
		}
		return success;		
	}
	
	/**
	 * @param fileName
	 * @return
	 */
	public String makeFilePath(String fileName){
		// With home "C:/alp" and "CCNumber.txt" the path is "C:/alp/work/dsm_CCNumber.txt", after
		// which each "/" is replaced by the platform separator.
		String path = this.m_ALPHome + this.m_subDir + fileName;
		String delimiter = "";
			
			
		
		if("\\".equalsIgnoreCase(System.getProperty("file.separator"))){
			// replaceAll treats a backslash in the replacement as an escape, so a doubled
			// backslash is needed to insert a single one.
			delimiter = "\\\\";
		} else {
			delimiter = System.getProperty("file.separator");
		}
				
		path = path.replaceAll("/", delimiter);
		return path;
	}
		
	/**
	 * @param conn
	 * @param tabName
	 * @param dsmTab
	 * @return
	 */
	public String getTablColName(DatabaseConnection conn, String tabName, String dsmTab){
		Statement stmt = null;
		ResultSet rs = null;
		String colSt = "";
		 
		try{
			stmt = conn.createStatement();
			// The full table is queried only to read its column metadata.
			rs = stmt.executeQuery("SELECT * FROM " + tabName);
						
			// get our required value;
			ResultSetMetaData rssMetaData = rs.getMetaData();
					
			int colCount = rssMetaData.getColumnCount();
					
			// Columns (store_id, account_no, dsm_ind) give "store_id,account_alias,'Y'":
			// account_no becomes account_alias, dsm_ind becomes the literal 'Y' and acct_no_mask
			// becomes cc_no_mask.
			for(int index = 1; index <= colCount; index++){
				String colName = rssMetaData.getColumnName(index);					
				if("account_no".equalsIgnoreCase(colName)){
					colSt += "account_alias" + ",";
				} else if("dsm_ind".equalsIgnoreCase(colName)){
					colSt += "'Y'" + ",";
				} else if("acct_no_mask".equalsIgnoreCase(colName)){
					colSt += "cc_no_mask" + ",";
				} else {
					colSt += colName + ",";
				}
			}
					
			if(colSt != null && colSt.length() >= 0){
				// Drops the trailing comma left by the loop.
				colSt = colSt.substring(0, colSt.length()-1);
			}
		} catch(SQLException e){
			// On error, whatever was built before the failure is returned, which is "" if the
			// query itself failed.
			logger.error(e.toString());
		} finally{
			try{
				if(rs != null){
					rs.close();
				}
								
				if(stmt != null)
					stmt.close();
											
			}catch(SQLException e){
				logger.error(e.toString());
			}				
		}

		return colSt;
	}
	
	public static void main(String[] args){		
		/**
		 * check args
		 */
		if(args.length < 1){
			// Without the home directory there is no properties file or output location, so the
			// run exits with status 1.
			logger.error(ERROR_MESSAGE);
			System.out.println("You need a directory parameter to run the app");
			System.exit(1);
						
		}

		PropertiesReader reader = new PropertiesReader();
		reader.readProperties(args[0].concat("/config/torvaza.properties"));
		String accFile = "";
		String outFile = "";				
		CCEncryptor encrypter = null;
		DatabaseConnection conn = null;
		String creditDetailCol = "";
		String tenderDetailCol = "";
		String appDetailCol = "";
		boolean failed = false;
				
		logger.info("");		
		logger.info(StringUtils.repeat("-", 74));
		logger.info(VERSION_NO);
		logger.info(COPYRIGHT);
			
		 			
		encrypter = new CCEncryptor(args[0]);		
		
		try{				
			// make connection			
			// get table column name
			conn = DSMDatabaseConnection.getInstance();
						
			// These column lists go into cmd/setDSMvars.cmd as SET lines, so the command script
			// can use them.
			creditDetailCol = encrypter.getTablColName(conn, "credit_detail", encrypter.m_dsmTable);
			tenderDetailCol = encrypter.getTablColName(conn, "tender_detail", encrypter.m_dsmTable);
			appDetailCol = encrypter.getTablColName(conn, "app_void_detail", encrypter.m_dsmTable);
						
			// write our colname to the command file for shell script
			FileWriter fstream = new FileWriter(args[0] + "/cmd/setDSMvars.cmd");
			fstream.write("@echo OFF \n");
			fstream.write("SET CREDIT_DETAIL=" + creditDetailCol + "\n");
			fstream.write("SET TENDER_DETAIL=" + tenderDetailCol  + "\n");
			fstream.write("SET APP_VOID_DETAIL=" + appDetailCol + "\n");
						
			if(fstream != null){
				fstream.close();
			}
						
			// initilize key size
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT ref_hash from LP_DSM_TABLE");
				
			// The key size comes from the display width of the ref_hash column and is set before
			// any encryption below runs.
			AspectProtoKey.m_key_size = rs.getMetaData().getColumnDisplaySize(1);
			rs.close();
			stmt.close();
				
			// add connection to our object
			encrypter.setConnection(conn);
						
			accFile = encrypter.makeFilePath("CCNumber.txt"); // get our account file
			outFile = encrypter.makeFilePath("aliasOut.txt"); // get our alias file
							
			if (args[0].charAt(args.length - 1) != '\\'){
				args[0]= args[0] + "\\";	
			}
											
			logger.info("START ENCRYPTING ..............");
					
			String sql = "";				
			// define SQL				
			if(conn != null && conn.getDbDriver().toLowerCase().indexOf("oracle") >= 0){							
				// Account numbers are trimmed and stripped of leading zeros, then made distinct
				// across credit_detail, credit rows of app_void_detail and tender_detail rows
				// whose tender is flagged for encryption.
				sql = "SELECT DISTINCT account_no FROM " +
							"(SELECT DISTINCT  trim(leading '0' from ltrim(rtrim(account_no)))  as account_no FROM credit_detail " +
							"  UNION ALL " +
							"  SELECT DISTINCT trim(leading '0' from ltrim(rtrim(account_no)))  as account_no FROM app_void_detail " +
							" WHERE  credit_ind = 1 " +		
							" UNION ALL " +							
							" SELECT DISTINCT trim(leading '0' from ltrim(rtrim(D.account_no)))  as account_no  FROM tender_detail D, tender_codes C " + 
							" WHERE D.tender_cd = C.tender_cd  " +
							"  AND C.tender_encrypt = 1 " +
							") M";

					
			} else {
				
				// Draws on the same three sources, stripping leading zeros with
				// PATINDEX/SUBSTRING. The outer filter drops values made only of zeros, and
				// app_void_detail rows equal to '0' are excluded too.
				sql = "SELECT account_no FROM "+
							"(SELECT DISTINCT  SUBSTRING(account_no, PATINDEX('%[^0]%', account_no), (len (account_no)- PATINDEX('%[^0]%', account_no)+ 1 )) as ACCOUNT_NO FROM "
							+"( SELECT DISTINCT D.account_no  FROM tender_detail D  JOIN tender_codes C ON D.tender_cd = C.tender_cd  WHERE  C.tender_encrypt = 1 " +     
									"UNION ALL " +
									"SELECT DISTINCT account_no  FROM app_void_detail WHERE account_no <> '0' AND credit_ind = 1 " +
									"UNION ALL SELECT DISTINCT account_no  FROM credit_detail  ) R ) " +
										 "M WHERE PATINDEX('%[^0]%', account_no) > 0 ";
						
							
			}
			
			logger.debug(sql);
			// set our sql to object 
			encrypter.setSqlStm(sql);
									

			// startGen file
			if(!encrypter.generateCCFile(accFile) || !encrypter.generateAliasTable(accFile, outFile)){
				throw new Exception("Historic encryption failed; nothing is committed.");
			}
				
			// Reached only when both files were produced.
			conn.commit();
						
		}catch(Exception e){
			logger.error(e.toString());
			e.printStackTrace();
			failed = true;
		} finally {
			try{
				// The plain account-number file is deleted on success and failure alike; the alias
				// file is kept.
				File file = new File(accFile);
				if(file != null && file.exists()){
					file.delete();						
				}
				
				if(conn != null){
					conn.close();
				}
			} catch(SQLException e){
				logger.error(e.toString());
				e.printStackTrace();
			}														
		}
		// A failure anywhere in the try block ends the process with status 1.
		if(failed){
			System.exit(1);
		}
		
	}
}
