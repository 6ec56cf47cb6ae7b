/*
 * Debounces text edits with a java.util.Timer: onTextChanged cancels the pending timer and
 * afterTextChanged schedules doRun 600 ms later, so only the last edit in a burst is handled.
 */
package com.lanvoza.listener;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FilterTextWatcher implements TextWatcher {

    private Timer timer;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Delayed search request.
     * @param editable The text input.
     */
    @Override
    public void afterTextChanged(final Editable editable) {

        // doRun runs on this Timer's own background thread, not the UI thread, and it reads the
        // live Editable's content at that moment.
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() { doRun(editable); }
                },
                600 // delay, in ms
        );
    }

    public abstract void doRun(Editable editable);
}
