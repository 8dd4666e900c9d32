/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta;

import javax.sql.XAConnection;

import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;

/**
 * Builds the enlist payload. The callback URL is the participant URL as configured; the
 * coordinator appends /microtx/{gtrid}/prepare, /commit, /rollback and so on to it.
 */
public class CoordinatorPayloadBuilder {

    public static TcsEnlistRequestPayload buildEnlistPayload(String participantUrl, String rmid, String rmInstanceName) {
        TcsEnlistRequestPayload payload = new TcsEnlistRequestPayload();
        payload.setCallbackUrl(participantUrl);
        TcsEnlistRequestPayload.ResourceManager resourceManager = new TcsEnlistRequestPayload.ResourceManager();
        resourceManager.setResourceManagerId(rmid);
        resourceManager.rmInstanceName = rmInstanceName;
        payload.resourceManagers.add(resourceManager);
        return payload;
    }

    /**
     * Names the database instance behind a resource manager. A single-instance database has one
     * instance a resource manager, so the rmid names it.
     */
    public static String getRmInstanceName(String rmid, XAConnection xaConnection) {
        return rmid;
    }
}
