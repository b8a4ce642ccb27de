/*
 * LRU bitmap cache keyed by image id, where the limit and each entry's weight are both in
 * kilobytes.
 */
package jp.gartador.rakuen.common.cache

import android.graphics.Bitmap
import android.util.LruCache
import timber.log.Timber

class MemoryCache(maxMemoryCacheSize: Int) {

    private val lruCache: LruCache<String, Bitmap>

    init {
        val installedMemoryCacheSize: Int
        // A request larger than the whole heap falls back to a quarter of it: with a 262144 KB
        // heap, asking for 300000 gives 65536.
        if (maxMemoryCacheSize > CacheConfig.getMaxMemoryKb()) {
            installedMemoryCacheSize = CacheConfig.getCacheSizeKb()
            Timber.tag("memory_cache").w("New value of cache is bigger than maximum cache available on system")
        } else {
            installedMemoryCacheSize = maxMemoryCacheSize
        }
        lruCache = object : LruCache<String, Bitmap>(installedMemoryCacheSize) {

            override fun sizeOf(key: String, value: Bitmap): Int {
                return sizeOfBitmap(key, value)
            }

            private fun sizeOfBitmap(key: String, value: Bitmap): Int {
                // A 100x100 ARGB_8888 bitmap has 400-byte rows, so 40000 / 1024 = 39; anything
                // under 1 KB counts as 0.
                return (value.rowBytes * value.height) / 1024
            }
        }
    }

    fun getBitmap(imageId: String): Bitmap? {
        return lruCache.get(imageId)
    }

    fun putBitmap(imageId: String, bitmap: Bitmap) {
        lruCache.put(imageId, bitmap)
    }
}
