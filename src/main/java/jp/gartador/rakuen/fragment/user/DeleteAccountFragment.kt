/*
 * Runs the account withdrawal screen: four acknowledgement cells must all be checked before the
 * delete button becomes clickable, and a confirmation dialog then starts the withdrawal. When
 * CommonMethod.isOptionEnabled() is true, the linked-app cancellation runs first, and its
 * Completed state triggers deleteUser; otherwise deleteUser runs at once. State flows from both
 * view models are collected while the view is STARTED; they drive the loading dialog and error
 * alerts. A Completed deletion swaps the container's content for a completed layout and makes the
 * back key finish the task. Keyboard height callbacks size a spacer view under the button row so
 * the buttons stay above the keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.DeleteUserViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import jp.gartador.rakuen.omiseapp.viewmodel.external.MycarCancelViewModel

import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

import kotlinx.coroutines.launch

/**
 * 退会処理画面
 */
class DeleteAccountFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener,
    View.OnTouchListener {

    /**
     * Host activity, cast in onCreateView; every dialog, view model factory, loading toggle and
     * navigation call goes through it.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var rootView: View
    private lateinit var firstCheckBox: CheckBoxTextCell
    private lateinit var secondCheckBox: CheckBoxTextCell
    private lateinit var thirdCheckBox: CheckBoxTextCell
    private lateinit var fourthCheckBox: CheckBoxTextCell
    /**
     * These four flags, not the cells, are what updateDeleteButton reads; each toggle handler
     * writes one before calling it.
     */
    private var isFirstChecked = false
    private var isSecondChecked = false
    private var isThirdChecked = false
    private var isFourthChecked = false
    /**
     * Set only by showAccountDeletedScreen; onResume reads it to pick icon state 3 instead of 1.
     */
    private var accountDeleted = false
    private lateinit var opinionEditText: EditText
    private lateinit var deleteButton: Button
    private lateinit var backButton: Button
    /**
     * Null means no spacer has been added to the current container; onHeightChanged creates it on
     * the first positive height.
     */
    private var keyboardSpacer: LinearLayout? = null
    private var opinionViewModel: DeleteUserViewModel? = null
    /**
     * Non-null only when the linked-app option is enabled, since onCreateView creates it only
     * under that condition.
     */
    private var externalViewModel: MycarCancelViewModel? = null
    /**
     * Container that receives the keyboard spacer and whose children are replaced by the completed
     * layout.
     */
    private var deleteContainer: ConstraintLayout? = null
    private var keyboardObserver:KeyboardVisibilityDetector? = null

    /**
     * Gets both view models before inflating, so that the collectors in onViewCreated and the
     * click handlers in initViews find them set.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // RootActivityImplを取得
        rootActivity = this.activity as RootActivityImpl
        // ViewModelを取得
        opinionViewModel =
            ViewModelProvider(
                this,
                DeleteUserViewModel.DeleteUserFactory(rootActivity)
            ).get(DeleteUserViewModel::class.java)
        // A view model kept across a recreation lets go of the destroyed activity.
        opinionViewModel?.activity = rootActivity

        // 連携しているアプリがある場合
        if (CommonMethod.isOptionEnabled()) {
            // ViewModelを取得
            externalViewModel =
                ViewModelProvider(
                    this,
                    MycarCancelViewModel.MycarCancelViewModelFactory(rootActivity)
                ).get(MycarCancelViewModel::class.java)
            // A view model kept across a recreation lets go of the destroyed activity.
            externalViewModel?.rootActivity = rootActivity
        }

        // キーボード表示・非表示の監視オブジェクト作成
        keyboardObserver = KeyboardVisibilityDetector(rootActivity).apply {
            // The detector reports to this fragment through onVisibilityChanged and
            // onHeightChanged.
            setListener(this@DeleteAccountFragment)
            listenForLayout()
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user_account_delete, container, false)
        // A new view hierarchy needs its own spacer, so the next positive keyboard height creates
        // and constrains a fresh one.
        keyboardSpacer = null
        // 画面初期化処理
        initViews(rootView)

        // initViews has already bound every field it uses, so the returned view is fully wired.
        return rootView
    }

    /**
     * Starts the two state collectors on the view lifecycle scope, so they stop when the view is
     * destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 退会処理 成功・失敗ステータス監視
        viewLifecycleOwner.lifecycleScope.launch {
            // The block is cancelled below STARTED and runs again on each return to STARTED, which
            // subscribes to the flow again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Completed shows the finished screen, Error shows an alert, Loading shows the
                // spinner and any other state hides it.
                opinionViewModel?.state?.collect { state ->
                    when (state) {
                        is UiState.Completed -> {
                            // 「退会完了画面」を表示
                            showAccountDeletedScreen()
                            // ローディング終了
                            rootActivity.setLoadingDialog(false)
                        }
                        is UiState.Error -> {
                            // ローディング終了
                            rootActivity.setLoadingDialog(false)
                            // エラーの場合
                            val errorMessage = state.error as String
                            // リクエスト失敗
                            if(errorMessage == "403"){
                                // 警告ダイアログ表示（アクセス制限）
                                // エラータイトルを中央揃えに設定
                                val title = getString(R.string.dialog_error_title)
                                // The span covers the whole title, from 0 to length, so the entire
                                // title line is centred.
                                val spannableTitle = SpannableString(title).apply {
                                    setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, length, 0)
                                }
                                // For the "403" message the user can only leave by pressing OK,
                                // which pops this screen off the back stack; cancel is disabled on
                                // the shown dialog.
                                AlertDialog.Builder(rootActivity)
                                    .setTitle(spannableTitle)
                                    .setMessage(getString(R.string.error_login_authentication))
                                    .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                        // 一つ前の画面に戻る
                                        rootActivity.supportFragmentManager.popBackStack()
                                    }
                                    .show()
                                    .apply {
                                        // ダイアログ外のタップ等で閉じないようにする
                                        this.setCancelable(false)
                                    }
                            } else {
                                // エラー情報を表示
                                CommonMethod.showCenteredAlert(
                                    rootActivity,
                                    "",
                                    errorMessage,
                                    this@DeleteAccountFragment.getString(R.string.dialog_button_ok)
                                )
                            }
                        }
                        is UiState.Loading -> {
                            // ローディング開始
                            rootActivity.setLoadingDialog(true)
                        }
                        else -> {
                            // ローディング終了
                            rootActivity.setLoadingDialog(false)
                        }
                    }
                }
            }
        }

        // 連携しているアプリがある場合
        if (CommonMethod.isOptionEnabled()) {
            // 連携アプリの解除ステータス監視
            viewLifecycleOwner.lifecycleScope.launch {
                // This collector is tied to the view's lifecycle. It
                // only exists when the linked-app option is enabled, which is the same condition
                // under which externalViewModel is created.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Completed here chains into deleteUser, using the opinion text as it is at
                    // that moment, so deletion happens only after the linked app is cancelled;
                    // Error shows the message and no deletion follows.
                    externalViewModel?.stateFlow?.collect { state ->
                        when (state) {
                            is UiState.Completed -> {
                                // ローディング終了
                                rootActivity.setLoadingDialog(false)
                                // 退会処理を実行
                                opinionViewModel?.deleteUser(
                                    rootActivity.appId,
                                    RootActivityImpl.memberInfo.getMemberId(),
                                    opinionEditText.text.toString()
                                )
                            }
                            is UiState.Error -> {
                                // ローディング終了
                                rootActivity.setLoadingDialog(false)

                                // エラーの場合
                                val errorMessage = state.error as String
                                // リクエスト失敗
                                // エラー情報を表示
                                CommonMethod.showCenteredAlert(
                                    rootActivity,
                                    "",
                                    errorMessage,
                                    this@DeleteAccountFragment.getString(R.string.dialog_button_ok)
                                )
                            }
                            is UiState.Loading -> {
                                // ローディング開始
                                rootActivity.setLoadingDialog(true)
                            }
                            else -> {
                                // ローディング終了
                                rootActivity.setLoadingDialog(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets each existing view model's state when the screen pauses, then detaches this fragment
     * from the keyboard detector and drops the detector reference.
     */
    override fun onPause() {
        super.onPause()
        // ViewModelの状態リセット
        opinionViewModel?.resetState()
        // 連携しているアプリがある場合
        if (CommonMethod.isOptionEnabled()) {
            // ViewModelの状態リセット
            externalViewModel?.resetState()
        }

        // キーボードの監視を停止
        keyboardObserver?.setListener(null)
        keyboardObserver = null
    }

    /**
     * Sets the host header icons on every resume; after withdrawal both icons use state 3,
     * otherwise state 1, and both click listeners use 4 either way.
     */
    override fun onResume() {
        super.onResume()
        // ステータスを解除するよう格納
        rootActivity.clearPendingFlag()
        // All header changes, including enabling navigation, are skipped when the host has no
        // homeFragment.
        if (rootActivity.homeFragment != null) {
            if (accountDeleted) {
                rootActivity.homeFragment.setLeftIconState(3)
                rootActivity.homeFragment.setRightIconState(3)
                rootActivity.homeFragment.setLeftClickListener(4)
                rootActivity.homeFragment.setRightClickListener(4)
            } else {
                rootActivity.homeFragment.setLeftIconState(1)
                rootActivity.homeFragment.setRightIconState(1)
                rootActivity.homeFragment.setLeftClickListener(4)
                rootActivity.homeFragment.setRightClickListener(4)
            }
            rootActivity.setNavigationEnabled(true)
        }

        // A visible content fragment is hidden while this screen is shown.
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    /**
     * Installed on the root view only after withdrawal and only when rootActivity.hasAppSettings
     * is true; each finger-down requests navigation with "move_omise_search_app".
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // A null event gives a null action, which falls to the empty else branch.
        val action: Int? = event?.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // お店検索アプリへの移動を通知
                callback.navigateTo(tag, "move_omise_search_app", null)
            }
            MotionEvent.ACTION_MOVE -> {
                // 未使用
            }
            MotionEvent.ACTION_UP -> {
                // 未使用
            }
            else -> {
            }
        }
        // Returning true consumes every event, including the down event, so the view keeps
        // receiving the MOVE and UP events for that gesture.
        return true
    }

    /**
     * キーボードの表示状態が変化した場合の処理
     * @param isVisible :Boolean キーボードの表示状態（true:表示、false:非表示）
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        // 非表示になったらコンテナにフォーカスを移す
        if (!isVisible) {
            // Moves focus off the opinion field onto the container once the keyboard hides.
            deleteContainer?.requestFocus()
        }
    }

    /**
     * キーボードの高さが変化した場合の処理
     * @param height :Int
     * @param statusBarHeight :Int
     */
    override fun onHeightChanged(height: Int, orientation: Int) {
        // keyboard height received here.
        if (height > 0) {
            // The first positive height adds a spacer of exactly that height, e.g. 800, which puts
            // the bottom of the button row 800 px above the container bottom; later heights only
            // resize it.
            if (keyboardSpacer == null) {
                // The first append
                // システムで決められたキーボード表示領域ではなく、システムから取得したキーボード高さから表示領域を作成する
                val keyboardLayoutParam =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = keyboardLayoutParam
                    id = View.generateViewId()
                }
                // The spacer must be a child before clone, so the cloned constraint set includes
                // it.
                deleteContainer?.addView(keyboardSpacer)
                val keyConstraintSet = ConstraintSet()
                keyConstraintSet.clone(deleteContainer)
                // Pins the spacer to the container bottom, so it grows upward as its height
                // increases.
                keyConstraintSet.connect(
                    keyboardSpacer!!.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                // Hangs the button row on top of the spacer; this constraint replaces the row's
                // earlier bottom constraint.
                keyConstraintSet.connect(
                    R.id.buttons_linearLayout,
                    ConstraintSet.BOTTOM,
                    keyboardSpacer!!.id,
                    ConstraintSet.TOP
                )
                // The cloned set, with both new links, replaces the container's current
                // constraints in one step.
                keyConstraintSet.applyTo(deleteContainer)
            } else {
                // Consecutive append
                val keyboardSpacerLayoutParam = keyboardSpacer!!.layoutParams
                // Resizing keeps the existing constraints; the spacer is never re-added while this
                // field is non-null.
                keyboardSpacerLayoutParam.height = height
                keyboardSpacer!!.layoutParams = keyboardSpacerLayoutParam
            }
        } else {
            // cleared
            if (keyboardSpacer != null) {
                val keyboardSpacerLayoutParam = keyboardSpacer!!.layoutParams
                // A zero or negative height collapses the spacer to 0 instead of removing it, so
                // the button row drops back to the bottom with its constraints intact.
                keyboardSpacerLayoutParam.height = 0
                keyboardSpacer!!.layoutParams = keyboardSpacerLayoutParam
            }
        }
    }

    /**
     * Stops keyboard callbacks and removes the spacer from whichever parent holds it.
     */
    override fun onDestroy() {
        super.onDestroy()
        // キーボードの監視を停止
        keyboardObserver?.setListener(null)
        keyboardObserver = null
        // キーボード分の表示領域を解除
        if (keyboardSpacer != null) {
            // The spacer can already be detached, for example after showAccountDeletedScreen calls
            // removeAllViews, so only the field is cleared in that case.
            if (keyboardSpacer!!.parent == null) {
                keyboardSpacer = null
            } else {
                (keyboardSpacer!!.parent as ViewGroup).removeView(keyboardSpacer)
                keyboardSpacer = null
            }
        }
    }

    /**
     * 画面初期化処理
     * @param rootView :View 画面のルートView
     */
    private fun initViews(rootView: View) {
        // フォーム情報の初期化
        isFirstChecked = false
        // All flags start false, so the final updateDeleteButton call renders the delete button as
        // inactive.
        isSecondChecked = false
        isThirdChecked = false
        isFourthChecked = false
        deleteContainer = rootView.findViewById(R.id.delete_ConstraintLayout)

        // 1点目のチェックボックス
        firstCheckBox = rootView.findViewById(R.id.checkbox1)
        // Each cell gets the placeholder colour, the active colour and "#FFFFFFFF" as its three
        // state colours.
        firstCheckBox.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"
        )
        firstCheckBox.setText(getString(R.string.delete_check_item_text1))
        // On API 28 (P) and above the _v28 line-height dimension is used; on older versions the
        // plain one is used. The same choice is repeated for each cell.
        val dimenId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                R.dimen.fragment_user_account_textview_line_height_v28
            else
                R.dimen.fragment_user_account_textview_line_height
        firstCheckBox.setTextLineHeight(resources.getDimension(dimenId));
        // 複数行にする
        firstCheckBox.setMultiline(true)
        // Each cell's click handler flips its own flag and re-evaluates the delete button.
        firstCheckBox.setOnClickListener { toggleFirstCheck(it) }
        // 2点目のチェックボックス
        secondCheckBox = rootView.findViewById(R.id.checkbox2)
        secondCheckBox.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"
        )
        secondCheckBox.setText(getString(R.string.delete_check_item_text2))
        val dimenId2 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                R.dimen.fragment_user_account_textview_line_height_v28
            else
                R.dimen.fragment_user_account_textview_line_height
        secondCheckBox.setTextLineHeight(resources.getDimension(dimenId2));
        // 複数行にする
        secondCheckBox.setMultiline(true)
        // クリック処理指定
        secondCheckBox.setOnClickListener { toggleSecondCheck(it) }
        // 3点目のチェックボックス
        thirdCheckBox = rootView.findViewById(R.id.checkbox3)
        thirdCheckBox.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"
        )
        thirdCheckBox.setText(getString(R.string.delete_check_item_text3))
        val dimenId3 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            R.dimen.fragment_user_account_textview_line_height_v28
        else
            R.dimen.fragment_user_account_textview_line_height
        thirdCheckBox.setTextLineHeight(resources.getDimension(dimenId3));
        // 複数行にする
        thirdCheckBox.setMultiline(true)
        // クリック処理指定
        thirdCheckBox.setOnClickListener { toggleThirdCheck(it) }
        // 4点目のチェックボックス
        fourthCheckBox = rootView.findViewById(R.id.checkbox4)
        fourthCheckBox.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"
        )
        fourthCheckBox.setText(getString(R.string.delete_check_item_text4))
        val dimenId4 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            R.dimen.fragment_user_account_textview_line_height_v28
        else
            R.dimen.fragment_user_account_textview_line_height
        fourthCheckBox.setTextLineHeight(resources.getDimension(dimenId4));
        // 複数行にする
        fourthCheckBox.setMultiline(true)
        // クリック処理指定
        fourthCheckBox.setOnClickListener { toggleFourthCheck(it) }
        // ご意見EditText
        opinionEditText = rootView.findViewById(R.id.opinion_edit_text)
        // カード情報がある場合のみ入力を有効にする
        var hasCardInfo = hasCardInfo()
        // These calls come after setOnClickListener, which marks a view clickable, so the false
        // case takes effect. Without card info the flags stay false and the delete button can
        // never be enabled.
        firstCheckBox.setClickable(hasCardInfo)
        secondCheckBox.setClickable(hasCardInfo)
        thirdCheckBox.setClickable(hasCardInfo)
        fourthCheckBox.setClickable(hasCardInfo)
        // The opinion field is enabled under the same condition as the cells.
        opinionEditText.setEnabled(hasCardInfo)
        // 退会ボタン
        deleteButton = rootView.findViewById(R.id.do_delete_button)
        // The debounced handler only opens a confirmation; nothing is sent until the user answers
        // "yes".
        deleteButton.setOnDebouncedClick(activity) {
            // 退会確認
            val dialog: AlertDialog.Builder =
                AlertDialog.Builder(rootActivity)
            dialog.setMessage(getString(R.string.delete_final_check_text))
            // はい
            dialog.setPositiveButton(
                getString(R.string.dialog_button_yes)
            ) { _, _ ->
                // --------------------------------------------------
                // 連携しているアプリがある場合
                // --------------------------------------------------
                if (CommonMethod.isOptionEnabled()) {
                    // 連携アプリの解除リクエスト
                    externalViewModel?.cancelMycar(
                        rootActivity.appId,
                        RootActivityImpl.memberInfo.getMemberId()
                    )
                    // Deletion waits for the linked-app cancellation: the external collector calls
                    // deleteUser on Completed, so calling it here as well would send it twice.
                    return@setPositiveButton
                }
                // --------------------------------------------------
                // 会員情報＞退会処理
                // --------------------------------------------------
                opinionViewModel?.deleteUser(
                    rootActivity.appId,
                    RootActivityImpl.memberInfo.getMemberId(),
                    opinionEditText.text.toString()
                )
            }
            // いいえ
            dialog.setNegativeButton(
                getString(R.string.dialog_button_no)
            ) { _, _ -> }
            // The dialog cannot be dismissed by tapping outside it; only yes or no closes it.
            dialog.setCancelable(false)
            dialog.create()
            dialog.show()
        }
        // 戻るボタン
        backButton = rootView.findViewById(R.id.back_button)
        // Returns to the previous screen by popping the host's back stack.
        backButton.setOnDebouncedClick(activity) {
            // 一つ前の画面に戻る
            rootActivity.supportFragmentManager.popBackStack()
        }
        // 初期化処理
        updateDeleteButton()
    }

    /**
     * 1点目のチェックボックスのタップ時の処理
     */
    private fun toggleFirstCheck(view: View) {
        // The new value is the inverse of the cell's current checked state, so flag and cell stay
        // in step even if they had diverged.
        val cell = view as CheckBoxTextCell
        isFirstChecked = !cell.isChecked()
        cell.setChecked(isFirstChecked, true)
        updateDeleteButton()
    }

    /**
     * 2点目のチェックボックスのタップ時の処理
     */
    private fun toggleSecondCheck(view: View) {
        val cell = view as CheckBoxTextCell
        isSecondChecked = !cell.isChecked()
        cell.setChecked(isSecondChecked, true)
        updateDeleteButton()
    }

    /**
     * 3点目のチェックボックスのタップ時の処理
     */
    private fun toggleThirdCheck(view: View) {
        val cell = view as CheckBoxTextCell
        isThirdChecked = !cell.isChecked()
        cell.setChecked(isThirdChecked, true)
        updateDeleteButton()
    }

    /**
     * 4点目のチェックボックスのタップ時の処理
     */
    private fun toggleFourthCheck(view: View) {
        val cell = view as CheckBoxTextCell
        isFourthChecked = !cell.isChecked()
        cell.setChecked(isFourthChecked, true)
        updateDeleteButton()
    }

    /**
     * 「退会」ボタンの状態更新を行うヘルパーメソッド
     */
    private fun updateDeleteButton() {
        // The button turns active only when all four flags are true; any unchecked item disables
        // it.
        if (isFirstChecked && isSecondChecked && isThirdChecked && isFourthChecked) {
            // 退会ボタン有効化
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, deleteButton)
            // Clickability is set after the style so that every path ends with the flag matching
            // the look.
            deleteButton.setClickable(true)
        } else {
            deleteButton.setBackground(
                ContextCompat.getDrawable(
                    rootActivity,
                    R.drawable.round_delete_button_nonactive
                )
            )
            deleteButton.setTextColor(Color.parseColor("#A2A2A2"))

            // クリック無効化
            deleteButton.setClickable(false)
        }
    }

    /**
     * 退会完了画面の表示
     */
    private fun showAccountDeletedScreen() {
        // 退会実施済み
        accountDeleted = true
        // Replacing every child also detaches the keyboard spacer, which is why onDestroy checks
        // its parent.
        deleteContainer?.let {
            // 既存のViewをすべて削除
            it.removeAllViews()
            // 退会完了画面レイアウトを表示
            layoutInflater.inflate(R.layout.user_account_deleted, it)
            // Tapping the completed screen navigates onward only when the host reports app
            // settings.
            if (rootActivity.hasAppSettings) {
                // タッチを監視
                rootView.setOnTouchListener(this)
            }
        }

        // These match the state-3 icons that onResume sets once accountDeleted is true.
        rootActivity.homeFragment.setLeftIconState(3)
        rootActivity.homeFragment.setRightIconState(3)
        // 戻るボタン制御用のフラグを立てる
        rootActivity.isStampPending = true
        // 端末の「戻る」ボタンが押された場合
        rootActivity.onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(rootActivity.isStampPending) {
                // Registered on viewLifecycleOwner, so the callback is removed with the view; it
                // starts enabled according to isStampPending, which is set to true just above.
                override fun handleOnBackPressed() {
                    // アプリを終了する
                    rootActivity.finishAndRemoveTask()
                }
            })
    }

    /**
     * 利用者カード情報の有無を取得する関数
     */
    private fun hasCardInfo(): Boolean {
        // 取得結果が取得できた場合
        if (rootActivity.omiseViewModel.appConfig != null) {
            // カード情報でチェック
            if (rootActivity.omiseViewModel.appConfig!!.loginScreen != null) {
                // カードが登録済み
                return true
            }
        }
        // True only when appConfig and its loginScreen are both non-null; any other case disables
        // the checklist and opinion input.
        return false
    }
}
