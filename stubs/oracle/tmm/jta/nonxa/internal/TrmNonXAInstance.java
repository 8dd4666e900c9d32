/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.nonxa.internal;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;

/**
 * The library's side of a non-XA branch: begins, completes and recovers it.
 */
public interface TrmNonXAInstance {

    void init(TrmXid xid, String requestId) throws NonXAException;

    void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException;

    void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException;

    String[] recover(TrmXid xid) throws NonXAException;

    void remove(TrmXid xid) throws NonXAException;
}
