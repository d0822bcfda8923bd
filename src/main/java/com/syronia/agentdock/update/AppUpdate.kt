/*
 * Decides whether an app update is available and keeps the last fetched release and the last
 * attempt time in private SharedPreferences. initialState answers from that cache without touching
 * the network. check refreshes the cache through AndroidReleaseClient, and
 * shouldCheckAutomatically limits automatic checks to once per day. A disabled service returns
 * Disabled or false from every entry point.
 */
package com.syronia.agentdock.update

import android.content.Context
import androidx.core.content.edit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient

private const val PREFS_NAME = "agentdock_update_check"

private const val KEY_LATEST_VERSION_NAME = "latest_version_name"

private const val KEY_LATEST_VERSION_CODE = "latest_version_code"

private const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"

/**
 * One day in milliseconds, which is 86,400,000.
 */
private const val AUTO_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L

/**
 * Only a strictly higher version code counts as an update, so a latest code of 42 against a
 * current code of 42 yields Current.
 */
fun classifyUpdate(
    currentVersionCode: Int,
    currentVersionName: String,
    latest: AndroidReleaseInfo,
): UpdateCheckState =
    if (latest.versionCode > currentVersionCode) {
        UpdateCheckState.Available(latest.versionName, latest.versionCode)
    } else {
        UpdateCheckState.Current(currentVersionName)
    }

class AppUpdateService(
    context: Context,
    httpClient: OkHttpClient,
    private val enabled: Boolean = true,
    private val now: () -> Long = System::currentTimeMillis,
    manifestUrl: String = "https://download.vendor.example/android/latest.json",
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val releaseClient = AndroidReleaseClient(httpClient, manifestUrl)

    fun initialState(currentVersionCode: Int, currentVersionName: String): UpdateCheckState {
        if (!enabled) return UpdateCheckState.Disabled
        val cachedVersionCode = prefs.getInt(KEY_LATEST_VERSION_CODE, 0)
        val cachedVersionName = prefs.getString(KEY_LATEST_VERSION_NAME, null).orEmpty()
        // The cached code defaults to 0, so with an empty cache any positive current code falls
        // through.
        if (cachedVersionCode > currentVersionCode && cachedVersionName.isNotBlank()) {
            return UpdateCheckState.Available(cachedVersionName, cachedVersionCode)
        }
        // Any recorded attempt, even a failed one, reports Current rather than Idle.
        return if (prefs.getLong(KEY_LAST_ATTEMPT_AT, 0L) > 0L) {
            UpdateCheckState.Current(currentVersionName)
        } else {
            UpdateCheckState.Idle
        }
    }

    fun shouldCheckAutomatically(): Boolean {
        if (!enabled) return false
        val lastAttemptAt = prefs.getLong(KEY_LAST_ATTEMPT_AT, 0L)
        // Returns true if no check has run yet, or if at least 24 hours have passed: 90,000,000 ms
        // elapsed passes, and 80,000,000 ms does not.
        return lastAttemptAt <= 0L || now() - lastAttemptAt >= AUTO_CHECK_INTERVAL_MS
    }

    suspend fun check(currentVersionCode: Int, currentVersionName: String): UpdateCheckState {
        if (!enabled) return UpdateCheckState.Disabled
        // The attempt time is saved before the fetch, so a failed check also pushes back the next
        // automatic check.
        prefs.edit { putLong(KEY_LAST_ATTEMPT_AT, now()) }
        val latest = runCatching { releaseClient.latest() }
            .getOrElse {
                // Cancellation is rethrown so that coroutine cancellation still propagates instead
                // of turning into Failed.
                if (it is CancellationException) throw it
                return UpdateCheckState.Failed(it.message ?: "更新检查失败")
            }
        // Only a successful fetch overwrites the cached release that initialState reads.
        prefs.edit {
            putInt(KEY_LATEST_VERSION_CODE, latest.versionCode)
            putString(KEY_LATEST_VERSION_NAME, latest.versionName)
        }
        return classifyUpdate(currentVersionCode, currentVersionName, latest)
    }
}
