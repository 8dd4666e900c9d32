/*
 * Request-scoped bean that chooses the non-XA implementation for the current request and enlists
 * the branch with the coordinator. When the application defines a NonXAResource bean qualified
 * "NonXA", that resource is wrapped in the shared MicroTxNonXAResource; otherwise the manager
 * falls back to the DataSource connection path. Enlistment first copies the resource manager id
 * and branch flags from client configuration into the manager's static fields.
 */
package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import oracle.tmm.jta.nonxa.NonXAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Holds reference to the user provided non-xa implementation, if the user provides one
 */
@Service
@RequestScope
public class MicroTxNonXAInstance {

  /**
   * Optional; it stays null when the application defines no bean with this qualifier.
   */
  @Qualifier("NonXA")
  @Autowired(required = false)
  private NonXAResource trmNonXAInstance;

  @Autowired
  MicroTxNonXAResourceManager microTxNonXAResourceManager;

  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;

  @Autowired
  MicroTxClientMain microTxClientMain;

  @Autowired
  MicroTxNonXAResource microTxNonXAResource;

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup()
      .lookupClass());

  public boolean isNonXAInstancePresent() {
    return trmNonXAInstance != null;
  }

  public MicroTxNonXAResource getTrmNonXAInstance() {
    // MicroTxNonXAResource is a singleton, so this overwrites the resource seen by every request;
    // afterEnlist locks on that class around this call and init.
    microTxNonXAResource.setNonXAResource(trmNonXAInstance);
    return microTxNonXAResource;
  }

  public boolean enlistMicroTxNonXAResource(URI intTxnUrl, URI extTxnUrl) {
    MicroTxNonXAResourceManager.setResourceManagerId(microTxClientMain.xaResourceManagerId());
    // These flags are only ever raised to true here; a false value from configuration leaves the
    // earlier static value unchanged.
    if (microTxClientMain.isLLRBranch()) {
      MicroTxNonXAResourceManager.setLLRBranch(true);
    }
    if (microTxClientMain.isLRCBranch()) {
      MicroTxNonXAResourceManager.setLRCBranch(true);
    }
    try {
      microTxNonXAResourceManager
          .enlistNonXA(MicroTxNonXAResourceManager.resourceManagerId, intTxnUrl.toString(), extTxnUrl.toString(),
              microTxXaTxnStoreService.getRequestId());
    } catch (Exception e) {
      // Any failure, including an HTTP or parsing error, is logged and reported as false rather
      // than thrown.
      logger.error("Failed to enlist NonXAResource  {}", e.getMessage());
      return false;
    }
    return true;
  }

}
