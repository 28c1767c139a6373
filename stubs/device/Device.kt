// Device stand-in (Robolectric host for the app): the device as a whole: boots the app's process and joins the device parts.
package stubs.device

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Timestamped lines on standard output ("[  12.345] tag: text"), safe from any thread. Lines whose text starts with
 * one of [hidden] ("led:", "state: latencyMs") are not printed.
 */
object Out {
    private val t0 = MainLoop.wallNanos()
    val hidden = java.util.concurrent.CopyOnWriteArraySet<String>()
    @JvmStatic fun line(s: String) {
        if (hidden.any { s.startsWith(it) }) return
        val t = (MainLoop.wallNanos() - t0) / 1e9
        synchronized(System.out) { System.out.println("[%8.3f] %s".format(java.util.Locale.ROOT, t, s)); System.out.flush() }
    }

    /** Robolectric 4.18.1 prints "Intent = ...; Matching wrappers: ..." on standard error for every broadcast: drop those lines. */
    @JvmStatic fun quietBroadcastDebug() {
        val err = System.err
        val filter = object : java.io.OutputStream() {
            private val buf = java.io.ByteArrayOutputStream()
            @Synchronized override fun write(b: Int) {
                buf.write(b)
                if (b == '\n'.code) {
                    val line = buf.toString(Charsets.UTF_8)
                    if (!(line.startsWith("Intent = ") && line.contains("; Matching wrappers: "))) err.write(buf.toByteArray())
                    buf.reset(); err.flush()
                }
            }
            @Synchronized override fun flush() { err.flush() }
        }
        System.setErr(java.io.PrintStream(filter, true, "UTF-8"))
    }
}

/**
 * One device running the app in this Robolectric sandbox (a test method with @LazyApplication(ON), so that the device
 * parts are in place before the app's Application is created). [powerOn] does what Android does before and at process
 * start; [launch] opens the launcher activity; the fields give the device parts, all driven from the main thread.
 *
 * [stateDir] (optional) is the device's storage kept between runs: the app's data directory (files, shared_prefs, ...)
 * is restored from it before the app starts and saved back by [powerOff], and the keystore keeps its keys there, so a
 * saved login survives a restart. [report] gets every line the device shows (default: [Out.line]).
 */
class Device(val stateDir: File? = null, val report: (String) -> Unit = Out::line) {
    lateinit var app: Application; private set
    lateinit var services: ServiceHost; private set
    lateinit var alarms: Alarms; private set
    lateinit var speech: Speech; private set
    lateinit var tones: Tones; private set
    lateinit var leds: Leds; private set
    lateinit var notifications: Notifications; private set
    lateinit var permissions: Permissions; private set
    /** Set before [powerOn]: no permission is granted at install, the app's requests wait for an answer ([Permissions]). */
    var ask = false
    /** Set before [powerOn]: the app's device admin receiver is provisioned as device owner (as "dpm set-device-owner"). */
    var owner = false
    /** Set before [powerOn]: the screen (Robolectric qualifiers), applied before the app's process starts. */
    var qualifiers: String? = null
    val screen = Screen { activity }
    /** Robolectric keeps every broadcast sent; when true (for long runs) that record is cleared on each step. */
    var forgetBroadcasts = false
    /** Extra things to report on each step (e.g. the app's own state), see [Changes]. */
    val watchers = ArrayList<() -> Unit>()

    private var controller: ActivityController<out Activity>? = null
    private var inFront = false
    /** The launcher activity when it is created (null before [launch] or after it was destroyed). */
    val activity: Activity? get() = controller?.get()?.takeIf { !it.isDestroyed }
    /** A crash of the app's process (an uncaught exception); the run ends. */
    @Volatile var crash: Throwable? = null; private set
    private var networkId = 200
    private var network: Network? = null

    val packageName: String get() = app.packageName

    /** Installs the device parts, restores the storage, creates the Application (onCreate) and prepares the hardware. */
    fun powerOn() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            report("crash: uncaught in thread '${t.name}': ${e.stackTraceToString().lines().take(12).joinToString("\n    ")}")
            if (crash == null) crash = e
            if (prev != null && t.name != "main") runCatching { prev.uncaughtException(t, e) }
        }
        MainLoop.realVsync()
        DeviceKeyStore.install(stateDir?.let { File(it, "keystore.properties") })
        DeviceCodecs.install()
        Mic.install(); Mic.report = report; Speaker.report = report; Watch.report = report
        restoreStorage()
        // a device that has just started shows its lock screen (the app may ask to dismiss it)
        org.robolectric.shadows.ShadowKeyguardManager::class.java.getDeclaredField("isKeyguardLocked").apply { isAccessible = true }.setBoolean(null, true)
        // the screen is set before the process starts (setting it creates the Application)
        qualifiers?.let { RuntimeEnvironment.setQualifiers(it) }
        app = RuntimeEnvironment.getApplication()            // the process starts: Application.onCreate
        report("app process started: ${app.javaClass.name} (${app.packageName})")
        // installed with its runtime permissions granted (as "adb install -g" or a provisioned device), or with --ask
        // none, and what the user allowed in an earlier run
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        if (!ask) shadowOf(app).grantPermissions(*requested)
        permissions = Permissions(app, stateDir?.let { File(it, "allowed.txt") }, report).apply { restore() }
        if (owner) provisionOwner()
        // hardware: GPS and network location on, Bluetooth on, a Wi-Fi network
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        runCatching { shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true) }
        services = ServiceHost(app) { report("service: $it") }
        alarms = Alarms(app) { report(it) }
        speech = Speech(report); tones = Tones(report); leds = Leds(app, report); notifications = Notifications(app, report)
        AudioDevices.install(app)
        MainLoop.afterStep.add(hook)
    }

    private val hook: () -> Unit = { step() }

    /** One step of Android's part: services, alarms, activities the app asked for, and the reports. */
    fun step() {
        services.poll()
        alarms.deliverDue()
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.className == controller?.get()?.javaClass?.name) { report("system: ${i.component?.shortClassName} brought to front"); toFront() }
            else if (!permissions.settingsScreen(i, ask)) report("system: the app asked for activity ${describe(i)} (not shown by this device)")
        }
        permissions.poll(activity)
        lockTaskChanged()
        activity?.let { a ->
            if (locked && shadowOf(a).isTaskMovedToBack) { report("system: the app is locked to the screen: it stays in front"); clearMovedToBack(a) }
            if (inFront && (shadowOf(a).isTaskMovedToBack || a.isFinishing)) {
                val finishing = a.isFinishing
                report(if (finishing) "system: activity finishing" else "system: task moved to back")
                clearMovedToBack(a)
                runCatching { controller!!.windowFocusChanged(false) }; runCatching { controller!!.pause().stop(); if (finishing) controller!!.destroy() }
                inFront = false
                if (finishing) controller = null
            }
        }
        speech.poll(); tones.poll(); leds.poll(); notifications.poll(); Speaker.poll()
        if (forgetBroadcasts) shadowOf(app).clearBroadcastIntents()
        for (w in watchers) w()
    }

    private fun clearMovedToBack(a: Activity) = runCatching {
        org.robolectric.shadows.ShadowActivity::class.java.getDeclaredField("isTaskMovedToBack").apply { isAccessible = true }.setBoolean(shadowOf(a), false)
    }

    private var lockTask = ActivityManager.LOCK_TASK_MODE_NONE
    /** Whether the app is locked to the screen (lock task mode, as a device owner's kiosk app): home and back keep it in front. */
    val locked get() = lockTask != ActivityManager.LOCK_TASK_MODE_NONE

    private fun lockTaskChanged() {
        val now = app.getSystemService(ActivityManager::class.java).lockTaskModeState
        if (now == lockTask) return
        lockTask = now
        report("system: lock task " + when (now) {
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "on: the app is locked to the screen"
            ActivityManager.LOCK_TASK_MODE_PINNED -> "on: the app is pinned to the screen"
            else -> "off"
        })
    }

    /** Makes the app's device admin receiver the device owner, as "dpm set-device-owner" does on a device. */
    private fun provisionOwner() {
        val admin = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()
            .firstOrNull { it.permission == android.Manifest.permission.BIND_DEVICE_ADMIN } ?: error("the app has no device admin receiver")
        val cn = ComponentName(app.packageName, admin.name)
        val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        dpm.setActiveAdmin(cn); dpm.setDeviceOwner(cn)
        report("system: ${cn.shortClassName} is the device owner")
    }

    private fun describe(i: Intent) = listOfNotNull(i.action, i.dataString, i.component?.flattenToShortString()).joinToString(" ")

    /** Opens the app as the launcher does (its MAIN/LAUNCHER activity), or brings it to the front. */
    fun launch() {
        if (activity != null) { toFront(); return }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the app has no launcher activity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className, true, app.classLoader) as Class<Activity>
        report("launcher: starting ${intent.component!!.shortClassName}")
        val c = Robolectric.buildActivity(cls, intent)
        controller = c
        c.setup()
        MainLoop.idle(50)                 // first frames: the window gets its view root
        runCatching { c.windowFocusChanged(true) }
        shadowOf(c.get()).resetIsFinishing()
        inFront = true
    }

    private fun toFront() {
        val c = controller ?: return launch()
        if (inFront) return
        c.restart().start().resume()
        MainLoop.idle(20)
        runCatching { c.windowFocusChanged(true) }
        inFront = true
    }

    /** The home key: the activity goes to the background (onPause, onStop). */
    fun home() {
        val c = controller ?: return
        if (!inFront) return
        if (locked) { report("system: the app is locked to the screen: home does nothing"); return }
        runCatching { c.windowFocusChanged(false) }; c.pause().stop(); inFront = false
    }

    /** Whether the launcher activity is in front. */
    val isInFront get() = inFront && activity != null

    /** The back key, through the window as the input system sends it. */
    fun back() {
        screen.key(true, KeyEvent.KEYCODE_BACK); MainLoop.idle(20); screen.key(false, KeyEvent.KEYCODE_BACK)
    }

    /** A broadcast from the system or another app. */
    fun broadcast(intent: Intent) = app.sendBroadcast(intent)

    /** The device has booted: BOOT_COMPLETED to the app's receivers. */
    fun bootCompleted() = broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    /** A GPS fix. */
    fun gps(lat: Double, lon: Double, accuracy: Float = 5f) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(l)
    }

    /**
     * A new default network of [kind] ("wifi", "cellular", "ethernet") becomes available, or ("none") the current one
     * is lost: every registered ConnectivityManager.NetworkCallback hears it.
     */
    fun network(kind: String): String {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbacks = shadowOf(cm).networkCallbacks.toList()
        val h = Handler(Looper.getMainLooper())
        if (kind == "none") {
            val n = network ?: return "no network of this device's to lose"
            network = null
            callbacks.forEach { cb -> h.post { cb.onLost(n) } }
            return "network lost (${callbacks.size} callback(s))"
        }
        val transport = when (kind) {
            "wifi" -> NetworkCapabilities.TRANSPORT_WIFI
            "cellular", "mobile", "4g" -> NetworkCapabilities.TRANSPORT_CELLULAR
            "ethernet" -> NetworkCapabilities.TRANSPORT_ETHERNET
            else -> error("network kind is wifi, cellular, ethernet or none")
        }
        val n = ShadowNetwork.newInstance(++networkId)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(n, caps)
        val old = network
        network = n
        callbacks.forEach { cb -> h.post { cb.onAvailable(n); cb.onCapabilitiesChanged(n, caps); if (old != null) cb.onLost(old) } }
        return "new default network $kind (net $networkId) announced to ${callbacks.size} callback(s)"
    }

    /** Finishes the PackageInstaller session the app committed last: the installer's result goes to the app. */
    fun installResult(success: Boolean): String {
        val pi = app.packageManager.packageInstaller
        val s = pi.allSessions.maxByOrNull { it.sessionId } ?: return "no install session: the app has not started an update"
        if (success) shadowOf(pi).setSessionSucceeds(s.sessionId) else shadowOf(pi).setSessionFails(s.sessionId)
        return "install session ${s.sessionId} ${if (success) "succeeded" else "failed"}"
    }

    /** The accessibility services of the app that the settings enable (Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES). */
    fun enabledAccessibilityServices(): List<String> {
        val on = android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        return on.split(':').filter { it.startsWith(app.packageName + "/") }.map { it.substringAfter('/').let { c -> if (c.startsWith(".")) app.packageName + c else c } }
    }

    private val a11y = HashMap<String, android.accessibilityservice.AccessibilityService>()

    /**
     * A key event through the accessibility key filter: the system binds the app's enabled accessibility service
     * (onCreate + onServiceConnected, once) and calls its onKeyEvent. Returns whether it consumed the key, or null
     * if no accessibility service of the app is enabled.
     */
    fun accessibilityKey(down: Boolean, keyCode: Int, scanCode: Int = 0): Boolean? {
        val name = enabledAccessibilityServices().firstOrNull() ?: return null
        val svc = a11y.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name, true, app.classLoader) as Class<android.accessibilityservice.AccessibilityService>
            val c = Robolectric.buildService(cls).create()
            report("service: ${name.substringAfterLast('.')} bound as accessibility service")
            c.get().also { s -> runCatching { android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s) } }
        }
        val now = SystemClock.uptimeMillis()
        val ev = KeyEvent(now, now, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, keyCode, 0, 0, -1, scanCode)
        val m = android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        return m.invoke(svc, ev) as Boolean
    }

    // ---------------------------------------------------------------- storage kept between runs

    private var dataDir: File? = null

    private fun restoreStorage() {
        val st = stateDir ?: return
        val saved = File(st, "app")
        // the data directory Robolectric made for the package (the Application is not created yet)
        val pkg = System.getProperty("device.package") ?: appPackageFromConfig()
        val dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("$pkg-dataDir").toFile()
        dataDir = dir
        if (saved.isDirectory) {
            saved.copyRecursively(dir, overwrite = true)
            report("storage: restored app data from $saved")
        }
    }

    private fun appPackageFromConfig(): String =
        java.util.Properties().apply {
            Device::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties")?.use { load(it) }
        }.getProperty("android_custom_package") ?: error("cannot tell the app's package: set -Ddevice.package")

    /** Saves the app's data directory into [stateDir] (done by [powerOff]). */
    fun saveStorage() {
        val st = stateDir ?: return
        val dir = File(app.dataDir.path)
        if (dataDir != null && dataDir!!.canonicalPath != dir.canonicalPath) report("storage: warning: data dir is $dir, not $dataDir")
        val target = File(st, "app")
        val tmp = File(st, "app.new")
        tmp.deleteRecursively()
        dir.copyRecursively(tmp, overwrite = true)
        target.deleteRecursively()
        tmp.renameTo(target)
        report("storage: app data saved to $target")
    }

    /** Process end: the services are destroyed, the activity too, the storage is saved. */
    fun powerOff() {
        MainLoop.afterStep.remove(hook)
        runCatching { MainLoop.idle(50) }
        runCatching { controller?.let { if (inFront) it.pause(); it.stop(); it.destroy() } }
        runCatching { services.stopAll() }
        runCatching { MainLoop.idle(200) }   // let SharedPreferences.apply() and friends finish
        runCatching { saveStorage() }.onFailure { report("storage: not saved: $it") }
        Watch.reset(); MediaButtons.reset()
    }
}
