/*
 * Scans QR codes with the back camera and sends the read code to publish a stamp for one spot of
 * an event. The stamp-rally layout also sends a typed keyword, and the outcome is shown in
 * dialogs. Arguments read in onCreate choose the layout and supply the event ID, the spot position
 * and the coordinates. onResume either asks for camera permission or binds a preview and a QR
 * analyzer to the fragment. A detected code sets isProcessing, which blocks further codes, and
 * starts a chain of IO coroutines: fetch event details to find the spot ID, publish, then fetch
 * details again. That chain switches to the main scope to show a stamp, error or coupon dialog,
 * and clears isProcessing only on the paths that let scanning resume.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController

import api2.FetchResultEmpty
import api2.FetchResultFailure
import api2.ApiResult
import api2.AppDispatchers

import com.google.mlkit.vision.barcode.common.Barcode

import dialog.DialogController
import dialog.DialogControllerImpl

import java.io.File
import java.util.concurrent.Executors

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.fragment.codescanner.BarcodeAnalyzer
import jp.gartador.rakuen.network.accessor.PalletImageLoader

import kotlinx.coroutines.launch

import repository.EventRepository

import app.storage.BitmapLoader
import app.storage.AppSettings

class QRCodeKeywordStampRallyFragment : AbstractCommonFragment() {

    /**
     * Separate lifecycle owner whose registry is moved to CREATED, RESUMED, STARTED or STOPPED
     * around the dialogs; it is created in onCreate, so onResume and onStop rely on that order.
     */
    private lateinit var customLifecycle: CustomLifecycle
    private var rootActivity: RootActivityImpl? = null
    private var isPermissionRequested = false
    /**
     * Gate set by the first detected code and cleared only when a fetch or publish fails or the
     * error dialog is closed without a spot detail; while true, every later scan result is
     * dropped.
     */
    private var isProcessing = false

    private lateinit var cameraPreviewView: PreviewView

    lateinit var edtKeyWord: EditText
    private var cameraControl: CameraControl? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * True selects the stamp-rally layout with a keyword field and sends its text; false selects
     * the plain QR layout with a torch button and sends no keyword.
     */
    private var isQrMode = false
    /**
     * Index into the event's spots after they are sorted by sort_order, not into the list as the
     * server returns it.
     */
    var positionSpot = 0
        private set
    private var spotIdStamped = 0
    var eventIdArg = 0
        private set
    var lat = 0.0
        private set
    var lng = 0.0
        private set
    /**
     * Single thread on which image analysis frames are handed to the barcode analyzer; it is shut
     * down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val spotLiveData = MutableLiveData<Spot>()
    private val spotStampLiveData = MutableLiveData<Spot>()
    private val loadingLiveData = MutableLiveData(false)
    private var spotIdArg: String = ""
    // スタンプを発行するスポット (並べ替えた positionSpot 番目) の ID。発行の前に読んだイベント詳細から取る
    private var spotIdPublish = 0

    var spotCount = 0
    var stampIndex = 0
    private val stampDialog: DialogController = DialogControllerImpl()

    private val errorDialog: DialogController = DialogControllerImpl()
    private val couponDialog: DialogController = DialogControllerImpl()
    var keyword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = "QRCodeCameraFragment"

        // コンテキストの期待される型へのキャスト
        rootActivity = activity as RootActivityImpl

        // Arguments must be read before onCreateView, because isQrMode decides which layout is
        // inflated there.
        readArguments()
        // Wraps the host activity's lifecycle; markCreated moves its own registry from its initial
        // state to CREATED.
        customLifecycle = CustomLifecycle(requireActivity().lifecycle)
        customLifecycle.markCreated()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The loading dialog is shown only while the layout is inflated and its images are loaded
        // and scaled, then hidden again.
        rootActivity!!.setLoadingDialog(true)

        val view = if (isQrMode) {
            inflater.inflate(R.layout.fragment_qrcode_stamp_rally, container, false)
        } else {
            inflater.inflate(R.layout.fragment_qrcode, container, false)
        }

        if (view != null) {
            setupViews(view)
        }

        rootActivity?.setLoadingDialog(false)

        return view
    }

    private fun readArguments() {
        // Each key is read only when present, so a missing argument keeps the field's default of
        // 0, 0.0, false or an empty string.
        arguments?.let { args ->
            if (args.containsKey("SPOT_ID")) {
                spotIdArg = args.getString("SPOT_ID").toString()
            }
        }
        arguments?.let { args ->
            if (args.containsKey("QR")) {
                isQrMode = args.getBoolean("QR")
            }
        }
        arguments?.let { args ->
            if (args.containsKey("POSITION_SPOT")) {
                positionSpot = args.getInt("POSITION_SPOT")
            }
        }
        arguments?.let { args ->
            if (args.containsKey("SPOT_ID_STAMPED")) {
                spotIdStamped = args.getInt("SPOT_ID_STAMPED")
            }
        }
        arguments?.let { args ->
            if (args.containsKey("EVENT_ID")) {
                eventIdArg = args.getInt("EVENT_ID")
            }
        }
        arguments?.let { args ->
            if (args.containsKey("LAT")) {
                lat = args.getDouble("LAT")
            }
        }
        arguments?.let { args ->
            if (args.containsKey("LNG")) {
                lng = args.getDouble("LNG")
            }
        }
    }

    private fun setupViews(view: View) {
        val imageView: ImageView = if (isQrMode) {
            view.findViewById(R.id.qrcode_stamp_rally_background)
        } else {
            view.findViewById(R.id.qrcode_background)
        }
        // Frame image file in the app image directory; the stamp-rally layout and the plain QR
        // layout each use their own file.
        val dir: File = if (isQrMode) {
            // QRコードの場合
            File(AppSettings.getInstance(rootActivity!!.applicationContext).getImageDirectory() + "stamprally/stamp_rally_qr_frame.png")
        } else {
            File(AppSettings.getInstance(rootActivity!!.applicationContext).getImageDirectory() + "qr/qr_frame.png")
        }

        if (isQrMode) {
            edtKeyWord = view.findViewById(R.id.edtKeyWordValidate)
            // Enter on key down hides the soft keyboard; returning false leaves the key event to
            // the EditText's own handling.
            edtKeyWord.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard()
                }
                false
            }
        }

        val previewView = view.findViewById<PreviewView>(R.id.preview_view)
        cameraPreviewView = previewView

        var qrcodeBitmap = BitmapLoader.loadBitmap(dir.absolutePath)
        // Scales by the activity zoom factor only when it is not 1.0, e.g. a 200x100 frame at 1.5
        // becomes 300x150.
        if (rootActivity!!.getZoomScale() != 1.0f) {
            qrcodeBitmap = CommonMethod.scaleBitmap(
                qrcodeBitmap,
                (qrcodeBitmap.width * rootActivity!!.getZoomScale()).toDouble(),
                (qrcodeBitmap.height * rootActivity!!.getZoomScale()).toDouble()
            )
        }
        var imgHeight: Int
        val displayHeight: Float? = rootActivity?.getScaleFactor()
        // Below 2120 the frame height is forced to 550: for a 800-pixel-high bitmap percent is
        // 0.6875, and 800 * 0.6875 gives 550. The width is kept, so the aspect ratio changes; at
        // 2120 or more the bitmap is used as loaded.
        if (displayHeight!! < 2120f) {
            imgHeight = 550
            val percent = (imgHeight.toDouble() / qrcodeBitmap.height)
            imgHeight = (qrcodeBitmap.height * percent).toInt()
            val createQRCodeBitmap =
                Bitmap.createScaledBitmap(qrcodeBitmap, qrcodeBitmap.width, imgHeight, true)
            imageView.setImageBitmap(createQRCodeBitmap)
        } else {
            imageView.setImageBitmap(qrcodeBitmap)
        }

        // Only the plain QR layout has a torch button; its on and off images are loaded and
        // zoom-scaled the same way as the frame.
        if (!isQrMode) {
            // ライトボタン処理
            val dirLightOff =
                File(AppSettings.getInstance(rootActivity!!.applicationContext).getImageDirectory() + "qr/btn_light_off.png")
            var bitmapLightOff = BitmapLoader.loadBitmap(dirLightOff.absolutePath)
            if (rootActivity!!.getZoomScale() != 1.0f) {
                bitmapLightOff = CommonMethod.scaleBitmap(
                    bitmapLightOff,
                    (bitmapLightOff.width * rootActivity!!.getZoomScale()).toDouble(),
                    (bitmapLightOff.height * rootActivity!!.getZoomScale()).toDouble()
                )
            }
            val dLightOff = BitmapDrawable(resources, bitmapLightOff)

            val dirLight =
                File(AppSettings.getInstance(rootActivity!!.applicationContext).getImageDirectory() + "qr/btn_light_on.png")
            var bitmapLight = BitmapLoader.loadBitmap(dirLight.absolutePath)
            if (rootActivity!!.getZoomScale() != 1.0f) {
                bitmapLight = CommonMethod.scaleBitmap(
                    bitmapLight,
                    (bitmapLight.width * rootActivity!!.getZoomScale()).toDouble(),
                    (bitmapLight.height * rootActivity!!.getZoomScale()).toDouble()
                )
            }
            val dLight = BitmapDrawable(resources, bitmapLight)

            // The activated state shows the light-on image and any other state shows the light-off
            // image, so toggling isActivated swaps the icon.
            val sld = StateListDrawable()
            sld.addState(intArrayOf(android.R.attr.state_activated), dLight)
            sld.addState(intArrayOf(-android.R.attr.state_activated), dLightOff)

            val lightToggleButton = view.findViewById<ImageButton>(R.id.lightButton)
            lightToggleButton.setImageDrawable(sld)

            lightToggleButton.setOnClickListener {
                // Torch is set from the state before the flip. Before the camera is bound,
                // cameraControl is null and the torch call is skipped, but the icon still flips.
                if (lightToggleButton.isActivated) {
                    cameraControl?.enableTorch(false)
                } else {
                    cameraControl?.enableTorch(true)
                }
                lightToggleButton.isActivated = !lightToggleButton.isActivated
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Without a host activity, the header, permission and camera setup are skipped, and so is
        // markResumed.
        if (rootActivity == null)
            return
        rootActivity!!.clearPendingFlag()

        if (rootActivity!!.homeFragment != null) {
            rootActivity!!.homeFragment!!.setLeftIconState(1)

            // The header back action pops this fragment off the navigation stack.
            rootActivity!!.homeFragment!!.setLeftClickAction {
                findNavController().popBackStack()
            }

            rootActivity!!.homeFragment!!.setRightIconState(4)
            rootActivity!!.homeFragment!!.setRightClickListener(4)
        }

        if (rootActivity!!.contentFragment != null) rootActivity!!.setContentFragmentVisible(false)

        val permissions = arrayOf(Manifest.permission.CAMERA)
        // Without permission, the request is made on every resume while the system would show a
        // rationale, and otherwise only once per start. The camera itself starts on a later resume
        // that finds the permission granted.
        if (!(hasCameraPermission())) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                isPermissionRequested = true
                ActivityCompat.requestPermissions(activity!!, permissions, rootActivity!!.cameraRequestCode)
            } else if (!isPermissionRequested) {
                isPermissionRequested = true
                ActivityCompat.requestPermissions(activity!!, permissions, rootActivity!!.cameraRequestCode)
            }
        } else checkCameraAndStart()

        // Runs after the camera start has been queued, whether or not permission was granted.
        customLifecycle.markResumed()
    }

    override fun onStart() {
        super.onStart()
        // Reset on each start so that the one-time request in onResume can happen again after the
        // fragment comes back to the foreground.
        isPermissionRequested = false
    }

    override fun onStop() {
        super.onStop()
        customLifecycle.dispatchStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread when the fragment is destroyed.
        executor.shutdown()
    }

    private fun requestCameraPermission() {
        // Gets the process camera provider asynchronously; the listener runs on the main thread,
        // stores the provider and then binds the camera.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(rootActivity!!)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()

            startCamera()
        }, ContextCompat.getMainExecutor(rootActivity!!))
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(rootActivity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun checkCameraAndStart() {
        // Checks the permission again before touching the camera provider.
        if (hasCameraPermission()) {
            requestCameraPermission()
        }
    }

    private fun startCamera() {
        val localCameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // --- ① カメラ切替設定 ---
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // --- ② プレビュー設定 ---
        val preview = Preview.Builder()
            .build().apply {
                // Preview frames are drawn into the PreviewView found in setupViews, so the view
                // must exist before the camera starts.
                setSurfaceProvider(cameraPreviewView.surfaceProvider)
            }

        // --- ③ QRコードReader設定 ---
        val metrics = DisplayMetrics()
        cameraPreviewView.display.getRealMetrics(metrics)
        // The analyzer looks for QR codes only and forwards a result only when it holds at least
        // one code.
        val listener = BarcodeAnalyzer(listOf(Barcode.FORMAT_QR_CODE)) { result ->
            if (result.barcodes.isNotEmpty()) {
                onBarcodesDetected(result.barcodes)
            }
        }

        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped, and
        // only the newest one waits for analysis.
        val imageAnalyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .apply {
                setAnalyzer(executor, listener)
            }

        // --- ④ バインド処理 ---
        localCameraProvider.unbindAll()

        try {
            // Bound to this fragment as lifecycle owner, so the camera follows the fragment's
            // lifecycle rather than CustomLifecycle.
            camera = localCameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageAnalyzer
            )
            // カメラコントロール参照を取得
            camera?.let { cameraControl = it.cameraControl }
        } catch (e: Exception) {
            // A bind failure only shows a short toast; camera and cameraControl keep their
            // previous values.
            Toast.makeText(rootActivity, getString(R.string.error_camera_launch_failed), Toast.LENGTH_SHORT).show()
        }
    }

    fun onBarcodesDetected(result: List<Barcode>) {
        // The return inside forEachIndexed leaves onBarcodesDetected itself, so after the first
        // code sets isProcessing, the remaining codes in the same list are not handled.
        result.forEachIndexed { _, barcode ->
            // 処理中は以降の読み取り結果を無視する
            if (isProcessing) {
                return
            }
            isProcessing = true

            val qrHash = barcode.rawValue
            if (result != null) {
                if (isQrMode) {
                    // In keyword mode the current text of the field is stored in keyword and sent
                    // with the code; reLaunchPublishCoroutine sends the same stored value again
                    // later.
                    keyword = edtKeyWord.text.toString()
                    postKeyword(qrHash.toString(), keyword)
                } else {
                    postKeyword(qrHash.toString(), null)
                }
            }
        }
    }

    private fun launchEventDetails(eventId: Int) {
        AppDispatchers.ioScope().launch {
            // On success with data, the stamp dialog is shown on the main scope; any other result
            // shows nothing and leaves isProcessing as it is.
            val result = EventRepository.fetchEventDetails(eventId)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    showStamp(result.data?.data)
                }
            }
        }
    }

    private fun reLaunchEventDetails(eventId: Int) {
        AppDispatchers.ioScope().launch {
            val result = EventRepository.fetchEventDetails(eventId)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    // Same fetch, but it ends in the coupon dialog; it is called after the stamp
                    // dialog's OK button.
                    showCoupon(result.data?.data)
                }
            }
        }
    }

    private fun launchPublishCoroutine(eventId: Int, qrHash: String?, keyword: String?, lat: Double?, lng: Double?) {
        AppDispatchers.ioScope().launch {
            // The loading flag is posted true before the publish call and false after it, whatever
            // the result.
            loadingLiveData.postValue(true)
            // Uses spotIdPublish, which postKeyword must have set before this runs.
            val result = EventRepository.publishStamp(spotIdPublish, qrHash, keyword, lat, lng)
            loadingLiveData.postValue(false)
            if (result is ApiResult.FetchResultSuccess) {
                // Success leads to the stamp dialog. Any failure fetches the details again and
                // shows the error dialog, and isProcessing stays set until that dialog is closed.
                launchEventDetails(eventId)
            } else {
                launchLoadEventStamp(eventId)
            }
        }
    }

    private fun reLaunchPublishCoroutine(eventId: Int, qrHash: String?, keyword: String?, lat: Double?, lng: Double?) {
        AppDispatchers.ioScope().launch {
            loadingLiveData.postValue(true)
            val result = EventRepository.publishStamp(spotIdPublish, qrHash, keyword, lat, lng)
            loadingLiveData.postValue(false)
            if (result is ApiResult.FetchResultSuccess) {
                launchEventDetails(eventId)
            } else {
                // Unlike launchPublishCoroutine, a failure here only clears isProcessing so
                // scanning resumes, and no dialog is shown.
                isProcessing = false
            }
        }
    }

    /**
     * The event details are fetched first only to gate the publish call; on ApiFailure or ApiError
     * nothing follows and isProcessing is cleared, so scanning can continue.
     */
    private fun postKeyword(qrHash: String, keyword: String?) {
        AppDispatchers.ioScope().launch {
            // API呼び出し
            val result = EventRepository.fetchEventDetails(eventIdArg)

            when (result) {
                is ApiResult.FetchResultSuccess -> {
                    // Sorts spots by sort_order and takes the one at positionSpot. With sort
                    // orders 3, 1, 2 and positionSpot 1, this is the spot with sort order 2; a
                    // missing spot or missing data gives 0.
                    spotIdPublish = result.data?.data?.eventDetails?.spots?.sortedWith(compareBy { it.sort_order })?.getOrNull(positionSpot)?.id ?: 0
                    // Publishing starts from the main scope but runs its own IO coroutine.
                    AppDispatchers.mainScope().launch {
                        launchPublishCoroutine(eventIdArg, qrHash, keyword, lat, lng)
                    }
                }
                is FetchResultFailure -> {
                    isProcessing = false
                }
                is FetchResultEmpty -> {
                    isProcessing = false
                }
            }
        }
    }

    // キーボードを非表示にするメソッド
    private fun hideKeyboard() {
        // Only a view that currently has focus can hand over the window token needed to hide the
        // keyboard.
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val currentFocus = activity?.currentFocus
        if (currentFocus != null) {
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    private fun launchLoadEventStamp(it: Int) {
        AppDispatchers.ioScope().launch {
            // The details are fetched again so the error dialog can decide by the spot's publish
            // types; a failed fetch shows no dialog.
            val result = EventRepository.fetchEventDetails(it)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    showErrorDialog(result.data?.data)
                }
            }
        }
    }

    private fun showErrorDialog(dataResponse: EventDetailsResponse?) {
        // Moves CustomLifecycle to stopped while the error dialog is open.
        customLifecycle.dispatchStop()
        val title = getString(R.string.dialog_error_title)
        val message = getString(R.string.dialog_qrcode_exist_error)
        val btnCaption = getString(R.string.dialog_button_close)

        AlertDialog.Builder(rootActivity!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(btnCaption) { dialog, _ ->

                val spots = dataResponse?.eventDetails?.spots
                // The dialog cannot be cancelled, so closing it always goes through this button.
                val spotsSorted = spots?.sortedWith(compareBy { it.sort_order })
                // get throws if positionSpot is outside the sorted list.
                val spot = spotsSorted?.get(positionSpot)

                // A spot that also allows keyword or GPS publishing leads to the spot detail
                // dialog. Otherwise scanning resumes and CustomLifecycle is started again.
                if (spot?.is_stamp_published_type_keyword == 1 || spot?.is_stamp_published_type_gps == 1)
                {
                    dialog.dismiss()
                    showSpotDetail(dataResponse)
                }
                else
                {
                    dialog.dismiss()
                    isProcessing = false
                    customLifecycle.dispatchStart()
                }
            }
            .show().setCancelable(false)
    }

    private fun showCoupon(data: EventDetailsResponse?) {
        // Pops back to stampRallyFragment and keeps it on the stack, then closes the stamp dialog
        // before the coupon dialog appears.
        findNavController().popBackStack(R.id.stampRallyFragment, false)
        stampDialog.dismiss()
        if (data != null) {
            val spotsSorted = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })
            // Same sorted-spot lookup as the stamp dialog, so the coupon belongs to the spot that
            // was stamped.
            val spot = spotsSorted[positionSpot]

            couponDialog.create(
                requireContext(),
                R.style.AlertDialog_AppCompat_FULLSCREEN,
                {},
                {
                    setView(R.layout.dialog_stamp)

                    show().apply {
                        setButtonClick(R.id.btnOk) {
                            dismiss()
                        }

                        setTextView(R.id.tvTitle, spot.title)
                        // The spot's reward text stands for the coupon; a spot without one shows no
                        // text.
                        setTextView(R.id.tvInformationContent, spot.reward_description ?: "")
                        // Reward image is loaded by URL and the stamp image from storage; a spot
                        // without a reward image ID passes null.
                        setImageViewByURL(R.id.ivImage, spot.reward_image_id?.toString())
                        setImageViewByStorage(R.id.ivStamp, spot.stamp_image_id.toString())
                        // Expiration line is the start date, the appendix string and the end date
                        // joined by spaces.
                        setTextView(R.id.tvExpirationInformation, "${data.eventDetails.event_start_date} ${getString(R.string.stamp_coupon_expiration_date_appendix)} ${data.eventDetails.event_end_date}")

                    }
                },
                {}
            )

            couponDialog.show()
        }
    }

    private fun showSpotDetail(data: EventDetailsResponse?) {
        if (data != null) {
            val spotsSorted = data.eventDetails?.spots?.sortedWith(compareBy { it.sort_order })
            val spot = spotsSorted?.get(positionSpot)
            // Stops CustomLifecycle and clears any earlier state of errorDialog before building it
            // again.
            customLifecycle.dispatchStop()
            errorDialog.reset()

            errorDialog.create(
                requireContext(),
                R.style.AlertDialog_AppCompat_FULLSCREEN,
                {},
                {
                    setView(R.layout.dialog_stamp)

                    show().apply {
                        setTextView(R.id.tvTitle, spot?.title)
                        setButtonClick(R.id.btnOk) {
                            dismiss()
                            // OK publishes again for the same spot with no QR hash, sending only
                            // the stored keyword and the coordinates.
                            reLaunchPublishCoroutine(eventIdArg, null, keyword, lat, lng)
                        }
                    }
                },
                {}
            )

            errorDialog.show()
        }
    }

    private fun showStamp(data: EventDetailsResponse?) {
        if (data != null) {
            // Both images are loaded before the dialog is built: the spot image first, then the
            // stamp icon inside its callback, and the dialog inside the second callback.
            val spotsSorted = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })
            val spot = spotsSorted[positionSpot]
            val accessor = PalletImageLoader(requireActivity())
            accessor.setCallback { spotImage, _ ->
                val accessor2 = PalletImageLoader(requireActivity())
                accessor2.setCallback { stampIcon, _ ->
                    stampDialog.create(
                        requireContext(),
                        R.style.AlertDialog_AppCompat_FULLSCREEN,
                        {},
                        {
                            setView(R.layout.dialog_stamp_rally)

                            show().apply {
                                setImageView(R.id.imgSpotImage, spotImage)
                                setImageView(R.id.imgStampIcon, stampIcon)
                                setButtonClick(R.id.btnOk) {
                                    dismiss()
                                    // OK closes the stamp dialog and fetches the details again to
                                    // show the coupon.
                                    reLaunchEventDetails(eventIdArg)
                                }
                            }
                        },
                        {}
                    )
                    stampDialog.show()
                }
                // The stamp image ID is passed twice to loadImage, as the second and the third
                // argument.
                accessor2.loadImage(activity, spot.stamp_image_id.toString(), spot.stamp_image_id.toString())
            }
            accessor.loadImage(activity, spot.image_id.toString(), spot.image_id.toString())
        }
    }

    // 親画面のライフサイクルを返しつつ、独自に状態を通知するライフサイクル
    inner class CustomLifecycle(lifecycle: Lifecycle) : LifecycleOwner {

        /**
         * Registry with this object as owner; it records states set by the fragment but is not
         * returned as the lifecycle.
         */
        private val registry = LifecycleRegistry(this)
        private val lifeCycleRef: Lifecycle

        init {
            lifeCycleRef = lifecycle
        }
        /**
         * Reports the host activity's lifecycle as this owner's lifecycle, not the registry's
         * state.
         */
        override val lifecycle: Lifecycle get() {
            return lifeCycleRef
        }
        fun markCreated() {
            registry.currentState = Lifecycle.State.CREATED
        }
        fun markResumed() {
            registry.currentState = Lifecycle.State.RESUMED
        }
        /**
         * ON_START moves the registry to STARTED, e.g. back from CREATED after dispatchStop.
         */
        fun dispatchStart() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        /**
         * ON_STOP moves the registry down to CREATED.
         */
        fun dispatchStop() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }
}
