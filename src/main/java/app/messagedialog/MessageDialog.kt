/*
 * Shows a stored message in a dialog fragment and reports which of its buttons the user tapped.
 * onCreateDialog inflates the layout and binds the lateinit view fields, so every show, load and
 * button method needs it to have run first. loadMessageById and loadTriggeredMessage read one
 * message from the app database on a worker thread. They post the title, body, buttons and layout
 * pattern back through runOnUiThread, and start a BitmapLoader when the image id is above zero.
 * Each DialogButton carries its own destination fields. A tap dismisses the dialog, then passes a
 * DestinationData and a looked-up id to actionListener from a worker thread.
 */
package app.messagedialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository

import listener.DialogActionListener

import app.data.entity.MessageInfo

import loader.BitmapResourceLoader

import app.storage.DensityUtil

/**
 * The dialog body is built in onCreateDialog rather than onCreateView. Message data arrives later
 * from worker threads, which only ever touch views through runOnUiThread or a main-looper Handler.
 */
class MessageDialog : DialogFragment() {
    /**
     * One listener instance is shared by every button that applyCommonButtonStyle adds. It is
     * never set on closeButton, which keeps onButtonClicked's cast to DialogButton valid.
     */
    private val buttonClickListener = View.OnClickListener { onButtonClicked(it) }
    /**
     * メッセージ本文表示
     * @param message : メッセージ本文表示
     */
    fun showContent(message: String?) {
        // This may be called from a worker thread, as both load methods do, so the view update is
        // posted to the UI thread. If the fragment has no activity, the post is skipped and the
        // text is never set.
        this.activity?.runOnUiThread(Runnable { content.text = message; content.invalidate() })
    }
    /**
     * メッセージタイトル表示
     * @param title : メッセージタイトルの文字列
     */
    fun showTitle(title: String?) {
        // this.title is needed because the parameter shadows the title view field.
        this.activity?.runOnUiThread(Runnable { this.title.setText(title); this.title.invalidate() })
    }
    /**
     * メッセージ画像表示
     * @param image : メッセージ画像
     */
    fun showImage(image: Bitmap) {
        // Reached only from BitmapLoader.onBitmapLoaded, so the close button and card appear and
        // the progress bar hides only once a non-null bitmap exists. When there is no image, the
        // load methods reveal them directly instead.
        this.activity?.runOnUiThread(Runnable { closeButton.visibility = View.VISIBLE; constraintLayout.visibility = View.VISIBLE; processBar.visibility = View.GONE; this.image.setImageBitmap(image); this.image.invalidate() })
    }
    /**
     * メッセージタイプによって画面の表示状態を変更
     * @param messageType : メッセージタイプ
     */
    fun applyMessageType(messageType: Int?) {

        // These resets run before the pattern switch, so a pattern that changes nothing still gets
        // middle dividers in contentLayout, a hidden shadow and a 10dp bottom pad on the body. For
        // example, 10dp at density 3.0 gives 30px.
        contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        shadowView.visibility = View.GONE
        val margin = DensityUtil.dpToPx(content.context, 10f)
        content.setPadding(0, 0, 0, margin)

        // Patterns 1 and 2 give the same result, as do 4 and 5, and 3 and 7. Pattern 6 is the only
        // one that hides the buttons. A null or unlisted pattern keeps whatever visibility the
        // views already had.
        when (messageType) {
            1->{
                title.visibility = View.VISIBLE
                image.visibility = View.GONE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            2->{
                title.visibility = View.VISIBLE
                image.visibility = View.GONE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            3 -> {
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.VISIBLE
                // layout.showDividers is set only to NONE in this method and never back. After
                // pattern 3, 6 or 7 has run on this dialog, its dividers stay off for later calls.
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }
            4 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            5 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            6 -> {
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.GONE
            }
            7 -> {
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.VISIBLE
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }
        }

        // The ScrollView's single child is measured, because its height is the full content height
        // and not the clipped viewport.
        val scrollLayout = contentScroll.getChildAt(0)
        val listener = object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so it fires on the next layout pass only. A
                // second applyMessageType call registers a fresh one.
                scrollLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = scrollLayout.height
                // Both heights are in pixels. With a 2400px screen, dialogHeight is 1920.0, so a
                // 2000px content column turns the shadow on and a 1500px one turns it off.
                if(height > dialogHeight){
                    shadowView.visibility = View.VISIBLE
                }else{
                    shadowView.visibility = View.GONE
                }
                when(messageType){
                    4->{
                        title.visibility = View.VISIBLE
                        image.visibility = View.GONE
                        content.visibility = View.VISIBLE
                        buttonLayout.visibility = View.VISIBLE

                    }
                }
            }
        }
        scrollLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
    @JvmField
    var actionListener: DialogActionListener? = null
    /**
     * All of the following views are bound in onCreateDialog. Reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dialogView: View
    lateinit var closeButton: ImageButton
    lateinit var constraintLayout: ConstraintLayout
    lateinit var contentWrapper: RelativeLayout
    lateinit var contentLayout : LinearLayout
    lateinit var layout: LinearLayout
    lateinit var contentScroll : ScrollView
    lateinit var contentBottom : RelativeLayout
    lateinit var title: TextView
    lateinit var image: ImageView
    lateinit var content: TextView
    lateinit var buttonLayout: LinearLayout
    lateinit var shadowView : RelativeLayout
    lateinit var processBar : ProgressBar
    /**
     * Set in onCreateDialog to 80% of the screen height in pixels, and read by the global layout
     * check in applyMessageType.
     */
    private var dialogHeight : Double = 0.0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The base dialog is discarded, and an AlertDialog built from the inflated view is
        // returned instead.
        super.onCreateDialog(savedInstanceState)
        // Inflating with a null root means the layout params of the root view are not applied
        // until the AlertDialog hosts the view.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.message_dialog, null, false)

        // Each lookup uses !!, so a layout without one of these ids fails here with a
        // NullPointerException.
        closeButton = dialogView.findViewById<ImageButton>(R.id.message_dialog_close)!!
        constraintLayout = dialogView.findViewById<ConstraintLayout>(R.id.message_dialog_constraint)!!
        contentWrapper = dialogView.findViewById<RelativeLayout>(R.id.message_content_layout)!!
        contentLayout = dialogView.findViewById<LinearLayout>(R.id.message_dialog_layout)!!
        contentScroll = dialogView.findViewById<ScrollView>(R.id.dialog_scroll)!!
        contentBottom = dialogView.findViewById<RelativeLayout>(R.id.message_content_bottom)!!
        layout = dialogView.findViewById<LinearLayout>(R.id.messageDialogLayout)!!
        processBar = dialogView.findViewById<ProgressBar>(R.id.progressShow)!!
        title = dialogView.findViewById<TextView>(R.id.message_title)!!
        image = dialogView.findViewById<ImageView>(R.id.message_image)!!
        content = dialogView.findViewById<TextView>(R.id.message_content)!!
        buttonLayout = dialogView.findViewById<LinearLayout>(R.id.message_button_layout)!!
        shadowView = dialogView.findViewById<RelativeLayout>(R.id.message_shadow)!!

        // This runs on every layout change of the scroll view. canScrollVertically(1) is true
        // while more content lies below, so the shadow shows only when there is hidden content at
        // the bottom.
        contentScroll.addOnLayoutChangeListener{
                _, _, _, _, _, _, _, _, _ ->
            if(contentScroll.canScrollVertically(1)){
                shadowView.visibility = View.VISIBLE
            }else{
                shadowView.visibility = View.GONE
            }
        }



        bindCloseButton()

        val builder = AlertDialog.Builder(activity, R.style.MyDialog).apply {
            setView(dialogView)
        }

        // The constraints are cloned from the inflated layout, so only the size of contentLayout
        // is overridden. For example, a 1080x2400px screen at density 3.0 gives a width of 1080 -
        // 2 * 60 = 960px and a height limit of 1920px.
        val constraintSet = ConstraintSet().apply { clone(constraintLayout) }
        val metrics = resources.displayMetrics
        val padding = DensityUtil.dpToPx(constraintLayout.context, 20f)
        val dialogWidth = metrics.widthPixels - padding * 2
        dialogHeight = metrics.heightPixels * 0.8
        constraintSet.constrainWidth(contentLayout.id, dialogWidth)
        constraintSet.constrainHeight(contentLayout.id, dialogHeight.toInt())
        constraintSet.applyTo(constraintLayout)

        // The card's outline is a rounded rectangle with an 8dp radius, and clipToOutline trims
        // the children to those corners.
        constraintLayout.outlineProvider = CardOutlineProvider(this)
        constraintLayout.clipToOutline = true

        val dialog = builder.create()
        // A dim amount of 0.5 darkens what is behind the dialog by half.
        dialog.window?.setDimAmount(0.5f)

        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 部品表示はonCreateDialogで作成
        return null
    }

    override fun onStart() {
        super.onStart()
        // This runs after the dialog window exists, so it overrides the width that AlertDialog
        // would otherwise choose.
        dialog?.window?.apply {
            // 幅のみ画面一杯
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    }

    /**
     * Stays 0 until a load finds a message. It is written on the load's worker thread and read on
     * the click's worker thread to look up the show record.
     */
    private var messageId : Int = 0

    /**
     * 通知IDよりメッセージ情報を取得しダイアログに表示
     * @param  context : コンテキスト
     * @param appId : アプリID
     * @param userId : ユーザーID
     * @param notificationId : 通知ID
     */
    fun loadMessageById(
        context: Context,
        appId: String,
        userId: String,
        notificationId: String
    ) {
        // The returned future is not kept. An exception in this block, for example toInt on a
        // non-numeric notificationId, ends the task and nothing is shown.
        CompletableFuture.supplyAsync {
            val getMessage = OmiseAppApplication.database.messageListDao.findById(notificationId.toInt())
            // findById returns a list, and only its first element is used. An empty list leaves
            // the dialog untouched and reports nothing.
            val showMessage = if(getMessage.isEmpty()){
                null
            }else{
                getMessage[0]
            }
            // メッセージ対象の通知が見つかった場合
            if (showMessage != null) {
                // メッセージ情報をダイアログに保持
                messageId = showMessage.id
                // メッセージ情報のタイトル部品を表示
                this.showTitle(showMessage.title)
                // メッセージ情報の画像取得
                var image = showMessage.imageId
                if(image !== null){
                    // An imageId of 0 or less counts as having no image, the same as null.
                    if (image > 0) {
                        // メッセージ情報の画像部品を表示
                        BitmapLoader(context).load(image.toString())
                    }
                }
                // Without an image, the card and close button are revealed and the progress bar
                // hidden right away, because no later showImage call will do it.
                if (image == null || image <= 0) {
                    activity?.runOnUiThread { closeButton.visibility = View.VISIBLE; constraintLayout.visibility = View.VISIBLE; processBar.visibility = View.GONE }
                }
                // メッセージ情報のコンテンツ部品を表示
                val text = showMessage.body
                // The body goes to showContent, which posts its own UI update. The relative order
                // of the title, body and button posts follows the order of these calls.
                this.showContent(text)
                // メッセージ情報のボタン部品を表示
                activity?.runOnUiThread { buttonLayout.removeAllViewsInLayout() }
                // The button layout is emptied first so that its child count starts at zero.
                // addMessageButton relies on that count to pick the button1 or button2 fields.
                if (!showMessage.button1Text.isNullOrEmpty()) {
                    // Both posts pass the same MessageInfo, and the slot comes from the child
                    // count and button1Text. The order of these two posts is what keeps button1
                    // first. When button1Text is empty, the single button added for button2 is
                    // styled from the button2 fields.
                    activity?.runOnUiThread { addMessageButton(showMessage) }
                }
                if (!showMessage.button2Text.isNullOrEmpty()) {
                    activity?.runOnUiThread { addMessageButton(showMessage) }
                }
                // The pattern is applied after the buttons are posted, so that its visibility
                // changes act on the filled button layout.
                activity?.runOnUiThread { applyMessageType(showMessage.pattern) }
                // The display report below runs on this worker thread. It is sent as soon as the
                // posts are queued, without waiting for them to run.
                activity?.runOnUiThread { dialogView.invalidate() }

                // メッセージ受信通知(表示)
                MessageRepository.showMessage(
                    context,
                    appId,
                    userId,
                    showMessage.id.toString()
                )
            }
        }
    }

    /**
     * トリガー情報に一致するメッセージ情報を取得しダイアログに表示
     * @param  context : コンテキスト
     * @param appId : アプリID
     * @param userId : ユーザーID
     * @param triggers : トリガー情報リスト
     */
    fun loadTriggeredMessage(
        context: Context,
        appId: String,
        userId: String,
        triggers: List<String>
    ) {
        // Same flow as loadMessageById, except that the message comes from fetchOne matching any
        // of the trigger strings and a null result means no match. The same single-child-count
        // rules apply to the two button posts below.
        CompletableFuture.supplyAsync {
            val showMessage = OmiseAppApplication.database.messageListDao.fetchOne(triggers)
            // 対象メッセージが見つかった場合
            if (showMessage != null) {
                // メッセージ情報をダイアログに保持
                messageId = showMessage.id
                // メッセージ情報のタイトル部品を表示
                this.showTitle(showMessage.title)
                //  メッセージ情報の画像取得
                var image = showMessage.imageId
                // One check covers both the null id and an id of 0 or less, and both lead to the
                // else branch.
                if(image != null && image > 0){
                    // メッセージ情報の画像部品を表示
                    BitmapLoader(context).load(image.toString())
                }
                else{
                    // The card is revealed here only when there is no image. With an image,
                    // showImage reveals it once the bitmap loads.
                    activity?.runOnUiThread { closeButton.visibility = View.VISIBLE; constraintLayout.visibility = View.VISIBLE; processBar.visibility = View.GONE }
                }
                // メッセージ情報のコンテンツ部品を表示
                val text = showMessage.body
                this.showContent(text)
                // メッセージ情報のボタン部品を表示
                activity?.runOnUiThread { buttonLayout.removeAllViewsInLayout() }
                if (!showMessage.button1Text.isNullOrEmpty()) {
                    activity?.runOnUiThread { addMessageButton(showMessage) }
                }
                if (!showMessage.button2Text.isNullOrEmpty()) {
                    activity?.runOnUiThread { addMessageButton(showMessage) }
                }
                activity?.runOnUiThread { applyMessageType(showMessage.pattern) }
                activity?.runOnUiThread { dialogView.invalidate() }

                // メッセージ受信通知(表示)
                MessageRepository.showMessage(
                    context,
                    appId,
                    userId,
                    showMessage.id.toString()
                )
            }
        }
    }

    /**
     * The outline is recomputed from the view's current width and height, with an 8dp corner
     * radius. requireContext throws IllegalStateException if the fragment is no longer attached
     * when the outline is queried.
     */
    internal class CardOutlineProvider(private val parent: MessageDialog) : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {

            val radius = DensityUtil.dpToPx(parent.requireContext(), 8f)
            outline?.setRoundRect(
                Rect(
                    0,
                    0,
                    view!!.width,
                    view.height
                ), radius.toFloat()
            )
        }
    }

    internal class PillOutlineProvider(private val parent: MessageDialog) : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // An alpha of 0 makes the outline cast no shadow, while it still defines the clip
            // shape.
            outline?.setAlpha(0f)
            val radius = DensityUtil.dpToPx(parent.requireContext(), 3f)
            // The height is fixed at 50dp, matching the button height set in
            // applyCommonButtonStyle, so the clip covers exactly one button. The 3dp radius gives
            // slightly rounded corners.
            val height = DensityUtil.dpToPx(parent.requireContext(), 50f)
            outline?.setRoundRect(
                Rect(
                    0,
                    0,
                    view!!.width,
                    height
                ), radius.toFloat()
            )

        }
    }

    /**
     * contentId is filled only for COUPON, V2COUPON and NEWS, and url only for WEB. Every other
     * kind carries two nulls.
     */
    data class DestinationData(val contentType: ContentType, val contentId:String?, val url:String?)

    /**
     * コンテンツタイプ
     */
    enum class ContentType(val type: Int) {
        /**
         * Each type is compared with a button's destinationContentType in onButtonClicked. NONE,
         * CLOSE and any value missing here all end up reported as CLOSE.
         */
        NONE(0), COUPON(1), NEWS(2), SETTING(3), STAMP(4), V2COUPON(5), WEB(6), CLOSE(7)
    }

    /**
     * 処置後メッセージを閉じる
     * @param  view : 対象View
     */
    private fun onCloseClicked(view: View?) {
        // Dismisses without calling actionListener, unlike a message button tap.
        dismiss()
    }

    /**
     * ボタンを作成し表示エリアに追加を行う
     * @param  messageInfo : メッセージ情報
     */
    fun addMessageButton(messageInfo: MessageInfo) : Button?{
        // Returns null when the fragment has no activity. In that case nothing is added to
        // buttonLayout either.
        val dialogButton = createDialogButton()
        val childCount = buttonLayout.childCount
        // The slot is chosen by how many buttons are already in buttonLayout. The first button
        // added takes the button1 fields, unless button1Text is empty, and otherwise the button2
        // fields. A third call matches neither branch, so its text and destination stay unset.
        if (childCount == 0 && !messageInfo.button1Text.isNullOrEmpty()) {
            // This fills the button1 fields, despite the name. Color.parseColor throws
            // IllegalArgumentException for a color string it cannot read, which ends the UI task
            // before the button is added.
            setEmptyButtonStyle(dialogButton, messageInfo)
        } else if (childCount <= 1) {
            // This fills the button2 fields.
            setButtonStyleDefault(dialogButton, messageInfo)
        }
        applyCommonButtonStyle(dialogButton)
        return dialogButton
    }

    private fun createDialogButton(): DialogButton? {
        // The button is built with the application context, so it does not take the activity's
        // theme.
        return activity?.let { DialogButton(it.applicationContext) }
    }

    private fun setEmptyButtonStyle(dialogButton: DialogButton?, messageText: MessageInfo) {
        dialogButton?.apply {
            text = messageText.button1Text
            setBackgroundColor(Color.parseColor(messageText.button1BackgroundColor))
            setTextColor(Color.parseColor(messageText.button1TextColor))
            destinationType = messageText.button1DestinationType
            destinationContentType = messageText.button1DestinationContentType
            // toString turns the stored ids into the strings that DestinationData carries as
            // contentId.
            destinationCouponId = messageText.button1DestinationCouponId.toString()
            destinationV2CouponId = messageText.button1DestinationV2CouponId.toString()
            destinationNewsId = messageText.button1DestinationNewsId.toString()
            destinationUrl = messageText.button1DestinationUrl
        }
    }

    private fun setButtonStyleDefault(dialogButton: DialogButton?, messageText: MessageInfo) {
        dialogButton?.apply {
            text = messageText.button2Text
            setBackgroundColor(Color.parseColor(messageText.button2BackgroundColor))
            setTextColor(Color.parseColor(messageText.button2TextColor))
            destinationType = messageText.button2DestinationType
            destinationContentType = messageText.button2DestinationContentType
            destinationCouponId = messageText.button2DestinationCouponId.toString()
            destinationV2CouponId = messageText.button2DestinationV2CouponId.toString()
            destinationNewsId = messageText.button2DestinationNewsId.toString()
            destinationUrl = messageText.button2DestinationUrl
        }
    }

    private fun applyCommonButtonStyle(dialogButton: DialogButton?) {
        activity?.let {
            // The 10dp side padding keeps long labels off the edges, and maxLines 2 caps how tall
            // the text can grow inside the fixed height.
            val margin = DensityUtil.dpToPx(it.applicationContext, 10f)
            dialogButton?.apply {
                setPadding(margin, 0, margin, 0)
                isAllCaps = false
                includeFontPadding = false
                maxLines = 2
                // COMPLEX_UNIT_DIP sizes the text in density pixels, so the user's font scale
                // setting does not enlarge it.
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                setGravity(android.view.Gravity.CENTER)
                setOnClickListener(buttonClickListener)
            }

            val height = DensityUtil.dpToPx(it.applicationContext, 50f)
            dialogButton?.apply {
                // A weight of 1.0 on each button shares the space evenly among the buttons along
                // the layout's orientation. The height is the same 50dp that PillOutlineProvider
                // clips to.
                val layout = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height,
                    1.0f
                ).apply {
                    topMargin = 0
                    gravity = Gravity.CENTER_VERTICAL
                }
                layoutParams = layout
            }
            dialogButton?.apply {
                outlineProvider = PillOutlineProvider(this@MessageDialog)
                clipToOutline = true
            }
            // The button is only attached here. If activity is null, the whole block is skipped
            // and the returned button is never shown.
            buttonLayout.addView(dialogButton)
            buttonLayout.invalidate()
        }

    }

    /**
     * ボタンをクリックした場合処理する
     * @param  view : 対象View(ボタン)
     */
    private fun onButtonClicked(view: View?) {
        // The dialog is dismissed before the lookup starts. The listener is therefore called on a
        // worker thread after the dialog has closed.
        dismiss()
        CompletableFuture.supplyAsync {
            val button : DialogButton  = view as DialogButton
            var destinationtype = button.destinationContentType
            // The show record for the current messageId supplies userMessageId. If no record
            // exists, 0 is passed as ContentId.
            val showMsg = OmiseAppApplication.database.messageShowDao.findByMessageId(messageId)
            var showId = 0
            if(showMsg !== null){
                showId = showMsg.userMessageId
            }
            // 遷移先タイプ"3"はWEBとして扱う
            if ("3".equals(button.destinationType)) {
                destinationtype = ContentType.WEB.type
                // DialogActionListener に遷移先の種別と 遷移先ID or URL を通知する
                this.actionListener?.onDestinationSelected(
                    DestinationData(
                        ContentType.WEB,
                        null,
                        button.destinationUrl
                    ),
                ContentId = showId
                )
            }else{
                // The integer content type is matched against each enum's type. For example, 5
                // gives V2COUPON with destinationV2CouponId, while null, 0, 7 or any unknown value
                // falls through to CLOSE.
                when (destinationtype) {
                    ContentType.COUPON.type -> {
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.COUPON,
                                button.destinationCouponId,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                    ContentType.V2COUPON.type -> {
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.V2COUPON,
                                button.destinationV2CouponId,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                    ContentType.STAMP.type -> {
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.STAMP,
                                null,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                    ContentType.NEWS.type -> {
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.NEWS,
                                button.destinationNewsId,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                    ContentType.SETTING.type -> {
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.SETTING,
                                null,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                    ContentType.WEB.type -> {
                        // DialogActionListener に遷移先の種別と 遷移先ID or URL を通知する
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.WEB,
                                null,
                                button.destinationUrl
                            ),
                            ContentId = showId
                        )
                    }
                    else ->{
                        this.actionListener?.onDestinationSelected(
                            DestinationData(
                                ContentType.CLOSE,
                                null,
                                null
                            ),
                            ContentId = showId
                        )
                    }
                }
            }
        }

    }

    /**
     * ダイアログ内にある閉じる処理のコントロールにイベント処理を追加
     */
    private fun bindCloseButton() {
        // バインド
        this.closeButton.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Holds the destination a tap should report. The fields are copied from the message in
     * setEmptyButtonStyle or setButtonStyleDefault and read back in onButtonClicked.
     */
    internal class DialogButton(context: Context) : Button(context) {
        var destinationType: String? = null
        var destinationContentType : Int? = null
        var destinationCouponId: String? = null
        var destinationV2CouponId: String? = null
        var destinationNewsId: String? = null
        var destinationUrl: String? = null

    }

    /**
     * メッセージ画像の取得（スレッド）
     * @param  context : コンテキスト
     */
    inner class BitmapLoader(private val context: Context) {
        /**
         * Set by load before the runnable is submitted, so loadBitmap on the executor thread
         * always sees it.
         */
        lateinit var imageId: String

        /**
         * メッセージ画像の取得後に表示
         */
        inner class BitmapLoaderRunnable : Runnable {
            /**
             * The Handler is bound to the main looper in init, so onBitmapLoaded runs on the UI
             * thread even though run executes on the executor's thread.
             */
            private val handler: Handler?
            override fun run() {
                val bitmap = loadBitmap()
                handler!!.post { onBitmapLoaded(bitmap) }
            }

            init {
                // メインスレッドのHandler
                handler = Handler(Looper.getMainLooper())
            }
        }

        fun loadBitmap(): Bitmap? {
            return BitmapResourceLoader.loadBitmap(context, imageId)
        }

        /**
         * Only the first argument is used. An empty call throws ArrayIndexOutOfBoundsException
         * before anything is submitted. Each call creates its own single-thread executor for one
         * load.
         */
        fun load(vararg params: String) {
            imageId = params[0]
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(BitmapLoaderRunnable())
        }

        fun onBitmapLoaded(bitmap: Bitmap?) {
            // A null bitmap leaves the dialog as it was. The card, close button and progress bar
            // keep the state they had before the load.
            if (bitmap != null) {
                showImage(bitmap)
            }
        }
    }

}
