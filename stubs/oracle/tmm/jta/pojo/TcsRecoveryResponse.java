/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer to a recover callback: for each resource manager, its status and in-doubt
 * transactions (an xid, or an LLR commit record).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsRecoveryResponse {
    public List<RecoveredTransaction> recoveredTransactions = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecoveredTransaction {
        public String resourceManagerId;
        public String status;
        public List<TransactionStatus> transactions = new ArrayList<>();

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class TransactionStatus {
            public String xid;
            public String commitRecord;
        }
    }
}
