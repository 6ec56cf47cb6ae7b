// Stand-in for the Scandit Data Capture SDK, which is not served: told when the torch state changes.
package com.scandit.datacapture.core.source;

public interface TorchListener {

    void onTorchStateChanged(TorchState torchState);
}
