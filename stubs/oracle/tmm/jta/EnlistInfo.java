/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta;

import java.util.Map;

/**
 * The begin payload: the proposed gtrid, the timeout in seconds and the caller's properties.
 */
public class EnlistInfo {
    private String gtrid;
    private int timeout;
    private Map<String, Object> insProperties;

    public String getGtrid() {
        return gtrid;
    }

    public void setGtrid(String gtrid) {
        this.gtrid = gtrid;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<String, Object> getInsProperties() {
        return insProperties;
    }

    public void setInsProperties(Map<String, Object> insProperties) {
        this.insProperties = insProperties;
    }
}
