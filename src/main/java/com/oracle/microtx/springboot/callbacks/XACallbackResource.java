/*
 * Exposes the XA callback endpoints under /microtx: prepare, commit and rollback as PUT on
 * /{gtrid}/..., recover as GET on /{tmmid}/recover, and forget as DELETE on /{gtrid}. Each handler
 * passes its path, header, query and body values unchanged to the injected XaCallBack. It then
 * turns the returned CallbackResponse into the HTTP reply, using its string as the body and its
 * code as the status. No state is kept here beyond the single XaCallBack bean, so the endpoints
 * can be called in any order.
 */
package com.oracle.microtx.springboot.callbacks;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <pre>
 * This class is implementation of rest end points to receive and process callback requests from TMM
 *  for XA transactions.
 * </pre>
 * XACallbackResource
 */

@RestController
@RequestMapping("/microtx")
public class XACallbackResource {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The only collaborator; Spring injects it by type, and startup fails if no XaCallBack bean
     * exists.
     */
    @Autowired
    private XaCallBack xaCallBack;

    /**
     * Prepare callback (PUT), delegated to the XaCallBack implementation.
     */
    @RequestMapping(value = "/{gtrid}/prepare", method = RequestMethod.PUT)
    public ResponseEntity<?> prepare(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable(value = "gtrid") String gtrid,
            @RequestBody String payload)  {
        // Both headers are optional and reach the callback as null when absent; the body is
        // required by default, so a request without one is rejected before this line.
        CallbackResponse callbackResponse = xaCallBack.prepare(requestId, microTxInstr, gtrid, payload);
        // HttpStatus.valueOf throws IllegalArgumentException for a code with no matching status,
        // so the callback must return a standard HTTP code; for example 200 gives OK.
        return new ResponseEntity<>(callbackResponse.getResponseString(),
                HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * Commit callback (PUT), delegated to the XaCallBack implementation.
     */
    @RequestMapping(value = "/{gtrid}/commit", method = RequestMethod.PUT)
    public ResponseEntity<?> commit(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable(value = "gtrid") String gtrid,
            @RequestParam(value = "onePhase", required = false) boolean onePhase,
            @RequestParam(value = "finalRetry", required = false) boolean finalRetry,
            @RequestBody String payload ) {
        // onePhase and finalRetry are primitives marked optional, so a missing query parameter
        // arrives as false; for example ?onePhase=true without finalRetry passes true and false.
        CallbackResponse callbackResponse = xaCallBack.commit(requestId, microTxInstr, gtrid, onePhase, finalRetry, payload);
        return new ResponseEntity<>(callbackResponse.getResponseString(),
                HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * Rollback callback (PUT), delegated to the XaCallBack implementation.
     */
    @RequestMapping(value = "/{gtrid}/rollback", method = RequestMethod.PUT)
    public ResponseEntity<?> rollback(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable(value = "gtrid") String gtrid,
            @RequestParam(value = "finalRetry", required = false) boolean finalRetry,
            @RequestBody String payload ) {
        CallbackResponse callbackResponse = xaCallBack.rollback(requestId, microTxInstr, gtrid, finalRetry, payload);
        return new ResponseEntity<>(callbackResponse.getResponseString(),
                HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * This implementation is GET resource
     */
    @RequestMapping(value = "/{tmmid}/recover", method = RequestMethod.GET)
    public ResponseEntity<?> recover(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @PathVariable(value = "tmmid") String tmmId,
            @RequestParam(value = "rmids", required = false) String rmidParameter,
            @RequestParam(value = "gtrid", required = false) String gtrid,
            @RequestParam(value = "bqual", required = false) String bqual ) {
        // Recover has no body and every query parameter is optional, so rmids, gtrid and bqual are
        // null when not sent; only tmmid from the path is always present.
        CallbackResponse callbackResponse = xaCallBack.recover(requestId,tmmId,rmidParameter,gtrid,bqual);
        return new ResponseEntity<>(callbackResponse.getResponseString(),
                HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * Forget callback (DELETE), delegated to the XaCallBack implementation.
     */
    @RequestMapping(value = "/{gtrid}", method = RequestMethod.DELETE)
    public ResponseEntity<?> forget(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @PathVariable(value = "gtrid") String gtrid,
            @RequestBody String payload) {
        // Forget takes no microtx-instr header, so only the request id, gtrid and body reach the
        // callback.
        CallbackResponse callbackResponse = xaCallBack.forget(requestId, gtrid,payload);
        return new ResponseEntity<>(callbackResponse.getResponseString(),
                HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }
}
