/*
 * Drives an XA transaction's lifecycle against a remote coordinator over HTTP. begin posts to the
 * coordinator's xa-transaction endpoint; enlist, commit (PUT), rollback (DELETE) and getStatus
 * (GET) then target the transaction URL passed in, and registerSync targets a registersync
 * sub-path built from the coordinator URL. Every request clones the shared WebClient builder, adds
 * the transaction id header and blocks for a String response entity, so each call runs
 * synchronously on the calling thread. Most operations check the HTTP status and turn failures
 * into JTA or IO exceptions, and parse JSON bodies with Jackson. commit and rollback clear the
 * shared transaction store whatever the outcome.
 */
package com.oracle.microtx.xa.coordinator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.tmm.common.BadRequestException;
import oracle.tmm.common.TooManyRequestsException;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.EnlistInfo;
import oracle.tmm.jta.TrmTCSResponse;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * This class abstracts how to make the Enlist, Commit and Rollback of a transaction with MicroTX Coordinator.
 */
@Service
public class MicroTxCoordinatorClient implements CoordinatorClient {
    /**
     * Supplies the coordinator base URL used by begin and registerSync and the participant URL
     * sent as the callback address in enlist payloads and sync registrations.
     */
    @Autowired
    MicroTxClientMain microTxClientMain;
    /**
     * Cleared in the finally blocks of commit and rollback, so its contents do not outlive a
     * completed transaction on either path.
     */
    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;
    /**
     * begin records the global transaction id in a thread-local through this, and only after the
     * coordinator has answered 201.
     */
    @Autowired
    SpringBootTransactionUtils transactionUtils;
    /**
     * Shared, mutable builder; each method clones it before calling baseUrl, so one request's base
     * URL never leaks into the builder that another request starts from.
     */
    @Autowired
    @Qualifier("MicroTxXaWebClientBuilder")
    WebClient.Builder webClientBuilder;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Begins an XA transaction with the Coordinator.
     *
     * @param gtrid         Global transaction id
     * @param timeout       Transaction timeout
     * @param insProperties Additional properties sent to the Coordinator
     * @return Response from Coordinator
     * @throws SystemException if the Coordinator does not create the transaction
     */
    @Override
    public CoordinatorEnlistResponse begin(String gtrid, int timeout, Map<String, Object> insProperties )
        throws SystemException {

        ObjectMapper objectMapper = new ObjectMapper();
        EnlistInfo data = new EnlistInfo();
        data.setTimeout(timeout);
        data.setGtrid(gtrid);
        data.setInsProperties(insProperties);
        // The begin endpoint comes from the configured coordinator URL and does not yet contain
        // the gtrid; later calls receive a transaction-specific URL from the caller instead.
        String txnUrl = microTxClientMain.coordinatorUrl() + "/xa-transaction" ;
        // Begin the transaction with Coordinator
        ResponseEntity<String> response = webClientBuilder.clone().baseUrl(txnUrl).build().post()
            .headers(httpHeaders -> {
                // The gtrid travels in this header in addition to the request body; every request
                // in this class sets the same header.
                httpHeaders.add("oracle-tmm-txn-id", gtrid);
            }).body(Mono.just(data), EnlistInfo.class).exchangeToMono(r -> r.toEntity(String.class)).block();
        // block() waits for the whole response, so response is the completed entity and its status
        // can be checked right away.
        HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());
        // Only 201 Created counts as a successful begin; a 200 is treated as a failure here,
        // unlike enlist, which accepts both.
        if (!status.equals(HttpStatus.CREATED)) {
            logger.info("XA txn begin response status code from TCS: {}", response.getStatusCode());
            logger.debug("XA txn begin response from TCS: {}", response.getBody());
            // 429 and 400 get their own exception types carrying the coordinator's body, so
            // callers can tell throttling and bad input apart from other failures.
            if (status.equals(HttpStatus.TOO_MANY_REQUESTS)) {
                throw new TooManyRequestsException(response.getBody());
            } else if (status.equals(HttpStatus.BAD_REQUEST)) {
                throw new BadRequestException(response.getBody());
            }
            // Any other non-201 status, for example 503, becomes a SystemException whose message
            // is the body followed by the status.
            throw new SystemException(response.getBody() + " " + status);
        }

        // This happens before the body is parsed, so a body that fails to parse still leaves the
        // gtrid on the current thread.
        transactionUtils.setTxIdToThreadLocal(gtrid);

        TcsEnlistedResponsePayload xaTransactionResponse = null ;
        try {
            // A malformed body is reported as a SystemException carrying Jackson's message,
            // keeping begin within its declared exception type.
            xaTransactionResponse = objectMapper.readValue(response.getBody(), TcsEnlistedResponsePayload.class);
        } catch (JsonProcessingException e) {
            throw new SystemException(e.getMessage());
        }

        logger.info("begin response status code from TCS: {}", status);
        logger.debug("begin response from TCS: {}", xaTransactionResponse);

        CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();

        enlistResponse.setTcsEnlistedResponsePayload(xaTransactionResponse);
        enlistResponse.setHttpStatusCode(response.getStatusCode().value());
        // Extract the oracle-tmm-tx-token header from the response.
        List<String> txnTokenHeaders = response.getHeaders().get("oracle-tmm-tx-token");
        // The header list is stored as returned; if the coordinator sends no token header, the
        // value set is null.
        enlistResponse.setTransactionTokenHeader(txnTokenHeaders);

        return enlistResponse;
    }


    @Override
    public CoordinatorEnlistResponse enlist(String rmid, String requestId,String transactionUrl, String rmInstanceName)
            throws IOException {


        // enlist adds one resource manager to an existing transaction, identified by the last
        // segment of transactionUrl.
        logger.debug("XA enlist called with rmid: {}, requestIdL {}", rmid, requestId);

        ObjectMapper objectMapper = new ObjectMapper();

        // Takes everything after the last slash: for "…/xa-transaction/g42" this yields "g42"; a
        // URL with no slash gives lastIndexOf -1, so the whole string is used.
        String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);

        // Construct enlist payload
        TcsEnlistRequestPayload enlistTransactionEntity = CoordinatorPayloadBuilder.buildEnlistPayload(microTxClientMain.participantUrl(), rmid,
                rmInstanceName);
            // Enlist with Coordinator
        ResponseEntity<String> response = webClientBuilder.clone().baseUrl(transactionUrl).build().post()
                .headers(httpHeaders -> {
                    // The payload posted here is built by CoordinatorPayloadBuilder from this
                    // participant's URL, rmid and rmInstanceName, so the coordinator knows where
                    // to call back.
                    httpHeaders.add("oracle-tmm-txn-id", gtrid);
                }).body(Mono.just(enlistTransactionEntity), TcsEnlistRequestPayload.class).exchangeToMono(r -> r.toEntity(String.class)).block();
        HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());

        // Both 201 and 200 count as success, so enlisting the same resource manager again still
        // succeeds when the coordinator answers 200.
        if (!status.equals(HttpStatus.CREATED) && !status.equals(HttpStatus.OK)) {

            // The message carries the URL, body and numeric status, so a failed enlist can be
            // traced without debug logging.
            throw new IOException("Enlist Failed " + transactionUrl + " Error: " + response.getBody() + " " + response.getStatusCodeValue() );
        }
        // Jackson's JsonProcessingException is a subclass of IOException, so a parse failure
        // leaves through the declared IOException without wrapping.
        TcsEnlistedResponsePayload tcsEnlistedResponsePayload
                = objectMapper.readValue(response.getBody(), TcsEnlistedResponsePayload.class);

        logger.debug("XA Enlist response: {}", tcsEnlistedResponsePayload.toString());

        CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();

        enlistResponse.setTcsEnlistedResponsePayload(tcsEnlistedResponsePayload);

        // The raw status code is kept so the caller can still tell a 201 from a 200.
        enlistResponse.setHttpStatusCode(response.getStatusCode().value());


        return enlistResponse;
    }


    /**
     * @param transactionUrl Transaction Url
     */
    @Override
    public void commit(String gtrid, String transactionUrl)
            throws RollbackException,  HeuristicMixedException, HeuristicRollbackException, SecurityException,
                    IllegalStateException, SystemException {
        logger.debug("XA commit called with transactionUrl: {}", transactionUrl);

        // Sent the commit request to the Coordinator
        ResponseEntity<String> response =  webClientBuilder.clone().baseUrl(transactionUrl).build().put()
            .headers(httpHeaders -> {
                // commit sends a bodyless PUT to the transaction URL; the coordinator decides the
                // outcome and reports it in the status and body.
                httpHeaders.add("oracle-tmm-txn-id", gtrid);
            }).exchangeToMono(r -> r.toEntity(String.class)).block();

        HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());

        logger.info("XA Commit response status code : {}", status);
        logger.debug("XA Commit response: {}", response.getBody());
        try {
            // Only 200 OK means committed; for any other status the coordinator body is handed to
            // TrmTCSResponse.getException, and whatever exception it returns is thrown.
            if (!status.equals(HttpStatus.OK)) {
                throw TrmTCSResponse.getException(response.getBody());
            }
        }
        catch (RollbackException e) {
            // The JTA checked exceptions and IllegalStateException are rethrown unchanged so
            // callers can react to a rollback or heuristic outcome.
            throw e ;
        }
        catch (HeuristicMixedException e) {
            throw e ;
        }
        catch (IllegalStateException e) {
            throw e ;
        }
        catch (SystemException e) {
            throw e ;
        }
        catch (HeuristicRollbackException e) {
            throw e ;
        }
        catch (Exception e) {
            // Anything else, including runtime errors from parsing the body, is converted to a
            // SystemException carrying the original message.
            throw new SystemException(e.getMessage()) ;

        }
        finally {
            // Runs on success and on every failure path, so the local store is cleared even when
            // the coordinator's outcome is unknown.
            microTxXaTxnStoreService.clear();
        }
    }

    @Override
    public void rollback(String gtrid, String transactionUrl)
            throws IllegalStateException, SecurityException, SystemException {
        logger.debug("XA rollback called with transactionUrl: {}", transactionUrl);

        // rollback sends a bodyless DELETE to the transaction URL.
        ResponseEntity<String> response = webClientBuilder.clone().baseUrl(transactionUrl).build().delete()
                .headers(httpHeaders -> {
                    httpHeaders.add("oracle-tmm-txn-id", gtrid);
                }).exchangeToMono(r -> r.toEntity(String.class)).block();

        HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());
        logger.info("XA rollback response status code: {}", status);
        logger.debug("XA rollback response: {}", response.getBody());
        try {
            // Any status other than 200 raises a SystemException with the coordinator's body as
            // the message.
            if (!status.equals(HttpStatus.OK))
                throw new SystemException(response.getBody());
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            // This branch covers unexpected runtime failures and produces a SystemException with
            // no message.
            throw new SystemException() ;

        }
        finally {
            // As in commit, the store is cleared whether or not the rollback request succeeded.
            microTxXaTxnStoreService.clear();
        }
    }

    /**
     * Get the status of the transaction.
     *
     * @param transactionUrl URL of the transaction
     * @return status of the transaction
     * @throws SystemException if get status on the transaction fails
     */
    @Override
    public int getStatus(String gtrid, String transactionUrl) throws SystemException {
        logger.debug("XA getStatus called with transactionUrl: {}", transactionUrl);
        // Starts as STATUS_UNKNOWN; every path that reaches the switch overwrites it.
        int returnStatus = Status.STATUS_UNKNOWN;
        ObjectMapper objectMapper = new ObjectMapper();
        ResponseEntity<String> response = webClientBuilder.clone().baseUrl(transactionUrl).build().get()
            .headers(httpHeaders -> {
                httpHeaders.add("oracle-tmm-txn-id", gtrid);
            }).exchangeToMono(r -> r.toEntity(String.class)).block();

        HttpStatus httpStatus = HttpStatus.resolve(response.getStatusCode().value());

        logger.info("XA getStatus response status code: {}", httpStatus);
        logger.info("XA getStatus response: {}", response.getBody());
        String status = null;
        try {
            // A non-200 response and a parse failure both end in the catch below, which throws a
            // message-less SystemException.
            if (!httpStatus.equals(HttpStatus.OK)) {
                throw new SystemException(response.getBody());
            }
            JsonNode node = objectMapper.readTree(response.getBody());
            // Reads the top-level "status" field; if that field is absent, get returns null, and
            // the resulting NullPointerException is caught below.
            status = node.get("status").asText();
        } catch (Exception e) {
            throw new SystemException() ;
        }

        // Maps coordinator state names to jakarta.transaction.Status codes; for example a body
        // {"status":"Prepared"} yields STATUS_PREPARED.
        switch (status) {
            case "Created":
                returnStatus = Status.STATUS_ACTIVE;
                break;
            case "MarkedRollback":
                returnStatus = Status.STATUS_MARKED_ROLLBACK;
                break;
            case "Preparing":
                returnStatus = Status.STATUS_PREPARING;
                break;
            case "Prepared":
                returnStatus = Status.STATUS_PREPARED;
                break;
            case "Committing":
                returnStatus = Status.STATUS_COMMITTING;
                break;
            case "Committed":
                returnStatus = Status.STATUS_COMMITTED;
                break;
            case "Rollingback":
                returnStatus = Status.STATUS_ROLLING_BACK;
                break;
            case "Rolledback":
                returnStatus = Status.STATUS_ROLLEDBACK;
                break;
            // A heuristic completion has no JTA equivalent here, so it is reported the same as an
            // unrecognized state.
            case "HeuristicallyCompleted":
                returnStatus = Status.STATUS_UNKNOWN;
                break;
            // Matching is case-sensitive, so "committed" or any unlisted state name also returns
            // STATUS_UNKNOWN.
            default:
                returnStatus = Status.STATUS_UNKNOWN;
                break;
        }
        return returnStatus;
    }

    /**
     * Enlists a single non-XA resource manager, optionally flagged for LLR or LRC support, and
     * returns the raw response without checking its status, leaving interpretation to the caller.
     */
    public ResponseEntity<String> enlistNonXA(String transactionUrl, String gtrid, String rmid, boolean isLLRBranch, boolean isLRCBranch) {

        // Construct enlist payload
        TcsEnlistRequestPayload enlistTransactionEntity = new TcsEnlistRequestPayload();
        // The payload is built by hand here rather than through CoordinatorPayloadBuilder so the
        // LLR and LRC flags can be set on the resource manager.
        enlistTransactionEntity.setCallbackUrl(microTxClientMain.participantUrl());
        // The list must be created before add below, since the new payload's list field is filled
        // directly here.
        enlistTransactionEntity.resourceManagers = new ArrayList<>();
        TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
        participantsEntity.setResourceManagerId(rmid);
        // The flags are set only when true; when false they stay at whatever default the payload
        // class gives them.
        if (isLLRBranch) {
            participantsEntity.setLlrSupport(true);
        }
        if (isLRCBranch) {
            participantsEntity.setLrcSupport(true);
        }
        enlistTransactionEntity.resourceManagers.add(participantsEntity);

        // Enlist with Coordinator
        return webClientBuilder.clone().baseUrl(transactionUrl).build().post()
                .headers(httpHeaders -> {
                    httpHeaders.add("oracle-tmm-txn-id", gtrid);
                }).body(Mono.just(enlistTransactionEntity), TcsEnlistRequestPayload.class).exchangeToMono(r -> r.toEntity(String.class)).block();
    }

    /**
     * Registers a synchronization callback for a transaction; the coordinator is told the full
     * callback address through a Link header.
     */
    @Override
    public void registerSync(String gtrid, String callbackUri) throws Exception {
        try {
            // Produces "<coordinator URL>/xa-transaction/<gtrid>/registersync"; for gtrid "g42"
            // the path ends in "/xa-transaction/g42/registersync".
            String transactionUrl= new StringBuilder(microTxClientMain.coordinatorUrl())
                .append("/").append("xa-transaction")
                .append("/").append(gtrid)
                .append("/registersync").toString();
            // callbackUri is appended directly to the participant URL, so it must carry its own
            // leading slash if one is needed.
            String callbackLink = String.format("<%s>; rel=\"%s\"",
                microTxClientMain.participantUrl() + callbackUri, "https://otmm.oracle.com/xa-transaction/registersync");
            ResponseEntity<String> response = webClientBuilder.clone().baseUrl(transactionUrl).build().post().headers(httpHeaders -> {
                httpHeaders.add("oracle-tmm-txn-id", gtrid);
                httpHeaders.add(HttpHeaders.LINK,callbackLink);
            }).exchangeToMono(r -> r.toEntity(String.class)).block();
            logger.info("registerSync response: {}", response.getBody());
            // Only 200 counts as success; a 201 or any other code raises an IOException with the
            // code and body.
            if (response.getStatusCode().value() != HttpStatus.OK.value()) {
                throw new IOException("registerSync failed : " + response.getStatusCode().value() + " : " + response.getBody());
            }
            logger.info("registerSync status: {}", response.getStatusCode().value());
        }
        catch (Exception e) {
            // Every failure, including the IOException above, is logged at error level with its
            // message and at trace level with the stack trace before being rethrown unchanged.
            logger.error("exception while executing registerSync: {}", e.getMessage());
            logger.trace("registerSync failed", e);
            throw e ;
        }
    }
}
