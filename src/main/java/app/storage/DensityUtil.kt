/*
 * Caches display density, display metrics and screen size in companion state, filled from the
 * application context on first use of the class. The dp-to-pixel helpers that take no context read
 * the cached density. updateDisplayMetrics is the only writer of the metrics and the size, so
 * after a display change they keep their old values until it is called again. The class also posts
 * and removes runnables on the application's shared handler and measures an activity's window.
 */
package app.storage

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowInsets
import android.view.WindowManager
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import kotlin.math.ceil
import kotlin.math.floor

internal abstract class DensityUtil {
    companion object {
        private var density = 1f

        /**
         * A public mutable RectF shared by every caller; nothing in this class writes to it.
         */
        val rectF: RectF = RectF()
        private var screenSize: Point = Point()
        private var displayMetrics: DisplayMetrics = DisplayMetrics()

        /**
         * Runs once, when the companion is first touched, so OmiseAppApplication.appContext must
         * already be set by then.
         */
        init {
            updateDisplayMetrics(OmiseAppApplication.appContext, null)
        }

        fun getDensity(): Float {
            return density
        }

        fun removeCallbacks(runnable: Runnable?) {
            if (runnable != null) {
                OmiseAppApplication.appHandler.removeCallbacks(runnable)
            }
        }

        fun setDensity(value: Float) {
            density = value
        }

        fun updateDisplayMetrics(context: Context, configuration: Configuration?) {
            setDensity(context.resources.displayMetrics.density)
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = wm.defaultDisplay
            if (defaultDisplay != null) {
                // getMetrics and getSize fill the existing objects in place, so references
                // returned earlier by getDisplayMetrics2 and getScreenSize see the new values.
                // With no default display, the old values stay.
                defaultDisplay.getMetrics(displayMetrics)
                defaultDisplay.getSize(screenSize)
            }
        }

        /**
         * With density 2.75, 10 dp gives 27.5, which floors to 27, while dpToPxCeil gives 28; a dp
         * of zero returns 0 early.
         */
        fun dpToPxFloor(dp: Float): Int {
            return if (dp == 0f) 0 else floor((density * dp).toDouble()).toInt()
        }

        fun getDisplayMetrics2(): DisplayMetrics {
            return displayMetrics
        }

        fun dpToPxCeil(dp: Float): Int {
            return if (dp == 0f) 0 else ceil(density * dp).toInt()
        }

        /**
         * Reads the live metrics of the given context rather than the cached density, and toInt
         * truncates the result toward zero.
         */
        fun dpToPx(context: Context, dpValue: Float): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                context.resources.displayMetrics
            ).toInt()
        }

        fun dpToPxFloat(dp: Float): Float {
            return if (dp == 0f) 0f else density * dp
        }

        fun getDensityDpi(context: Context): Int {
            return context.resources.displayMetrics.densityDpi
        }

        /**
         * Returns the cached Point itself, so a caller that changes it changes the cache.
         */
        fun getScreenSize(): Point {
            return screenSize
        }

        /**
         * From Android 11 the size comes from the current window's bounds; on earlier versions it
         * is the real display size, which includes the system bar areas.
         */
        fun getWindowSize(activity: Activity): Pair<Int, Int> {
            val bounds: Rect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bounds = activity.windowManager.currentWindowMetrics.run {
                    windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()
                    )
                    getBounds()
                }
                return Pair(bounds.width(), bounds.height())
            } else {
                @Suppress("DEPRECATION")
                val display = (
                    activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    ).getDefaultDisplay()
                val p = Point()
                @Suppress("DEPRECATION")
                display.getRealSize(p)
                return Pair(p.x, p.y)
            }
        }

        /**
         * A zero delay uses post and any other value uses postDelayed; a null runnable is ignored
         * in both cases.
         */
        fun postDelayed2(runnable: Runnable?, delayMillis: Long) {
            if (delayMillis == 0L) {
                if (runnable != null) {
                    OmiseAppApplication.appHandler.post(runnable)
                }
            } else if (runnable != null) {
                OmiseAppApplication.appHandler.postDelayed(runnable, delayMillis)
            }
        }

        fun postOnMainThread(runnable: Runnable?) {
            postDelayed2(runnable, 0)
        }
    }
}
