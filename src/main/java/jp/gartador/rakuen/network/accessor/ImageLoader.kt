/*
 * Loads the image for an id into an ImageView on a background coroutine, checking an in-memory
 * bitmap cache before the network. On a cache miss, BitmapResourceLoader returns an XML descriptor
 * for the id, container app id and stored user id. The text of its <path> element is then fetched
 * as a bitmap and cached. The result is set on the view on the main thread. Each call starts its
 * own IO scope, and any exception only prints its stack trace.
 */
package jp.gartador.rakuen.network.accessor

import android.widget.ImageView
import loader.BitmapResourceLoader
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.cache.BitmapMemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import app.storage.AppSettings
import java.io.StringReader

class ImageLoader(
    private val rootActivity: RootActivityImpl
) {
    fun loadImage(imageId: String, imageView: ImageView) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var fromCache = false
                // fromCache stops a bitmap that came from the cache from being put back into it.
                val imageBitmap = if (BitmapMemoryCache.contains(imageId)) {
                    fromCache = true
                    BitmapMemoryCache.get(imageId)
                } else {
                    val userId = AppSettings.getInstance(rootActivity).getUserId(rootActivity.container_app_id)
                    val url = BitmapResourceLoader
                        .fetchImageInfo(
                            rootActivity, imageId, rootActivity.container_app_id, userId
                        )

                    val imageUrl = parsePathFromXml(url)
                    // A null or empty descriptor, or one with no <path> element, gives a null
                    // bitmap here.
                    imageUrl?.run { BitmapResourceLoader.fetchBitmap(this) }
                }

                imageBitmap?.run {
                    if (!fromCache) {
                        BitmapMemoryCache.put(imageId, this)
                    }
                }

                // This runs even when the bitmap is null, which clears the view. An exception
                // earlier in the block skips this step.
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(imageBitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * XML文字列から<path>タグの中身を取得します。
     * @param xmlString XMLを表す文字列
     * @return <path>タグで囲まれた文字列。見つからない場合はnull。
     */
    private fun parsePathFromXml(xmlString: String?): String? {
        if (xmlString == null || xmlString.isEmpty()) return null

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()

        parser.setInput(StringReader(xmlString))

        var eventType = parser.eventType

        // Returns the text of the first <path> start tag at any depth. nextText throws if that
        // element contains child tags.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "path") {
                return parser.nextText()
            }

            eventType = parser.next()
        }

        return null
    }
}
