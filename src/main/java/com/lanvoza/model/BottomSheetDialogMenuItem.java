/*
 * Describes one entry of a bottom sheet menu: a Drawable icon, an icon URL string, a title, the
 * BottomSheetDialogMenuAdapter click listener to call, a danger flag and a hidden flag. Instances
 * are built in code rather than from JSON. Every field has a setter, so an item can be changed
 * after creation.
 */
package com.lanvoza.model;

import android.graphics.drawable.Drawable;

import com.lanvoza.adapter.BottomSheetDialogMenuAdapter;

public class BottomSheetDialogMenuItem {

    private Drawable icon;
    private String iconUrl;
    private String title;
    private boolean dangerMode = false;
    /**
     * Starts false and changes only through setHidden; no constructor sets it.
     */
    private boolean isHidden = false;

    private BottomSheetDialogMenuAdapter.OnItemClickListener onItemClickListener;

    /**
     * Leaves dangerMode and isHidden false; the five-argument overload sets dangerMode as well.
     */
    public BottomSheetDialogMenuItem(Drawable icon, String iconUrl, String title, BottomSheetDialogMenuAdapter.OnItemClickListener onItemClickListener) {
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.title = title;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Same as the four-argument constructor, plus the dangerMode value given by the caller.
     */
    public BottomSheetDialogMenuItem(Drawable icon, String iconUrl, String title, BottomSheetDialogMenuAdapter.OnItemClickListener onItemClickListener, boolean dangerMode) {
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.title = title;
        this.onItemClickListener = onItemClickListener;
        this.dangerMode = dangerMode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDangerMode() {
        return dangerMode;
    }

    public void setDangerMode(boolean dangerMode) {
        this.dangerMode = dangerMode;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public BottomSheetDialogMenuAdapter.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(BottomSheetDialogMenuAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
