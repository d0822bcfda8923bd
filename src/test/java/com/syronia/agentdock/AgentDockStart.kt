package com.syronia.agentdock

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syronia.agentdock.accessibility.AgentDockAccessibilityService
import com.syronia.agentdock.accessibility.UiAutomation
import com.syronia.agentdock.bridge.NexusBridgeService
import com.syronia.agentdock.notifications.AgentDockNotificationListener
import com.syronia.agentdock.runtime.ConnectionPhase
import com.syronia.agentdock.runtime.ConnectionStatus
import com.syronia.agentdock.storage.DeviceIdentityStore
import com.syronia.agentdock.stubs.AccessibilityFocusStandIn
import com.syronia.agentdock.stubs.MediaStoreStandIn
import com.syronia.agentdock.stubs.NotificationListenerStandIn
import com.syronia.agentdock.stubs.NotificationManagerStandIn
import com.syronia.agentdock.stubs.ShizukuServerStandIn
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedLooper
import rikka.shizuku.Shizuku

/**
 * The start, not a test: runs the app as a phone would against the Nexus at -Dnexus, types
 * -Dpair.code into the pairing screen, and keeps running until the Nexus closes the connection or
 * -Dstart.seconds pass. It does Android's part only: creates the activities and services that the
 * app asks for, completes gestures, moves the main looper with wall time, and saves the screen to
 * target/screens/ whenever it changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [AccessibilityFocusStandIn::class, NotificationManagerStandIn::class, NotificationListenerStandIn::class],
)
class AgentDockStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var bridge: ServiceController<NexusBridgeService>? = null
    private lateinit var accessibility: AgentDockAccessibilityService
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var recentScreens = listOf(0, 0)
    private var gestures = 0

    @Test
    fun start() {
        val nexus = checkNotNull(System.getProperty("nexus")) { "give the Nexus origin as -Dnexus=http://127.0.0.1:8765" }
        val identity = DeviceIdentityStore(app)
        identity.nexusOrigin = nexus
        identity.updateManifestUrl = "$nexus/android/latest.json"
        phone()
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        System.getProperty("pair.code")?.takeIf { identity.deviceToken == null }?.let { code ->
            compose.onNodeWithText("配对码").performTextInput(code)
            compose.onNodeWithText("完成配对").performClick()
        }
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds")?.toLong() ?: 600)
        val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            val polled = System.currentTimeMillis()
            looper.poll(50)
            val elapsed = System.currentTimeMillis() - polled
            looper.idleFor(Duration.ofMillis(elapsed))
            // Compose frames follow the test rule's clock, which moves with wall time too.
            compose.mainClock.advanceTimeBy(elapsed)
            android()
            saveScreen()
            val connection = ConnectionStatus.state.value
            if (connection.phase == ConnectionPhase.DISCONNECTED && connection.detail == "nexus closed") break
        }
        saveScreen()
        bridge?.destroy()
        println("start: ended; screens in ${screens.absolutePath}")
    }

    /** The rest of the phone: Shizuku, the media store, other apps, and the services the user has enabled. */
    private fun phone() {
        Shizuku.onBinderReceived(ShizukuServerStandIn(), app.packageName)
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
        NotificationManagerStandIn.listener = Robolectric.buildService(AgentDockNotificationListener::class.java).create().get()
            .apply { onListenerConnected() }
        for ((packageName, label) in listOf("com.android.settings" to "Settings", "com.android.contacts" to "Contacts")) {
            val launcher = ComponentName(packageName, "$packageName.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(launcher).nonLocalizedLabel = label
            shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        accessibility = Robolectric.buildService(AgentDockAccessibilityService::class.java).create().get()
        // Another app's window, built by hand, is the screen that the accessibility tools read.
        val window = node("android.widget.FrameLayout", Rect(0, 0, 1080, 2400))
        shadowOf(window).addChild(node("android.widget.Switch", Rect(40, 200, 1040, 320)).apply { text = "Wi-Fi"; isClickable = true })
        val field = node("android.widget.EditText", Rect(40, 400, 1040, 520)).apply { text = "Search"; isEditable = true; isFocused = true }
        shadowOf(field).setOnPerformActionListener { action, _ -> println("start: the focused field got ${AccessibilityNodeInfo.AccessibilityAction(action, null)}"); true }
        shadowOf(window).addChild(field)
        shadowOf(accessibility).setRootInActiveWindow(window)
        UiAutomation.screenshotBitmap = { screenBitmap() }
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(accessibility)
    }

    private fun node(className: String, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        this.className = className
        packageName = "com.android.settings"
        setBoundsInScreen(bounds)
        isVisibleToUser = true
        isEnabled = true
    }

    /** Starts what the app asked Android to start, finishes what finished, completes gestures. */
    private fun android() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component?.takeIf { it.packageName == app.packageName }
            if (component == null) {
                println("start: Android opens $intent")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
        }
        activities.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == NexusBridgeService::class.java.name && bridge == null) {
                bridge = Robolectric.buildService(NexusBridgeService::class.java, intent).create().startCommand(0, 1)
            }
        }
        if (bridge?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            bridge?.destroy()
            bridge = null
        }
        val dispatched = shadowOf(accessibility).gesturesDispatched
        dispatched.drop(gestures).forEach { it.callback().onCompleted(it.description()) }
        gestures = dispatched.size
    }

    private fun screenBitmap(): Bitmap? {
        val window = activities.lastOrNull()?.get()?.window ?: return null
        val view = window.decorView
        if (view.width == 0 || view.height == 0) return null
        // Robolectric fills the bitmap at once; the listener only reports it.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
            PixelCopy.request(window, it, {}, Handler(Looper.getMainLooper()))
        }
    }

    private fun saveScreen() {
        val screen = screenBitmap() ?: return
        val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
        // A blinking cursor alternates between two screens; neither counts as a change.
        val hash = pixels.contentHashCode()
        if (hash in recentScreens) return
        recentScreens = listOf(recentScreens.last(), hash)
        val file = File(screens, "screen-%03d.png".format(screens.list()!!.size))
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: saved ${file.path}")
    }
}
