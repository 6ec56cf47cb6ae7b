package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvoza.tools.LocaleHelper;

/**
 * Base of the app's screens: app language, action bar return button, visibility tracking and a
 * fade on finish and back.
 */
public class MasterActivity extends AppCompatActivity {

    private boolean activityVisible = false;

    /**
     * Set while a finish must run without the fade (finishWithoutAnim, onBackPressedWithoutAnim).
     */
    private boolean withoutAnim = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showReturnButton());
        }
    }

    /**
     * Whether the action bar shows the return button, which goes back.
     */
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home && showReturnButton()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    public void finish() {
        super.finish();
        if (!withoutAnim) {
            overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
        }
    }

    public void finishWithoutAnim() {
        withoutAnim = true;
        try {
            super.finish();
        } finally {
            withoutAnim = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    public void onBackPressedWithoutAnim() {
        // The default back handling ends in finish(), which then skips the fade.
        withoutAnim = true;
        try {
            super.onBackPressed();
        } finally {
            withoutAnim = false;
        }
    }
}
