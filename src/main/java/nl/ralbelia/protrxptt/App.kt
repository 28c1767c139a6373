/*
 * Sets up process-wide behaviour when the application starts. It installs a default
 * uncaught-exception handler that writes a timestamped stack trace to crash.txt before passing the
 * crash on. It then initialises Knoppen and, on Android 8 and later, creates a silent
 * low-importance notification channel.
 */
package nl.ralbelia.protrxptt

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Legt crashes vast in crash.txt, start Knoppen en maakt het meldingskanaal aan. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Crash opslaan in crash.txt en daarna de vorige handler aanroepen.
        val vorig = Thread.getDefaultUncaughtExceptionHandler()
        // Writing is wrapped in runCatching, so a failure there still lets the previous handler
        // run. Each crash overwrites crash.txt rather than appending to it.
        Thread.setDefaultUncaughtExceptionHandler { draad, fout ->
            runCatching {
                val sw = java.io.StringWriter()
                fout.printStackTrace(java.io.PrintWriter(sw))
                File(filesDir, "crash.txt").writeText(
                    SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
                        .format(Date()) + "  draad=${draad.name}\n" + sw
                )
            }
            vorig?.uncaughtException(draad, fout)
        }
        nl.ralbelia.protrxptt.knoppen.Knoppen.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // Removes any channel with the id radio before the channel under KANAAL_MELDING is
            // created.
            runCatching { nm.deleteNotificationChannel("radio") }
            // Stil, zonder licht of trilling.
            val kanaal = NotificationChannel(KANAAL_MELDING, getString(R.string.melding_kanaal), NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false); setSound(null, null); enableLights(false)
                lightColor = 0; enableVibration(false)
            }
            nm.createNotificationChannel(kanaal)
        }
    }

    companion object {
        const val KANAAL_MELDING = "radio_status"
    }
}
