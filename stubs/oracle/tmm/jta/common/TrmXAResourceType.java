/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

/**
 * The kind of database behind a resource manager.
 */
public enum TrmXAResourceType {
    Oracle, PostgreSQL
}
