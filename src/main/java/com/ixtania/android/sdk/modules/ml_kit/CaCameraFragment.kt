/*
 * Shows a camera preview and passes each analyzed frame to an ML Kit detector, reporting results
 * through CaMlKitCallbacks. onViewCreated finds the PreviewView. onResume makes an executor and
 * calls startCamera, which builds a controller, attaches the analyzer for the mode, binds it to
 * this fragment and hands it to the preview. In QR mode the first code in a frame is drawn on the
 * overlay and made touchable; in text mode every block is passed on. onPause calls closeCamera to
 * release the executor and detectors.
 */
package com.ixtania.android.sdk.modules.ml_kit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ixtania.android.sdk.R
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Hosts a camera preview that runs either QR scanning or Latin text recognition, chosen by
 * cameraType; a value matching neither constant binds the camera with no analyzer. Android
 * restores it with neither callback nor type.
 */
class CaCameraFragment(private val callback: CaMlKitCallbacks? = null, private val cameraType: String = "") :

    Fragment() {
    /**
     * Set in onViewCreated, which runs before onResume, so startCamera and the analyzer callbacks
     * can use it.
     */
    private lateinit var previewView: PreviewView
    /**
     * Replaced on every onResume and shut down on every onPause.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * A new client is assigned on each resume in QR mode, so closeCamera closes the one from the
     * latest start.
     */
    private lateinit var barcodeScanner: BarcodeScanner
    private lateinit var textRecognizer: TextRecognizer

    companion object {
        private const val TAG = "CaCameraFragment"

        fun newInstance(callback: CaMlKitCallbacks, cameraType: String): CaCameraFragment {
            return CaCameraFragment(callback, cameraType)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        CaLogging.log(TAG, TLL.DEBUG, "onCreateView")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ca_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        CaLogging.log(TAG, TLL.DEBUG, "onViewCreated")
        previewView = view.findViewById(R.id.cuFragmentPreviewView)
    }

    override fun onResume() {
        CaLogging.log(TAG, TLL.DEBUG, "onResume")
        // A fresh executor is needed because the previous one was shut down in closeCamera, and a
        // shut-down executor cannot be reused.
        cameraExecutor = Executors.newSingleThreadExecutor()
        startCamera()
        super.onResume()
    }

    override fun onPause() {
        CaLogging.log(TAG, TLL.DEBUG, "onPause")
        closeCamera()
        super.onPause()
    }

    /**
     * Builds a new controller on every resume. cameraType must equal a CaCameraType constant
     * exactly, case included.
     */
    private fun startCamera() {
        val cameraController = LifecycleCameraController(requireContext())

        if (cameraType.equals(CaCameraType.QR)) {
            // Set options and initialize the QR code scanner
            val options =
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
            barcodeScanner = BarcodeScanning.getClient(options)
            // Both the analyzer and its result callback run on the main executor, so the callback
            // can change previewView and its overlay directly.
            cameraController.setImageAnalysisAnalyzer(
                ContextCompat.getMainExecutor(requireContext()),
                MlKitAnalyzer(
                    listOf(barcodeScanner),
                    ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED,
                    ContextCompat.getMainExecutor(requireContext())
                ) { result: MlKitAnalyzer.Result? ->
                    val barcodeResults = result?.getValue(barcodeScanner)

                    // When a frame has no code, the overlay is cleared and the touch listener
                    // returns false, so touches are not consumed.
                    if ((barcodeResults == null) ||
                        (barcodeResults.size == 0) ||
                        (barcodeResults.first() == null)
                    ) {
                        previewView.overlay.clear()
                        previewView.setOnTouchListener { _, _ -> false } //no-op
                        return@MlKitAnalyzer
                    }

                    // Only the first code in a frame is reported and drawn; any others in that
                    // frame are ignored.
                    val firstQrCode = barcodeResults[0]
                    val qrCodeViewModel = CaQrCodeViewModel(firstQrCode)

                    // Access barcode data
                    val rawValue = qrCodeViewModel.getQrContent()

                    CaLogging.log(TAG, TLL.DEBUG, "QR-Code: " + qrCodeViewModel.getQrContent())

                    // The callback runs on each analyzed frame while a code stays in view, so a
                    // listener can get the same content many times.
                    if (rawValue.isNotEmpty()) {
                        // Report the decoded QR content
                        callback?.onQrCodeDetected(rawValue)
                    }

                    val qrCodeDrawable = CaQrCodeDrawable(qrCodeViewModel)

                    // Touches go to the callback of this frame's view model, which matches the
                    // drawable shown.
                    val qrCodeTouchCallback = qrCodeViewModel.qrCodeTouchCallback
                    previewView.setOnTouchListener { view, event ->
                        qrCodeTouchCallback.invoke(view, event)
                    }

                    // Clearing first leaves only this frame's drawable on the overlay.
                    previewView.overlay.clear()
                    previewView.overlay.add(qrCodeDrawable)
                }
            )
        } else if (cameraType.equals(CaCameraType.TEXT)) {
            textRecognizer =
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            cameraController.setImageAnalysisAnalyzer(
                ContextCompat.getMainExecutor(requireContext()),
                MlKitAnalyzer(
                    listOf(textRecognizer),
                    ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED,
                    ContextCompat.getMainExecutor(requireContext())
                ) { result: MlKitAnalyzer.Result? ->
                    val textRecognizerResult = result?.getValue(textRecognizer)

                    // Each block is reported in its own call; a null result or a frame with no
                    // text makes no call.
                    textRecognizerResult?.textBlocks?.forEach { block ->
                        callback?.onTextBlockRecognized(block)
                    }
                }
            )
        }

        // Binding to the fragment ties the camera to its lifecycle; setting the controller on the
        // preview then shows the frames.
        cameraController.bindToLifecycle(this)

        previewView.setController(cameraController)
    }

    /**
     * Called from onPause. The controller is not touched here; only the executor and detectors are
     * released.
     */
    fun closeCamera() {
        CaLogging.log(TAG, TLL.DEBUG, "closeCamera")
        if (!cameraExecutor.isShutdown) {
            cameraExecutor.shutdown()
        }
        // The barcode scanner only exists in QR mode
        if (::barcodeScanner.isInitialized) {
            barcodeScanner.close()
        }
        // The text recognizer only exists in text mode
        if (::textRecognizer.isInitialized) {
            textRecognizer.close()
        }
    }

    /**
     * Returns the text after the last slash, e.g. "a/b/c" gives "c"; text without a slash is
     * returned whole, and a trailing slash gives "". url must not be null.
     */
    fun getKeyFromUrl(url: String?): String {
        return url!!.split("/").let { if (it.isNotEmpty()) it[it.size - 1] else "" }
    }
}
