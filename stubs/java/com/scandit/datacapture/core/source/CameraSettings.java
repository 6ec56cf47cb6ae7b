// Stand-in for the Scandit Data Capture SDK, which is not served: settings a camera runs with
// (the stand-in camera has none to change).
package com.scandit.datacapture.core.source;

public class CameraSettings {
}
