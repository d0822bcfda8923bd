// Stand-in for the Nexus, the bridge that runs on the user's Mac. It pairs a phone that sends the
// code it was started with, accepts the bridge WebSocket for the tokens it handed out, answers
// node.hello with node.ready and echoes heartbeats. Each JSON line on standard input becomes one
// tool.invoke, and every reply is printed; "cancel req-N" sends tool.cancel for that request,
// "forget" drops the tokens (the phone must pair again), and the end of input closes the
// connection. It also serves the app's update manifest.
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val code = options["code"] ?: "123456"
    val tokens = ConcurrentHashMap.newKeySet<String>()
    val phone = AtomicReference<WebSocket?>()
    val bridge = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            phone.set(webSocket)
            println("phone connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            when (message["type"]?.jsonPrimitive?.content) {
                "node.hello" -> {
                    val hello = message["hello"]!!.jsonObject
                    val tools = hello["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
                    println("node.hello: device ${hello["device_id"]}, ${tools.size} tools $tools, contract ${hello["tool_contract_hash"]}")
                    webSocket.send("""{"type":"node.ready","protocol_version":"2","heartbeat_ms":30000}""")
                }
                "node.heartbeat" -> webSocket.send("""{"type":"node.heartbeat"}""")
                else -> println(text)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            println("phone closed the connection: $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            println("phone connection failed: ${t.message}")
        }
    }
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
            "/v1/nodes/pair" -> {
                val pair = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
                if (pair["code"]?.jsonPrimitive?.content != code) {
                    println("refused pair code ${pair["code"]}")
                    MockResponse().setResponseCode(403).setBody("""{"error":"invalid pair code"}""")
                } else {
                    val token = UUID.randomUUID().toString().also(tokens::add)
                    println("paired device ${pair["device_id"]} named ${pair["name"]}")
                    MockResponse().setBody(
                        buildJsonObject {
                            put("node", buildJsonObject { put("id", "nexus-stand-in") })
                            put("device_token", token)
                        }.toString(),
                    )
                }
            }
            "/v1/nodes/connect" -> if (tokens.contains(request.getHeader("Authorization").orEmpty().removePrefix("Bearer "))) {
                MockResponse().withWebSocketUpgrade(bridge)
            } else {
                println("refused a bridge connection: unknown token")
                MockResponse().setResponseCode(401)
            }
            "/android/latest.json" -> MockResponse().setBody(
                """{"version_name":"${options["latest-name"] ?: "0.1.1"}","version_code":${options["latest-code"] ?: 2}}""",
            )
            else -> MockResponse().setResponseCode(404)
        }
    }
    server.start(InetAddress.getLoopbackAddress(), options["port"]?.toInt() ?: 8765)
    println("Nexus stand-in at ${server.url("/")}, pair code $code")

    var requests = 0
    generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
        if (line == "forget") {
            tokens.clear()
            phone.get()?.close(1000, "token revoked")
            return@forEach
        }
        if (line.startsWith("cancel ")) {
            val cancel = buildJsonObject {
                put("type", "tool.cancel")
                put("request_id", line.removePrefix("cancel ").trim())
            }
            phone.get()?.send(cancel.toString()) ?: println("no phone is connected")
            return@forEach
        }
        val call = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull()
            ?: return@forEach println("not a JSON object: $line")
        val operation = call["operation"]?.jsonPrimitive?.content ?: "tool.call"
        val invoke = buildJsonObject {
            put("type", "tool.invoke")
            put("request_id", "req-${++requests}")
            put("operation", operation)
            put(
                "arguments",
                if (operation == "tool.call") {
                    buildJsonObject {
                        put("tool", call["tool"] ?: return@forEach println("missing \"tool\": $line"))
                        put("arguments", call["arguments"] ?: JsonObject(emptyMap()))
                    }
                } else {
                    call["arguments"] ?: JsonObject(emptyMap())
                },
            )
        }
        if (phone.get()?.send(invoke.toString()) == true) println("sent ${invoke["request_id"]}") else println("no phone is connected")
    }
    phone.get()?.close(1000, "nexus closed")
    Thread.sleep(1_000)
    server.shutdown()
}
