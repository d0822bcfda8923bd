package com.syronia.agentdock

import com.syronia.agentdock.accessibility.ActivityLaunchCoordinator
import com.syronia.agentdock.accessibility.ActivityLaunchSignal
import com.syronia.agentdock.accessibility.KeyguardDismissCoordinator
import com.syronia.agentdock.accessibility.KeyguardDismissSignal
import com.syronia.agentdock.apps.buildAppList
import com.syronia.agentdock.artifacts.ArtifactStore
import com.syronia.agentdock.artifacts.ArtifactStoreException
import com.syronia.agentdock.artifacts.CapturedScreenshot
import com.syronia.agentdock.bridge.ReconnectBackoff
import com.syronia.agentdock.bridge.ToolContractHasher
import com.syronia.agentdock.bridge.ToolDescriptor
import com.syronia.agentdock.bridge.nexusUrl
import com.syronia.agentdock.files.FileCollection
import com.syronia.agentdock.files.collectionForMimeType
import com.syronia.agentdock.files.parseFileId
import com.syronia.agentdock.files.readAtMost
import com.syronia.agentdock.runtime.AppEntry
import com.syronia.agentdock.update.AndroidReleaseInfo
import com.syronia.agentdock.update.AppUpdateService
import com.syronia.agentdock.update.UpdateCheckState
import com.syronia.agentdock.update.classifyUpdate
import android.content.Intent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun backoffWindowsDoubleUpToTheCapAndReset() {
        val backoff = ReconnectBackoff(randomBelow = { it - 1 })
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 16_000L, 30_000L, 30_000L), List(7) { backoff.nextDelayMs() })
        backoff.reset()
        assertEquals(1_000L, backoff.nextDelayMs())
    }

    @Test
    fun contractHashIgnoresKeyOrderButNotToolOrder() {
        fun tool(name: String, schema: String) = ToolDescriptor(name, inputSchema = Json.parseToJsonElement(schema).jsonObject)
        val a = tool("a", """{"type":"object","properties":{}}""")
        val b = tool("b", "{}")
        val hash = ToolContractHasher.hash(listOf(a, b))
        assertTrue(hash.matches(Regex("sha256:[0-9a-f]{64}")))
        assertEquals(hash, ToolContractHasher.hash(listOf(tool("a", """{"properties":{},"type":"object"}"""), b)))
        assertNotEquals(hash, ToolContractHasher.hash(listOf(b, a)))
    }

    @Test
    fun nexusUrlsNeedAnOrigin() {
        assertEquals("http://mac.local:8765/v1/nodes/pair", nexusUrl(" http://mac.local:8765/ ", "/v1/nodes/pair").toString())
        assertThrows(IllegalArgumentException::class.java) { nexusUrl("http://mac.local/nexus", "/v1/nodes/pair") }
    }

    @Test
    fun appListDropsItselfAndBadNamesDedupesSortsAndCaps() {
        val list = buildAppList(
            listOf(
                AppEntry("com.b", "beta", false), AppEntry("com.a", "Alpha", true), AppEntry("com.a", "Other", false),
                AppEntry("com.syronia.agentdock", "AgentDock", false), AppEntry("bad name", "Bad", false),
            ),
            ownPackage = "com.syronia.agentdock",
        )
        assertEquals(listOf("Alpha", "beta"), list.apps.map { it.label })
        assertFalse(list.truncated)
        assertTrue(buildAppList(List(501) { AppEntry("com.app$it", "$it", false) }, "x.y").truncated)
    }

    @Test
    fun fileIdsCollectionsAndBoundedReads() {
        assertEquals(FileCollection.IMAGE to 12L, parseFileId("image:12"))
        for (bad in listOf("image:0", "image:-3", "image:", "12", "audio:1")) assertNull(parseFileId(bad))
        assertEquals(FileCollection.VIDEO, collectionForMimeType("video/mp4"))
        assertEquals(FileCollection.DOWNLOAD, collectionForMimeType("application/pdf"))
        assertEquals(5, readAtMost(ByteArray(200_000).inputStream(), 5).size)
        assertEquals(3, readAtMost(ByteArray(3).inputStream(), 5).size)
    }

    @Test
    fun updatesCompareVersionCodesOnly() {
        assertEquals(UpdateCheckState.Available("0.2", 3), classifyUpdate(2, "0.1.1", AndroidReleaseInfo("0.2", 3)))
        assertEquals(UpdateCheckState.Current("0.1.1"), classifyUpdate(2, "0.1.1", AndroidReleaseInfo("9.9", 2)))
    }

    @Test
    fun updateChecksAreDueDailyAndCacheTheLatestVersion() {
        val server = okhttp3.mockwebserver.MockWebServer()
        server.enqueue(okhttp3.mockwebserver.MockResponse().setResponseCode(500))
        server.enqueue(okhttp3.mockwebserver.MockResponse().setBody("""{"version_name":"0.2","version_code":3}"""))
        var now = 1_000L
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        val service = AppUpdateService(context, okhttp3.OkHttpClient(), now = { now }, manifestUrl = server.url("/latest.json").toString())
        assertEquals(UpdateCheckState.Idle, service.initialState(2, "0.1.1"))
        assertTrue(kotlinx.coroutines.runBlocking { service.check(2, "0.1.1") } is UpdateCheckState.Failed)
        assertFalse(service.shouldCheckAutomatically())
        now += 86_400_000
        assertTrue(service.shouldCheckAutomatically())
        kotlinx.coroutines.runBlocking { service.check(2, "0.1.1") }
        assertEquals(UpdateCheckState.Available("0.2", 3), service.initialState(2, "0.1.1"))
        server.shutdown()
    }

    @Test
    fun launchCoordinatorServesOneRequestAndIgnoresStaleTokens() {
        val request = ActivityLaunchCoordinator.begin(Intent("x"))
        assertThrows(IllegalStateException::class.java) { ActivityLaunchCoordinator.begin(Intent("y")) }
        assertFalse(ActivityLaunchCoordinator.isCurrent(""))
        ActivityLaunchCoordinator.complete("other", ActivityLaunchSignal.Dispatched)
        assertFalse(request.result.isCompleted)
        ActivityLaunchCoordinator.cancel(request)
        ActivityLaunchCoordinator.complete(request.token, ActivityLaunchSignal.Dispatched)
        assertTrue(request.result.isCancelled)
        ActivityLaunchCoordinator.cancel(ActivityLaunchCoordinator.begin(Intent("z")))
    }

    @Test
    fun keyguardCoordinatorCompletesOnceAndFreesTheSlot() {
        val request = KeyguardDismissCoordinator.begin()
        KeyguardDismissCoordinator.complete(request.token, KeyguardDismissSignal.Dismissed)
        KeyguardDismissCoordinator.cancel(request)
        assertEquals(KeyguardDismissSignal.Dismissed, request.result.getCompleted())
        KeyguardDismissCoordinator.cancel(KeyguardDismissCoordinator.begin())
    }

    @Test
    fun artifactsAreReadByOffsetUntilTheyExpire() {
        var now = 0L
        val store = ArtifactStore(now = { now }, lifetimeMs = 1_000)
        val id = store.put(CapturedScreenshot("image/png", 1, 1, ByteArray(10))).artifactId
        val first = store.read(id, 0, 4)
        assertEquals(4L to false, first.nextOffset to first.eof)
        assertTrue(store.read(id, 8, 4).eof)
        assertEquals("INVALID_OFFSET", assertThrows(ArtifactStoreException::class.java) { store.read(id, 11, 4) }.code)
        now = 1_000
        assertEquals("ARTIFACT_NOT_FOUND", assertThrows(ArtifactStoreException::class.java) { store.read(id, 0, 4) }.code)
    }
}
