package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * The destination number and text of an SMS, stored exactly as given.
 */
public class SmsTest extends BaseTest {

    private String mPhoneNumber;
    private String mMessage;

    public SmsTest() {
        super();
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
}
