/*
 * Exports the rows of credit_detail, app_void_detail and tender_detail whose dsm_ind is 'N' or
 * null into one work file per table. Rows are read in account_no order, so each run of equal
 * account numbers goes through the DSM component once, and the returned alias and indicator are
 * applied to every row of the run. Each output row is one tilde-separated line. run drives the
 * three exports in sequence and records per-table row counts in two shared maps. On SQL Server,
 * and only after all three exports succeed, truncateTables uses those counts to empty or prune the
 * source tables, prompting for administrator credentials if the default connection fails.
 */
package com.torvaza.dsm.historicencryptor;

import com.torvaza.common.ALPStopwatch;
import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.ErrorHandler;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.ALPDSM;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.util.ALPUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.CreditCardValidator;
import org.apache.log4j.Logger;

public class HistoricEncryptor {

	/**
	 * Table names serve as keys in the two count maps, as part of each work file name, and in the
	 * count queries.
	 */
	protected static final String	StoreTable							= "store";

	protected static final String	TCTable								= "tender_codes";	

	protected static final String	AVDTable							= "app_void_detail";
	protected static String[]		avd;

	protected static final String	CRDTable							= "credit_detail";
	protected static String[]		crd;

	protected static final String	TDRTable							= "tender_detail";
	protected static String[]		tdr;

	protected static String	VERSION								= "Historic Encryptor $Revision: 1.48 $";

	protected static final String ERROR_MESSAGE = "!!! CRITICAL ARGUMENT MISSING.  Contact Brightfield Software for Technical Support.";
	protected static final String APP_NAME = "Brightfield Software, Historic Encryptor";
	protected static final String COPYRIGHT = "(c) Brightfield Software";

	private static Logger logger = Logger.getLogger(HistoricEncryptor.class);
	/**
	 * Maps a table name to its total row count as an Integer; set by createBCPFile and read by
	 * truncateTables.
	 */
	protected Hashtable tableRowCounts = new Hashtable();
	/**
	 * Maps a table name to the number of rows written to its work file; it starts at 0 and is
	 * replaced with the final count only after the read loop ends.
	 */
	protected Hashtable processedRowCounts = new Hashtable();
	
	protected PreparedStatement			fetchStorePstmt;

	protected PreparedStatement			fetchTCStmt;

	protected PreparedStatement			insertTCStmt;

	protected PreparedStatement			dropIndexPstmt;

	protected PreparedStatement			createIndexPstmt;
	
	protected PreparedStatement			fetchAVDPStmt;

	protected PreparedStatement			updateAVDPStmt;		
	protected PreparedStatement			updateAVDIndPStmt;
	
	protected PreparedStatement			fetchCRDPStmt;
	
	protected PreparedStatement			updateCRDPStmt;		
	protected PreparedStatement			updateCRDIndPStmt;
	
	protected PreparedStatement			fetchTDRPStmt;

	protected PreparedStatement			updateTDRPStmt;
	protected PreparedStatement			updateTDRIndPStmt;
	
	/**
	 * Created in run, initialised before any export and shut down in run's finally block.
	 */
	protected AspectDSM			dsm;

	protected DatabaseConnection				conn;

	protected String					dbUser;

	protected String					catalog;

	/**
	 * Home directory taken from args[0] in run; makeFileName builds every work file path under it.
	 */
	private String						ALPHOME;

	/**
	 * Built in run and used only by isEncryptable, which consults it only for app_void_detail
	 * rows.
	 */
	protected CreditCardValidator ccValidator;

	public HistoricEncryptor() {

	}

	public static void main(String[] args) {

		// Running this class is no longer supported; exit before doing any work.
		System.out.println("HistoricEncryptor is no longer supported.  CCEncryptor should be used");
		System.exit(9999);
		
		int exitCode = 1;
		try {
			if (args.length < 1) {
				logger.error(ERROR_MESSAGE);
				System.out.println(ERROR_MESSAGE);
				System.err.println(ERROR_MESSAGE);
			} else if (args[0].compareToIgnoreCase("-ccValidator") == 0 || args[0].compareToIgnoreCase("-version") == 0) {
				logger.info(VERSION);
			} else {
				String line = StringUtils.repeat("-", 74);

				PropertiesReader pr = new PropertiesReader();
				pr.readProperties(args[0].concat("/config/torvaza.properties"));

				logger.info("");
				logger.info(line);
				logger.info(VERSION);
				logger.info(COPYRIGHT);
				
				HistoricEncryptor pb = new HistoricEncryptor();

				exitCode = pb.run(args);		

				logger.info("");
				logger.info("Program terminated.");
				logger.info("");
				logger.info(VERSION);
				logger.info(COPYRIGHT);
				logger.info("Exit code: " + exitCode);
				if ( exitCode== 0) {
					logger.info("NORMAL EXIT");
				} else {
					logger.error("ERROR EXIT: REVIEW LOGS!");
				}
				logger.info(""); 
				logger.info(line);
				logger.info("");
				System.exit(exitCode);
				
			}
		} catch (Exception t) {
			logger.error("ERROR: " + t);
			ErrorHandler.logError(t);
		}

		
	}

	/**
	 * Expects args[0] as the home directory and args[1] as the fetch size. Returns 0 on success
	 * and 1 when DSM init, an export or the cleanup fails. The cleanup runs only if every export
	 * succeeded.
	 */
	public int run(String[] args) {

		int rc = 0;

		ALPHOME = args[0];
		// Used as the JDBC fetch-size hint for each of the three export queries.
		int fetchSize = ALPUtil.parseInt(args[1]);
		
		ccValidator = new CreditCardValidator(15);
		
		try {
			dsm = new ALPDSM();
			conn = DSMDatabaseConnection.getInstance();
			catalog = conn.getCatalog();

			// Runs before any export, because createBCPFile writes 'Z9' for every row with a null
			// tender code.
			checkForDefaultTender();			

			// check that the DSM components are available
			if (dsm.init()) {
				
				logger.info(" ********** Historic Encryption of credit_detail starting **********");
				// ORDER BY account_no keeps equal account numbers adjacent, which createBCPFile
				// relies on to encrypt each account once per run of rows.
				fetchCRDPStmt = conn.prepareStatement("SELECT * from credit_detail "
						+ " WHERE (dsm_ind = 'N' or dsm_ind IS NULL)" 
						+ "ORDER BY account_no ");
				
				fetchCRDPStmt.setFetchSize(fetchSize);
				
				// createBCPFile closes this result set and records both counts for the table,
				// which truncateTables later needs.
				this.createBCPFile(fetchCRDPStmt.executeQuery(), CRDTable);
				fetchCRDPStmt.close();
				
				logger.info(" ********** Historic Encryption of app_void_detail starting **********");
				fetchAVDPStmt = conn.prepareStatement("SELECT * from app_void_detail "
						+ "WHERE (dsm_ind = 'N' or dsm_ind IS NULL) "
						+ "ORDER BY account_no ");
				
				fetchAVDPStmt.setFetchSize(fetchSize);
				
				this.createBCPFile(fetchAVDPStmt.executeQuery(), AVDTable);
				fetchAVDPStmt.close();

				logger.info(" ********** historic encryption of tender_detail starting **********");
				fetchTDRPStmt = conn.prepareStatement("SELECT * from tender_detail " 
						+ "WHERE (dsm_ind = 'N' or dsm_ind IS NULL)"
						+ "ORDER BY account_no ");
				
				fetchTDRPStmt.setFetchSize(fetchSize);
				
				this.createBCPFile(fetchTDRPStmt.executeQuery(), TDRTable);
				fetchTDRPStmt.close();
						
			} else {
				logger.info("historic encryptor: run failed - dsm.init() failed....");
				rc = 1;
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			rc = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			rc = 1;
		} catch (IOException e) {
			e.printStackTrace();
			rc = 1;
		}
		finally {
			// Shut down on every path, including after a caught exception, before any table is
			// modified.
			dsm.shutdown();
			if (rc == 0) {
				String table = null;
				try {
					// truncate tables and do bcp
					if (conn.isMssqlserver()) {
						if (truncateTables()){	
							table = AVDTable;
							doBCP(table);
							table = CRDTable;
							doBCP(table);
							table = TDRTable;
							doBCP(table);
						} else
							rc = 1;
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					rc = 1;
				} catch (SQLException e) {
					logger.error("Error updating " + table);
					e.printStackTrace();
					rc = 1;
				}
				
			}
			
		}
		return rc;
	}

	private void doBCP(String table) throws SQLException {
		// bulk copy is not performed
	}

	/**
	 * Returns true when the default connection finished its deletes, or when the administrator
	 * prompt path completed without an exception.
	 */
	private boolean truncateTables() throws ClassNotFoundException{

		boolean success = false;
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));			
		Connection truncateConn = null;
		Statement truncateStmt = null;
		int totalRows = 0, processedRows= 0;
		
		try{		
			
			// Commits pending work on the shared connection before any table is changed.
			conn.commit();
			
			// log a message indicating that we will truncate the table if we are able to
			logger.info("Attempting to truncate tables with default server id...");
			
			truncateStmt = conn.createStatement();
			
			// The entries exist here because run calls this only after createBCPFile has run for
			// all three tables.
			processedRows = ((Integer) processedRowCounts.get(AVDTable)).intValue();
			totalRows = ((Integer) tableRowCounts.get(AVDTable)).intValue();						
			
			// With 1,000 rows in total and 400 exported, only the 400 exported rows are deleted;
			// when all 1,000 rows were exported the whole table is truncated.
			if(processedRows < totalRows){
//				if we have not completely prossessed the table then don't truncate
				logger.info("Deleting rows from " + AVDTable +	"...");
				truncateStmt.executeUpdate("delete from APP_VOID_DETAIL WHERE dsm_ind = 'N' or dsm_ind is NULL");
			}
			else if (processedRows >= totalRows){				
				logger.info("Truncating " + AVDTable +	"...");
				truncateStmt.executeUpdate("TRUNCATE TABLE APP_VOID_DETAIL");
			}
			else
					logger.info("Leaving " + AVDTable +	" in tact.");
				
			
			conn.commit();
			
			truncateStmt.close();
			
			truncateStmt = DatabaseConnection.getInstance().createStatement();
			
			processedRows = ((Integer) processedRowCounts.get(CRDTable)).intValue();
			totalRows = ((Integer) tableRowCounts.get(CRDTable)).intValue();
			
			if(processedRows < totalRows){
//				if we have not completely prossessed the table then don't truncate
				logger.info("Deleting rows from  " + CRDTable +	"...");
				truncateStmt.executeUpdate("DELETE FROM CREDIT_DETAIL WHERE dsm_ind = 'N' or dsm_ind is null");
			}
			else if (processedRows >= totalRows){
				logger.info("Truncating " + CRDTable +	"...");
				truncateStmt.executeUpdate("TRUNCATE TABLE CREDIT_DETAIL");
			}
			else
					logger.info("Leaving " + CRDTable +	" in tact.");
			
			conn.commit();
			truncateStmt.close();
			
			truncateStmt = conn.createStatement();
			processedRows = ((Integer) processedRowCounts.get(TDRTable)).intValue();
			totalRows = ((Integer) tableRowCounts.get(TDRTable)).intValue();						
			
			if(processedRows < totalRows){
//				if we have not completely prossessed the table then don't truncate
				logger.info("Deleting rows from  " + TDRTable +	"...");
				truncateStmt.executeUpdate("DELETE FROM TENDER_DETAIL WHERE dsm_ind = 'N' or dsm_ind is null");
			}
			else if (processedRows >= totalRows){
				logger.info("Truncating " + TDRTable +	"...");
				truncateStmt.executeUpdate("TRUNCATE TABLE TENDER_DETAIL");
			}
			else
					logger.info("Leaving " + TDRTable +	" in tact.");
			
			conn.commit();
			truncateStmt.close();
				
			stdin.close();
			return true;
			
		} catch (SQLException e) {
			logger.error("Attempt to truncate tables failed.");
			logger.error(e.getMessage());
			if (truncateStmt != null) {
		        try {
		        	truncateStmt.close();
		        } catch (SQLException se) { /* ignore */ }		        
		    }
			e.printStackTrace();			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		// the default user could not truncate; ask for an administrative login
		try {
			System.out.println("            * A * T * T * E * N * T * I * O * N *");
			System.out.println("Historic Encryptor has completed data encryption for the tables" );
			System.out.println("APP_VOID_DETAIL, CREDIT_DETAIL AND TENDER_DETAIL.");
			System.out.println("");
			System.out.println("At this point the old data must be removed before loading");
			System.out.println("the encrypted data.  To do that we will used the TRUNCATE");
			System.out.println("command.  In most cases, this command requires that the ");
			System.out.println("user have database administration rights and privileges.");
			System.out.println("");
			System.out.println("You will be prompted for a user id/password that has ");
			System.out.println("administrative privileges.  THIS ID WILL NOT BE STORED");
			System.out.println("AND IS ONLY VALID FOR THIS SESSION.");
			System.out.println("");
			
			String user = null;
			String password = null;
			
			String defaultUser = System.getProperty("com.torvaza.dsm.db.LPUser"); 
			if (defaultUser == null) {
				defaultUser = System.getProperty("com.torvaza.db.LPUser");
			}
			if (defaultUser == null) {
				System.out.print("Enter a database user ID with administrative privileges:");
			} else {
				System.out.print("Enter a database user ID with administrative privileges [" + defaultUser + "] :");
			}
			// A blank entry sets user to null, so createDatabaseConnection uses the configured
			// user and password instead.
			user = stdin.readLine().trim();
			if (user.length() > 0) {
				 System.out.print("Enter the password:");
				 password = stdin.readLine().trim();
			} else
				 user = null; // the default user and password

			// The administrator connection runs in auto-commit mode and deletes the exported rows
			// (dsm_ind 'N' or null) of all three tables. success becomes true whenever the prompts
			// finish without an exception, even when no connection could be made.
			truncateConn = createDatabaseConnection(user, password);
			if (truncateConn != null) {
				truncateStmt = truncateConn.createStatement();
				System.out.println("Deleting rows from app_void_detail...");
				truncateStmt.execute("DELETE FROM APP_VOID_DETAIL WHERE dsm_ind = 'N' or dsm_ind is null");
				System.out.println("Deleting rows from credit_detail...");
				truncateStmt.execute("DELETE FROM CREDIT_DETAIL WHERE dsm_ind = 'N' or dsm_ind is null");
				System.out.println("Deleting rows from tender_detail...");
				truncateStmt.execute("DELETE FROM TENDER_DETAIL WHERE dsm_ind = 'N' or dsm_ind is null");
				truncateStmt.close();
	 	   
			} else {
				System.out.println("Unable to connect to database.");
			}
			success = true;
	 } catch (IOException e) {
		e.printStackTrace();
	 } catch (ClassNotFoundException e) {
		e.printStackTrace();
	 } catch (SQLException e) {
		e.printStackTrace();
	 } finally {
		 try {
			 if (truncateConn != null) {
				 truncateConn.close();
			 }
		 } catch (SQLException e) {
			 // do nothing here
		 }
	 }		
		
		return success;
	}

	/**
	 * Inserts tender code 'Z9' and commits when no such row exists; an existing row is left as it
	 * is.
	 */
	private void checkForDefaultTender() throws SQLException {
		fetchTCStmt = conn.prepareStatement("SELECT * from tender_codes where tender_cd = 'Z9'");
		
		ResultSet rs = fetchTCStmt.executeQuery();
		if (!rs.next()) {
			// The positional INSERT depends on the column order of tender_codes.
			insertTCStmt = conn.prepareStatement("INSERT into tender_codes values  ('Z9', 8, 'historic encrypt', 'CR', '1')");
			insertTCStmt.executeUpdate();
			conn.commit();
		}
		rs.close();
		
	}

	/**
	 * Streams rs into the table's work file. It first stores the total and pending row counts,
	 * then locates the account_no, dsm_ind and tender_cd columns, and finally rewrites each row's
	 * account number and indicator from the DSM result.
	 */
	private void createBCPFile(ResultSet rs, String whichTable) throws SQLException, IOException {

		ResultSetMetaData rsmd = rs.getMetaData();
		

		int acctNoBufferSize = 2048;
		boolean checkCard = false;
		if (whichTable.equalsIgnoreCase(AVDTable)) {
			checkCard = true;
		}
		// Sets the processed count to 0 before anything else, so the entry already exists before
		// the loop runs.
		processedRowCounts.put(whichTable, new Integer(0));
		
		// check tables to see how many rows we need to process
		
		Statement checkStmt = conn.createStatement();
		checkStmt.execute("select count(*) from " + whichTable );
		ResultSet checkRS = checkStmt.getResultSet();
		checkRS.next();
		int totalRows = checkRS.getInt(1);
		tableRowCounts.put(whichTable, new Integer(totalRows));
		
		
		
		// The pending count is used only in the progress percentage below.
		checkStmt.execute("select count(*) " +
				"from " + whichTable + " where dsm_ind = 'N' or dsm_ind is null");

		ResultSet checkRS2 = checkStmt.getResultSet();
		checkRS2.next();
		int rowsToProcess = checkRS2.getInt(1);
		
		checkRS2.close();
		checkStmt.close();
		
		
		String currAcctNo = "";
		String encryptAcctNo = null;
		String dsmIndicator = "N";

		int tenderCodeCol = 0, dsmIndCol = 0, acctNoCol = 0;
		String[] colNames = null;


		// Sized one larger than the column count so indexes match JDBC's 1-based column numbers;
		// slot 0 stays unused.
		colNames = new String[rsmd.getColumnCount() + 1];
		int colCnt = rsmd.getColumnCount();

		String colName;
		DecimalFormat fmt = (DecimalFormat) NumberFormat.getInstance();
		fmt.applyPattern("###,###,##0.00");

		int rowCtr = 0, ctr = 0;

		// A column that is not found leaves its index at 0.
		for (int c = 1; c <= colCnt; c++) {
			colName = rsmd.getColumnName(c);
			colNames[c] = colName;
			if (colName.equalsIgnoreCase("account_no")) {
				acctNoCol = c;
			}
			if (colName.equalsIgnoreCase("dsm_ind")) {
				dsmIndCol = c;
			}
			if (colName.equalsIgnoreCase("tender_cd")) {
				tenderCodeCol = c;
			}

		}
		
		
		File file = new File(makeFileName(whichTable));
		BufferedWriter out = new BufferedWriter(new FileWriter(file), acctNoBufferSize); 

		ALPStopwatch sw = new ALPStopwatch();
		sw.reset();
		sw.start();
		while (rs.next()) {
			// The newline is written before every row except the first, so the file has no
			// trailing line break.
			if (rowCtr > 0) {
				out.newLine();
			}
					
			Object[] colValues = new Object[colCnt+1];
			for (int x=1; x<= colCnt; x++) {				
					colValues[x] = rs.getObject(x);
			}

			// Null indicators become 'N' and null tender codes become 'Z9', the code guaranteed by
			// checkForDefaultTender.
			if (colValues[dsmIndCol] == null) {
				colValues[dsmIndCol] = "N";
			}
			if (colValues[tenderCodeCol] == null) {
				colValues[tenderCodeCol] = "Z9";
			}

			// A repeat of the previous row's account reuses that account's indicator and, if one
			// was produced, its encrypted value, without another DSM call.
			if (rs.getString(colNames[acctNoCol]).equalsIgnoreCase(currAcctNo)) {

				// need to set it to the current indicator, if there is one
				// set acct number to current encrypted acct no.('i.e asterisized_account)

				colValues[dsmIndCol] = dsmIndicator;
				/*
				 * set account no - must be encrypted or placeholder to
				 * display
				 */
				if (encryptAcctNo != null) {
					colValues[acctNoCol] = encryptAcctNo;
				}
			} else {
				// process new account no - it has changed

				currAcctNo = rs.getString(acctNoCol);
				// rows repeating this account take its own result, not the previous account's
				encryptAcctNo = null;
				// A row already marked 'Y' keeps its values and passes its indicator on to later
				// rows of the same account.
				dsmIndicator = (String) colValues[dsmIndCol];
				if (colValues[dsmIndCol] == null || (!((String) colValues[dsmIndCol]).equalsIgnoreCase("Y"))) {

					// it isn't encrypted yet, so go ahead and encrypt it
					if (isEncryptable(currAcctNo, checkCard)) {

						dsm.createNewEncryptableObject();

						dsm.setParm(DSMValues.PROP_TENDER_CODE, colValues[tenderCodeCol]);
						// The value is trimmed and its leading zeros are removed, so "00412345" is
						// passed as "412345".
						dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE,  removeZeroes(currAcctNo.trim()));
						dsm.encrypt();
						
						// get this based on return from encrypt
						dsmIndicator = (String) dsm.getParm(DSMValues.PROP_DSM_INDICATOR);
						// An 'N' indicator from the DSM keeps the plain account number; any other
						// indicator means the trimmed alias replaces it.
						if (dsmIndicator.equalsIgnoreCase("N")) {
							encryptAcctNo = currAcctNo;
						} else {
							encryptAcctNo = ((String) dsm.getParm(DSMValues.PROP_DSM_ALIAS)).trim();
						}
						colValues[acctNoCol] = encryptAcctNo;
						colValues[dsmIndCol] = dsmIndicator;
					}
				}

			}
			StringBuffer sb = new StringBuffer();
			// Columns are joined with '~'; StringBuffer.append writes a null value as the text
			// "null".
			for (int i=1; i < colValues.length; i++) {
				if (i >1) {
					sb.append("~");
				}
				sb.append(colValues[i]);
				
			}
			out.write(sb.toString());
			ctr++;
			rowCtr++;
			// Logs every 5,000 rows. The percentage uses integer division, so 5,000 of 20,000
			// pending rows logs 25%.
			if (ctr >= 5000) {
				ctr = 0;
				logger.info("Processed " + fmt.format(rowCtr) + " records (" + fmt.format(rowCtr / sw.getElapsedTimeMin()) + " rec per min, " + fmt.format(100 * rowCtr / rowsToProcess) + "% Complete)...");
			}
		} // end of while
		rs.close();
		out.flush();
		// Stored only after the loop, so a failure while reading leaves the count at 0.
		processedRowCounts.put(whichTable, new Integer(rowCtr));
		
		out.close();
		out = null;
		sw.stop();
		
		logger.info("              Records processed: " + fmt.format(rowCtr));
		logger.info("              Records per minute: " + fmt.format(rowCtr / sw.getElapsedTimeMin()));
		logger.info("              Elapse time: " + sw.getElapsedTimeMin());
		logger.info("processing for table " + whichTable + " complete.");

	}

	/**
	 * Rejects a value that is empty, all zeros (with or without surrounding spaces), or not purely
	 * numeric after trimming. When checkCard is set, the value must also pass the card validator
	 * or the Luhn check.
	 */
	private boolean isEncryptable(String acctNo, boolean checkCard) {
		
		if (!StringUtils.repeat("0", acctNo.length()).equals(acctNo) &&
			!StringUtils.repeat("0", acctNo.trim().length()).equals(acctNo.trim())) {
			/* not all zeros - could be legit - perform some basic checks */
			if (StringUtils.isNumeric(acctNo.trim())) {
				if (checkCard) {
					// The zero-stripped number is rejected only when both checks fail; "19" fails
					// Luhn, while "18" passes it.
					if (!ccValidator.isValid(removeZeroes(acctNo.trim())) && !passesLuhnCheck(removeZeroes(acctNo.trim()))) {
						return false;
					}
				}
				return true;
			}
		} 
		return false;
	}	
	
	/**
	 * Builds home/work/dsm_<table>.HE and swaps each '/' for the platform separator, so "C:/alp"
	 * gives C:\alp\work\dsm_credit_detail.HE on Windows.
	 */
	private String makeFileName(String tabName) {
		String f = ALPHOME + "/work/dsm_" + tabName + ".HE";
		String sep = null;
		if (System.getProperty("file.separator").equalsIgnoreCase("\\")) {
			// A backslash in a replaceAll replacement is an escape character, so it must be
			// doubled to insert a single backslash.
			sep="\\\\";
		} else {
			sep = System.getProperty("file.separator");
		}
		
		f = f.replaceAll("/", sep);
		return f;

	}

	/**
	 * Strips leading zeros only: "00123" becomes "123". An empty string, or a string made only of
	 * zeros, is returned unchanged.
	 */
	protected String removeZeroes(String olval) {
		String nval = "";
		int stPos = 0;

		for (int x = 0; x < olval.length(); x++) {
			if (olval.charAt(x) == '0') {
				stPos++;
			} else {
				break;
			}
		}
		// stPos reaches the length only when every character is '0'; in that case the original
		// string is kept rather than returning an empty one.
		if (stPos < olval.length()) {
			nval = olval.substring(stPos);
		} else {
			nval = olval;
		}
		return nval;
	}

	/**
	 * Each setting prefers the com.torvaza.dsm.db property and falls back to com.torvaza.db. A
	 * null user or password argument means the configured value is used. Overwrites dbUser on
	 * every call and prints the driver, URL and user but not the password.
	 */
	protected Connection createDatabaseConnection(String lpUser, String lpPw)
	throws ClassNotFoundException, SQLException {

		String driverClassName = null;
		Connection newConn = null;
		String pw = null;
		String dbName = null;
		this.dbUser = null;
		
		if ((driverClassName = System.getProperty("com.torvaza.dsm.db.LPDriver")) == null) {
			driverClassName = System.getProperty("com.torvaza.db.LPDriver");
		}


		if ((dbName = System.getProperty("com.torvaza.dsm.db.LPURL")) == null) {
			dbName = System.getProperty("com.torvaza.db.LPURL");
		}
		
		if (lpUser == null) {
		 if ((this.dbUser = System.getProperty("com.torvaza.dsm.db.LPUser")) == null) {
			this.dbUser = System.getProperty("com.torvaza.db.LPUser");
		 }
			
		} else {
			this.dbUser = lpUser;
		}		
		
		if (lpPw == null) {
		 if ((pw = System.getProperty("com.torvaza.dsm.db.LPPw")) == null) {
            pw = System.getProperty("com.torvaza.db.LPPw");
		 }
		} else {
            pw = lpPw;
		}
		
		
		System.out.println(" DB Settings...");
		
		System.out.println("  Database Driver:  " + driverClassName);
		System.out.println("  Database Name:  " + dbName);
		System.out.println("  User:  " + this.dbUser);		
		
		// create a connection
		Class.forName(driverClassName);
		newConn = DriverManager.getConnection(dbName, this.dbUser, pw);
		// With auto-commit on, each delete on this connection is committed as soon as it executes.
		newConn.setAutoCommit(true);
		
		return newConn;
	}
	  /**
	   * Non-digit characters are ignored, and an input with no digits gives checksum 0 and passes.
	   * For "18", the 8 is added as is and the 1 is doubled to 2, giving 10, which passes.
	   */
	  public static boolean passesLuhnCheck(String cardnumber) {
	        // remove all non-digit characters
	        String nums = getDigitsOnly(cardnumber);
	        int checksum = 0;
	        int digit = 0;
	        boolean addend = false;
	        
	        // doubles every other digit, from rightmost digit down to leftmost
	        for (int i = nums.length() - 1; i >= 0; i--) {
	            digit = Integer.parseInt(nums.substring(i, i + 1));
	            if (addend) {
	                digit *= 2;
	                // A doubled digit above 9 has 9 subtracted, which equals the sum of its two
	                // digits: 7 doubled is 14, which becomes 5.
	                if (digit > 9) {
	                    digit -= 9;
	                }
	            }
	            checksum += digit;
	            addend = !addend;
	        }
	        return ((checksum % 10) == 0);
	    }
	  
	  
	    /**
	     * Keeps only characters that Character.isDigit accepts, in their original order.
	     */
	    private static String getDigitsOnly(String s) {
	        char c;
	        StringBuffer digitsOnly = new StringBuffer();
	        for (int i = 0; i < s.length(); i++) {
	            c = s.charAt(i);
	            if (Character.isDigit(c)) {
	                digitsOnly.append(c);
	            }
	        }
	        return digitsOnly.toString();
	    }	  


}
