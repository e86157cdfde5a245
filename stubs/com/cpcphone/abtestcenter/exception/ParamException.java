/*
 * Stand-in for the AB-test center SDK's ParamException, which no registry serves: thrown by
 * AbtestCenterService.request when the request lacks a value it needs.
 */
package com.cpcphone.abtestcenter.exception;

public class ParamException extends Exception {
    public ParamException(String message) {
        super(message);
    }
}
