/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

import oracle.tmm.jta.XAOperation;

/**
 * The registry of resource managers, by rmid and by data source name, and of the XA connections
 * of the branches started in this process until they complete.
 */
public class TrmXAResourceManager {
    public static final Map<String, TrmXAResource> AvailableRmidToTrmXaResourceMap = new ConcurrentHashMap<>();
    private static final Map<String, String> dataSourceNameToRmid = new ConcurrentHashMap<>();
    private static final Map<TrmXid, XAConnection> branchConnections = new ConcurrentHashMap<>();

    public static void init(XADataSource xaDataSource, DataSourceInfo dataSourceInfo) {
        register(dataSourceInfo).xaPds = xaDataSource;
    }

    public static void init(EntityManagerFactory entityManagerFactory, DataSourceInfo dataSourceInfo) {
        register(dataSourceInfo).entityMgrFactory = entityManagerFactory;
    }

    private static TrmXAResource register(DataSourceInfo dataSourceInfo) {
        String rmid = dataSourceInfo.getResourceManagerId();
        TrmXAResource resource = AvailableRmidToTrmXaResourceMap.computeIfAbsent(rmid, key -> new TrmXAResource());
        resource.dataSourceInfo = dataSourceInfo;
        resource.trmXAResourceType = dataSourceInfo.getDatabaseType();
        String name = dataSourceInfo.getDataSourceName();
        dataSourceNameToRmid.put(name == null ? "" : name, rmid);
        return resource;
    }

    public static TrmXAResource getXaTrmResource(String rmid) {
        return AvailableRmidToTrmXaResourceMap.get(rmid);
    }

    public static XADataSource getXaDS(String rmid) {
        TrmXAResource resource = AvailableRmidToTrmXaResourceMap.get(rmid);
        return resource == null ? null : resource.getXaDS();
    }

    /**
     * The rmid registered under a data source name, or null; the empty name is the registration
     * made without one.
     */
    public static String getDsToRmidMapWithDefault(String dataSourceName) {
        return dataSourceNameToRmid.get(dataSourceName == null ? "" : dataSourceName);
    }

    /**
     * Makes the context of a branch about to start on xaConnection, and keeps that connection by
     * xid until the branch completes.
     */
    public static TrmXaContext addXaContext(String rmid, TrmXid xid, XAConnection xaConnection, String requestId,
                                            EntityManager entityManager) throws SQLException {
        TrmXaContext context = new TrmXaContext(xaConnection, xid, requestId, entityManager);
        branchConnections.put(xid, xaConnection);
        return context;
    }

    static XAConnection getBranchConnection(TrmXid xid) {
        return branchConnections.get(xid);
    }

    static void completeBranch(TrmXid xid) {
        XAConnection xaConnection = branchConnections.remove(xid);
        try {
            if (xaConnection != null) {
                xaConnection.close();
            }
        } catch (SQLException e) {
            // the branch is over: a connection that fails to close is gone already
        }
    }

    public static String getXAErrCodeString(int errorCode) {
        return XAConstants.XAErrorCode.getErrorMessage(errorCode);
    }

    public static String xaop(String rmid, String gtrid, String bqual, XAOperation operation, String requestId,
                              boolean onePhase, String tmmId) throws XAException, SQLException {
        TrmXAResource resource = AvailableRmidToTrmXaResourceMap.get(rmid);
        if (resource == null) {
            throw new XAException(XAException.XAER_INVAL);
        }
        return resource.xaop(rmid, gtrid, bqual, operation, requestId, onePhase, tmmId);
    }
}
