/*
 * Builds one pager page per member, each showing a membership card, an editable name field, an app
 * name, a barcode and a member number. The constructor starts a background fetch of home point
 * data into pointData. Every page that instantiateItem creates observes that LiveData to load the
 * card image and set up the name field; destroyItem detaches that page's observer again.
 * instantiateItem picks the barcode format from the app's barcode setting and renders the barcode
 * bitmap, falling back to encodeBarcode, which draws a ZXing BitMatrix into an ARGB bitmap.
 */
package jp.gartador.rakuen.fragment.memberpoint

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import api2.AppDispatchers
import api2.ApiResult.FetchResultSuccess
import api2.FetchResultEmpty
import api2.FetchResultFailure

import app.settings.MemberInfo
import app.ticket.TicketHelper

import repository.PointRepository

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.BasePagerAdapter
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.common.method.ViewPager
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.HomePointResponse
import jp.gartador.rakuen.network.accessor.PalletImageLoader

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import com.google.zxing.common.BitMatrix

import java.util.ArrayList
import java.util.EnumMap

import kotlinx.coroutines.launch

/**
 * The pager adapter; the activity passed in must be non-null and a RootActivityImpl, or the init
 * block throws.
 */
class MemberPointPagerAdapter(
    fragmentActivity: FragmentActivity?,
    dataMemberList: ArrayList<MemberInfo?>,
) : BasePagerAdapter() {
    private val inflater: LayoutInflater?
    private lateinit var memberNumber: String
    private var barcodeType = "0"
    private val context: Context?
    private val viewCache: SparseArray<View> = SparseArray<View>()
    /**
     * The pointData observer of each live page, keyed by position, so destroyItem can remove
     * exactly the one that page added.
     */
    private val pageObservers: SparseArray<Observer<HomePointResponse?>> = SparseArray()

    val activity: RootActivityImpl
    private val placeholderText = ""
    private val members: ArrayList<MemberInfo?>
    private val displayMetrics: DisplayMetrics
    private val resources: Resources
    /**
     * Reassigned on every instantiateItem call, so it holds the member of the most recently
     * created page, not of the visible one.
     */
    private var currentMember: MemberInfo? = null
    /**
     * Backing store for pointData, filled only by a successful fetchMemberPoint.
     */
    private val homePointData = MutableLiveData<HomePointResponse?>()

    private val barcodeBackgroundColor: Int
    private val barcodeForegroundColor: Int
    private val barcodeAltBackgroundColor: Int

    val pointData: MutableLiveData<HomePointResponse?>
        get() = this.homePointData


    init {
        this.context = fragmentActivity
        this.inflater =
            fragmentActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        this.members = dataMemberList
        this.activity = fragmentActivity as RootActivityImpl
        this.resources = activity.resources
        this.displayMetrics = activity.resources.displayMetrics
        fetchMemberPoint()

        barcodeBackgroundColor = Color.WHITE        // #FFFFFF
        barcodeForegroundColor = Color.BLACK        // #000000
        // The top byte is the alpha channel, so this white is fully transparent; encodeBarcode
        // uses it as the background when dark mode is off.
        barcodeAltBackgroundColor = 0x00FFFFFF
    }

    /**
     * Runs the repository call in the app's coroutine scope and uses postValue because it may
     * complete off the main thread. Only a success result reaches observers; failure and empty
     * results leave the previous value in place.
     */
    private fun fetchMemberPoint() {
        AppDispatchers.scope().launch {
            when (val result = PointRepository.fetchHomePoint()) {
                is FetchResultSuccess<*> -> {
                    val response = result.data as ApiResponse<*, *>?
                    pointData.postValue(response?.data as HomePointResponse?)
                }

                is FetchResultFailure -> {

                }

                is FetchResultEmpty -> {

                }
            }
        }
    }

    /**
     * Also drops the page's LiveData observer, which was registered against the activity and would
     * otherwise stay attached until the activity is destroyed.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        (container as ViewPager).removeView(view)
        viewCache.remove(position)
        pageObservers.get(position)?.let { pointData.removeObserver(it) }
        pageObservers.remove(position)
    }

    override fun getCount(): Int {
        return members.size
    }

    /**
     * Inflates a fresh card layout for each call, fills it, adds it to the container and returns
     * the view itself, which isViewFromObject relies on.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutResId = R.layout.page_list_member_point_card
        val view = inflater?.inflate(layoutResId, container, false) as ConstraintLayout

        var holder = view.tag as MemberCardViewHolder?

        if (holder == null) {
            holder = MemberCardViewHolder(view)
            view.tag = position
        }

        currentMember = members.get(position)

        // For example, with three members and single mode off this gives 2, so only the page at
        // position 2 shows the user's mobile number.
        val lastIndex = getLastIndex()
        // Each page adds its own observer on pointData, which is removed again in destroyItem.
        val observer = Observer<HomePointResponse?> { data ->
            if (data?.membershipImageFileId.toString() != "0" && data?.membershipImageFileId != null) {
                val loader = PalletImageLoader(activity)
                loader.setCallback { bitmap, _ ->
                    if (bitmap != null) {
                        holder.cardImage.setImageBitmap(bitmap)
                        holder.cardView.visibility = View.VISIBLE
                        holder.memberCard.visibility = View.VISIBLE
                    }
                }

                // Load the membership card image by its file id
                loader.loadImage(
                    activity,
                    "${data?.membershipImageFileId}",
                    "${data?.membershipImageFileId}"
                )
            } else {
                holder.cardView.visibility = View.VISIBLE
                holder.memberCard.visibility = View.VISIBLE
            }

            // Inside the observer lambda, this is the adapter, and the key listener reaches the
            // activity through it.
            val scope = this;

            // Reinstalled on every pointData emission. On an Enter key-down it hides the keyboard,
            // stores the text as the user name and navigates to the settings screen with it under
            // "NAME", returning true to consume the key; all other keys return false.
            holder.cardNameInput.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        val inputMethodManager =
                            this.activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)

                        val sb = holder.cardNameInput.text as SpannableStringBuilder
                        val editTextStr: String = sb.toString()
                        holder.cardNameInput.setText(editTextStr)
                        RootActivityImpl.memberInfo.userName = editTextStr
                        val bundle = Bundle()
                        bundle.putString("NAME", editTextStr)
                        scope.activity.navigateTo(
                            "SettingFragment",
                            "update_name", bundle
                        )
                        true
                    } else false
                } else false
            }
        }

        pointData.observe(activity, observer)
        pageObservers.put(position, observer)

        holder.cardNameInput.setText(RootActivityImpl.memberInfo.userName)

        barcodeType = RootActivityImpl.barcodeConfig.barcodeType

        holder.appNameText.text = currentMember!!.appName
        holder.barcodeImage.setOnClickListener {
            (this.activity.topFragment as jp.gartador.rakuen.fragment.TopFragment?)?.showBarcodeDialog()
        }
        // Zero-pads the mobile number to seven digits, for example 1234 becomes "0001234".
        memberNumber = String.format("%1$07d", RootActivityImpl.memberInfo.mobileNumber)
        // The last page, as given by getLastIndex, shows the padded mobile number; every other
        // page shows the member's own number.
        val memberNo: String = if (position == lastIndex) memberNumber else currentMember!!.number

        val barcodeStr: String
        var format: BarcodeFormat?

        if (barcodeType == "2") {
            barcodeStr = CommonMethod.ensureAlphaEnds(memberNo)
            format = BarcodeFormat.CODABAR
        } else {
            if (barcodeType == "1") {
                format = BarcodeFormat.EAN_13
            } else if (barcodeType == "3") {
                format = BarcodeFormat.CODE_39
            } else {
                /* CODE_128 */
                format = BarcodeFormat.CODE_128
            }
            barcodeStr = memberNo
        }

        try {
            val bitmap =
                TicketHelper.createBarcodeBitmap(barcodeStr, format, 1450, 250)

            // If the helper returns null, the barcode is redrawn with encodeBarcode as Code 128
            // from the raw memberNo, without the Codabar start and stop characters.
            val result = bitmap ?: encodeBarcode(
                memberNo,
                BarcodeFormat.CODE_128,
                1450,
                250
            )

            holder.barcodeImage.setImageBitmap(result)
        } catch (e: WriterException) {
            // nop
        }
        // A numeric member number is zero-padded to seven digits, any other is shown as it stands;
        // a null number shows as "No.0000000".
        val num = currentMember?.number ?: "0"
        holder.numberText.text = "No." + (num.toLongOrNull()?.let { String.format("%1$07d", it) } ?: num)

        container.addView(view)
        viewCache.put(position, view)

        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (view === obj)
    }

    /**
     * Returns null when ZXing rejects the format with an IllegalArgumentException. Set bits of the
     * matrix become black, and unset bits become white in dark mode or transparent otherwise.
     */
    fun encodeBarcode(
        contents: String, format: BarcodeFormat,
        width: Int, height: Int,
    ): Bitmap? {
        var writer: MultiFormatWriter? = null
        // Pass the chosen encoding to the writer as a hint
        val encoding = chooseEncoding(contents)

        var hints: MutableMap<EncodeHintType, Any>? = null

        // chooseEncoding never returns null, so this map is always built and given a character-set
        // hint.
        if (encoding != null) {
            hints = EnumMap(
                EncodeHintType::class.java
            )
            hints[EncodeHintType.CHARACTER_SET] = encoding
        }

        var result: BitMatrix? = null
        try {
            writer = MultiFormatWriter()
            result = writer.encode(contents, format, width, height, hints)
        } catch (ign: IllegalArgumentException) {
            // Unsupported format
            return null
        }

        var backgroundColor: Int
        backgroundColor = if (RootActivityImpl.appConfig.isDarkMode) {
            this.barcodeBackgroundColor
        } else {
            this.barcodeAltBackgroundColor
        }
        val w = result!!.width // width
        val h = result.height // height
        // Row-major layout matching the stride passed to setPixels: with w = 1450, cell (3, 2)
        // lands at index 2 × 1450 + 3 = 2903.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] =
                    if (result.get(x, y)) barcodeForegroundColor else backgroundColor
            }
        }

        val bitmap =
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)

        return bitmap
    }

    /**
     * Single mode, or a list of one or zero members, gives 0; otherwise it gives the last
     * position.
     */
    fun getLastIndex(): Int {
        if (activity.isSingleMode) {
            return 0
        } else if (1 < members.size) {
            return members.size - 1
        }
        return 0
    }

    /**
     * Returns "UTF-8" as soon as any character is above U+00FF; otherwise it returns an empty
     * string after scanning the whole text.
     */
    fun chooseEncoding(contents: CharSequence): String? {
        // Any character outside Latin-1 needs UTF-8
        for (i in 0 until contents.length) {
            if (contents[i] > '\u00ff') {
                return "UTF-8"
            }
        }

        return ""
    }

    /**
     * Looks up the card layout's child views once per inflated page; each findViewById cast
     * assumes the layout holds a view of that type under that id.
     */
    class MemberCardViewHolder(view: View) {
        val cardView: CardView = view.findViewById(R.id.cv_point_membership)
        val memberCard: FrameLayout = view.findViewById(R.id.member_card)
        val cardImage: ImageView = view.findViewById(R.id.img_card)
        val cardNameInput: EditText = view.findViewById(R.id.edtCardName)
        private val inputNameFrame: FrameLayout = view.findViewById(R.id.frame_input_name)
        val appNameText: TextView = view.findViewById(R.id.txt_app_name)
        val barcodeImage: ImageView = view.findViewById(R.id.img_barcode)
        val numberText: TextView = view.findViewById(R.id.tv_no)
    }

}
