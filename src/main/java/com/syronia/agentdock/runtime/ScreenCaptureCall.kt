package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters for a screen capture. [maxDimension] is the pixel budget on the
 * long edge of the returned image (default 1080). [format] is the image
 * encoding (default `webp`). [quality] is the encoder quality (default 75).
 */
@Serializable
data class ScreenCaptureCall(
    val format: String = "webp",
    @SerialName("max_dimension")
    val maxDimension: Int = 1080,
    val quality: Int = 75,
)
