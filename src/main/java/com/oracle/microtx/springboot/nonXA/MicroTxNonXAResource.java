/*
 * Adapts an application-supplied NonXAResource to the branch contract. init begins the resource
 * for the XID, caches it by gtrid string and gives the store a context. commit and rollback find
 * the cached resource and delegate to it, while remove drops the cache entry. The resource field
 * is set per request, but the map is static, so later calls for the same XID find the resource
 * without the field.
 */
package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.NonXAResource;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.nonxa.internal.TrmNonXAInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Non-xa implementation that delegates to a user provided NonXAResource
 */
@Service
public class MicroTxNonXAResource implements TrmNonXAInstance {

  /**
   * The resource most recently set for any request; recover uses it directly instead of the map.
   */
  private NonXAResource nonXAResource;

  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;

  private static Map<String, NonXAResource> nonXAResourcesMap = new ConcurrentHashMap<>();
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup()
      .lookupClass());

  public void setNonXAResource(NonXAResource nonXAResource) {
    this.nonXAResource = nonXAResource;
  }

  public boolean isNonXaResourcePresent() {return nonXAResource != null;}

  @Override
  public void init(TrmXid xid, String requestId) throws NonXAException {
    // Every failure here, including a missing resource, is logged and thrown as NonXAException, so
    // the enlistment is reported failed. No map entry is made.
    try {
      if(nonXAResource == null) {
        throw new NonXAException("Error getting NonXaResource instance");
      }
      nonXAResource.begin(xid);
      // The map entry lets commit and rollback on another request, where the field may hold a
      // different resource, reach the one begun here.
      nonXAResourcesMap.put(new String(xid.getGlobalTransactionId()), nonXAResource);
      TrmNonXAContext context = new TrmNonXAContext(xid, nonXAResource);
      microTxXaTxnStoreService.setNonXaContext(context);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      logger.error(e.getMessage(), e);
      throw new NonXAException(e.getMessage());
    }
  }
  @Override
  public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry)
      throws NonXAException {
    logger.info("Commit NonXa transaction with xid: "+xid.contextString());
    NonXAResource nonXAResource = getInstance(xid);
    // The map entry stays after commit or rollback; only remove drops it, whatever isFinalRetry
    // says.
    nonXAResource.commit(xid, commitRecord);
  }

  @Override
  public void rollback(TrmXid xid, boolean isFinalRetry)
      throws NonXAException {
    logger.info("Rollback NonXa transaction with xid: {}",xid.contextString());
    NonXAResource nonXAResource = getInstance(xid);
    nonXAResource.rollback(xid);
  }

  @Override
  public String[] recover(TrmXid xid) throws NonXAException {
    logger.info("Recover NonXa transactions");
    // Each returned byte array is decoded with the platform charset. Null is returned when the
    // resource gives no records.
    List<byte[]> commitRecordList = nonXAResource.recover();
    if(commitRecordList != null && commitRecordList.size() > 0) {
      String[] commitRecords = new String[commitRecordList.size()];
      for (int i = 0; i < commitRecordList.size(); i++) {
        commitRecords[i] = new String(commitRecordList.get(i));
      }
      return commitRecords;
    }
    return null;
  }

  @Override
  public void remove(TrmXid xid) throws NonXAException {
    nonXAResourcesMap.remove(new String(xid.getGlobalTransactionId()));
  }

  /**
   * Throws NonXAException for an XID never initialised here or already removed.
   */
  private NonXAResource getInstance(Xid xid) throws NonXAException {
    if(!nonXAResourcesMap.containsKey(new String(xid.getGlobalTransactionId()))) {
      throw new NonXAException("NonXaResource instance not found for the given XID:"+xid);
    }
    return nonXAResourcesMap.get(new String(xid.getGlobalTransactionId()));
  }
}
