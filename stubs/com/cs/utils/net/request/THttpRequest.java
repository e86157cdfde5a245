/*
 * Stand-in for the AB-test center SDK's THttpRequest, which no registry serves: the request
 * handed to the error callbacks, which AbtestSdk does not read.
 */
package com.cs.utils.net.request;

public class THttpRequest {
}
