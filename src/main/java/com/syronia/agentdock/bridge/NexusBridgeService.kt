package com.syronia.agentdock.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.syronia.agentdock.MainActivity
import com.syronia.agentdock.artifacts.ArtifactStore
import com.syronia.agentdock.artifacts.ArtifactStoreException
import com.syronia.agentdock.runtime.ConnectionState
import com.syronia.agentdock.runtime.ConnectionStatus
import com.syronia.agentdock.runtime.PhoneToolCatalog
import com.syronia.agentdock.runtime.PhoneToolRuntime
import com.syronia.agentdock.runtime.ToolInvocationException
import com.syronia.agentdock.storage.DeviceIdentityStore
import com.syronia.agentdock.ui.connectionPresentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Keeps the bridge to the Nexus running in the foreground while the phone is paired. It stops
 * itself when the client ends (unpaired, or the token was refused).
 */
class NexusBridgeService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var client: NexusBridgeClient? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "连接状态", NotificationManager.IMPORTANCE_LOW),
        )
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(ConnectionStatus.state.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val identity = DeviceIdentityStore(this)
        val catalog = PhoneToolCatalog()
        val artifacts = ArtifactStore()
        val runtime = PhoneToolRuntime(this, identity, catalog, artifacts)
        val bridge = NexusBridgeClient(
            scope = scope,
            endpoint = identity.nexusOrigin,
            deviceToken = { identity.deviceToken },
            hello = { phoneNodeHello(identity, catalog) },
            toolInvoker = runtime::invoke,
            artifactReader = { artifactId, offset, maxBytes ->
                try {
                    artifacts.read(artifactId, offset, maxBytes)
                } catch (error: ArtifactStoreException) {
                    throw ToolInvocationException(error.code, error.message, error.retryable)
                }
            },
            httpClient = OkHttpClient(),
            onDeviceTokenRejected = { identity.deviceToken = null },
        )
        client = bridge
        scope.launch { ConnectionStatus.state.collect { notifications.notify(NOTIFICATION_ID, notification(it)) } }
        scope.launch {
            bridge.run()
            stopSelf()
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = bridge.onNetworkAvailable()
        }
        getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        client?.close()
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(state: ConnectionState): Notification {
        val presentation = connectionPresentation(state.phase)
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("AgentDock · ${presentation.label}")
            .setContentText(state.detail ?: presentation.detail)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "bridge"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, NexusBridgeService::class.java))
        }
    }
}
