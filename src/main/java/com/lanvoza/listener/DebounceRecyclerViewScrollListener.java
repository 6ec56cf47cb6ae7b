/*
 * Debounces RecyclerView scrolling: each onScrolled cancels the pending callback and reschedules
 * it, so onDebounce runs once, 750 ms after the last scroll event.
 */
package com.lanvoza.listener;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.model.Notification;

import java.util.ArrayList;

public abstract class DebounceRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so onDebounce runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private Integer delay = 750;

    private ArrayList<Notification> notifications = new ArrayList<>();


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        handler.removeCallbacks(runnable);
        runnable = () -> {
            this.onDebounce();
        };
        handler.postDelayed(runnable, delay);
    }

    protected abstract void onDebounce();
}
