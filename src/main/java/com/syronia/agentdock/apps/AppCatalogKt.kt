@file:JvmName("AppCatalogKt")

package com.syronia.agentdock.apps

import com.syronia.agentdock.runtime.AppEntry
import com.syronia.agentdock.runtime.AppListResult
import com.syronia.agentdock.runtime.isValidPackageName

private const val MAX_APPS = 500

fun buildAppList(candidates: List<AppEntry>, ownPackage: String): AppListResult {
    // Duplicates keep the first entry per package, so an app with several launcher activities
    // appears once.
    val apps = candidates
        .filter { it.packageName != ownPackage && it.packageName.isValidPackageName() }
        .distinctBy { it.packageName }
        .sortedWith(compareBy({ it.label.lowercase() }, { it.packageName }))
    val returned = apps.take(MAX_APPS)
    return AppListResult(
        apps = returned,
        truncated = apps.size > returned.size,
    )
}
