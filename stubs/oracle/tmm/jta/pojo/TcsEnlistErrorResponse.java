/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a refused enlistment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsEnlistErrorResponse {
    public String error;

    public String getError() {
        return error;
    }
}
