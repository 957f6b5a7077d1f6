/*
 * A mutable holder pairing a picker row's name with its selected flag. It defines no equals, so
 * two holders compare by identity.
 */
package com.ad.filesharing.model;

/**
 * A row of a picker list: the item's path and whether it is selected.
 */
public class SelectionState {
    private String name;
    private boolean selected;

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
