package com.syronia.agentdock.shizuku

import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import com.syronia.agentdock.files.readAtMost
import com.syronia.agentdock.runtime.ShellExecResult
import com.syronia.agentdock.runtime.ToolInvocationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

enum class ShizukuState {
    NOT_RUNNING,
    UNSUPPORTED,
    PERMISSION_REQUIRED,
    PERMISSION_REQUESTED,
    READY,
}

data class ShizukuSnapshot(val state: ShizukuState = ShizukuState.NOT_RUNNING)

/** Shizuku (another app on the phone, running as shell) as this app sees it, and shell.exec through it. */
object ShizukuRuntime {
    private const val PERMISSION_REQUEST_CODE = 7001
    private const val MAX_OUTPUT_BYTES = 64 * 1024

    private val mutable = MutableStateFlow(ShizukuSnapshot())
    val state: StateFlow<ShizukuSnapshot> = mutable.asStateFlow()

    @Volatile
    private var started = false

    /** Follows Shizuku's binder and permission results from now on; later calls do nothing. */
    fun start() {
        if (started) return
        started = true
        Shizuku.addBinderReceivedListenerSticky { refresh(false) }
        Shizuku.addBinderDeadListener { refresh(false) }
        Shizuku.addRequestPermissionResultListener { _, _ -> refresh(false) }
    }

    /** Re-reads the state; permissionRequested marks a request that Shizuku has not answered yet. */
    fun refresh(permissionRequested: Boolean) {
        val state = when {
            !Shizuku.pingBinder() -> ShizukuState.NOT_RUNNING
            Shizuku.isPreV11() -> ShizukuState.UNSUPPORTED
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> ShizukuState.READY
            permissionRequested -> ShizukuState.PERMISSION_REQUESTED
            else -> ShizukuState.PERMISSION_REQUIRED
        }
        mutable.value = ShizukuSnapshot(state)
    }

    /** Asks Shizuku for permission; returns the message to show when it can't be asked. */
    fun requestPermission(): String? = when {
        !Shizuku.pingBinder() -> "Shizuku 未运行，请先启动 Shizuku"
        Shizuku.isPreV11() -> "Shizuku 版本过旧，请更新 Shizuku"
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> null
        Shizuku.shouldShowRequestPermissionRationale() -> "Shizuku 授权已被拒绝，请在 Shizuku 中允许 AgentDock"
        else -> {
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            null
        }
    }

    /**
     * Runs the command under sh -c as Shizuku's user. Output is read while the command runs and
     * kept up to 64 KiB per stream; on timeout the process is destroyed and the exit code is -1.
     */
    suspend fun exec(command: String, timeoutMs: Long): ShellExecResult = withContext(Dispatchers.IO) {
        refresh(false)
        when (state.value.state) {
            ShizukuState.READY -> Unit
            ShizukuState.NOT_RUNNING -> throw ToolInvocationException("SHIZUKU_UNAVAILABLE", "Shizuku is not running", retryable = true)
            else -> throw ToolInvocationException("SHIZUKU_PERMISSION_REQUIRED", "AgentDock has no Shizuku permission")
        }
        val service = IShizukuService.Stub.asInterface(Shizuku.getBinder())
        val process = service.newProcess(arrayOf("sh", "-c", command), null, null)
        process.outputStream.close()
        coroutineScope {
            val stdout = async { readCapped(process.inputStream) }
            val stderr = async { readCapped(process.errorStream) }
            val finished = process.waitForTimeout(timeoutMs.coerceAtLeast(1), TimeUnit.MILLISECONDS.name)
            if (!finished) process.destroy()
            val (out, outTruncated) = stdout.await()
            val (err, errTruncated) = stderr.await()
            ShellExecResult(
                exitCode = if (finished) process.exitValue() else -1,
                stdout = out,
                stderr = err,
                timedOut = !finished,
                stdoutTruncated = outTruncated,
                stderrTruncated = errTruncated,
            )
        }
    }

    // Reads to the end so the command never blocks on a full pipe, keeping only the first bytes.
    private fun readCapped(stream: ParcelFileDescriptor): Pair<String, Boolean> =
        ParcelFileDescriptor.AutoCloseInputStream(stream).use { input ->
            val kept = readAtMost(input, MAX_OUTPUT_BYTES)
            val buffer = ByteArray(8192)
            var truncated = false
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) truncated = true
            }
            kept.decodeToString() to truncated
        }
}
