// Device stand-in (Robolectric host for the app): the system's permission dialogs and the settings screens where a user
// grants the app a special access (battery exemption, overlay, unknown sources, accessibility).
package stubs.device

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * What the app asks the user, answered by [answer] ("allow" / "deny") in the order asked: each permission request of the
 * app's activity (the dialog), and each settings screen the app opens for a special access ([settingsScreen]).
 * Every access the user allows is kept in [file] (the device's storage), so it still holds after a restart, as on a
 * device. Call [poll] from the main thread.
 */
class Permissions(private val app: Application, private val file: File?, private val report: (String) -> Unit) {
    /** One question on screen: what it asks, and what allowing it does. */
    class Ask(val what: String, val answer: (Boolean) -> Unit)

    val pending = ArrayDeque<Ask>()
    private val allowed = LinkedHashSet<String>()
    private var lastRequest: ShadowActivity.PermissionsRequest? = null
    private val pkg get() = app.packageName

    /** The settings screens for a special access (intent action -> what it grants). */
    private val special: Map<String, Pair<String, () -> Unit>> = mapOf(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to ("battery exemption" to {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true) }),
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION to ("display over other apps" to { ShadowSettings.setCanDrawOverlays(true) }),
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to ("install unknown apps" to { shadowOf(app.packageManager).setCanRequestPackageInstalls(true) }),
        Settings.ACTION_ACCESSIBILITY_SETTINGS to ("accessibility service" to { enableAccessibility() }),
    )

    /** Grants what the user allowed in an earlier run. */
    fun restore() {
        file?.takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }?.forEach { grant(it) }
    }

    private fun grant(what: String) {
        allowed.add(what)
        special[what]?.second?.invoke() ?: shadowOf(app).grantPermissions(what)
    }

    private fun save() { file?.writeText(allowed.joinToString("\n", postfix = "\n")) }

    /** The app's accessibility services switched on in the settings, as the user does in the accessibility screen. */
    private fun enableAccessibility() {
        val services = app.packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES).services.orEmpty()
            .filter { it.permission == android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE }.map { "$pkg/${it.name}" }
        val r = app.contentResolver
        val on = Settings.Secure.getString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty().split(':').filter { it.isNotEmpty() }
        Settings.Secure.putString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (on + services).distinct().joinToString(":"))
        Settings.Secure.putInt(r, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    }

    /** Takes a new permission request of [activity] as a dialog. */
    fun poll(activity: Activity?) {
        val a = activity ?: return
        val req = shadowOf(a).lastRequestedPermission ?: return
        if (req === lastRequest) return
        lastRequest = req
        val perms = req.requestedPermissions
        ask(perms.joinToString { it.removePrefix("android.permission.") }) { allow ->
            if (allow) { perms.forEach { grant(it) }; save() } else shadowOf(app).denyPermissions(*perms)
            val results = IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            // the dialog is closed: the activity may ask again (Activity.dispatchRequestPermissionsResult)
            Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(a, false)
            a.onRequestPermissionsResult(req.requestCode, perms, results)
        }
    }

    /**
     * Takes [intent], an activity the app started, as the permission dialog (shown by [poll]) or, when [settingsScreens],
     * as a settings screen asking for a special access; false if it is neither.
     */
    fun settingsScreen(intent: Intent, settingsScreens: Boolean): Boolean {
        val action = intent.action ?: return false
        if (action == "android.content.pm.action.REQUEST_PERMISSIONS") return true
        val (what, _) = special[action]?.takeIf { settingsScreens } ?: return false
        ask(what) { allow -> if (allow) { grant(action); save() } }
        return true
    }

    private fun ask(what: String, answer: (Boolean) -> Unit) {
        pending.addLast(Ask(what, answer))
        report("system: the app asks for $what (allow / deny)")
    }

    /** The user answers the oldest question; returns what was answered. */
    fun answer(allow: Boolean): String {
        val q = pending.removeFirstOrNull() ?: return "nothing is asked"
        q.answer(allow)
        return "${if (allow) "allowed" else "denied"} ${q.what}" + if (pending.isNotEmpty()) "; next: ${pending.first().what}" else ""
    }
}
