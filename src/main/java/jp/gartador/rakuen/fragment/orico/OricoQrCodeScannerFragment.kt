/*
 * Shows a camera screen with a background image and two image buttons, and acts on the first
 * barcode the rear camera reports. onResume checks the camera permission. Once it is held, it gets
 * the camera provider asynchronously and binds a preview and an analysis stage to this fragment.
 * The analyzer runs on a single background thread and hands non-empty results to
 * onBarcodesScanned. The scanHandled flag lets only one detection act until the error dialog is
 * closed. With an OMISE_MESSAGE argument the raw value is sent back to the web screen; otherwise
 * the ID taken from it opens the stamp screen, or an error dialog appears.
 */
package jp.gartador.rakuen.fragment.orico

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import app.storage.AppSettings
import app.storage.BitmapLoader
import app.storage.DensityUtil
import com.google.common.util.concurrent.ListenableFuture
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.NavigationFragment
import jp.gartador.rakuen.fragment.codescanner.BarcodeAnalyzer
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * フラグメント QRコードカメラ
 */
class OricoQrCodeScannerFragment : AbstractCommonFragment() {
    /**
     * Owner whose separate registry is moved to created in onCreate, to resumed in onResume, to
     * stopped on each scan outcome and in onStop, and to started when the error dialog closes.
     */
    private lateinit var customLifecycle: CustomLifecycle
    private lateinit var cameraPreviewView: PreviewView
    /**
     * Limits the permission prompt to one request per start when no rationale is due; it is set
     * whenever onResume requests the permission and cleared in onStart.
     */
    private var permissionRequested = false
    private var cameraControl: CameraControl? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Being single-threaded, it hands analysis frames to the analyzer one at a time; it is shut
     * down in onDestroy and never recreated, because the field is a val.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by the first barcode acted on and cleared only by onErrorDialogClosed, so after a
     * successful navigation no later detection acts in this instance.
     */
    private var scanHandled = false

    /**
     * Assigned in onCreate by casting the host activity; the code below dereferences it with !!.
     */
    private var rootActivity: RootActivityImpl? = null

    // 引数で渡されたメッセージ
    private var omiseMessage: String? = null

    /**
     * カメラを起動
     */
    private fun startCamera() {
        // The only caller, onCameraProviderReady, assigns the provider just before calling, so
        // this throws only when the method is reached before the provider exists.
        val cameraProviderLocal = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(cameraPreviewView.surfaceProvider)
        }
        val displayMetrics = DisplayMetrics()
        this.cameraPreviewView.display.getRealMetrics(displayMetrics)
        // 読み取り対象のバーコード形式
        val barcodeFormats = listOf(256)
        val builder = ImageAnalysis.Builder()
        val imageAnalysis = builder.setBackpressureStrategy(0).build()
        // The lambda drops empty results, so onBarcodesScanned only ever receives lists with at
        // least one barcode.
        imageAnalysis.setAnalyzer(this.cameraExecutor, BarcodeAnalyzer(barcodeFormats) { list -> if (list.barcodes.isNotEmpty()) onBarcodesScanned(list.barcodes) })

        // Each onResume with permission rebinds, so clearing earlier bindings first keeps use
        // cases from a previous resume from staying bound beside the new ones.
        cameraProviderLocal.unbindAll()
        try {
            // The binding's owner is the fragment itself, not customLifecycle, so the camera
            // follows the fragment's own lifecycle.
            val lifecycle: LifecycleOwner = this
            val camera = cameraProviderLocal.bindToLifecycle(
                lifecycle,
                cameraSelector,
                preview,
                imageAnalysis)
            this.camera = camera
            this.cameraControl = camera.cameraControl
        } catch (e: Exception) {
            // On a binding failure only a toast is shown; camera and cameraControl keep whatever
            // they held before.
            Toast.makeText(rootActivity, getString(jp.gartador.rakuen.R.string.error_camera_launch_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * メッセージ付きで起動された場合、読み取り結果をWeb画面へ返す。
     *
     * 返した場合は true を返す。
     */
    private fun returnResultToWeb(barcode: Barcode?): Boolean {
        // Both an OMISE_MESSAGE argument and a barcode are required; otherwise false is returned
        // and onBarcodesScanned goes on to the ID lookup.
        if (!omiseMessage.isNullOrEmpty() && barcode != null) {
            customLifecycle.moveToStopped()
            val qrCodeResult = barcode.rawValue;
            val dataBundle = Bundle()
            dataBundle.putString("OMISE_MESSAGE", omiseMessage)
            dataBundle.putString("QRCODE_RESULT", qrCodeResult)
            // The result bundle is handed to the root activity first, and only then does the
            // callback receive page_back for this screen.
            rootActivity!!.navigateTo(
                tag,
                "move_returns_result_qrcode_to_fragment_web", dataBundle
            )

            callback.navigateTo("QRCodeCameraFragment", "page_back", null);

            return true;
        }
        return false;
    }

    /**
     * 各要素の初期化を行う。
     */
    private fun setupViews(view: View) {

        // 背景画像
        val imageView = view.findViewById<View>(R.id.qrcode_background) as ImageView
        // The image paths below are built by plain string concatenation, so this directory value
        // must end with a separator.
        val bgBaseDir = AppSettings.getInstance(rootActivity!!.applicationContext).getImageDirectory()
        val backgroundImage = File(bgBaseDir + "orico/orc_qrscan_bg.png")
        cameraPreviewView = view.findViewById<View>(R.id.preview_view) as PreviewView

        val bitmap: Bitmap = BitmapLoader.loadBitmap(backgroundImage.absolutePath);
        //拡大率算出
        val sizeWid = DensityUtil.getWindowSize(rootActivity!!)
        // Fits the background to the first value of getWindowSize; for example, 1080 over a 720 by
        // 1280 bitmap gives 1.5, so the view becomes 1080 by 1920.
        var zoomBase: Double = sizeWid.first.toDouble() / bitmap.width
        // 貼り紙背景 解像度
        var scaledWidth: Int  =  (bitmap.width * zoomBase).toInt()
        var scaledHeight: Int =  (bitmap.height * zoomBase).toInt()

        imageView.layoutParams =  FrameLayout.LayoutParams(scaledWidth, scaledHeight)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.setImageBitmap(bitmap)

        val photoFileBtn = File(bgBaseDir + "orico/orc_qrscan_btn_barcode.png")
        var buttonBitmap : Bitmap = BitmapLoader.loadBitmap(photoFileBtn.absolutePath);
        // At exactly 1.0 the bitmap is used as loaded; for example, a zoom of 1.5 turns a 200 by
        // 80 button into 300 by 120.
        if(rootActivity!!.getZoomScale() != 1.0f) {
            buttonBitmap = CommonMethod.scaleBitmap(
                buttonBitmap,
                (buttonBitmap.width.toFloat() * rootActivity!!.getZoomScale()).toDouble(),
                (buttonBitmap.height.toFloat() * rootActivity!!.getZoomScale()).toDouble()
            )
        }
        val scanBarcodeButton = view.findViewById<ImageButton>(R.id.barcodePayButton)
        scanBarcodeButton.setImageBitmap(buttonBitmap)
        scanBarcodeButton.setOnClickListener { view: View -> openMoveWebPage(view) }  // set ClickListener

        val photoFileQrBtn = File(bgBaseDir + "orico/orc_qrscan_btn_qr.png")
        var buttonQrBitmap : Bitmap = BitmapLoader.loadBitmap(photoFileQrBtn.absolutePath);
        if(rootActivity!!.getZoomScale() != 1.0f) {
            buttonQrBitmap = CommonMethod.scaleBitmap(
                buttonQrBitmap,
                (buttonQrBitmap.width.toFloat() * rootActivity!!.getZoomScale()).toDouble(),
                (buttonQrBitmap.height.toFloat() * rootActivity!!.getZoomScale()).toDouble()
            )
        }
        val qrCodeButton = view.findViewById<ImageButton>(R.id.scanQrButton)
        qrCodeButton.setImageBitmap(buttonQrBitmap)
        qrCodeButton.setOnClickListener { view: View -> onScanQrButtonClick(view) }  // set ClickListener
    }

    /**
     * Sends the move URL from appConfig3 with SETTING "1" and navigates to move_web under this
     * fragment's tag.
     */
    private fun openMoveWebPage(view: View) {
        val dataBundle = Bundle()
        dataBundle.putString("MOVE_URL", RootActivityImpl.appConfig3.getMoveUrl())
        dataBundle.putString("SETTING", "1")
        callback.navigateTo(tag, "move_web", dataBundle)
    }

    // QR読み取りボタンのクリック時は何もしない
    private fun onScanQrButtonClick(view: View) {
    }

    /**
     * カメラのパーミッションが付与されているか確認
     */
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(rootActivity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * エラーダイアログの閉じるクリック時
     */
    private fun onErrorDialogClosed(di: DialogInterface, i: Int) {
        // Clearing the flag before moving the registry to started lets the next detection act
        // again; the dialog cannot be cancelled, so this button is the only way back to scanning.
        scanHandled = false
        customLifecycle.moveToStarted()
    }

    /**
     * Its only caller, onResume, has already checked the permission, so this check repeats it.
     */
    private fun startCameraIfPermitted() {
        if (hasCameraPermission()) {
            initCameraProvider()
        }
    }

    /**
     * カメラプロバイダーの初期化を行う
     */
    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(rootActivity!!)
        // The listener runs on the main thread once the future completes, so get() in
        // onCameraProviderReady does not wait; every call creates a new future and listener.
        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(rootActivity!!))
    }

    /**
     * カメラプロバイダー取得完了時
     */
    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // If the future failed, get() throws its failure wrapped in an ExecutionException instead
        // of returning a provider.
        cameraProvider = cameraProviderFuture.get()
        startCamera()
    }

    /**
     * 検出処理
     */
    fun onBarcodesScanned(result: List<Barcode>) {
        // With two barcodes in one result, the first sets scanHandled and then returns or
        // navigates, and the second sees the flag and breaks, so at most one barcode acts per
        // call.
        for (barcode in result) {
            if (scanHandled) break

            // The flag is set before any outcome, so detections that arrive while the dialog or
            // navigation is pending are ignored.
            scanHandled = true

            if (returnResultToWeb(barcode)) return

            val id = CommonMethod.getIdAfterPrefix(rootActivity!!, barcode.rawValue)
            // "-1" is the value that sends a code down the error path; the registry is stopped and
            // stays stopped until the dialog is closed.
            if (id.equals("-1")) {
                // IDが取得できない場合
                customLifecycle.moveToStopped()
                val title = getString(R.string.dialog_error_title)
                val message = getString(R.string.dialog_qrcode_exist_error)
                val button = getString(R.string.dialog_button_close)
                // setCancelable(false) is applied to the dialog after it is shown, so back and
                // outside taps cannot dismiss it and skip the reset in onErrorDialogClosed.
                AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button) { di: DialogInterface, i: Int ->
                            onErrorDialogClosed(di, i)
                        }
                        .show().setCancelable(false)

                return
            }

            // On success the registry is stopped and the ID is passed as QRCODE_ID to
            // qrcode_stamp, while scanHandled stays set.
            customLifecycle.moveToStopped()
            val dataBundle = Bundle()
            dataBundle.putString("QRCODE_ID", id)
            callback.navigateTo(tag, "qrcode_stamp", dataBundle)
        }
    }

    /**
     * フラグメント生成時
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tag = "OricoQRCodeScannerFragment"

        // The as cast throws ClassCastException if the host is not a RootActivityImpl.
        rootActivity = getActivity() as RootActivityImpl

        val bundle = getArguments()
        // Without this key omiseMessage stays null, and returnResultToWeb never sends a result.
        if (bundle != null && bundle.containsKey("OMISE_MESSAGE")) {
            omiseMessage = bundle.getString("OMISE_MESSAGE")
        }

        // The lifecycle property exposes the activity's lifecycle, while the registry inside is a
        // separate state that only the move methods change.
        customLifecycle = CustomLifecycle(requireActivity().lifecycle)
        customLifecycle.moveToCreated()
    }

    /**
     * フラグメント生成時のView生成時
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The loading indicator is switched on around inflation and bitmap loading, which both run
        // on the main thread.
        rootActivity!!.setLoadingDialog(true)
        val view: View = inflater.inflate(R.layout.fragment_orico_qrcode, container, false)
        setupViews(view)
        rootActivity!!.setLoadingDialog(false)
        return view
    }

    /**
     * フラグメント破棄時
     */
    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets queued analysis tasks finish but refuses new ones.
        cameraExecutor.shutdown()
    }

    /**
     * フラグメントレジューム時
     */
    override fun onResume() {
        super.onResume()

        // With no root activity the method returns early, so neither permission handling nor
        // moveToResumed runs.
        val rootActivityLocal = rootActivity ?: return
        rootActivityLocal.clearPendingFlag()

        // 左右のボタンの状態とリスナーを設定
        val home: NavigationFragment? = rootActivityLocal.homeFragment
        // The numeric states and listener codes are interpreted by NavigationFragment.
        if (home != null) {
            home.setLeftIconState(3)
            home.setLeftClickListener(3)
            home.setRightIconState(2)
            home.setRightClickListener(2)
        }

        if(rootActivityLocal.contentFragment != null) {
            // コンテントを非表示
            rootActivityLocal.setContentFragmentVisible(false)
        }

        val cameraPermission = arrayOf("android.permission.CAMERA")

        // Permission CAMERA 権限を持っているかの判定
        if (!hasCameraPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA)) {
                permissionRequested = true
                ActivityCompat.requestPermissions(requireActivity(), cameraPermission, rootActivityLocal.cameraRequestCode)
            } else if (!permissionRequested) {
                permissionRequested = true
                ActivityCompat.requestPermissions(requireActivity(), cameraPermission, rootActivityLocal.cameraRequestCode)
            }
        } else {
            // With the permission held, every resume fetches the provider again and rebinds the
            // camera.
            startCameraIfPermitted()
        }

        // The registry is moved to resumed even while the permission is still missing.
        customLifecycle.moveToResumed()
    }

    /**
     * フラグメントスタート時
     */
    override fun onStart() {
        super.onStart()
        // Clearing the flag here lets the next onResume request the permission again.
        permissionRequested = false
    }

    /**
     * フラグメントストップ時
     */
    override fun onStop() {
        super.onStop()
        customLifecycle.moveToStopped()
    }

    /**
     * currentState moves the registry straight to CREATED or RESUMED. ON_START moves it to
     * STARTED, and ON_STOP moves it down to CREATED from any higher state.
     */
    inner class CustomLifecycle(override val lifecycle: Lifecycle) : LifecycleOwner {
        private val registry = LifecycleRegistry(this)

        fun moveToCreated() {
            registry.currentState = Lifecycle.State.CREATED
        }

        fun moveToResumed() {
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun moveToStarted() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun moveToStopped() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }
}
