/*
 * Shows one coupon in full and lets the user favorite it, use it, copy its code and enlarge its
 * barcode or QR code. onCreate reads the coupon and page type from the arguments. onCreateView
 * starts collectors on the shared CouponViewModel's favorites, list and detail flows and sets up
 * the shared element transition; onViewCreated then names the transition views and binds every
 * section through bindContent. Flow results change the mutable object held in the coupon field and
 * rebind the affected sections, and a SuccessTimeUp result on the detail flow pops this screen.
 * While the coupon is available, a countdown ticker posted on a main-thread Handler runs and, when
 * it finishes, calls showCouponDetail on the view model.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.SharedElementCallback
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.zxing.EncodeHintType
import app.binding.FragmentCouponv2DetailBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.AnalyticsLogger
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.BarcodeType
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.service.ImageLoader
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.ListResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.storage.setOnClickDebounced
import app.storage.setOnClickDebouncedWithListener
import app.storage.setOnDebouncedClick
import app.storage.ButtonTint
import app.storage.DensityUtil
import timber.log.Timber
import java.util.regex.Pattern

/**
 * The coupon and page type ride in the arguments; the list page to signal cannot be saved, so a
 * detail made anew from saved state has none.
 */
class CouponDetailFragment(
    private val currentPageFragment: Fragment? = null
) :
    AbstractCommonFragment() {

    /**
     * Set in onCreate from the host activity. The view model factory reads it, and the view model
     * is first touched in onCreateView, so that access must not move before onCreate.
     */
    private lateinit var rootActivity: RootActivityImpl

    /** ViewModel（Activity単位で共有） */
    private val viewModel: CouponViewModel by activityViewModels {
        // Made here only for a detail restored after the process ended, as the coupon screen makes it
        val store = CouponListManager(rootActivity.applicationContext)
        // The repository and the view model are given the same CouponListManager instance, so both
        // work on one store.
        CouponViewModel.CouponViewModelFactory(rootActivity, CouponRepository(store), store)
    }

    /** ViewBinding */
    private var binding: FragmentCouponv2DetailBinding? = null
    /**
     * Throws IllegalStateException while binding is null, that is before onCreateView or after
     * onDestroy; the bind methods call it only after their coupon check has passed.
     */
    private fun requireBinding() = checkNotNull(binding)

    /** クーポンデータ（引数から受け取る） */
    private var coupon: CouponData? = null

    /**
     * Set in onCreate through ImageLoader.getOrCreate; bindImage uses it to load the coupon image
     * from inside coroutineScope.
     */
    private lateinit var imageLoaderService: ImageLoader

    /** 表示中のページ種別 */
    private var couponPageType: Int = CouponFilter.ALL.type

    /** 有効期限カウントダウン */
    private var countdownTimer: CountdownTicker? = null
    /**
     * A scope on the default dispatcher that is built here rather than taken from the fragment or
     * view lifecycle; bindImage launches image loads in it, and the loader's callback posts back
     * to the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * The countdown ticker is posted and removed on this one main-looper handler, so
     * removeCallbacks in stopCountdown and startCountdown finds the runnable that was posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tag set here is used later as the Timber log tag and as the source name passed by
        // UrlClickableSpan when it navigates.
        tag = CouponDetailFragment::class.simpleName

        // The host must be a RootActivityImpl; the cast throws ClassCastException otherwise.
        rootActivity = activity as RootActivityImpl
        imageLoaderService = ImageLoader.getOrCreate(rootActivity)

        // 引数から coupon / couponPageType を取得
        coupon = if (Build.VERSION.SDK_INT >= 33) {
            // Android 13+ は Class を渡す新API
            arguments?.getParcelable("coupon_v2_data_key", CouponData::class.java)
        } else {
            // Android 12以下は従来API
            @Suppress("DEPRECATION")
            arguments?.getParcelable("coupon_v2_data_key")
        }

        // Missing arguments and a missing key both fall back to CouponFilter.ALL.type.
        couponPageType = arguments?.getInt("coupon_page_type", CouponFilter.ALL.type) ?: CouponFilter.ALL.type
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentCouponv2DetailBinding.inflate(inflater, container, false)
        // A view model kept across a recreation lets go of the destroyed activity.
        viewModel.rootActivity = rootActivity

        // The coroutine is launched in the fragment's lifecycleScope, but repeatOnLifecycle on the
        // view lifecycle cancels the three collectors when the view is destroyed and starts them
        // again once a new view reaches CREATED.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {

                //お気に入りボタン
                launch {
                    // Only SuccessChangeFavorite with a CouponFavorite payload changes the coupon;
                    // a null isFavorite in the payload is stored as false.
                    viewModel.favoritesFlow.collect { result ->
                        when (result) {
                            is ListResult.SuccessChangeFavorite -> {
                                val favoritesResult = result.data
                                if (favoritesResult is CouponFavorite) {
                                    //お気に入りを反映
                                    coupon!!.isFavorite = favoritesResult.isFavorite ?: false
                                    //ボタン表示を変更
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        // refreshFavorite reverses the visibility swap made by the
                                        // favorite click and redraws the icon from the updated
                                        // isFavorite.
                                        refreshFavorite()
                                    }
                                }
                            }
                            is ListResult.ErrorChangeFavorite -> {
                                // On failure only the view model's progress indicator is turned
                                // off; the coupon's isFavorite is left unchanged.
                                viewModel.setProgressVisible(false)
                            }
                            is ListResult.Completed -> {}
                            else -> {}
                        }
                    }
                }

                //クーポン使用ボタン
                launch {
                    // Loading shows the view model's progress indicator, and the success branch
                    // (for a CouponUse payload) and the error branch both hide it again.
                    viewModel.listFlow.collect { result ->
                        when (result) {
                            is ListResult.SuccessUsed -> {
                                val useResult = result.data
                                if (useResult is CouponUse) {
                                    // isValid must be exactly true; a false or null value goes to
                                    // the error dialog instead.
                                    if (useResult.isValid == true) {
                                        //使用日時を更新
                                        coupon!!.usedAt = useResult.usedAt
                                        //アクティブ状態に戻す
                                        coupon!!.isUsable = false
                                        //クーポン使用状態反映
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            // refreshUseState rebinds the timer, the use button,
                                            // the code row and the barcodes, so they follow the
                                            // new usedAt and isUsable values.
                                            refreshUseState()
                                        }
                                    } else { //クーポン使用不可時
                                        showErrorDialog()
                                    }
                                    // Runs after both the valid and the invalid case, but only
                                    // when the payload is a CouponUse.
                                    viewModel.setProgressVisible(false)
                                }
                            }
                            is ListResult.ErrorUsed -> {
                                viewModel.setProgressVisible(false)
                                // The error text carried by the result is shown in a centred alert
                                // on the activity held by the view model.
                                CommonMethod.showCenteredAlert(
                                    viewModel.rootActivity,
                                    getString(R.string.dialog_error_title),
                                    result.error,
                                    getString(R.string.dialog_button_ok)
                                )
                            }
                            is ListResult.Loading -> { viewModel.setProgressVisible(true) }
                            else -> {}
                        }
                    }
                }

                //有効期限切れ時
                launch {
                    // Only SuccessTimeUp acts here; Loading and every other result are ignored.
                    viewModel.detailFlow.collect { result ->
                        when (result) {
                            is ListResult.SuccessTimeUp -> {
                                // This signals the list page, if any, under the "coupon_detail_time_up"
                                // key with an empty bundle, then leaves the detail screen.
                                currentPageFragment?.setFragmentResult("coupon_detail_time_up", Bundle())
                                // Pops the top entry of the activity's back stack. When no list
                                // page was given, the result signal above is skipped and only this
                                // pop happens.
                                rootActivity.supportFragmentManager.popBackStack()
                            }
                            is ListResult.Loading -> {}
                            else -> {}
                        }
                    }
                }
            }
        }


        //既読にする
        markViewed()

        // 共有要素トランジション設定
        setupSharedElements()

        // postponeEnterTransition holds the shared element transition until bindImage calls
        // startPostponedEnterTransition, either at once or after the image has loaded. When the
        // state is being restored, the transition is not postponed.
        if (savedInstanceState == null) {
            postponeEnterTransition()
        }

        return requireBinding().root
    }

    /**
     * Teardown happens here rather than in onDestroyView: the ticker is removed from the handler,
     * and binding and coupon are cleared. After that, the ticker's finish callback and the bind
     * methods return early.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
        binding = null
        coupon = null
    }


    /**
     * Runs on every resume, so the shared header and footer of RootActivityImpl are set up again
     * and the screen view is logged each time this fragment resumes.
     */
    override fun onResume() {
        super.onResume()

        // ヘッダーフッターの設定
        rootActivity.clearPendingFlag()
        // setNavigationVisible(true) sits inside the apply block, so it runs only when
        // homeFragment is not null.
        rootActivity.homeFragment?.apply {
            setLeftIconState(1)
            setLeftClickListener(1)
            setRightIconState(4)
            setRightClickListener(4)
            rootActivity.setNavigationVisible(true)
        }

        // The footer is rebuilt and the content fragment hidden only when a content fragment
        // exists.
        if (rootActivity.contentFragment != null) {
            rootActivity.addNavigationFooter("COUPON,",null)
            rootActivity.setContentFragmentVisible(false)
        }

        // GA
        trackScreen(
            getString(R.string.ga_couponV2_detail),
            getString(R.string.ga_couponV2_detail_id)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Transition names must be on the views before the postponed transition starts, and
        // bindImage inside bindContent may start it, so the names are set first.
        setupTransitionNames()
        bindContent()

    }

    // -----------------------------------------
    // bind function
    // -----------------------------------------
    private fun bindContent() {
        // With no coupon in the arguments nothing is bound, and the views keep their layout
        // defaults.
        val couponData = coupon ?: return
        val binding = requireBinding()

        // 各画像
        bindImage()

        // 有効期限
        bindExpiration()

        // タイトル等
        bindTitle()

        // お気に入りボタン
        bindFavorite()

        // 有効期限カウントダウン表示
        bindTimer()

        // 使うボタン
        bindUseButton()

        // 説明
        bindDescription()

        // 注意事項
        bindCode()

        //利用条件
        bindTerms()

        // コードコピーボタン
        bindCopyButton()

        // バーコード・QRコード
        resetBarcodeSection()
    }

    private fun bindTitle() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        binding.titleText.text = couponData.title
    }

    /**
     * Chooses one of three layouts. When isDefaultImage is 1, the icon from getCouponIconRes is
     * always shown. When isDefaultImage is null or any other value, the same three-way choice
     * applies: a category banner 100 dp tall if there is no image id but both a category and a
     * background colour, the loaded image if an id exists, or otherwise the placeholder icon.
     * Every path starts the postponed enter transition; the image path starts it only once loading
     * completes.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun bindImage() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        if (couponData.isDefaultImage != null) {
            if (couponData.isDefaultImage == 1) {
                binding.couponImage.visibility = View.VISIBLE
                binding.couponCategoryText.visibility = View.GONE
                binding.couponImageContainer.layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT

                //画像を設定
                binding.couponImage.setImageResource(viewModel.getCouponIconRes(couponData))
                startPostponedEnterTransition()
            } else {
                // Example: isDefaultImage 0, couponImageId null, and category and
                // couponBackgroundColor both set gives the category banner; giving the same coupon
                // a couponImageId of 42 loads image 42 instead.
                if (couponData.couponImageId == null && couponData.category != null && couponData.couponBackgroundColor != null) {
                    binding.couponImage.visibility = View.GONE
                    binding.couponCategoryText.visibility = View.VISIBLE
                    binding.couponImageContainer.layoutParams.height =
                        DensityUtil.dpToPx(viewModel.rootActivity, 100F)

                    //カテゴリ名を設定
                    binding.couponCategoryText.text = viewModel.getCouponTypeName(couponData)
                    viewModel.setCouponTextColor(couponData, binding.couponCategoryText)
                    viewModel.setCouponBackgroundColor(couponData, binding.couponImageContainer)
                    startPostponedEnterTransition()
                } else if (couponData.couponImageId != null) {
                    binding.couponImage.visibility = View.VISIBLE
                    binding.couponCategoryText.visibility = View.GONE
                    binding.couponImageContainer.layoutParams.height =
                        ViewGroup.LayoutParams.WRAP_CONTENT

                    // The load runs on Dispatchers.Default. The completion callback hops to the
                    // main thread before starting the transition, because starting it touches
                    // views.
                    coroutineScope.launch {
                        imageLoaderService!!.loadImage(
                            rootActivity,
                            couponData.couponImageId.toString(),
                            binding.couponImage,
                            null
                        ) {
                            // トランジションを開始
                            DensityUtil.postOnMainThread { startPostponedEnterTransition() }
                        }
                    }
                } else {
                    // In this fallback the visibility of couponImage and couponCategoryText is
                    // left as the layout set it.
                    binding.couponImageContainer.layoutParams.height =
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    // プレースホルダ画像をセット
                    binding.couponImage.setImageResource(viewModel.getCouponIconRes(couponData))
                    startPostponedEnterTransition()
                }
            }
        } else {
            // These branches repeat the ones above, for a coupon whose isDefaultImage is null.
            if (couponData.couponImageId == null && couponData.category != null && couponData.couponBackgroundColor != null) {
                binding.couponImage.visibility = View.GONE
                binding.couponCategoryText.visibility = View.VISIBLE
                binding.couponImageContainer.layoutParams.height =
                    DensityUtil.dpToPx(viewModel.rootActivity, 100F)

                //カテゴリ名を設定
                binding.couponCategoryText.text = viewModel.getCouponTypeName(couponData)
                viewModel.setCouponTextColor(couponData, binding.couponCategoryText)
                viewModel.setCouponBackgroundColor(couponData, binding.couponImageContainer)
                startPostponedEnterTransition()
            } else if (couponData.couponImageId != null) {
                binding.couponImage.visibility = View.VISIBLE
                binding.couponCategoryText.visibility = View.GONE
                binding.couponImageContainer.layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT

                coroutineScope.launch {
                    imageLoaderService.loadImage(
                        rootActivity,
                        couponData.couponImageId.toString(),
                        binding.couponImage,
                        null
                    ) {
                        // トランジションを開始
                        DensityUtil.postOnMainThread { startPostponedEnterTransition() }
                    }
                }
            } else {
                binding.couponImageContainer.layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT
                // プレースホルダ画像をセット
                binding.couponImage.setImageResource(viewModel.getCouponIconRes(couponData))
                startPostponedEnterTransition()
            }
        }
    }

    private fun bindExpiration(){
        val couponData = coupon ?: return
        val binding = requireBinding()

        // The period text is built by the view model and written into expirationText by
        // setCouponTitle, which also receives the coupon.
        val couponPeriodText = viewModel.getCouponPeriodText(couponData)
        viewModel.setCouponTitle(binding.expirationText, couponPeriodText, couponData)
    }

    /**
     * The click hides the button behind a progress bar until favoritesFlow answers. The requested
     * state is the inverse of the current isFavorite, so tapping a favorite coupon asks to remove
     * it. The id must be non-null, or the click throws NullPointerException.
     */
    private fun bindFavorite() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        //お気に入りアイコン設定
        viewModel.setCouponIcon(couponData, binding.favoriteButton)
        //初期状態
        binding.favoriteProgressBar.visibility = View.GONE
        binding.favoriteButton.visibility = View.VISIBLE

        //イベント設定
        binding.favoriteButton.setOnDebouncedClick(viewModel.rootActivity) {
            binding.favoriteProgressBar.visibility = View.VISIBLE
            binding.favoriteButton.visibility = View.GONE
            // pageCount is read from the shared view model at click time, not at bind time.
            val count = viewModel.pageCount

            //お気に入りボタン処理呼び出し
            viewModel.toggleFavorite(couponData.id!!, !couponData.isFavorite, count)
        }
    }

    /**
     * Colour, style and label all come from the view model based on the coupon; refreshUseState
     * calls this again after a successful use, so the button follows the updated coupon.
     */
    private fun bindUseButton() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        // 使うボタンの文字色
        viewModel.setUseButtonTextColor(couponData, binding.useButton)

        // 使うボタンのスタイル
        viewModel.setUseButtonStyle(couponData, binding.useButton, true)

        // 「使う」「受け取る」「使用済み」表示
        viewModel.setUseButtonText(couponData, binding.useButton)

        // Each tap shows a CouponUseConfirmDialog on the activity's fragment manager and logs the
        // use screen with the coupon's v2CouponId.
        binding.useButton.setOnClickDebounced {

            // 使用確認ダイアログを表示
            CouponUseConfirmDialog.createInstance(viewLifecycleOwner, couponData).show(
                viewModel.rootActivity.supportFragmentManager,
                "CouponUseConfirmDialog"
            )
            trackScreen(getString(R.string.ga_couponV2_detail_use), getString(R.string.ga_couponV2_use_id))
        }
    }

    private fun bindDescription() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        //コンテンツ説明
        binding.contentText.setSpannableFactory(UrlSpannableFactory(viewModel.rootActivity))
        binding.contentText.text = couponData.content
        binding.contentText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindTerms() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        // 利用条件
        binding.requirementText.setSpannableFactory(UrlSpannableFactory(viewModel.rootActivity))
        binding.requirementText.text = couponData.requirement
        binding.requirementText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindCode() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        // 注意事項
        binding.attentionText.setSpannableFactory(UrlSpannableFactory(viewModel.rootActivity))
        binding.attentionText.text = couponData.attention
        binding.attentionText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindCopyButton() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        // The code row starts hidden and becomes visible only through bindCopyCode, which is
        // reached when isUsable is false and isCouponAvailable is true; refreshUseState reruns
        // this method after a use, so the row can hide again.
        binding.usedCouponCodeConstraintView.visibility = View.GONE

        if(couponData.isUsable){
            //クーポンが使用済みのとき
            //コピーは消す
        } else if(viewModel.isCouponAvailable(couponData)){
            //クーポンが使用済みでなくて、期限切れでないとき
            //コピーは表示する
            bindCopyCode()
        } else {
            //クーポンが使用済みでなくて、期限切れのとき
            //コピーは消す
        }
    }

    private fun bindCopyCode() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        //コピーを有効にするかどうかの判定
        if(couponData.couponCode.isNullOrEmpty()) {
            binding.usedCouponCodeConstraintView.visibility = View.GONE
            return
        }
        // The literal text "null" is treated like a missing code, the same check bindBarcodes
        // makes on barcode.
        if(couponData.couponCode == "null") {
            binding.usedCouponCodeConstraintView.visibility = View.GONE
            return
        }

        //クーポンコードとコピーの表示
        binding.usedCouponCodeConstraintView.visibility = View.VISIBLE
        binding.codeText.text = couponData.couponCode
        // The copy button gets white text on a grey tint whatever the coupon's own colours are.
        binding.copyButton.setTextColor(Color.parseColor("#FFFFFF"))
        ButtonTint.tintBackground(binding.copyButton, "#999999")
        // The tapped view and the code captured at bind time are passed to copyCouponCode.
        binding.copyButton.setOnClickDebouncedWithListener { view ->
            viewModel.copyCouponCode(view, couponData.couponCode)
        }
    }



    /**
     * Shows the countdown only when isUsable is false and isCouponAvailable is true. In the other
     * two cases the ticker is removed from the handler and the timer row is hidden.
     */
    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    private fun bindTimer() {
        val couponData = coupon ?: return
        val binding = requireBinding()


        if(couponData.isUsable){
            //クーポンが使用済みのとき
            stopCountdown()
            binding.usedTimerConstraintView.visibility = View.GONE
        } else if(viewModel.isCouponAvailable(couponData)){
            //クーポンが使用済みでなくて、期限切れでないとき
            startExpiryTimer()
        } else {
            //クーポンが使用済みでなくて、期限切れのとき
            stopCountdown()
            binding.usedTimerConstraintView.visibility = View.GONE
        }
    }

    // -----------------------------------------
    // other function
    // -----------------------------------------
    private fun setupTransitionNames() {
        // Each name ends with the view model's pageCount. For example, pageCount 3 gives
        // couponImageContainerView_3 and, with two underscores, titleTextView__3.
        val currentIndex = viewModel.pageCount
        ViewCompat.setTransitionName(requireBinding().couponImageContainer,"couponImageContainerView_$currentIndex")
        ViewCompat.setTransitionName(requireBinding().expirationText,"expirationTextView_$currentIndex")
        ViewCompat.setTransitionName(requireBinding().titleText,"titleTextView__$currentIndex")
        ViewCompat.setTransitionName(requireBinding().favoriteButton,"favoriteButton_$currentIndex")
        ViewCompat.setTransitionName(requireBinding().useButton,"detailButton_$currentIndex")
    }

    private fun setupSharedElements() {
        sharedElementEnterTransition = TransitionInflater.from(context)
            .inflateTransition(R.transition.image_shared_element_transition)
        // Incoming names are mapped by position, so the entering transition must list these five
        // views in the order image container, expiration, title, favorite, use button. Fewer than
        // five names throws IndexOutOfBoundsException.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                // Clearing first drops any mapping the framework made by name, so only the five
                // views set below take part.
                sharedElements.clear()
                sharedElements[names[0]] = binding!!.couponImageContainer
                sharedElements[names[1]] = binding!!.expirationText
                sharedElements[names[2]] = binding!!.titleText
                sharedElements[names[3]] = binding!!.favoriteButton
                sharedElements[names[4]] = binding!!.useButton
            }
        })
    }

    // -----------------------------------------
    // event
    // -----------------------------------------
    private fun showErrorDialog() {
        AlertDialog.Builder(viewModel.rootActivity).apply {
            setTitle(R.string.dialog_error_title)
            setMessage(getString(R.string.coupon_not_use_text))
            setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, which ->
                onErrorDialogOk(dialog, which)
            }
            // Back presses and outside touches do not dismiss the dialog, so OK is the only way
            // out; the OK handler adds nothing beyond the button's default dismissal.
            setCancelable(false)
            create()
            show()
        }
    }

    private fun onErrorDialogOk(dialog: DialogInterface, which: Int) {
    }

    /**
     * Runs on every onCreateView. For an unread coupon it calls removeCoupon with the id, which
     * must be non-null, and marks the local object read, so a later view creation skips it.
     */
    private fun markViewed() {
        coupon?.let { currentCoupon ->
            if (!currentCoupon.read) {
                viewModel.removeCoupon(currentCoupon.id!!)
                currentCoupon.read = true
            }
        }
    }

    //お気に入りボタン更新
    private fun refreshFavorite() {
        binding!!.favoriteProgressBar.visibility = View.GONE
        binding!!.favoriteButton.visibility = View.VISIBLE
        viewModel.setCouponIcon(coupon!!, binding!!.favoriteButton)
    }

    /**
     * Only the use-dependent sections are rebound after a use; the title, image, expiration and
     * texts keep what bindContent set.
     */
    private fun refreshUseState() {
        bindTimer()
        bindUseButton()
        bindCopyButton()
        resetBarcodeSection()
    }

    /**
     * バーコード・QRコード 表示の初期化
     */
    private fun resetBarcodeSection() {
        // Hides the divider and the barcode container before bindBarcodes decides again, so a
        // rebind after a use starts from the hidden state.
        if (coupon != null) {
            binding!!.barcodeDivider.visibility = View.GONE
            binding!!.usedBarcodeConstraintView.visibility = View.GONE
            bindBarcodes()
        }
    }

    /**
     * バーコード・QRコード 表示
     */
    private fun bindBarcodes() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        //バーコードとQR使える場合は表示させる
        if (couponData.barcode.isNullOrEmpty() || couponData.barcode == "null") {
            // A null, empty or literal "null" barcode hides the whole section, and no listeners
            // are set.
            binding.barcodeDivider.visibility = View.GONE
            binding.usedBarcodeConstraintView.visibility = View.GONE
            return
        } else {
            binding.barcodeDivider.visibility = View.VISIBLE
            binding.usedBarcodeConstraintView.visibility = View.VISIBLE
        }

        // The symbology comes from the shop's coupon setting on the activity's view model, not
        // from the coupon. NV7 and NW7 both map to CODABAR, and any other or missing value maps to
        // CODE_128.
        val couponSetting = rootActivity.omiseViewModel.couponSetting

        // 設定のバーコード種別により切替表示させる
        val barcodeType = when (couponSetting?.v2coupon_barcode_type) {
            "NV7", "NW7" -> BarcodeType.CODABAR
            "CODE39" -> BarcodeType.CODE_39
            "JAN13" -> BarcodeType.EAN_13
            "CODE128" -> BarcodeType.CODE_128
            else -> BarcodeType.CODE_128  // デフォルト値はCODE_128とする
        }
        val qrCodeType = BarcodeType.QR_CODE

        // マージン無し
        val hints = mutableMapOf<EncodeHintType, Any>().apply {
            // A MARGIN of 0 asks the ZXing writer for no quiet zone around the code, for both the
            // linear code and the QR code.
            put(EncodeHintType.MARGIN, 0)
        }
        // バーコード種別で表現できるかチェックして生成

        val barcodeSizePx = 60F to 60F
        // These 60 by 60 dp sizes are the ones the QR code uses below. The barcode branch declares
        // its own 180 by 48 dp sizes, which shadow these only inside the if.
        val barcodeWidthPx = DensityUtil.dpToPx(viewModel.rootActivity, barcodeSizePx.first)
        val barcodeHeightPx = DensityUtil.dpToPx(viewModel.rootActivity, barcodeSizePx.second)

        // If isSupported rejects the value for the chosen symbology, only the linear barcode image
        // is hidden; the QR code is still drawn from the same value.
        if (barcodeType.isSupported(couponData.barcode!!)) {
            // バーコード
            val barcodeSizePx = 180F to 48F
            val barcodeWidthPx = DensityUtil.dpToPx(viewModel.rootActivity, barcodeSizePx.first)
            val barcodeHeightPx = DensityUtil.dpToPx(viewModel.rootActivity, barcodeSizePx.second)
            val barcodeBitmap = barcodeType.encode(
                barcodeWidthPx,
                barcodeHeightPx,
                couponData.barcode!!,
                hints
            )
            binding.barcodeImage.setImageBitmap(barcodeBitmap)
        } else {
            binding.barcodeImage.visibility = View.GONE
        }
        // QRコード
        val qrcodeBitmap = qrCodeType.encode(
            barcodeWidthPx,
            barcodeHeightPx,
            couponData.barcode!!,
            hints
        )
        binding.qrcodeImage.setImageBitmap(qrcodeBitmap)

        // タップで拡大ダイアログを表示
        binding!!.barcodeImage.setOnClickDebounced {
            CouponBarcodeDialog.newInstance().also {
                it.arguments = Bundle()
                it.arguments?.putString("coupon_barcode_code", couponData.barcode)
                it.arguments?.putInt("coupon_barcode_type", barcodeType.ordinal)
            }.show(viewModel.rootActivity.supportFragmentManager, "CouponBarcodeDialog")
        }

        binding!!.qrcodeImage.setOnClickDebounced {
            CouponBarcodeDialog.newInstance().also {
                it.arguments = Bundle()
                it.arguments?.putString("coupon_barcode_code", couponData.barcode)
                it.arguments?.putInt("coupon_barcode_type", qrCodeType.ordinal)
            }.show(viewModel.rootActivity.supportFragmentManager, "CouponBarcodeDialog")
        }
    }

    /** 有効期限カウントダウンを開始 */
    private fun startExpiryTimer() {
        val couponData = coupon ?: return
        val binding = requireBinding()

        binding.usedTimerConstraintView.visibility = View.VISIBLE

        // Any earlier ticker is removed from the handler before a new one replaces it, so no older
        // ticker keeps firing.
        stopCountdown()
        // The 10_000 ms given here is replaced in startCountdown by the value from
        // getRemainingMillis before the first post.
        countdownTimer = CountdownTicker(
            handler = handler,
            textView = binding.timerText,
            remainingTimeMs = 10_000L
        ) {
            // The finished ticker removes itself from the handler. The rest of the callback is
            // skipped once onDestroy has cleared binding.
            stopCountdown()
            val currentBinding = this@CouponDetailFragment.binding ?: return@CountdownTicker
            Timber.tag(tag).d("!!! D CountDown Finished !!!")
            currentBinding.timerText.text = "00:00" // 終了時の表示

            // The expiry is reported through the view model; this screen closes only when
            // detailFlow emits SuccessTimeUp.
            viewModel.showCouponDetail(couponData)
        }

        // The view model computes the remaining time from usedAt, the field a successful use sets.
        startCountdown(viewModel.getRemainingMillis(couponData.usedAt))
    }

    /**
     * Acts only if a ticker exists. The ticker is removed first, rebound to the current timerText
     * and reposted with a 100 ms delay, so repeated calls do not stack posts.
     */
    private fun startCountdown(remainingMillis: Long) {
        val binding = requireBinding()
        countdownTimer?.apply {
            handler.removeCallbacks(this)
            setTextView(binding.timerText)
            setRemainingTimeMs(remainingMillis)
            handler.postDelayed(this, 100L)
        }
    }

    private fun stopCountdown() {
        // Removes pending posts but keeps the ticker object, so startCountdown can reuse it.
        countdownTimer?.let { handler.removeCallbacks(it) }
    }

    // -----------------------------------------
    // inner class
    // -----------------------------------------
    inner class UrlSpannableFactory(private val rootActivity: RootActivityImpl) :
        Spannable.Factory() {

        /**
         * Matches http, https, ftp and file URLs. The final character class leaves out . , ; : !
         * and ?, so punctuation that ends a sentence stays outside the link.
         */
        private val pattern: Pattern =
            Pattern.compile("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")

        /**
         * Each match gets its own UrlClickableSpan; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
         * at either edge out of the link.
         */
        override fun newSpannable(source: CharSequence): Spannable {
            val spannable = SpannableString.valueOf(source)
            val matcher = pattern.matcher(source)

            while (matcher.find()) {
                val url = matcher.group()
                val start = matcher.start()
                val end = matcher.end()

                spannable.setSpan(
                    UrlClickableSpan(url, rootActivity),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            return spannable
        }
    }

    inner class UrlClickableSpan(
        private val url: String,
        private val rootActivity: RootActivityImpl
    ) :
        ClickableSpan() {
        private val linkColor = Color.BLUE

        override fun onClick(view: View) {
            val bundle = Bundle().apply {
                putString("MOVE_URL", url)
                putString("ACCESS", "1")
                putString("SETTING", "1")
            }

            // tag is the outer fragment's tag set in onCreate, reachable here because this is an
            // inner class.
            rootActivity.navigateTo(tag, "move_web", bundle)

        }

        override fun updateDrawState(ds: TextPaint) {
            // The colour is set before super.updateDrawState, because ClickableSpan's version
            // reads linkColor to colour the text and also underlines it.
            ds.linkColor = linkColor // URL リンクの色指定
            super.updateDrawState(ds)
        }
    }

    /**
     * The second name is fbName and the coupon's v2CouponId joined by an underscore, or fbName
     * with (null) when the coupon or its id is missing; a v2CouponId of 15 gives fbName_15.
     */
    private fun trackScreen(gaName: String, fbName: String) {
        AnalyticsLogger.logItemView(
            rootActivity,
            gaName,
            "${fbName}_${coupon?.v2CouponId ?: "(null)"}"
        )
    }
}
