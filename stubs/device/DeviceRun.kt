// Device stand-in (Robolectric host for the app): the program that runs the app in Robolectric on a stand-in device, driven by
// command lines on standard input. Start it with stubs/device/run.sh (named so that surefire does not run it as a test).
package stubs.device

import nl.ralbelia.protrxptt.dienst.Toestand
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubs.backend.RadioBackend
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The run: Android 15 (SDK 35) under Robolectric with native graphics; the device parts are installed, the app's process
 * starts (Application.onCreate), its launcher activity opens, and from then on the main looper runs in real time while
 * command lines are read from standard input until it ends (or "quit"). Services, alarms and broadcasts are handled
 * by [Device] the way Android would. Options (system properties):
 *  -Ddevice.state=DIR     storage kept between runs (default: <device.home>/radio1, or radio2, ... when that one is in
 *                         use by another run); -Ddevice.state=none keeps nothing
 *  -Ddevice.fresh=true    wipe that storage first (a new device)
 *  -Ddevice.boot=true     start as after a reboot: the process starts for BOOT_COMPLETED, the activity is not opened
 *  -Ddevice.backend=false never start the backend stand-in in this process
 *  -Ddevice.qualifiers=Q  screen (Robolectric qualifiers, default w360dp-h780dp-xhdpi)
 *  -Ddevice.ask=true      grant no runtime permission at install: the app's requests wait for "allow" / "deny"
 *  -Ddevice.owner=true    the app's device admin receiver is the device owner
 *  -Ddevice.home=DIR      where the default storages live (default target/device)
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi",
    shadows = [DeviceAudioTrack::class, DeviceBluetoothAdapter::class, DeviceMediaSession::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeviceRun {
    @Test
    fun run() {
        Out.quietBroadcastDebug()
        val (stateDir, lock) = stateDir()
        val say: (String) -> Unit = Out::line
        say("device: Android SDK 35 under Robolectric; storage ${stateDir ?: "(none)"}")
        // the backend stand-in, in this process when port 443 is free (otherwise another process serves it)
        var backend: RadioBackend? = null
        if (System.getProperty("device.backend", "true").toBoolean()) {
            backend = runCatching { RadioBackend().start() }.onFailure { say("backend: not started here: $it") }.getOrNull()
            say(if (backend != null) "backend: serving in this process (server <text> goes to its console)"
                else "backend: port 443 is taken: using the one already running")
        }
        val device = Device(stateDir, say).apply {
            qualifiers = System.getProperty("device.qualifiers")
            ask = System.getProperty("device.ask", "false").toBoolean()
            owner = System.getProperty("device.owner", "false").toBoolean()
        }
        val input = LinkedBlockingQueue<String>()
        val eof = "\u0000EOF"
        try {
            device.powerOn()
            device.forgetBroadcasts = true
            device.watchers.add(Changes({ Toestand.flow.value }, say, skip = setOf("logregels")).let { c -> { c.poll() } })
            var logged = 0
            device.watchers.add {
                val lines = Toestand.flow.value.logregels
                if (lines.size < logged) logged = 0
                for (l in lines.drop(logged)) say("app log: $l")
                logged = lines.size
            }
            say("codecs: ${DeviceCodecs.listed().joinToString()}")
            MainLoop.startRealTime()
            if (System.getProperty("device.boot", "false").toBoolean()) {
                say("device: booted; BOOT_COMPLETED"); device.bootCompleted()
            } else device.launch()
            val console = Console(device, backend?.let { b -> { l: String -> b.console(l) } }, { Toestand.flow.value })
            say("device: ready; type help for the commands")
            thread(name = "stdin", isDaemon = true) {
                val r = System.`in`.bufferedReader()
                while (true) { val l = r.readLine() ?: break; input.put(l) }
                input.put(eof)
            }
            while (!console.quit) {
                device.crash?.let { throw IllegalStateException("the app crashed", it) }
                val line = input.poll()
                if (line == null) { MainLoop.catchUp(); Thread.sleep(2); continue }
                if (line == eof) { say("device: end of input"); break }
                say("> $line")
                console.run(line)
                MainLoop.catchUp()
            }
        } finally {
            runCatching { device.powerOff() }.onFailure { say("device: power off: $it") }
            backend?.stop()
            lock?.release()
        }
    }

    private fun stateDir(): Pair<File?, FileLock?> {
        val opt = System.getProperty("device.state")
        if (opt == "none") return null to null
        val home = System.getProperty("device.home", "target/device")
        val candidates = if (opt != null) listOf(File(opt)) else (1..20).map { File(home, "radio$it") }
        for (d in candidates) {
            d.mkdirs()
            val ch = FileChannel.open(File(d, ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            val lock = runCatching { ch.tryLock() }.getOrNull()
            if (lock == null) { ch.close(); if (opt != null) error("$d is in use by another run"); continue }
            if (System.getProperty("device.fresh", "false").toBoolean()) d.listFiles()?.filter { it.name != ".lock" }?.forEach { it.deleteRecursively() }
            return d to lock
        }
        error("no free device storage under $home")
    }
}

/** Runs [DeviceRun] (java -cp <test class path> stubs.device.DeviceRunKt); exit status 0 when it ended normally. */
fun main() {
    val core = JUnitCore()
    core.addListener(object : RunListener() {
        override fun testFailure(failure: Failure) {
            System.out.println("[device] run failed: ${failure.exception}")
            if (failure.exception.javaClass.simpleName != "UntilFailed") failure.exception.printStackTrace(System.out)
        }
    })
    val result = core.run(Request.aClass(DeviceRun::class.java))
    System.out.flush()
    Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
}
