/*
 * Holds one public status string that starts as XA_OK.
 */
package com.oracle.microtx.springboot.callbacks;

/**
 * XACallbackStatus
 */
public class XACallbackStatus {
    public String status = "XA_OK";
}
