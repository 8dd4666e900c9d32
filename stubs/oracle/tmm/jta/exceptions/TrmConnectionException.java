/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.exceptions;

/**
 * A connection for the transaction could not be had.
 */
public class TrmConnectionException extends RuntimeException {
    public TrmConnectionException(String message) {
        super(message);
    }
}
