// Stand-in for the Scandit Data Capture SDK, which is not served: what a capture emits on success.
package com.scandit.datacapture.barcode.feedback;

import com.scandit.datacapture.core.common.feedback.Feedback;

public class BarcodeCaptureFeedback {

    private Feedback success;

    public void setSuccess(Feedback success) {
        this.success = success;
    }
}
