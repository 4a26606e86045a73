package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Holds only the number to call, stored exactly as given. The call length is the test duration.
 */
public class CallTest extends BaseTest {

    private String mNumber;

    public CallTest() {
        super();
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }
}
