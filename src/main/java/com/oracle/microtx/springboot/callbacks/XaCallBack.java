/*
 * Declares the callback operations that XACallbackResource delegates to, one per endpoint, each
 * returning a CallbackResponse whose string and code the controller sends as HTTP body and status,
 * plus helpers for exceptions and recovery lists.
 */
package com.oracle.microtx.springboot.callbacks;

import java.util.List;

import oracle.tmm.jta.pojo.TcsRecoveryResponse;

/**
 * <pre>
 * Interface for callback implementation
 * </pre>
 * XaCallBack
 */
public interface XaCallBack {

    CallbackResponse prepare(String requestId, String microTxInstr, String gtrid,
                             String payload);

    CallbackResponse commit(String requestId, String microTxInstr, String gtrid,
                            boolean onePhase, boolean finalRetry, String payload);

    CallbackResponse rollback(String requestId, String microTxInstr, String gtrid, boolean finalRetry,
                              String payload);

    /**
     * tmmId always comes from the path; the controller passes rmidParameter, gtrid and bqual as
     * null when the query omits them.
     */
    CallbackResponse recover(String requestId, String tmmId, String rmidParameter, String gtrid, String bqual);

    CallbackResponse forget(String requestId, String gtrid, String payload);

    CallbackResponse exceptionResponse(Exception e);

    String exceptionError(Exception e, String rmid);

    List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> recoverListOfTransactions(String xidList);
}
