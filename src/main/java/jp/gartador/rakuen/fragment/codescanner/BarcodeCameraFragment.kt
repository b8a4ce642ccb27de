/*
 * Scans barcodes with CameraX and routes the value read to one of several screens. onCreate reads
 * the optional OMISE_MESSAGE argument and the format flag. onResume either asks for camera
 * permission or gets the camera provider and binds a preview and an analysis use case. The
 * analysis callback updates BarcodeOverlay and passes centred results to onBarcodesScanned. A
 * non-empty OMISE_MESSAGE turns on single-result mode, where handleSingleResult returns the value
 * to the web screen and pages back; otherwise the branch depends on isCustomMember and
 * isDrawerOpen. scanLocked, shared by the scan path and the error dialog, stops further barcodes
 * from being handled once one is taken.
 */
package jp.gartador.rakuen.fragment.codescanner

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.storage.AppSettings
import app.storage.BitmapLoader
import app.storage.EmailValidator
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BarcodeCameraFragment : AbstractCommonFragment() {
    /**
     * Set in onCreate and dereferenced with !! in most methods, so those methods rely on onCreate
     * having run first.
     */
    private var rootActivity: RootActivityImpl? = null
    /**
     * When non-empty, both scans and the cancel button go through handleSingleResult instead of
     * the member-card flows.
     */
    private var omiseMessage: String? = null
    private lateinit var cameraPreviewView: PreviewView
    private lateinit var graphicOverlay: BarcodeOverlay

    /**
     * Set only by loadBarcodeFormat for flag "0" and read only in the custom-member branch;
     * handleSingleResult asks appConfig instead.
     */
    private var acceptAnyFormat: Boolean = false
    /**
     * Format code that a barcode must equal in the default branch, and in handleSingleResult when
     * appConfig does not accept any format.
     */
    private var barcodeFormat: Int = 1
    /**
     * Written by onBarcodesScanned and by the format-error dialog's OK button.
     */
    private var scanLocked: Boolean = false
    /**
     * Lets onResume send at most one camera permission request between one onStart and the next.
     */
    private var permissionRequested: Boolean = false
    /**
     * Its own registry is moved between CREATED, STARTED and RESUMED here, but its lifecycle
     * property returns the host activity's lifecycle, not that registry.
     */
    private lateinit var customLifecycle: CustomLifecycle

    /**
     * Filled by the provider future's listener in initCameraProvider and read only by bindCamera.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * Runs the image analyzer off the main thread; shut down in onDestroy.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same text as the literal source name passed with page_back in handleSingleResult.
        tag = "BarCodeCameraFragment"
        // The cast throws if the fragment is hosted by any other activity.
        rootActivity = this.activity as RootActivityImpl
        val bundle = this.arguments
        if (bundle != null && bundle.containsKey("OMISE_MESSAGE")) {
            omiseMessage = bundle.getString("OMISE_MESSAGE")
        }

        loadBarcodeFormat()
        // Built over the activity's lifecycle, not the fragment's own.
        customLifecycle = CustomLifecycle(requireActivity().lifecycle)
        customLifecycle.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The loading dialog spans inflation and setupViews, which reads two images from storage.
        rootActivity!!.setLoadingDialog(true)

        val root = inflater.inflate(R.layout.fragment_barcode, container, false)

        setupViews(root)

        rootActivity!!.setLoadingDialog(false)
        return root
    }

    override fun onResume() {
        super.onResume()
        rootActivity?.let { activity ->
            activity.clearPendingFlag()

            activity.homeFragment?.let { navFragment ->
                navFragment.setLeftIconState(0)
                navFragment.setLeftClickListener(0)
                navFragment.setRightIconState(2)
                navFragment.setRightClickListener(2)
            }
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false)
            }
            // The request is sent once per start, also while the rationale should be shown, and
            // onStart resets permissionRequested so a return to the screen may ask again. Once
            // permission is granted, a later onResume starts the camera.
            val permissions = arrayOf(Manifest.permission.CAMERA)
            if (!hasCameraPermission()) {
                // Both branches send the same request, so only permissionRequested decides whether
                // a request goes out.
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA) && !permissionRequested) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(
                        requireActivity(), permissions, activity.cameraRequestCode
                    )
                } else if (!permissionRequested) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(
                        requireActivity(), permissions, activity.cameraRequestCode
                    )
                }
            } else {
                // Each resume with permission fetches the provider again and rebinds; unbindAll in
                // bindCamera drops the use cases from the earlier binding.
                startCameraIfPermitted()
            }
            customLifecycle.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        // Reset on each start so that the next onResume may ask for permission again.
        permissionRequested = false
    }

    override fun onStop() {
        super.onStop()
        customLifecycle.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Maps the feature-flag string to the format code compared against barcode.format. "0" accepts
     * any format but still leaves barcodeFormat at 1. Unknown values also fall back to 1.
     */
    private fun loadBarcodeFormat() {
        val format = RootActivityImpl.FeatureFlags.getBarcodeType()
        barcodeFormat = when (format) {
            "0" -> {
                acceptAnyFormat = true
                1
            }

            "1" -> 32
            "2" -> 8
            "3" -> 2
            "4" -> 64
            else -> 1
        }
    }

    /**
     * Checks against rootActivity, so this is valid only after onCreate.
     */
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            rootActivity!!, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun startCameraIfPermitted() {
        if (hasCameraPermission()) {
            initCameraProvider()
        }
    }

    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(rootActivity!!)
        // The listener runs on the main executor, so bindCamera works with the views on the main
        // thread.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCamera()
        }, ContextCompat.getMainExecutor(rootActivity!!))
    }

    private fun bindCamera() {
        val provider =
            cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val selector = CameraSelector.Builder().requireLensFacing(1)
            .build()

        val preview = Preview.Builder().build()
            .also { it.setSurfaceProvider(cameraPreviewView.surfaceProvider) }

        val metrics = DisplayMetrics()
        // Real metrics include system bars; the preview view must already be attached to a display
        // here.
        cameraPreviewView.display.getRealMetrics(metrics)
        val aspectRatio = selectAspectRatio(metrics.widthPixels, metrics.heightPixels)

        // The analyzer is given this fixed list; the check against barcodeFormat happens later, in
        // onBarcodesScanned and handleSingleResult.
        val formats = listOf(1, 2, 4, 8, 64, 32, 512, 1024, 2048)

        val analysis = ImageAnalysis.Builder().setTargetAspectRatio(aspectRatio)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            .also {
                // The overlay gets every result, but onBarcodesScanned is called only when at
                // least one barcode was found and the overlay reports the code as centred.
                it.setAnalyzer(cameraExecutor, BarcodeAnalyzer(formats) { result ->
                    graphicOverlay.setScanResult(result)
                    if (result.barcodes.isNotEmpty() && graphicOverlay.isCodeCentered()) {
                        onBarcodesScanned(result.barcodes)
                    }
                })
            }

        provider.unbindAll()
        try {
            // Bound to the fragment itself, so CameraX follows the fragment's lifecycle; if
            // binding fails only a toast is shown and camera keeps its earlier value.
            camera = provider.bindToLifecycle(this, selector, preview, analysis)
        } catch (exc: Exception) {
            Toast.makeText(
                rootActivity,
                getString(R.string.error_camera_launch_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun selectAspectRatio(width: Int, height: Int): Int {
        // Long side over short side, so portrait and landscape give the same ratio. For example,
        // 1080x2340 gives 2.167, which is 0.389 from 16:9 and 0.833 from 4:3, so RATIO_16_9 is
        // chosen; 1536x2048 gives 1.333 and RATIO_4_3. A tie picks 4:3.
        val ratio = max(width, height).toDouble() / min(width, height)
        return if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

    private fun setupViews(root: View) {
        val backgroundView =
            root.findViewById<ImageView>(R.id.barcode_background)
        // The path is the image directory string joined to a fixed relative name, with no
        // separator added between them.
        val frameFile = File(
            AppSettings.getInstance(rootActivity!!.applicationContext)
                .getImageDirectory() + "member/reader_frame.png"
        )

        cameraPreviewView =
            root.findViewById<PreviewView>(R.id.preview_view)
        graphicOverlay =
            root.findViewById<BarcodeOverlay>(R.id.graphic_overlay)

        var frameBitmap: Bitmap =
            BitmapLoader.loadBitmap(frameFile.absolutePath)
        // Scales by the activity's zoom, e.g. a 200x100 bitmap at 1.5 becomes 300x150; at exactly
        // 1.0 the loaded bitmap is used as is.
        if (rootActivity!!.getZoomScale() != 1.0f) {
            val width = frameBitmap.width * rootActivity!!.getZoomScale()
            val height = frameBitmap.height * rootActivity!!.getZoomScale()
            frameBitmap = CommonMethod.scaleBitmap(
                frameBitmap, width.toDouble(), height.toDouble()
            )
        }
        backgroundView.setImageBitmap(frameBitmap)

        val cancelButton = root.findViewById<ImageButton>(R.id.cancel)
        val cancelFile = File(
            AppSettings.getInstance(rootActivity!!.applicationContext)
                .getImageDirectory() + "member/reader-cancel.png"
        )
        var cancelBitmap: Bitmap =
            BitmapLoader.loadBitmap(cancelFile.absolutePath)
        if (rootActivity!!.getZoomScale() != 1.0f) {
            val width = cancelBitmap.width * rootActivity!!.getZoomScale()
            val height = cancelBitmap.height * rootActivity!!.getZoomScale()
            cancelBitmap = CommonMethod.scaleBitmap(
                cancelBitmap, width.toDouble(), height.toDouble()
            )
        }
        cancelButton.setImageBitmap(cancelBitmap)
        cancelButton.setOnClickListener {
            // In single-result mode this sends an empty result back and returns true, so the
            // navigation below runs only when OMISE_MESSAGE is empty.
            if (!handleSingleResult(null)) {
                customLifecycle.stop()
                callback.navigateTo(
                    "NavigationFragment",
                    "navigation_left",
                    1
                )
            }
        }
    }

    /** コード読み取り */
    fun onBarcodesScanned(barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>) {
        // 読み取り成功
        for (barcode in barcodes) {
            // scanLocked is set before any handling and is cleared when a barcode is not handled
            // or by the format-error dialog's OK button, so after a handled barcode every later
            // analyzer callback returns here, including barcodes in the same batch.
            if (scanLocked) return
            scanLocked = true

            // In single-result mode the first barcode ends the loop here, whether it was accepted
            // or rejected with the dialog.
            if (handleSingleResult(barcode)) return

            val activity = rootActivity!!
            if (activity.isCustomMember) {
                // Custom members take any format when flag "0" is set; otherwise only
                // barcodeFormat is accepted.
                if (acceptAnyFormat || barcode.format == barcodeFormat) {
                    // A null rawValue falls through to the unlock at the end, so the next barcode
                    // in the list is tried.
                    var cardNumber = barcode.rawValue
                    if (cardNumber != null) {
                        customLifecycle.stop()
                        val type = barcode.format
                        // Each end character is checked on the unstripped value. With a
                        // one-character value both checks see the same character; if it passes,
                        // drop leaves "" and dropLast keeps "".
                        if (type == 8 && !RootActivityImpl.FeatureFlags.isRawBarcodeMode()) {
                            // フォーマット8の場合は先頭・末尾の1文字が条件に一致すれば除去
                            val prefix = cardNumber.take(1)
                            val suffix = cardNumber.takeLast(1)
                            if (EmailValidator.isValid(prefix)) {
                                cardNumber =
                                    cardNumber.drop(1)
                            }
                            if (EmailValidator.isValid(suffix)) {
                                cardNumber =
                                    cardNumber.dropLast(1)
                            }
                        }

                        // A string resource picks the route: "0" sends a comma-separated string,
                        // e.g. "123,-1,", to insert_membership_number, and any other value sends
                        // the bare number to move_member_barcode.
                        if (getString(R.string.open_input_barcode_flg) == "0") {
                            val params = "$cardNumber,-1,"
                            rootActivity!!.navigateTo(
                                tag,
                                "insert_membership_number",
                                params
                            )
                        } else {
                            rootActivity!!.navigateTo(
                                tag,
                                "move_member_barcode",
                                cardNumber
                            )
                        }

                        return
                    }
                }
            } else if (activity.isDrawerOpen) {
                // The drawer branch accepts only these three codes, whatever barcodeFormat or
                // acceptAnyFormat hold.
                if (barcode.format == 512 || barcode.format == 8 || barcode.format == 32) {
                    var cardNumber = barcode.rawValue
                    if (cardNumber != null) {
                        // A 12-digit value gets a leading "0" so it becomes 13 digits, e.g.
                        // "490123456789" becomes "0490123456789". The prefix uses barcode.rawValue
                        // again instead of cardNumber.
                        if (cardNumber.length == 12) {
                            cardNumber = "0" + barcode.rawValue
                        }
                        customLifecycle.stop()
                        // Stored on the static memberInfo before navigating, since the navigation
                        // passes only the "InputBarcode" marker, not the number.
                        RootActivityImpl.memberInfo.setCardNumber1(cardNumber)
                        callback.navigateTo(
                            tag,
                            "update_card_number",
                            "InputBarcode"
                        )
                        return
                    }
                }
            } else if (barcode.format == barcodeFormat) {
                // The default branch needs an exact match with barcodeFormat, even when
                // acceptAnyFormat is set.
                var cardNumber = barcode.rawValue
                if (cardNumber != null) {
                    // Same 12-digit padding as in the drawer branch.
                    if (cardNumber.length == 12) {
                        cardNumber = "0" + barcode.rawValue
                    }
                    customLifecycle.stop()
                    RootActivityImpl.memberInfo.setCardNumber1(cardNumber)
                    callback.navigateTo(
                        tag,
                        "update_card_number",
                        "InputBarcode"
                    )
                    return
                }
            }
            // Reached when no branch took the barcode, so the next barcode in the batch, or a
            // later analyzer result, can be tried.
            scanLocked = false
        }
    }

    /**
     * Returns false only when OMISE_MESSAGE is null or empty. Otherwise it takes the barcode, or
     * the cancel tap when barcode is null, and returns true so the caller stops.
     */
    private fun handleSingleResult(barcode: com.google.mlkit.vision.barcode.common.Barcode?): Boolean {
        if (TextUtils.isEmpty(omiseMessage)) return false

        val result = if (barcode == null) "" else {
            // Here the any-format rule comes from appConfig, not acceptAnyFormat. A null rawValue
            // is put into the bundle unchanged.
            if (RootActivityImpl.appConfig.isAnyBarcodeAccepted()) {
                barcode.rawValue
            } else if (barcode.format == barcodeFormat) {
                barcode.rawValue
            } else {
                // On a wrong format the dialog can be closed only with OK. scanLocked stays true
                // until OK clears it, so no scan is handled while the dialog is shown.
                customLifecycle.stop()
                val title = getString(R.string.dialog_error_title)
                val message = getString(R.string.dialog_error_message_barcode_format)
                val button = getString(R.string.dialog_button_ok)
                AlertDialog.Builder(rootActivity!!).setTitle(title).setMessage(message)
                    .setPositiveButton(button) { _, _ ->
                        scanLocked = false
                        customLifecycle.start()
                    }.show().setCancelable(false)
                return true
            }
        }
        customLifecycle.stop()
        // The web screen gets both the original message and the result, which is "" for a cancel.
        val params = Bundle().apply {
            putString("OMISE_MESSAGE", omiseMessage)
            putString("BARCODE_RESULT", result)
        }
        rootActivity!!.navigateTo(
            tag,
            "move_returns_result_barcode_to_fragment_web",
            params
        )
        // The result is sent to the web screen first, then this fragment asks to page back.
        callback.navigateTo("BarCodeCameraFragment", "page_back", null)
        return true
    }

    /**
     * create and resume set the registry state directly, while start and stop send events that
     * move it to STARTED and CREATED.
     */
    inner class CustomLifecycle(private val hostLifecycle: Lifecycle) : LifecycleOwner {
        private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

        fun create() {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        fun resume() {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        fun start() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun stop() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        /**
         * Returns the host lifecycle, so observers of this owner see the activity's states, never
         * the registry's.
         */
        override val lifecycle: Lifecycle get() {
            return hostLifecycle
        }
    }
}
