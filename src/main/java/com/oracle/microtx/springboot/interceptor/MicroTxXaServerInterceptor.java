/*
 * Reads XA transaction context from the Link header of each incoming request. preHandle stores the
 * internal and external coordinator URIs and the gtrid in MicroTxXaTxnStoreService and the
 * thread-local id. For requests that are not coordinator callbacks to XACallbackResource, it also
 * enlists the non-XA resource when one is present. Every path through preHandle returns true, so
 * requests always proceed. postHandle only logs, and afterCompletion removes the transaction id
 * and clears the store.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.callbacks.XACallbackResource;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAInstance;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class MicroTxXaServerInterceptor implements HandlerInterceptor {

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

    private static int[] SKIP_FOR_HTTP_ERROR_CODES = new int[] {
            HttpServletResponse.SC_NOT_FOUND, // 404
            HttpServletResponse.SC_METHOD_NOT_ALLOWED // 405
    };

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {
        transactionUtils.setTxIdToThreadLocal(request);
        microTxInterceptorService.logRequest(request);

        // Both URIs come from the same Link header, selected by rel value; either may be null.
        URI intTxnUrl = transactionUtils.parseLinkHeaderRelUri(request.getHeader("Link"), "https://otmm.oracle.com/xa-transaction/internal");
        URI extTxnUrl = transactionUtils.parseLinkHeaderRelUri(request.getHeader("Link"), "https://otmm.oracle.com/xa-transaction/external");

        String gtrid = null;

        if (intTxnUrl != null) {
            microTxXaTxnStoreService.setInternalURI(intTxnUrl.toString());
            // The gtrid is the text after the last slash: a link ending in /tx/42 gives 42, and a
            // link ending in a slash gives an empty string, which lets the external link be tried.
            gtrid = intTxnUrl.toString().substring(intTxnUrl.toString().lastIndexOf("/")+1);
        }

        if (extTxnUrl != null) {
            microTxXaTxnStoreService.setExternalURI(extTxnUrl.toString());
            if (gtrid == null || gtrid.isEmpty()) {
                gtrid = extTxnUrl.toString().substring(extTxnUrl.toString().lastIndexOf("/")+1);
            }
        }

        // An empty gtrid, from links that both end in a slash, is still stored.
        if (gtrid != null) {
            microTxXaTxnStoreService.setGlobalTransactionId(gtrid);
            transactionUtils.setTxIdToThreadLocal(gtrid);
        }

        // Without any transaction link, nothing is enlisted.
        if (intTxnUrl == null && extTxnUrl == null) {
            return true;
        }

        // The coordinator's callbacks to XACallbackResource take part in no transaction.
        if (handler instanceof HandlerMethod method && method.getBeanType() == XACallbackResource.class) {
            return true;
        }

        // A failed enlistment is only logged; the request still proceeds.
        if (microTxNonXAInstance.isNonXAInstancePresent()) {
            if (microTxNonXAInstance.enlistMicroTxNonXAResource(intTxnUrl, extTxnUrl)) {
                logger.info("NonXA instance enlisted");
            }
            else {
                logger.error("Unable to enlistNonXa");
            }
        }
        return true;
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler, ModelAndView modelAndView) throws Exception {
        microTxInterceptorService.logResponse(request, response);
        logger.info("MicroTxXaServerInterceptor Response Status :" + response.getStatus());
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception exception) throws Exception {
        transactionUtils.setTxIdToThreadLocal(request);
        logger.debug("Request and Response are completed");
        // Clears the id and the store so that a reused thread does not carry them into the next
        // request, also after an answer with no body, which ResponseBodyFilter does not see.
        microTxXaTxnStoreService.removeTransactionId();
        microTxXaTxnStoreService.clear();
    }
}
