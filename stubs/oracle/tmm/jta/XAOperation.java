/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta;

/**
 * The XA operations the coordinator's callbacks ask of a resource manager.
 */
public enum XAOperation {
    PREPARE, COMMIT, ROLLBACK, RECOVER
}
