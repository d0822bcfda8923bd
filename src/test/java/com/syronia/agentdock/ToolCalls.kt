package com.syronia.agentdock

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.syronia.agentdock.artifacts.ArtifactStore
import com.syronia.agentdock.runtime.PhoneToolCatalog
import com.syronia.agentdock.runtime.PhoneToolRuntime
import com.syronia.agentdock.runtime.ToolInvocationException
import com.syronia.agentdock.storage.DeviceIdentityStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Calls tools as the bridge does, while this thread plays the phone's main looper. */
class ToolCalls {
    val artifacts = ArtifactStore()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val runtime = PhoneToolRuntime(app, DeviceIdentityStore(app), PhoneToolCatalog(), artifacts)

    /** Runs the call on the main dispatcher; whileWaiting does the phone's part until it answers. */
    fun call(tool: String, arguments: String = "{}", whileWaiting: () -> Unit = {}): JsonObject {
        val result = CoroutineScope(Dispatchers.Main).async {
            runtime.invoke("request-1", tool, Json.parseToJsonElement(arguments))
        }
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            whileWaiting()
            Thread.sleep(5)
        }
        check(result.isCompleted) { "$tool did not answer" }
        return runBlocking { result.await() }.jsonObject
    }

    fun assertFails(code: String, tool: String, arguments: String = "{}") {
        try {
            call(tool, arguments)
            fail("$tool should fail with $code")
        } catch (error: ToolInvocationException) {
            assertEquals(code, error.code)
        }
    }
}
