/*
 * Checks a server for a newer app build on a schedule, then downloads, verifies and installs it.
 * plan starts a main-thread loop that first runs 45 s after it is called and then repeats every
 * intervalMs. controleerNu gives an on-demand check limited to once per five minutes. Version info
 * is fetched on a background thread, then waits on the main looper until the device is idle or the
 * update is mandatory, and is then downloaded on another thread. The bezig flag blocks new checks
 * and installs until downloadEnInstalleer finishes, and the installer's outcome is delivered to
 * UpdateResultaat.
 */
package nl.ralbelia.protrxptt.dienst

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import nl.ralbelia.protrxptt.Instellingen
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Auto-updater. Vraagt de versie-info (inclusief interval) op, downloadt de APK
 * en installeert die via PackageInstaller.
 */
object Updater {

    /**
     * An empty sha256 skips the hash check, and verplicht lets installation skip the idle wait.
     */
    data class Info(val code: Int, val naam: String, val url: String, val sha256: String, val verplicht: Boolean)

    private val hoofd = Handler(Looper.getMainLooper())
    // 3 uur is alleen een fallback; de server kan via interval_s een andere waarde opgeven.
    @Volatile private var intervalMs = 3L * 3600 * 1000
    /**
     * Set once, so later plan calls only refresh the context and callbacks without posting a
     * second loop.
     */
    @Volatile private var gepland = false
    /**
     * Until plan has stored these, controleer returns without doing anything.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var idleFn: (() -> Boolean)? = null
    @Volatile private var zegFn: (() -> Unit)? = null
    /**
     * Holds the elapsedRealtime of the last started check, for the controleerNu throttle.
     */
    @Volatile private var laatsteControle = 0L
    /**
     * Stays true from the moment installation is chosen until downloadEnInstalleer ends.
     */
    @Volatile internal var bezig = false

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * A missing, failing or blank token gives null, which makes both network steps give up.
     */
    private fun token(ctx: Context): String? =
        runCatching { Instellingen(ctx).token }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Start alleen de periodieke controle-agenda. Installatie blijft op idle wachten. */
    fun plan(ctx: Context, idle: () -> Boolean, zeg: () -> Unit) {
        appCtx = ctx.applicationContext
        idleFn = idle
        zegFn = zeg
        if (gepland) return
        gepland = true
        // Eerste check kort na de start, daarna op het door de server voorgeschreven interval.
        hoofd.postDelayed(object : Runnable {
            override fun run() {
                controleer()
                // intervalMs is read on each round, so a new interval_s from the server applies
                // from the next reschedule.
                hoofd.postDelayed(this, intervalMs)
            }
        }, 45_000L)
    }

    /** Directe controle, hooguit eens per 5 minuten. */
    fun controleerNu() {
        val nu = SystemClock.elapsedRealtime()
        // For example, a call at 200000 ms after a check at 0 is ignored, because 300000 ms have
        // not yet passed.
        if (nu - laatsteControle < 5 * 60_000L) return
        controleer()
    }

    private fun controleer() {
        val ctx = appCtx ?: return
        val idle = idleFn ?: return
        val zeg = zegFn ?: return
        if (bezig) return
        // The time is stamped before the network call, so a failed fetch still counts toward the
        // throttle.
        laatsteControle = SystemClock.elapsedRealtime()
        Thread {
            val info = haalInfo(ctx) ?: return@Thread
            hoofd.post { wachtOpIdle(ctx, info, idle, zeg) }
        }.start()
    }

    private fun wachtOpIdle(ctx: Context, info: Info, idle: () -> Boolean, zeg: () -> Unit) {
        hoofd.post(object : Runnable {
            override fun run() {
                if (bezig) return
                // An optional update re-posts itself every ten minutes until idle() returns true.
                if (!info.verplicht && !idle()) {
                    hoofd.postDelayed(this, 10 * 60_000L)
                    return
                }
                bezig = true
                // If zeg throws, the error is dropped and the download still follows three seconds
                // later.
                runCatching { zeg() }
                hoofd.postDelayed({ Thread { downloadEnInstalleer(ctx, info) }.start() }, 3000L)
            }
        })
    }

    /**
     * Any error during the request or JSON parsing yields null, meaning there is no update.
     */
    private fun haalInfo(ctx: Context): Info? = try {
        val tok = token(ctx) ?: return null
        val req = Request.Builder()
            .url("https://updates.example/api/v1/app-versie.php?versiecode=151")
            .header("Authorization", "Bearer $tok").build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            val json = JSONObject(r.body?.string() ?: return null)
            // The interval is taken even when no update is available; interval_s 600 becomes
            // 600000 ms.
            json.optInt("interval_s", 0).takeIf { it > 0 }?.let { intervalMs = it.toLong() * 1000L }
            if (!json.optBoolean("beschikbaar", false)) return null
            val code = json.optInt("versiecode", 0)
            // Only a versiecode above the built-in 151 counts as newer.
            if (code <= 151) return null
            Info(code, json.optString("versienaam"), json.getString("url"),
                json.optString("sha256"), json.optBoolean("verplicht", false))
        }
    } catch (e: Throwable) { null }

    private fun downloadEnInstalleer(ctx: Context, info: Info) {
        try {
            val tok = token(ctx) ?: return
            val req = Request.Builder().url(info.url).header("Authorization", "Bearer $tok").build()
            val bytes = client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return; r.body?.bytes() ?: return }
            // Bevestiging van juiste download, wanneer de server een hash meestuurt.
            if (bytes.size < 10_000) return
            if (info.sha256.isNotBlank()) {
                // Each byte becomes two lowercase hex digits, and the result is compared with the
                // trimmed server hash ignoring case.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                if (!digest.equals(info.sha256.trim(), ignoreCase = true)) return
            }
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // The session id also serves as the PendingIntent request code, so each session gets
            // its own broadcast.
            val sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                session.openWrite("porto.apk", 0, bytes.size.toLong()).use { out ->
                    out.write(bytes); session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(ctx, sid,
                    Intent(ctx, UpdateResultaat::class.java), flags)
                // commit returns at once; the result arrives later as a broadcast.
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) { /* volgende cyclus probeert opnieuw */
        } finally { bezig = false }
    }
}
