/*
 * Composes the device overview header from the stored device name and the current connection
 * presentation.
 */
package com.syronia.agentdock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syronia.agentdock.storage.DeviceIdentityStore

internal class DeviceOverviewItem(
    private val identity: DeviceIdentityStore,
    private val connection: ConnectionPresentation,
    private val connectionDetail: String?,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DeviceOverview(
            deviceName = identity.deviceName,
            connectionLabel = connection.label,
            connectionTone = connection.tone,
            connectionDetail = connectionDetail ?: connection.detail,
        )
    }
}
