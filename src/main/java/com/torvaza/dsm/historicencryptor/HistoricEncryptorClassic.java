/*
 * Encrypts stored account numbers in three tables, app_void_detail, credit_detail and
 * tender_detail, in that order, by passing each plain number to an AspectDSM object and writing
 * back the alias and indicator it returns. run first checks that dsm.init() succeeds and that a
 * 'Z9' row exists in tender_codes. For each table it lists stores that still have rows with
 * dsm_ind 'N' or null, then fetches those rows store by store ordered by account_no. Each number
 * is stripped of leading zeros and checked by isEncryptable, which for app_void_detail also calls
 * passesLuhnCheck. Updates are committed in batches of the commit size, with UPDATE STATISTICS
 * after each store.
 */
package com.torvaza.dsm.historicencryptor;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.common.ErrorHandler;
import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.ALPDSM;
import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.util.ALPUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.CreditCardValidator;
import org.apache.log4j.Logger;

public class HistoricEncryptorClassic
{
  protected static final String StoreTable = "store";

  protected static final String TCTable = "tender_codes";
  protected static final String AVDTable = "app_void_detail";
  /**
   * Row buffer for app_void_detail, reallocated with 10 slots per store. Slots 0 to 5 take the
   * row's first six columns, and the updates bind slots 1 to 5 as store_no, sale_date,
   * register_no, trans_no and dept_no, so the table's second to sixth columns must be in that
   * order. Slot 6 holds the account number and then the alias, and slot 7 holds the indicator.
   */
  protected static String[] avd;
  protected static final String CRDTable = "credit_detail";
  /**
   * Row buffer for credit_detail, laid out like avd except that slot 5 is bound as seq_no and slot
   * 8 holds the row's tender_cd.
   */
  protected static String[] crd;
  protected static final String TDRTable = "tender_detail";
  /**
   * Row buffer for tender_detail, with the same layout as crd: slot 5 is bound as seq_no and slot
   * 8 holds tender_cd.
   */
  protected static String[] tdr;
  /**
   * Created in run and read only by isEncryptable when checkCard is true, so run must set it
   * before any such call.
   */
  protected CreditCardValidator ccValidator;
  /**
   * Logged in the startup and shutdown banners and on its own for the -version and -ccValidator
   * flags.
   */
  protected static String VERSION = "Historic Encryptor: $Revision: 1.10 $";
  protected static final String ERROR_MESSAGE = "!!! CRITICAL ARGUMENT MISSING.  Contact Example Retail Systems for Technical Support.";
  protected static final String APP_NAME = "Example Retail Systems, Historic Encryptor";
  protected static final String COPYRIGHT = "(c) Example Retail Systems, LLC";
  private static Logger logger = Logger.getLogger(HistoricEncryptor.class);

  /**
   * Reassigned once per table, each time after the previous table's store result set has been
   * closed.
   */
  protected PreparedStatement fetchStorePstmt;
  protected PreparedStatement fetchTCStmt;
  protected PreparedStatement insertTCStmt;
  protected PreparedStatement dropIndexPstmt;
  protected PreparedStatement createIndexPstmt;
  /**
   * Each table has three statements: a fetch keyed by store, an update of both account_no and
   * dsm_ind for indicator 'Y', and an update of dsm_ind alone for indicator 'U'.
   */
  protected PreparedStatement fetchAVDPStmt;
  protected PreparedStatement updateAVDPStmt;
  protected PreparedStatement updateAVDIndPStmt;
  protected PreparedStatement fetchCRDPStmt;
  protected PreparedStatement updateCRDPStmt;
  protected PreparedStatement updateCRDIndPStmt;
  protected PreparedStatement fetchTDRPStmt;
  protected PreparedStatement updateTDRPStmt;
  protected PreparedStatement updateTDRIndPStmt;

  /**
   * args[0] is the base directory that holds config/torvaza.properties, and args[1] is the commit
   * size. A first argument of -version or -ccValidator only logs the version.
   */
  public static void main(String[] args)
  {
    int status = 1;

    // Retired tool: always exits here, before any work is done.
    System.out.println("HistoricEncryptorClassic is no longer supported.  CCEncryptor should be used");
    System.exit(9999);

    try
    {
      if (args.length < 1)
      {
        logger.error(ERROR_MESSAGE);
        System.out.println(ERROR_MESSAGE);
        System.err.println(ERROR_MESSAGE);
      }
      else
      {
        // compareToIgnoreCase returning 0 means a case-insensitive match. Either flag logs the
        // version and ends without reading properties or touching the database.
        if ((args[0].compareToIgnoreCase("-ccValidator") == 0) || (args[0].compareToIgnoreCase("-version") == 0))
        {
          logger.info(VERSION);
        } else
        {
          String BAR = StringUtils.repeat("-", 74);
          PropertiesReader pReader = new PropertiesReader();
          // The properties must be loaded from the base directory before run, which relies on the
          // DSM and database connection set up from them.
          pReader.readProperties(args[0].concat("/config/torvaza.properties"));

          logger.info("");
          logger.info(BAR);
          logger.info(VERSION);
          logger.info(COPYRIGHT);

          // run needs args[1] as well. With a single argument the array index exception reaches
          // the catch at the end of main, is logged there, and main then returns without calling
          // System.exit.
          int exitStatus = new HistoricEncryptorClassic().run(args[0], args[1]);

          logger.info("");
          logger.info("Program terminated.");
          logger.info("");
          logger.info(VERSION);
          logger.info(COPYRIGHT);
          logger.info("Exit code: " + exitStatus);
          if (exitStatus == 0)
            logger.info("NORMAL EXIT");
          else {
            logger.error("ERROR EXIT: REVIEW LOGS!");
          }

          logger.info("");
          logger.info(BAR);
          logger.info("");
          // run's result becomes the process status: 0 after a clean run, 1 after any failure it
          // reports.
          System.exit(exitStatus);
        }
      }
    } catch (Exception ex) {
      // Both the log4j logger and ErrorHandler record the exception.
      logger.error("ERROR: " + ex);
      ErrorHandler.logError(ex);
    }
  }

  /**
   * Returns 0 or 1. It returns 1 at once, without calling dsm.shutdown, if a store list or a
   * per-store fetch fails. An SQLException from a row update sets the result to 1 but processing
   * goes on, and a RuntimeException from an update is logged without changing the result.
   */
  public int run(String connectionPropertiesURI, String commitSize)
  {
    int returnCode = 0;

    // The same number sets the JDBC fetch size and the number of updates per commit.
    int commitSizeInt = ALPUtil.parseInt(commitSize);
    try
    {
      // Every encryption call below depends on init() having returned true; otherwise nothing is
      // read or written.
      AspectDSM dsm = new ALPDSM();
      this.ccValidator = new CreditCardValidator(15);

      if (dsm.init())
      {
        DatabaseConnection dbConn = DSMDatabaseConnection.getInstance();

        long rowsProcessedAvdTotal = 0L;
        // statsCount grows only after a commit in the indicator-only branches, so a mid-store
        // UPDATE STATISTICS needs more than 300000 such commits. The per-store statistics at the
        // end of each store run regardless.
        int statsInterval = 300000;
        int statsCount = 0;

        logger.info("historic encryptor: using commit size of " + commitSizeInt);
        // Make sure the tender code used for historic encryption exists.
        this.fetchTCStmt = dbConn.prepareStatement("SELECT * from tender_codes where tender_cd = 'Z9'");
        // An empty result means no 'Z9' row. It is inserted and committed once so that the fixed
        // tender code used for app_void_detail encryption is present.
        if (!this.fetchTCStmt.executeQuery().next())
        {
          // A positional insert, so the value order must match the column order of tender_codes.
          this.insertTCStmt = dbConn.prepareStatement("INSERT into tender_codes values  ('Z9', 8, 'historic encrypt', 'CR', '1')");
          this.insertTCStmt.executeUpdate();
          dbConn.commit();
        }

        // A plain statement kept for the UPDATE STATISTICS commands of all three tables.
        Statement st = dbConn.createStatement();

        logger.info(" ********** historic encryption of app_void_detail starting **********");
        logger.info("historic encryptor: getting stores ...");
        // Only stores with rows still marked 'N' or null are listed, so stores that are already
        // done are skipped.
        this.fetchStorePstmt = dbConn.prepareStatement("SELECT distinct store_no from app_void_detail " + " where (dsm_ind = 'N' or dsm_ind IS NULL) " + "order by store_no");
        // Ordering by account_no places equal account numbers next to each other within a store.
        this.fetchAVDPStmt = dbConn.prepareStatement("SELECT * from app_void_detail WHERE store_no = ? and " + "  (dsm_ind = 'N' or dsm_ind IS NULL) ORDER BY account_no ");

        // A fetch size equal to the commit size keeps the fetched rows in step with the batch.
        this.fetchAVDPStmt.setFetchSize(commitSizeInt);

        this.updateAVDPStmt = dbConn.prepareStatement("UPDATE app_void_detail SET account_no = ? , dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and dept_no = ? ");

        this.updateAVDIndPStmt = dbConn.prepareStatement("UPDATE app_void_detail SET dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and dept_no = ? ");

        ResultSet stRS = null;
        try {
          // If this query fails, the run ends at once with 1.
          stRS = this.fetchStorePstmt.executeQuery();
        } catch (RuntimeException rte) {
          logger.error("HistoricEncryptor (AVD-001): error fetching stores for avd, fatal ...");
          rte.printStackTrace();
          return 1;
        } catch (SQLException sqle) {
          logger.error("HistoricEncryptor (AVD-002): error fetching stores for avd, fatal ...");
          sqle.printStackTrace();
          return 1;
        }

        while (stRS.next()) {
          long rowsProcessedAvdThisStore = 0L;

          String thisStore = stRS.getString("store_no");

          ResultSet avdRESet = null;
          try
          {
            this.fetchAVDPStmt.setObject(1, thisStore);
            avdRESet = this.fetchAVDPStmt.executeQuery();
          } catch (RuntimeException rte) {
            logger.error("HistoricEncryptor: fetch from avd, fatal ...");
            rte.printStackTrace();
            return 1;
          } catch (SQLException sqle) {
            logger.error("HistoricEncryptor: fetch from avd, fatal ...");
            sqle.printStackTrace();
            return 1;
          }
          // Fresh buffer, batch counter and cached alias and indicator for each store. The commit
          // counter restarts at zero for every store.
          avd = new String[10];
          long rowsProcessedAvdThisTime = 0L;
          String lastACNO = "";
          String svDSMAlias = "";
          String svDSMIndicator = "";

          logger.info("historic encryptor: processing avd for store " + thisStore + " .....");

          while (avdRESet.next()) {
            String DSMIndicator = avdRESet.getString("dsm_ind");
            // A null indicator is treated as 'N'. Rows already marked 'Y' are skipped even if the
            // query returns them.
            if (DSMIndicator == null) DSMIndicator = "N";
            if (!DSMIndicator.equals("Y"))
            {
              avd[6] = avdRESet.getString("account_no");
              // Leading zeros are stripped before any test or encryption, so "00123" is checked
              // and encrypted as "123".
              avd[6] = removeZeroes(avd[6]);

              // JDBC columns are 1-based, so columns 1 to 6 fill slots 0 to 5.
              for (int i = 0; i < 6; i++) {
                avd[i] = avdRESet.getString(i + 1);
              }
              // The non-short-circuit & runs all three tests. This is possible because
              // removeZeroes never returns null. A one-character number such as "5" is skipped,
              // and so is any number that fails the card test in isEncryptable.
              if ((!StringUtils.isBlank(avd[6])) & (avd[6].length() > 1) & isEncryptable(avd[6], true))
              {
                avd[7] = DSMIndicator;
                if (!avd[6].equals(lastACNO))
                {
                  try {
                    // A new encryptable object gets this row's sale date, the stripped number and
                    // the fixed tender code 'Z9' before encrypt(). The alias and indicator are
                    // then read back from the same object.
                    dsm.createNewEncryptableObject();
                    dsm.setParm(DSMValues.PROP_SALE_DATE, avd[2]);
                    dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, avd[6]);
                    dsm.setParm(DSMValues.PROP_TENDER_CODE, "Z9");
                    dsm.encrypt();
                    svDSMAlias = (String)dsm.getParm(DSMValues.PROP_DSM_ALIAS);
                    svDSMIndicator = (String)dsm.getParm(DSMValues.PROP_DSM_INDICATOR);
                    this.updateAVDPStmt.clearParameters();
                    this.updateAVDIndPStmt.clearParameters();
                  } catch (SQLException sqle) {
                    logger.error("HistoricEncryptor: dsm app void detail ...");
                    sqle.printStackTrace();
                    svDSMIndicator = ""; // neither Y nor U: the row is left unchanged
                  } catch (RuntimeException rte) {
                    logger.error("HistoricEncryptor: dsm app void detail ...");
                    rte.printStackTrace();
                    svDSMIndicator = ""; // neither Y nor U: the row is left unchanged
                  }
                }
                // If the encrypt call was skipped for this row, these are the alias and indicator
                // from the last encrypt call.
                avd[6] = svDSMAlias;
                avd[7] = svDSMIndicator;
                try
                {
                  // 'Y' writes the alias and the indicator. 'U' writes only the indicator. Any
                  // other value, including "" after a failure, leaves the row as it was, so
                  // dsm_ind stays 'N' or null and a later run selects the row again.
                  if (avd[7].equals("Y"))
                  {
                    this.updateAVDPStmt.setObject(1, avd[6]);
                    this.updateAVDPStmt.setObject(2, avd[7]);
                    this.updateAVDPStmt.setObject(3, avd[1]);
                    this.updateAVDPStmt.setObject(4, avd[2]);
                    this.updateAVDPStmt.setObject(5, avd[3]);
                    this.updateAVDPStmt.setObject(6, avd[4]);
                    this.updateAVDPStmt.setObject(7, avd[5]);

                    this.updateAVDPStmt.executeUpdate();
                    rowsProcessedAvdThisTime += 1L;
                    // Commits once the batch reaches the commit size. With a commit size of 500,
                    // the 500th update commits and the counter goes back to 0.
                    if (rowsProcessedAvdThisTime > commitSizeInt - 1)
                    {
                      dbConn.commit();
                      // The total counts only committed rows, so the logged figure never includes
                      // a pending batch.
                      rowsProcessedAvdTotal += rowsProcessedAvdThisTime;
                      if (statsCount > statsInterval) {
                        statsCount = 0;
                        st.execute("UPDATE STATISTICS app_void_detail");
                        dbConn.commit();
                      }
                      rowsProcessedAvdThisTime = 0L;
                      logger.info("historic encryptor:  updated avd committed row count = " + rowsProcessedAvdTotal);
                    }
                    // Skips the indicator-only branch for a row that has just been written with
                    // its alias.
                    continue;
                  }if (!avd[7].equals("U")) continue;
                  this.updateAVDIndPStmt.setObject(1, avd[7]);
                  this.updateAVDIndPStmt.setObject(2, avd[1]);
                  this.updateAVDIndPStmt.setObject(3, avd[2]);
                  this.updateAVDIndPStmt.setObject(4, avd[3]);
                  this.updateAVDIndPStmt.setObject(5, avd[4]);
                  this.updateAVDIndPStmt.setObject(6, avd[5]);
                  this.updateAVDIndPStmt.executeUpdate();
                  rowsProcessedAvdThisTime += 1L;
                  if (rowsProcessedAvdThisTime > commitSizeInt - 1)
                  {
                    dbConn.commit();
                    rowsProcessedAvdTotal += rowsProcessedAvdThisTime;
                    if (statsCount > statsInterval) {
                      statsCount = 0;
                      st.execute("UPDATE STATISTICS app_void_detail");
                      dbConn.commit();
                    }
                    rowsProcessedAvdThisTime = 0L;
                    statsCount++;
                    logger.info("historic encryptor:  updated avd committed row count = " + rowsProcessedAvdTotal);
                  }
                }
                catch (RuntimeException rte) {
                  // A runtime failure is logged with the row's key and the loop moves on without
                  // changing returnCode.
                  logger.error("HistoricEncryptor (AVD-003): update of app void detail ...");
                  logger.error("Last transaction processed: " + avd[1] + "-" + avd[2] + "-" + avd[3] + "-" + avd[4] + "-" + avd[5]);

                  rte.printStackTrace();
                } catch (SQLException sqle) {
                  logger.error("HistoricEncryptor (AVD-004): update of app void detail ...");
                  logger.error("Last transaction processed: " + avd[1] + "-" + avd[2] + "-" + avd[3] + "-" + avd[4] + "-" + avd[5]);
                  sqle.printStackTrace();
                  // An SQL failure on one row marks the run as failed but does not stop the
                  // remaining rows.
                  returnCode = 1;
                }
              }
            }
          }
          // Commits the partial last batch of this store; an exception here leaves run through its
          // outer catch.
          if (rowsProcessedAvdThisTime > 0L) {
            dbConn.commit();
            rowsProcessedAvdTotal += rowsProcessedAvdThisTime;
            logger.info("historic encryptor:  updated avd committed row count = " + rowsProcessedAvdTotal);
          }
          try
          {
            // Statistics are refreshed after every store. A failure here is only printed and the
            // next store still runs.
            dbConn.commit();
            st.execute("UPDATE STATISTICS app_void_detail");
            dbConn.commit();
          }
          catch (SQLException sqle) {
            sqle.printStackTrace();
          }
          // The result set is closed per store while the prepared statements are reused for the
          // next store.
          avdRESet.close();

        }

        logger.info(" ********** historic encryption of credit_detail starting **********");
        // The app_void_detail store list is closed before fetchStorePstmt is prepared again for
        // credit_detail.
        stRS.close();

        long rowsProcessedCrdTotal = 0L;
        // The statistics counter restarts for each table, but statsInterval is shared.
        statsCount = 0;

        logger.info("historic encryptor: getting stores ...");
        this.fetchStorePstmt = dbConn.prepareStatement("SELECT distinct store_no from credit_detail " + " where (dsm_ind = 'N' or dsm_ind IS NULL) " + "order by store_no");
        stRS = null;
        try
        {
          // As with app_void_detail, a failed store query ends the run with 1.
          stRS = this.fetchStorePstmt.executeQuery();
        } catch (RuntimeException rte) {
          logger.error("HistoricEncryptor: error fetching stores for crd, fatal ...");
          rte.printStackTrace();
          return 1;
        } catch (SQLException sqle) {
          logger.error("HistoricEncryptor: error fetching stores for crd, fatal ...");
          sqle.printStackTrace();
          return 1;
        }
        this.fetchCRDPStmt = dbConn.prepareStatement("SELECT * from credit_detail WHERE store_no = ? " + "  AND (dsm_ind = 'N' or dsm_ind IS NULL) ORDER BY account_no ");

        // Here the fetch statement is prepared after the store query has already run.
        this.fetchCRDPStmt.setFetchSize(commitSizeInt);
        this.updateCRDPStmt = dbConn.prepareStatement("UPDATE credit_detail SET account_no = ? , dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and seq_no = ? ");

        this.updateCRDIndPStmt = dbConn.prepareStatement("UPDATE credit_detail SET dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and seq_no = ? ");

        while (stRS.next())
        {
          String thisStore = stRS.getString("store_no");

          ResultSet crdRESet = null;
          try
          {
            this.fetchCRDPStmt.setObject(1, thisStore);
            crdRESet = this.fetchCRDPStmt.executeQuery();
          } catch (RuntimeException rte) {
            logger.error("HistoricEncryptor: fetch from crd, fatal ...");
            rte.printStackTrace();
            return 1;
          } catch (SQLException sqle) {
            logger.error("HistoricEncryptor: fetch from crd, fatal ...");
            sqle.printStackTrace();
            return 1;
          }
          crd = new String[10];
          long rowsProcessedCrdThisTime = 0L;
          String lastACNOCrd = "";
          String svDSMAliasCrd = "";
          String svDSMIndicatorCrd = "";

          logger.info("historic encryptor: processing crd for store " + thisStore + " .....");

          while (crdRESet.next()) {
            String DSMIndicator = crdRESet.getString("dsm_ind");
            if (DSMIndicator == null) DSMIndicator = "N";
            if (!DSMIndicator.equals("Y"))
            {
              crd[6] = crdRESet.getString("account_no");
              crd[6] = removeZeroes(crd[6]);

              // credit_detail encrypts with each row's own tender code, not the fixed 'Z9'.
              crd[8] = crdRESet.getString("tender_cd");

              for (int i = 0; i < 6; i++) {
                crd[i] = crdRESet.getString(i + 1);
              }
              // Unlike app_void_detail there is no blank check and no card test: the stripped
              // number must be longer than one character, numeric and not all zeros.
              if ((crd[6].length() > 1) & isEncryptable(crd[6], false))
              {
                // Rows are ordered by account number, so reuse the alias of the previous identical tender/account.
                if (!crd[8].concat(crd[6]).equals(lastACNOCrd))
                {
                  // The cache key is tender code plus stripped number, for example "Z9" and "123"
                  // give "Z9123". Because rows arrive ordered by account_no, a run of rows with
                  // the same key costs one encrypt call, and the other rows reuse the cached alias
                  // and indicator.
                  lastACNOCrd = crd[8].concat(crd[6]);
                  crd[7] = DSMIndicator;
                  try {
                    dsm.createNewEncryptableObject();
                    dsm.setParm(DSMValues.PROP_SALE_DATE, crd[2]);
                    dsm.setParm(DSMValues.PROP_TENDER_CODE, crd[8]);
                    dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, crd[6]);
                    dsm.encrypt();
                    svDSMAliasCrd = (String)dsm.getParm(DSMValues.PROP_DSM_ALIAS);
                    svDSMIndicatorCrd = (String)dsm.getParm(DSMValues.PROP_DSM_INDICATOR);
                    this.updateCRDPStmt.clearParameters();
                    this.updateCRDIndPStmt.clearParameters();
                  } catch (SQLException sqle) {
                    logger.error("HistoricEncryptor: dsm credit detail ...");
                    sqle.printStackTrace();
                    // Because the cached indicator becomes "", the later rows with the same key
                    // are left unchanged as well.
                    svDSMIndicatorCrd = ""; // neither Y nor U: the row is left unchanged
                  } catch (RuntimeException rte) {
                    logger.error("HistoricEncryptor: dsm credit detail ...");
                    rte.printStackTrace();
                    svDSMIndicatorCrd = ""; // neither Y nor U: the row is left unchanged
                  }
                }
                // The cached alias and indicator apply to every row whose key matched, not only to
                // the row that was encrypted.
                crd[6] = svDSMAliasCrd;
                crd[7] = svDSMIndicatorCrd;
                try
                {
                  // Same handling as app_void_detail: 'Y' writes the alias and indicator, 'U'
                  // writes only the indicator, and other values leave the row untouched.
                  if (crd[7].equals("Y"))
                  {
                    this.updateCRDPStmt.setObject(1, crd[6]);
                    this.updateCRDPStmt.setObject(2, crd[7]);
                    this.updateCRDPStmt.setObject(3, crd[1]);
                    this.updateCRDPStmt.setObject(4, crd[2]);
                    this.updateCRDPStmt.setObject(5, crd[3]);
                    this.updateCRDPStmt.setObject(6, crd[4]);
                    this.updateCRDPStmt.setObject(7, crd[5]);

                    this.updateCRDPStmt.executeUpdate();
                    rowsProcessedCrdThisTime += 1L;
                    // Same threshold as above: the batch commits when the count reaches
                    // commitSizeInt.
                    if (rowsProcessedCrdThisTime > commitSizeInt - 1)
                    {
                      dbConn.commit();
                      rowsProcessedCrdTotal += rowsProcessedCrdThisTime;
                      if (statsCount > statsInterval) {
                        statsCount = 0;
                        st.execute("UPDATE STATISTICS credit_detail");
                        dbConn.commit();
                      }
                      rowsProcessedCrdThisTime = 0L;
                      logger.info("historic encryptor:  updated crd committed row count = " + rowsProcessedCrdTotal);
                    }
                    continue;
                  }if (!crd[7].equals("U")) continue;
                  this.updateCRDIndPStmt.setObject(1, crd[7]);
                  this.updateCRDIndPStmt.setObject(2, crd[1]);
                  this.updateCRDIndPStmt.setObject(3, crd[2]);
                  this.updateCRDIndPStmt.setObject(4, crd[3]);
                  this.updateCRDIndPStmt.setObject(5, crd[4]);
                  this.updateCRDIndPStmt.setObject(6, crd[5]);
                  this.updateCRDIndPStmt.executeUpdate();
                  rowsProcessedCrdThisTime += 1L;
                  if (rowsProcessedCrdThisTime > commitSizeInt - 1)
                  {
                    dbConn.commit();
                    rowsProcessedCrdTotal += rowsProcessedCrdThisTime;
                    if (statsCount > statsInterval) {
                      statsCount = 0;
                      st.execute("UPDATE STATISTICS credit_detail");
                      dbConn.commit();
                    }
                    rowsProcessedCrdThisTime = 0L;
                    statsCount++;
                    logger.info("historic encryptor:  updated crd committed row count = " + rowsProcessedCrdTotal);
                  }
                }
                catch (RuntimeException rte) {
                  logger.error("HistoricEncryptor: update credit detail ...");
                  logger.error("Last transaction processed: " + crd[1] + "-" + crd[2] + "-" + crd[3] + "-" + crd[4] + "-" + crd[5]);

                  rte.printStackTrace();
                } catch (SQLException sqle) {
                  logger.error("HistoricEncryptor: update credit detail ...");
                  logger.error("Last transaction processed: " + crd[1] + "-" + crd[2] + "-" + crd[3] + "-" + crd[4] + "-" + crd[5]);
                  sqle.printStackTrace();
                  // Only an SQL failure changes the result. The loop carries on to the next row
                  // either way.
                  returnCode = 1;
                }
              }
            }
          }
          // Commits the last partial batch for this store.
          if (rowsProcessedCrdThisTime > 0L) {
            dbConn.commit();
            rowsProcessedCrdTotal += rowsProcessedCrdThisTime;
            logger.info("historic encryptor:  updated crd committed row count = " + rowsProcessedCrdTotal);
          }
          try
          {
            // Refreshes credit_detail statistics after each store; a failure here is printed and
            // the run continues.
            dbConn.commit();
            st.execute("UPDATE STATISTICS credit_detail");
            dbConn.commit();
          }
          catch (SQLException sqle) {
            sqle.printStackTrace();
          }
          crdRESet.close();
        }

        logger.info(" ********** historic encryption of tender_detail starting **********");
        // Closes the credit_detail store list before the tender_detail statements are prepared.
        stRS.close();

        long rowsProcessedTdrTotal = 0L;
        statsCount = 0;

        logger.info("historic encryptor: getting stores ...");
        this.fetchStorePstmt = dbConn.prepareStatement("SELECT distinct store_no from tender_detail " + " where (dsm_ind = 'N' or dsm_ind IS NULL) " + "order by store_no");

        // Rows are ordered by account_no so that the tender-plus-number cache below can reuse
        // aliases.
        this.fetchTDRPStmt = dbConn.prepareStatement("SELECT * from tender_detail WHERE store_no = ? " + " AND (dsm_ind = 'N' or dsm_ind IS NULL) ORDER BY account_no ");

        this.fetchTDRPStmt.setFetchSize(commitSizeInt);
        this.updateTDRPStmt = dbConn.prepareStatement("UPDATE tender_detail SET account_no = ? , dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and seq_no = ? ");

        this.updateTDRIndPStmt = dbConn.prepareStatement("UPDATE tender_detail SET dsm_ind = ? " + " WHERE store_no = ? " + " and sale_date = ? " + " and register_no = ? " + " and trans_no = ? " + " and seq_no = ? ");

        stRS = null;
        try
        {
          // A failed store query here also ends the run with 1.
          stRS = this.fetchStorePstmt.executeQuery();
        } catch (RuntimeException rte) {
          logger.error("HistoricEncryptor: error fetching stores for tdr, fatal ...");
          rte.printStackTrace();
          return 1;
        } catch (SQLException sqle) {
          logger.error("HistoricEncryptor: error fetching stores for tdr, fatal ...");
          sqle.printStackTrace();
          return 1;
        }

        while (stRS.next())
        {
          String thisStore = stRS.getString("store_no");

          ResultSet tdrRESet = null;
          try
          {
            this.fetchTDRPStmt.setObject(1, thisStore);
            tdrRESet = this.fetchTDRPStmt.executeQuery();
          } catch (RuntimeException rte) {
            logger.error("HistoricEncryptor: fetch from tdr, fatal ...");
            rte.printStackTrace();
            return 1;
          } catch (SQLException sqle) {
            logger.error("HistoricEncryptor: fetch from tdr, fatal ...");
            sqle.printStackTrace();
            return 1;
          }
          tdr = new String[10];
          long rowsProcessedTdrThisTime = 0L;
          String lastACNOTdr = "";
          String svDSMAliasTdr = "";
          String svDSMIndicatorTdr = "";

          logger.info("historic encryptor: processing tdr for store " + thisStore + " .....");

          while (tdrRESet.next()) {
            String DSMIndicator = tdrRESet.getString("dsm_ind");
            if (DSMIndicator == null) DSMIndicator = "N";
            if (!DSMIndicator.equals("Y"))
            {
              tdr[6] = tdrRESet.getString("account_no");
              tdr[6] = removeZeroes(tdr[6]);

              // Tender code for both the DSM call and the cache key, as in credit_detail.
              tdr[8] = tdrRESet.getString("tender_cd");

              for (int i = 0; i < 6; i++) {
                tdr[i] = tdrRESet.getString(i + 1);
              }
              // Uses the same tests as credit_detail: longer than one character, numeric and not
              // all zeros, with no card check.
              if ((tdr[6].length() > 1) & isEncryptable(tdr[6], false))
              {
                if (!tdr[8].concat(tdr[6]).equals(lastACNOTdr))
                {
                  // Tender code plus stripped number, so adjacent rows with the same key share one
                  // encrypt call.
                  lastACNOTdr = tdr[8].concat(tdr[6]);
                  tdr[7] = DSMIndicator;
                  try {
                    dsm.createNewEncryptableObject();
                    dsm.setParm(DSMValues.PROP_SALE_DATE, tdr[2]);
                    dsm.setParm(DSMValues.PROP_TENDER_CODE, tdr[8]);
                    dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, tdr[6]);
                    dsm.encrypt();
                    svDSMAliasTdr = (String)dsm.getParm(DSMValues.PROP_DSM_ALIAS);
                    svDSMIndicatorTdr = (String)dsm.getParm(DSMValues.PROP_DSM_INDICATOR);
                    this.updateTDRPStmt.clearParameters();
                    this.updateTDRIndPStmt.clearParameters();
                  } catch (SQLException sqle) {
                    logger.error("HistoricEncryptor: dsm tender detail ...");
                    sqle.printStackTrace();
                    // An empty indicator makes both update branches skip this row and the later
                    // rows with the same key.
                    svDSMIndicatorTdr = ""; // neither Y nor U: the row is left unchanged
                  } catch (RuntimeException rte) {
                    logger.error("HistoricEncryptor: dsm tender detail ...");
                    rte.printStackTrace();
                    svDSMIndicatorTdr = ""; // neither Y nor U: the row is left unchanged
                  }
                }
                tdr[6] = svDSMAliasTdr;
                tdr[7] = svDSMIndicatorTdr;
                try
                {
                  if (tdr[7].equals("Y"))
                  {
                    this.updateTDRPStmt.setObject(1, tdr[6]);
                    this.updateTDRPStmt.setObject(2, tdr[7]);
                    this.updateTDRPStmt.setObject(3, tdr[1]);
                    this.updateTDRPStmt.setObject(4, tdr[2]);
                    this.updateTDRPStmt.setObject(5, tdr[3]);
                    this.updateTDRPStmt.setObject(6, tdr[4]);
                    this.updateTDRPStmt.setObject(7, tdr[5]);

                    this.updateTDRPStmt.executeUpdate();
                    rowsProcessedTdrThisTime += 1L;
                    if (rowsProcessedTdrThisTime > commitSizeInt - 1)
                    {
                      // In this branch statistics are checked before the batch commit, and the
                      // commit that follows the statistics also commits the pending updates.
                      if (statsCount > statsInterval) {
                        statsCount = 0;
                        st.execute("UPDATE STATISTICS tender_detail");
                        dbConn.commit();
                      }

                      dbConn.commit();
                      rowsProcessedTdrTotal += rowsProcessedTdrThisTime;
                      rowsProcessedTdrThisTime = 0L;
                      logger.info("historic encryptor:  updated tdr committed row count = " + rowsProcessedTdrTotal);
                    }
                    continue;
                  }if (!tdr[7].equals("U")) continue;
                  this.updateTDRIndPStmt.setObject(1, tdr[7]);
                  this.updateTDRIndPStmt.setObject(2, tdr[1]);
                  this.updateTDRIndPStmt.setObject(3, tdr[2]);
                  this.updateTDRIndPStmt.setObject(4, tdr[3]);
                  this.updateTDRIndPStmt.setObject(5, tdr[4]);
                  this.updateTDRIndPStmt.setObject(6, tdr[5]);
                  this.updateTDRIndPStmt.executeUpdate();
                  rowsProcessedTdrThisTime += 1L;
                  if (rowsProcessedTdrThisTime > commitSizeInt - 1)
                  {
                    // In the indicator-only branch the batch is committed first and statistics are
                    // checked afterwards.
                    dbConn.commit();
                    rowsProcessedTdrTotal += rowsProcessedTdrThisTime;
                    rowsProcessedTdrThisTime = 0L;
                    if (statsCount > statsInterval) {
                      statsCount = 0;
                      st.execute("UPDATE STATISTICS tender_detail");
                      dbConn.commit();
                    }
                    statsCount++;
                    logger.info("historic encryptor:  updated tdr committed row count = " + rowsProcessedTdrTotal);
                  }
                }
                catch (RuntimeException rte) {
                  logger.error("HistoricEncryptor: update tender detail ...");
                  logger.error("Last trnsaction processed: " + tdr[1] + "-" + tdr[2] + "-" + tdr[3] + "-" + tdr[4] + "-" + tdr[5]);

                  rte.printStackTrace();
                } catch (SQLException sqle) {
                  logger.error("HistoricEncryptor: update tender detail ...");
                  logger.error("Last trnsaction processed: " + tdr[1] + "-" + tdr[2] + "-" + tdr[3] + "-" + tdr[4] + "-" + tdr[5]);
                  sqle.printStackTrace();
                  // An SQL failure marks the run as failed and processing goes on with the next
                  // row.
                  returnCode = 1;
                }
              }
            }
          }
          // Commits the final partial batch of this store.
          if (rowsProcessedTdrThisTime > 0L) {
            dbConn.commit();
            rowsProcessedTdrTotal += rowsProcessedTdrThisTime;
            logger.info("historic encryptor:  updated tdr committed row count = " + rowsProcessedTdrTotal);
          }
          try
          {
            // Refreshes tender_detail statistics after each store; a failure here is printed and
            // the run continues.
            dbConn.commit();
            st.execute("UPDATE STATISTICS tender_detail");
            dbConn.commit();
          }
          catch (SQLException sqle) {
            sqle.printStackTrace();
          }
          tdrRESet.close();

        }

        logger.info(" ");
        logger.info("historic encryptor: run completed.");
        // Reached only when all three tables finish without an early return.
        dsm.shutdown();
      } else {
        logger.info("historic encryptor: run failed - dsm.init() failed....");
        // A failed init() skips every table and returns 1.
        returnCode = 1;
      }
    } catch (ClassNotFoundException e) {
      // These catches handle checked exceptions outside the per-row handlers, such as a failed
      // prepare or an end-of-store commit, and end the run with 1.
      e.printStackTrace();
      returnCode = 1;
    } catch (SQLException e) {
      e.printStackTrace();
      returnCode = 1;
    }
    return returnCode;
  }

  /**
   * Strips leading '0' characters. For example, "000123" becomes "123". An empty string or null
   * comes back empty.
   */
  protected String removeZeroes(String value)
  {
    if (value == null)
      return "";
    String modifiedValue = "";
    int count = 0;
    int lenValue = value.length();

    // Counts zeros only up to the first other character, so "00120" gives a count of 2 and returns
    // "120", keeping the inner and trailing zeros.
    for (int i = 0; i < lenValue; i++) {
      if (value.charAt(i) == '0')
        count++;
      else
        break;
    }
    // An all-zero value is returned unchanged.
    if (count < lenValue)
      modifiedValue = value.substring(count);
    else {
      modifiedValue = value;
    }
    return modifiedValue;
  }

  /**
   * Rejects empty and all-zero values and any value that is not made only of digits. With
   * checkCard true it also rejects a value only if both the commons-validator check and
   * passesLuhnCheck fail. Callers pass removeZeroes output, which is never null.
   */
  private boolean isEncryptable(String value, boolean checkCard)
  {
    // Both tests are evaluated. An empty string equals a repeat of zero zeros, so "" is rejected
    // here. "000" is rejected too, while "00 " passes this test and is then rejected by the
    // numeric test.
    if ((StringUtils.repeat("0", value.length()).equals(value)) & (StringUtils.repeat("0", value.trim().length()).equals(value.trim())))
    {
      return false;
    }
    // StringUtils.isNumeric accepts only digit characters, so spaces, signs and decimal points are
    // rejected.
    if (!StringUtils.isNumeric(value)) {
      return false;
    }

    // Either check passing is enough. Both checks see the value trimmed and stripped of leading
    // zeros.
    if ((checkCard) && (!this.ccValidator.isValid(removeZeroes(value.trim()))) && (!passesLuhnCheck(removeZeroes(value.trim()))))
    {
      return false;
    }
    return true;
  }

  /**
   * Applies the Luhn rule to the digits of the input, ignoring any other characters. For "59": 9
   * is added as is, and 5 is doubled to 10 and reduced to 1, giving 10, which passes. An input
   * with no digits sums to 0 and also passes.
   */
  public static boolean passesLuhnCheck(String a_cardNumber)
  {
    String s = getDigitsOnly(a_cardNumber);
    int sum = 0;
    boolean timesTwo = false;

    // Walk from the rightmost digit, doubling every second one.
    for (int i = s.length() - 1; i >= 0; i--) {
      int digit = Integer.parseInt(s.substring(i, i + 1));
      int addend;
      if (timesTwo)
      {
        addend = digit * 2;
        if (addend > 9) {
          // Subtracting 9 equals adding the two digits of the doubled value, for example 7 doubled
          // is 14, and 14 minus 9 gives 5, which is 1 plus 4.
          addend -= 9;
        }
      }
      else {
        addend = digit;
      }
      sum += addend;
      timesTwo = !timesTwo;
    }
    // The number passes only when the weighted sum is a multiple of 10.
    int mod = sum % 10;
    return mod == 0;
  }

  /**
   * Keeps the characters for which Character.isDigit is true, in their order, so "12-34 5" becomes
   * "12345".
   */
  private static String getDigitsOnly(String s)
  {
    StringBuffer digitsOnly = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (Character.isDigit(c)) {
        digitsOnly.append(c);
      }
    }
    return digitsOnly.toString();
  }
}
