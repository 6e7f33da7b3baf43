/*
 * Plain row model for the listen list, holding the shown track label, a selection flag and whether
 * the track file still has to be downloaded before it can play.
 */
package com.galnetor.meditationapp;

public class ListenCellType {
    public String Label;
    public boolean selected;
    public boolean isDownloadRequired;

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDownloadRequired() {
        return isDownloadRequired;
    }

    public void setDownloadRequired(boolean downloadRequired) {
        isDownloadRequired = downloadRequired;
    }
}
