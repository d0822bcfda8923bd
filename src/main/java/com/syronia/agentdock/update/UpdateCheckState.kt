/*
 * Models each stage of an update check, ending in a current, available or failed result.
 */
package com.syronia.agentdock.update

sealed interface UpdateCheckState {
    data object Disabled : UpdateCheckState
    data object Idle : UpdateCheckState
    data object Checking : UpdateCheckState
    data class Current(val versionName: String) : UpdateCheckState
    /**
     * Carries both the name and the numeric code of the version found.
     */
    data class Available(val versionName: String, val versionCode: Int) : UpdateCheckState
    data class Failed(val message: String) : UpdateCheckState
}
