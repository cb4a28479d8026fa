/*
 * Wraps the single status string an audit configuration call returns, unchanged.
 */
package com.calleno.audit.api;

public class ApiResult {

    private final String callResult;

    public ApiResult(String callResult) {
        this.callResult = callResult;
    }

    public String getCallResult() {
        return callResult;
    }
}
