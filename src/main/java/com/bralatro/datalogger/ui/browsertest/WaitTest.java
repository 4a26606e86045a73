/*
 * A subclass of BaseTest that adds no state of its own.
 */
package com.bralatro.datalogger.ui.browsertest;

public class WaitTest extends BaseTest
{

    public WaitTest()
    {
        super();
    }
}
