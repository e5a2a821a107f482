/*
 * Re-encrypts account numbers in lp_dsm_alias whose key_hash names an older key in lp_dsm_table:
 * each value is decrypted with its old key's DSM object and encrypted again with the newest key's.
 * main reads the properties under the home directory given as the first argument, parses the flags
 * and picks one of three paths. The first dumps the table to a fixed-width file, rewrites that
 * file and loads it back after emptying the table. The second rewrites a tab-separated bulk-copy
 * export into another file, and the third runs batched UPDATE statements in place. The paths share
 * the key state (currentKeyHash, dsmCurrent, keyHashtable), the lazily opened db connection and
 * the record layout in columnName, columnSize and pos.
 */
package com.torvaza.dsm.reencryptor;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.ErrorHandler;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.ALPDSM;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.Constant;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.tools.DSMToolBox;
import com.torvaza.util.ALPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 *<p>ReEncryptor re-encrypts the account numbers stored in lp_dsm_alias that were
 *encrypted with older keys from lp_dsm_table, using the current (most recent) key.</p>
 *
 *<p>Please do backups before running this ReEncryptor.</p>
 *
 *<p>It commits every 1000 statements by default; the commit count is taken from the command line.</p>
 */
public class ReEncryptor
{
   /**
    * Release text logged by version and exitInfo and on the -v flag.
    */
   protected static final String VERSION = Constant.VERSION_NO;

   /**
    * Table read by dumpAliasTable; the other methods name lp_dsm_alias directly in their SQL.
    */
   String tableName = "lp_dsm_alias";

   /**
    * Column order here sets both the SELECT list in dumpAliasTable and the field order of every
    * fixed-width record; it must stay index-aligned with columnSize.
    */
   String[] columnName =  {"account_alias","account_no","key_hash","sha_hash"};
   
   /**
    * Width in characters of each fixed-width field, matching the varchar2 widths in
    * createAliasTable; the four sum to 134, the length of one record in the dump and output files.
    */
   int[] columnSize = {20,50,32,32};
   /**
    * Start offsets of the fields inside a record, filled by runReEncrytionAndOutput as running
    * sums {0, 20, 70, 102, 134}, so field i is the substring from pos[i] to pos[i+1];
    * reEncryptAndOutput and reLoadAlias read it, so it must be set before either runs.
    */
   int[] pos = null;

   /**
    * Home directory from the first argument; the properties file, the bulk-copy format file and
    * the work directory are all resolved under it.
    */
   private static String sAlpHome = "";

   /**
    * main sets it to alias.out unless -f is given; dumpAliasTable writes it and the file path
    * reads it back, while runBCP reads it as the tab-separated export.
    */
   String  filename = "";                             //input file of data from lp_dsm_alias
   protected static final String ERROR_MESSAGE = "!!! CRITICAL ARGUMENT MISSING.  Contact Northwind Safeguard for Technical Support.";
   protected static final String APP_NAME = "Northwind Safeguard, Historic Encryptor";
   protected static final String COPYRIGHT = "(c) Northwind Safeguard, Inc.";
   private static Logger logger=Logger.getLogger(ReEncryptor.class);
   /**
    * Number of statements that sets when batches are executed and committed; main replaces it with
    * the second argument, and the traces in reLoadAlias and run give the exact batch sizes.
    */
   int commitCount = 1000;
   /**
    * Set by -r; on Oracle, reLoadAlias then drops and recreates the table instead of truncating
    * it.
    */
   boolean RECREATE_ALIAS_TABLE = false;
   /**
    * Set by the load flag; runReEncrytionAndOutput then skips key loading and re-encryption and
    * only reloads outputfile into the table.
    */
   boolean LOAD_ONLY = false;

   /**
    * Set by the oracle flag; it selects the file path in main and suppresses the column-size hints
    * in reEncryptAndOutput, while reLoadAlias decides by checkOracle instead.
    */
   boolean isOracle = false;
   /**
    * True when the LP database URL contains sqlserver; runBCP then requires the alias.fmt format
    * file.
    */
   private static boolean isSQLServer = false;

   /**
    * Set at the start of each run method and read by timeIt.
    */
   Calendar startTime;
   /**
    * main sets it to encrypted.out, the bcp flag to work\out.bcp under the home directory, and -o
    * to any name; it holds the re-encrypted records that reLoadAlias loads.
    */
   String outputfile = "out.bcp";        //output file name

   /**
    * Maps each older key's trimmed ref_hash to an initialised DSM object for that key; getKeys
    * never puts the current key here, so an empty table means there is nothing to decrypt.
    */
   Hashtable keyHashtable = null;
   /**
    * ref_hash of the newest lp_dsm_table row as read, untrimmed; comparisons trim both sides.
    */
   String currentKeyHash = "";

   /**
    * DSM object for the newest key, used to encrypt every re-encrypted value; getKeys or
    * run(String[]) must initialise it first.
    */
   AspectDSM dsmCurrent = null;
   /**
    * Path set by getTempFile and removed by deleteTempFile.
    */
   String intermediateFile = "interm.tmp";

   /**
    * Connection shared by all methods, fetched lazily from DSMDatabaseConnection; timeIt closes
    * it.
    */
   DatabaseConnection db = null;

   /**
    *
    */
   public static void main(String[] args)
   {
      // main loads the properties named by the first argument, opens the database, then scans the
      // remaining arguments for flags before choosing a mode; rtn is the exit status, 0 on
      // success.
      int rtn = 1;

      try
      {
      	/**
      	 * read properties file, to get the lp database information
      	 */
      	new PropertiesReader().readProperties(args[0] + "/config/torvaza.properties");
        // Kept statically because runBCP and the bcp flag build paths from it.
        sAlpHome = args[0];
		DatabaseConnection db = DSMDatabaseConnection.getInstance();
		String url = System.getProperty("com.torvaza.db.LPURL");
		if (url != null && url.toLowerCase().indexOf("sqlserver") >= 0) {
		    isSQLServer = true;
		}
	
		// The key size used by AspectProtoKey comes from the display width the JDBC driver reports
		// for ref_hash; the rows of this query are not read.
		AspectProtoKey.m_key_size = db.createStatement().executeQuery("SELECT ref_hash from LP_DSM_TABLE").
		getMetaData().getColumnDisplaySize(1);
      	
         if (args.length < 1)
         {
            logger.error(ERROR_MESSAGE);
            System.out.println(ERROR_MESSAGE);
            System.err.println(ERROR_MESSAGE);
         }
         else if( args[0].compareToIgnoreCase("-v") == 0 || args[0].compareToIgnoreCase("-version") == 0)
         {
            //check the version of the program and terminate
            logger.info(VERSION);
         }
         else
         {
		   ReEncryptor reEncryptor = new ReEncryptor();
		   reEncryptor.version();         //branding

		   boolean isBcp = false;
		   boolean dbConn = false;
		   boolean changeSHA = false;

		   // Defaults for the file path; -f and -o below replace them.
		   reEncryptor.filename = "alias.out";
		   reEncryptor.outputfile = "encrypted.out";

		   //defined maximum number of encrypt operations before a commit
		   if (args.length > 1)
		   {
            // The second argument is parsed in base 10 as the commit count, e.g. 500; the loop
            // below also scans it as a flag, where a plain number matches none of the tests.
            reEncryptor.commitCount = Integer.parseInt(args[1], 10);
			}

		   String s = "";  //processing variable used to hold the command line argument
		   //process command line arguments
		   for (int j = 1; j < args.length; j++)
		   {
            // Flags are matched on the upper-cased text, the first four by substring, so -bcp, bcp
            // and BCPFILE all set isBcp; the others must match exactly, e.g. -f or -F.
            s = args[j].toUpperCase().trim();
			if( s.indexOf("BCP") >= 0)
			{
			   //read with bcp file
			   isBcp = true;
			   reEncryptor.outputfile = sAlpHome+"\\work\\out.bcp";
			}
			else if( s.indexOf("CHANGE_SHA") >= 0)
			{
			   //Recreate sha_hash;
			   changeSHA = true;
			}
			else if( s.indexOf("DATABASE") >= 0)
			{
			   //read from data base
			   dbConn = true;
			}
			else if (s.indexOf("ORACLE") >= 0)
			{
			   reEncryptor.isOracle = true;
			}
            else if (s.equals("-F"))
			{
			   // -f and -o consume the following argument and advance j past it.
			   reEncryptor.filename = args[++j];
			   logger.info("input file = " + reEncryptor.filename);
			}
            else if (s.equals("-O"))
			{
			   reEncryptor.outputfile = args[++j];
			   logger.info("Output file = " + reEncryptor.outputfile);
			}
			else if (s.equals("-R"))
			{
			   reEncryptor.RECREATE_ALIAS_TABLE = true;
			}
			else if (s.equals("LOAD"))
			{
			   reEncryptor.LOAD_ONLY = true;
			}
			else if (s.equals("-H"))
			{
			   reEncryptor.printUsage();
			   // -h prints usage and exits with status 0 before any mode runs, whatever flags came
			   // before it.
			   System.exit(0);
			}
		   }

		   if (changeSHA) {
		      logger.info("sha_hash will be been changed !!!");
		   }
		   logger.info("Properties file:" + args[0] + "/config/torvaza.properties");

		   /**
		    * 'isOracle' is true if Oracle is used in the backend
		    */
		   if (reEncryptor.isOracle)
		   {
            // Mode precedence: the oracle flag wins over bcp and database, and with none of the
            // three the same file unload and reload path runs.
            logger.info("Oracle with file unload and load");
            //run the ReEncyptor with the supplied values
		    rtn = reEncryptor.runReEncrytionAndOutput();
		   }
		   else if (isBcp)
		   {
			// changeSHA only matters here; the other paths carry sha_hash over unchanged.
			rtn = reEncryptor.runBCP(changeSHA);   //use exteral file
		   }
		   else if (dbConn)
		   {
			rtn = reEncryptor.run(args);           //use database query
		   }
		   else
		   {
			rtn = reEncryptor.runReEncrytionAndOutput();
		   }

            // exitInfo is logged for whichever mode ran, then its status becomes the process exit
            // code.
            reEncryptor.exitInfo(rtn);
            System.exit(rtn);
		 }
	  }
	  catch(Exception e) {
		 // Any exception escaping setup or a mode, such as a non-numeric commit count, is printed
		 // and logged here.
		 System.out.println("ERROR: " + e);
		 ErrorHandler.logError(e);
      }
   }

	/**
	 * prints branding information to console
	 */
	void version(){
	   String separator = ALPUtil.repeat("-", 74);

	   logger.info("");
	   logger.info(separator);
	   logger.info(VERSION);
	   logger.info(COPYRIGHT);
	}


	/**
	 * prints when exiting processor
	 */
	void exitInfo(int rtn)
	{
	   // Logs the version block, then NORMAL EXIT when rtn is 0 and Abnormal exit for any other
	   // value.
	   String separator = ALPUtil.repeat("-", 74);

	   logger.info("Program terminated.");
	   logger.info("");
	   logger.info(VERSION);
	   logger.info(COPYRIGHT);
		if(rtn == 0)
		{
		   logger.info("");
		   logger.info("NORMAL EXIT");
		}
		else
		{
		   logger.info("Abnormal exit");
		}
	   logger.info("");
	   logger.info(separator);
	   logger.info("");
	}


   /**
    * Unload alias table and then reencrypt, then load alias table to database
    */
   int runReEncrytionAndOutput()
   {
      // Steps in order: dump the table to filename, rewrite each record into outputfile, then
      // empty the table and load outputfile; the table is emptied only after outputfile is
      // complete, so a failure before reLoadAlias leaves it untouched.
      logger.info ("====================================================");
      logger.info (" Run ReEncryption with tmp files         ");
      logger.info (" Copy alias table to " + filename);
      logger.info (" ReEncryption the contents of " + filename + " with new key");
      logger.info (" Result of ReEncryption is saved in " + outputfile);
      logger.info (" Delete contents of the alias table ");
      logger.info (" Load the contents in " + outputfile + " back to alias table");
      logger.info ("====================================================");
      // pos is built before the load-only branch because reLoadAlias slices records with it too;
      // with widths 20, 50, 32 and 32 the loop gives pos {0, 20, 70, 102, 134} and size 134.
      pos = new int[columnSize.length+1];
      pos[0] = 0;
      int size = 0;
      int i;
      for ( i=0; i< columnSize.length; i++)
      {
         pos[i+1] = pos[i] + columnSize[i];
         size += columnSize[i];
      }

      int exitCode = 0;
   	  startTime = Calendar.getInstance();

   	  // Load-only reuses an outputfile from an earlier run, skipping key loading and the dump.
   	  if (LOAD_ONLY)
   	  {            //Flag "load": reload the already re-encrypted outputfile
         if (!reLoadAlias())
            exitCode = 1;
         timeIt();
         return exitCode;
	  }

      // Fills currentKeyHash, dsmCurrent and keyHashtable, which reEncryptAndOutput needs.
      getKeys();

		// With no older keys there is nothing to decrypt, so nothing is dumped or changed and the
		// status stays 0.
		if(keyHashtable.size() < 1)
      {
         logger.info ("==========================");
         logger.info (" No any old keys found!");
         logger.info ("==========================");
         return exitCode;
      }

      // A failed dump returns 1 before any file is rewritten or any row deleted.
      if (!dumpAliasTable())
         return 1;

      logger.info ("ReEncryption output file name:" + outputfile);
      FileInputStream fs = null;
      FileOutputStream fo = null;
      InputStreamReader isr = null;

      try{

          fs = new FileInputStream (filename);
          if(fs == null)
		   {
            logger.error("Cannot open file: " + filename);
            System.exit(1);
		   }

          fo = new FileOutputStream (outputfile);
          if(fo == null)
		   {
            logger.error("Cannot open file: " + outputfile);
            System.exit(1);
		   }

          isr = new InputStreamReader(fs);
          if(isr == null)
		   {
            logger.error("Cannot open InputStreamReader for " + outputfile);
            System.exit(1);
		   }

          Reader in = new BufferedReader(isr);

          // The buffer collects exactly one record at a time; setLength followed by delete leaves
          // it empty.
          StringBuffer sb = new StringBuffer();
          sb.setLength(size);
          sb.delete(0, size);

          int c;                        //read from file
          int cnt = 0;
          // Records have no separators, so the stream is cut purely by count: every 134th
          // character completes one record, and fewer than 134 characters left at the end are
          // never passed on.
          while ( (c = in.read()) > -1)    //read char
          {
             cnt ++;
             sb.append((char)c);
             if( cnt == size)
			 {
			   // Each record is rewritten before the buffer is cleared, so reEncryptAndOutput sees
			   // all 134 characters with fields at the pos offsets.
			   reEncryptAndOutput(fo, sb);  //reEncrption
               sb.delete(0, size);  //clean StringBuffer
               cnt = 0;             //reset counter
			 }
          }

         in.close();
         fo.flush();
         fo.close();
	  }
	  catch(Exception e)
      {
         logger.error("runReEncrytionAndOutput exception: " + e.getMessage());
         logger.error("Input file name: " + filename);
         exitCode = 1;
         return exitCode; // the alias table is left as it is
		}
      logger.info ("ReEncryption with current key has finished!");

      logger.info ("Uploading data back to database .... !");
      // Only now is the table emptied and reloaded; a load failure gives status 1 while outputfile
      // stays on disk for a later run with the load flag.
      if (!reLoadAlias())
         exitCode = 1;
      timeIt();
      return exitCode;
   }


   /**
    * ReEncryption and output all accounts to a file
    */
   public void reEncryptAndOutput(FileOutputStream fo, StringBuffer sb)
   {
      // Slices one fixed-width record by pos and writes a record of the same layout to fo: alias
      // and sha_hash are copied, account_no is re-encrypted when the key hash names an older key,
      // and the key hash field becomes currentKeyHash padded to 32; getKeys must have run.
      String alias = "";
      String oldAcctNo = "";
      String oldKeyHash = "";
      String shaHash = "";

      if(keyHashtable.size() < 1)
      {
         return;
      }

      try
      {
         alias = sb.substring(pos[0], pos[1]);     //alias
         oldAcctNo = sb.substring(pos[1], pos[2]); //get crypted account
         oldKeyHash = sb.substring(pos[2], pos[3]);
         String shaSuffix = sb.substring(pos[3], pos[4]);
         // Rows already on the current key keep their ciphertext; only the key hash field is
         // rewritten at its full width.
         if(oldKeyHash.trim().equals(currentKeyHash.trim()) )
         {
            String record = alias+fixLength(oldAcctNo, columnSize[1])+fixLength(currentKeyHash, columnSize[2])+shaSuffix;
            fo.write(record.getBytes());
         }
         else
         {
            // Lookup uses the trimmed hash because the record field is padded with spaces and
            // keyHashtable keys are trimmed.
            AspectDSM dsm = (AspectDSM)keyHashtable.get(oldKeyHash.trim());
            if(dsm != null)
			{
                // Decrypt with the row's old key, then encrypt the plain text with the current
                // key; the record keeps its width only while the new ciphertext is at most 50
                // characters, since fixLength pads but never cuts.
                dsm.createNewEncryptableObject();
                dsm.setParm( DSMValues.PROP_UUENCODED_VALUE, oldAcctNo );  //load the encrypted value into the dsm
                dsm.decrypt();
                String plainText = (String)dsm.getParm( DSMValues.PROP_UNENCRYPTED_VALUE );  //get the decrypted value
                dsmCurrent.createNewEncryptableObject();
                dsmCurrent.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, plainText);  //load into the current dsm object
                dsmCurrent.encrypt();
                String encryptedText = (String)dsmCurrent.getParm(DSMValues.PROP_UUENCODED_VALUE);//get the value reencryptor with current key
                String record = alias+fixLength(encryptedText, columnSize[1])+fixLength(currentKeyHash, columnSize[2])+shaSuffix;
                fo.write(record.getBytes());
			}
			else
			{    //key hash not found among the loaded keys: the row is kept as it is
				logger.warn("Orphan key! A key hash not defined in Aspect Database!");
				// The whole buffer is written unchanged, so the orphan row keeps its old key hash
				// and ciphertext.
				fo.write(sb.toString().getBytes());
			}
         }
      }
      catch(Exception e)
      {
	     logger.error("reEncryptAndOutput exception: " + e.getMessage());
	     logger.error(" ");
	     // Column-size hints are logged only when not in Oracle mode; the process then exits with
	     // 1, and since reLoadAlias has not run yet the table is still intact.
	     if (!isOracle)
	     {
	        logger.error("Please check column sizes in the lp_dsm_alias table");
	        logger.error("Try to use flag, \"old\", option in the command line for OLD SqlServer table definition");
		    logger.error("Current column size used!");
		    for (int i = 0; i < columnSize.length; i++) {
		       logger.error(columnName[i] + "; column size = " + columnSize[i]);
		    }
		    logger.error(" ");
	     }
	     System.exit(1);
      }
   }


   /**
    * Load contents in a file to alias table
    */
   boolean reLoadAlias()
   {
      // Empties lp_dsm_alias and inserts every 134-character record from outputfile; the delete is
      // committed before loading starts, so after a failure, which returns false, the data exists
      // only in outputfile.
      FileInputStream fs = null;
      InputStreamReader isr = null;
      int i;

      try
      {
         if (db == null)
         {
            db = DSMDatabaseConnection.getInstance();
         }

         logger.info("Deleting contents of alias table!");

         Statement apstmt = db.createStatement();
         logger.info("Statement created!");

         String sql = "";
         // Oracle is detected from the driver property here, not from the oracle flag: Oracle
         // either recreates the table with -r or truncates it, and any other database runs a plain
         // DELETE.
         if (checkOracle())
         {
             if (RECREATE_ALIAS_TABLE)
             {
               createAliasTable();
             }
             else
             {
               sql = "TRUNCATE TABLE lp_dsm_alias REUSE STORAGE";
               apstmt.execute(sql);
               db.commit();
             }
         }
         else
         {
			sql =  "delete from lp_dsm_alias";
            logger.info("Executing delete sql!");
            apstmt.execute(sql);
             db.commit();
         }
         logger.info("Contents of alias table deleted!");
         logger.info("  ");
         logger.info("If the processor failed after this operation, ");
         logger.info("we don't have to do reencryption again.");
         logger.info("An option flag \"load\" can be used to load the encrypted data");
         logger.info("from file, " + outputfile + " back to database!");
         logger.info("  ");
         logger.info("Loading data from " + outputfile + " to alias table .... ");
         logger.info("  ");

          fs = new FileInputStream (outputfile);
          isr = new InputStreamReader(fs);
          Reader in = new BufferedReader(isr);

          // Same total width as pos[4], 134 characters per record.
          int size1 = 0;
          for ( i=0; i< columnSize.length; i++)
          {
             size1 += columnSize[i];
          }
          String alias = "";
          String accountNo =  "";
          String keyHash = "";
          String shaHash = "";

          String insertSql = "insert into lp_dsm_alias values (";
          StringBuffer sb = new StringBuffer();
          sb.setLength(size1);
          sb.delete(0, size1);

          int c;                        //read from file
          int cnt = 0;
          int batchCount = 0;
          int records = 0;

          while ( (c = in.read()) > -1)    //read char
          {
             cnt ++;
             sb.append((char)c);
             if( cnt == size1)
             {
                records++;
                alias = sb.substring(pos[0], pos[1]);
                accountNo = sb.substring(pos[1], pos[2]);
                keyHash = sb.substring(pos[2], pos[3]);
                shaHash = sb.substring(pos[3], pos[4]);

                // Fields are trimmed so the padding from fixLength is not stored, and single
                // quotes are doubled by apostrophe because the values are concatenated into the
                // SQL text.
                sql = insertSql+
                "'"+apostrophe(alias).trim()+"'" +
                ","+"'"+apostrophe(accountNo).trim()+"'" +
                ","+"'"+apostrophe(keyHash).trim()+"'"+
                ","+"'"+apostrophe(shaHash).trim()+"')";
                logger.debug(sql);

                // Trace with commitCount 1000: batchCount is tested before it is incremented, so
                // the first executeBatch comes on the 1002nd statement, and after the reset to 0
                // each later batch also holds 1002 statements.
                apstmt.addBatch(sql);
                if(batchCount > commitCount)
                {
                   apstmt.executeBatch();
                   db.commit();
                   batchCount = 0;
                }
                else
                {
                   batchCount ++;
                }

                sb.delete(0, size1);  //clean StringBuffer
                cnt = 0;             //reset counter
             }
          }
          // Flushes the remaining statements; when the last record itself triggered a flush
          // batchCount is 0 and nothing is pending.
          if(batchCount > 0)
          {
             apstmt.executeBatch();
             db.commit();
          }
          logger.info("Number of accounts reEncription = " + records);
          in.close();
          fs.close();
	  }
	  catch(Exception e)
      {
         logger.error("reLoadAlias exception: " + e.getMessage());
         logger.error("Input file name: " + outputfile);
         return false;
		}
      return true;
   }


   /**
    * Recreate alias table in Oracle environment
    */
   boolean createAliasTable()
   {
       // Drops lp_dsm_alias and recreates it in Oracle syntax with three indexes and the grants,
       // committing after each step; the first failing step ends the sequence and returns false,
       // by which time the table may already be dropped.
       boolean rtn = true;
      try
      {
          if (db == null)
	      {
		     db =  DSMDatabaseConnection.getInstance();
          }
          Statement apstmt = db.createStatement();
          String sql = "";

          logger.info("Drop alias table!");
          sql = "drop table LP_DSM_ALIAS";
          apstmt.execute(sql);
          db.commit();

          logger.info("Creating new alias table!");

          // Widths 20, 50, 32 and 32 must agree with columnSize, which fixes the record layout
          // that reLoadAlias inserts.
          sql = "CREATE TABLE lp_dsm_alias  ( account_alias varchar2(20) not null,account_no varchar2(50) not null,key_hash varchar2(32) not null,sha_hash varchar2(32) not null) PCTFREE 10 PCTUSED 70 INITRANS 1 MAXTRANS 255 TABLESPACE system STORAGE (   INITIAL 48k  NEXT 8k  MINEXTENTS 1  MAXEXTENTS 50  PCTINCREASE 0  ) ";

          apstmt.execute(sql);
          db.commit();

          // Indexes cover the three lookup columns: account_alias here, then sha_hash and
          // account_no.
          sql = "CREATE INDEX idx_dsm_pkey ON lp_dsm_alias(account_alias) PCTFREE 10   INITRANS 2   MAXTRANS 255   TABLESPACE indx   STORAGE (     INITIAL 16k    NEXT 8k    MINEXTENTS 1    MAXEXTENTS 50    PCTINCREASE 0  ) ";

          apstmt.execute(sql);
          db.commit();

          sql = "CREATE INDEX idx_dsm_hash ON lp_dsm_alias(sha_hash) PCTFREE 10 INITRANS 2 MAXTRANS 255 TABLESPACE indx STORAGE (        INITIAL 16k       NEXT 8k       MINEXTENTS 1       MAXEXTENTS 50       PCTINCREASE 0 ) ";

          apstmt.execute(sql);
          db.commit();

          sql = "CREATE INDEX idx_dsm_acct ON lp_dsm_alias(account_no) PCTFREE 10 INITRANS 2 MAXTRANS 255 TABLESPACE indx STORAGE (       INITIAL 16k      NEXT 8k      MINEXTENTS 1      MAXEXTENTS 50      PCTINCREASE 0) ";

          apstmt.execute(sql);
          db.commit();

          //grant:
          sql = "grant delete, insert, select, update on lp_dsm_alias to  lp_user, lp_server, lp_admin" ;

          apstmt.execute(sql);
          db.commit();

          db.commit();

          logger.info("alias table created!");
          apstmt.close();
      }
      catch (Exception e)
      {
         rtn = false;
         logger.error("createAliasTable exception: " + e.getMessage());
      }
      return rtn;
   }


    /**
     *
     */
    void getTempFile()
    {
       // Creates an empty file named reencrypt…txt in the working directory and stores its
       // absolute path in intermediateFile; on an exception the previous value, interm.tmp at
       // first, remains.
       try
       {
      	  File tmpFile = File.createTempFile("reencrypt", ".txt",
      	        new File(System.getProperty("user.dir")));
      	  intermediateFile = tmpFile.getAbsolutePath();
      	}
      	catch (Exception e)
      	{
      		System.out.println("getTempFile Exception: " + e.getMessage());
      	}
    }


    /**
     *
     */
    void deleteTempFile()
    {
       // Deletes the file at intermediateFile, printing any exception to standard output.
       try
       {
      	  File tmpFile = new File(intermediateFile);
      	  tmpFile.delete();
      	}
      	catch (Exception e)
      	{
      		System.out.println("deleteTempFile Exception: " + e.getMessage());
      	}
    }


   /**
    * Dump contents in Alias table to a file
    */
   boolean dumpAliasTable()
   {
      // Writes every row of tableName to filename as back-to-back records, each column padded to
      // its columnSize, with no separators or line ends; this is the layout
      // runReEncrytionAndOutput cuts into 134-character records, and any error logs the SQL and
      // returns false.
      String sql = "";
      int i;

      sql="select ";
      // Builds select account_alias,account_no,key_hash,sha_hash from lp_dsm_alias, with a comma
      // after every name but the last.
      for(i = 0; i < columnName.length-1; i++)
      {
          sql = sql + columnName[i]+",";
      }
      sql = sql + columnName[columnName.length-1];
      sql = sql + " from "+tableName;

	  try
	  {
		 FileOutputStream fo = new FileOutputStream(filename);
         logger.info("Dump Alias to file: " + filename);

		  if(db == null)
		  {
			 db =  DSMDatabaseConnection.getInstance();
		  }
		  Statement apstmt = db.createStatement();

		  ResultSet rs=apstmt.executeQuery(sql);
		  int cnt = 0;
		  while(rs.next())
		  {
             for(i = 0; i < columnName.length; i++)
             {
                // Each value goes through fixLength, so a short alias such as A1 still fills all
                // 20 characters and later fields stay at their pos offsets.
                fo.write(fixLength(rs.getString(columnName[i]), columnSize[i]).getBytes());
             }
             cnt ++;
		  }
		  rs.close();
		  apstmt.close();
		  db.commit();

          fo.flush();
		  fo.close();
          logger.info(cnt + " alias records exported!");
	  }
	  catch(Exception e)
      {
		 logger.error("dumpAliasTable sql=" + sql);
		 logger.error("dumpAliasTable Exception=" + e.getMessage());
		 return false;
	  }
	  return true;
   }


   /**
    * Returns the hex encoding of the digest of the trimmed account number, or null and blank input
    * as they are; the digest instance is passed in so one MessageDigest from runBCP serves every
    * row.
    */
   private String getShaHash(String acct_no, MessageDigest md)
   {
      String rtn = "";
      if(acct_no == null || (acct_no != null && acct_no.trim().length() == 0) )
      {
         return acct_no;
      }
      rtn = DSMToolBox.hexEncode(md.digest(acct_no.trim().getBytes()));
      return rtn;
   }


   /**
    * Re-encrypt a tab separated bcp export of the alias table into outputfile
    */
   public int runBCP(boolean changeShaHash)
   {
	  // Rewrites a tab-separated export of lp_dsm_alias, one row per line, into outputfile and
	  // also copies every line it cannot re-encrypt to work/re_encrypt_error.dat; the table is not
	  // touched, and 1 is returned for a missing format file, a missing input name, no old keys or
	  // any exception.
	  FileInputStream fs = null;
	  InputStreamReader isr = null;
      BufferedReader in = null;
      FileWriter fo = null;
      FileWriter fw = null;
      long s = System.currentTimeMillis();

      //check the bcp format file
   	  startTime = Calendar.getInstance();
   	  // On SQL Server the alias.fmt format file under the home directory must exist before
   	  // anything is read.
   	  File fFile = new File(sAlpHome+"/fmt/alias.fmt");
	  if (isSQLServer && !fFile.exists())
	  {
	     logger.error("Cannot find file the alias.fmt format file.");
	     return 1;
	  }

	  int rtn = 0;
	  String alias = "";
      String accountNo =  "";
      String keyHash = "";
      String shaHash = "";
      if(filename == null || (filename != null && filename.equals("")))
      {
         logger.error("BCP is choosed, but no input file specified");
         printUsage();
         return 1;
      }

      int rows = 0;
      try
      {
	      this.getKeys();
		  // Finding no old keys returns 1 on this path.
		  if(keyHashtable.size() < 1)
	      {
	         logger.info ("==========================");
	         logger.info ("No any old keys found.  Please check your lp_dsm_alias.");
	         logger.info ("Re-Encryption is not needed!");
	         logger.info ("==========================");
	         return 1;
	      }

	      fs = new FileInputStream (filename);
          isr = new InputStreamReader(fs);
          in = new BufferedReader(isr);
          fo = new FileWriter(outputfile);
          fw = new FileWriter(sAlpHome+"/work/re_encrypt_error.dat");

          String line = "";
          StringTokenizer t;
		  AspectDSM dsm = null;

          // Without change_sha each line needs four tokens and sha_hash is copied; with it three
          // are enough and sha_hash is recomputed from the decrypted account number.
          if(!changeShaHash)
          {
             while ( (line = in.readLine()) != null)
             {
                rows ++;
  				t = new StringTokenizer(line, "\t");
  				// StringTokenizer skips empty tokens, so an empty field between two tabs lowers
  				// the count; short lines go unchanged to both outputfile and the error file.
  				if(t.countTokens() < 4)
  				{
  				   fo.write(line+"\n");
  				   fw.write(line+"\n");
                   continue;
  				}
                alias = t.nextToken();
                accountNo = t.nextToken();
                keyHash = t.nextToken();
       		    shaHash = t.nextToken();

                // The current key is matched case-insensitively, but the old-key lookup below is
                // case-sensitive on the trimmed text.
                if(keyHash.trim().equalsIgnoreCase(currentKeyHash.trim()))
                {
                   //already re-encrypt
                   fo.write(line+"\n");
                   continue;
                }
                else if( (dsm =(AspectDSM)keyHashtable.get(keyHash.trim())) != null)
      	        {
                    dsm.createNewEncryptableObject();
                    dsm.setParm( DSMValues.PROP_UUENCODED_VALUE, accountNo );  //load the encrypted value into the dsm
                    dsm.decrypt();
                    String plainText = (String)dsm.getParm( DSMValues.PROP_UNENCRYPTED_VALUE );  //get the decrypted value
                    dsmCurrent.createNewEncryptableObject();
                    dsmCurrent.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, plainText);  //load into the current dsm object
                    dsmCurrent.encrypt();
                    accountNo = (String)dsmCurrent.getParm(DSMValues.PROP_UUENCODED_VALUE);//get the value reencryptor with current key
                }
                else
                {
                   //key hash not found among the loaded keys
                   fo.write(line+"\n");
                   fw.write(line+"\n");
                   continue;
                }
                // Output fields are trimmed and joined by tabs, with the key hash replaced by the
                // current one.
                fo.write(alias.trim()+"\t"+accountNo.trim()+"\t"+currentKeyHash.trim()+"\t"+shaHash.trim()+"\n");
	        }
          }
          else
          {
              MessageDigest md = null;
              try
         	  {
         		// MD5 comes from the standard MessageDigest; if it cannot be created md stays null
         		// and only an error is logged.
         		md =  MessageDigest.getInstance("MD5");
              }
         	  catch (Exception e)
         	  {
                logger.error("Create MD5 fail: " + e.getMessage());
         	  }
             while ( (line = in.readLine()) != null)
             {
                rows ++;
  				t = new StringTokenizer(line, "\t");
  				if(t.countTokens() < 3)
  				{
  				   fo.write(line+"\n");
  				   fw.write(line+"\n");
                   continue;
  				}
                alias = t.nextToken();
                accountNo = t.nextToken();
                keyHash = t.nextToken();

                // Lines already on the current key are copied without recomputing sha_hash.
                if(keyHash.trim().equalsIgnoreCase(currentKeyHash.trim()))
                {
                   //already re-encrypt
                   fo.write(line+"\n");
                   continue;
                }
                else if( (dsm =(AspectDSM)keyHashtable.get(keyHash.trim())) != null)
      	        {
                    dsm.createNewEncryptableObject();
                    dsm.setParm( DSMValues.PROP_UUENCODED_VALUE, accountNo );  //load the encrypted value into the dsm
                    dsm.decrypt();
                    String plainText = (String)dsm.getParm( DSMValues.PROP_UNENCRYPTED_VALUE );  //get the decrypted value
                    // The digest is taken from the plain text before it is re-encrypted, so the
                    // new line carries alias, new ciphertext, current hash and this digest.
                    shaHash = getShaHash(plainText, md);
                    dsmCurrent.createNewEncryptableObject();
                    dsmCurrent.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, plainText);  //load into the current dsm object
                    dsmCurrent.encrypt();
                    accountNo = (String)dsmCurrent.getParm(DSMValues.PROP_UUENCODED_VALUE);//get the value reencryptor with current key
                }
                else
                {
                   //key hash not found among the loaded keys
                   fo.write(line+"\n");
                   fw.write(line+"\n");
                   continue;
                }
                fo.write(alias.trim()+"\t"+accountNo.trim()+"\t"+currentKeyHash.trim()+"\t"+shaHash.trim()+"\n");
	        }
          }
	   }
	   catch(Exception e)
       {
          e.printStackTrace();
	      logger.error("runBCP exception: " + e.getMessage());
	      logger.error("Input file name: " + filename);
	      logger.error(e.getMessage());
	      rtn = 1;
       }
       finally
       {
		  // Every stream that was opened is closed whatever the outcome, so partial output written
		  // before an error remains on disk.
		  try {
	   		  if (in != null)  in.close();
	   		  if (fo != null)  fo.close();
	   		  if (fw != null)  fw.close();
	   		  if (fs != null)  fs.close();
	   		  if (isr != null)  isr.close();
	   	  }
	   	  catch (Exception e)
	   	  {
		     logger.error("Files close errors: " + e.getMessage());
	   	  }
       }
       logger.info("Re-encryting: " + rows + " rows");
       // Seconds come from integer division, so 59999 ms logs 59 seconds.
       logger.info("Re-encrypting took " + (System.currentTimeMillis() - s)/1000 + " seconds");
       return rtn;
   }


   /**
    * read keys; the most recent key becomes the current key, the others are stored as old keys
    */
   void getKeys()
   {
     // Loads all rows of lp_dsm_table newest first: the first row becomes currentKeyHash and
     // dsmCurrent, and every later row an initialised DSM object in keyHashtable under its trimmed
     // ref_hash; errors are only logged, and the callers shown then test keyHashtable's size.
     try
     {
        if (db == null)
        {
       	   db = DSMDatabaseConnection.getInstance();
        }
        if (keyHashtable == null)
        {
           // Created only once, so a second call adds to the same table.
           keyHashtable = new Hashtable();
        }
        String sSQL = "select reference_no,effective_date,ref_hash from lp_dsm_table order by effective_date desc";
        Statement apstmt = db.createStatement();
        ResultSet rs = apstmt.executeQuery(sSQL);

        if(rs != null)
        {
           // Rows are ordered by effective_date descending, so this first row is the newest key.
           rs.next();
           this.currentKeyHash = rs.getString("ref_hash");
           String referenceNo = "";
           dsmCurrent = new AspectDSM();
           referenceNo = rs.getString("reference_no");
           // Each DSM object gets its row's reference_no as runtime key; the remaining settings
           // name the same key and coder classes for every row.
           dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", referenceNo);
           dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.decryption.key", "com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
           dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.encryption.key", "com.torvaza.dsm.keys.AspectDSMCurrentKey");
           dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.encryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
           dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.decryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
           dsmCurrent.init();
           logger.info("DSM objects created for the current key!");
        }

        AspectDSM dsm;
        while (rs.next())
        {
           dsm = new AspectDSM();
           dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", rs.getString("reference_no"));
           dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.decryption.key", "com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
           dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.encryption.key", "com.torvaza.dsm.keys.AspectDSMCurrentKey");
           dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.encryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
           dsm.setJavaEnvironmentalVariable("com.torvaza.DSM.decryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
           dsm.init();
           // A duplicated ref_hash keeps the DSM of the last, oldest, row read, since
           // Hashtable.put replaces the earlier entry.
           keyHashtable.put(rs.getString("ref_hash").trim(), dsm);
        }
        rs.close();
        apstmt.close();

        db.commit();

        logger.info("Total number of old keys: " + keyHashtable.size());
        logger.info("DSM objects created for old keys!");
     }
     catch(Exception e)
     {
        logger.error("getKey Exception: " + e.getMessage());
     }
   }


   /**
    * Use SQL queries
    */
   public int run(String args[])
   {
      // Re-encrypts in place: it loads keys itself, then for each older key selects the aliases
      // stored under it and updates account_no and key_hash by alias through one prepared
      // statement per key; only SQL and class-loading errors are caught here, others reach main.
      logger.info("===========================================");
      logger.info("= Run ReEncryption against database       =");
      logger.info("===========================================");
      startTime = Calendar.getInstance();

      String sqlp1 = "update lp_dsm_alias set account_no=";
      String sqlwp1 = " where account_alias=";

      String keyHashPart = "";
      int rtn = 0;
      Statement apstmt = null;
      int batchSize = 0;
      int totalBatch = 0;
      try
      {
         if(db == null)
         {
            db =  DSMDatabaseConnection.getInstance();
         }
         // Auto-commit is off so each batch is committed as one unit by the explicit commits
         // below.
         db.setAutoCommit(false);

         String sSQL1 = "select reference_no,effective_date,ref_hash from lp_dsm_table order by effective_date desc";
         apstmt = db.createStatement();
         ResultSet rs = apstmt.executeQuery(sSQL1);

         // The newest row by effective_date supplies the current key, and its hash is quoted into
         // the update template once.
         rs.next();
         AspectDSM dsm1 = null;
         if(dsmCurrent == null)
		 {
		    dsmCurrent = new AspectDSM();
		 }
		 String rf = rs.getString("reference_no");
         keyHashPart = ",key_hash='" + apostrophe(rs.getString("ref_hash")) + "' ";
         logger.info("Using Current key:" + rf);
         dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", rf);
         dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.decryption.key", "com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
         dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.encryption.key", "com.torvaza.dsm.keys.AspectDSMCurrentKey");
         dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.encryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
         dsmCurrent.setJavaEnvironmentalVariable("com.torvaza.DSM.decryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
         dsmCurrent.init();

         while (rs.next())
         {
            // Older keys use ALPDSM objects built with the same settings as dsmCurrent; one object
            // serves all rows of its key.
            dsm1 = new ALPDSM();
            String rf1 = rs.getString("reference_no");
            logger.info("Old key:" + rf1);
            dsm1.setJavaEnvironmentalVariable("com.torvaza.DSM.runtime.key", rf1);
            dsm1.setJavaEnvironmentalVariable("com.torvaza.DSM.decryption.key", "com.torvaza.dsm.keys.AspectAES256RuntimeDefinedKey");
            dsm1.setJavaEnvironmentalVariable("com.torvaza.DSM.encryption.key", "com.torvaza.dsm.keys.AspectDSMCurrentKey");
            dsm1.setJavaEnvironmentalVariable("com.torvaza.DSM.encryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
            dsm1.setJavaEnvironmentalVariable("com.torvaza.DSM.decryptor", "com.torvaza.dsm.coders.AspectAES256Coder");
            dsm1.init();

            String sql1 = "select account_alias, account_no from lp_dsm_alias " + " where key_hash = " +
                          "'" +apostrophe(rs.getString("ref_hash"))+ "'";
            Statement apstmt1 = db.createStatement();
            ResultSet rs1=apstmt1.executeQuery(sql1);

            // Template: update lp_dsm_alias set account_no=? ,key_hash='<current hash>' where
            // account_alias=?, bound with the new ciphertext and the alias.
            PreparedStatement apstmt2 = db.prepareStatement(sqlp1+"? "+keyHashPart+sqlwp1+"?");
            int cnt = 0;

            while(rs1.next())
            {
               dsm1.createNewEncryptableObject();
               dsm1.setParm( DSMValues.PROP_UUENCODED_VALUE, rs1.getString("account_no") );  //load the encrypted value into the dsm
               dsm1.decrypt();
               String plainText = (String)dsm1.getParm( DSMValues.PROP_UNENCRYPTED_VALUE );  //get the decrypted value

               dsmCurrent.createNewEncryptableObject();
               dsmCurrent.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, plainText);  //load into the current dsm object
               dsmCurrent.encrypt();
               String encryptedText = (String)dsmCurrent.getParm(DSMValues.PROP_UUENCODED_VALUE);//get the value reencryptor with current key
               apstmt2.setString(1, encryptedText);
               apstmt2.setString(2, rs1.getString("account_alias"));
               apstmt2.addBatch();
               cnt++;
               totalBatch ++;
               batchSize++;
               // With commitCount 1000 the batch runs on the 1001st statement, since batchSize is
               // incremented before the test.
               if(batchSize > commitCount)
               {
                  apstmt2.executeBatch();
                  db.commit();
                  logger.info("Number of accounts has been committed in reEncription = " + totalBatch);
                  batchSize = 0;
               }
            }
            // Flushed per old key, so batchSize restarts at 0 for the next key while totalBatch
            // keeps counting.
            if(batchSize > 0)
            {
               apstmt2.executeBatch();
               db.commit();
               batchSize = 0;
            }
            apstmt1.close();
            rs1.close();
            logger.info("Total number of accounts with this old key = " + cnt);
         }
         rs.close();
         apstmt.close();
         logger.info("Total Number of Accounts reEncrypted = " + totalBatch);
      }
      catch(ClassNotFoundException ce)
      {
		 ce.printStackTrace();
		 rtn = 1;
      }
      catch(SQLException se)
      {
         se.printStackTrace();
         rtn = 1;
      }
	  timeIt();
	  return rtn;
   }


   /**
    * Reencrypt with old keys which have been expired, but still exist in the lp_dsm_table.
    */
   public int run()
   {
      // Same in-place update, but the keys come from getKeys and keyHashtable is walked by its
      // enumeration, whose order Hashtable does not fix; any exception gives status 1.
      int exitCode = 0;
      startTime = Calendar.getInstance();

      String sqlp1 = "update lp_dsm_alias set account_no=";
      String sqlp2 = "";
      String sqlwp1 = " where account_alias=";

      getKeys();
      // currentKeyHash passes through apostrophe because it is quoted into the SQL text.
      sqlp2 = ",key_hash='" + apostrophe(currentKeyHash) + "' ";

      // No older keys returns 0 before any statement is prepared.
      if(keyHashtable.size() < 1)
      {
         logger.info ("==========================");
         logger.info ("No any new key found!");
         logger.info ("==========================");
         return exitCode;
      }

      int rtn = 0;
      PreparedStatement apstmt = null;
      int batchSize = 0;
      int totalBatch = 0;
      try
      {
         Enumeration enu = keyHashtable.keys();

         while(enu.hasMoreElements() )
         {

            //get dsm values
            String keyHash = (String)enu.nextElement();
            AspectDSM dsm = (AspectDSM)keyHashtable.get(keyHash.trim());
            dsm.createNewEncryptableObject();

			String sql1 = "select account_alias, account_no from lp_dsm_alias " + " where key_hash = " +
			                       "'" +apostrophe(keyHash)+ "'";
            Statement apstmt1 = db.createStatement();
            ResultSet rs1=apstmt1.executeQuery(sql1);

            // A new prepared statement per old key, batched as in run(String[]): execute and
            // commit once batchSize passes commitCount, then flush the rest.
            apstmt = db.prepareStatement(sqlp1+"? "+sqlp2+sqlwp1+"?");
            int cnt = 0;
            while(rs1.next())
            {
               dsm.setParm( DSMValues.PROP_UUENCODED_VALUE, rs1.getString("account_no") );  //load the encrypted value into the dsm
               dsm.decrypt();
               String plainText = (String)dsm.getParm( DSMValues.PROP_UNENCRYPTED_VALUE );  //get the decrypted value

               dsmCurrent.createNewEncryptableObject();
               dsmCurrent.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, plainText);  //load into the current dsm object
               dsmCurrent.encrypt();
               String encryptedText = (String)dsmCurrent.getParm(DSMValues.PROP_UUENCODED_VALUE);//get the value reencryptor with current key

               apstmt.setString(1, encryptedText);
               apstmt.setString(2, rs1.getString("account_alias"));
               apstmt.addBatch();
               cnt++;
               totalBatch ++;
               batchSize++;
               if(batchSize > commitCount)
               {
                  apstmt.executeBatch();
                  db.commit();
                  logger.info("Number of accounts has been committed in reEncription = " + totalBatch);
                  batchSize = 0;
               }
            }
            if(batchSize > 0)
            {
               apstmt.executeBatch();
               db.commit();
               batchSize = 0;
            }
            apstmt1.close();
            rs1.close();
            logger.info("Total number of accounts with this old key = " + cnt);
         }
         logger.info("Total Number of Accounts reEncrypted = " + totalBatch);
      }
      catch (Exception e)
      {
		 e.printStackTrace();
		 rtn = 1;
      }
	  timeIt();
	  return rtn;
   }


   /**
    * Pads s on the right with spaces up to length, e.g. fixLength("abc", 5) gives "abc  "; a
    * string already that long or longer is returned unchanged.
    */
   String fixLength(String s, int length)
   {
      String os = s;
      int i=os.length();
      for (; i<length; i++)
      {
         os += " ";
      }
      return os;
   }


   /**
    * Closes the shared connection first, then logs the time since startTime as whole minutes plus
    * seconds.
    */
   private void timeIt()
   {
      Calendar endTime = Calendar.getInstance();
      try
      {
         if(db != null)
         {
        	db.close();
         }
         // Example: 150000 ms gives minutes 2.5 and minutesInFraction 150 % 60 = 30.0;
         // DecimalFormat rounds half-even, so the log reads 2 minutes and 30.0 seconds.
         double minutes = 
         	(double)(endTime.getTimeInMillis()-startTime.getTimeInMillis())/1000/60;
         double minutesInFraction
         	= (((double)(endTime.getTimeInMillis()-startTime.getTimeInMillis())/1000) % 60);
         String sMinutesInteger = new DecimalFormat(
         "###,###").format(minutes);
         logger.info("Duration: "+ sMinutesInteger +" minutes and "+
         	minutesInFraction+" seconds.");
      }
      catch(Exception e)
      {
      	logger.error(e.getMessage());
      }
   }

   /**
    * Doubles every single quote so the text can sit inside a quoted SQL literal, e.g. O'Neil
    * becomes O''Neil; other characters pass unchanged.
    */
   public String apostrophe(String s)
   {
     String s1 = "";
     for(int i=0; i<s.length(); i++)
     {
        if(s.charAt(i) == '\'' )
        {
           s1 += "''";
        }
        else
        {
           s1 += s.charAt(i);
        }
     }
     return s1;
   }

   /**
    * True when the LPDriver system property contains oracle in any case; reLoadAlias uses it to
    * choose truncate or recreate over DELETE.
    */
   boolean checkOracle()
   {
     boolean rtn = false;
     String dbdriver = System.getProperty("com.torvaza.db.LPDriver");
     if(dbdriver.toLowerCase().indexOf("oracle") >= 0 )
     {
        rtn = true;
     }
     return rtn;
   }

   /**
    * Prints to standard output the usage for two setups: SQL Server with the optional bcp files,
    * and the oracle flag with the unload and reload options.
    */
   void printUsage()
   {
      System.out.println(" ");
      System.out.println("-> For SqlServer");
      System.out.println("Usage:  ");
      System.out.println("java com.torvaza.dsm.reencryptor.ReEncryptor AspectHomeDir MaxCommitNumber");
      System.out.println(" ");
      System.out.println("Optional:  ");
      System.out.println("-bcp                    Default is not BCP ");
      System.out.println("-f input file name      BCP file name, bcp from lp_dsm_alias table");
      System.out.println("-o output file name     BCP output file name");
      System.out.println("                        Default is out.bcp ");
      System.out.println("-h                      This help  ");
      System.out.println(" ");
      System.out.println("->  For Oracle and SqlServer ");
      System.out.println("Usage:  ");
      System.out.println("java com.torvaza.dsm.reencryptor.ReEncryptor AspectHomeDir MaxCommitNumber Oracle");
      System.out.println("where Oracle indicates Oracle database is used ");
      System.out.println(" ");
      System.out.println("Optional:  ");
      System.out.println("-f filename     Output contents of lp_dsm_alias table to this file");
      System.out.println("-o filename     File name for reencrypted data");
      System.out.println("-r              Enable delete and create alias table for loading data back to Alias table");
      System.out.println("-h              This help  ");
   }
}
