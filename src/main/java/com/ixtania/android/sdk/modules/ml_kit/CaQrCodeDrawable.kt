/*
 * Paints one detected QR code over the camera image. It draws a yellow stroked box at the code's
 * bounding rectangle and, below it, a yellow label sized to the code's content, with that content
 * in black. Position and text are read from the view model at each draw. Alpha and the colour
 * filter are applied to all three paints.
 */
package com.ixtania.android.sdk.modules.ml_kit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws the box around a detected QR code and its content on a label below it: yellow with dark
 * text, readable on any camera image.
 */
class CaQrCodeDrawable(private val qrCodeViewModel: CaQrCodeViewModel) : Drawable() {

    private val boxPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.YELLOW
        strokeWidth = 6f
    }

    private val labelPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.YELLOW
    }

    private val textPaint = Paint().apply {
        color = Color.BLACK
        textSize = 40f
        isAntiAlias = true
    }

    private val padding = 16f

    override fun draw(canvas: Canvas) {
        val box = qrCodeViewModel.boundingRect
        canvas.drawRect(box, boxPaint)

        val text = qrCodeViewModel.getQrContent()
        // With padding 16 and text size 40, a box ending at y 100 gives a label from 116 to 188,
        // as wide as the text plus 32. The baseline is at 172 minus the descent, so the text's
        // lowest point sits 16 above the label's bottom.
        val top = box.bottom + padding
        val bottom = top + textPaint.textSize + 2 * padding
        canvas.drawRect(box.left.toFloat(), top, box.left + textPaint.measureText(text) + 2 * padding, bottom, labelPaint)
        canvas.drawText(text, box.left + padding, bottom - padding - textPaint.descent(), textPaint)
    }

    override fun setAlpha(alpha: Int) {
        boxPaint.alpha = alpha
        labelPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        boxPaint.colorFilter = colorFilter
        labelPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
