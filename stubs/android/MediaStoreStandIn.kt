// Stand-in for the phone's media store, registered for the authority "media" by the start and the
// tests. Robolectric's own fake keeps no OWNER_PACKAGE_NAME; a phone records the inserting app's
// package there, which FileStore's ownership query relies on. Rows live in SQLite, bytes in files.
package com.syronia.agentdock.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase
    private val files by lazy { File(context!!.filesDir, "media").apply { mkdirs() } }

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY, collection TEXT, " +
                "${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, " +
                "${MediaColumns.IS_PENDING} INTEGER, ${MediaColumns.OWNER_PACKAGE_NAME} TEXT, " +
                "${MediaColumns.SIZE} INTEGER DEFAULT 0, ${MediaColumns.DATE_MODIFIED} INTEGER DEFAULT 0)",
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply {
            put("collection", uri.path)
            put(MediaColumns.OWNER_PACKAGE_NAME, callingPackage ?: context!!.packageName)
            put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        return ContentUris.withAppendedId(uri, database.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, arguments) = inCollection(uri, selection, selectionArgs)
        return database.query("files", projection, where, arguments, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = ContentValues(values).apply {
            put(MediaColumns.SIZE, file(uri).length())
            put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        val (where, arguments) = inCollection(uri, selection, selectionArgs)
        return database.update("files", row, where, arguments)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, arguments) = inCollection(uri, selection, selectionArgs)
        return database.delete("files", where, arguments).also { if (it > 0) file(uri).delete() }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    private fun file(uri: Uri) = File(files, ContentUris.parseId(uri).toString())

    // A uri ending in an id addresses that row; otherwise the whole collection.
    private fun inCollection(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val collection = if (id != null) uri.path!!.substringBeforeLast('/') else uri.path!!
        val where = listOfNotNull("collection = ?", id?.let { "${MediaColumns._ID} = ?" }, selection?.let { "($it)" })
        val arguments = listOfNotNull(collection, id?.toString()) + selectionArgs.orEmpty()
        return where.joinToString(" AND ") to arguments.toTypedArray()
    }
}
