// Device stand-in (Robolectric host for the app): plays Android's part for services (Robolectric only records start/stop requests).
package stubs.device

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android's activity manager does with services, for the app in this sandbox: every startService /
 * startForegroundService request is turned into onCreate (first start) + onStartCommand (each start), a stopService or
 * a stopSelf into onDestroy. Call [poll] from the main thread whenever the main looper has run (the run loop does it
 * after each step). [report] gets one line per lifecycle event.
 */
class ServiceHost(private val app: Application, private val report: (String) -> Unit = {}) {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var nextStartId = 1

    /** Class names of the services now created. */
    val names: List<String> get() = running.keys.toList()

    /** The running instance of [cls], or null. */
    fun <T : Service> instance(cls: Class<T>): T? = running[cls.name]?.get()?.let { cls.cast(it) }

    /** Handles every pending start / stop request and every stopSelf; true if anything happened. */
    fun poll(): Boolean {
        var any = false
        val sa = shadowOf(app)
        while (true) {
            val intent = sa.nextStartedService ?: break
            any = true
            runCatching { start(intent) }.onFailure { report("service start failed: ${intent.component?.className}: $it") }
        }
        while (true) {
            val intent = sa.nextStoppedService ?: break
            any = true
            resolve(intent)?.let { stop(it.className, "stopService") }
        }
        for ((name, c) in running.entries.toList()) {
            if (shadowOf(c.get()).isStoppedBySelf) { any = true; stop(name, "stopSelf") }
        }
        return any
    }

    /** Starts (creating it first if needed) the service [intent] names, as Android would for startService. */
    fun start(intent: Intent) {
        val cn = resolve(intent) ?: run { report("no service for $intent"); return }
        val c = running[cn.className] ?: run {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(cn.className, true, app.classLoader) as Class<Service>
            val ctl = Robolectric.buildService(cls, intent)
            running[cn.className] = ctl
            report("${cn.shortClassName} onCreate")
            ctl.create()
            ctl
        }
        if (running[cn.className] !== c) return
        if (shadowOf(c.get()).isStoppedBySelf) { stop(cn.className, "stopSelf"); return }
        val id = nextStartId++
        report("${cn.shortClassName} onStartCommand${intent.action?.let { " $it" } ?: ""}")
        c.withIntent(intent).startCommand(0, id)
        if (shadowOf(c.get()).isStoppedBySelf) stop(cn.className, "stopSelf")
    }

    /** Destroys the running service [className] (why: shown in the report). */
    fun stop(className: String, why: String = "stop") {
        val c = running.remove(className) ?: return
        report("${className.substringAfterLast('.')} onDestroy ($why)")
        runCatching { c.destroy() }.onFailure { report("service destroy failed: $it") }
    }

    /** Destroys every running service (process end). */
    fun stopAll(why: String = "process end") { for (n in running.keys.toList()) stop(n, why) }

    private fun resolve(intent: Intent): ComponentName? =
        intent.component ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
}
