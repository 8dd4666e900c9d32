/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.exceptions;

/**
 * A resource could not be enlisted in the global transaction.
 */
public class TrmEnlistmentException extends RuntimeException {
    public TrmEnlistmentException(String message) {
        super(message);
    }
}
