// Stand-in for the Scandit Data Capture SDK, which is not served: a capture mode attached to a context.
package com.scandit.datacapture.core.capture;

public interface DataCaptureMode {

    void onRemovedFromContext(DataCaptureContext context);
}
