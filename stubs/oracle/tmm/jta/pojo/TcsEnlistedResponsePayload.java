/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The coordinator's answer to begin and enlist: the transaction's URLs and the enlisted branches.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsEnlistedResponsePayload {
    public String internal;
    public String external;
    public List<Branch> branches = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Branch {
        public String resourceManagerId;
        public String bqual;
    }

    @Override
    public String toString() {
        return "internal=" + internal + ", external=" + external + ", branches=" + branches.size();
    }
}
