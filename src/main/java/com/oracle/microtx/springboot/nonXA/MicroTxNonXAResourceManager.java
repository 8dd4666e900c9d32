/*
 * Holds process-wide non-XA settings in static fields (DataSource, resource manager id, LLR and
 * LRC flags) and enlists a non-XA branch with the transaction coordinator. enlistNonXA takes the
 * gtrid from the transaction URL, requests the enlistment, and parses the reply. afterEnlist then
 * builds the branch XID and starts the local side through either the application resource or the
 * DataSource connection. The flags set here are sent to the coordinator on each enlistment.
 */
package com.oracle.microtx.springboot.nonXA;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.transaction.SystemException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class MicroTxNonXAResourceManager {

  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;

  @Autowired
  MicroTxNonXADsConnection microTxNonXADsConnection;

  @Autowired
  MicroTxNonXAInstance microTxNonXAInstance;

  private static MicroTxClientMain microTxClientMain;

  @Autowired
  MicroTxCoordinatorClient microTxCoordinatorClient;

  private static DataSource nonXADataSource;
  private static String databaseName;
  private static boolean LLRBranch;
  private static boolean LRCBranch;

  /**
   * Seeds the static flags from client configuration, read as MicroTxClientMain reads the branch
   * type. A later registerNonXaDataSource or setter call overwrites them.
   */
  @Autowired
  MicroTxNonXAResourceManager(MicroTxClientMain microTxClientMain) {
    LLRBranch = microTxClientMain.isLLRBranch();
    LRCBranch = microTxClientMain.isLRCBranch();
  }

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static String resourceManagerId;

  /**
   * Loads the commit records before handing the DataSource to MicroTxNonXADsConnection. If loading
   * throws, that class keeps no DataSource and its init keeps failing.
   */
  public static void registerNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo)
      throws SQLException {

    nonXADataSource = dataSource;
    resourceManagerId = dataSourceInfo.getResourceManagerId();
    LLRBranch = dataSourceInfo.isLLRSupport();
    LRCBranch = dataSourceInfo.isLRCSupport();
    databaseName = dataSourceInfo.getDataSourceName();
    MicroTxNonXADsConnection.loadLlrCommitRecord(nonXADataSource);
    MicroTxNonXADsConnection.setNonXADataSource(dataSource);
  }

  public static boolean isLLRBranch() {
    return LLRBranch;
  }

  public static boolean isLRCBranch() {
    return LRCBranch;
  }

  public static void setLLRBranch(boolean LLRBranch) {
    MicroTxNonXAResourceManager.LLRBranch = LLRBranch;
  }

  public static void setLRCBranch(boolean LRCBranch) {
    MicroTxNonXAResourceManager.LRCBranch = LRCBranch;
  }

  /**
   * Sets only this class's field; it neither loads commit records nor passes the DataSource on to
   * MicroTxNonXADsConnection.
   */
  public static void registerNonXaDataSource(DataSource dataSource) {
    nonXADataSource = dataSource;
  }

  public static DataSource getNonXADs() {
    return nonXADataSource;
  }

  public static String getResourceManagerId() {
    return resourceManagerId;
  }

  public static void setResourceManagerId(String resourceManagerId) {
    MicroTxNonXAResourceManager.resourceManagerId = resourceManagerId;
  }

  public TrmXid enlistNonXA(String rmid, String internalTransactionUrl, String externalTransactionUrl,
      String requestId)
      throws Exception {
    ResponseEntity<String> response;
    // The internal URL wins when the coordinator host is reachable through it; otherwise the
    // external URL is used.
    String transactionUrl = TmsHostCache.checkTmsHostReachable(internalTransactionUrl)
        ? internalTransactionUrl : externalTransactionUrl;
    ObjectMapper objectMapper = new ObjectMapper();
    // The gtrid is the text after the last slash, so ".../transactions/abc123" gives "abc123";
    // with no slash, the whole URL is used.
    String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);
    try {
      response = microTxCoordinatorClient.enlistNonXA(transactionUrl, gtrid, rmid, isLLRBranch(), isLRCBranch());
      HttpStatus httpStatus = HttpStatus.resolve(response.getStatusCode().value());
      // Only 200 and 201 are accepted; any other status becomes an IOException that carries the
      // response body.
      if (!httpStatus.equals(HttpStatus.CREATED) && !httpStatus.equals(HttpStatus.OK)) {
        throw new IOException("Enlist Failed " + transactionUrl + " Error: " + response.getBody() +
            " " + response.getStatusCodeValue());
      }
      TcsEnlistedResponsePayload tcsEnlistedResponsePayload = objectMapper
          .readValue(response.getBody(), TcsEnlistedResponsePayload.class);
      logger.debug("Enlist response: {}", tcsEnlistedResponsePayload.toString());
      return afterEnlist(tcsEnlistedResponsePayload, requestId, gtrid, rmid);
    } catch (Exception e) {
      logger.error("Exception while enlisting the nonxa resource: {}", e.getMessage());
      logger.trace("enlistNonXA failed", e);
      // The original exception is rethrown after logging, so callers see its own type.
      throw e;
    }
  }

  public TrmXid afterEnlist(TcsEnlistedResponsePayload tcsEnlistedResponsePayload, String requestId,
      String gtrid, String rmid)
      throws NonXAException, SystemException {
    List<TcsEnlistedResponsePayload.Branch> branchList = tcsEnlistedResponsePayload.branches;
    // Only the first branch's bqual is used, and the XID is built with format id 0.
    String bqual = branchList.get(0).bqual;
    TrmXid xid = new TrmXid(gtrid, 0, bqual);
    // The XID is stored under the resource manager id before init, so it is recorded even if init
    // then fails.
    microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
    logger.info("LLR/LRC participant XID: {}", xid.contextString());
    if (microTxNonXAInstance.isNonXAInstancePresent()) {
      // The shared MicroTxNonXAResource is handed this request's resource and begins it with no
      // other request's resource put in between.
      synchronized (MicroTxNonXAResource.class) {
        microTxNonXAInstance.getTrmNonXAInstance().init(xid, requestId);
      }
    } else {
      microTxNonXADsConnection.init(xid, requestId);
    }
    return xid;
  }

}
