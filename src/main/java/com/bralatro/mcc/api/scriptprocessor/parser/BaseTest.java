package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Common fields of a scripted test. Natural order is by mOrder, so a TreeSet treats two tests
 * with the same order as equal and keeps only the first.
 */
public abstract class BaseTest implements Comparable<BaseTest> {

    private int mOrder = 0;
    private long mTimeout = 0;
    private String mLabel = null;
    private long mDuration = 0;

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public void setOrder(String orderString) {
        setOrder(tryParseInt(orderString));
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    public void setTimeout(String timeoutString) {
        setTimeout(tryParseLong(timeoutString));
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setDuration(String durationString) {
        setDuration(tryParseLong(durationString));
    }

    /**
     * Duration of the whole test. Tests made of several parts override this with the sum of
     * their parts.
     */
    public long getTotalDuration() {
        return getDuration();
    }

    /**
     * Timeout of the whole test. Tests made of several parts override this with the sum of their
     * parts.
     */
    public long getTotalTimeout() {
        return getTimeout();
    }

    /**
     * Null, empty or non-numeric input yields 0, so a missing XML attribute becomes 0.
     */
    protected int tryParseInt(String value) {
        int retVal = 0;
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {}
        return retVal;
    }

    /**
     * Same rule as tryParseInt: unparsable or null input yields 0.
     */
    protected long tryParseLong(String value) {
        long retVal = 0;
        try {
            retVal = Long.parseLong(value);
        } catch (NumberFormatException nfe) {}
        return retVal;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [mOrder=" + mOrder
                + ", mTimeout=" + mTimeout + ", mLabel=" + mLabel
                + ", mDuration=" + mDuration + "]";
    }

    @Override
    public int compareTo(BaseTest test) {
        return (this.mOrder - test.mOrder);
    }
}
