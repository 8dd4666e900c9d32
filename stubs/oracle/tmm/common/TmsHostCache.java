/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells whether the coordinator's host answers at a URL's host and port. A host:port that answered
 * once is remembered; one that did not is tried again on the next call.
 */
public class TmsHostCache {
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final Set<String> reachable = ConcurrentHashMap.newKeySet();

    public static boolean checkTmsHostReachable(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (uri.getHost() == null) {
            return false;
        }
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        String key = uri.getHost() + ":" + port;
        if (reachable.contains(key)) {
            return true;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            reachable.add(key);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
