/*
 * Reads the name and size of a picked URI. File URIs answer from their path, and other URIs are
 * asked of their content provider through OpenableColumns, with a fallback when the provider gives
 * nothing. The context serves only for its ContentResolver.
 */
package app.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Size and file name of a picked content (or file) URI.
 */
class FileSizeCalculator(private val context: Context) {

    /**
     * The display name of a content URI, or the path of a file URI; null when neither is known.
     */
    fun resolvePath(uri: Uri?): String? {
        if (uri == null) return null
        // File URIs have no provider to query, so their path stands in for the name.
        if (uri.scheme == "file") return uri.path
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // This return leaves resolvePath from inside the inline use, and use still
                    // closes the cursor first.
                    if (index >= 0) return cursor.getString(index)
                }
            }
        // Reached when the query gives null, no row or no name column.
        return uri.lastPathSegment
    }

    /**
     * Size in bytes; 0 for a null URI or one that cannot be opened.
     */
    fun getFileSize(uri: Uri?): Long {
        if (uri == null) return 0L
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // A null SIZE means the provider does not know the size, so the code falls
                    // through to the descriptor.
                    if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index)
                }
            }
        return try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
}
