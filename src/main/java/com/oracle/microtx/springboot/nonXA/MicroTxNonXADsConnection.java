/*
 * Runs a non-XA branch on one JDBC connection per global transaction, taken from a shared
 * DataSource. init opens the connection with auto-commit off, caches it by gtrid string and gives
 * the transaction store a context holding it. commit and rollback look the connection up, end the
 * local transaction, then close and uncache it through remove. For an LLR branch, commit first
 * inserts a row into LLR_COMMIT_RECORD on the same connection, so the row commits with the
 * branch's work; it also keeps an in-memory copy that is pruned now and then by asynchronous
 * deletes. recover reads the table back, returning recent records and scheduling deletion of old
 * ones.
 */
package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;
import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.internal.AsyncLLRCommitRecordDeletion;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.nonxa.internal.TrmNonXAInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DS non-xa implementation
 */
@Service
public class MicroTxNonXADsConnection implements TrmNonXAInstance {

  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;

  @Autowired
  MicroTxClientMain microTxClientMain;

  /**
   * Shared by every instance and thread; init throws NonXAException while this is still null, so
   * setNonXADataSource must run first.
   */
  private static DataSource nonXADataSource;

  /**
   * Two worker threads run the AsyncLLRCommitRecordDeletion tasks queued by commit and recover, so
   * callers never wait on those deletes.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(2);
  /**
   * Milliseconds at the start of the last pruning pass. Starting at 0 means the first LLR commit
   * after class load normally runs a pass; that pass finds no record at or before 0 and only sets
   * the mark.
   */
  private static long timer = 0L;
  /**
   * One open connection per global transaction, keyed by the gtrid bytes decoded with the platform
   * charset. Entries outlive the request, so commit or rollback on another thread finds the same
   * connection.
   */
  private static Map<String, Connection> nonXADsConnectionsMap =
      new ConcurrentHashMap<>();
  private static final Logger logger = LoggerFactory.getLogger(
      MethodHandles.lookup().lookupClass());
  /**
   * In-memory copy of LLR_COMMIT_RECORD rows. loadLlrCommitRecord replaces it as a whole; commit
   * appends to it and prunes it under the class lock.
   */
  private static LinkedList<CommitRecord> inMemoryCommitRecordList =
      new LinkedList<>();

  public static void setNonXADataSource(DataSource ds) {
    nonXADataSource = ds;
  }

  /**
   * initialize nonxa connection
   *
   * @param xid
   * @param requestId
   * @throws NonXAException
   */
  @Override
  public void init(TrmXid xid, String requestId) throws NonXAException {
    if (nonXADataSource == null) {
      throw new NonXAException(
          "Nonxa datasource is not set. Getting non xa ds connection failed for the given XID:" + xid);
    }
    Connection conn = null;
    try {
      conn = nonXADataSource.getConnection();
      conn.setAutoCommit(false);
      conn.setSavepoint();

      if (requestId != null && !requestId.isEmpty()) {
        // The client id is cut to its first 64 characters, so an 80-character request id is sent
        // as its first 64.
        int MAX_OCSID_CLIENTID_LENGTH = 64;
        Properties prop = new Properties();
        prop.setProperty("OCSID.CLIENTID",
            requestId.substring(0,
                Math.min(requestId.length(), MAX_OCSID_CLIENTID_LENGTH)));
        conn.setClientInfo(prop);
      }
      nonXADsConnectionsMap.put(new String(xid.getGlobalTransactionId()), conn);
      TrmNonXAContext context = new TrmNonXAContext(xid, conn);
      // The context carries the same connection, so code that reads the transaction store for this
      // XID uses the connection that commit or rollback will later end.
      microTxXaTxnStoreService.setNonXaContext(context);
    } catch (SQLException e) {
      // A connection that could not be set up is not cached, so it is closed here.
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException closeException) {
        logger.error("Exception while closing the NonxaSqlConnection : " + closeException.getMessage());
      }
      throw new NonXAException("Exception while getting non xa ds connection:" +
          e.getMessage());
    }
  }

  /**
   * Loads the records of LLR_COMMIT_RECORD into the in-memory commit record list.
   *
   * @param nonXADataSource
   */
  public static void loadLlrCommitRecord(DataSource nonXADataSource)
      throws SQLException {
    // Rows are gathered into a local list and assigned only at the end, so a failed load leaves
    // the previous list in place.
    LinkedList<CommitRecord> inMemoryRecords = new LinkedList<>();
    Connection conn = null;
    try {
      try {
        conn = nonXADataSource.getConnection();
        String query = "SELECT * FROM LLR_COMMIT_RECORD";
        try (PreparedStatement statement = conn.prepareStatement(query);
             ResultSet dataSet = statement.executeQuery()) {
          while (dataSet.next()) {
            CommitRecord databaseRecord = new CommitRecord(
                dataSet.getString("GTRID"),
                Timestamp.valueOf(dataSet.getString("DATE_COMMITED")));
            inMemoryRecords.add(databaseRecord);
          }
        }
      } catch (SQLException e) {
        e.printStackTrace();
        logger.error("Wrong values in LLR_COMMIT_RECORD");
        throw new SQLException("Failed to load loadLlrCommitRecord", e);
      } finally {
        if (conn != null && !conn.isClosed()) {
          conn.close();
        }
      }
    } catch (SQLException e) {
      // Also reached when closing the connection fails, and when the inner catch rethrows, so
      // every SQLException leaves this method wrapped a second time.
      logger.error("Error in closing the connection");
      throw new SQLException("Failed to load loadLlrCommitRecord", e);
    }
    inMemoryCommitRecordList = inMemoryRecords;
  }

  /**
   * do local commit
   *
   * @param xid
   * @param commitRecord
   * @param isFinalRetry
   * @throws NonXAException
   */
  @Override
  public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry)
      throws NonXAException {
    String query;
    logger.info(
        "Commit NonXa ds connection with xid: " + xid.contextString());
    // Throws NonXAException before the try when no connection is cached, so the cleanup in finally
    // does not run for an unknown XID.
    Connection conn = getInstance(xid);
    try {
      // Only for an LLR branch the record is added to
      // LLR_COMMIT_RECORD/inMemoryCommitRecordList.
      if (microTxClientMain.isLLRBranch()) {
        // One timestamp is used for both the in-memory record and the row, so the two copies age
        // the same way.
        Timestamp currentTimestamp = new Timestamp((new Date()).getTime());
        CommitRecord record = new CommitRecord(
            new String(xid.getGlobalTransactionId()), currentTimestamp);
        // The list and the timer are shared by every request thread, so they change under the
        // class lock.
        synchronized (MicroTxNonXADsConnection.class) {
          inMemoryCommitRecordList.add(record);
        }
        query =
            "INSERT into LLR_COMMIT_RECORD(GTRID, DATE_COMMITED, RECORDSTR) values(?, ?, ?)";
        try (PreparedStatement statement = conn.prepareStatement(query)) {
          statement.setString(1,
              new String(xid.getGlobalTransactionId()));
          statement.setTimestamp(2, currentTimestamp);
          // RECORDSTR holds the commit record decoded with the platform charset; recover hands
          // this text back.
          statement.setString(3, new String(commitRecord));
          statement.execute();
        }
        synchronized (MicroTxNonXADsConnection.class) {
          // Pruning runs at most once per interval, across all threads. With an interval of 60000
          // ms, a pass at t=100000 sets timer to 100000; a record written at 130000 outlives the
          // pass at t=170000 (130000 > 100000) and is removed at the next pass. Records therefore
          // go one to two intervals after they are written.
          if ((System.currentTimeMillis() - timer) > microTxClientMain.xaLlrDeleteCommitRecordInterval()) {
            long currentTime = System.currentTimeMillis();
            Set<String> expiredGtrids = new HashSet<>();
            Iterator<CommitRecord> it = inMemoryCommitRecordList.listIterator();
            while (it.hasNext()) {
              CommitRecord currentRecord = it.next();
              if (currentRecord.timestamp.getTime() <= timer) {
                // Each gtrid is wrapped in single quotes before it is handed to the deletion task.
                expiredGtrids.add("'" + currentRecord.getGtrid() + "'");
                it.remove();
              }
            }
            if (expiredGtrids.size() > 0) {
              Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
              executor.execute(asyncDelete);
            }
            timer = currentTime;
          }
        }
      }

      // Commits the LLR row and the branch's work as one local transaction; remove then closes the
      // connection and drops it from the map.
      conn.commit();
      remove(xid);
    } catch (SQLException e) {
      throw new NonXAException(
          "Error while committing the local transaction:" + e.getMessage());
    } finally {
      // When commit fails, the connection stays cached for a retry unless this is the final retry.
      // After a success, remove has already dropped the entry, so containsKey is false and nothing
      // runs twice.
      if (isFinalRetry && nonXADsConnectionsMap.containsKey(
          new String(xid.getGlobalTransactionId()))) {
        remove(xid); //Remove nonxa ds connection after the final commit retry
      }
    }
  }

  /**
   * do local rollback
   *
   * @param xid
   * @param isFinalRetry
   * @throws NonXAException
   */
  @Override
  public void rollback(TrmXid xid, boolean isFinalRetry)
      throws NonXAException {
    logger.info(
        "Rollback NonXa ds connection with xid: " + xid.contextString());
    Connection conn = getInstance(xid);
    try {
      conn.rollback();
      // As in commit, a failed rollback keeps the connection for a retry unless isFinalRetry is
      // set.
      remove(xid);
    } catch (SQLException e) {
      throw new NonXAException(
          "Error while rolling back the local transaction:" + e.getMessage());
    } finally {
      if (isFinalRetry && nonXADsConnectionsMap.containsKey(
          new String(xid.getGlobalTransactionId()))) {
        remove(xid); //Remove nonxa ds connection after the final rollback retry
      }
    }
  }

  /**
   * recover transaction
   *
   * @param xid
   * @return
   * @throws NonXAException
   */
  @Override
  public String[] recover(TrmXid xid) throws NonXAException {
    logger.info("Recover NonXa transactions");
    Set<String> expiredGtrids = new HashSet<>();
    // recover opens its own connection rather than a cached one, so it works without any earlier
    // init for the XID.
    Connection conn = null;
    PreparedStatement statement = null;
    try {
      conn = nonXADataSource.getConnection();
      String query = "SELECT * FROM LLR_COMMIT_RECORD";
      statement = conn.prepareStatement(query);
      List<String> commitRecords = new ArrayList<>();
      long currentTime = System.currentTimeMillis();
      try (ResultSet dataSet = statement.executeQuery()) {
        while (dataSet.next()) {
          Timestamp recordTimeStamp =
              Timestamp.valueOf(dataSet.getString("DATE_COMMITED"));
          // A row at least one interval old is scheduled for deletion and not returned. With an
          // interval of 60000 ms, a row committed 90 s ago is deleted, while one committed 30 s
          // ago is returned as its RECORDSTR.
          if ((currentTime - recordTimeStamp.getTime()) >= microTxClientMain.xaLlrDeleteCommitRecordInterval()) {
            expiredGtrids.add("'" + dataSet.getString("GTRID") + "'");
          } else {
            commitRecords.add(dataSet.getString("RECORDSTR"));
          }
        }
      }
      if (expiredGtrids.size() > 0) {
        Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
        executor.execute(asyncDelete);
      }
      // When no recent rows exist, an empty array is returned.
      return commitRecords.toArray(new String[0]);
    } catch (SQLException e) {
      throw new NonXAException("Error while recovering the local transaction details:" +
          e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ex) {
        logger.error(
            "Error while closing the non xa datasource connection:" +
                ex.getLocalizedMessage());
      }
    }
  }

  /**
   * remove the nonxa ds connection from the cache.
   *
   * @param xid
   * @throws NonXAException
   */
  @Override
  public void remove(TrmXid xid) throws NonXAException {
    // Throws when nothing is cached for the XID, so then neither the map entry nor the store is
    // cleared.
    Connection conn = getInstance(xid); //get nonxa ds connection
    try {
      if (conn != null) {
        conn.close();  //Close the nonxa ds connection
      }
    } catch (SQLException e) {
      logger.error(
          "Exception while closing the NonxaSqlConnection : " + e.getMessage());
    } finally {
      // Runs even when close fails, so a connection that will not close is still uncached and the
      // store context cleared.
      nonXADsConnectionsMap.remove(
          new String(
              xid.getGlobalTransactionId())); //Remove the nonxa ds connection from the cache.
      microTxXaTxnStoreService.clear();
    }
  }

  /**
   * returns nonxa ds connection
   *
   * @param xid
   * @return
   * @throws NonXAException
   */
  private Connection getInstance(Xid xid) throws NonXAException {
    // The key is built in the same way as in init, so lookups match only when the gtrid bytes
    // decode to the same string.
    String gtrid = new String(xid.getGlobalTransactionId());
    if (!nonXADsConnectionsMap.containsKey(gtrid)) {
      throw new NonXAException(String.format(
          "Nonxa sql connection not found for the given XID:%s GTRID:%s", xid, gtrid));
    }
    return nonXADsConnectionsMap.get(gtrid);
  }

  /**
   * Pairs a gtrid with its commit time. Equal records share a timestamp, so hashing on the
   * timestamp alone stays consistent with equals.
   */
  public static class CommitRecord {

    private String gtrid;
    private Timestamp timestamp;

    private CommitRecord(String gtrid, Timestamp timestamp) {
      this.gtrid = gtrid;
      this.timestamp = timestamp;
    }

    public String getGtrid() {
      return this.gtrid;
    }

    public boolean equals(Object o) {
      if (o == null) {
        return false;
      }
      CommitRecord other = (CommitRecord) o;
      return other.timestamp.equals(this.timestamp) && other.gtrid.equals(this.gtrid);
    }

    public int hashCode() {
      return this.timestamp.hashCode();
    }

    public int compareTo(Object o) {
      CommitRecord other = (CommitRecord) o;
      if (timestamp.equals(other.timestamp)) {
        return this.gtrid.compareTo(other.gtrid);
      }
      // Orders later timestamps first; records with the same timestamp fall back to gtrid order.
      return (int) (other.timestamp.getTime() - this.timestamp.getTime());
    }

    public String toString() {
      return this.gtrid;
    }

  }
}
