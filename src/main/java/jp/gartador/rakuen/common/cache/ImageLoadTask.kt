/*
 * Loads one image by id. BitmapResourceLoader returns an XML description, and the text of its
 * first path element is taken. The bitmap is fetched from that path, shown on the image view and
 * stored in BitmapCache. onCompleted receives true when a bitmap was obtained and false otherwise.
 */
package jp.gartador.rakuen.common.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import loader.BitmapResourceLoader
import jp.gartador.rakuen.RootActivityImpl
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import app.storage.AppSettings
import java.io.StringReader

class ImageLoadTask(
    private val rootActivity: RootActivityImpl,
    private val imageId: String,
    private val imageView: ImageView,
    private val cache: BitmapCache,
    private val onCompleted: (Boolean) -> Unit
) : CallableTask<Bitmap?>() {

    private val handler = Handler(Looper.getMainLooper())

    override fun call(): Bitmap? {
        val bitmap = loadBitmap()
        bitmap?.let {
            // The tag check keeps a view that was rebound to another image id from getting this
            // bitmap; caching happens either way.
            if (imageView.tag == imageId) {
                showBitmap(imageView, it)
            }
            cache.putBitmap(imageId, it)
            onCompleted(true)
        } ?: onCompleted(false)
        return bitmap
    }

    fun loadBitmap(): Bitmap? {
        return resolveImagePath()?.let { BitmapResourceLoader.fetchBitmap(it) }
    }

    private fun resolveImagePath(): String? {
        val path = BitmapResourceLoader.fetchImageInfo(
            rootActivity,
            imageId,
            rootActivity.container_app_id,
            AppSettings.getInstance(rootActivity).getStoragePath(rootActivity.container_app_id)
        )
        return parseImagePath(path)
    }

    private fun parseImagePath(xmlText: String?): String? {
        if (xmlText.isNullOrEmpty()) return null

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xmlText))

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "path") {
                // For "<info><path>/img/a.png</path></info>" this returns "/img/a.png"; any later
                // path elements are ignored.
                return parser.nextText()
            }
            eventType = parser.next()
        }
        return null
    }

    private fun showBitmap(imageview: ImageView, bitmap: Bitmap) {
        // Posted to the main looper, since Android views must be changed on the UI thread.
        handler.post {
            imageview.setImageBitmap(bitmap)
        }
    }
}
