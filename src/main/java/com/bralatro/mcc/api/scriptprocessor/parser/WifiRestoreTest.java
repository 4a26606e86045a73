package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Marks the script step that puts Wi-Fi back to its state before the last WifiOffTest. It has
 * no settings of its own.
 */
public class WifiRestoreTest extends BaseTest {

    public WifiRestoreTest() {
        super();
    }
}
