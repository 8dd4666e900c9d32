/*
 * Runs just before a controller's response body is written and ends this request's work on its XA
 * branches. It first closes the stored pooled XA connections, except those of PostgreSQL
 * resources. For answers other than XACallbackResource callbacks, it closes the local transaction
 * context and ends each enlisted branch: TMSUCCESS for PostgreSQL resources and TMSUSPEND for the
 * others. It then closes the non-PostgreSQL contexts and finally removes the thread-local XA
 * connection and clears the store. A failure on a branch turns the answer into a 500 with the
 * error text written to the body; the body object itself is returned unchanged.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.callbacks.XACallbackResource;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAInstance;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class ResponseBodyFilter<T> implements ResponseBodyAdvice<T> {
    @Autowired
    MicroTxInterceptorService microTxInterceptorService;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxNonXAInstance microTxNonXAInstance;

    @Autowired
    SpringBootTransactionUtils transactionUtils;

    private static final Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Applies to every controller method and converter, so this cleanup runs for every answer that
     * has a body.
     */
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public T beforeBodyWrite(T body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        transactionUtils.setTxIdToThreadLocal(request);
        // Pooled XA connections are closed before the branches are ended, but for PostgreSQL
        // resources: their branch lives on its connection, closed when the branch completes.
        if (!microTxXaTxnStoreService.isXaConnectionEmpty()) {
            // The map key is a data source name, and it is looked up as an rmid in the resource
            // map.
            HashMap<String, XAConnection> connections = microTxXaTxnStoreService.getXaConnections();
            connections.forEach((dsName, connection) -> {
                TrmXAResource resource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(dsName);
                try {
                    // Null connections are skipped. A name that is missing from the resource map
                    // counts as non-PostgreSQL, so its connection is closed.
                    if (connection != null && !(resource != null && resource.trmXAResourceType == TrmXAResourceType.PostgreSQL)) connection.close();
                } catch (SQLException ex) {
                    // A close failure is logged, and the remaining connections are still closed.
                    logger.error("error while closing connection.", ex);
                }
            });
        }

        // This is decided by the class that declares the handler method.
        boolean isXAResourceCallbacks = returnType.getContainingClass() == XACallbackResource.class;

        // For the answer of a callback to XACallbackResource the store is only cleared. No branch
        // is ended.
        if (isXAResourceCallbacks) {
            microTxXaTxnStoreService.clear();
            return body;
        }

        TrmXaContext xaContext = microTxXaTxnStoreService.getLocalTransactionContext();

        if (xaContext != null) {
            xaContext.close();
        }

        try {
            // Each enlisted rmid is handled on its own: an error on one sets the 500 status, and
            // the loop goes on to the next.
            for (String rmid : microTxXaTxnStoreService.getAllEnlistedRmids()) {

                TrmXid xid = microTxXaTxnStoreService.getEnlistedXid(rmid);
                TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

                // fall back to the context's xid when no enlisted xid is recorded
                if (xid == null && microTxXaTxnStoreService.getTrmXaContext(rmid) != null) {
                    xid = microTxXaTxnStoreService.getTrmXaContext(rmid).trmXid;
                }

                // With no xid from either source there is no branch to end, and no context is
                // closed for that rmid.
                if (xid == null) {
                    continue;
                }
                try {
                    logger.trace("cleanup in response filter: {} with rmid: {}", xid.contextString(), rmid);

                    // A PostgreSQL branch is ended with TMSUCCESS, which completes its
                    // association. Other branches get TMSUSPEND, so they can be resumed later.
                    if (trmXAResource != null && trmXAResource.trmXAResourceType == TrmXAResourceType.PostgreSQL) {
                        microTxXaTxnStoreService.getTrmXaContext(rmid).xaRes.end(xid, XAResource.TMSUCCESS);
                    } else if (microTxXaTxnStoreService.getTrmXaContext(rmid) != null) {
                        microTxXaTxnStoreService.getTrmXaContext(rmid).xaRes.end(xid, XAResource.TMSUSPEND);
                    }
                } catch (XAException e) {
                    response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
                    // The error text is the exception message, a space and the numeric XA
                    // errorCode.
                    String message = e.getMessage()+" "+e.errorCode;
                    try {
                        // This is appended to the response body stream, and the status stays 500
                        // even though the body object is returned afterwards.
                        response.getBody().write(message.getBytes());
                    } catch (Exception ioe) {
                        logger.error("ResponseBodyAdvice unable to write error message : {} error : {}", message, ioe.getMessage());
                    }

                    logger.error("MicroTxXaServerInterceptor XAException Error Code : {} error : {} {}", e.errorCode,
                            XAConstants.XAErrorCode.getErrorMessage(e.errorCode), ExceptionUtils.getExceptionMetadata(e));
                }
                catch(Exception e)
                {
                    response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
                    try {
                        response.getBody().write(e.getMessage().getBytes());
                    } catch (Exception ioe) {
                        logger.error("ResponseBodyAdvice unable to write error message : {} error : {}", e.getMessage(), ioe.getMessage());
                    }
                    logger.error("MicroTxXaServerInterceptor Exception: {}" , ExceptionUtils.getExceptionMetadata(e));
                }
                finally {
                    // The context is closed in finally so it is released even when end fails.
                    // PostgreSQL contexts stay open, matching their connections left open above.
                    TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
                    if (ctx != null) {
                        if (!(trmXAResource != null && trmXAResource.trmXAResourceType == TrmXAResourceType.PostgreSQL)) {
                            ctx.close();
                            logger.trace("XA CTX close for XID {} ", xid);
                        }
                    }
                }
            }
        } finally {
            // This runs even if the loop throws, so a reused thread does not carry this request's
            // XA connection or store into the next one.
            ThreadLocalXAConnection.remove();
            microTxXaTxnStoreService.clear();
        }
        logger.trace("Response Body: {}" , body);

        return body;
    }
}
