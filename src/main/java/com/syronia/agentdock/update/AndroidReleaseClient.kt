/*
 * Fetches the release manifest over HTTP on the IO dispatcher, decodes it and returns the version
 * as AndroidReleaseInfo. A non-2xx status, malformed JSON or an invalid version each surface as an
 * IOException.
 */
package com.syronia.agentdock.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class AndroidReleaseClient(
    private val httpClient: OkHttpClient,
    private val manifestUrl: String = "https://download.vendor.example/android/latest.json",
) {
    /**
     * Unknown keys are skipped, so extra fields in the manifest don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun latest(): AndroidReleaseInfo = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(manifestUrl)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("更新元数据请求失败：HTTP ${response.code}")
            // A missing body becomes an empty string, which then fails decoding below and is
            // reported as invalid format.
            val body = response.body?.string().orEmpty()
            val manifest = runCatching { json.decodeFromString<AndroidLatestManifest>(body) }
                .getOrElse { throw IOException("更新元数据格式无效", it) }
            // A code of zero or less, or a blank name, is rejected even when the JSON parses.
            if (manifest.versionCode <= 0 || manifest.versionName.isBlank()) {
                throw IOException("更新元数据缺少有效版本")
            }
            AndroidReleaseInfo(manifest.versionName.trim(), manifest.versionCode)
        }
    }
}
