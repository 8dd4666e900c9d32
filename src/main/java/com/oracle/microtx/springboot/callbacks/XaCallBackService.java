/*
 * Answers the transaction callback operations prepare, commit, rollback, recover and forget for
 * one global transaction id. Each takes a JSON branch payload or a comma-separated list of
 * resource manager ids and returns a CallbackResponse holding a body and an HTTP status. In
 * prepare, commit, rollback and recover, a branch's resource manager id picks its target: the
 * single non-XA resource manager's LLR or LRC branch, served by the registered non-XA resource or
 * else the data-source connection, or an XA resource in TrmXAResourceManager's rmid map. A failing
 * branch does not stop the loop: exceptionError turns its exception into a status string, and the
 * set of distinct strings decides the overall status and code. When WebLogic transaction support
 * is on, prepare, commit and rollback answer branches without touching any resource.
 */
package com.oracle.microtx.springboot.callbacks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXADsConnection;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResource;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.xa.XAException;

import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.common.InstrUtil;
import oracle.tmm.jta.common.TransactionNotFoundException;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.pojo.TcsCommitRequestPayload;
import oracle.tmm.jta.pojo.TcsCommitResponsePayload;
import oracle.tmm.jta.pojo.TcsForgetRequestPayload;
import oracle.tmm.jta.pojo.TcsForgetResponsePayload;
import oracle.tmm.jta.pojo.TcsPrepareRequestPayload;
import oracle.tmm.jta.pojo.TcsPrepareResponsePayload;
import oracle.tmm.jta.pojo.TcsRecoveryResponse;
import oracle.tmm.jta.pojo.TcsRollBackRequestPayload;
import oracle.tmm.jta.pojo.TcsRollBackResponsePayload;
import oracle.tmm.util.ObjectMapperUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class XaCallBackService implements XaCallBack {

	/**
	 * Consulted only for xaWeblogicTransactionSupport, which, when true, makes prepare, commit and
	 * rollback skip all resource work for every branch.
	 */
	@Autowired
	private MicroTxClientMain microTxClientMain;

	/**
	 * Used only by recover, to decide whether an rmid that is neither the non-XA one nor in the XA
	 * rmid map is known to the store; unknown ones are reported as XAER_NOTA.
	 */
	@Autowired
	private MicroTxXaTxnStoreService microTxXaTxnStoreService;

	/**
	 * Optional bean, so it can be null; commit, rollback and recover call it only when
	 * microTxNonXAResource reports that no non-XA resource is present.
	 */
	@Autowired(required = false)
	private MicroTxNonXADsConnection microTxNonXADsConnection;

	/**
	 * Checked first for a present non-XA resource, which then receives commit, rollback and
	 * recover for the non-XA branch in place of the data-source connection.
	 */
	@Autowired
	private MicroTxNonXAResource microTxNonXAResource;

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Maps an exception to a whole-call CallbackResponse; recover uses it when serialising its
	 * result fails. Types are matched by exact simple class name, so JsonMappingException needs
	 * its own test despite extending JsonProcessingException, and a subclass of any listed type
	 * falls through to the cause check or the final 500. For example, a
	 * TransactionNotFoundException gives NOT_FOUND with 404, and a JsonMappingException gives
	 * NOT_ACCEPTABLE with 406.
	 */
	@Override
	public CallbackResponse exceptionResponse(Exception e) {
		String exceptionClassname = e.getClass().getSimpleName();
		if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName())
				|| exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
			return new CallbackResponse("NOT_ACCEPTABLE", HttpStatus.NOT_ACCEPTABLE.value());
		} else if (exceptionClassname.equals(XAException.class.getSimpleName())) {

			XAException xaException = (XAException) e;
			// The XA error code is translated to its name, which becomes the response body with
			// 412, while the numeric code goes only to the log.
			String errorCodeString = TrmXAResourceManager.getXAErrCodeString(xaException.errorCode);
			logger.error("XA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " XAErr: " + xaException.errorCode
					+ " XAErrString: " + errorCodeString);

			return new CallbackResponse(errorCodeString, HttpStatus.PRECONDITION_FAILED.value());
		} else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
			logger.error("TransactionNotFoundException: " + Optional.ofNullable(e.getMessage()).orElse(""));
			return new CallbackResponse("NOT_FOUND", HttpStatus.NOT_FOUND.value());
		} else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
			SQLException sqlException = (SQLException) e;
			logger.error("SQLException: " + ExceptionUtils.getExceptionMetadata(e) + " Err: "
					+ sqlException.getErrorCode() + "  SQLState: " + sqlException.getSQLState());
			return new CallbackResponse("INTERNAL_SERVER_ERROR", HttpStatus.INTERNAL_SERVER_ERROR.value());
		} else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
			NonXAException nonXaException = (NonXAException) e;
			// Unlike the XA case, the translated name is only logged, and the body is always
			// PRECONDITION_FAILED.
			String errorCodeString = TrmXAResourceManager.getXAErrCodeString(nonXaException.errorCode);
			logger.error("NonXA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " NonXAErr: "
					+ nonXaException.errorCode + " NonXAErrString: " + errorCodeString);

			return new CallbackResponse("PRECONDITION_FAILED", HttpStatus.PRECONDITION_FAILED.value());
		} else if (e.getCause() != null && e.getCause() instanceof SQLException) {
			logger.error("Sql Exception: " + ExceptionUtils.getExceptionMetadata(e));
			// A cause message containing ORA-24756 is answered as NOT_FOUND with 404, and any
			// other SQL cause as 500.
			if (e.getCause().getMessage().contains("ORA-24756")) {
				logger.error("ORA-24756. Throwing not found error: " + ExceptionUtils.getExceptionMetadata(e));
				return new CallbackResponse("NOT_FOUND", HttpStatus.NOT_FOUND.value());
			} else {
				return new CallbackResponse("INTERNAL_SERVER_ERROR", HttpStatus.INTERNAL_SERVER_ERROR.value());
			}
		} else {
			logger.error("Exception: " + ExceptionUtils.getExceptionMetadata(e));
			return new CallbackResponse("INTERNAL_SERVER_ERROR", HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * Turns a branch failure into the status string stored on that branch and added to the
	 * caller's error set; rmid only labels the log lines. It uses the same exact simple-name
	 * matching: an XAException yields TrmXAResourceManager's name for its code, a NonXAException
	 * always yields "NonXA_Exception", and SQL failures yield "INTERNAL_SERVER_ERROR".
	 */
	@Override
	public String exceptionError(Exception e, String rmid) {
		// The full stack trace goes only to trace level; the error lines below log just the
		// message.
		logger.trace("Exception ", e);
		String exceptionClassname = e.getClass().getSimpleName();
		if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName())
				|| exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
			return "PAYLOAD_PROCESSING_FAIL";
		} else if (exceptionClassname.equals(XAException.class.getSimpleName())) {
			XAException xaException = (XAException) e;
			String errorCodeString = TrmXAResourceManager.getXAErrCodeString(xaException.errorCode);
			logger.error("RMID : " + rmid + " XA Exception: " + e.getMessage() + " XAErr: " + xaException.errorCode
					+ " XAErrString: " + errorCodeString);
			return errorCodeString;
		} else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
			logger.error("RMID : " + rmid + " TransactionNotFoundException: "
					+ Optional.ofNullable(e.getMessage()).orElse(""));
			return "TransactionNotFoundException";
		} else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
			SQLException sqlException = (SQLException) e;
			logger.error("RMID : " + rmid + " SQLException: " + e.getMessage() + " Err: " + sqlException.getErrorCode()
					+ "  SQLState: " + sqlException.getSQLState());
			return "INTERNAL_SERVER_ERROR";
		} else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
			NonXAException nonXaException = (NonXAException) e;
			String errorCodeString = TrmXAResourceManager.getXAErrCodeString(nonXaException.errorCode);
			logger.error("RMID : " + rmid + " NonXA Exception: " + e.getMessage() + " NonXAErr: "
					+ nonXaException.errorCode + " NonXAErrString: " + errorCodeString);
			return "NonXA_Exception";
		} else if (e instanceof XAException) {
			int errorCode = ((XAException) e).errorCode;
			String errorMessage = XAConstants.XAErrorCode.getErrorMessage(errorCode);
			logger.error(
					"RMID : " + rmid + " XaException message :" + e.getMessage() + " error " + errorMessage);
			return errorMessage;
		} else if (e.getCause() != null && e.getCause() instanceof SQLException) {
			logger.error("RMID : " + rmid + " Sql Exception: " + e.getMessage());
			return "INTERNAL_SERVER_ERROR";
		} else {
			logger.error("RMID : " + rmid + " Exception: " + e.getMessage());
			return "INTERNAL_SERVER_ERROR";
		}

	}

	/**
	 * Splits a comma-separated xid list into one TransactionStatus per entry, each with only xid
	 * set. For "a,b" the result holds xids "a" and "b". String.split drops trailing empties, so
	 * "a,b," also gives two entries, while "a,,b" gives three with an empty middle xid.
	 */
	@Override
	public List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> recoverListOfTransactions(String xidList) {

		List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> result = new ArrayList<>();
		// Without this check an empty string would split into one empty xid; recover relies on an
		// empty result for an LLR branch that has no commit records.
		if (xidList == null || xidList.length() == 0) {
			return result;
		}

		String[] xids = xidList.split(",");
		for (String xid : xids) {
			TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBranch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
			transactionStatusBranch.xid = xid;
			result.add(transactionStatusBranch);
		}

		return result;
	}

	/**
	 * Prepares every branch in the payload against its registered XA resource and reports each
	 * branch's status. Outside WebLogic mode, prepare is refused for LLR and LRC branches, whether
	 * the registered XA resource is marked as one or the rmid is the non-XA manager's, so those
	 * branches fail with "NonXA_Exception". Failures to parse or serialise the payload skip branch
	 * reporting and give a 500 with a message naming the gtrid.
	 */
	@Override
	public CallbackResponse prepare(String requestId, String microTxInstr, String gtrid, String payload) {

		TcsPrepareResponsePayload responsePayload = new TcsPrepareResponsePayload();
		List<TcsPrepareResponsePayload.BranchStatus> branchStatuses = new ArrayList<>();
		// Cleared by the first failing branch; the distinct failure strings in branchError then
		// decide the overall result.
		Boolean allParticipantsSuccessful = true;
		Set<String> branchError = new HashSet<>();
		// Instrumentation properties are parsed once from microTxInstr and reused around each
		// branch's XA call.
		Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
		try {

			TcsPrepareRequestPayload preparePayload = ObjectMapperUtil.stringToObject(payload,
					TcsPrepareRequestPayload.class, false);

			for (TcsPrepareRequestPayload.Branch requestPayloadBranch : preparePayload.branches) {
				String rmid = requestPayloadBranch.resourceManagerId;
				String bqual = requestPayloadBranch.bqual;

				TcsPrepareResponsePayload.BranchStatus responsePayloadBranch = new TcsPrepareResponsePayload.BranchStatus();
				responsePayloadBranch.setBqual(bqual);
				// In WebLogic mode no status is set here, so the branch entry carries only its
				// bqual.
				try {
					if (microTxClientMain.xaWeblogicTransactionSupport()) {
						// With WebLogic transaction support the library touches no branch.
					} else {
						// Built inside the per-branch try, so an exception from constructing the
						// id marks only this branch as failed.
						new TrmXid(gtrid, 0, bqual);
						TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap
								.get(rmid);
						if (trmXAResource != null) {
							if (trmXAResource.isLLRBranch() || trmXAResource.isLRCBranch()) {
								throw new NonXAException("Prepare is not allowed for LLR/LRC branch");
							}
							// The before and after hooks bracket the XA prepare; if xaop throws,
							// the after hook is skipped and the failure is recorded for this
							// branch.
							InstrUtil.execInstrBefore(instrProp, XAOperation.PREPARE);
							// The resource's own xaop returns the branch status string; onePhase
							// is always false for prepare, and no tmmId is passed.
							String status = trmXAResource.xaop(rmid, gtrid, bqual, XAOperation.PREPARE, requestId,
									false, null);
							responsePayloadBranch.setStatus(status);
							InstrUtil.execInstrAfter(instrProp, XAOperation.PREPARE);
						} else {
							// An rmid missing from the XA map is rejected either way; the two
							// messages only tell the non-XA manager's own rmid apart from an
							// unknown one.
							if (MicroTxNonXAResourceManager.getResourceManagerId() != null
									&& MicroTxNonXAResourceManager.getResourceManagerId().equals(rmid)) {
								throw new NonXAException(
										"For Rmid : " + rmid + " , prepare state is a not valid LLR/LRC ");
							} else {
								throw new NonXAException("The given Rmid : " + rmid + " , is not valid ");
							}
						}
					}
				} catch (Exception e) {
					// Any branch exception, including the NonXAExceptions thrown above, is caught
					// per branch so later branches still run.
					allParticipantsSuccessful = false;
					String statusError = exceptionError(e, rmid);
					responsePayloadBranch.setStatus(statusError);
					branchError.add(statusError);
				} finally {
					// Added in finally so the response lists every branch in payload order,
					// whether it succeeded or not.
					branchStatuses.add(responsePayloadBranch);
				}

			}
			responsePayload.branchStatus = branchStatuses;

			// On success the overall status is the default status of a fresh XACallbackStatus,
			// sent with 200.
			XACallbackStatus callbackStatus = new XACallbackStatus();
			if (allParticipantsSuccessful) {
				responsePayload.status = callbackStatus.status;
				return new CallbackResponse(ObjectMapperUtil.objectToString(responsePayload, false), HttpStatus.OK.value());
			} else {
				// Distinct strings are counted, not failing branches. Two branches failing with
				// the same string leave a set of size 1, so the overall status is that string and
				// XAConstants.httpErrorCode picks the code. Two different strings give XA_HEURMIX
				// with 207.
				if (branchError.size() > 1) {
					responsePayload.status = "XA_HEURMIX";
					return new CallbackResponse(ObjectMapperUtil.objectToString(responsePayload, false), HttpStatus.MULTI_STATUS.value());

				} else if (branchError.size() == 1) {
					String[] error = branchError.toArray(new String[branchError.size()]);
					responsePayload.status = error[0];
					return new CallbackResponse(ObjectMapperUtil.objectToString(responsePayload, false),
							XAConstants.httpErrorCode(error[0]));
				} else {
					responsePayload.status = "Failed in processing error in the branches";
					return new CallbackResponse(ObjectMapperUtil.objectToString(responsePayload, false), HttpStatus.UNAUTHORIZED.value());
				}
			}

		} catch (Exception e) {
			// Only failures outside the per-branch try reach here, such as a payload that does not
			// parse.
			String failMessage = String.format("Prepare operation failed for transaction [%s] with exception %s", gtrid,
					ExceptionUtils.getExceptionMetadata(e));
			logger.error(failMessage);
			return new CallbackResponse(failMessage, HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * Commits each branch. The non-XA rmid gets an LLR commit carrying the branch's commit record,
	 * or an LRC commit with none. An rmid in the XA map goes through TrmXAResourceManager.xaop
	 * with the caller's onePhase flag. isFinalRetry is passed only to the non-XA commits, and the
	 * response is aggregated the same way as in prepare.
	 */
	@Override
	public CallbackResponse commit(String requestId, String microTxInstr, String gtrid, boolean onePhase,
			boolean isFinalRetry, String payload) {
		TcsCommitResponsePayload tcsCommitResponsePayload = new TcsCommitResponsePayload();
		List<TcsCommitResponsePayload.BranchStatus> responseBranchPayloads = new ArrayList<>();
		Boolean allParticipantsSuccessful = true;
		Set<String> branchError = new HashSet<>();
		Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
		try {

			TcsCommitRequestPayload tcsRequestPayload = ObjectMapperUtil.stringToObject(payload,
					TcsCommitRequestPayload.class, false);
			for (TcsCommitRequestPayload.Branch tcsCommitBranchRequestPayload : tcsRequestPayload.branches) {
				String rmid = tcsCommitBranchRequestPayload.resourceManagerId;
				String bqual = tcsCommitBranchRequestPayload.bqual;
				// Stays "default" when WebLogic mode skips the branch, and that string is then
				// reported as the branch status.
				String status = "default";
				// Built outside the per-branch try, so an exception here ends the whole commit in
				// the outer catch with a 500 instead of a branch status.
				TrmXid xid = new TrmXid(gtrid, 0, bqual);

				TcsCommitResponsePayload.BranchStatus responseBranch = new TcsCommitResponsePayload.BranchStatus();
				responseBranch.setBqual(bqual);
				try {
					if (microTxClientMain.xaWeblogicTransactionSupport()) {
						// With WebLogic transaction support the library touches no branch.
					} else {
						if (rmid.equals(MicroTxNonXAResourceManager.getResourceManagerId())) {
							if (MicroTxNonXAResourceManager.isLLRBranch()) {
								// A missing commit record is sent as an empty byte array;
								// otherwise its UTF-8 bytes are passed, so "abc" becomes three
								// bytes.
								byte[] commitRecord = (tcsCommitBranchRequestPayload.commitRecord == null) ? new byte[0]
										: tcsCommitBranchRequestPayload.commitRecord.getBytes(StandardCharsets.UTF_8);
								if (microTxNonXAResource.isNonXaResourcePresent()) {
									microTxNonXAResource.commit(xid, commitRecord, isFinalRetry);
								} else {
									microTxNonXADsConnection.commit(xid, commitRecord, isFinalRetry);
								}
							} else if (MicroTxNonXAResourceManager.isLRCBranch()) {
								if (microTxNonXAResource.isNonXaResourcePresent()) {
									microTxNonXAResource.commit(xid, null, isFinalRetry);
								} else {
									microTxNonXADsConnection.commit(xid, null, isFinalRetry);
								}
							}
							// The non-XA branch reports the default XACallbackStatus status once
							// the commit returns without throwing.
							XACallbackStatus callbackStatus = new XACallbackStatus();
							status = callbackStatus.status;
						}

						else if (TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {

							// Here the static TrmXAResourceManager.xaop dispatches by rmid,
							// whereas prepare calls the resource instance; the before and after
							// hooks bracket it the same way.
							InstrUtil.execInstrBefore(instrProp, XAOperation.COMMIT);
							status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.COMMIT, requestId,
									onePhase, null);
							InstrUtil.execInstrAfter(instrProp, XAOperation.COMMIT);
						} else {
							// An rmid that is neither the non-XA one nor in the XA map becomes an
							// XAException, which exceptionError maps like any other XA failure.
							throw new XAException("The Rmid is not valid");
						}
					}
					responseBranch.setStatus(status);
				} catch (Exception e) {
					allParticipantsSuccessful = false;
					String errorStatus = exceptionError(e, rmid);
					responseBranch.setStatus(errorStatus);
					branchError.add(errorStatus);
				} finally {
					responseBranchPayloads.add(responseBranch);
				}
			}

			tcsCommitResponsePayload.branchStatus = responseBranchPayloads;
			if (allParticipantsSuccessful) {
				XACallbackStatus callbackStatus = new XACallbackStatus();
				tcsCommitResponsePayload.status = callbackStatus.status;
				return new CallbackResponse(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false), HttpStatus.OK.value());
			} else {
				if (branchError.size() > 1) {
					tcsCommitResponsePayload.status = "XA_HEURMIX";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false), HttpStatus.MULTI_STATUS.value());
				} else if (branchError.size() == 1) {
					String[] error = branchError.toArray(new String[branchError.size()]);
					tcsCommitResponsePayload.status = error[0];
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false),
							XAConstants.httpErrorCode(error[0]));
				} else {
					tcsCommitResponsePayload.status = " Failed in processing error in the branches ";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false), HttpStatus.UNAUTHORIZED.value());
				}
			}

		} catch (Exception e) {
			String failMessage = String.format("Commit operation failed for transaction [%s] with exception%s", gtrid,
					ExceptionUtils.getExceptionMetadata(e));
			logger.error(failMessage);
			return new CallbackResponse(failMessage, HttpStatus.INTERNAL_SERVER_ERROR.value());

		}
	}

	/**
	 * Rolls back each branch like commit does, but the non-XA rmid is rolled back the same way
	 * whether it is LLR or LRC, and XA branches always go through xaop with onePhase false. An
	 * unknown rmid becomes a NonXAException, so its branch status is "NonXA_Exception" rather than
	 * an XA error name.
	 */
	@Override
	public CallbackResponse rollback(String requestId, String microTxInstr, String gtrid, boolean isFinalRetry,
			String payload) {
		TcsRollBackResponsePayload tcsRollBackResponsePayload = new TcsRollBackResponsePayload();
		List<TcsRollBackResponsePayload.BranchStatus> tcsRollBackResponseBranches = new ArrayList<>();
		Boolean allParticipantsSuccessful = true;
		Set<String> branchError = new HashSet<>();
		Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
		try {

			TcsRollBackRequestPayload tcsRollBackRequestPayloads = ObjectMapperUtil.stringToObject(payload,
					TcsRollBackRequestPayload.class, false);
			for (TcsRollBackRequestPayload.Branch tcsRollBackRequestBranch : tcsRollBackRequestPayloads.branches) {
				String rmid = tcsRollBackRequestBranch.resourceManagerId;
				String bqual = tcsRollBackRequestBranch.bqual;
				String status = "default";

				TcsRollBackResponsePayload.BranchStatus branchResponse = new TcsRollBackResponsePayload.BranchStatus();
				branchResponse.setBqual(bqual);

				// Outside the per-branch try, so an exception here aborts the whole rollback into
				// the outer catch with a 500.
				new TrmXid(gtrid, 0, bqual);
				try {

					if (microTxClientMain.xaWeblogicTransactionSupport()) {
						// With WebLogic transaction support the library touches no branch.
					} else {
						if (rmid.equals(MicroTxNonXAResourceManager.getResourceManagerId())) {
							// Each non-XA call gets a fresh TrmXid for the same gtrid and bqual.
							if (microTxNonXAResource.isNonXaResourcePresent()) {
								microTxNonXAResource.rollback(new TrmXid(gtrid, 0, bqual), isFinalRetry);
							} else {
								microTxNonXADsConnection.rollback(new TrmXid(gtrid, 0, bqual), isFinalRetry);
							}
							XACallbackStatus callbackStatus = new XACallbackStatus();
							status = callbackStatus.status;
						} else if (TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {
							InstrUtil.execInstrBefore(instrProp, XAOperation.ROLLBACK);
							status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.ROLLBACK, requestId,
									false, null);
							InstrUtil.execInstrAfter(instrProp, XAOperation.ROLLBACK);
						} else {
							throw new NonXAException("The Rmid :" + rmid + " is not valid");
						}
					}
					branchResponse.setStatus(status);
				} catch (Exception e) {
					allParticipantsSuccessful = false;
					String errorStatus = exceptionError(e, rmid);
					branchResponse.setStatus(errorStatus);
					branchError.add(errorStatus);
				} finally {
					tcsRollBackResponseBranches.add(branchResponse);
				}
			}

			tcsRollBackResponsePayload.branchStatus = tcsRollBackResponseBranches;
			if (allParticipantsSuccessful) {
				XACallbackStatus callbackStatus = new XACallbackStatus();
				tcsRollBackResponsePayload.status = callbackStatus.status;
				return new CallbackResponse(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false), HttpStatus.OK.value());
			} else {
				if (branchError.size() > 1) {
					tcsRollBackResponsePayload.status = "XA_HEURMIX";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false), HttpStatus.MULTI_STATUS.value());
				} else if (branchError.size() == 1) {
					String[] error = branchError.toArray(new String[branchError.size()]);
					tcsRollBackResponsePayload.status = error[0];
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false),
							XAConstants.httpErrorCode(error[0]));
				} else {
					tcsRollBackResponsePayload.status = "Failed in processing error in the branches";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false),
							HttpStatus.UNAUTHORIZED.value());
				}
			}
		} catch (Exception e) {
			String failMessage = String.format("Rollback operation failed for transaction [%s] with exception%s", gtrid,
					ExceptionUtils.getExceptionMetadata(e));
			logger.error(failMessage);
			return new CallbackResponse(failMessage, HttpStatus.INTERNAL_SERVER_ERROR.value());
		}

	}

	/**
	 * Recovers per resource manager rather than per branch: rmidParameter is a comma list, and
	 * each rmid gets one RecoveredTransaction in request order. The non-XA rmid is refused for LRC
	 * and, for LLR, answered from stored commit records. An XA rmid lists the xids that xaop
	 * RECOVER returns for tmmId. An rmid the store does not know is reported as XAER_NOTA. A null
	 * rmidParameter skips all of this and returns a plain 500.
	 */
	@Override
	public CallbackResponse recover(String requestId, String tmmId, String rmidParameter, String gtrid, String bqual) {

		// One XACallbackStatus supplies the success status for every rmid.
		XACallbackStatus okCallbackStatus = new XACallbackStatus();
		Set<String> branchError = new HashSet<>();

		if (rmidParameter != null) {

			String[] rmids = rmidParameter.split(",");
			TcsRecoveryResponse response = new TcsRecoveryResponse();
			List<TcsRecoveryResponse.RecoveredTransaction> recoveredTransactionList = new ArrayList<>();

			for (String rmid : rmids) {
				// Stays empty unless the XA path fills it, so an LLR branch without commit records
				// passes an empty string and gets an empty transaction list.
				String resp = "";
				TcsRecoveryResponse.RecoveredTransaction recoveredTransaction = new TcsRecoveryResponse.RecoveredTransaction();
				recoveredTransaction.resourceManagerId = rmid;

				TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatus = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();

				try {

					if (rmid.equals(MicroTxNonXAResourceManager.resourceManagerId)) {

						if (MicroTxNonXAResourceManager.isLRCBranch()) {
							throw new NonXAException("Xa Recovery is not allowed for LRC branch");
						} else if (MicroTxNonXAResourceManager.isLLRBranch()) {

							// As in commit and rollback, the registered non-XA resource takes
							// precedence over the data-source connection.
							TrmXid xid = new TrmXid(gtrid, 0, bqual);
							String[] commitRecords = microTxNonXAResource.isNonXaResourcePresent()
									? microTxNonXAResource.recover(xid) : microTxNonXADsConnection.recover(xid);

							// Each commit record becomes its own entry with xid left null, so two
							// records yield two entries that hold only commitRecord.
							if (commitRecords != null && commitRecords.length > 0) {
								List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> result = new ArrayList<>();
								for (String commitRecord : commitRecords) {
									TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBranch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
									transactionStatusBranch.commitRecord = commitRecord;
									transactionStatusBranch.xid = null;
									result.add(transactionStatusBranch);
								}
								recoveredTransaction.transactions = result;
							} else {
								recoveredTransaction.transactions = recoverListOfTransactions(resp);
							}
							recoveredTransaction.status = okCallbackStatus.status;
						}
					}

					else if (TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {
						// The XA resource's answer is split on commas by
						// recoverListOfTransactions, and an empty answer gives an empty list.
						resp = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.RECOVER, requestId, false,
								tmmId);
						recoveredTransaction.transactions = recoverListOfTransactions(resp);
						recoveredTransaction.status = okCallbackStatus.status;
					} else if (!microTxXaTxnStoreService.getAllRmids().contains(rmid)) {
						recoveredTransaction.transactions.add(transactionStatus);
						recoveredTransaction.status = XAConstants.XAErrorCode.XAER_NOTA.getMessage();
						branchError.add(recoveredTransaction.status);
					}

				} catch (Exception e) {
					// A failing rmid stores the exceptionError string as its status and counts
					// towards branchError, while the loop continues with the next rmid.
					recoveredTransaction.status = exceptionError(e, rmid);
					branchError.add(recoveredTransaction.status);
					logger.error(exceptionError(e, rmid));
				}
				recoveredTransactionList.add(recoveredTransaction);
			}
			response.recoveredTransactions = recoveredTransactionList;

			try {
				String stringResponse = ObjectMapperUtil.objectToString(response, false);
				// The status code comes from the distinct error strings. XAER_NOTA alone gives
				// 404, and a single string in XAConstants.recoverHttp412Errors gives 412. Any
				// other single string, or more than one distinct string, gives 207.
				if (!branchError.isEmpty()) {
					if (branchError.size() > 1) {
						return new CallbackResponse(stringResponse, HttpStatus.MULTI_STATUS.value());
					} else if (branchError.size() == 1) {
						String[] error = branchError.toArray(new String[branchError.size()]);
						String status = error[0];
						if (status.equals(XAConstants.XAErrorCode.XAER_NOTA.getMessage())) {
							return new CallbackResponse(stringResponse, HttpStatus.NOT_FOUND.value());
						} else if (XAConstants.recoverHttp412Errors.contains(status)) {
							return new CallbackResponse(stringResponse, HttpStatus.PRECONDITION_FAILED.value());
						} else {
							return new CallbackResponse(stringResponse, HttpStatus.MULTI_STATUS.value());
						}
					}
				}

				// With no branch error the serialized per-resource list is answered with 200.
				return new CallbackResponse(stringResponse, HttpStatus.OK.value());

			} catch (Exception e) {
				// A serialisation failure is mapped by exceptionResponse, so a
				// JsonProcessingException becomes 406.
				return exceptionResponse(e);
			}

		}
		return new CallbackResponse("Internal Server Error", HttpStatus.INTERNAL_SERVER_ERROR.value());
	}

	/**
	 * Walks the payload's branches and builds one response entry per branch, with status "default"
	 * unless an exception occurs while handling that branch. The overall status and HTTP code are
	 * chosen from the distinct error strings exactly as in prepare, commit and rollback.
	 */
	@Override
	public CallbackResponse forget(String requestId, String gtrid, String payload) {
		Boolean allParticipantsSuccessful = true;
		Set<String> branchError = new HashSet<>();
		TcsForgetResponsePayload tcsForgetResponsePayload = new TcsForgetResponsePayload();
		try {
			TcsForgetRequestPayload tcsForgetRequestPayload = ObjectMapperUtil.stringToObject(payload,
					TcsForgetRequestPayload.class, false);

			for (TcsForgetRequestPayload.Branch tcsForgetRequestBranch : tcsForgetRequestPayload.branches) {
				String rmid = tcsForgetRequestBranch.resourceManagerId;
				String bqual = tcsForgetRequestBranch.bqual;
				String status = "default";
				TcsForgetResponsePayload.BranchStatus branchResponse = new TcsForgetResponsePayload.BranchStatus();
				branchResponse.setBqual(bqual);
				try {
					new TrmXid(gtrid, 0, bqual);
					TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);
					branchResponse.setStatus(status);
				} catch (Exception e) {
					allParticipantsSuccessful = false;
					String errorStatus = exceptionError(e, rmid);
					branchResponse.setStatus(errorStatus);
					branchError.add(errorStatus);
				} finally {

					// Entries are appended to the response's own branchStatus list rather than to
					// a local list, so that list has to exist on a new TcsForgetResponsePayload;
					// otherwise the outer catch turns the call into a 500.
					tcsForgetResponsePayload.branchStatus.add(branchResponse);
				}
			}
			if (allParticipantsSuccessful) {
				XACallbackStatus callbackStatus = new XACallbackStatus();
				tcsForgetResponsePayload.status = callbackStatus.status;
				return new CallbackResponse(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false), HttpStatus.OK.value());

			} else {
				if (branchError.size() > 1) {
					tcsForgetResponsePayload.status = "XA_HEURMIX";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false), HttpStatus.MULTI_STATUS.value());

				} else if (branchError.size() == 1) {
					String[] error = branchError.toArray(new String[branchError.size()]);
					tcsForgetResponsePayload.status = error[0];
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false),
							XAConstants.httpErrorCode(error[0]));
				} else {
					tcsForgetResponsePayload.status = "Failed in processing error in the branches";
					return new CallbackResponse(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false), HttpStatus.UNAUTHORIZED.value());

				}
			}
		} catch (Exception e) {
			String failMessage = String.format("Forget operation failed for transaction [%s] with exception %s", gtrid,
					ExceptionUtils.getExceptionMetadata(e));
			logger.error(failMessage);
			return new CallbackResponse(failMessage, HttpStatus.INTERNAL_SERVER_ERROR.value());

		}
	}

}
