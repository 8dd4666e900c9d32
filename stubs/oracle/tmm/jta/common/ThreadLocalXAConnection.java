/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;

import javax.sql.XAConnection;

/**
 * The XA connections a thread holds, by resource manager id; the forms without an rmid use the
 * "default" entry.
 */
public class ThreadLocalXAConnection {
    private static final String DEFAULT_KEY = "default";
    private static final ThreadLocal<HashMap<String, XAConnection>> connections = ThreadLocal.withInitial(HashMap::new);

    public static void set(XAConnection xaConnection) {
        set(DEFAULT_KEY, xaConnection);
    }

    public static XAConnection get() {
        return get(DEFAULT_KEY);
    }

    public static void set(String rmid, XAConnection xaConnection) {
        connections.get().put(rmid, xaConnection);
    }

    public static XAConnection get(String rmid) {
        return connections.get().get(rmid);
    }

    public static boolean isEmpty() {
        return connections.get().isEmpty();
    }

    public static HashMap<String, XAConnection> getXaConnections() {
        return connections.get();
    }

    public static void remove() {
        connections.remove();
    }
}
