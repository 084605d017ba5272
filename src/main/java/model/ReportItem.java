package model;

import android.net.Uri;

/**
 * One PDF report of a trip in the report list: its file name, size in MB, where it is, and
 * whether the user has picked it for sharing.
 */
public class ReportItem {
    private String name;
    private double sizeMb;
    private Uri uri;
    private boolean selected;

    public ReportItem(String name, double sizeMb, Uri uri) {
        this.name = name;
        this.sizeMb = sizeMb;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public double getSizeMb() {
        return sizeMb;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name + " (" + sizeMb + " MB)";
    }
}
