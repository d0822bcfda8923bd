package com.syronia.agentdock.bridge

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syronia.agentdock.artifacts.ArtifactStoreException
import com.syronia.agentdock.runtime.ConnectionPhase
import com.syronia.agentdock.runtime.ConnectionStatus
import com.syronia.agentdock.storage.DeviceIdentityStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NexusBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val identity = DeviceIdentityStore(app)
    private val server = MockWebServer()
    private val received = LinkedBlockingQueue<JsonObject>()
    private val sockets = LinkedBlockingQueue<WebSocket>()

    // The Nexus side of the socket: records what the phone sends and completes the close handshake.
    private val nexus = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received += Json.parseToJsonElement(text).jsonObject }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    }

    @After
    fun stopServer() = server.shutdown()

    private fun next(type: String): JsonObject {
        while (true) {
            val message = checkNotNull(received.poll(10, TimeUnit.SECONDS)) { "no $type arrived" }
            if (message["type"]!!.jsonPrimitive.content == type) return message
        }
    }

    private fun JsonObject.errorCode() = this["error"]!!.jsonObject["code"]!!.jsonPrimitive.content

    private fun awaitPhase(phase: ConnectionPhase) {
        val deadline = System.currentTimeMillis() + 10_000
        while (ConnectionStatus.state.value.phase != phase) {
            check(System.currentTimeMillis() < deadline) { "still ${ConnectionStatus.state.value}" }
            Thread.sleep(10)
        }
    }

    @Test
    fun theServiceSaysHelloAndAnswersToolCallsAndArtifactReads() {
        server.enqueue(MockResponse().withWebSocketUpgrade(nexus))
        identity.nexusOrigin = server.url("/").toString()
        identity.deviceToken = "token-1"
        val service = Robolectric.buildService(NexusBridgeService::class.java).create()

        val hello = next("node.hello")["hello"]!!.jsonObject
        assertEquals(JsonPrimitive(identity.deviceId), hello["device_id"])
        assertEquals("Bearer token-1", server.takeRequest().getHeader("Authorization"))
        val socket = sockets.take()
        socket.send("""{"type":"node.ready","protocol_version":"2"}""")
        awaitPhase(ConnectionPhase.ONLINE)

        socket.send("""{"type":"tool.invoke","request_id":"r1","operation":"tool.call","arguments":{"tool":"app.list"}}""")
        val result = next("tool.result")["result"]!!.jsonObject
        assertEquals("""{"apps":[],"truncated":false}""", result["structuredContent"].toString())
        socket.send("""{"type":"tool.invoke","request_id":"r2","operation":"artifact.read","arguments":{"artifact_id":"gone"}}""")
        assertEquals("ARTIFACT_NOT_FOUND", next("tool.error").errorCode())
        service.destroy()
    }

    @Test
    fun aRefusedTokenIsForgotten() {
        server.enqueue(MockResponse().setResponseCode(401))
        identity.nexusOrigin = server.url("/").toString()
        identity.deviceToken = "token-1"
        Robolectric.buildService(NexusBridgeService::class.java).create()
        awaitPhase(ConnectionPhase.UNPAIRED)
        assertNull(identity.deviceToken)
    }

    @Test
    fun callsBeforeReadyBadArgumentsAndDuplicatesAreErrorsAndACancelledCallGetsNoReply() {
        server.enqueue(MockResponse().withWebSocketUpgrade(nexus))
        val scope = CoroutineScope(Dispatchers.Default)
        val client = NexusBridgeClient(
            scope, server.url("/").toString(), { "token-1" }, { phoneNodeHello(identity, com.syronia.agentdock.runtime.PhoneToolCatalog()) },
            toolInvoker = { _, name, _ -> kotlinx.coroutines.delay(if (name == "slow") 1_000 else 0); JsonObject(emptyMap()) },
            artifactReader = { _, _, _ -> throw ArtifactStoreException("UNUSED", "unused") },
            httpClient = OkHttpClient(),
            onDeviceTokenRejected = {},
        )
        scope.launch { client.run() }
        next("node.hello")
        val socket = sockets.take()
        socket.send("""{"type":"tool.invoke","request_id":"r1","operation":"tool.call","arguments":{"tool":"x"}}""")
        assertEquals("NODE_NOT_READY", next("tool.error").errorCode())
        socket.send("""{"type":"node.ready","protocol_version":"2"}""")
        socket.send("""{"type":"tool.invoke","request_id":"r2","operation":"tool.call","arguments":{}}""")
        val invalid = next("tool.error")["error"]!!.jsonObject
        assertEquals("INVALID_ARGUMENTS" to "validation", invalid["code"]!!.jsonPrimitive.content to invalid["category"]!!.jsonPrimitive.content)
        socket.send("""{"type":"tool.invoke","request_id":"r3","operation":"tool.call","arguments":{"tool":"slow"}}""")
        socket.send("""{"type":"tool.invoke","request_id":"r3","operation":"tool.call","arguments":{"tool":"slow"}}""")
        assertEquals("DUPLICATE_REQUEST_ID", next("tool.error").errorCode())
        // r3 is cancelled, so the first result is r4's, although r3 started first.
        socket.send("""{"type":"tool.cancel","request_id":"r3"}""")
        socket.send("""{"type":"tool.invoke","request_id":"r4","operation":"tool.call","arguments":{"tool":"slow"}}""")
        assertEquals("r4", next("tool.result")["request_id"]!!.jsonPrimitive.content)
        client.close()
        scope.cancel()
    }
}
