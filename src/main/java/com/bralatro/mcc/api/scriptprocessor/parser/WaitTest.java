package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * A pause in the script for the test's duration. The refresh_location attribute is kept as
 * given; nothing in the script processor reads it yet.
 */
public class WaitTest extends BaseTest {

    private String mRefreshLocation;

    public WaitTest() {
        super();
    }

    public void setRefreshLocation(String refreshLocation) {
        this.mRefreshLocation = refreshLocation;
    }
}
