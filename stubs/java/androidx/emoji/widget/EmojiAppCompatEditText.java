// Stand-in for androidx.emoji:emoji-appcompat, which is not served: a plain AppCompatEditText
// (appcompat 1.6.1 already applies emoji2 to its text views).
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EmojiAppCompatEditText extends AppCompatEditText {

    public EmojiAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
