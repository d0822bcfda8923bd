package com.syronia.agentdock

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syronia.agentdock.bridge.NexusBridgeService
import com.syronia.agentdock.storage.DeviceIdentityStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val identity = DeviceIdentityStore(app)
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    private fun launch() {
        identity.nexusOrigin = server.url("/").toString()
        identity.updateManifestUrl = server.url("/latest.json").toString()
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun pairingStoresTheTokenShowsTheDeviceScreenAndStartsTheBridge() {
        server.enqueue(MockResponse().setBody("""{"node":{"id":"node-1"},"device_token":"token-1"}"""))
        launch()
        compose.onNodeWithText("配对码").performTextInput("123456")
        compose.onNodeWithText("完成配对").performClick()
        waitForText("设备能力")

        val request = server.takeRequest()
        assertEquals("/v1/nodes/pair", request.path)
        assertTrue(request.body.readUtf8().contains(""""code":"123456","device_id":"${identity.deviceId}""""))
        assertEquals("token-1", identity.deviceToken)
        assertEquals(NexusBridgeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aRefusedCodeShowsTheHintAndStoresNothing() {
        server.enqueue(MockResponse().setResponseCode(403))
        launch()
        compose.onNodeWithText("配对码").performTextInput("000000")
        compose.onNodeWithText("完成配对").performClick()
        waitForText("配对码无效或已过期")
        assertNull(identity.deviceToken)
    }

    @Test
    fun deviceScreenRowsOpenSettingsAndCheckForUpdates() {
        identity.deviceToken = "token-1"
        server.enqueue(MockResponse().setBody("""{"version_name":"0.2.0","version_code":3}"""))
        launch()
        tapRow("设备控制")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivityAction())
        tapRow("后台运行")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivityAction())
        // The automatic check runs once a day; this first one finds the newer version.
        scrollTo("检查更新")
        waitForText("查看更新 ↗")
        assertEquals("/latest.json", server.takeRequest().path)
    }

    private fun scrollTo(title: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))

    private fun tapRow(title: String) {
        scrollTo(title)
        compose.onNodeWithText(title).performClick()
    }

    private fun nextActivityAction(): String? {
        var intent: Intent? = shadowOf(app).nextStartedActivity
        while (intent != null && intent.action == null) intent = shadowOf(app).nextStartedActivity
        return intent?.action
    }
}
