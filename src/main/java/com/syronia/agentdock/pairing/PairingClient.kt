package com.syronia.agentdock.pairing

import com.syronia.agentdock.bridge.BridgeJson
import com.syronia.agentdock.bridge.PAIR_PATH
import com.syronia.agentdock.bridge.nexusUrl
import com.syronia.agentdock.storage.DeviceIdentityStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pairs this phone with the Nexus at the stored origin and keeps the device token it answers with.
 * Every failure is an IOException whose message is shown as the pairing screen's hint; nothing is
 * stored then.
 */
class PairingClient(
    private val httpClient: OkHttpClient,
    private val identity: DeviceIdentityStore,
) {
    suspend fun pair(code: String): PairResponse = withContext(Dispatchers.IO) {
        val body = BridgeJson.encodeToString(
            PairRequest.serializer(),
            PairRequest(code, identity.deviceId, identity.deviceName),
        )
        val request = Request.Builder()
            .url(nexusUrl(identity.nexusOrigin, PAIR_PATH))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val response = try {
            httpClient.newCall(request).execute()
        } catch (error: IOException) {
            throw IOException("无法连接 Mac：${error.message.orEmpty()}", error)
        }
        response.use {
            // A refused code is a client error; anything else unsuccessful is the server's.
            if (response.code in 400..499) throw IOException("配对码无效或已过期")
            if (!response.isSuccessful) throw IOException("配对失败：HTTP ${response.code}")
            val paired = runCatching {
                BridgeJson.decodeFromString(PairResponse.serializer(), response.body?.string().orEmpty())
            }.getOrElse { throw IOException("配对响应无效", it) }
            if (paired.deviceToken.isBlank()) throw IOException("配对响应无效")
            identity.deviceToken = paired.deviceToken
            paired
        }
    }
}
