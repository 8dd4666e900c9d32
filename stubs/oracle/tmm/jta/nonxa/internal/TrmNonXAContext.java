/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAResource;

/**
 * The non-XA branch of the current request: its connection, or none for a user resource.
 */
public class TrmNonXAContext {
    public Connection connection;

    public TrmNonXAContext(TrmXid xid, Connection connection) {
        this.connection = connection;
    }

    public TrmNonXAContext(TrmXid xid, NonXAResource nonXAResource) {
    }
}
