/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.exceptions;

/**
 * A local transaction could not be promoted to a global one.
 */
public class TrmPromoteException extends RuntimeException {
    public TrmPromoteException() {
        super();
    }

    public TrmPromoteException(String message) {
        super(message);
    }
}
