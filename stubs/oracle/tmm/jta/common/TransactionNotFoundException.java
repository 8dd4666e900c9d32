/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

/**
 * No transaction is known by the given id.
 */
public class TransactionNotFoundException extends Exception {
}
