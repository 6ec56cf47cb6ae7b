/*
 * Reuses the barcode scanner's CaptureActivity unchanged under a separate activity class.
 */
package com.lanvoza;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
