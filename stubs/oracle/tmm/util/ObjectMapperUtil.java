/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

/**
 * JSON mapping of the payloads exchanged with the coordinator.
 */
public class ObjectMapperUtil {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param pretty indent the output
     */
    public static String objectToString(Object value, boolean pretty) throws JsonProcessingException {
        return (pretty ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer()).writeValueAsString(value);
    }

    /**
     * @param failOnUnknownProperties refuse properties the type does not have
     */
    public static <T> T stringToObject(String json, Class<T> type, boolean failOnUnknownProperties)
            throws JsonProcessingException {
        ObjectReader reader = mapper.readerFor(type);
        return (failOnUnknownProperties ? reader.with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                : reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)).readValue(json);
    }
}
