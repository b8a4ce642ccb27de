/*
 * Process-wide bitmap store on DiskLruCache in the app cache directory, capped at 10 MB. Image ids
 * are MD5-hashed into keys, and entries are written as PNG through an editor that is committed on
 * success and aborted on failure.
 */
package jp.gartador.rakuen.common.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jakewharton.disklrucache.DiskLruCache as LruDiskCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DiskCache private constructor(private val context: Context) {
    private var cache: LruDiskCache = LruDiskCache.open(
        context.cacheDir,  // ディレクトリ
        1,         // アプリバージョン
        1,         // 1つのキーに関連づけられる値数
        10 * 1024 * 1024 // 最大キャッシュサイズ (バイト)
    )

    /**
     * Returns null on a miss or when the stored stream does not decode; use closes the snapshot
     * after decoding.
     */
    fun getBitmap(imageId: String): Bitmap? = cache.get(hashKey(imageId))?.use { snapshot ->
        BitmapFactory.decodeStream(
            BufferedInputStream(
                snapshot.getInputStream(0),
                8 * 1024
            )
        )
    }

    fun putBitmap(imageId: String, bitmap: Bitmap) {
        val hashKey = hashKey(imageId)
        var editor: LruDiskCache.Editor? = null
        try {
            // edit returns null while another edit of the same key is open, and then nothing is
            // stored.
            editor = cache.edit(hashKey) ?: return
            val success = writeBitmap(bitmap, editor)
            if (success == true) {
                cache.flush()
                editor.commit()
            } else {
                editor.abort()
            }
        } catch (e: IOException) {
            try {
                editor?.abort()
            } catch (ignored: IOException) {
            }
        }
    }

    private fun writeBitmap(bitmap: Bitmap, editor: LruDiskCache.Editor): Boolean {
        var out: OutputStream? = null
        try {
            out = BufferedOutputStream(editor.newOutputStream(0), 8 * 1024)
            // PNG is lossless, so 100 has no effect; the stream is closed in finally before
            // putBitmap commits or aborts.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        } finally {
            out?.close()
        }
    }

    /**
     * BigInteger drops leading zeros, so the hex is left-padded to 32 characters; a digest whose
     * first byte is 0x0a would otherwise give 31.
     */
    fun hashKey(imageId: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5").digest(imageId.toByteArray())
            val hex = BigInteger(1, digest).toString(16)
            var ret = hex
            while (ret.length < 32) {
                ret = "0$ret"
            }
            return ret
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    companion object {
        private var INSTANCE: DiskCache? = null

        @Synchronized
        fun getInstance(context: Context): DiskCache {
            INSTANCE?.let { return it }
            val instance = DiskCache(context)
            INSTANCE = instance
            return instance
        }
    }
}
