/*
 * Version name and code of the newest release, as checked and trimmed by AndroidReleaseClient.
 */
package com.syronia.agentdock.update

data class AndroidReleaseInfo(
    val versionName: String,
    val versionCode: Int,
)
