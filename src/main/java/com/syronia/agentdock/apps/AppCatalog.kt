package com.syronia.agentdock.apps

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.syronia.agentdock.runtime.AppEntry
import com.syronia.agentdock.runtime.AppListResult
import com.syronia.agentdock.runtime.isValidPackageName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppCatalog(private val context: Context) {
    @SuppressLint("QueryPermissionsNeeded")
    suspend fun list(): AppListResult = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        // Only activities with a launcher entry are listed, so packages with no launchable
        // activity never appear.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later take the flags object; older releases use the deprecated int overload
        // with the same zero flags.
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, 0)
        }
        // Resolve results without activity info are dropped rather than failing the whole list.
        val candidates = activities.mapNotNull { resolveInfo ->
            val activity = resolveInfo.activityInfo ?: return@mapNotNull null
            AppEntry(
                packageName = activity.packageName,
                label = resolveInfo.loadLabel(packageManager).toString(),
                system = (activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            )
        }
        // Filtering, ordering and the size cap happen in buildAppList.
        buildAppList(candidates, ownPackage = context.packageName)
    }
}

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
