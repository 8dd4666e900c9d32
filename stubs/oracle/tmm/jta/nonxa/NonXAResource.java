/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.nonxa;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * A resource without XA that an application takes part with as the last resource (LLR or LRC).
 * The application provides it as a bean qualified "NonXA".
 */
public interface NonXAResource {

    void begin(Xid xid) throws NonXAException;

    /**
     * @param commitRecord the coordinator's commit record for an LLR branch, null for LRC
     */
    void commit(Xid xid, byte[] commitRecord) throws NonXAException;

    void rollback(Xid xid) throws NonXAException;

    /**
     * The commit records of the LLR transactions this resource committed.
     */
    List<byte[]> recover() throws NonXAException;
}
