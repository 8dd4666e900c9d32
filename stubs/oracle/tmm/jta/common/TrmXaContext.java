/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A branch's XA connection with its XA resource, its logical connection and, for JPA, its entity
 * manager.
 */
public class TrmXaContext {
    public XAConnection xaCon;
    public XAResource xaRes;
    public TrmXid trmXid;
    public String requestId;
    public Connection connection;
    public EntityManager entityManager;

    public TrmXaContext(XAConnection xaCon, TrmXid trmXid, String requestId, EntityManager entityManager) throws SQLException {
        this.xaCon = xaCon;
        this.trmXid = trmXid;
        this.requestId = requestId;
        this.entityManager = entityManager;
        this.xaRes = xaCon.getXAResource();
        this.connection = xaCon.getConnection();
    }

    /**
     * Closes the logical connection and the entity manager. The XA connection of a branch stays
     * open, since the branch on it may still have to be prepared or committed; that of a local
     * context (one with no xid) is closed too.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            if (trmXid == null) {
                xaCon.close();
            }
        } catch (SQLException e) {
            // already unusable: nothing left to release
        }
        if (entityManager != null && entityManager.isOpen()) {
            entityManager.close();
        }
    }
}
