/*
 * Routes SearchView query events: submits go straight to onQuerySubmit, while text changes are
 * debounced so onQueryDebounce sees only the text present after a 500 ms pause.
 */
package com.lanvoza.listener;

import android.os.Handler;

import androidx.appcompat.widget.SearchView;

public abstract class DebouncedQueryTextListener implements SearchView.OnQueryTextListener {
    private Handler handler = new Handler();
    private Runnable runnable;
    private Integer delay = 500;

    protected DebouncedQueryTextListener() {}

    @Override
    public boolean onQueryTextSubmit(String query) {
        onQuerySubmit(query);
        // Returning false lets the SearchView also perform its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A keystroke within 500 ms of the last one drops the earlier pending text.
        handler.removeCallbacks(runnable);
        runnable = () -> {
            onQueryDebounce(newText);
        };
        handler.postDelayed(runnable, delay);
        return false;
    }

    public abstract void onQuerySubmit(String query);
    public abstract void onQueryDebounce(String query);
}
