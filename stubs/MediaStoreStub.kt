// Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks: it keeps Downloads rows
// in memory and their files on disk, with only the calls LogManager.saveLogFileToDownloads makes (query by display
// name, insert, delete, open for writing). Registered by a test, never by the app.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStub : ContentProvider() {
    private val rows = linkedMapOf<Long, String>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME))
        rows.filter { selectionArgs == null || it.value == selectionArgs[0] }.forEach { cursor.addRow(arrayOf(it.key, it.value)) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = values?.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: ""
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String = "text/plain"

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun file(id: Long) = File(context!!.cacheDir, "Download").apply { mkdirs() }.resolve(id.toString())
}
