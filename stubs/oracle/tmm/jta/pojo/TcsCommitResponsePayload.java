/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

/**
 * The answer to a commit callback, shaped as for prepare.
 */
public class TcsCommitResponsePayload extends TcsPrepareResponsePayload {
}
