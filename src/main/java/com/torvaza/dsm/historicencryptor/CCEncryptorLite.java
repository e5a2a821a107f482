/*
 * Builds a tab-separated alias table for account numbers stored in the database, on top of the
 * CCEncryptor base class. execute opens the database connection and writes a command script
 * holding three looked-up column names. It sets the key size from the ref_hash column and picks a
 * driver-specific query that gathers account numbers with leading zeros stripped. That query goes
 * to the inherited generateCCFile, whose output file CCNumber.txt is then read line by line by
 * generateAliasTable. For each account, generateAliasTable writes an alias, a digest, a fixed
 * validation value, a reference digest, the account itself and a masked copy to aliasOut.txt. main
 * runs the whole sequence from a directory argument and turns the result into the process exit
 * code.
 */
package com.torvaza.dsm.historicencryptor;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.AliasMaker;
import com.torvaza.dsm.tools.DSMToolBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CCEncryptorLite extends CCEncryptor
{   
        private static Logger logger = Logger.getLogger(CCEncryptorLite.class);
        /**
         * Taken from the package manifest; getImplementationVersion returns null when that
         * attribute is unknown, and the startup log then shows "null".
         */
        private static final String VERSION_NO        = CCEncryptorLite.class.getPackage().getImplementationVersion();
        /**
         * Removing the dollar signs leaves only the revision text for the startup log line.
         */
        private static final String MODULE_REVISION_NO = "$Revision: 1.5 $".replaceAll("\\$", "");
        
        public CCEncryptorLite()
        {
            // No home directory is set, so the script path built in execute starts with "null".
            this(null, null);
        }
        
        public CCEncryptorLite(String path)
        {
            this(null, path);
        }
        
        /**
         * path is the application home; its cmd folder must already exist, since FileWriter does
         * not create missing directories.
         */
        public CCEncryptorLite(String sqlstm, String path)
        {
            m_sqlStm = sqlstm;
            m_ALPHome = path;
        }
        
        public boolean execute()
        {
            boolean result = false;
        
            try
            {
                // The connection is closed in the finally block on every path and is also handed
                // to the base class below.
                conn = DSMDatabaseConnection.getInstance();                
                
                // The three names returned here go unchanged into the script below as
                // CREDIT_DETAIL, TENDER_DETAIL and APP_VOID_DETAIL.
                String creditDetailColumnName = getTablColName( conn, "credit_detail", "lp_dsm_alias" );
                String tenderDetailColumnName = getTablColName( conn, "tender_detail", "lp_dsm_alias" );
                String voidDetailColumnName   = getTablColName( conn, "app_void_detail", "lp_dsm_alias" );
                
                /*
                 * Write a text file meant to be utility that sets some env variables.
                 */
                FileWriter fileWriter = new FileWriter(m_ALPHome + "/cmd/setDSMvars.cmd");
                // "@echo OFF" followed by SET lines makes a Windows batch file, and an existing
                // file at this path is overwritten.
                fileWriter.write( "@echo OFF \n" );
                fileWriter.write( "SET CREDIT_DETAIL=" + creditDetailColumnName + "\n" );
                fileWriter.write( "SET TENDER_DETAIL=" + tenderDetailColumnName + "\n" );
                fileWriter.write( "SET APP_VOID_DETAIL=" + voidDetailColumnName + "\n" );

                if ( fileWriter!=null )
                {
                   fileWriter.close();
                 }
                // The key size is taken from the display size of the ref_hash column.
                AspectProtoKey.m_key_size = conn.createStatement().executeQuery("SELECT ref_hash from LP_DSM_TABLE").getMetaData().getColumnDisplaySize(1);
                // Set the connection to be used by functions in the base class, e.g. generateCCFile
                this.setConnection(conn);
                // The first file receives the queried accounts and becomes the input of
                // generateAliasTable; the second receives the alias table.
                String ccfile = makeFilePath("CCNumber.txt");
                String aliasfile = makeFilePath("aliasOut.txt");
                    
                logger.info("START ENCRYPTING ..............");        
                
                String sqlStm;
                // Any driver whose name contains "oracle" in any letter case gets the first query;
                // every other driver gets the PATINDEX form.
                if (conn!=null && conn.getDbDriver().toLowerCase().indexOf("oracle")>=0) {
                	// Three sources are combined: all credit_detail rows, app_void_detail rows
                	// with credit_ind = 1, and tender_detail rows whose tender code has
                	// tender_encrypt = 1. Each value loses surrounding spaces and leading zeros,
                	// so ' 00123 ' becomes '123', and the outer DISTINCT removes duplicates across
                	// the sources.
                	sqlStm = "SELECT DISTINCT account_no FROM (" +
    				"SELECT DISTINCT  trim(leading '0' from ltrim(rtrim(account_no)))  as account_no FROM credit_detail " + 
    				"  UNION ALL "  + 
    				" SELECT DISTINCT trim(leading '0' from ltrim(rtrim(account_no)))  as account_no FROM app_void_detail" +
    				"  WHERE " +
    				" credit_ind = 1" +
    				"  UNION ALL " +
    				" SELECT DISTINCT trim(leading '0' from ltrim(rtrim(D.account_no)))  as account_no " + 
    				" FROM tender_detail D, tender_codes C " + 
    				" WHERE D.tender_cd = C.tender_cd  "  +
    				" AND C.tender_encrypt = 1 ) M" ;
                }
                else
                	sqlStm = "SELECT account_no FROM (SELECT DISTINCT " + 
    				" SUBSTRING(account_no, PATINDEX('%[^0]%', account_no)," + 
    				" (len (account_no)- PATINDEX('%[^0]%', account_no)+ 1 )) as ACCOUNT_NO" + 
    				" FROM ( SELECT DISTINCT D.account_no  FROM tender_detail D " + 
    				" JOIN tender_codes C ON D.tender_cd = C.tender_cd " + 
    				" WHERE  C.tender_encrypt = 1" + 
    				" UNION ALL SELECT DISTINCT account_no " + 
    				" FROM app_void_detail WHERE account_no <> '0' AND credit_ind = 1" + 
    				" UNION ALL SELECT DISTINCT account_no " + 
    				" FROM credit_detail  ) R" + 
    				" ) M WHERE PATINDEX('%[^0]%', account_no) > 0 ";
                // In the non-Oracle query PATINDEX finds the first non-zero character and
                // SUBSTRING keeps everything from there, so '00123' gives '123'. The outer WHERE
                // drops values with no such character, such as '000', and app_void_detail values
                // equal to '0' are excluded inside.
                logger.debug(sqlStm);

                // setSqlStm has to come before generateCCFile, whose output file is the input read
                // by generateAliasTable.
                this.setSqlStm(sqlStm);
                generateCCFile( ccfile );
                
                // execute reports success only when generateAliasTable returns true.
                if( generateAliasTable( ccfile, aliasfile ) )
                {
                    result = true;
                }
                // The commit is reached whenever no exception was thrown, even if
                // generateAliasTable returned false.
                conn.commit();
            }
            catch( Exception e )
            {
                // Any failure above, including writing the script, lands here and leaves result
                // false.
                logger.error( e.getCause(), e );
            }
            finally {
            	try {
					// Close errors are swallowed so they cannot change the returned result.
					if (conn != null) conn.close();
				} catch (SQLException e) {
				}
        	}
            return result;
        }
        
        /**
         * This method creates the alias, alias hash, key validation hash and reference hash table.
         * @return true if success
         */
        @Override
        public boolean generateAliasTable( String inputFilePath, String outputFilePath )
        {
            // Stays false unless every line of the input file has been read and written.
            boolean success = false;
            MessageDigest shaDigest;
            MessageDigest md5Digest;
            
            try
            {
                final String SHA_DIGEST      = "SHA-256";                
                String hashAlgorithmSpecified;
                
                // A system property can replace SHA-256 with any algorithm name the installed
                // providers know. An unknown name raises NoSuchAlgorithmException, and the method
                // returns false before any file is opened.
                if ( null != ( hashAlgorithmSpecified = System.getProperty( "com.torvaza.ccencrypt.hashAlgorithm" ) ) )
                {
                    shaDigest = MessageDigest.getInstance( hashAlgorithmSpecified );
                }
                else
                {
                    shaDigest = MessageDigest.getInstance( SHA_DIGEST );
                }
                
                // MD5 is used only for the reference hash. It is the digest of the upper-case hex
                // text of the account digest, not of its raw bytes.
                md5Digest = MessageDigest.getInstance("MD5");
            }
            catch ( NoSuchAlgorithmException e )
            {
                logger.error( e.getCause(), e );
                return false;
            }
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            FileWriter fw = null;
            // A single AliasMaker is created per call and asked for one alias per account line.
            AliasMaker aliasMaker = new AliasMaker();
            try
            {
                fis = new FileInputStream( inputFilePath );
                isr = new InputStreamReader( fis );
                br = new BufferedReader( isr );
                fw = new FileWriter( outputFilePath );
                
                String alias = null, hashedAccount = null, keyValid = null, referenceHashHex = null;
                String account;
                // Each line is taken as one account number exactly as read. digest() resets the
                // digest objects, so the same instances serve every line. getBytes uses the
                // platform default charset.
                while ( ( account = br.readLine() ) != null )
                {
                    // get the digest
                    hashedAccount = DSMToolBox.hexEncode( shaDigest.digest( ( account.getBytes() ) ) ).toUpperCase();
                    // The alias keeps the first digit of the number in front
                    alias = account.substring( 0, 1 ) + aliasMaker.createAlias();
                    // With alias format "8", an alias longer than the account is cut to the
                    // account length; for a 16-digit account and a 19-character alias, the first
                    // 16 characters remain. An empty line makes substring(0, 1) throw, which ends
                    // in the generic handler below.
                    if ("8".equalsIgnoreCase(System.getProperty("com.torvaza.DSM.alias.format"))) {
                    	if( alias.length() > account.length() ) //check to prevent overwriting the last digit of the key (debit card or possible variations)
                    		alias = alias.substring(0, account.length());
                    }
                    // Now compute the referenceHash...
                    referenceHashHex = DSMToolBox.hexEncode( md5Digest.digest( ( hashedAccount.getBytes() ) ) ).toUpperCase();
                    // The validation column holds this same 32-character value on every row.
                    keyValid = "99999999999999999999999999999999";
                    
                    String masked = maskThis(account);
                    // Column order is fixed: alias, account digest, validation value, reference
                    // hash, the account in clear and its masked form.
                    fw.write( alias.trim() + "\t" + hashedAccount.trim() + "\t" + keyValid.trim() + "\t" + referenceHashHex.trim() + "\t" + account + "\t" + masked + '\n' );
                }
                
                success = true;
            }
            catch ( FileNotFoundException e )
            {
                
                e.printStackTrace();
                logger.error(e.toString());
                // File and I/O failures end the whole process with exit code 1, so callers never
                // see false from these cases.
                System.exit( 1 );
            }
            catch ( IOException e )
            {
              
                e.printStackTrace();
                logger.error(e.toString());
                System.exit( 1 );
            }
            catch ( Exception e )
            {
                logger.error(e.toString());
                e.printStackTrace();
                System.exit( 1 );
            }
            finally
            {
                try
                {
                    br.close();
                    isr.close();
                    fis.close();
                    // Closing fw flushes the written rows to the output file.
                    fw.close();
                }
                catch ( Exception e )
                {
                    
                    logger.error(e.toString());
                    e.printStackTrace();
                }
            }
            return success;
        }
        
        protected String maskThis(String str) {
        	// len is one less than the length, so the loop writes length minus four 'x' marks, and
        	// with "****" the pattern is as long as the input. For "4111111111111111" this gives
        	// 12 'x' then "****" and the result "XXXXXXXXXXXX1111". Strings of four or fewer
        	// characters come back unmasked, and an empty string gives "".
        	int len = str.length() - 1;
        	StringBuffer buf = new StringBuffer();
        	for (int i=0; i<len-3; i++)
        		buf.append("x");
        	buf.append("****");
        	return mask(buf.toString(), str, "X"); //only the last four characters stay visible
        }
        
        // '*' in the pattern copies the next character of s, 'x' puts maskChar, anything else is copied as is
        protected String mask(String mask, String s, String maskChar) {
        	String ret = "";
        	// A null pattern or null input returns the empty string.
        	boolean cont = mask != null & s != null;
        	if (cont) {
        		char[] m = mask.toCharArray();
        		char[] sa = s.toCharArray();
        		String repl = maskChar;
        		int i = 0;
        		int indx = 0;
        		// Both indexes advance together, so the loop stops at whichever of pattern or
        		// input runs out first.
        		cont = i < m.length & indx < sa.length;
        		while (cont) {
        			char c = m[i];
        			switch (c) {
        			case '*': 
        				ret += sa[indx]; 
        				break;
        			case 'x': 
        				// A null maskChar makes an 'x' drop the character instead of replacing it.
        				ret += repl==null?"":repl; 
        				break;
        			default: 
        				ret += m[i]; 
        				// A literal pattern character consumes no input, because indx is stepped
        				// back here and forward again below. For example, pattern "**-**" on
        				// "1234" gives "12-34".
        				indx--;
        			}
        			i++;
        			indx++;
        			cont = i < m.length & indx < sa.length;
        		}
        	}
        	return ret;
        }
        
        /**
         * The application home must be the first argument; without it the process logs an error
         * and exits with 1. The properties file under that home's config folder is loaded first,
         * then the startup lines are logged and the encryptor runs. A successful execute exits
         * with 0, any other outcome with 1.
         */
        public static void main( String[] args )
        {
            /*
             * The ALPHOME is required to make the app able to find its own properties file
             */
            if ( args.length < 1 )
            {
                logger.error( "!!! CRITICAL ARGUMENT MISSING.  Contact Harborline Systems for Technical Support." );
                System.out.println( "You need a directory parameter to run the app" );
                System.exit( 1 );
            }
            PropertiesReader propsReader = new PropertiesReader();
            propsReader.readProperties( args[0].concat( "/config/torvaza.properties" ) );
            
            logger.info( "" );
            logger.info( MODULE_REVISION_NO + "(build " + VERSION_NO + ")" );
            logger.info( "Copyright (c) 2009 Harborline Systems, Example City" );
            
            // The same directory becomes m_ALPHome, under which execute writes the cmd script.
            CCEncryptorLite ccae = new CCEncryptorLite( args[0] );
            
            if ( ccae.execute() )
            {
                System.exit( 0 );
            }
            System.exit( 1 );
        }

}
