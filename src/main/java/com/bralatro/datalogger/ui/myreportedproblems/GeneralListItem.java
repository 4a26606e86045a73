/*
 * Plain mutable holder for one row of a general list: an id, an icon resource, a label with an
 * optional sublabel, an integer indicator value and a free-form string tag.
 */
package com.bralatro.datalogger.ui.myreportedproblems;

public class GeneralListItem {

    public long itemId;
    public int iconResourceId;
    public String label;
    public String sublabel;

    public String tag;

    public int indicatorValue;

    /**
     * Each constructor takes an int id that is widened into the long itemId; when they are not
     * passed, sublabel defaults to null and indicatorValue to 0.
     */
    public GeneralListItem(int itemId, int iconResourceId, String label) {
        this.itemId = itemId;
        this.iconResourceId = iconResourceId;
        this.label = label;
        this.sublabel = null;
        this.indicatorValue = 0;
    }

    public GeneralListItem(int itemId, int iconResourceId, String label, String sublabel) {
        this.itemId = itemId;
        this.iconResourceId = iconResourceId;
        this.label = label;
        this.sublabel = sublabel;
        this.indicatorValue = 0;
    }

    public GeneralListItem(int itemId, int iconResourceId, String label, String sublabel, int indicatorValue) {
        this.itemId = itemId;
        this.iconResourceId = iconResourceId;
        this.label = label;
        this.sublabel = sublabel;
        this.indicatorValue = indicatorValue;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

}
