// Stand-in for the Scandit Data Capture SDK, which is not served: the state of the camera torch.
package com.scandit.datacapture.core.source;

public enum TorchState {
    ON,
    OFF
}
