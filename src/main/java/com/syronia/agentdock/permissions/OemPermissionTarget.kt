/*
 * Enumerates OEM permission targets; only the XIAOMI_MIUI constant is declared.
 */
package com.syronia.agentdock.permissions

enum class OemPermissionTarget {
    XIAOMI_MIUI,
}
