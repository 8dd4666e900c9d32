/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The branches of this service that a commit callback names; an LLR branch gets a commit record.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsCommitRequestPayload {
    public List<Branch> branches;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Branch {
        public String resourceManagerId;
        public String bqual;
        public String commitRecord;
    }
}
