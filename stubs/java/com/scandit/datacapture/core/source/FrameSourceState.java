// Stand-in for the Scandit Data Capture SDK, which is not served: the state of a frame source.
package com.scandit.datacapture.core.source;

public enum FrameSourceState {
    ON,
    OFF
}
