package com.syronia.agentdock.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private const val PREFS_NAME = "agentdock_identity"

private const val KEY_DEVICE_ID = "device_id"

private const val KEY_DEVICE_TOKEN = "device_token"

private const val KEY_NEXUS_ORIGIN = "nexus_origin"

private const val KEY_UPDATE_MANIFEST_URL = "update_manifest_url"

const val DEFAULT_NEXUS_ORIGIN = "https://nexus.vendor.example"

const val DEFAULT_UPDATE_MANIFEST_URL = "https://download.vendor.example/android/latest.json"

/**
 * This phone's identity towards the Nexus, its device token once paired, and the two server
 * settings (the Nexus origin and the update manifest URL).
 */
class DeviceIdentityStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Made once and kept, so the Nexus knows the same device after a restart or a new pairing. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { id -> prefs.edit { putString(KEY_DEVICE_ID, id) } }

    /** The model, with the manufacturer in front unless the model already starts with it. */
    val deviceName: String
        get() = if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) {
            Build.MODEL
        } else {
            "${Build.MANUFACTURER} ${Build.MODEL}"
        }

    /** Null while unpaired; setting null forgets the pairing. */
    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_DEVICE_TOKEN) else putString(KEY_DEVICE_TOKEN, value) }

    var nexusOrigin: String
        get() = prefs.getString(KEY_NEXUS_ORIGIN, null) ?: DEFAULT_NEXUS_ORIGIN
        set(value) = prefs.edit { putString(KEY_NEXUS_ORIGIN, value) }

    var updateManifestUrl: String
        get() = prefs.getString(KEY_UPDATE_MANIFEST_URL, null) ?: DEFAULT_UPDATE_MANIFEST_URL
        set(value) = prefs.edit { putString(KEY_UPDATE_MANIFEST_URL, value) }

    /** The current token, then each change of it. */
    fun deviceTokenChanges(): Flow<String?> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_DEVICE_TOKEN) trySend(deviceToken)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(deviceToken)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
