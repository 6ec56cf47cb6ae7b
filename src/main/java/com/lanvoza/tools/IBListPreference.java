/*
 * Shows the label of the selected entry as the summary and refreshes it after a confirmed choice.
 */
package com.lanvoza.tools;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Un ListPreference surchargé pour afficher la valeur dans le summary
 */
public class IBListPreference extends ListPreference {

    public IBListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IBListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IBListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IBListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            setSummary(getSummary());
        }
    }

    /**
     * When the value is missing, findIndexOfValue gives -1 and the array access throws, so it
     * falls back to the stored summary. That stored summary is the label saved by the last
     * confirmed choice.
     */
    @Override
    public CharSequence getSummary() {
        int index = findIndexOfValue(getValue());

        try {
            return getEntries()[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getSummary();
    }
}
