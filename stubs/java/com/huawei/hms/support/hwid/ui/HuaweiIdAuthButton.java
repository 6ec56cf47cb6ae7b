// Stand-in for the Huawei HMS account SDK, which is not served: the Huawei ID sign-in button.
package com.huawei.hms.support.hwid.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class HuaweiIdAuthButton extends AppCompatButton {

    public HuaweiIdAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
