/*
 * Reads barcodes from the live camera preview and sends the first decoded value to one of several
 * screens. onCreate reads the mode arguments and onCreateView loads the frame and torch images,
 * scaled by the activity's zoom scale. onResume either requests camera permission or fetches the
 * camera provider asynchronously and binds preview plus image analysis. The analyzer runs on a
 * single-thread executor, and its callback hands non-empty results to onBarcodesDetected. That
 * method uses resultHandled to act once and tries the omise, point, ticket or stamp handler in
 * that order; dismissing an error dialog clears the flag so scanning resumes.
 */
package jp.gartador.rakuen.fragment.codescanner

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.common.util.concurrent.ListenableFuture

import app.storage.AppSettings
import app.storage.BitmapLoader

import java.io.File
import java.util.concurrent.Executors

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod

class QrCodeCameraFragment : AbstractCommonFragment() {
    // Lifecycle owner whose own registry state is moved by hand to pause and resume scanning
    inner class CustomLifecycle(private val hostLifecycle: Lifecycle) : LifecycleOwner {
        /**
         * Only the four methods below change this registry's state.
         */
        private val lifecycleRegistry = LifecycleRegistry(this)

        /**
         * Assigning currentState jumps straight to CREATED without sending the events in between.
         */
        fun moveToCreated() {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        fun moveToResumed() {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        /**
         * ON_START moves the registry to STARTED; the error dialogs call this when they close.
         */
        fun dispatchStart() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        /**
         * ON_STOP moves the registry back to CREATED; every handler calls this before it navigates
         * or shows a dialog.
         */
        fun dispatchStop() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        /**
         * Observers receive the host lifecycle passed to the constructor, not lifecycleRegistry.
         */
        override val lifecycle: Lifecycle get() = hostLifecycle
    }

    private var rootActivity: RootActivityImpl? = null
    /**
     * Set when onResume sends a permission request and cleared in onStart, so each start sends at
     * most one request.
     */
    private var permissionRequested: Boolean = false
    /**
     * A non-empty value makes handleOmiseResult take every scan, ahead of all other modes.
     */
    private var omiseMessage: String? = null
    /**
     * Chooses the ticket handler over the stamp handler when neither omise nor point mode applies.
     */
    private var ticketScanMode: Boolean = false
    // Point mode: opened by move_qr_point_scanner (point use or, with IS_SCAN_POINT_QRCODE, grant)
    private var pointScanMode: Boolean = false
    /**
     * Set by the first barcode acted on; cleared in onResume and when an error dialog closes.
     */
    private var resultHandled: Boolean = false
    private lateinit var cameraPreviewView: PreviewView
    /**
     * Stays null until binding succeeds, so torch taps before then change only the button state.
     */
    private var cameraControl: CameraControl? = null
    /**
     * Runs the image analyzer and is shut down in onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var customLifecycle: CustomLifecycle

    /**
     * Throws if onCameraProviderReady has not stored a provider yet, so it must run only after the
     * provider future completes.
     */
    private fun bindCameraUseCases() {
        val cameraProvider = this.cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().requireLensFacing(1).build()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(cameraPreviewView.surfaceProvider)
        var metrics = DisplayMetrics()
        cameraPreviewView.display.getRealMetrics(metrics)
        // Empty results are dropped here, so resultHandled is left unchanged for frames with no
        // barcode.
        val callback = { scanResult: ScanResult ->
            if (scanResult.barcodes.isNotEmpty()) {
                onBarcodesDetected(scanResult.barcodes)
            }
        }
        // Barcode format filter handed to the analyzer
        val barcodeImageAnalyzer = BarcodeAnalyzer(listOf(256), callback)
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(0).build()
        imageAnalysis.setAnalyzer(cameraExecutor, barcodeImageAnalyzer)
        // Clears earlier bindings so repeated onResume calls do not stack use cases on the
        // provider.
        cameraProvider.unbindAll()
        try {
            // Binds to this fragment, so the camera follows the fragment's lifecycle. On failure
            // only a toast appears, and camera and cameraControl keep their previous values.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            camera?.let {
                cameraControl = it.cameraControl
            }
        } catch (e: Exception) {
            Toast.makeText(rootActivity, getString(R.string.error_camera_launch_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns false when omiseMessage is null or empty or the barcode is null, so the caller falls
     * through to the next handler. Otherwise it returns true after sending the message and raw
     * value onward and then going back a page.
     */
    private fun handleOmiseResult(barcode: com.google.mlkit.vision.barcode.common.Barcode?): Boolean {
        if (TextUtils.isEmpty(omiseMessage) || barcode == null) {
            return false
        }
        customLifecycle.dispatchStop()
        // rawValue may be null and is passed on as is.
        val result = barcode.rawValue
        val bundle = Bundle().apply {
            putString("OMISE_MESSAGE", omiseMessage)
            putString("QRCODE_RESULT", result)
        }
        rootActivity!!.navigateTo(tag, "move_returns_result_qrcode_to_fragment_web", bundle)
        callback.navigateTo("QRCodeCameraFragment", "page_back", null)
        return true
    }

    private fun handlePointQrCode(barcode: String?): Boolean {
        // The point screens' arguments (amounts, grant flag) go on with the read code.
        if (!pointScanMode) {
            return false
        }
        customLifecycle.dispatchStop()
        // Copying the incoming arguments keeps the point screen's values and adds or overwrites
        // QRCODE_ID with the read code.
        val bundle = Bundle(arguments ?: Bundle()).apply {
            putString("QRCODE_ID", barcode)
        }
        callback.navigateTo(tag, "qrcode_point", bundle)
        return true
    }

    private fun handleStampQrCode(barcode: String?) {
        // A result of "-1" marks a rejected code; any other value is used as the stamp ID.
        val rawId = CommonMethod.getIdAfterPrefix(rootActivity!!, barcode)
        if (rawId == "-1") {
            customLifecycle.dispatchStop()
            val title = getString(R.string.dialog_error_title)
            val message = getString(R.string.dialog_qrcode_exist_error)
            val buttonText = getString(R.string.dialog_button_close)
            // Making the shown dialog non-cancelable leaves the close button as the only way out,
            // so onStampErrorDismissed always runs to restart scanning.
            AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText) { dialog, which -> onStampErrorDismissed(dialog, which) }
                .show().setCancelable(false)
            return
        }
        customLifecycle.dispatchStop()
        val bundle = Bundle().apply {
            putString("QRCODE_ID", rawId)
        }
        callback.navigateTo(tag, "qrcode_stamp", bundle)
    }

    /**
     * Clears the flag before dispatching ON_START, so the next detected barcode is handled again.
     */
    private fun onStampErrorDismissed(dialog: DialogInterface, which: Int) {
        resultHandled = false
        customLifecycle.dispatchStart()
    }

    private fun handleTicketQrCode(barcode: String?) {
        // matches needs the whole string to fit. The pattern needs at least two lowercase letters
        // or digits: "ab12" passes, while "a", "A1" and null open the error dialog.
        if (barcode == null || !barcode.matches("^[0-9a-z]+([0-9a-z])".toRegex())) {
            customLifecycle.dispatchStop()
            val title = getString(R.string.dialog_error_title)
            val message = getString(R.string.dialog_qrcode_exist_error)
            val buttonText = getString(R.string.dialog_button_close)
            AlertDialog.Builder(rootActivity!!).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText) { dialog, which -> onTicketErrorDismissed(dialog, which) }
                .show().setCancelable(false)
            return
        }
        customLifecycle.dispatchStop()
        val bundle = Bundle().apply {
            putString("QRCODE_ID", barcode)
        }
        // The raw code is passed unchanged, unlike the stamp path, which passes the extracted ID.
        callback.navigateTo("TicketQRCodeCameraFragment", "qrcode_ticket", bundle)
    }

    private fun onTicketErrorDismissed(dialog: DialogInterface, which: Int) {
        resultHandled = false
        customLifecycle.dispatchStart()
    }

    /**
     * Missing keys leave omiseMessage null and both flags false; the point flag uses getBoolean's
     * default instead of a containsKey check.
     */
    private fun readArguments() {
        omiseMessage = if (arguments?.containsKey("OMISE_MESSAGE") == true) {
            arguments?.getString("OMISE_MESSAGE")
        } else null
        ticketScanMode = if (arguments?.containsKey("TICKET_QRCODE_SCAN") == true) {
            arguments?.getBoolean("TICKET_QRCODE_SCAN", false) ?: false
        } else false
        pointScanMode = arguments?.getBoolean("IS_LAUNCH_FROM_POINT", false) ?: false
    }

    private fun setupViews(view: View) {
        val background = view.findViewById<ImageView>(R.id.qrcode_background)
        val rootActivity = rootActivity!!
        val imagePath = AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory()
        // The path is built by string concatenation, so getImageDirectory must end with a path
        // separator.
        val frameFile = File("${imagePath}qr/qr_frame.png")
        cameraPreviewView = view.findViewById(R.id.preview_view)
        var frameBitmap = BitmapLoader.loadBitmap(frameFile.absolutePath)
        // A frame image of 200x100 at zoom scale 1.5 is scaled to 300x150; at exactly 1.0 the
        // bitmap is used unscaled.
        if (rootActivity.getZoomScale() != 1.0f) {
            val scaledWidth = frameBitmap.width * rootActivity.getZoomScale()
            val scaledHeight = frameBitmap.height * rootActivity.getZoomScale()
            frameBitmap = CommonMethod.scaleBitmap(frameBitmap, scaledWidth.toDouble(), scaledHeight.toDouble())
        }
        background.setImageBitmap(frameBitmap)
        val torchOffPath = AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory()
        val torchOffBitmap = BitmapLoader.loadBitmap(File("${torchOffPath}qr/btn_light_off.png").absolutePath)
        val scaledTorchOff = if (rootActivity.getZoomScale() != 1.0f) {
            CommonMethod.scaleBitmap(torchOffBitmap, (torchOffBitmap.width * rootActivity.getZoomScale()).toDouble(), (torchOffBitmap.height * rootActivity.getZoomScale()).toDouble())
        } else torchOffBitmap
        val torchOffDrawable = BitmapDrawable(resources, scaledTorchOff)

        val torchOnPath = AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory()
        val torchOnBitmap = BitmapLoader.loadBitmap(File("${torchOnPath}qr/btn_light_on.png").absolutePath)
        val scaledTorchOn = if (rootActivity.getZoomScale() != 1.0f) {
            CommonMethod.scaleBitmap(torchOnBitmap, (torchOnBitmap.width * rootActivity.getZoomScale()).toDouble(), (torchOnBitmap.height * rootActivity.getZoomScale()).toDouble())
        } else torchOnBitmap
        val torchOnDrawable = BitmapDrawable(resources, scaledTorchOn)

        // The activated state shows the torch-on image and the non-activated state the torch-off
        // image, so flipping isActivated swaps the picture.
        val selectorDrawable = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_activated), torchOnDrawable)
            addState(intArrayOf(-android.R.attr.state_activated), torchOffDrawable)
        }

        val lightButton = view.findViewById<ImageButton>(R.id.lightButton)
        lightButton.setImageDrawable(selectorDrawable)
        lightButton.setOnClickListener {
            toggleTorch(lightButton)
        }
    }

    /**
     * Only the button's activated flag tracks the torch. enableTorch is asked for the opposite
     * state without waiting for the result, and then the flag is flipped.
     */
    private fun toggleTorch(lightButton: ImageButton) {
        if (lightButton.isActivated) {
            cameraControl?.enableTorch(false)
        } else {
            cameraControl?.enableTorch(true)
        }
        lightButton.isActivated = !lightButton.isActivated
    }

    private fun hasCameraPermission(): Boolean {
        val permission = "android.permission.CAMERA"
        val grantResult = ContextCompat.checkSelfPermission(rootActivity!!, permission)
        return grantResult == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Does nothing without permission; onResume is where the permission request is made.
     */
    private fun startCameraIfPermitted() {
        if (hasCameraPermission()) {
            requestCameraProvider()
        }
    }

    /**
     * The listener runs on the main executor, so the provider is read and the use cases are bound
     * on the main thread.
     */
    private fun requestCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(rootActivity!!)
        val listener = Runnable {
            onCameraProviderReady(cameraProviderFuture)
        }
        cameraProviderFuture.addListener(listener, ContextCompat.getMainExecutor(rootActivity!!))
    }

    private fun onCameraProviderReady(future: ListenableFuture<ProcessCameraProvider>) {
        // The future has completed when the listener runs, so get returns at once or throws the
        // initialization failure.
        val provider = future.get()
        cameraProvider = provider
        bindCameraUseCases()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = "QRCodeCameraFragment"
        // Casting here means the fragment only works inside a RootActivityImpl.
        rootActivity = getActivity() as RootActivityImpl
        readArguments()
        // Must come before any barcode handler runs, since they all use the lateinit
        // customLifecycle.
        customLifecycle = CustomLifecycle(requireActivity().lifecycle)
        customLifecycle.moveToCreated()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The loading dialog covers inflation and the image loading in setupViews.
        rootActivity!!.setLoadingDialog(true)
        val view = inflater.inflate(R.layout.fragment_qrcode, container, false)
        setupViews(view)
        rootActivity!!.setLoadingDialog(false)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag lets a new scan be handled after returning from a destination screen.
        resultHandled = false
        rootActivity?.let { root ->
            root.clearPendingFlag()
            root.homeFragment?.let { home ->
                home.setLeftIconState(1)
                home.setLeftClickListener(1)
                home.setRightIconState(2)
                home.setRightClickListener(2)
            }
            if (root.contentFragment != null) {
                // Hides the content fragment so it does not cover the camera screen.
                root.setContentFragmentVisible(false)
            }
            val permissions = arrayOf("android.permission.CAMERA")
            // Permission is requested only once until the next onStart, also while a rationale
            // should be shown, so returning from the system dialog does not trigger an endless
            // request loop.
            if (!hasCameraPermission()) {
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), "android.permission.CAMERA")
                if (shouldShowRationale && !permissionRequested) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(requireActivity(), permissions, root.cameraRequestCode)
                } else if (!permissionRequested) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(requireActivity(), permissions, root.cameraRequestCode)
                }
            } else {
                // Re-checks permission and then starts the asynchronous provider lookup that ends
                // in bindCameraUseCases.
                startCameraIfPermitted()
            }
            customLifecycle.moveToResumed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Allows one new permission request on the next onResume.
        permissionRequested = false
    }

    override fun onStop() {
        super.onStop()
        customLifecycle.dispatchStop()
    }

    fun onBarcodesDetected(barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>) {
        for (barcode in barcodes) {
            // Only the first barcode of the first reporting frame is acted on; the flag stays set
            // until an error dialog is dismissed or the screen resumes, so later frames are ignored while a result is
            // being handled.
            if (resultHandled) break
            // Handlers that do not break, such as ticket and stamp, leave the loop running, but
            // the next barcode stops at the check above because the flag is already set.
            resultHandled = true
            if (handleOmiseResult(barcode)) break
            if (handlePointQrCode(barcode.rawValue)) break
            // Reached only when neither omise nor point mode took the barcode.
            val scannedValue = barcode.rawValue
            if (ticketScanMode) {
                handleTicketQrCode(scannedValue)
            } else {
                handleStampQrCode(scannedValue)
            }
        }
    }
}
