/*
 * Keeps each thread's MicroTx transaction state in static thread-locals, so every instance of this
 * request-scoped bean and the static S-suffixed helpers read and write the same values on a given
 * thread. Most state lives in per-thread HashMaps keyed by a resource manager id or by the
 * interface's key constants, while XA connections are delegated to ThreadLocalXAConnection. Values
 * stay on the thread until a remove method, suspendTransactionState or clear drops them.
 * suspendTransactionState and resumeTransactionState let one global transaction's maps be set
 * aside and put back.
 */
package com.oracle.microtx.store;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

/**
 * The bean is per request but its fields are static thread-locals, so a new instance does not
 * bring new state.
 */
@Service
@RequestScope
public class MicroTxXaTxnStoreService implements MicroTxXaTxnStore {

	/**
	 * Used only by getDefaultRmid, to read the configured XA resource manager id.
	 */
	@Autowired
	MicroTxClientMain microTxClientMain;

	/*
	 * User Transaction
	 */

	private static ThreadLocal<HashMap<String, MicroTxUserTransaction>> threadLocalUserTransaction = ThreadLocal
			.withInitial(() -> {
				// Each thread starts with an empty map: the default user transaction goes under
				// "default", the local one under LOCAL_TRANSACTION_KEY, and others under their
				// rmid.
				return new HashMap<String, MicroTxUserTransaction>();
			});

	/**
	 * Starts false on each thread and again after clear, unlike isLocalTransactionAvailable, which
	 * starts true.
	 */
	private static ThreadLocal<Boolean> isPromotable = ThreadLocal.withInitial(() -> false);

	@Override
	public Boolean isPromotable() {
		return isPromotable.get();
	}

	public static Boolean isPromotableS() {
		return isPromotable.get();
	}

	@Override
	public void setIsPromotable(Boolean isPromotableValue) {
		isPromotable.set(isPromotableValue);
	}

	@Override
	public void setUserTransaction(MicroTxUserTransaction userTransaction) {
		threadLocalUserTransaction.get().put("default", userTransaction);
	}

	@Override
	public void setLocalUserTransaction(MicroTxUserTransaction userTransaction) {
		threadLocalUserTransaction.get().put(LOCAL_TRANSACTION_KEY, userTransaction);
	}

	public static void setLocalUserTransactionS(MicroTxUserTransaction userTransaction) {
		threadLocalUserTransaction.get().put(LOCAL_TRANSACTION_KEY, userTransaction);
	}

	@Override
	public MicroTxUserTransaction getUserTransaction() {
		// Checks containsKey before get, but an absent key and a key mapped to null both yield
		// null.
		if (threadLocalUserTransaction.get().containsKey("default")) {
			return threadLocalUserTransaction.get().get("default");
		}
		return null;
	}

	@Override
	public MicroTxUserTransaction getLocalUserTransaction() {
		if (threadLocalUserTransaction.get().containsKey(LOCAL_TRANSACTION_KEY)) {
			return threadLocalUserTransaction.get().get(LOCAL_TRANSACTION_KEY);
		}
		return null;
	}

	@Override
	public void setUserTransaction(String rmid, MicroTxUserTransaction userTransaction) {
		threadLocalUserTransaction.get().put(rmid, userTransaction);

	}

	@Override
	public MicroTxUserTransaction getUserTransaction(String rmid) {
		if (threadLocalUserTransaction.get().containsKey(rmid)) {
			return threadLocalUserTransaction.get().get(rmid);
		}
		return null;
	}

	@Override
	public void removeLocalUserTransaction() {
		if (threadLocalUserTransaction.get().containsKey(LOCAL_TRANSACTION_KEY)) {
			threadLocalUserTransaction.get().remove(LOCAL_TRANSACTION_KEY);
		}
	}

	@Override
	public void removeUserTransaction() {
		// Drops the whole map, so the local and every rmid-keyed user transaction go with the
		// default one.
		threadLocalUserTransaction.remove();
	}

	/*
	 * XA Connection.
	 */

	@Override
	public void setXaConnection(XAConnection xaConnection) {
		// XA connections are held by ThreadLocalXAConnection, outside this class's maps; only
		// clear removes them here.
		ThreadLocalXAConnection.set(xaConnection);
	}

	@Override
	public XAConnection getXaConnection() {
		return ThreadLocalXAConnection.get();
	}

	@Override
	public void setXaConnection(String rmid, XAConnection xaConnection) {
		ThreadLocalXAConnection.set(rmid, xaConnection);
	}

	@Override
	public XAConnection getXaConnection(String rmid) {
		return ThreadLocalXAConnection.get(rmid);
	}

	@Override
	public boolean isXaConnectionEmpty() {
		return ThreadLocalXAConnection.isEmpty();
	}

	@Override
	public HashMap<String, XAConnection> getXaConnections() {
		return ThreadLocalXAConnection.getXaConnections();
	}

	/**
	 * Holds the internal and external URIs, the request id and the initiator flag;
	 * suspendTransactionState swaps this whole map out.
	 */
	private static ThreadLocal<HashMap<String, String>> threadLocalUrl = ThreadLocal.withInitial(() -> {
		return new HashMap<String, String>();
	});

	@Override
	public void setInternalURI(String internalURI) {
		threadLocalUrl.get().put(INTERNAL_URI_KEY, internalURI);
	}

	@Override
	public void setExternalURI(String externalUri) {
		threadLocalUrl.get().put(EXTERNAL_URI_KEY, externalUri);
	}

	@Override
	public String getInternalURI() {
		return threadLocalUrl.get().get(INTERNAL_URI_KEY);
	}

	@Override
	public String getExternalURI() {
		return threadLocalUrl.get().get(EXTERNAL_URI_KEY);
	}

	@Override
	public String getRequestId() {
		return threadLocalUrl.get().get(REQUEST_ID_KEY);
	}

	@Override
	public void setRequestId(String requestId) {
		threadLocalUrl.get().put(REQUEST_ID_KEY, requestId);
	}

	@Override
	public boolean isInitiatorAsParticipant() {
		// Only the exact string "true" counts; a missing entry reads as false.
		String value = threadLocalUrl.get().get(INITIATOR_AS_PARTICIPANT_KEY);
		if (value != null && value.equals("true")) {
			return true;
		}
		return false;
	}

	@Override
	public void setIsInitiatorAsParticipant() {
		threadLocalUrl.get().put(INITIATOR_AS_PARTICIPANT_KEY, "true");
	}

	/*
	 * All Rmid to TrmXaContext
	 */
	private static ThreadLocal<HashMap<String, TrmXaContext>> trmXaContextThreadLocal = ThreadLocal.withInitial(() -> {
		return new HashMap<String, TrmXaContext>();
	});

	/*
	 * Transaction Data
	 */
	private static ThreadLocal<HashMap<String, String>> transactionDetails = ThreadLocal.withInitial(() -> {
		return new HashMap<String, String>();
	});

	/*
	 * Local Transaction Data
	 */
	private static ThreadLocal<HashMap<String, String>> localTransactionDetails = ThreadLocal.withInitial(() -> {
		return new HashMap<String, String>();
	});

	/**
	 * Starts true, so a thread with no recorded state reports a local transaction as available.
	 */
	private static ThreadLocal<Boolean> isLocalTransactionAvailable = ThreadLocal.withInitial(() -> true);

	@Override
	public String getGlobalTransactionId() {
		return transactionDetails.get().get(GTRID_KEY);
	}

	@Override
	public void setGlobalTransactionId(String gtrid) {
		transactionDetails.get().put(GTRID_KEY, gtrid);
	}

	@Override
	public void setTrmXaContext(TrmXaContext value) {
		// The no-rmid overloads file under MicroTxConfig.resourceManagerId in the same map, so
		// getAllRmids includes that entry once it is set.
		trmXaContextThreadLocal.get().put(MicroTxConfig.resourceManagerId, value);
	}

	@Override
	public TrmXaContext getTrmXaContext() {
		return trmXaContextThreadLocal.get().get(MicroTxConfig.resourceManagerId);
	}

	@Override
	public Set<String> getAllRmids() {
		// Returns the HashMap's live key view, which reflects later puts and removals; changing
		// the map while iterating the view throws ConcurrentModificationException.
		return trmXaContextThreadLocal.get().keySet();
	}

	@Override
	public void setTrmXaContext(String rmid, TrmXaContext value) {
		trmXaContextThreadLocal.get().put(rmid, value);
	}

	@Override
	public TrmXaContext getTrmXaContext(String rmid) {
		return trmXaContextThreadLocal.get().get(rmid);
	}

	@Override
	public void setLocalTransactionRmid(String rmid) {
		localTransactionDetails.get().put(LOCAL_TRANSACTION_KEY, rmid);
	}

	public static void setLocalTransactionRmidS(String rmid) {
		localTransactionDetails.get().put(LOCAL_TRANSACTION_KEY, rmid);
	}

	@Override
	public boolean isLocalTransactionPresent() {
		// True once a local rmid has been recorded, whether or not a context exists for it.
		return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY) != null;
	}

	@Override
	public void setIsLocalTransactionAvailable(Boolean localTransactionAvailability) {
		isLocalTransactionAvailable.set(localTransactionAvailability);
	}

	@Override
	public Boolean getIsLocalTransactionAvailable() {
		return isLocalTransactionAvailable.get();
	}

	@Override
	public String getLocalTransactionRmid() {
		return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY);
	}

	@Override
	public TrmXaContext getLocalTransactionContext() {
		// With no local rmid recorded this looks up the null key, which HashMap allows, so it
		// yields null unless a context was stored under null.
		return trmXaContextThreadLocal.get().get(getLocalTransactionRmid());
	}

	@Override
	public void setLocalTransactionContext(TrmXaContext ctx) {
		// Without a recorded local rmid the context is stored under the null key.
		trmXaContextThreadLocal.get().put(getLocalTransactionRmid(), ctx);
	}

	public static void setLocalTransactionContextS(TrmXaContext ctx) {
		trmXaContextThreadLocal.get().put(getLocalTransactionRmidS(), ctx);
	}

	@Override
	public boolean containsThreadLocalContext(String rmid) {
		return trmXaContextThreadLocal.get().containsKey(rmid);
	}

	@Override
	public void removeTrmXaContext() {
		// Drops the contexts, the gtrid map and the local rmid, but leaves enlisted xids, URIs and
		// user transactions on the thread.
		trmXaContextThreadLocal.remove();
		transactionDetails.remove();
		localTransactionDetails.remove();
	}

	/**
	 * Enlisted xids per rmid; the no-rmid overloads use MicroTxConfig.resourceManagerId as their
	 * key.
	 */
	private static ThreadLocal<HashMap<String, TrmXid>> threadLocalEnlistedXids = ThreadLocal.withInitial(() -> {
		return new HashMap<String, TrmXid>();
	});

	@Override
	public void setEnlistedXid(TrmXid xid) {
		threadLocalEnlistedXids.get().put(MicroTxConfig.resourceManagerId, xid);
	}

	@Override
	public TrmXid getEnlistedXid() {
		return threadLocalEnlistedXids.get().get(MicroTxConfig.resourceManagerId);
	}

	@Override
	public void setEnlistedXid(String rmid, TrmXid xid) {
		threadLocalEnlistedXids.get().put(rmid, xid);
	}

	@Override
	public TrmXid getEnlistedXid(String rmid) {
		return threadLocalEnlistedXids.get().get(rmid);
	}

	@Override
	public Set<String> getAllEnlistedRmids() {
		return threadLocalEnlistedXids.get().keySet();
	}

	/**
	 * Has no initial value, so getRequestHeaders returns null until headers are set on this
	 * thread.
	 */
	private static ThreadLocal<Map<String, List<String>>> transactionRequestHeadersThreadLocal = new ThreadLocal<>();

	@Override
	public void setRequestHeaders(Map<String, List<String>> headers) {
		transactionRequestHeadersThreadLocal.set(headers);
	}

	@Override
	public Map<String, List<String>> getRequestHeaders() {
		return transactionRequestHeadersThreadLocal.get();
	}

	private static ThreadLocal<TrmNonXAContext> trmNonXaContextThreadLocal = new ThreadLocal<>();

	@Override
	public void setNonXaContext(TrmNonXAContext obj) {
		trmNonXaContextThreadLocal.set(obj);
	}

	@Override
	public TrmNonXAContext getNonXaContext() {
		return trmNonXaContextThreadLocal.get();
	}

	@Override
	public String getDefaultRmid() {
		// Falls back to the literal "default", the same key setUserTransaction() uses, when no XA
		// resource manager id is configured.
		return microTxClientMain.xaResourceManagerId() != null ? microTxClientMain.xaResourceManagerId() : "default";
	}

	public boolean isMicroTxXaTrn() {
		// A thread counts as being in a MicroTx XA transaction once either URI has been set.
		if (getInternalURI() == null && getExternalURI() == null) {
			return false;
		}
		return true;
	}

	public static boolean isLocalTransactionPresentS() {
		return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY) != null;
	}

	public static String getLocalTransactionRmidS() {
		return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY);
	}

	public static TrmXaContext getLocalTransactionContextS() {
		return trmXaContextThreadLocal.get().get(getLocalTransactionRmidS());
	}

	public static boolean isXaConnectionEmptyS() {
		return ThreadLocalXAConnection.isEmpty();
	}

	public static XAConnection getXaConnectionS(String rmid) {
		return ThreadLocalXAConnection.get(rmid);
	}

	private static final ThreadLocal<String> xaTxnIdThreadLocal = ThreadLocal.withInitial(String::new);

	@Override
	public void setTransactionId(String txnId) {
		// A null id is ignored, leaving the thread value and the MDC entry unchanged; a set id is
		// also put in the logging MDC so log lines carry it.
		if (Objects.nonNull(txnId)) {
			xaTxnIdThreadLocal.set(txnId);
			MDC.put(MicroTxConfig.MDC_TXN_KEY, txnId);
		}
	}

	@Override
	public String getTransactionId() {
		return xaTxnIdThreadLocal.get();
	}

	@Override
	public void removeTransactionId() {
		// Clears the id and its MDC entry together, so later log lines on this thread no longer
		// carry it.
		xaTxnIdThreadLocal.remove();
		MDC.remove(MicroTxConfig.MDC_TXN_KEY);
	}

	/**
	 * The thread's state of one global transaction, set aside while it is suspended.
	 */
	public record TransactionState(HashMap<String, String> uris, HashMap<String, String> details,
			HashMap<String, TrmXaContext> contexts, HashMap<String, TrmXid> enlistedXids, String transactionId,
			Boolean promotable, Boolean localTransactionAvailable) {
	}

	/**
	 * Takes the current global transaction's URIs, gtrid, contexts, enlisted xids and id off this
	 * thread, with its promotable and local-transaction flags, which clear resets while it is
	 * suspended; the request id stays.
	 */
	public TransactionState suspendTransactionState() {
		// Captures the live map objects, not copies; the remove calls that follow detach them from
		// the thread, so later writes go to fresh maps and leave the saved ones untouched.
		TransactionState state = new TransactionState(threadLocalUrl.get(), transactionDetails.get(),
				trmXaContextThreadLocal.get(), threadLocalEnlistedXids.get(), getTransactionId(), isPromotable(),
				getIsLocalTransactionAvailable());
		threadLocalUrl.remove();
		transactionDetails.remove();
		trmXaContextThreadLocal.remove();
		threadLocalEnlistedXids.remove();
		// removeTransactionId also clears the MDC entry; local transaction details, user
		// transactions, XA connections, headers and the non-XA context stay on the thread.
		removeTransactionId();
		// The request id lived in the URI map just removed, so it is copied into the fresh map the
		// next get creates.
		setRequestId(state.uris().get(REQUEST_ID_KEY));
		return state;
	}

	/**
	 * Puts a suspended transaction's state back on this thread, in place of the current one.
	 */
	public void resumeTransactionState(TransactionState state) {
		// Replaces rather than merges: whatever URIs, request id, gtrid, contexts and xids the
		// thread held are dropped from it.
		threadLocalUrl.set(state.uris());
		transactionDetails.set(state.details());
		trmXaContextThreadLocal.set(state.contexts());
		threadLocalEnlistedXids.set(state.enlistedXids());
		// setTransactionId also puts the restored id back into the logging MDC.
		setTransactionId(state.transactionId());
		// The two flags are restored last, overwriting whatever the thread set while the
		// transaction was suspended.
		setIsPromotable(state.promotable());
		setIsLocalTransactionAvailable(state.localTransactionAvailable());
	}

	@Override
	public void clear() {

		// Removes every thread-local of this class plus the XA connections and the MDC entry, so
		// getters return their initial values: empty maps, null headers and non-XA context,
		// promotable false and local transaction available true.
		ThreadLocalXAConnection.remove();
		threadLocalUrl.remove();
		trmXaContextThreadLocal.remove();
		transactionDetails.remove();
		localTransactionDetails.remove();

		threadLocalEnlistedXids.remove();
		transactionRequestHeadersThreadLocal.remove();
		trmNonXaContextThreadLocal.remove();
		threadLocalUserTransaction.remove();
		xaTxnIdThreadLocal.remove();
		MDC.remove(MicroTxConfig.MDC_TXN_KEY);
		isPromotable.remove();
		isLocalTransactionAvailable.remove();
	}

}
