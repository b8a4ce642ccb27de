/*
 * Sets the activity window's screen brightness to a configured target and later puts back a saved
 * earlier value, driven by RootActivityImpl.appConfig3. One shared controller comes from
 * getOrCreate, which points it at the latest activity. Manual override applies the target through
 * applyOnEnable. With override off and auto mode on, updateBrightness applies the target only for
 * URLs matching the first authClient entry and restores otherwise. The isTargetApplied flag keeps
 * the first saved value until restoreBrightness clears it.
 */
package app.brightness

import android.view.WindowManager
import app.storage.DensityUtil
import jp.gartador.rakuen.RootActivityImpl

/**
 * 画面の明るさを設定に応じて変更・復旧するクラス
 * RootActivityImpl.appConfig3 の isOverrideEnabled / isAutoEnabled / targetBrightness / authClient を参照します
 */
class BrightnessController(
    private var activity: RootActivityImpl
) {
    /**
     * Stays at the system default until saveBrightness runs, so a restore before any save applies the default.
     */
    private var savedBrightness: Float = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

    /** URL照合により目標の明るさが適用済みかどうか */
    private var isTargetApplied = false

    /**
     * A single instance is kept; each call updates it to the given activity.
     */
    companion object Companion {
        private var instance: BrightnessController? = null

        /** 単一インスタンスを取得し、未生成なら生成する */
        @JvmStatic
        fun getOrCreate(activity: RootActivityImpl): BrightnessController {
            var controller = instance
            if (controller == null) {
                synchronized(this) {
                    // The instance is read again under the lock so that two threads passing the
                    // first check do not both create a controller.
                    controller = instance
                    if (controller == null) {
                        controller = BrightnessController(activity)
                        instance = controller
                    }
                }
            }
            controller!!.activity = activity
            return controller!!
        }
    }

    /** 上書きが有効な場合、必要なら現在の明るさを保存してから目標の明るさを適用 */
    fun applyOnEnable(isTemporary: Boolean) {
        val config = RootActivityImpl.appConfig3
        if (config == null || !config.isOverrideEnabled) return

        // Only temporary changes record the current brightness for a later restore.
        if (isTemporary) {
            saveBrightness()
        }

        setWindowBrightness(config.targetBrightness)
    }

    /** 自動変更が有効な場合、URLの照合結果に応じて明るさを適用または復旧 */
    fun updateBrightness(currentUrl: String?, isHitBack: Boolean, isTemporary: Boolean) {
        val config = RootActivityImpl.appConfig3

        // Override takes precedence, so URL-driven changes run only when override is off and auto
        // mode is on.
        if (config == null || config.isOverrideEnabled || !config.isAutoEnabled) return

        when {
            isHitBack -> restoreBrightness()
            // A null URL leaves the brightness unchanged.
            currentUrl == null -> {
            }
            matchesFirstEntry(currentUrl) -> {
                if (isTemporary) {
                    saveBrightness()
                }
                // The flag is set after saving, so later saves keep the pre-target value.
                isTargetApplied = true
                setWindowBrightness(config.targetBrightness)
            }
            else -> {
                restoreBrightness()
            }
        }
    }

    fun restoreBrightness() {
        val config = RootActivityImpl.appConfig3
        if (config != null && (config.isOverrideEnabled || config.isAutoEnabled)) {
            // Clearing the flag lets the next save capture a fresh value.
            isTargetApplied = false
            setWindowBrightness(savedBrightness)
        }
    }

    fun saveBrightness() {
        // 明るさを変更する前の状態をウィンドウ属性から保存（目標の明るさが適用済みなら適用前の値を残す）
        if (isTargetApplied) return
        savedBrightness = activity.window.attributes.screenBrightness
    }

    /**
     * authClientの先頭要素と現在のURLのうち、長い方が短い方を含むか否かを判定
     */
    private fun matchesFirstEntry(currentUrl: String): Boolean {
        val config = RootActivityImpl.appConfig3
        // authClientがnullや空の場合は即座にfalseを返す
        val authClient = config?.authClient
        if (authClient == null || authClient.length() == 0) {
            return false
        }

        // JSONArrayの先頭要素のみを評価
        if (authClient.length() > 0) {
            val firstEntry = authClient.getString(0)

            // 長い方が短い方を含むかを判定
            return if (firstEntry.length > currentUrl.length) {
                // For example, an entry "abc/def" and a URL "def" match because the entry is
                // longer and contains the URL. Equal lengths go to the else branch, where
                // containment means the two are equal.
                firstEntry.contains(currentUrl)
            } else {
                currentUrl.contains(firstEntry)
            }
        }

        return false
    }

    private fun setWindowBrightness(brightness: Float) {
        // ウィンドウ属性の更新はUIスレッドで行う
        val attributes: WindowManager.LayoutParams = activity.window.attributes
        // The attributes are read on the calling thread. Assigning them back to the window on the
        // main thread is what applies the change.
        DensityUtil.postOnMainThread {
            attributes.screenBrightness = brightness
            activity.window.attributes = attributes
        }
    }
}
