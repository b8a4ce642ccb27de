/*
 * Small shared helpers for views, sets, streams and file sizes: a set toggle that returns a copy,
 * size checks against fixed byte limits, an extension-based image check, and click wrappers that
 * drop repeat taps within one second. Each click wrapper keeps its last accepted click time in a
 * local variable captured by its listener lambda, so the throttle belongs to that one
 * registration.
 */
package app.storage

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import jp.gartador.rakuen.R
import java.io.File
import java.io.InputStream

/**
 * Returns a new set and leaves the receiver unchanged: {1, 2}.toggleElement(2) gives {1}, and
 * toggleElement(3) gives {1, 2, 3}.
 */
fun <T> Set<T>.toggleElement(element: T): Set<T> =
    toMutableSet().apply {
        if (!add(element)) {
            remove(element)
        }
    }.toSet()

/**
 * available() gives the number of bytes readable without blocking, and that is compared against
 * 5242880 = 5 × 1024 × 1024.
 */
fun InputStream.isTooLarge(): Boolean {
    // 5 MB
    return this.available() >= 5242880
}

private val imageExtensions = arrayOf("jpg", "jpeg", "png")

@Suppress("BooleanMethodIsAlwaysInverted")
fun Context.isImageFile(uri: Uri): Boolean {
    val path = FileSizeCalculator(this).resolvePath(uri)
    val file = File(path.toString())
    // The extension match is exact, so only the lowercase forms jpg, jpeg and png pass.
    return imageExtensions.contains(file.extension)
}

fun View.setOnDebouncedClick(
    context: FragmentActivity?,
    allowMultiClick: Boolean = true,
    listener: () -> Unit,
) {
    var tempPostTime: Long = 0
    val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.common_button_anim)
    // With allowMultiClick true, a click less than 1000 ms after the last accepted one is ignored;
    // with false, every click restarts the animation.
    setOnClickListener { view ->
        if (allowMultiClick && System.currentTimeMillis() - tempPostTime < 1000) {
            return@setOnClickListener
        }
        tempPostTime = System.currentTimeMillis()
        // The listener runs only when the press animation ends, so the action follows the
        // animation; each accepted click gives the shared anim a fresh animation listener.
        anim.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    listener.invoke()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            }
        )
        view.startAnimation(anim)
    }
}

fun View.setOnClickDebounced(listener: () -> Unit) {
    var tempPostTime: Long = 0
    setOnClickListener { _ ->
        if (System.currentTimeMillis() - tempPostTime < 1000) {
            return@setOnClickListener
        }
        tempPostTime = System.currentTimeMillis()
        listener.invoke()
    }
}

fun View.setOnClickDebouncedWithListener(listener: (View) -> Unit) {
    var tempPostTime: Long = 0
    setOnClickListener { view ->
        if (System.currentTimeMillis() - tempPostTime < 1000) {
            return@setOnClickListener
        }
        tempPostTime = System.currentTimeMillis()
        listener.invoke(view)
    }
}

fun booleanToInt(flag: Boolean) = if (flag) 1 else 0

// 6 MB
fun isLargeFile(fileSize: Long) = fileSize >= 6291456L
