/*
 * Stand-in for the UITableView library's row model (br.com.dina.ui, a modified copy, not served):
 * the members the app calls, plus the getters UITableView reads. A row has a title and optionally a
 * subtitle, a period line, a value on the right, a chevron and an image loaded from a URL.
 */
package br.com.dina.ui.model;

public class BasicItem {

    private final String mTitle;
    private String mSubtitle;
    private String mPeriod;
    private String mValue;
    private String mImageUrl;
    /** Rows are clickable unless told otherwise (category rows of the picks list rely on it). */
    private boolean mClickable = true;
    private boolean mChevron;

    public BasicItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getPeriod() {
        return mPeriod;
    }

    public void setPeriod(String period) {
        mPeriod = period;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public boolean hasChevron() {
        return mChevron;
    }

    public void setChevron(boolean chevron) {
        mChevron = chevron;
    }
}
