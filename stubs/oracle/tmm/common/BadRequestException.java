/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.common;

/**
 * The coordinator answered 400; the message is its body.
 */
public class BadRequestException extends RuntimeException {
    public BadRequestException(String message) {
        super(message);
    }
}
