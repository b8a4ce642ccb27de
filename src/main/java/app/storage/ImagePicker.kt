/*
 * Gives two ways to get images: an ACTION_PICK intent that hands the choice to another app, and a
 * direct MediaStore query that lists every readable image as an id, a content URI and a display
 * name. loadMedia runs the query on the caller's thread and needs media read access.
 */
package app.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/**
 * Picks images: an intent for the system picker, or the device's images listed from MediaStore.
 */
object ImagePicker {

    /**
     * One image from MediaStore; content is its display name.
     */
    data class MediaItem(val id: Long, val uri: Uri, val content: String?)

    /**
     * Intent for the system image picker; the picked image comes back as the result's data URI.
     */
    @JvmStatic
    fun createIntent(): Intent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }

    /**
     * The images the app may read, newest first; an empty list without media access.
     */
    @JvmStatic
    fun loadMedia(resolver: ContentResolver): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        try {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                // Starting before the first row, moveToNext visits every row, newest first by
                // DATE_ADDED.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Each URI is the collection URI with the row id appended, so id 42 gives the
                    // collection URI followed by /42.
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    items.add(MediaItem(id, uri, cursor.getString(nameColumn)))
                }
            }
        } catch (e: SecurityException) {
            // 権限がない場合は空のリスト
        }
        // Items added before a SecurityException are kept, and a null cursor also gives an empty
        // list.
        return items
    }
}
