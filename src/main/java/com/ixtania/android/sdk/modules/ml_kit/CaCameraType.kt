/*
 * Mode strings that CaCameraFragment compares against cameraType.
 */
package com.ixtania.android.sdk.modules.ml_kit

object CaCameraType {
    const val QR = "QR-Code"
    const val TEXT = "Text"
}
