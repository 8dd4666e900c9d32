/*
 * Declares the operations a JTA-style transaction manager needs from a remote coordinator: begin a
 * global transaction, enlist a resource manager in it, commit, roll back, query status and
 * register a synchronization callback.
 */
package com.oracle.microtx.xa.coordinator;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.util.Map;

public interface CoordinatorClient {

    CoordinatorEnlistResponse begin(String gtrid, int timeout, Map<String, Object> insProperties ) throws SystemException;

    CoordinatorEnlistResponse enlist(String rmid, String requestId,String transactionUrl, String rmInstanceName) throws IOException;

    void commit(String gtrid, String transactionUrl) throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException;

    void rollback(String gtrid, String transactionUrl) throws IllegalStateException, SecurityException, SystemException;

    /**
     * Returns an int status code instead of an object; the implementation shown maps coordinator
     * state names onto jakarta.transaction.Status constants.
     */
    int getStatus(String gtrid, String transactionUrl) throws SystemException ;

    void registerSync(String gtrid, String resourcePath ) throws Exception;
}
