package com.bralatro.mcc.api.tools;

import java.io.IOException;

/**
 * Thrown when an HTTP request gets a response code other than 200.
 */
public class HttpResponseException extends IOException {

    private final int mResponseCode;
    private final String mResponseMessage;

    public HttpResponseException(int responseCode, String responseMessage) {
        super(responseCode + " " + responseMessage);
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    @Override
    public String toString() {
        return "HttpResponseException: " + mResponseCode + " " + mResponseMessage;
    }
}
