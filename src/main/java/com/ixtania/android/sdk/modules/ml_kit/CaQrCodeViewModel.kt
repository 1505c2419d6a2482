package com.ixtania.android.sdk.modules.ml_kit

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Content, position and touch handling of one detected QR code.
 */
class CaQrCodeViewModel(barcode: Barcode) {

    /**
     * The code's position in the preview; empty when the detector gave none.
     */
    val boundingRect: Rect = barcode.boundingBox ?: Rect()

    private val qrContent: String = barcode.rawValue ?: ""

    /**
     * True for a touch inside the code; a URL code is opened with ACTION_VIEW when touched there.
     */
    val qrCodeTouchCallback: (View, MotionEvent) -> Boolean = { view, event ->
        val inside = boundingRect.contains(event.x.toInt(), event.y.toInt())
        if (inside && event.action == MotionEvent.ACTION_DOWN && barcode.valueType == Barcode.TYPE_URL) {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(qrContent)))
        }
        inside
    }

    fun getQrContent(): String {
        return qrContent
    }
}
