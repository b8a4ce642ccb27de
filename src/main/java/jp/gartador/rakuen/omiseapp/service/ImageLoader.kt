/*
 * Loads bitmaps into ImageViews through one shared instance, serving hits from BitmapCache and
 * running misses as ImageLoadTask jobs on a pool with one thread per available processor. Each
 * pending download's Future sits in futures under an id from nextRequestId until the task's
 * completion callback removes it through cancelRequest, and cancelAll cancels every one still
 * tracked.
 */
package jp.gartador.rakuen.omiseapp.service

import android.content.Context
import android.widget.ImageView
import app.storage.DensityUtil
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.cache.BitmapCache
import jp.gartador.rakuen.common.cache.CacheConfig
import jp.gartador.rakuen.common.cache.CallableTask
import jp.gartador.rakuen.common.cache.ImageLoadTask
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

class ImageLoader private constructor(
    context: Context,
    cacheSize: Int
) {

    private val bitmapCache = BitmapCache(context, cacheSize)

    private val executorService = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors()
    )

    private val futures = HashMap<Long, Future<*>>()

    private val nextRequestId = AtomicLong()

    companion object Factory {

        private var instance: ImageLoader? = null

        // Only the first call builds the loader; later calls return it and ignore their arguments.
        @Synchronized
        fun getOrCreate(
            context: Context,
            cacheSize: Int = CacheConfig.getCacheSizeKb()
        ): ImageLoader =

            instance ?: ImageLoader(context, cacheSize).also { instance = it }
    }

    fun loadImage(
        rootActivity: RootActivityImpl,
        imageId: String,
        imageview: ImageView,
        loadingImageId: Int?,
        onCompleted: (Boolean) -> Unit
    ) {

        val bitmap = bitmapCache.getBitmap(imageId)

        // On a hit, onCompleted(true) runs right away on the caller's thread, while setting the
        // bitmap is handed to postOnMainThread.
        if (bitmap != null) {
            imageview.tag = imageId
            DensityUtil.postOnMainThread {
                imageview.setImageBitmap(bitmap)
            }
            onCompleted(true)

            return
        }

        // On a cache miss the tag is set before the placeholder and the download start.
        imageview.tag = imageId
        // Without a loadingImageId the view's current image is left in place.
        loadingImageId?.apply {
            imageview.setImageResource(loadingImageId)
        }

        // A unique increasing number keys this request in futures until its completion
        // callback removes it.
        val requestId = nextRequestId.incrementAndGet()

        submitDownload(
            requestId,
            ImageLoadTask(
                rootActivity,
                imageId,
                imageview,
                bitmapCache,
                { success ->
                    onCompleted(success)
                    // The request is finished, so its future is no longer tracked
                    cancelRequest(requestId)
                }
            )
        )
    }

    private fun submitDownload(requestId: Long, downloadTask: CallableTask<*>) {

        // Submitting and storing under one lock means the completion callback's cancelRequest,
        // which takes the same lock, cannot run before the entry exists and leave it behind.
        synchronized(this) {
            val future = executorService.submit(downloadTask)

            futures[requestId] = future
        }
    }

    private fun cancelRequest(requestId: Long) {

        synchronized(this) {

            // Only an unfinished future under this id is cancelled; a missing id changes nothing.
            for (entry in futures) {

                if (entry.key == requestId && !entry.value.isDone) {
                    entry.value.cancel(true)
                }
            }

            futures.remove(requestId)
        }
    }

    fun cancelAll() {

        synchronized(this) {

            for (future in futures.values) {
                if (!future.isDone) {
                    future.cancel(true)
                }
            }

            // Finished entries are dropped too, so later completion callbacks find nothing left to
            // remove.
            futures.clear()
        }
    }
}
