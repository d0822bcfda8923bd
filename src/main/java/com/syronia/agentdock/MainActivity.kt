package com.syronia.agentdock

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syronia.agentdock.bridge.NexusBridgeService
import com.syronia.agentdock.pairing.PairingClient
import com.syronia.agentdock.permissions.oemPermissionGuide
import com.syronia.agentdock.runtime.ConnectionStatus
import com.syronia.agentdock.runtime.RuntimeCapabilityStatus
import com.syronia.agentdock.shizuku.ShizukuRuntime
import com.syronia.agentdock.storage.DeviceIdentityStore
import com.syronia.agentdock.ui.AboutSection
import com.syronia.agentdock.ui.AgentDockSpacing
import com.syronia.agentdock.ui.DeviceCapabilitiesSection
import com.syronia.agentdock.ui.DeviceOverviewItem
import com.syronia.agentdock.ui.DeviceSetupRows
import com.syronia.agentdock.ui.GroupedSection
import com.syronia.agentdock.ui.PairingContent
import com.syronia.agentdock.ui.connectionPresentation
import com.syronia.agentdock.update.AppUpdateService
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Shows the pairing screen while no device token is stored, and the device screen once one is. */
class MainActivity : ComponentActivity() {
    private val httpClient by lazy { OkHttpClient() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val identity = DeviceIdentityStore(this)
        ShizukuRuntime.start()
        if (identity.deviceToken != null) NexusBridgeService.start(this)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                AgentDockScreen(identity, httpClient)
            }
        }
    }
}

@Composable
private fun AgentDockScreen(identity: DeviceIdentityStore, httpClient: OkHttpClient) {
    val token by remember(identity) { identity.deviceTokenChanges() }.collectAsState(identity.deviceToken)
    val snackbar = remember { SnackbarHostState() }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        if (token == null) {
            PairingScreen(Modifier.padding(padding), identity, httpClient)
        } else {
            DeviceScreen(Modifier.padding(padding), identity, httpClient, snackbar)
        }
    }
}

@Composable
private fun PairingScreen(modifier: Modifier, identity: DeviceIdentityStore, httpClient: OkHttpClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pairCode by rememberSaveable { mutableStateOf("") }
    var pairing by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf<String?>(null) }
    PairingContent(
        modifier = modifier,
        deviceName = identity.deviceName,
        pairCode = pairCode,
        enabled = !pairing,
        hint = hint,
        onPairCodeChange = { pairCode = it },
        onPair = {
            // One request at a time; the keyboard's done action can fire while one runs.
            if (!pairing) {
                pairing = true
                hint = null
                scope.launch {
                    hint = try {
                        PairingClient(httpClient, identity).pair(pairCode)
                        NexusBridgeService.start(context)
                        null
                    } catch (error: Exception) {
                        error.message ?: "配对失败"
                    }
                    pairing = false
                }
            }
        },
    )
}

@Composable
private fun DeviceScreen(
    modifier: Modifier,
    identity: DeviceIdentityStore,
    httpClient: OkHttpClient,
    snackbar: SnackbarHostState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connection by ConnectionStatus.state.collectAsState()
    val runtimeCapabilities = RuntimeCapabilityStatus.state.collectAsState()
    val shizuku = ShizukuRuntime.state.collectAsState()
    // Permission and settings state is read again each time the screen resumes, and after the
    // notification permission request answers.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    var permissionAnswers by remember { mutableIntStateOf(0) }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionAnswers++
    }
    val appNotificationsEnabled = remember(lifecycleState, permissionAnswers) {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    val batteryOptimizationIgnored = remember(lifecycleState) { isIgnoringBatteryOptimizations(context) }
    LaunchedEffect(lifecycleState) { ShizukuRuntime.refresh(false) }
    val updateService = remember(identity) {
        AppUpdateService(context, httpClient, manifestUrl = identity.updateManifestUrl)
    }
    val capabilities = remember(context, scope, snackbar) {
        DeviceCapabilitiesSection(context, scope, snackbar, runtimeCapabilities, shizuku)
    }
    val overview = DeviceOverviewItem(identity, connectionPresentation(connection.phase), connection.detail)
    val setupRows = DeviceSetupRows(
        appNotificationsEnabled,
        notificationPermission,
        context,
        batteryOptimizationIgnored,
        remember { oemPermissionGuide() },
    )
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = AgentDockSpacing.lg, end = 20.dp, bottom = AgentDockSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AgentDockSpacing.lg),
    ) {
        item { overview(this) }
        item { capabilities(this) }
        item { GroupedSection("后台连接") { setupRows() } }
        item { AboutSection(snackbar, updateService) }
    }
}

private fun isIgnoringBatteryOptimizations(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)
