/*
 * Two-level bitmap cache: reads try memory first, then the shared disk cache, and writes go to
 * both.
 */
package jp.gartador.rakuen.common.cache

import android.content.Context
import android.graphics.Bitmap

class BitmapCache(
    context: Context,
    maxMemoryCacheSize: Int,
) {

    private val diskCache: DiskCache = DiskCache.getInstance(context)
    private val memoryCache: MemoryCache = MemoryCache(maxMemoryCacheSize)

    fun getBitmap(imageId: String): Bitmap? {
        // A disk hit is returned as is and is not copied into the memory cache.
        return memoryCache.getBitmap(imageId) ?: diskCache.getBitmap(imageId)
    }

    fun putBitmap(imageId: String, bitmap: Bitmap) {
        memoryCache.putBitmap(imageId, bitmap)
        diskCache.putBitmap(imageId, bitmap)
    }
}
