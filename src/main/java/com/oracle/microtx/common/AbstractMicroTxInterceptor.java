package com.oracle.microtx.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The headers that interceptors carry from an incoming request to outgoing calls, and their
 * sanitized form for the log.
 */
public abstract class AbstractMicroTxInterceptor {

    /**
     * Tracing headers, carried only when propagation is active.
     */
    public static final List<String> TRACE_HEADERS = List.of("x-request-id", "x-b3-traceid", "x-b3-spanid",
            "x-b3-parentspanid", "x-b3-sampled", "x-b3-flags", "x-ot-span-context", "traceparent", "tracestate");

    /**
     * Authorization headers, always carried.
     */
    public static final List<String> AUTHZ_HEADERS = List.of("authorization", "oracle-tmm-tx-token");

    private static final String MASK = "*****";

    /**
     * A copy of the headers with the values of the authorization headers masked; null gives an
     * empty map.
     */
    public Map<String, List<String>> getSanitizedHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> sanitized = new HashMap<>();
        if (headers == null) {
            return sanitized;
        }
        headers.forEach((name, values) -> sanitized.put(name,
                AUTHZ_HEADERS.contains(name.toLowerCase()) ? List.of(MASK) : values));
        return sanitized;
    }
}
