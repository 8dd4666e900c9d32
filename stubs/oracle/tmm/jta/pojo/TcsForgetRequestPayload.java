/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

/**
 * The branches of this service that a forget callback names, shaped as for prepare.
 */
public class TcsForgetRequestPayload extends TcsPrepareRequestPayload {
}
