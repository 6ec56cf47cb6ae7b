package com.lanvoza.tools;

import android.text.style.ClickableSpan;
import android.view.View;

import com.lanvoza.model.HandleLinkClickInsideTextView;

/**
 * Link span whose click is handed to the app with the full link text, even when the visible text
 * was shortened.
 */
public class InternalURLSpan extends ClickableSpan {

    private String text;
    private HandleLinkClickInsideTextView clickInterface;

    public void setText(String text) {
        this.text = text;
    }

    public void setClickInterface(HandleLinkClickInsideTextView clickInterface) {
        this.clickInterface = clickInterface;
    }

    @Override
    public void onClick(View widget) {
        if (clickInterface != null) {
            clickInterface.onLinkClicked(text);
        }
    }
}
