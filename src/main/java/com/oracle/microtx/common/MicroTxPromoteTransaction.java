/*
 * Turns the request's local transaction into a global one run by the transaction coordinator.
 * promoteUserTransaction moves the stored local user transaction into a TCS global transaction.
 * promoteLocalTransaction enlists the local XA connection for an rmid, records the URLs, gtrid,
 * xid and XA context in the store, and then starts the XA branch on that connection. Both
 * promotions mark the store as holding no promotable local transaction, and removeLocalConnection
 * closes the local connections and clears the same flags. The bean is request scoped, so each HTTP
 * request gets its own instance.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import jakarta.persistence.EntityManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.XAConnection;

import oracle.jdbc.xa.OracleXAResource;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxPromoteTransaction {
    final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    @Autowired
    MicroTxClientMain microTxClientMain;
    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired
    MicroTxResourceManagerClient microTxResourceManagerClient;
    @Autowired
    MicroTxCoordinatorClient microTxCoordinatorClient;

    //promote the local transaction to global transaction
    public void promoteUserTransaction() throws TrmEnlistmentException{
        // The local transaction is taken out of the store before the global start, and it is
        // stored back as the user transaction only after startTCSGlobalTransaction succeeds.
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getLocalUserTransaction();
        microTxXaTxnStoreService.removeLocalUserTransaction();
        microTxXaTxnStoreService.setIsPromotable(false);
        logger.info("Promote local user transaction to global transaction");
        try {
            microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
            userTransaction.startTCSGlobalTransaction();
            microTxXaTxnStoreService.setUserTransaction(userTransaction);
            removeLocalContext();
        } catch (Exception e){
            logger.error("Error starting the global transaction");
            logger.trace("Failed to start global transaction", e);
            // Any failure, checked or unchecked, is reported as a TrmEnlistmentException that
            // carries only the cause's message.
            throw new TrmEnlistmentException("Error starting the global transaction: " + e.getMessage());
        }
    }

    /**
     * Needs a local transaction context in the store and a resource registered for rmid. On
     * success the XA connection stays open and holds the global branch. On any failure a
     * TrmPromoteException is thrown.
     */
    public void promoteLocalTransaction(String rmid) throws TrmPromoteException {
        logger.debug("Starting the global enlistment");
        XAConnection localXaConnection = null;
        EntityManager entityManager = null;
        String requestId = microTxXaTxnStoreService.getRequestId();
        TcsEnlistedResponsePayload xaTransactionResponse = new TcsEnlistedResponsePayload();
        boolean promoted = false;
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getLocalUserTransaction();

        logger.info("Promote Local Transaction To Global transaction for rmid {} ", microTxXaTxnStoreService.getLocalTransactionRmid());
        try {
            // The flags are cleared first, so even a failed promotion leaves the store saying that
            // no local transaction is available.
            microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
            microTxXaTxnStoreService.setIsPromotable(false);

            //look up the resource registered for the rmid
            TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

            if (trmXAResource.getEntityManagerFactory() != null) {
                //fetch the XAConnection from the local context
                TrmXaContext localCtx = microTxXaTxnStoreService.getLocalTransactionContext();
                localXaConnection = localCtx.xaCon;
            } else {
                localXaConnection = microTxXaTxnStoreService.getLocalTransactionContext().xaCon;
            }
            logger.info("XA Start");
            // Enlistment goes to the coordinator's /xa-transaction endpoint, and the rm instance
            // name is taken from the local XA connection.
            String transactionUrl = microTxClientMain.coordinatorUrl() + "/xa-transaction";
            // do the enlist
            CoordinatorEnlistResponse enlistResponse = microTxCoordinatorClient.enlist(rmid, requestId, transactionUrl, CoordinatorPayloadBuilder.getRmInstanceName(rmid, localXaConnection));
            // Only 201 Created counts as a successful enlist; any other status closes the
            // connection and fails the promotion.
            if (enlistResponse.getHttpStatusCode() != HttpStatus.CREATED.value()) {
                localXaConnection.close();
                throw new TrmPromoteException();
            }

            xaTransactionResponse = enlistResponse.getTcsEnlistedResponsePayload();
            logger.info("begin response from TCS: {} --- {}", xaTransactionResponse, enlistResponse.getHttpStatusCode());

            userTransaction.txnInternalUrl = xaTransactionResponse.internal;
            userTransaction.txnExternalUrl = xaTransactionResponse.external;
            microTxXaTxnStoreService.setInternalURI(userTransaction.txnInternalUrl);
            microTxXaTxnStoreService.setExternalURI(userTransaction.txnExternalUrl);
            // The internal URL is used when its host is reachable, and otherwise the external one.
            userTransaction.txnUrl = TmsHostCache.checkTmsHostReachable(userTransaction.txnInternalUrl) ? userTransaction.txnInternalUrl : userTransaction.txnExternalUrl;
            // The gtrid is the last path segment of the internal URL, so a URL ending in
            // /xa-transaction/abc123 gives abc123.
            String[] urlSegments = userTransaction.txnInternalUrl.split("/");
            userTransaction.gtrid = urlSegments[urlSegments.length - 1];
            microTxXaTxnStoreService.setGlobalTransactionId(userTransaction.gtrid);

            logger.info("begin {}", xaTransactionResponse.toString());

            microTxXaTxnStoreService.setUserTransaction(userTransaction);
            // afterEnlist turns the enlist response into the branch xid. The xid and the XA
            // context built from it are stored per rmid so that later calls in the request can
            // find this branch.
            TrmXid xid = microTxResourceManagerClient.afterEnlist(rmid, userTransaction.gtrid,
                    enlistResponse, localXaConnection, requestId, entityManager);

            microTxXaTxnStoreService.setEnlistedXid(rmid, xid);

            TrmXaContext ctx = TrmXAResourceManager.addXaContext(rmid, xid, localXaConnection, requestId, entityManager);

            microTxXaTxnStoreService.setTrmXaContext(rmid, ctx);

            logger.debug("rmid {} : enlisted " , rmid);

            // The cast requires an OracleXAResource; any other type fails here and ends in the
            // catch.
            OracleXAResource xaResource = (OracleXAResource) ctx.xaRes;
            xaResource.start(xid, 8);

            // Local state is cleared only after the XA start succeeds. promoted is set last, so
            // any earlier exception leads to the close in finally.
            removeLocalContext();
            promoted = true;
        } catch (Exception e) {
            logger.error("Error Starting The Global Transaction with TCS");
            logger.trace("Error Starting The Global Transaction with TCS", e);
            // The cause is logged only at trace level and is not chained into the thrown
            // exception.
            throw new TrmPromoteException("Error Starting The Global Transaction with TCS");
        } finally {
            // The XA connection now carries the global branch, so only a failed promotion closes it.
            try {
                if (!promoted) localXaConnection.close();
            } catch (SQLException e) {
                // Because it is thrown from finally, this exception replaces any
                // TrmPromoteException already thrown from the catch.
                throw new TrmPromoteException("Unable to promote transaction , Error :" + e.getMessage());
            }
        }
    }

    /**
     * Clears both flags and the stored local user transaction; both promotions and
     * removeLocalConnection share it.
     */
    private void removeLocalContext() {
        microTxXaTxnStoreService.setIsPromotable(false);
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
        microTxXaTxnStoreService.removeLocalUserTransaction();
    }

    /**
     * Closes the logical connection before the XA connection that backs it. The XA connection is
     * closed even when the first close throws, and local state is cleared in either case.
     */
    public void removeLocalConnection() {
        TrmXaContext ctx = null;
        try {
            ctx = microTxXaTxnStoreService.getLocalTransactionContext();
            if (ctx != null) {
                try {
                    ctx.connection.close();
                } finally {
                    ctx.xaCon.close();
                }
            }
        }  catch (SQLException e) {
            // Close errors are only logged, and the local state below is cleared whatever
            // happened.
            logger.error("Unable to close the local connection {}", e.getMessage());
        }

        removeLocalContext();
    }
}
