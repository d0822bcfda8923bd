/*
 * Bundles raw image bytes with their MIME type and pixel dimensions.
 */
package com.syronia.agentdock.artifacts

/**
 * The generated equals and hashCode compare the bytes property by array identity, not by content.
 */
data class CapturedScreenshot(
    val mimeType: String,
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
)
