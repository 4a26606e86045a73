package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Marks the script step that turns Wi-Fi off. It has no settings of its own.
 */
public class WifiOffTest extends BaseTest {

    public WifiOffTest() {
        super();
    }
}
