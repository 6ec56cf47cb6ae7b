// Stand-in for the Scandit Data Capture SDK, which is not served: a vibration pattern of a feedback.
package com.scandit.datacapture.core.common.feedback;

public class Vibration {

    final long durationMillis;

    private Vibration(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public static Vibration defaultVibration() {
        return new Vibration(150);
    }
}
