package com.syronia.agentdock.artifacts

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What screen.capture answers: the stored artifact, to be read in chunks with artifact.read. */
@Serializable
data class ArtifactDescription(
    @SerialName("artifact_id") val artifactId: String,
    val filename: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val sha256: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    val width: Int,
    val height: Int,
)

/**
 * Screenshots kept in memory for a limited time, at most a few at once, so the Nexus can read
 * them in chunks. The oldest is dropped when a new one doesn't fit.
 */
class ArtifactStore(
    private val now: () -> Long = System::currentTimeMillis,
    private val lifetimeMs: Long = 10 * 60 * 1000L,
    private val maxArtifacts: Int = 8,
) {
    private class Artifact(val description: ArtifactDescription, val bytes: ByteArray, val expiresAtMs: Long)

    private val artifacts = LinkedHashMap<String, Artifact>()

    @Synchronized
    fun put(screenshot: CapturedScreenshot): ArtifactDescription {
        dropExpired()
        while (artifacts.size >= maxArtifacts) artifacts.remove(artifacts.keys.first())
        val id = UUID.randomUUID().toString()
        val createdAt = now()
        val expiresAt = createdAt + lifetimeMs
        val extension = screenshot.mimeType.substringAfter('/')
        val description = ArtifactDescription(
            artifactId = id,
            filename = "screenshot-$createdAt.$extension",
            mimeType = screenshot.mimeType,
            sizeBytes = screenshot.bytes.size.toLong(),
            sha256 = MessageDigest.getInstance("SHA-256").digest(screenshot.bytes).joinToString("") { "%02x".format(it) },
            createdAt = Instant.ofEpochMilli(createdAt).toString(),
            expiresAt = Instant.ofEpochMilli(expiresAt).toString(),
            width = screenshot.width,
            height = screenshot.height,
        )
        artifacts[id] = Artifact(description, screenshot.bytes, expiresAt)
        return description
    }

    /** maxBytes of zero or less (or null) means the default chunk size; it is capped at the maximum. */
    @Synchronized
    fun read(artifactId: String, offset: Long, maxBytes: Int?): ArtifactChunkResult {
        dropExpired()
        val artifact = artifacts[artifactId]
            ?: throw ArtifactStoreException("ARTIFACT_NOT_FOUND", "artifact does not exist or has expired")
        val size = artifact.bytes.size.toLong()
        if (offset < 0 || offset > size) {
            throw ArtifactStoreException("INVALID_OFFSET", "offset must be between 0 and $size")
        }
        val chunk = (maxBytes?.takeIf { it > 0 } ?: DEFAULT_CHUNK_BYTES).coerceAtMost(MAX_CHUNK_BYTES)
        val end = minOf(size, offset + chunk)
        val description = artifact.description
        return ArtifactChunkResult(
            artifactId = description.artifactId,
            filename = description.filename,
            mimeType = description.mimeType,
            sizeBytes = description.sizeBytes,
            sha256 = description.sha256,
            createdAt = description.createdAt,
            expiresAt = description.expiresAt,
            width = description.width,
            height = description.height,
            offset = offset,
            nextOffset = end,
            dataBase64 = Base64.getEncoder().encodeToString(artifact.bytes.copyOfRange(offset.toInt(), end.toInt())),
            eof = end == size,
        )
    }

    private fun dropExpired() {
        val time = now()
        artifacts.values.removeAll { it.expiresAtMs <= time }
    }

    private companion object {
        const val DEFAULT_CHUNK_BYTES = 256 * 1024
        const val MAX_CHUNK_BYTES = 1024 * 1024
    }
}
