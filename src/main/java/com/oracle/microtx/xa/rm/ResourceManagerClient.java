/*
 * Contract for enlisting a resource manager, named by rmid, in the current global transaction and
 * for finishing enlistment once the coordinator has replied; MicroTxResourceManagerClient
 * implements both steps.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;

import jakarta.persistence.EntityManager;
import jakarta.transaction.SystemException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;

import oracle.tmm.jta.common.TrmXid;

public interface ResourceManagerClient {
    TrmXid enlist(String rmid);

    public TrmXid afterEnlist(String rmid, String gtrid, CoordinatorEnlistResponse enlistResponse, XAConnection xaConnection, String requestId, EntityManager entityManager)
            throws XAException, SystemException, Exception;
}
