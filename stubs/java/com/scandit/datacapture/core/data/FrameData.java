// Stand-in for the Scandit Data Capture SDK, which is not served: one camera frame handed to
// listeners (nothing is read from it).
package com.scandit.datacapture.core.data;

public class FrameData {
}
