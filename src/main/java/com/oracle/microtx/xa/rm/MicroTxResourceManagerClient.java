/*
 * Enlists a resource manager, named by rmid, in the current thread's global transaction and starts
 * its XA branch. enlist first obtains an XAConnection. When the resource has an
 * EntityManagerFactory, it tries the factory's datasource property, then a connection already
 * stored for this thread, then the resource's XADataSource; otherwise it takes the connection from
 * the resource manager's XADataSource. It then asks the coordinator to enlist, at the internal URL
 * when that host is reachable and at the external one otherwise. afterEnlist turns the
 * coordinator's reply into an Xid and a context kept in the transaction store, and starts the
 * branch. Any failure in either step reaches the caller as TrmEnlistmentException.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.transaction.SystemException;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MicroTxResourceManagerClient implements ResourceManagerClient {

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxCoordinatorClient microTxCoordinatorClient;

    @Autowired
    MicroTxClientMain microTxClientMain;

    final private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * {@inheritDoc}
     */
    @Override
    public TrmXid enlist(String rmid) {
        TrmXid xid = null;
        try {
            XAConnection xaConnection = null;
            EntityManager entityManager = null;
            // The request id is read from the store before any connection is opened; it goes both
            // to the coordinator and into the branch context.
            String requestId = microTxXaTxnStoreService.getRequestId();
            TrmXAResource trmXAResource = TrmXAResourceManager.getXaTrmResource(rmid);
            // A resource with an EntityManagerFactory takes the JPA path; one without goes
            // straight to the resource manager's XADataSource.
            if (trmXAResource.getEntityManagerFactory() != null) {
                EntityManagerFactory emf = trmXAResource.getEntityManagerFactory();
                // A new EntityManager is made for each enlistment; afterEnlist begins its
                // transaction and keeps it in the branch context.
                entityManager = emf.createEntityManager();
                XADataSource xaDataSource = null;
                // If the factory's datasource property is set, it is cast to XADataSource; a value
                // of another type fails the cast and ends in the generic catch below.
                if (entityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource") != null) {
                    xaDataSource = (XADataSource) entityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
                    xaConnection = xaDataSource.getXAConnection();
                    // The connection is stored per thread under this rmid, where the else branch
                    // below looks for one.
                    ThreadLocalXAConnection.set(rmid, xaConnection);
                    logger.info("Connection Enlistment xaConnection: {}", xaConnection);
                } else {
                   /*
                    * The connection may already have been set for this thread by the EclipseLink connector.
                    */
                    xaConnection = ThreadLocalXAConnection.get(rmid);
                    if (xaConnection != null) {
                        logger.info("Connection Enlistment xaConnection set by eclipselink connector: {}", xaConnection);
                    } else {
                        if (trmXAResource.getXaDS() != null) {
                            xaDataSource = trmXAResource.getXaDS();
                            xaConnection = xaDataSource.getXAConnection();
                            ThreadLocalXAConnection.set(rmid, xaConnection);
                            logger.info("xaConnection: " + xaConnection);
                        }
                    }
                }
            } else {
                // Without a factory, the connection comes straight from the resource manager's
                // XADataSource and is not stored per thread.
                XADataSource xaDataSource = TrmXAResourceManager.getXaDS(rmid);
                xaConnection = xaDataSource.getXAConnection();
            }

            // The internal URL is used when its host answers the reachability check; otherwise the
            // external URL is used. The same choice fixes the URL that gtrid is cut from below.
            String transactionUrl = TmsHostCache.checkTmsHostReachable(microTxXaTxnStoreService.getInternalURI()) ?
                    microTxXaTxnStoreService.getInternalURI() : microTxXaTxnStoreService.getExternalURI();
            CoordinatorEnlistResponse enlistResponse = microTxCoordinatorClient.enlist(rmid, requestId, transactionUrl,
                    CoordinatorPayloadBuilder.getRmInstanceName(rmid, xaConnection));

            // gtrid is the last path segment of the chosen URL, so "x/y/abc" gives "abc"; with no
            // slash, lastIndexOf returns -1 and the whole string is kept.
            String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);

            xid = afterEnlist(rmid, gtrid, enlistResponse, xaConnection, requestId, entityManager);

            microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
            logger.debug("{} : Enlisted", rmid);
        } catch (XAException e) {
            // The message joins the exception's message and its cause's message, each empty when
            // null, with the text and the number of the XA error code.
            String errMsg = "XaConnection Error with XAException: message " +
                    Optional.ofNullable(e.getMessage()).orElse("") + " " +
                    Optional.ofNullable(e.getCause()).map(Throwable::getMessage).orElse("") +
                    " , Error " + XAConstants.XAErrorCode.getErrorMessage(e.errorCode) + ", Error Code " + e.errorCode;
            logger.error(errMsg);
            throw new TrmEnlistmentException(errMsg);
        }
        catch (Exception e) {
            String errMsg = "Connection enlistment failed with Exception: " + ExceptionUtils.getExceptionMetadata(e);
            logger.error(errMsg);
            throw new TrmEnlistmentException(errMsg);
        }
        return xid;
    }

    @Override
    public TrmXid afterEnlist(String rmid, String gtrid, CoordinatorEnlistResponse enlistResponse,
                             XAConnection xaConnection, String requestId, EntityManager entityManager)
            throws XAException, SystemException, Exception {
        // The branches come from the coordinator's enlist reply; only the first one is used below.
        List<TcsEnlistedResponsePayload.Branch> branchList = enlistResponse.getTcsEnlistedResponsePayload().branches;
            TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

            // An empty branch list leaves no branch qualifier to build the Xid from.
            if (branchList.size() == 0) {
                throw new RuntimeException("The tcs enlist Response , branches parameter is having no Values");
            }
            String bqual = branchList.get(0).bqual;

            // xid = Global Transaction ID + format ID 0 + branch qualifier of the first enlisted branch
            TrmXid xid = new TrmXid(gtrid, 0, bqual);
            microTxXaTxnStoreService.setEnlistedXid(rmid, xid);

            // The context links the Xid, the connection, the request id and the entity manager.
            // Its XAResource starts the branch below, and commit and rollback later look it up by
            // rmid to end the branch.
            TrmXaContext ctx = TrmXAResourceManager.addXaContext(rmid, xid, xaConnection, requestId, entityManager);
            microTxXaTxnStoreService.setTrmXaContext(rmid, ctx);

            // This holds when the store has a local transaction and it belongs to this same rmid.
            if (microTxXaTxnStoreService.isLocalTransactionPresent() &&
                    microTxXaTxnStoreService.getLocalTransactionRmid().equals(rmid)) {
                // The local transaction is committed during commit processing, so no XA branch is started.
            } else {
                // The branch flag depends on the order of these checks. 201 Created gives
                // TMNOFLAGS even for PostgreSQL. Any other status gives TMJOIN when the configured
                // resource type is PostgreSQL. Otherwise 200 OK gives TMRESUME, and any other
                // status gives TMNOFLAGS.
                if (enlistResponse.getHttpStatusCode() == HttpStatus.CREATED.value()) {
                    ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
                } else if (MicroTxClientMain.trmXAResourceType == TrmXAResourceType.PostgreSQL) {
                    ctx.xaRes.start(xid, XAResource.TMJOIN);
                } else if (enlistResponse.getHttpStatusCode() == HttpStatus.OK.value()) {
                    ctx.xaRes.start(xid, XAResource.TMRESUME);
                } else {
                    ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
                }
            }
            // The entity manager's transaction is begun after the branch start, and also when the
            // local-transaction case skipped the start.
            if (ctx.entityManager != null) {
                ctx.entityManager.getTransaction().begin();
            }
            logger.info("XID: {}", xid.contextString());
        return xid;
    }
}
