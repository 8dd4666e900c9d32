/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

/**
 * Turns the coordinator's error body, {"exception": name, "error": message}, into the JTA
 * exception it names. Any other body becomes a SystemException carrying it.
 */
public class TrmTCSResponse {

    public static Exception getException(String body) {
        String name = null;
        String message = body;
        try {
            JsonNode node = new ObjectMapper().readTree(body);
            if (node != null && node.isObject()) {
                name = node.path("exception").asText(null);
                message = node.path("error").asText(body);
            }
        } catch (Exception e) {
            // not JSON: the body itself is the message
        }
        if (name == null) {
            return new SystemException(message);
        }
        switch (name) {
            case "RollbackException":
                return new RollbackException(message);
            case "HeuristicMixedException":
                return new HeuristicMixedException(message);
            case "HeuristicRollbackException":
                return new HeuristicRollbackException(message);
            case "IllegalStateException":
                return new IllegalStateException(message);
            default:
                return new SystemException(message);
        }
    }
}
