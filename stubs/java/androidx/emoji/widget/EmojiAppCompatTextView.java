// Stand-in for androidx.emoji:emoji-appcompat, which is not served: a plain AppCompatTextView
// (appcompat 1.6.1 already applies emoji2 to its text views).
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiAppCompatTextView extends AppCompatTextView {

    public EmojiAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
