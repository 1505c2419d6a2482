/*
 * Receives CaCameraFragment results: text blocks and QR content.
 */
package com.ixtania.android.sdk.modules.ml_kit

import com.google.mlkit.vision.text.Text

interface CaMlKitCallbacks {
    fun onTextBlockRecognized(textBlock: Text.TextBlock)
    /**
     * Gets the raw QR content, which is never empty.
     */
    fun onQrCodeDetected(url: String)
}
