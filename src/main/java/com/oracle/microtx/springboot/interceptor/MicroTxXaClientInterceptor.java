/*
 * Attaches XA transaction context to every outgoing HTTP call made through a client that uses this
 * interceptor. It first sets the thread-local transaction id, propagates trace and authorization
 * headers, and promotes a pending local or promotable transaction through
 * MicroTxPromoteTransaction. It then takes the coordinator URLs either from the stored user
 * transaction or from the URIs that the server interceptor recorded in MicroTxXaTxnStoreService.
 * Unless the target is the user transaction's own URL, it suspends each stored XA branch before
 * sending, adds the Link and oracle-tmm-txn-id headers, and resumes those branches once the call
 * returns or throws.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request-scoped, so each web request gets its own interceptor instance.
 */
@Component
@RequestScope
public class MicroTxXaClientInterceptor implements ClientHttpRequestInterceptor {

    @Autowired
    MicroTxInterceptorService microTxInterceptorService;
    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired
    MicroTxClientMain microTxClientMain;

    @Autowired
    SpringBootTransactionUtils transactionUtils;

    @Autowired
    MicroTxPromoteTransaction microTxPromoteTransaction;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        transactionUtils.setTxIdToThreadLocal(request);
        logger.info("executing MicroTxXaClientInterceptor");

        if (microTxClientMain.propagationActive()) {
            microTxInterceptorService.propagateTraceHeaders(request);
        }
        microTxInterceptorService.propagateAuthzHeaders(request);

        String txnInternalUrl = null;
        String txnExternalUrl = null;
        String transactionID = null;

        // With WebLogic transaction support on, the call goes out with only the trace and
        // authorization headers added above: no promotion, no branch suspension and no transaction
        // headers.
        if (microTxClientMain.xaWeblogicTransactionSupport()) {
            return execution.execute(request, body);
        }

        // A pending local transaction becomes a global one before it crosses a service boundary,
        // and its local user transaction is then dropped from the store.
        if (microTxXaTxnStoreService.isLocalTransactionPresent() && microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            String rmid = microTxXaTxnStoreService.getLocalTransactionRmid();
            microTxPromoteTransaction.promoteLocalTransaction(rmid);
            microTxXaTxnStoreService.removeLocalUserTransaction();
        }

        if (microTxXaTxnStoreService.isPromotable() && microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            microTxPromoteTransaction.promoteUserTransaction();
        }

        //unset promotable flag once promotion happens
        microTxXaTxnStoreService.setIsPromotable(false);

        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();

        // An initiator that is not acting as a participant uses its own user transaction.
        // Otherwise the URIs received from the caller are used, and the gtrid is read from the
        // internal link, falling back to the external one.
        if (!(microTxXaTxnStoreService.isInitiatorAsParticipant()) && userTransaction != null) {
            txnInternalUrl = userTransaction.getTxnInternalUrl();
            txnExternalUrl = userTransaction.getTxnExternalUrl();
            transactionID = userTransaction.getTransactionID();
        } else {
            txnInternalUrl = microTxXaTxnStoreService.getInternalURI();
            txnExternalUrl = microTxXaTxnStoreService.getExternalURI();
            transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnInternalUrl);
            if (transactionID == null) transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnExternalUrl);
        }

        // With no coordinator URL there is no transaction to propagate, so the request is sent
        // unchanged.
        if (txnInternalUrl == null && txnExternalUrl == null) {
            return execution.execute(request, body);
        }

        Set<String> rmids = new HashSet<>();

        // Calls to the user transaction's own URL (compared as strings) skip suspend and resume,
        // which leaves rmids empty.
        boolean isTCSUri = userTransaction != null && (userTransaction.getTxnUrl().equals(request.getURI().toString()));
        try {
            if (!isTCSUri) {
                rmids = microTxXaTxnStoreService.getAllRmids();
                for (String rmid : rmids) {
                    TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
                    if (trmXaContext != null) {
                        // TMSUSPEND detaches the branch from this thread without ending it, so it
                        // can be resumed with TMRESUME after the call.
                        trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
                    }
                }
            }
        } catch (XAException e) {
            // An XAException stops suspending any remaining rmids, but the request still goes out;
            // only the message is logged.
            logger.error(e.getLocalizedMessage());
        }

        StringBuilder linkHeaderValue = new StringBuilder();
        // Both links go into one Link header value, told apart by the rel strings that
        // MicroTxXaServerInterceptor parses on the receiving side.
        MicroTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnInternalUrl, "https://otmm.oracle.com/xa-transaction/internal");
        MicroTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnExternalUrl, "https://otmm.oracle.com/xa-transaction/external");

        request.getHeaders().add("Link", linkHeaderValue.toString());

        // A transaction id header already set on the request is kept as is.
        if (!(request.getHeaders().containsKey("oracle-tmm-txn-id"))) {
            request.getHeaders().add("oracle-tmm-txn-id", transactionID);
        }

        // Make API call; the branches are resumed also when it throws.
        try {
            // The finally block walks the same rmids set read before the call, so only the
            // branches suspended above are resumed, even when execute throws.
            return execution.execute(request, body);
        } finally {
            try {
                if (!isTCSUri) {
                    for (String rmid : rmids) {
                        TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
                        if (trmXaContext != null) {
                            trmXaContext.xaRes.start(trmXaContext.trmXid, XAResource.TMRESUME);
                        }
                    }
                }
            } catch (XAException e) {
                // A failed resume is only logged and does not replace the response or the
                // exception from execute.
                logger.error(e.getLocalizedMessage());
            }
        }
    }
}
