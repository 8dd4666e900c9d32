/*
 * A request-scoped JTA UserTransaction for coordinator-managed global transactions, sharing
 * per-thread transaction state with the enlistment code through the transaction store. When
 * promotion is active, begin only marks a local transaction as available. Otherwise it asks the
 * coordinator for a new global transaction and takes gtrid and URLs from the reply. The Builder
 * path instead adopts a transaction begun elsewhere from its known URLs. commit and rollback
 * finish the local transaction when the store reports one. Otherwise they end every enlisted XA
 * branch and then call the coordinator. suspend and resume take this instance and its thread state
 * out of the store and put them back.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.springboot.interceptor.MicroTxInterceptorService;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxUserTransactionService extends MicroTxUserTransaction {

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxCoordinatorClient microTxCoordinatorClient;

    @Autowired
    MicroTxClientMain microTxClientMain;

    @Autowired
    MicroTxInterceptorService microTxInterceptorService;

    @Autowired
    SpringBootTransactionUtils transactionUtils;

    final private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set by suspend and handed back to the store by resume.
     */
    private MicroTxXaTxnStoreService.TransactionState suspendedState;

    /**
     * Builds an instance for a transaction whose internal and external URLs are already known.
     */
    public static class Builder {
        private final String txnInternalUrl;
        private final String txnExternalUrl;

        public Builder(String txnInternalUrl, String txnExternalUrl) {
            this.txnInternalUrl = txnInternalUrl;
            this.txnExternalUrl = txnExternalUrl;
        }

        public MicroTxUserTransactionService build() throws IllegalStateException, SystemException {
            return new MicroTxUserTransactionService(this);
        }
    }

    /**
     * Used by Spring and by newTransaction; the beans stay null until something autowires the
     * instance.
     */
    public MicroTxUserTransactionService() {

    }

    MicroTxUserTransactionService(Builder builder) {
        // The instance is made with new, outside Spring, so its beans are injected here before the
        // store is used below.
        MicroTxClientMain.beanFactory.autowireBean(this);
        this.txnInternalUrl = builder.txnInternalUrl;
        this.txnExternalUrl = builder.txnExternalUrl;
        this.txnUrl = TmsHostCache.checkTmsHostReachable(txnInternalUrl) ?
                txnInternalUrl : txnExternalUrl;
        // gtrid is cut from the internal URL even when the external one is chosen, so "x/y/abc"
        // gives "abc".
        this.gtrid = txnInternalUrl.substring(txnInternalUrl.lastIndexOf('/') + 1);
        logger.info("begin  " + this.txnUrl);
        // The transaction was begun elsewhere: it is global, not a local one.
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
        microTxXaTxnStoreService.setUserTransaction(this);
        // This path always takes the configured timeout.
        this.timeout = microTxClientMain.xaTransactionTimeout();
    }

    /**
     * A new transaction, not yet begun, with the beans Spring gives the instances it creates.
     */
    public static MicroTxUserTransactionService newTransaction() {
        MicroTxUserTransactionService transaction = new MicroTxUserTransactionService();
        MicroTxClientMain.beanFactory.autowireBean(transaction);
        return transaction;
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        // Without enlisting, the initiator is not marked as a participant.
        begin(false);
    }


    public void begin(boolean enlist) throws NotSupportedException, SystemException {

        // Only one transaction may be registered in the store at a time. A second begin fails with
        // IllegalStateException, not NotSupportedException.
        if (microTxXaTxnStoreService.getUserTransaction() != null) {
            logger.debug("There is already a transaction {} associated with the thread",  microTxXaTxnStoreService.getUserTransaction().getTransactionID());
            throw new IllegalStateException("There is already a transaction associated with the thread");
        }
        // A promotable transaction starts locally; the global transaction is only started when not promotable.
        microTxXaTxnStoreService.setIsPromotable(microTxClientMain.xaPromotableActive());
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(microTxXaTxnStoreService.isPromotable());
        // This instance is registered as the local user transaction even when a global transaction
        // starts right after.
        microTxXaTxnStoreService.setLocalUserTransaction(this);
        if (enlist) {
            microTxXaTxnStoreService.setIsInitiatorAsParticipant();
        }
        if (!microTxXaTxnStoreService.isPromotable()) {
            startTCSGlobalTransaction();
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException
            , SecurityException, IllegalStateException, SystemException {

        // On the local path, commit goes through the EntityManager if there is one, else through
        // the JDBC connection. An SQLException becomes RollbackException, and the XA connection is
        // closed in every case. With nothing handed out locally there is nothing to commit.
        if (microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            logger.info("Commit the Local Transaction Rmid " + microTxXaTxnStoreService.getLocalTransactionRmid());
            TrmXaContext localTransactionContext = microTxXaTxnStoreService.getLocalTransactionContext();
            if (localTransactionContext == null) {
                return;
            }
            try {
                if (localTransactionContext.entityManager != null) {
                    localTransactionContext.entityManager.getTransaction().commit();
                } else {
                    // A closed connection is only logged; the commit is still attempted on it.
                    if (localTransactionContext.connection.isClosed()) {
                        logger.error("The Local Connection is Closed");
                    }
                    localTransactionContext.connection.commit();
                }
                // The context is closed here only after a successful commit.
                localTransactionContext.close();
            } catch (SQLException e) {
                logger.error("The local connection commit failed " + e.getMessage());
                throw new RollbackException("The local connection commit failed");
            } finally {
                try {
                    localTransactionContext.xaCon.close();
                } catch (SQLException e) {
                    logger.error("The XA connection connection closed failed " + e.getMessage());
                }
            }
            return;
        } else {
            // A rollback-only transaction is rolled back and then reported to the caller as
            // RollbackException. rollback() ends the branches itself.
            if (rollbackOnly) {
                rollback();
                throw new RollbackException("Transaction marked as rollback only");
            }

            // Every enlisted branch is ended with TMSUCCESS before the coordinator is asked to
            // commit. The first XAException stops the loop and becomes IllegalStateException with
            // its message, so the coordinator is never called.
            Set<String> allRmids = microTxXaTxnStoreService.getAllRmids();
            for (String rmid : allRmids) {
                TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
                if (ctx != null) {
                    try {
                        ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
                        ctx.close();
                        logger.info("XA CTX close for XID " + ctx.trmXid.contextString());
                    } catch (XAException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }

            // This check comes after the branches are ended, so they are ended even when no gtrid
            // is set.
            if (gtrid.isEmpty()) {
                throw new IllegalStateException(NO_TX_CUR_THREAD);
            }

            // The commit request goes to the URL chosen when the transaction was begun or adopted.
            microTxCoordinatorClient.commit(gtrid, txnUrl);
        }
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        logger.info("Xa rollback called gtrid:" + gtrid);

        // The local rollback goes through the EntityManager if there is one, else through the JDBC
        // connection, and does nothing when nothing was handed out locally. Its SQLException
        // becomes IllegalStateException with no message. As in commit, the context and the XA
        // connection are closed in every case.
        if (microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            logger.info("RollBack the Local Transaction , Rmid :" + microTxXaTxnStoreService.getLocalTransactionRmid());
            TrmXaContext localTransactionContext = microTxXaTxnStoreService.getLocalTransactionContext();
            if (localTransactionContext == null) {
                return;
            }
            try {
                if (localTransactionContext.entityManager != null) {
                    localTransactionContext.entityManager.getTransaction().rollback();
                } else {
                    localTransactionContext.connection.rollback();
                }
                // The finally block still runs after this return, so the context and the
                // connection are closed on success too.
                return;
            } catch (SQLException e) {
                logger.error("The local connection RollBack failed " + e.getMessage());
                throw new IllegalStateException();
            } finally {
                localTransactionContext.close();
                try {
                    localTransactionContext.xaCon.close();
                } catch (SQLException e) {
                    logger.error("The XA connection connection closed failed " + e.getMessage());
                }
            }
        } else {
            // Unlike commit, this checks gtrid before touching any branch.
            if (gtrid.isEmpty()) {
                throw new IllegalStateException(NO_TX_CUR_THREAD);
            }
            Set<String> allRmids = microTxXaTxnStoreService.getAllRmids();
            for (String rmid : allRmids) {
                TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
                if (ctx != null) {
                    try {
                        // Branches are ended with TMSUCCESS here as well; the coordinator's
                        // rollback call below decides the outcome.
                        ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
                        ctx.close();
                        logger.info("XA CTX close for XID " + ctx.trmXid.contextString());
                    } catch (XAException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
            microTxCoordinatorClient.rollback(gtrid, txnUrl);
        }
    }

    /**
     * Without a gtrid, the status is reported as "no transaction". A rollback-only mark is
     * answered locally without calling the coordinator; any other case asks the coordinator.
     */
    public int getStatus() throws SystemException {
        if (gtrid.isEmpty()) {
            return Status.STATUS_NO_TRANSACTION;
        }

        if (rollbackOnly) {
            return Status.STATUS_MARKED_ROLLBACK;
        }

        return microTxCoordinatorClient.getStatus(gtrid, txnUrl);

    }

    @Override
    public void startTCSGlobalTransaction() throws IllegalStateException, SystemException {

        // A timeout set earlier through setTransactionTimeout is kept; only zero is replaced by
        // the configured default.
        if (timeout == 0) {
            timeout = microTxClientMain.xaTransactionTimeout();
        }

        // The random UUID is only what is sent to the coordinator; the gtrid kept below is cut
        // from the internal URL in the reply.
        String newGtrid = UUID.randomUUID().toString();
        CoordinatorEnlistResponse response = microTxCoordinatorClient.begin(newGtrid, timeout, insProperties);

        logger.info("XA txn begin response " + response);

        this.txnInternalUrl = response.getTcsEnlistedResponsePayload().internal;
        this.txnExternalUrl = response.getTcsEnlistedResponsePayload().external;
        this.txnUrl = TmsHostCache.checkTmsHostReachable(txnInternalUrl) ?
                txnInternalUrl : txnExternalUrl;
        // split drops trailing empty strings, so "a/b/abc" gives "abc", and "a/b/" gives "b".
        String[] urlSegments = this.txnInternalUrl.split("/");
        this.gtrid = urlSegments[urlSegments.length - 1];
        // The URIs and the gtrid go into the store, where enlist reads the URIs to reach the
        // coordinator, and the gtrid also goes into a thread-local.
        microTxXaTxnStoreService.setInternalURI(txnInternalUrl);
        microTxXaTxnStoreService.setExternalURI(txnExternalUrl);
        microTxXaTxnStoreService.setGlobalTransactionId(gtrid);
        transactionUtils.setTxIdToThreadLocal(gtrid);
        microTxXaTxnStoreService.setUserTransaction(this);
        // The transaction token header from the coordinator's reply is handed to the interceptor
        // service.
        microTxInterceptorService.setTransactionTokenHeader(response.getTransactionTokenHeader());
    }

    @Override
    public void suspend() throws IllegalStateException {
        if (gtrid.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        this.suspended = true;
        // While suspended, the store holds no user transaction, but gtrid and the URLs are kept so
        // that resume can register this instance again. The thread's state of this transaction
        // (URIs, gtrid, branch contexts) is set aside with it, so that the thread runs outside it.
        microTxXaTxnStoreService.removeUserTransaction();
        suspendedState = microTxXaTxnStoreService.suspendTransactionState();
    }

    @Override
    public void resume() throws IllegalStateException {
        // Only an instance that suspend has marked can resume.
        if (!suspended) {
            throw new IllegalStateException("Transaction not in suspended state");
        }
        this.suspended = false;
        // The saved thread state is restored before the instance is registered again, so the store
        // holds both together once more.
        microTxXaTxnStoreService.resumeTransactionState(suspendedState);
        microTxXaTxnStoreService.setUserTransaction(this);
    }
}
