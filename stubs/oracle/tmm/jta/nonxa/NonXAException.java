/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.nonxa;

/**
 * A non-XA (LLR or LRC) resource failed; errorCode is an XA error code where one applies.
 */
public class NonXAException extends Exception {
    public int errorCode;

    public NonXAException(String message) {
        super(message);
    }
}
