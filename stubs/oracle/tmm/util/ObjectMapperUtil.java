/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON mapping of the payloads exchanged with the coordinator.
 */
public class ObjectMapperUtil {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param pretty not used: every caller passes false
     */
    public static String objectToString(Object value, boolean pretty) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }

    /**
     * Properties the type does not have are passed over.
     *
     * @param failOnUnknownProperties not used: every caller passes false
     */
    public static <T> T stringToObject(String json, Class<T> type, boolean failOnUnknownProperties)
            throws JsonProcessingException {
        return mapper.readerFor(type).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
    }
}
