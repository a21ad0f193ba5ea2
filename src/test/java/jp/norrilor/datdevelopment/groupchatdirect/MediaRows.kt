package jp.norrilor.datdevelopment.groupchatdirect

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * Test helper: Robolectric's own media provider refuses the DATA column that the app writes and
 * deletes by, so tests install this plain one, which keeps each row's DATA path.
 */
class MediaRows : ContentProvider() {
    val paths = mutableListOf<String>()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        paths.add(values!!.getAsString(MediaStore.MediaColumns.DATA))
        return Uri.withAppendedPath(uri, paths.size.toString())
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        check(selection == MediaStore.MediaColumns.DATA + "=?")
        return if (paths.removeAll(listOf(args!![0]))) 1 else 0
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }

    companion object {
        fun install(): MediaRows = Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
    }
}
