/*
 * Detects the soft keyboard from the first child of the activity's content view. listenForLayout
 * adds a global layout listener that, on every layout while a listener is set, reports height
 * changes through checkKeyboardHeight and then visibility changes by comparing the root view
 * height with the visible frame. Events are skipped entirely while the listener is null.
 * listenForLayout needs the content view to already have a child, so it must run after the layout
 * is set.
 */
package app.storage

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import jp.gartador.rakuen.RootActivityImpl

class KeyboardVisibilityDetector(private val activity: RootActivityImpl) {
    interface KeyboardListener {
        fun onHeightChanged(keyboardHeight: Int, orientation: Int)
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Last reported height; it starts at 0, so a first layout with no keyboard reports nothing.
     */
    private var keyboardHeight = 0
    private var listener: KeyboardListener? = null

    /**
     * キーボードサイズを取得して渡す
     */
    private fun checkKeyboardHeight(child: View) {
        // On API 30+ this is the window bounds minus navigation bar insets; on older versions, the
        // default display size.
        val maxSize = Point() // 最大サイズ
        // 端末サイズ全体を取得
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val outMetrics = activity.windowManager.currentWindowMetrics
            val navInsets = outMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
            maxSize.set(
                outMetrics.bounds.width() - navInsets.left - navInsets.right,
                outMetrics.bounds.height() - navInsets.top - navInsets.bottom
            )
        } else {
            activity.windowManager.defaultDisplay.getSize(maxSize)
        }
        // 見えている部分のサイズを取得
        val realMaxSize = Rect()
        child.getWindowVisibleDisplayFrame(realMaxSize)
        // 今の画面の方向
        val directionOrientation = getOrientation()
        // キーボードサイズ＝全体サイズ－可視範囲
        val newKeyboardHeight = maxSize.y - realMaxSize.bottom
        // 変化があるときのみ
        if (keyboardHeight != newKeyboardHeight) {
            // For example, maxSize.y 2000 and visible bottom 1200 give 800; when the bottom
            // returns to 2000, 0 is reported. Both orientation branches pass the same height, with
            // the orientation alongside it.
            keyboardHeight = newKeyboardHeight
            if (keyboardHeight == 0) {
                listener?.onHeightChanged(0, directionOrientation)
            } else if (directionOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // POTRAIT 画面の縦長表示
                listener?.onHeightChanged(newKeyboardHeight, directionOrientation)
            } else {
                // LANDSCAPE 画面の横長表示
                listener?.onHeightChanged(newKeyboardHeight, directionOrientation)
            }
        }
    }

    /**
     * 画面の方向を取得
     * @return Configuration.ORIENTATION_PORTRAIT
     *         Configuration.ORIENTATION_LANDSCAPE
     *         Configuration.ORIENTATION_UNDEFINED
     */
    private fun getOrientation(): Int {
        return activity.resources.configuration.orientation
    }

    /**
     * viewGroups[android.R.id.content].getChildAt(0) をリスン
     */
    fun listenForLayout() {
        val viewGroups = activity.findViewById<ViewGroup>(android.R.id.content)
        // Throws if the content view is missing or has no child yet.
        val child = viewGroups!!.getChildAt(0)
        child.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private val minimumDp = 100
            // Threshold of 148 dp, which is 296 px at density 2.0.
            private val thresholdDp = minimumDp + 48
            private val visibleFrame = Rect()
            private var keyboardVisible = false
            override fun onGlobalLayout() {
                // With no listener, neither the stored height nor the visibility updates, so the
                // first layout after setListener reports any difference from the old values.
                if (listener == null) {
                    return
                }
                val thresholdPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    thresholdDp.toFloat(),
                    child.resources.displayMetrics
                ).toInt()
                child.getWindowVisibleDisplayFrame(visibleFrame)
                checkKeyboardHeight(child)
                val displayFrameHeightImpl = visibleFrame.bottom - visibleFrame.top
                val rootHeight = child.rootView.height
                // For example, root height 2000 and a frame from 60 to 1100 give 960, which is at
                // least 296 px, so the keyboard counts as visible.
                val heightDifference = rootHeight - displayFrameHeightImpl
                val visible = heightDifference >= thresholdPx
                // Only transitions are reported; since keyboardVisible starts false, the first
                // call comes when the keyboard first appears.
                if (visible == keyboardVisible) {
                    return
                }
                keyboardVisible = visible
                listener?.onVisibilityChanged(visible)
            }
        })
    }

    fun setListener(listener: KeyboardListener?) {
        this.listener = listener
    }
}
