package com.oracle.microtx.springboot.callbacks;

/**
 * The body and HTTP status with which a callback answers the coordinator.
 */
public class CallbackResponse {
    private final String responseString;
    private final int responseCode;

    public CallbackResponse(String responseString, int responseCode) {
        this.responseString = responseString;
        this.responseCode = responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
