/*
 * Reveals a text through two main-thread callbacks that share index and textToType. animateText
 * resets the field and posts characterAdder, which shows one more character per run and reposts
 * itself until the text is complete. Then, with repeat on, it posts restart after REPEAT_PAUSE
 * milliseconds to clear the field and begin again.
 */
package com.lanvoza.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Field that types its text one character at a time. With repeat set, the text is typed again
 * after a short pause once it is complete.
 */
public class Typewriter extends AppCompatEditText {

    private static final long REPEAT_PAUSE = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence textToType = "";
    private int index;
    private long characterDelay = 150;
    private boolean repeat = false;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            index++;
            setText(textToType.subSequence(0, index));
            setSelection(index);
            if (index < textToType.length()) {
                handler.postDelayed(characterAdder, characterDelay);
            } else if (repeat) {
                handler.postDelayed(restart, REPEAT_PAUSE);
            }
        }
    };

    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            index = 0;
            setText("");
            handler.postDelayed(characterAdder, characterDelay);
        }
    };

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        // Both pending callbacks are removed first so an earlier run cannot interleave with this
        // one on the shared index.
        handler.removeCallbacks(characterAdder);
        handler.removeCallbacks(restart);
        textToType = text != null ? text : "";
        index = 0;
        setText("");
        // A null or empty text posts nothing and the field stays empty.
        if (textToType.length() > 0) {
            handler.postDelayed(characterAdder, characterDelay);
        }
    }

    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain when the view leaves the window.
        handler.removeCallbacks(characterAdder);
        handler.removeCallbacks(restart);
        super.onDetachedFromWindow();
    }
}
