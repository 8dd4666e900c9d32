/*
 * Builds the RestTemplate and WebClient.Builder beans that carry XA transaction context on
 * outgoing calls: the RestTemplate gets the injected client interceptor, and the WebClient gets
 * the filter defined here. The filter copies trace and authorization headers, promotes a pending
 * local or promotable transaction, finds the transaction's internal and external URLs, and adds
 * them as a Link header. Around the exchange it suspends each resource manager branch held in the
 * store and resumes it when the exchange ends, except for calls to the user transaction's own URL.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Provides the MicroTx XA aware {@link RestTemplate} and {@link WebClient.Builder} beans,
 * using {@link ClientHttpRequestInterceptor} and an {@link ExchangeFilterFunction} respectively.
 */
@Configuration
public class ClientInterceptorConfig {
    @Autowired
    MicroTxClientMain microTxClientMain;

    @Autowired
    MicroTxInterceptorService microTxInterceptorService;

    @Autowired
    MicroTxXaClientInterceptor microTxXaClientInterceptor;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxPromoteTransaction microTxPromoteTransaction;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * RestTemplate with the MicroTx XA client interceptor added.
     */
    @Bean("MicroTxXaRestTemplate")
    public RestTemplate restTemplate() {
        // A new RestTemplate has no interceptors yet, so the empty check swaps in a fresh list and
        // setInterceptors installs it with the XA interceptor as its entry.
        RestTemplate restTemplate = new RestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
        if (CollectionUtils.isEmpty(interceptors)) {
            interceptors = new ArrayList<>();
        }
        interceptors.add(microTxXaClientInterceptor);
        restTemplate.setInterceptors(interceptors);
        return restTemplate;
    }

    /**
     * WebClient builder with the MicroTx XA filter function.
     */
    @Bean("MicroTxXaWebClientBuilder")
    public WebClient.Builder webClient() {
        // filterFunction is a field set when this configuration object is constructed, so it is
        // ready before this bean method runs; the lambda reads the autowired fields only when a
        // request passes through.
        return WebClient.builder()
                .filter(filterFunction);
    }

    ExchangeFilterFunction filterFunction = (clientRequest, nextFilter) -> {
        logger.info("MicroTxXaWebClient filter executed");

        ClientRequest.Builder newReqBuilder = ClientRequest.from(clientRequest);

        // Trace headers are copied only when propagation is active, while authorization headers
        // below are copied for every request, including those that leave early.
        if(microTxClientMain.propagationActive()) {
            microTxInterceptorService.propagateTraceHeaders(clientRequest, newReqBuilder);
        }

        microTxInterceptorService.propagateAuthzHeaders(clientRequest, newReqBuilder);
        String txnInternalUrl = null;
        String txnExternalUrl = null;
        String transactionID = null;

        // With WebLogic transaction support on, the request goes out with only the copied headers:
        // no promotion, Link header, suspend or resume happens.
        if (microTxClientMain.xaWeblogicTransactionSupport()){
            return nextFilter.exchange(newReqBuilder.build());
        }
        // A pending local transaction is promoted and then removed from the store, so a later
        // request does not promote it again.
        if (microTxXaTxnStoreService.isLocalTransactionPresent() &&
                microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            // Promote the pending local transaction to a global transaction
            String rmid = microTxXaTxnStoreService.getLocalTransactionRmid();
            microTxPromoteTransaction.promoteLocalTransaction(rmid);
            microTxXaTxnStoreService.removeLocalUserTransaction();
        }
        if(microTxXaTxnStoreService.isPromotable()) {
            if (microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
                // If this is a promotable and local transaction is available
                // Promote this local transaction
                microTxPromoteTransaction.promoteUserTransaction();
            }
        }

        // The flag is cleared whether or not promotion happened, so the check above acts at most
        // once until something sets the flag again.
        microTxXaTxnStoreService.setIsPromotable(false);

        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
        // When the initiator is also a participant, or the store has no user transaction, the URLs
        // come from the store and the gtrid is the last path segment of the internal URL, else of
        // the external one; for example .../transactions/abc gives abc.
        if (microTxXaTxnStoreService.isInitiatorAsParticipant() || userTransaction == null) {
            txnInternalUrl = microTxXaTxnStoreService.getInternalURI();
            txnExternalUrl = microTxXaTxnStoreService.getExternalURI();
            transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnInternalUrl);
            if (transactionID == null) {
                transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnExternalUrl);
            }
        } else {
            txnInternalUrl = userTransaction.getTxnInternalUrl();
            txnExternalUrl = userTransaction.getTxnExternalUrl();
            transactionID = userTransaction.getTransactionID();
        }

        // Without either URL there is no transaction context to send, so the request leaves with
        // only the copied headers and nothing is suspended.
        if (txnInternalUrl == null && txnExternalUrl == null) {
            return nextFilter.exchange(newReqBuilder.build());
        }

        // suspend Rm context before invocation.
        Set<String> rmids = new HashSet<>();
        HashMap<String, TrmXaContext> localTrmXaContextHashMap = new HashMap<>();
        // isTCSUri is true only when the request URL equals the user transaction's txn URL; such
        // calls skip both the suspend and the resume steps.
        boolean isTCSUri = userTransaction != null &&
                userTransaction.getTxnUrl().equals(clientRequest.url().toString());
        try {
            if (!isTCSUri) {

                rmids = microTxXaTxnStoreService.getAllRmids();
                for (String rmid : rmids) {
                    // Each context is saved in the local map before suspending, so the resume step
                    // works on the same objects suspended here even if the store changes during
                    // the call.
                    TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
                    localTrmXaContextHashMap.put(rmid, trmXaContext);
                    if (trmXaContext != null) {
                        trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
                    }
                }
            }

        } catch (XAException e) {
            // An XAException ends the loop, leaving later rmids unsuspended; the error is only
            // logged and the request is still sent.
            logger.error(e.getLocalizedMessage());
        }

        // Construct Link Header with internal and external URI - inject and build
        StringBuilder linkHeaderValue = new StringBuilder();
        // With both URLs set the header reads <internal>; rel=.../internal,<external>;
        // rel=.../external, and a null URL is left out.
        MicroTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnInternalUrl,
                "https://otmm.oracle.com/xa-transaction/internal");
        MicroTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnExternalUrl,
                "https://otmm.oracle.com/xa-transaction/external");
        newReqBuilder.header("Link", linkHeaderValue.toString());

        //proceed with added header, resume rmid context when the response arrives
        Set<String> finalRmids = rmids;
        // Resume runs in doOnTerminate, so when the exchange ends with a response, an error or
        // empty, before that reaches the caller.
        return nextFilter.exchange(newReqBuilder.build())
                .doOnTerminate(() -> {

                    try {
                        if (!isTCSUri) {
                            for (String finalRmid : finalRmids) {
                                TrmXaContext finalContext =
                                        localTrmXaContextHashMap.get(finalRmid);
                                if (finalContext != null) {
                                    // Only non-null contexts are resumed with TMRESUME, matching
                                    // the TMSUSPEND above; the first XAException stops the
                                    // remaining resumes and is logged.
                                    finalContext.xaRes.start(finalContext.trmXid, XAResource.TMRESUME);
                                }
                            }
                        }
                    } catch (XAException e) {
                        logger.error(e.getLocalizedMessage());
                    }

                });
    };
}
