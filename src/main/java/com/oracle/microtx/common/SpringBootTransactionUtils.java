/*
 * Finds the transaction id for the current request and writes it to the transaction store when
 * none is set yet. The id comes from the oracle-tmm-txn-id header. When that header is absent, it
 * comes from the gtrid at the end of an internal or external xa-transaction URI in a Link header,
 * which parseLinkHeaderRelUri extracts.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.store.MicroTxXaTxnStore;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SpringBootTransactionUtils {
    @Autowired
    MicroTxXaTxnStore microTxXaTxnStore;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * A non-empty id already in the store is never overwritten; a null or empty id counts as
     * unset.
     */
    public void setTxIdToThreadLocal(String txnId) {
        if (!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
            microTxXaTxnStore.setTransactionId(txnId);
        }
    }

    public void setTxIdToThreadLocal(HttpServletRequest request) {

        if (!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
            // The explicit header takes priority over Link, and a Link header with no matching rel
            // stores null.
            String txnId = request.getHeader("oracle-tmm-txn-id");
            if (StringUtils.hasLength(txnId)) {
                microTxXaTxnStore.setTransactionId(txnId);
            }else if (StringUtils.hasLength(request.getHeader("Link"))){
                txnId = getGtridFromLinkHeader(request.getHeader("Link"));
                microTxXaTxnStore.setTransactionId(txnId);
            }
        }
    }

    public void setTxIdToThreadLocal(HttpRequest request) {

        if (!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
            // Only the first value of each header is read, and a missing header reads as null.
            String txnId = request.getHeaders().get("oracle-tmm-txn-id") == null ? null : request.getHeaders().get("oracle-tmm-txn-id").get(0);
            if (StringUtils.hasLength(txnId)) {
                microTxXaTxnStore.setTransactionId(txnId);
            }else if (request.getHeaders().get("Link")!=null && StringUtils.hasLength( request.getHeaders().get("Link").get(0))){
                txnId = getGtridFromLinkHeader(request.getHeaders().get("Link").get(0));
                microTxXaTxnStore.setTransactionId(txnId);
            }
        }
    }

    private String getGtridFromLinkHeader(String linkHeader) {
        URI intTxnUrl = parseLinkHeaderRelUri(linkHeader, "https://otmm.oracle.com/xa-transaction/internal");
        URI extTxnUrl = parseLinkHeaderRelUri(linkHeader, "https://otmm.oracle.com/xa-transaction/external");
        // The internal rel takes priority over the external one. The gtrid is everything after the
        // last "/", so a URI ending in /xa-transaction/t42 gives t42.
        if (intTxnUrl !=null) {
                return intTxnUrl.toString().substring(intTxnUrl.toString().lastIndexOf("/")+1);
        } else if (extTxnUrl!=null) {
            return extTxnUrl.toString().substring(extTxnUrl.toString().lastIndexOf("/")+1);
        }

        return null;
    }

    /**
     * Returns null for null input or no match. Entries are split on commas, and the last entry
     * containing rel wins. Its URI is the part before the first ";", trimmed, with the first "<"
     * and ">" removed. An entry that fails to parse is logged and leaves any earlier match in place.
     */
    public URI parseLinkHeaderRelUri(String linkHeader, String rel) {
        URI uri = null;

        if (linkHeader == null || rel == null) {
            return null;
        }

        String[] linkArr = linkHeader.split(",");
        for (String linkVal : linkArr) {

            if (linkVal.contains(rel)) {
                String[] linkValArr = linkVal.split(";");
                // For example, the entry <a/b>; rel=x splits to <a/b>, which becomes a/b.
                String uriVal = linkValArr[0].trim().replaceFirst("<", "").
                        replaceFirst(">", "");
                try{
                    uri = new URI(uriVal);
                }catch (URISyntaxException ex){
                    logger.warn("failed to parse the link header{} with uri {}", linkHeader, uriVal);
                }
            }
        }
        return uri;
    }
}
