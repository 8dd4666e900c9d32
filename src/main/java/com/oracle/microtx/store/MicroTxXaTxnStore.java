/*
 * Declares the store through which transaction code reads and writes per-transaction state: user
 * transactions, XA connections, XA contexts and enlisted xids, each addressed either without a key
 * or by a resource manager id string. It also covers the URIs, request id, global transaction id,
 * local-transaction markers, request headers, a non-XA context and a transaction id. The string
 * constants are the map keys under which the shown implementation files these values, and clear
 * and the remove methods drop them again.
 */
package com.oracle.microtx.store;

import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;

public interface MicroTxXaTxnStore {

	/**
	 * INTERNAL_URI_KEY, EXTERNAL_URI_KEY, REQUEST_ID_KEY and INITIATOR_AS_PARTICIPANT_KEY share
	 * one string map in the shown implementation.
	 */
	String INTERNAL_URI_KEY = "internal_uri";
	String EXTERNAL_URI_KEY = "external_uri";
	String REQUEST_ID_KEY = "request_id";
	String INITIATOR_AS_PARTICIPANT_KEY = "is_initiator_as_participant";
	/**
	 * Serves two maps in the shown implementation: it keys the local user transaction and also the
	 * entry holding the local transaction's rmid.
	 */
	String LOCAL_TRANSACTION_KEY = "local_transaction";
	String GTRID_KEY = "gtrid";

	Boolean isPromotable();

	void setIsPromotable(Boolean isPromotableValue);

	void setUserTransaction(MicroTxUserTransaction userTransaction);

	void setLocalUserTransaction(MicroTxUserTransaction userTransaction);

	MicroTxUserTransaction getUserTransaction();

	MicroTxUserTransaction getLocalUserTransaction();

	/**
	 * Keyed overload; the no-argument user-transaction methods address the fixed "default" entry
	 * of the same storage in the shown implementation.
	 */
	void setUserTransaction(String rmid, MicroTxUserTransaction userTransaction);

	MicroTxUserTransaction getUserTransaction(String rmid);

	void removeLocalUserTransaction();

	void removeUserTransaction();

	void setXaConnection(XAConnection xaConnection);

	XAConnection getXaConnection();

	void setXaConnection(String rmid, XAConnection xaConnection);

	XAConnection getXaConnection(String rmid);

	boolean isXaConnectionEmpty();

	HashMap<String, XAConnection> getXaConnections();

	void setInternalURI(String internalURI);

	void setExternalURI(String externalUri);

	String getInternalURI();

	String getExternalURI();

	String getRequestId();

	void setRequestId(String requestId);

	boolean isInitiatorAsParticipant();

	/**
	 * Takes no value: the flag can only be switched on here and goes away only when its whole map
	 * is removed.
	 */
	void setIsInitiatorAsParticipant();

	String getGlobalTransactionId();

	void setGlobalTransactionId(String gtrid);

	void setTrmXaContext(TrmXaContext value);

	TrmXaContext getTrmXaContext();

	Set<String> getAllRmids();

	void setTrmXaContext(String rmid, TrmXaContext value);

	TrmXaContext getTrmXaContext(String rmid);

	void setLocalTransactionRmid(String rmid);

	boolean isLocalTransactionPresent();

	void setIsLocalTransactionAvailable(Boolean localTransactionAvailability);

	Boolean getIsLocalTransactionAvailable();

	String getLocalTransactionRmid();

	TrmXaContext getLocalTransactionContext();

	void setLocalTransactionContext(TrmXaContext ctx);

	boolean containsThreadLocalContext(String rmid);

	void removeTrmXaContext();

	void setEnlistedXid(TrmXid xid);

	TrmXid getEnlistedXid();

	TrmXid getEnlistedXid(String rmid);

	void setEnlistedXid(String rmid, TrmXid xid);

	Set<String> getAllEnlistedRmids();

	void setRequestHeaders(Map<String, List<String>> headers);

	Map<String, List<String>> getRequestHeaders();

	void setNonXaContext(TrmNonXAContext obj);

	TrmNonXAContext getNonXaContext();

	String getDefaultRmid();

	void setTransactionId(String txnId);

	String getTransactionId();

	void removeTransactionId();

	void clear();

}
