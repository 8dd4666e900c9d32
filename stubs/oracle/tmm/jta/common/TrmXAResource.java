/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import jakarta.persistence.EntityManagerFactory;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.StringJoiner;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.tmm.jta.XAOperation;

/**
 * A registered resource manager: its XA data source and/or entity manager factory, and what it
 * was registered with.
 */
public class TrmXAResource {
    public TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;
    public XADataSource xaPds;
    public EntityManagerFactory entityMgrFactory;
    public DataSourceInfo dataSourceInfo;

    public EntityManagerFactory getEntityManagerFactory() {
        return entityMgrFactory;
    }

    public XADataSource getXaDS() {
        return xaPds;
    }

    public boolean isLLRBranch() {
        return dataSourceInfo != null && dataSourceInfo.isLLRSupport();
    }

    public boolean isLRCBranch() {
        return dataSourceInfo != null && dataSourceInfo.isLRCSupport();
    }

    /**
     * Runs an XA operation on the branch gtrid/bqual of this resource manager and answers its
     * status: XA_OK, or XA_RDONLY from a read-only prepare; for RECOVER, the comma separated
     * in-doubt xids (only those of gtrid and bqual where they are given). Prepare and commit use
     * the XA connection that started the branch where it is still open, since some databases
     * accept them on no other; the branch's connection is closed once the branch is complete.
     */
    public String xaop(String rmid, String gtrid, String bqual, XAOperation operation, String requestId,
                       boolean onePhase, String tmmId) throws XAException, SQLException {
        if (operation == XAOperation.RECOVER) {
            return recover(gtrid, bqual);
        }
        TrmXid xid = new TrmXid(gtrid, 0, bqual);
        XAConnection branchConnection = TrmXAResourceManager.getBranchConnection(xid);
        XAConnection xaConnection = branchConnection != null ? branchConnection : openXAConnection();
        boolean complete = true;
        try {
            XAResource xaResource = xaConnection.getXAResource();
            switch (operation) {
                case PREPARE:
                    if (xaResource.prepare(xid) == XAResource.XA_RDONLY) {
                        return XAConstants.XAErrorCode.XA_RDONLY.getMessage();
                    }
                    complete = false;
                    break;
                case COMMIT:
                    xaResource.commit(xid, onePhase);
                    break;
                default:
                    xaResource.rollback(xid);
            }
            return XAConstants.XAErrorCode.XA_OK.getMessage();
        } finally {
            if (complete) {
                TrmXAResourceManager.completeBranch(xid);
            }
            if (branchConnection == null) {
                xaConnection.close();
            }
        }
    }

    private String recover(String gtrid, String bqual) throws XAException, SQLException {
        XAConnection xaConnection = openXAConnection();
        try {
            StringJoiner xids = new StringJoiner(",");
            for (Xid found : xaConnection.getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
                String foundGtrid = new String(found.getGlobalTransactionId(), StandardCharsets.UTF_8);
                String foundBqual = new String(found.getBranchQualifier(), StandardCharsets.UTF_8);
                if ((gtrid == null || gtrid.equals(foundGtrid)) && (bqual == null || bqual.equals(foundBqual))) {
                    xids.add(new TrmXid(foundGtrid, found.getFormatId(), foundBqual).contextString());
                }
            }
            return xids.toString();
        } finally {
            xaConnection.close();
        }
    }

    private XAConnection openXAConnection() throws XAException, SQLException {
        if (xaPds == null) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
        return xaPds.getXAConnection();
    }
}
