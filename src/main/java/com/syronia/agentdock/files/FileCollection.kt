/*
 * Pairs each of three shared-storage collections with a prefix, a relative folder path and its
 * MediaStore content URI.
 */
package com.syronia.agentdock.files

import android.net.Uri
import android.provider.MediaStore

enum class FileCollection(val prefix: String, val relativePath: String) {
    IMAGE("image", "Pictures/AgentDock/"),
    VIDEO("video", "Movies/AgentDock/"),
    DOWNLOAD("download", "Download/AgentDock/");

    /**
     * Resolves each constant to its own MediaStore table on the primary external volume; because
     * this when is exhaustive, any new constant needs its own branch here.
     */
    fun contentUri(): Uri = when (this) {
        IMAGE -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        VIDEO -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        DOWNLOAD -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
}
