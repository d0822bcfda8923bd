package com.syronia.agentdock.permissions

import android.content.Context
import android.content.Intent
import com.syronia.agentdock.ui.openSystemSettings

/** The extra permission screen of a phone maker's system, for the one target it is shown on. */
data class OemPermissionGuide(val target: OemPermissionTarget)

/** The guide for this phone: MIUI's permission editor on MIUI, none elsewhere. */
fun oemPermissionGuide(): OemPermissionGuide? {
    val miuiVersion = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, "ro.miui.ui.version.name") as String?
    }.getOrNull()
    return if (miuiVersion.isNullOrBlank()) null else OemPermissionGuide(OemPermissionTarget.XIAOMI_MIUI)
}

/** Opens the guide's screen, or the app's details page where the system lacks it. */
fun openSettings(guide: OemPermissionGuide, context: Context) {
    val intent = when (guide.target) {
        OemPermissionTarget.XIAOMI_MIUI -> Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", context.packageName)
    }
    openSystemSettings(context, intent)
}
