/*
 * Handles files that this app itself created in shared MediaStore collections on Android 10 and
 * newer, exposing list, push, pull and delete as suspend calls that run on the IO dispatcher. Each
 * operation checks the SDK level first. All lookups go through queryOwned, which filters rows by
 * the collection's relative path and by this package as owner, so other apps' files are never
 * returned or touched. File ids have the form prefix:number; queryOwned builds them and
 * parseFileId turns them back into a collection and a row id.
 */
package com.syronia.agentdock.files

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import com.syronia.agentdock.accessibility.UiAutomationException
import com.syronia.agentdock.runtime.FileDeleteCall
import com.syronia.agentdock.runtime.FileEntry
import com.syronia.agentdock.runtime.FileListResult
import com.syronia.agentdock.runtime.FilePullCall
import com.syronia.agentdock.runtime.FilePullResult
import com.syronia.agentdock.runtime.FilePushCall
import com.syronia.agentdock.runtime.FilePushResult
import com.syronia.agentdock.runtime.PhoneRuntimeValidation
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileStore(
    private val context: Context,
) {
    /**
     * RELATIVE_PATH, IS_PENDING and OWNER_PACKAGE_NAME, which the queries and inserts depend on,
     * are only available from API 29.
     */
    val isAvailable: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    suspend fun list(): FileListResult = withContext(Dispatchers.IO) {
        requireAvailable()
        val entries = FileCollection.entries
            .flatMap(::queryOwned)
            .sortedByDescending(FileEntry::modifiedAtMs)
        // Sorting newest first before taking keeps the most recently modified files, so 620
        // matches return the newest 500 with truncated set to true.
        FileListResult(files = entries.take(MAX_FILE_COUNT), truncated = entries.size > MAX_FILE_COUNT)
    }

    suspend fun push(call: FilePushCall): FilePushResult = withContext(Dispatchers.IO) {
        requireAvailable()
        PhoneRuntimeValidation.validateFileName(call.name)
        PhoneRuntimeValidation.validateMimeType(call.mimeType)
        val bytes = PhoneRuntimeValidation.decodeFileData(call.dataBase64)
        val collection = collectionForMimeType(call.mimeType)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, call.name)
            put(MediaStore.MediaColumns.MIME_TYPE, call.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, collection.relativePath)
            // A pending row stays hidden from other apps until the bytes are written and the flag
            // is cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection.contentUri(), values)
            ?: throw UiAutomationException("FILE_WRITE_FAILED", "Android refused to create the file", true)
        try {
            resolver.openOutputStream(uri)?.use { output -> output.write(bytes) }
                ?: throw UiAutomationException("FILE_WRITE_FAILED", "could not open the new file", true)
            val published = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, published, null, null)
        } catch (error: Exception) {
            // Removes the half-created row so a failed write leaves no pending entry behind, then
            // rethrows the original error.
            resolver.delete(uri, null, null)
            throw error
        }
        // Reads the row back through the same owner filter as list, so the result has the same id
        // format and recorded size; a name that fails isProtocolSafe also ends up here as an
        // error.
        val entry = queryOwned(collection, fileId = ContentUris.parseId(uri)).firstOrNull()
            ?: throw UiAutomationException("FILE_WRITE_FAILED", "the new file is not visible after writing", true)
        FilePushResult(entry)
    }

    suspend fun pull(call: FilePullCall): FilePullResult = withContext(Dispatchers.IO) {
        requireAvailable()
        val (collection, id) = requireFileId(call.fileId)
        val entry = requireOwned(collection, id)
        // Rejects early from the recorded size. The byte count checked after reading covers a size
        // column that understates the real content.
        if (entry.sizeBytes > MAX_FILE_BYTES) {
            throw UiAutomationException("FILE_TOO_LARGE", "file exceeds the 2 MiB transfer limit")
        }
        // Reads one byte past the limit so an oversized file can still be detected.
        val data = context.contentResolver.openInputStream(ContentUris.withAppendedId(collection.contentUri(), id))
            ?.use { input -> readAtMost(input, MAX_FILE_BYTES + 1) }
            ?: throw UiAutomationException("FILE_NOT_FOUND", "file is no longer readable")
        if (data.size > MAX_FILE_BYTES) {
            throw UiAutomationException("FILE_TOO_LARGE", "file exceeds the 2 MiB transfer limit")
        }
        // The size is taken from the bytes actually read, not from the stored column.
        FilePullResult(entry.copy(sizeBytes = data.size.toLong()), Base64.getEncoder().encodeToString(data))
    }

    internal suspend fun delete(call: FileDeleteCall): Unit = withContext(Dispatchers.IO) {
        requireAvailable()
        val (collection, id) = requireFileId(call.fileId)
        // Confirms ownership before deleting, so an id that points at another app's row gets
        // FILE_NOT_FOUND.
        requireOwned(collection, id)
        val deleted = context.contentResolver.delete(
            ContentUris.withAppendedId(collection.contentUri(), id),
            null,
            null,
        )
        // A count of 0, for example when the file vanished after the ownership check, is reported
        // as not found.
        if (deleted != 1) throw UiAutomationException("FILE_NOT_FOUND", "file no longer exists")
    }

    private fun requireAvailable() {
        if (!isAvailable) {
            throw UiAutomationException(
                "FILE_STORAGE_UNAVAILABLE",
                "file operations require Android 10 or newer",
            )
        }
    }

    private fun requireFileId(fileId: String): Pair<FileCollection, Long> =
        parseFileId(fileId) ?: throw UiAutomationException("INVALID_REQUEST", "invalid file_id")

    private fun requireOwned(collection: FileCollection, id: Long): FileEntry =
        queryOwned(collection, id).firstOrNull()
            ?: throw UiAutomationException(
                "FILE_NOT_FOUND",
                "file does not exist or was not created by AgentDock",
            )

    private fun queryOwned(collection: FileCollection, fileId: Long? = null): List<FileEntry> {
        val selection = buildString {
            append("${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?")
            if (fileId != null) append(" AND ${MediaStore.MediaColumns._ID} = ?")
        }
        // listOfNotNull drops a null id, so the arguments stay in step with the placeholders:
        // path, package, then the optional id.
        val arguments = listOfNotNull(collection.relativePath, context.packageName, fileId?.toString()).toTypedArray()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        val entries = mutableListOf<FileEntry>()
        context.contentResolver.query(collection.contentUri(), projection, selection, arguments, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val entry = FileEntry(
                    fileId = "${collection.prefix}:${cursor.getLong(0)}",
                    name = cursor.getString(1) ?: "",
                    mimeType = cursor.getString(2) ?: "application/octet-stream",
                    sizeBytes = cursor.getLong(3),
                    relativePath = collection.relativePath.trimEnd('/'),
                    modifiedAtMs = cursor.getLong(4) * 1000,
                )
                // Rows whose name or MIME type fail validation are skipped, so one bad row does
                // not make the whole listing fail.
                if (entry.isProtocolSafe()) entries += entry
            }
        }
        return entries
    }

    private fun FileEntry.isProtocolSafe(): Boolean = try {
        PhoneRuntimeValidation.validateFileName(name)
        PhoneRuntimeValidation.validateMimeType(mimeType)
        true
    } catch (_: Throwable) {
        false
    }
}

private const val MAX_FILE_COUNT = 500

/**
 * 2 * 1024 * 1024 = 2,097,152 bytes.
 */
internal const val MAX_FILE_BYTES = 2 * 1024 * 1024

fun collectionForMimeType(mimeType: String): FileCollection = when {
    mimeType.startsWith("image/") -> FileCollection.IMAGE
    mimeType.startsWith("video/") -> FileCollection.VIDEO
    else -> FileCollection.DOWNLOAD
}

fun parseFileId(fileId: String): Pair<FileCollection, Long>? {
    // For p:42 the prefix is p and the id is 42. Without a colon both parts are empty, the id
    // fails toLongOrNull, and the result is null.
    val prefix = fileId.substringBefore(':', missingDelimiterValue = "")
    val id = fileId.substringAfter(':', missingDelimiterValue = "").toLongOrNull() ?: return null
    val collection = FileCollection.entries.firstOrNull { it.prefix == prefix } ?: return null
    // Ids of zero or below are rejected even when the prefix matches.
    return if (id > 0) collection to id else null
}

fun readAtMost(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(65536)
    while (output.size() < limit) {
        // Each read is capped at the remaining budget, so the output never grows past limit. With
        // pull's limit of 2,097,153, any longer stream yields exactly that many bytes and is then
        // rejected.
        val read = input.read(buffer, 0, minOf(buffer.size, limit - output.size()))
        // A negative count means end of stream, so a short file returns whatever was read so far.
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
