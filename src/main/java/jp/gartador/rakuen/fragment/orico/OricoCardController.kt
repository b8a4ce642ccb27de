/*
 * Builds and refreshes a card panel inside a fixed-height FrameLayout: a background image plus an
 * overlay picked by the login state (spinner, login button or card details). createCardView
 * creates the container once and fills it again on each call. refresh asks the shared
 * CardViewModel for the login state, and the collector started in init stores each tagged result
 * in loginState and redraws through showCardContent. Card taps and the login button end in
 * openUrl, which hands a URL bundle to the activity's navigateTo. A state that arrives before
 * createCardView has built the container is only stored, not drawn.
 */
package jp.gartador.rakuen.fragment.orico

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.storage.AppSettings
import app.storage.BitmapLoader
import app.storage.DensityUtil
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import jp.gartador.rakuen.omiseapp.viewmodel.external.CardViewModel
import kotlinx.coroutines.launch

/**
 * viewModel comes from a ViewModelProvider scoped to rootActivity, so every user of CardViewModel
 * in the same activity gets the same instance and the same state flow.
 */
class OricoCardController(private val rootActivity: RootActivityImpl) {
    /**
     * Created by the first createCardView call and reused afterwards; while it is null,
     * showCardContent draws nothing.
     */
    private var cardContainer: FrameLayout? = null
    /**
     * Replaced by a new view on every createCardView call. Posted background callbacks read this
     * property when they run, so they style whichever view it holds at that moment.
     */
    var cardImageView: ShapeableImageView? = null
        private set
    private var cardDetailView: OricoCardView? = null
    /**
     * Assigned only when a Logout overlay is built; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginButton: ImageButton
    private lateinit var circularProgress: CircularProgressIndicator
    /**
     * Starts as a default OricoCardData. The collector replaces the whole object on each
     * login-state result, while refresh changes only its loginState field.
     */
    private var loginState: OricoCardData? = OricoCardData()
    val viewModel: CardViewModel =
        ViewModelProvider(rootActivity, CardViewModel.CardViewModelFactory(rootActivity)).get(
            CardViewModel::class.java
        )
    init {

        // Collection starts as soon as the controller is constructed and runs while the activity
        // is at least CREATED; repeatOnLifecycle cancels it when the activity is destroyed.
        rootActivity.lifecycleScope.launch {
            rootActivity.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.state.collect { state ->
                    when (state) {
                        is UiState.Error -> {}
                        is UiState.ErrorWithTagData -> {
                            // The tag names the request that produced the result and is cast to
                            // String; tags not listed fall through with no effect. A failed
                            // service check opens the not-found page.
                            when (state.tag as String) {
                                "requestServiceState" -> {
                                    openUrl(RootActivityImpl.current_app.ORICO_NOT_FOUND_URL())
                                }
                                "requestLoginState" -> {
                                    // An error result still carries OricoCardData, so the panel is
                                    // redrawn with whatever state that object reports.
                                    loginState = state.data as OricoCardData?
                                    showCardContent()
                                }
                                "requestCardImage" -> {}
                            }
                        }

                        is UiState.Idle -> {}
                        is UiState.Loading -> {}
                        is UiState.SuccessWithData -> {}
                        is UiState.SuccessWithTagData -> {
                            when (state.tag as String) {
                                "requestServiceState" -> {
                                    // A successful service check, started from onCardTapped, opens
                                    // the card info page.
                                    openUrl(RootActivityImpl.current_app.ORICO_CARD_INFO_URL())
                                }
                                "requestLoginState" -> {
                                    loginState = state.data as OricoCardData?
                                    showCardContent()
                                }
                                "requestCardImage" -> {}
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /** 情報を更新 */
    fun refresh(isShowLoading: Boolean) {
        // ローディングを表示
        if (isShowLoading) {
            // Runs only when a state object exists: its loginState becomes Loading and the panel
            // is redrawn at once, so the spinner stays until the requestLogin result comes back
            // through the collector in init.
            loginState?.let {
                it.loginState = OricoLoginState.Loading
                showCardContent()
            }
        }
        // ログイン状態を要求
        viewModel.requestLogin(rootActivity.container_app_id)
    }

    /** カード画面の表示 */
    fun createCardView(cardImageView: ImageView): FrameLayout {
        if (cardContainer == null) {
            // Height is (536 * scaleFactor2 * zoomScale) truncated, then multiplied by
            // displayConfig.scaleFactor and truncated again; for example, size 1.5 and scaleFactor
            // 2.0 give 804, then 1608 px. Width matches the parent.
            val size = rootActivity.scaleFactor2 * rootActivity.zoomScale
            val cardHeightPx = ((536 * size).toInt() * RootActivityImpl.displayConfig.scaleFactor).toInt()
            cardContainer = FrameLayout(rootActivity)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                cardHeightPx
            )
            cardContainer!!.layoutParams = params
            cardContainer!!.setBackgroundColor(Color.rgb(253, 253, 253))
        }
        cardContainer?.let {
            // A view can have only one parent, so the reused container is detached from its
            // previous parent before it is returned, and emptied so the new views are not stacked
            // on old ones.
            if (it.parent != null) {
                val parentContainer = it.parent as ViewGroup
                parentContainer.removeView(it)
            }
            it.removeAllViews()
        }
        // ShapeableImageView 初期化
        val localCardImageView = ShapeableImageView(rootActivity)
        this.cardImageView = localCardImageView
        // The local bitmap is set at once but kept INVISIBLE. The view model's callback then
        // styles the view, swaps in its own bitmap and makes it VISIBLE; post queues that work on
        // the view's message queue on the main thread.
        localCardImageView.setImageBitmap(loadCardBackground())
        localCardImageView.visibility = View.INVISIBLE
        viewModel.loadCardBackground { rounded, bitmap ->
            // カードサイズを調整
            this.cardImageView?.post {
                applyCardStyle(rounded)
                this.cardImageView!!.setImageBitmap(bitmap)
                this.cardImageView!!.visibility = View.VISIBLE
            }
        }
        // In this method cardImageView names the parameter, which shadows the property, so the
        // argument is the view added here, while the property holds localCardImageView.
        cardContainer!!.addView(cardImageView)

        // 状態に当てはまるカード表示を行う
        when (loginState!!.loginState) {
            OricoLoginState.Loading  -> {
                // ローディング
                val loadingLayout = LayoutInflater.from(rootActivity).inflate(
                    R.layout.orico_card_loading,
                    null
                )

                circularProgress = loadingLayout.findViewById<View>(R.id.circular_progress) as CircularProgressIndicator
                // Same spinner colour as in showCardContent.
                circularProgress.setIndicatorColor(
                    Color.parseColor(
                        "#FE3A00"
                    )
                )
                cardContainer!!.addView(loadingLayout)

            }
            OricoLoginState.Logout -> {
                // 未ログイン状態
                val loginLayout = LayoutInflater.from(rootActivity).inflate(
                    R.layout.orico_card_login,
                    null
                )
                // The button image is read from the app's image directory and, as in
                // loadCardBackground, scaled by zoomScale when that differs from 1.
                var loginImage = BitmapLoader.loadBitmap(
                    File(
                        AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + "home_card_login.png"
                    ).absolutePath
                )
                if (rootActivity.zoomScale != 1f) {
                    val newWidth = (loginImage.width * rootActivity.zoomScale).toDouble()
                    val newHeight = (loginImage.height * rootActivity.zoomScale).toDouble()
                    loginImage = CommonMethod.scaleBitmap(loginImage, newWidth, newHeight)
                }
                loginButton = loginLayout.findViewById(R.id.login_imageButton)
                loginButton.background = null
                loginButton.setImageBitmap(loginImage)
                loginButton.setOnClickListener {
                    openLoginPage()
                }
                cardContainer!!.addView(loginLayout)

            }
            OricoLoginState.Login -> {
                // ログイン状態
                cardDetailView = OricoCardView(rootActivity, null, 0, getMaskColor(), getTextColor())
                cardDetailView?.apply {
                    setCardNumberLabel(rootActivity.getString(R.string.orico_card_number_label))
                    setCardNumber(loginState!!.cardNumber!!)
                    // When cardNumber equals the no-registered-cards string resource, its text
                    // size is set to 16f; otherwise the view's own size stays.
                    if (loginState!!.cardNumber == rootActivity.getString(R.string.orico_no_registered_cards)) {
                        setCardNumberTextSize(16f)
                    }
                    setShopMembershipNumberLabel(rootActivity.getString(R.string.orico_shop_membership_number_label))
                    setShopMembershipNumber(loginState!!.shopMembershipNumber!!)
                    setCardName(loginState!!.cardName!!)
                    // カードビューを追加する
                    cardContainer!!.addView(this)
                }

                // As at the addView above, this listener goes on the parameter view, not on the
                // property.
                cardImageView.setOnClickListener { onCardTapped() }
            }
            OricoLoginState.None -> {}
        }

        // Always sends a fresh login request without switching to Loading, so the panel built
        // above stays until the result triggers showCardContent.
        refresh(false)

        return cardContainer!!
    }

    /** カードのタイプに応じてマスク色を設定 */
    private fun getMaskColor(): String {
        // Silver, Orange, and Original unless viewModel.themeColor is exactly "#fff" get alpha 7F
        // over black; every other case gets the same alpha over white. This is a plain string
        // match, so "#FFF" or "#ffffff" take the black branch.
        return when (loginState!!.cardType) {
            OricoColor.Silver -> "#7F000000"
            OricoColor.Orange -> "#7F000000"
            OricoColor.Original -> {
                if (viewModel.themeColor != "#fff") {
                    "#7F000000"
                } else {
                    "#7FFFFFFF"
                }
            }
            else -> "#7FFFFFFF"
        }
    }

    /** カードのタイプに応じて文字色を設定 */
    private fun getTextColor(): String {
        // Matches getMaskColor branch for branch: black text where the mask is black, white text
        // where it is white.
        return when (loginState!!.cardType) {
            OricoColor.Silver -> "#000000"
            OricoColor.Orange -> "#000000"
            OricoColor.Original -> {
                if (viewModel.themeColor != "#fff") {
                    "#000000"
                } else {
                    "#FFFFFF"
                }
            }
            else -> "#FFFFFF"
        }
    }

    /** カード背景画像を読み込む */
    private fun loadCardBackground(): Bitmap {
        // Example: a 600x380 bitmap at zoomScale 1.5 is passed to scaleBitmap as 900.0 x 570.0; at
        // zoomScale 1 the loaded bitmap is returned unchanged.
        var cardImage = BitmapLoader.loadBitmap(
            File(
                AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + "home_card_bg.png"
            ).absolutePath
        )

        if (rootActivity.zoomScale != 1f) {
            val newWidth = (cardImage.width * rootActivity.zoomScale).toDouble()
            val newHeight = (cardImage.height * rootActivity.zoomScale).toDouble()
            cardImage = CommonMethod.scaleBitmap(cardImage, newWidth, newHeight)
        }
        return cardImage
    }

    /** カードタップ時 */
    private fun onCardTapped() {
        // checkService's result comes back through the collector under the requestServiceState tag
        // and opens the info page or the not-found page; without hasMember the passcode dialog is
        // shown instead.
        if (viewModel.hasMember) {
            // サービス状態を要求
            viewModel.checkService()
        } else {
            // OPT認証ダイアログ
            showPasscodeDialog()
        }
    }

    /** ログインボタン押下時 */
    private fun openLoginPage() {
        openUrl(RootActivityImpl.current_app.ORICO_LOGIN_URL())
    }

    /** webView open */
    private fun openUrl(url: String) {
        // Extras for the screen that navigateTo opens: MOVE_URL carries the address, and ACCESS
        // and SETTING are both passed as "1".
        val fragmentBinder = Bundle().apply {
            putString("MOVE_URL", url)
            putString("ACCESS", "1")
            putString("SETTING", "1")
        }
        rootActivity.navigateTo(
            "OricoCardView",
            "move_web",
            fragmentBinder
        )
    }

    /** Applies custom style based on the configuration */
    private fun applyCardStyle(rounded: Boolean) {
        // Both branches give the image MATCH_PARENT size in the container and differ only in
        // margins, corner shape and scale type. Rounded uses 24 dp side and 15 dp top and bottom
        // margins, 14 dp corners, and CENTER_CROP, which fills the inset area and crops any
        // overflow.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        if (rounded) {
            // If rounded is true, set margins and corner radius
            layoutParams.setMargins(
                DensityUtil.dpToPxCeil(24f),  // Left
                DensityUtil.dpToPxCeil(15f),  // Top
                DensityUtil.dpToPxCeil(24f),  // Right
                DensityUtil.dpToPxCeil(15f)   // Bottom
            )
            // cardImageView here is the property, that is, the view most recently created by
            // createCardView.
            cardImageView!!.layoutParams = layoutParams
            val shapeAppearanceModel = com.google.android.material.shape.ShapeAppearanceModel
                .builder()
                .setAllCorners(com.google.android.material.shape.CornerFamily.ROUNDED, DensityUtil.dpToPxCeil(14f).toFloat())
                .build()
            cardImageView!!.shapeAppearanceModel = shapeAppearanceModel
            cardImageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            // If rounded is false, set no margin and no corner radius
            layoutParams.setMargins(
                DensityUtil.dpToPxCeil(0f),
                DensityUtil.dpToPxCeil(0f),
                DensityUtil.dpToPxCeil(0f),
                DensityUtil.dpToPxCeil(0f)
            )
            cardImageView!!.layoutParams = layoutParams
            // Cut corners of size 0 leave the image square-cornered. With no margins, FIT_CENTER
            // shows the whole bitmap inside the full container and leaves bands where the aspect
            // ratios differ.
            val shapeAppearanceModel = com.google.android.material.shape.ShapeAppearanceModel
                .builder()
                .setAllCorners(
                    com.google.android.material.shape.CornerFamily.CUT,
                    0f
                )
                .build() // No rounding
            cardImageView!!.shapeAppearanceModel = shapeAppearanceModel
            cardImageView!!.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /** OPTダイアログを表示 */
    private fun showPasscodeDialog() {
        val data = CustomDialogData()
        data.title = rootActivity.getString(R.string.orico_passcode_dialog_title)
        data.message = rootActivity.getString(R.string.orico_passcode_dialog_message)
        data.buttonTitle = rootActivity.getString(R.string.orico_passcode_dialog_button_title)
        // The dialog reports its action through this listener, which dismisses the dialog it is
        // given, if any, and then opens the passcode registration page.
        data.listener = object : OricoFragmentListener {
            override fun onFragmentChanged(dialogFragment: DialogFragment?) {
                dialogFragment?.dismiss()
                openUrl(RootActivityImpl.current_app.ORICO_REGIST_PASSCODE_URL()) // webView open
            }
        }
        val dialog = CustomAlertDialogFragment.create(
            rootActivity,
            data
        )
        // Shown through the activity's fragment manager under the tag "CustomAlertDialog".
        dialog.show(rootActivity.supportFragmentManager, "CustomAlertDialog")
    }

    // カード内容を更新（カード自体を再作成しない）
    fun showCardContent() {
        // Before createCardView there is no container yet: the state is kept for createCardView.
        if (cardContainer == null) return
        // removeAllViews also detaches cardImageView, which lets it be added again below without a
        // second-parent error. Unlike createCardView, this keeps the container and the image view
        // and leaves their visibility as it was.
        cardContainer!!.removeAllViews()
        // The background is requested again on every redraw and applied through post, just as in
        // createCardView.
        viewModel.loadCardBackground { rounded, bitmap ->
            // カードサイズを調整
            cardImageView?.post {
                applyCardStyle(rounded)
                cardImageView!!.setImageBitmap(bitmap)
            }
        }
        cardContainer!!.addView(cardImageView)
        when (loginState!!.loginState) {
            OricoLoginState.Login -> {
                // 既存のカード詳細を再利用せず新しく作る
                cardDetailView = OricoCardView(rootActivity, null, 0, getMaskColor(), getTextColor())
                cardDetailView?.apply {
                    setCardNumberLabel(rootActivity.getString(R.string.orico_card_number_label))
                    setCardNumber(loginState!!.cardNumber!!)
                    if (loginState!!.cardNumber == rootActivity.getString(R.string.orico_no_registered_cards)) {
                        setCardNumberTextSize(16f)
                    }
                    setShopMembershipNumberLabel(rootActivity.getString(R.string.orico_shop_membership_number_label))
                    setShopMembershipNumber(loginState!!.shopMembershipNumber!!)
                    setCardName(loginState!!.cardName!!)
                    cardContainer!!.addView(this)
                    // カードタップのイベントも再設定
                    this@OricoCardController.cardImageView!!.setOnClickListener { onCardTapped() }
                }
            }
            OricoLoginState.Logout -> {
                // 未ログイン状態
                val loginLayout = LayoutInflater.from(rootActivity).inflate(
                    R.layout.orico_card_login,
                    null
                )
                var loginImage = BitmapLoader.loadBitmap(
                    File(
                        AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + "home_card_login.png"
                    ).absolutePath
                )
                if (rootActivity.zoomScale != 1f) {
                    val newWidth = (loginImage.width * rootActivity.zoomScale).toDouble()
                    val newHeight = (loginImage.height * rootActivity.zoomScale).toDouble()
                    loginImage = CommonMethod.scaleBitmap(loginImage, newWidth, newHeight)
                }
                loginButton = loginLayout.findViewById(R.id.login_imageButton)
                loginButton.background = null
                loginButton.setImageBitmap(loginImage)
                loginButton.setOnClickListener {
                    openLoginPage()
                }
                cardContainer!!.addView(loginLayout)

            }
            // Shown after refresh(true) marks the state Loading, until the login result replaces
            // loginState.
            OricoLoginState.Loading -> {
                // ローディング
                val loadingLayout = LayoutInflater.from(rootActivity).inflate(
                    R.layout.orico_card_loading,
                    null
                )
                circularProgress = loadingLayout.findViewById<View>(R.id.circular_progress) as CircularProgressIndicator
                circularProgress.setIndicatorColor(
                    Color.parseColor(
                        "#FE3A00"
                    )
                )
                cardContainer!!.addView(loadingLayout)

            }
            // None leaves only the background image in the container.
            OricoLoginState.None -> {}
        }
    }

    companion object

}
