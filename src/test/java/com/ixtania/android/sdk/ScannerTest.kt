/*
 * Exercises the camera fragment for QR codes and text recognition without a camera. The page's
 * request opens the fragment, and detections are pushed straight into the consumer of the
 * MlKitAnalyzer, found by reflection on the preview's controller. Tests then read the page's last
 * script, the preview's overlay drawables through private ViewOverlay fields, the touch listener's
 * answers and the fragment manager. openScanner must run first, since it sets the activity and
 * preview view that the other helpers use.
 */
package com.ixtania.android.sdk

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.ViewOverlay
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import androidx.core.util.Consumer
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.internal.MobileVisionBase
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.ixtania.android.med.app.AppStart
import com.ixtania.android.med.app.CaActivity
import com.ixtania.android.sdk.modules.ml_kit.CaCameraFragment
import com.ixtania.android.sdk.modules.ml_kit.CaQrCodeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    /**
     * Set by openScanner and read by the helpers below.
     */
    private lateinit var activity: CaActivity
    private lateinit var previewView: PreviewView

    /** The page asks for a scanner; the camera permission is granted. */
    private fun openScanner(qrCode: Boolean): CaCameraFragment {
        // Camera permission is granted before launch, so the controller's request opens the
        // fragment directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = AppStart.launchAuthorized()
        val controller = AppStart.controller(activity)
        if (qrCode) controller.scanQrCode() else controller.recognizeText()
        AppStart.idle()
        // single() fails unless the scanner is the only fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as CaCameraFragment
        previewView = fragment.requireView().findViewById(R.id.cuFragmentPreviewView)
        return fragment
    }

    /** What ML Kit's detection would hand on for a frame: the camera and ML Kit can't run here. */
    @Suppress("UNCHECKED_CAST")
    private fun detect(value: Any?) {
        // Reaches CameraX's private analyzer field and, below, ML Kit's private detectors and
        // consumer. A library update that renames these fields breaks this helper.
        val analyzer = CameraController::class.java.getDeclaredField("mAnalysisAnalyzer").apply { isAccessible = true }.get(previewView.controller) as MlKitAnalyzer
        val detector = (MlKitAnalyzer::class.java.getDeclaredField("detectors").apply { isAccessible = true }.get(analyzer) as List<Detector<*>>).single()
        val consumer = MlKitAnalyzer::class.java.getDeclaredField("consumer").apply { isAccessible = true }.get(analyzer) as Consumer<MlKitAnalyzer.Result>
        // Maps the single detector to the given value and hands the result to the consumer, the
        // same path a processed frame takes.
        consumer.accept(MlKitAnalyzer.Result(mapOf(detector to value)))
    }

    private fun overlayDrawables(): List<Drawable> {
        // The overlay's drawables live in a private list inside its internal view group.
        val group = ViewOverlay::class.java.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }.get(previewView.overlay)
        @Suppress("UNCHECKED_CAST")
        return group.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(group) as List<Drawable>
    }

    /**
     * A hand-made QR code of URL type carrying the given value, with a bounding box from (100,100)
     * to (300,300). Every structured field is null.
     */
    private fun qrCode(value: String) = Barcode(object : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_URL
        override fun getBoundingBox() = Rect(100, 100, 300, 300)
        override fun getRawValue() = value
        override fun getDisplayValue() = value
        override fun getRawBytes() = value.toByteArray()
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
        override fun getUrl() = null
        override fun getWifi() = null
    })

    /**
     * Sends one ACTION_DOWN at the given point to the preview's touch listener and returns whether
     * the listener handled it.
     */
    private fun touch(x: Float, y: Float) = shadowOf(previewView).onTouchListener.onTouch(previewView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    @Test
    fun firstQrCodeReachesPageIsFramedAndClosesScanner() {
        val fragment = openScanner(qrCode = true)
        assertEquals("QR-Code scannen", fragment.tag)
        // The fragment is tagged with its title and placed in the activity's content frame.
        assertEquals(com.ixtania.android.med.app.R.id.contentFrame, fragment.id)

        detect(listOf(qrCode("https://termin.example/42")))
        // The value is sent as a JSON string, so its slashes arrive escaped.
        assertEquals("caOnQrCode(\"https:\\/\\/termin.example\\/42\")", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
        assertTrue(overlayDrawables().single() is CaQrCodeDrawable)

        // A touch inside the box opens the URL; one outside does nothing.
        assertFalse(touch(10f, 10f))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // (150,150) lies inside the box from (100,100) to (300,300); (10,10) lies outside it.
        assertTrue(touch(150f, 150f))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://termin.example/42", opened.dataString)

        // A frame without a code clears the overlay.
        detect(emptyList<Barcode>())
        assertTrue(overlayDrawables().isEmpty())

        AppStart.idle()
        // After idling, the fragment manager's back stack is empty.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun qrCodeDrawableFramesTheCode() {
        openScanner(qrCode = true)
        detect(listOf(qrCode("https://termin.example/42")))
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        overlayDrawables().single().draw(Canvas(bitmap))
        assertEquals(Color.YELLOW, bitmap.getPixel(100, 200))
        // On a 400 by 400 bitmap, the box's left edge at x=100 is drawn yellow, while (50,50),
        // outside the box, stays fully transparent (0).
        assertEquals(0, bitmap.getPixel(50, 50))
    }

    @Test
    fun recognisedTextBlocksReachPage() {
        val fragment = openScanner(qrCode = false)
        assertEquals("Text erkennen", fragment.tag)

        // Blocks with empty bounds, no corner points and no lines; only their text matters here.
        fun block(text: String) = Text.TextBlock(text, Rect(), emptyList<Point>(), "de", Matrix(), emptyList<Text.Line>())
        detect(Text("Bahnhofstrasse 1\nZürich", listOf(block("Bahnhofstrasse 1"), block("Zürich"))))
        // The last script carries the last block's text, Zürich, with its umlaut unescaped.
        assertEquals("caOnTextRecognized(\"Zürich\")", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
        // Unlike a QR code, a text result leaves the scanner open.
        assertEquals(listOf("Text erkennen"), activity.supportFragmentManager.fragments.map { it.tag })

        // Back closes the scanner and its recognizer.
        val recognizer = CaCameraFragment::class.java.getDeclaredField("textRecognizer").apply { isAccessible = true }.get(fragment) as MobileVisionBase<*>
        activity.onBackPressed()
        AppStart.idle()
        val error = recognizer.process(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0).exception
        assertTrue("$error", error?.message?.contains("closed") == true)
    }

    @Test
    fun openScannerSurvivesRecreation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val started = AppStart.launch()
        AppStart.controller(started.get()).scanQrCode()
        AppStart.idle()
        // A rotation, or the process coming back, restores the fragment.
        started.recreate()
        // The recreated activity is waited on through AppStart's licence check before its
        // fragments are read.
        AppStart.awaitLicenceCheck()
        // The restored fragment keeps its tag.
        assertEquals(listOf("QR-Code scannen"), started.get().supportFragmentManager.fragments.map { it.tag })
    }
}
