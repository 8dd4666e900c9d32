/*
 * Reads, logs and forwards request headers, sharing them between calls through the injected
 * transaction store. logRequest saves the request id and all incoming headers into the store and
 * stamps a start time on the request, which logResponse reads back to log the elapsed time. The
 * propagate methods later copy trace and authorization headers from the store onto an outgoing
 * RestTemplate request or WebClient builder, so they add nothing until the store holds request
 * headers. Two helpers extract a gtrid from a transaction link and build Link header values.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.AbstractMicroTxInterceptor;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientRequest;

@Service
public class MicroTxInterceptorService extends AbstractMicroTxInterceptor {
    /**
     * Key under which setTransactionTokenHeader stores the incoming token list in the saved header
     * map.
     */
    public static final String HEADER_TRANSACTION_TOKEN = "oracle-tmm-tx-token";

    /**
     * Request attribute name for the start time, written by logRequest and read by logResponse.
     */
    public static final String HEADER_TRANSACTION_START_TIME = "oracle-tmm-req-start-time";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Autowired
    SpringBootTransactionUtils transactionUtils;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;


    /**
     * Collects all request headers by name.
     */
    public Map<String, List<String>> getRequestHeaders(HttpServletRequest request){
        // Map keys keep the container's spelling of each name, later containsKey lookups on this
        // map are case-sensitive, and Collectors.toMap throws IllegalStateException if a name is
        // listed twice.
        return  Collections.list(request.getHeaderNames()).stream()
                .collect(Collectors.toMap(Function.identity(), h -> Collections.list(request.getHeaders(h))));
    }

    /**
     * Response headers are not collected.
     */
    public Map<String, List<String>> getResponseHeaders(HttpServletResponse response){
        return  null;
    }

    /**
     * <pre>
     * This is used get invoked during Servlet connector
     * Implementers can override the method based on their needs.
     * </pre>
     *
     */
    public void logRequest(HttpServletRequest request) throws IOException {

        transactionUtils.setTxIdToThreadLocal(request);
        // store request id as part of microTxXaTxnStoreService
        microTxXaTxnStoreService.setRequestId(request.getHeader("x-request-id"));
        Map<String, List<String>> headersMap = this.getRequestHeaders(request);
        microTxXaTxnStoreService.setRequestHeaders(headersMap);
        String reqId = request.getHeader("x-request-id");

        // The long from currentTimeMillis is widened to double and boxed as Double when set as an
        // attribute, which is the type logResponse casts back to; for example 1000 ms is stored as
        // 1000.0.
        double timestamp = System.currentTimeMillis();

        request.setAttribute(MicroTxInterceptorService.HEADER_TRANSACTION_START_TIME, timestamp);

        logger.info("Received the request with timestamp: {}, reqId: {}", timestamp,reqId);
    }

    /**
     * <pre>
     * Logs the request duration. Implementers can override the method based on their needs.
     * </pre>
     *
     * @param request
     */
    public void logResponse(HttpServletRequest request, HttpServletResponse response) {

        transactionUtils.setTxIdToThreadLocal(request);
        String reqId = request.getHeader("x-request-id");
        Map<String, List<String>> headersMap = this.getSanitizedHeaders(this.getRequestHeaders(request));
        Map<String, List<String>> responseMap = this.getSanitizedHeaders(this.getResponseHeaders(response));

        double timestamp = System.currentTimeMillis();
        Double startTime =null;
        Object startObj = request.getAttribute(MicroTxInterceptorService.HEADER_TRANSACTION_START_TIME);

        Double duration = null;
        // If logRequest did not stamp this request, duration stays null and is logged as null.
        if(startObj !=null) {
            startTime = (Double) startObj;
            // Duration is in milliseconds: a start of 1000.0 and an end of 1250.0 log 250.0.
            duration = (timestamp - startTime);
        }
        logger.info("MicroTxInterceptorService response  with duration: {}, reqId: {}", duration,reqId);
    }

    /**
     * <pre>
     * This method is to retrieve gtrid from TMM transaction link
     * </pre>
     *
     * @param transactionLink
     */
    public String getGtridFromTransactionLink(String transactionLink ) {
        return transactionLink == null? transactionLink:transactionLink.substring(transactionLink.lastIndexOf("/") +1);
    }

    /**
     * This method give sample implementation for propagation of incoming headers to other service.
     * @param request
     */
    public void propagateTraceHeaders(HttpRequest request) {
        // Nothing is added for a null request or when the store has no saved headers.
        if(request == null) return;
        Map<String, List<String>> transactionRequestHeaders =  microTxXaTxnStoreService.getRequestHeaders();
        if(transactionRequestHeaders == null) {
            return;
        }
        for(String header :TRACE_HEADERS){
            if(transactionRequestHeaders.containsKey(header)){
                List<String> values =transactionRequestHeaders.get(header);
                // One value is sent as is, while several are joined by List.toString into one
                // value such as [a, b]; HttpHeaders.add appends, so an existing header of that
                // name keeps its values.
                request.getHeaders().add(header, (values.size() ==1)?values.get(0):values.toString());
                logger.debug("Header Propagated: {} : {}", header, (values.size() ==1)?values.get(0):values.toString());
            }
        }
    }

    public void propagateAuthzHeaders(HttpRequest request) {
        if(request == null) return;
        Map<String, List<String>> transactionRequestHeaders =  microTxXaTxnStoreService.getRequestHeaders();
        if(transactionRequestHeaders == null) {
            return;
        }
        for(String header :AUTHZ_HEADERS){
            if(transactionRequestHeaders.containsKey(header)){
                List<String> values =transactionRequestHeaders.get(header);
                // Case one: the incoming request had both authorization and
                // oracle-tmm-authz-token, and the outgoing request already carries
                // oracle-tmm-txn-id; the saved token's first value becomes the outgoing
                // authorization and the incoming authorization moves to
                // oracle-tmm-custom-authz-token. Case two, below: the outgoing request already has
                // its own authorization, so the incoming one is sent as oracle-tmm-authz-token
                // instead.
                if(header.equals("authorization") && transactionRequestHeaders.containsKey("oracle-tmm-authz-token")
                        && request.getHeaders().containsKey("oracle-tmm-txn-id")) { // add only if txn id header present
                    request.getHeaders().add("authorization",
                            transactionRequestHeaders.get("oracle-tmm-authz-token").get(0));
                    request.getHeaders().add("oracle-tmm-custom-authz-token",
                            (values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Authz Header Propagated: " + header);
                } else if(header.equals("authorization") &&
                                request.getHeaders().containsKey(header)) {
                    // User has added authorization header
                    request.getHeaders().add("oracle-tmm-authz-token",
                            (values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Added custom Authz Header Propagated: oracle-tmm-authz-token");

                }
                else {
                    // Every other listed header, and authorization when neither case applies, is
                    // copied under its own name.
                    request.getHeaders().add(header, (values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Authz Header Propagated: " + header);
                }
            }
        }
    }

    /**
     * WebClient variant: values go onto the builder, which adds them to those already copied from
     * the original request; a null builder adds nothing.
     */
    public void propagateTraceHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
        if(requestBuilder == null) return;
        Map<String, List<String>> transactionRequestHeaders = microTxXaTxnStoreService.getRequestHeaders();
        if(transactionRequestHeaders == null) {
            return;
        }
        for(String header :TRACE_HEADERS){
            if(transactionRequestHeaders.containsKey(header)){
                List<String> values =transactionRequestHeaders.get(header);
                requestBuilder.header(header, (values.size() ==1)?values.get(0):values.toString());
                logger.debug("Header Propagated: " + header + ": " + ((values.size() ==1)?values.get(0):values.toString()));
            }
        }
    }

    /**
     * Follows the same three authorization cases as the RestTemplate variant, but the
     * oracle-tmm-txn-id and authorization checks read the original request, so headers added to
     * the builder earlier, for example by propagateTraceHeaders, do not count.
     */
    public void propagateAuthzHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
        if(requestBuilder == null) return;
        Map<String, List<String>> transactionRequestHeaders = microTxXaTxnStoreService.getRequestHeaders();

        if(transactionRequestHeaders == null) {
            return;
        }
        for(String header :AUTHZ_HEADERS){
            if(transactionRequestHeaders.containsKey(header)){
                List<String> values =transactionRequestHeaders.get(header);
                if(header.equals("authorization") && transactionRequestHeaders.containsKey("oracle-tmm-authz-token") && request.headers().containsKey("oracle-tmm-txn-id")) {
                    requestBuilder.header("authorization",transactionRequestHeaders.get("oracle-tmm-authz-token").get(0));
                    requestBuilder.header("oracle-tmm-custom-authz-token", (values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Authz Header Propagated: " + header);
                } else if(header.equals("authorization") &&
                        request.headers().containsKey(header)) {
                    requestBuilder.header("oracle-tmm-authz-token",(values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Added custom Authz Header Propagated: oracle-tmm-authz-token");
                }
                else {
                    requestBuilder.header(header, (values.size() ==1)?values.get(0):values.toString());
                    logger.debug("Authz Header Propagated: " + header);
                }
            }
        }
    }
    /**
     * Set Incoming transaction token to existing Map in this thread
     *
     * @param txnTokenHeader
     */
    public void setTransactionTokenHeader(List<String> txnTokenHeader) {
        // A null list is ignored; otherwise the list replaces any earlier value under
        // HEADER_TRANSACTION_TOKEN and the map is written back to the store.
        if(txnTokenHeader != null) {
            Map<String, List<String>> headersMap = microTxXaTxnStoreService.getRequestHeaders();
            headersMap.put(HEADER_TRANSACTION_TOKEN, txnTokenHeader);
            microTxXaTxnStoreService.setRequestHeaders(headersMap);
        }

    }

    /**
     * Appends a {@code <uri>; rel=...} entry to the Link header value, comma separated.
     */
    public static StringBuilder buildLinkHeader(final StringBuilder linkHeaderBuilder, final String uriPrefix, final String linkVal, final String rel) {
        // Nothing is appended unless both linkVal and rel are set; a non-null uriPrefix is put
        // directly in front of linkVal.
        if ((linkVal != null) && (rel != null)) {
            final String linkUri = uriPrefix == null ? linkVal : String.format("%s%s", uriPrefix, linkVal);
            final String linkUriVal = "<" + linkUri + ">; rel=" + rel;
            return linkHeaderBuilder.length() != 0 ? linkHeaderBuilder.append(',').append(linkUriVal) : linkHeaderBuilder.append(linkUriVal);
        }
        return linkHeaderBuilder;
    }


}
