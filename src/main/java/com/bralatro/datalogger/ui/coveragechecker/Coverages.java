/*
 * Holds a labelled, ordered list of Coverage entries for one group, with index access that gives
 * null instead of throwing.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import java.util.ArrayList;

public class Coverages {

    private String mLabel = "";

    private ArrayList<Coverage> mCoverages;

    /**
     * A null label is replaced by "", so getLabel returns non-null unless setLabel is later passed
     * null.
     */
    public Coverages(String label) {
        if (label != null) {
            mLabel = label;
        }
        mCoverages = new ArrayList<>();
    }

    /**
     * Null entries are dropped, so size counts only real entries.
     */
    public void addCoverage(Coverage coverage) {
        if (coverage != null) {
            mCoverages.add(coverage);
        }
    }

    /**
     * An index out of range, such as -1 or size(), returns null instead of throwing.
     */
    public Coverage getCoverage(int position) {
        try {
            return mCoverages.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    public int size() {
        return mCoverages.size();
    }

    public boolean isEmpty() {
        return mCoverages.isEmpty();
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }
}
