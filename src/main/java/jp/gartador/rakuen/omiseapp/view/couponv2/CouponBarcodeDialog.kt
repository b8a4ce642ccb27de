/*
 * Shows a coupon's code as a barcode or QR image inside a dialog. onCreate reads the code text and
 * a type ordinal from the fragment arguments. onCreateDialog then inflates the layout, binds its
 * views, attaches the button listeners and renders the image, so the arguments must already be
 * parsed by that point. The view model is shared with the hosting activity. Closing or dismissing
 * the dialog asks it to refresh used-coupon state, and the second button asks it to reload used
 * coupons.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.google.zxing.EncodeHintType
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.BarcodeType
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import timber.log.Timber
import app.storage.DensityUtil

class CouponBarcodeDialog : DialogFragment() {
    /**
     * Scoped to the activity, so refresh and reload calls reach the same instance the hosting
     * screens use.
     */
    private val viewModel: CouponViewModel by activityViewModels()
    private lateinit var barcode: String
    private lateinit var codeType: BarcodeType

    private lateinit var dialogView: View
    private lateinit var closeButton: ImageButton
    private lateinit var codeImageView: ImageView
    private lateinit var brightButton: ImageButton

    companion object {
        fun newInstance(): CouponBarcodeDialog {
            return CouponBarcodeDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            barcode = bundle.getString("coupon_barcode_code", "")
            codeType = codeTypeFromOrdinal(bundle.getInt("coupon_barcode_type", 0))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Views are bound here, before setupListeners, because the lateinit fields are read there
        // and in renderBarcode.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.coupon_barcode_dialog, null, false).apply {
            closeButton = findViewById(R.id.close_button)!!
            codeImageView = findViewById(R.id.coupon_code_image)!!
            brightButton = findViewById(R.id.bright_button)!!
        }
        val builder = AlertDialog.Builder(activity, R.style.MyDialog).apply {
            setView(dialogView)
        }
        setupListeners()
        return builder.create().apply {
            // Applies a half-strength dim behind the dialog.
            window?.setDimAmount(0.5f)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // the view that onCreateDialog wired; the dialog shows this view
        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including ones not started by the close button.
        viewModel.refreshUsedCouponsState()
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.apply {
                // Set in onStart because the dialog's window only takes this layout once the
                // dialog is shown; width fills the screen and height follows the content.
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
        }
    }

    private fun setupListeners() {
        closeButton.setOnClickListener {
            onCloseClicked(it)
        }
        brightButton.setOnClickListener {
            onBrightClicked(it)
        }
        // The image is rendered once, while the dialog is being created.
        renderBarcode()
    }

    private fun onCloseClicked(view: View) {
        viewModel.refreshUsedCouponsState()
        // dismiss() also leads to onDismiss, which calls refreshUsedCouponsState again.
        dismiss()
    }

    private fun onBrightClicked(view: View) {
        viewModel.reloadUsedCoupons()
    }

    private fun renderBarcode() {
        try {
            // Sizes are in dp: QR codes are square at 140 by 140, and every other type is a 200 by
            // 70 strip.
            val imageSize = if (codeType == BarcodeType.QR_CODE) {
                (140f to 140f)
            } else {
                (200f to 70f)
            }
            // A zero margin lets the code fill the bitmap without an extra quiet border from the
            // encoder.
            val hintMap = mapOf<EncodeHintType, Any>(
                Pair(EncodeHintType.MARGIN, 0)
            )
            // The dp sizes are converted to pixels using the view model's root activity before
            // encoding.
            val width = DensityUtil.dpToPx(viewModel.rootActivity, imageSize.first)
            val height = DensityUtil.dpToPx(viewModel.rootActivity, imageSize.second)
            val image = codeType.encode(
                width = width,
                height = height,
                contents = this.barcode,
                hints = hintMap,
            )
            codeImageView.setImageBitmap(image)
        } catch (ex: Exception) {
            // Any encoding failure, such as contents the chosen format rejects, is only logged,
            // and the image view is left without a bitmap.
            Timber.tag("CouponBarcodeDialog").e(ex, "error: ")
        }
    }

    /**
     * Maps a stored ordinal back to its BarcodeType by comparing it with each constant's ordinal;
     * a value that matches none, such as -1, falls back to CODE_128.
     */
    private fun codeTypeFromOrdinal(index: Int): BarcodeType {
        return when (index) {
            BarcodeType.EAN_8.ordinal -> {
                BarcodeType.EAN_8
            }
            BarcodeType.UPC_E.ordinal -> {
                BarcodeType.UPC_E
            }
            BarcodeType.EAN_13.ordinal -> {
                BarcodeType.EAN_13
            }
            BarcodeType.UPC_A.ordinal -> {
                BarcodeType.UPC_A
            }
            BarcodeType.QR_CODE.ordinal -> {
                BarcodeType.QR_CODE
            }
            BarcodeType.CODE_39.ordinal -> {
                BarcodeType.CODE_39
            }
            BarcodeType.CODE_93.ordinal -> {
                BarcodeType.CODE_93
            }
            BarcodeType.CODE_128.ordinal -> {
                BarcodeType.CODE_128
            }
            BarcodeType.ITF.ordinal -> {
                BarcodeType.ITF
            }
            BarcodeType.PDF_417.ordinal -> {
                BarcodeType.PDF_417
            }
            BarcodeType.CODABAR.ordinal -> {
                BarcodeType.CODABAR
            }
            BarcodeType.DATA_MATRIX.ordinal -> {
                BarcodeType.DATA_MATRIX
            }
            BarcodeType.AZTEC.ordinal -> {
                BarcodeType.AZTEC
            }
            else -> {
                BarcodeType.CODE_128
            }
        }
    }
}
