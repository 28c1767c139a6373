package nl.ralbelia.protrxptt.dienst

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import nl.ralbelia.protrxptt.Instellingen

/**
 * Start de hoofddienst opnieuw als de gebruiker is ingelogd en de dienst niet draait,
 * en plant zichzelf telkens na 20 s opnieuw in.
 */
class Waakhond : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Instellingen(context).ingelogd() && !PortoDienst.draait) PortoDienst.start(context)
        plan(context)
    }

    companion object {
        fun plan(ctx: Context) {
            val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(ctx, 1, Intent(ctx, Waakhond::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val t = SystemClock.elapsedRealtime() + 20_000
            when {
                // Exacte alarmen toegestaan? Dan exact plannen.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm.canScheduleExactAlarms() ->
                    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pi)
                // Geen toestemming voor exacte alarmen: niet-exact plannen i.p.v. crashen.
                else -> alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pi)
            }
        }

        fun stop(ctx: Context) {
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
                PendingIntent.getBroadcast(ctx, 1, Intent(ctx, Waakhond::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
