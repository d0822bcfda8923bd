package com.syronia.agentdock.runtime

import com.syronia.agentdock.accessibility.UiAutomationException
import com.syronia.agentdock.files.MAX_FILE_BYTES
import java.util.Base64

private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

private val MIME_TYPE = Regex("[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*")

/** An Android application id: two or more dot-separated segments, each starting with a letter. */
fun String.isValidPackageName(): Boolean = length <= 255 && PACKAGE_NAME.matches(this)

/** Checks on file data, names and MIME types that come from the Nexus. */
object PhoneRuntimeValidation {
    fun decodeFileData(dataBase64: String): ByteArray {
        val bytes = try {
            Base64.getDecoder().decode(dataBase64)
        } catch (_: IllegalArgumentException) {
            throw UiAutomationException("INVALID_REQUEST", "data_base64 is not valid base64")
        }
        if (bytes.size > MAX_FILE_BYTES) {
            throw UiAutomationException("FILE_TOO_LARGE", "file exceeds the 2 MiB transfer limit")
        }
        return bytes
    }

    fun validateFileName(name: String) {
        if (name.isBlank() || name.length > 255 || name == "." || name == ".." ||
            name.any { it == '/' || it == '\\' || it.isISOControl() }
        ) {
            throw UiAutomationException("INVALID_REQUEST", "invalid file name")
        }
    }

    fun validateMimeType(mimeType: String) {
        if (mimeType.length > 255 || !MIME_TYPE.matches(mimeType)) {
            throw UiAutomationException("INVALID_REQUEST", "invalid mime_type")
        }
    }
}
