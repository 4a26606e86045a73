/*
 * Holds one grid entry: its label, action id and icon resource, plus an optional target
 * implementing GridActivityExtensions and an optional subgrid id naming the section it opens.
 * Requirements are read from the target, and a flag marks whether a messages indicator should
 * show.
 */
package com.bralatro.datalogger.ui.setup;

public class GridIcon {

    private String mLabel;
    private int mActionId;
    private int mIconResourceId;
    private GridActivityExtensions mActivity;
    private String mSubgridId;
    /**
     * False until setShowMessagesIndicator is called, because no constructor sets it.
     */
    private boolean mShowMessagesIndicator;

    public GridIcon(String label, int actionId, int iconResourceId) {
        mLabel = label;
        mActionId = actionId;
        mIconResourceId = iconResourceId;
    }

    /**
     * Any field that a constructor does not take stays null, so the shorter forms leave no target
     * or no subgrid id.
     */
    public GridIcon(String label, int actionId, int iconResourceId, GridActivityExtensions activity) {
        mLabel = label;
        mActionId = actionId;
        mIconResourceId = iconResourceId;
        mActivity = activity;
    }

    public GridIcon(String label, int actionId, int iconResourceId, GridActivityExtensions activity, String subgridId) {
        mLabel = label;
        mActionId = actionId;
        mIconResourceId = iconResourceId;
        mActivity = activity;
        mSubgridId = subgridId;
    }

    public String getLabel() {
        return mLabel;
    }
    public int getAction() {
        return mActionId;
    }
    public int getIconResourceId() {
        return mIconResourceId;
    }
    public GridActivityExtensions getGridActivity() {
        return mActivity;
    }
    public int getRequirements() {
        // With no target the icon reports NO_REQUIREMENTS, which is 0, so no requirement bit is
        // set.
        if (mActivity == null) {
            return GridActivityExtensions.NO_REQUIREMENTS;
        } else {
            return mActivity.getRequirements();
        }
    }
    public String getSubgridId() {
        return mSubgridId;
    }
    public boolean getShowMessagesIndicator() { return  mShowMessagesIndicator; }
    public void setShowMessagesIndicator(boolean showMessagesIndicator) { this.mShowMessagesIndicator = showMessagesIndicator; }
}
