/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer to a prepare callback: the overall status and one status a branch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsPrepareResponsePayload {
    public String status;
    public List<BranchStatus> branchStatus = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BranchStatus {
        public String bqual;
        public String status;

        public void setBqual(String bqual) {
            this.bqual = bqual;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
