package loader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.settings.AppCommonData
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Loads a downloaded image by its id: the image API answers with XML whose <path> element holds
 * the image URL, and the image is then fetched from that URL.
 */
object BitmapResourceLoader {

    private const val TIMEOUT_MS = 10000

    /**
     * Posts "id=<imageId>" to the image API (base_url + image request path) with the app's Basic
     * credentials and the app id / users id headers. Returns the XML answer, or null on failure.
     */
    @JvmStatic
    fun fetchImageInfo(context: Context, imageId: String, appId: String?, userId: String?): String? {
        val common = AppCommonData.getInstance()
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(common.baseUrl + common.imageRequest).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            val auth = common.userId + ":" + common.userPass
            conn.setRequestProperty(
                "Authorization", "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
            )
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            if (!appId.isNullOrEmpty()) conn.setRequestProperty("x-omise-app-id", appId)
            if (!userId.isNullOrEmpty()) conn.setRequestProperty("x-omise-app-users-id", userId)
            conn.outputStream.use { it.write(("id=" + URLEncoder.encode(imageId, "UTF-8")).toByteArray()) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Downloads and decodes the image at url; null when it cannot be read or decoded.
     */
    @JvmStatic
    fun fetchBitmap(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Image info for the container app, then the image from its <path>.
     */
    @JvmStatic
    fun loadBitmap(context: Context, imageId: String): Bitmap? {
        val appId = AppCommonData.getInstance().containerAppId
        val path = parsePath(fetchImageInfo(context, imageId, appId, null)) ?: return null
        return fetchBitmap(path)
    }

    private fun parsePath(xmlText: String?): String? {
        if (xmlText.isNullOrEmpty()) return null
        return try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(xmlText))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "path") {
                    return parser.nextText()
                }
                eventType = parser.next()
            }
            null
        } catch (e: Exception) {
            null
        }
    }
}
