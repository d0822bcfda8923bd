// Stand-in for Shizuku's server, which on a phone is another app running as the shell user. The
// start and the tests hand it to the Shizuku API as its binder (Shizuku.onBinderReceived); it runs
// each command on this machine, with the command's output on real pipes.
package com.syronia.agentdock.stubs

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants

class ShizukuServerStandIn : IShizukuService.Stub() {
    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
        RemoteProcess(ProcessBuilder(*cmd).apply { dir?.let { directory(java.io.File(it)) } }.start())
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) = Unit
    override fun addUserService(connection: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun requestPermission(requestCode: Int) = Unit
    override fun checkSelfPermission() = true
    override fun shouldShowRequestPermissionRationale() = false
    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        application.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, 13)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, true)
            },
        )
    }
    override fun exit() = Unit
    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
    override fun dispatchPackageChanged(intent: Intent?) = Unit
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
}

private class RemoteProcess(private val process: Process) : IRemoteProcess.Stub() {
    // Each stream is a pipe whose far end a thread joins to the process.
    private val stdin = ParcelFileDescriptor.createPipe()
        .also { (read, _) -> join(ParcelFileDescriptor.AutoCloseInputStream(read), process.outputStream) }[1]
    private val stdout = ParcelFileDescriptor.createPipe()
        .also { (_, write) -> join(process.inputStream, ParcelFileDescriptor.AutoCloseOutputStream(write)) }[0]
    private val stderr = ParcelFileDescriptor.createPipe()
        .also { (_, write) -> join(process.errorStream, ParcelFileDescriptor.AutoCloseOutputStream(write)) }[0]

    override fun getOutputStream(): ParcelFileDescriptor = stdin
    override fun getInputStream(): ParcelFileDescriptor = stdout
    override fun getErrorStream(): ParcelFileDescriptor = stderr
    override fun waitFor() = process.waitFor()
    override fun exitValue() = process.exitValue()
    override fun destroy() { process.destroyForcibly() }
    override fun alive() = process.isAlive
    override fun waitForTimeout(timeout: Long, unit: String) = process.waitFor(timeout, TimeUnit.valueOf(unit))
}

private fun join(input: InputStream, output: OutputStream) = thread(isDaemon = true) {
    runCatching { input.use { output.use { input.copyTo(output) } } }
}
