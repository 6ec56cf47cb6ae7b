// Stand-in for the Scandit Data Capture SDK, which is not served: a vibration and/or a sound emitted on
// success; either may be null (silent).
package com.scandit.datacapture.core.common.feedback;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.scandit.datacapture.core.capture.DataCaptureContext;

/**
 * Emits through the application context recorded when a DataCaptureView is made; before any view
 * exists, emit does nothing.
 */
public class Feedback {

    private final Vibration vibration;
    private final Uri sound;

    public Feedback(Vibration vibration, Uri sound) {
        this.vibration = vibration;
        this.sound = sound;
    }

    public void emit() {
        Context context = DataCaptureContext.getApplicationContext();
        if (context == null)
            return;
        if (vibration != null) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(vibration.durationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(vibration.durationMillis);
            }
        }
        if (sound != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
            if (ringtone != null)
                ringtone.play();
        }
    }
}
