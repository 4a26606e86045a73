/*
 * Holds a fixed set of integer codes for kinds of reported problems, numbered consecutively from 0
 * to 11, plus a marker annotation.
 */
package com.bralatro.mcc.api.reportedproblems;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Problem {

    /**
     * With SOURCE retention the compiler discards this annotation, so reflection cannot see it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProblemItem{}

    public static final int PROBLEM_TYPE_DROPPED_CALL = 0;
    public static final int PROBLEM_TYPE_CALL_SETUP_FAILURE = 1;
    public static final int PROBLEM_TYPE_NO_SERVICE = 2;
    public static final int PROBLEM_TYPE_NO_DATA = 3;
    public static final int PROBLEM_TYPE_SLOW_DATA = 4;
    public static final int PROBLEM_TYPE_BAD_QUALITY = 5;
    public static final int PROBLEM_TYPE_FRAUD = 6;
    public static final int PROBLEM_TYPE_SPAM = 7;
    public static final int PROBLEM_TYPE_ANOTHER_PROBLEM = 8;
    public static final int PROBLEM_TYPE_SLOW_WEB_DATA = 9;
    public static final int PROBLEM_TYPE_SLOW_VIDEO_DATA = 10;
    public static final int PROBLEM_TYPE_CALL_SETUP_TIME = 11;
}
