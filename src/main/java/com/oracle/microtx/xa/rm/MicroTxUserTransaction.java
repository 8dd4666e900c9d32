/*
 * Holds the state of a JTA UserTransaction tied to a coordinator-managed global transaction: its
 * gtrid, its URLs, its timeout, the rollback-only and suspended flags, and properties set by
 * callers. An empty gtrid stands for "no transaction". setRollbackOnly and getTransactionID reject
 * that case, and setTransactionTimeout accepts only that case. Subclasses supply begin, commit,
 * rollback, suspend and resume, and the start of the global transaction.
 */
package com.oracle.microtx.xa.rm;

import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MicroTxUserTransaction  implements UserTransaction {
    /**
     * Stays empty until a transaction is begun or adopted.
     */
    public String gtrid = "";
    /**
     * txnUrl is the one of the internal and external URLs that the subclass picks to talk to the
     * coordinator.
     */
    public String txnUrl = "";
    public String txnInternalUrl = "";
    public String txnExternalUrl = "";
    /**
     * Zero means unset; the subclass replaces it with the configured default when the global
     * transaction starts.
     */
    protected int timeout = 0;
    protected boolean rollbackOnly = false;
    protected boolean suspended = false;
    protected static String NO_TX_CUR_THREAD = "No transaction associated with current thread";
    /**
     * The subclass passes these properties to the coordinator when it begins the global
     * transaction.
     */
    protected Map<String, Object> insProperties = new HashMap<String, Object>();

    protected static final Logger logger = LoggerFactory.getLogger(MicroTxUserTransaction.class);

    abstract public void startTCSGlobalTransaction() throws IllegalStateException, SystemException;

    abstract public void suspend() throws IllegalStateException;

    abstract public void resume() throws IllegalStateException;

    @Override
    public void setRollbackOnly() throws IllegalStateException {
        // Marking rollback-only is refused when no transaction is associated.
        if (gtrid.isEmpty()) {
            logger.warn("Transaction {} has been set to rollbackonly", gtrid);
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        rollbackOnly = true;
    }

    @Override
    public void setTransactionTimeout(int timeout) {
        // Once gtrid is set, the timeout can no longer change.
        if (!gtrid.isEmpty()) {
            throw new IllegalStateException("TransactionTimeout has to be set before beginning the transaction.");
        }
        this.timeout = timeout;
    }

    public String getTxnInternalUrl() throws IllegalStateException {
        // The guard tests txnUrl, so this throws until a transaction URL has been chosen.
        if (txnUrl.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return txnInternalUrl;
    }

    public String getTxnExternalUrl() throws IllegalStateException {
        if (txnExternalUrl.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return txnExternalUrl;
    }

    public String getTxnUrl() throws IllegalStateException {
        if (txnUrl.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return txnUrl;
    }

    public void setProperty(String propertyName, Object propertyValue) {
        // A second call with the same name replaces the earlier value.
        insProperties.put(propertyName, propertyValue);
    }

    public String getTransactionID() throws IllegalStateException {
        if (gtrid.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return gtrid;
    }
}
