// Device stand-in (Robolectric host for the app): delivers due AlarmManager alarms, as Android's alarm manager would.
package stubs.device

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Robolectric only records alarms; [deliverDue] fires those whose time has come (ELAPSED_REALTIME* against
 * SystemClock.elapsedRealtime, RTC* against System.currentTimeMillis, both the looper's clock), [fireNext] fires the
 * earliest one now whatever its time. Firing sends its PendingIntent (or calls its listener), as Android does; a
 * repeating alarm is rescheduled by the shadow. Call from the main thread.
 */
class Alarms(ctx: Context, private val report: (String) -> Unit = {}) {
    private val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val shadow: ShadowAlarmManager get() = shadowOf(am)

    /** Scheduled alarms, earliest first. */
    val scheduled: List<ShadowAlarmManager.ScheduledAlarm> get() = shadow.scheduledAlarms.sortedBy { dueIn(it) }

    /** Milliseconds until [a] is due (negative: overdue). */
    fun dueIn(a: ShadowAlarmManager.ScheduledAlarm): Long = when (a.type) {
        AlarmManager.ELAPSED_REALTIME, AlarmManager.ELAPSED_REALTIME_WAKEUP -> a.triggerAtTime - SystemClock.elapsedRealtime()
        else -> a.triggerAtTime - System.currentTimeMillis()
    }

    /** Fires every alarm that is due; returns how many. */
    fun deliverDue(): Int {
        var n = 0
        while (n < 100) {
            val a = scheduled.firstOrNull { dueIn(it) <= 0 } ?: break
            fire(a); n++
        }
        return n
    }

    /** Fires the earliest alarm now; false if none is scheduled. */
    fun fireNext(): Boolean { val a = scheduled.firstOrNull() ?: return false; fire(a); return true }

    fun describe(a: ShadowAlarmManager.ScheduledAlarm): String {
        val what = a.operation?.let { pi -> shadowOf(pi).savedIntent?.let { it.component?.shortClassName ?: it.action } ?: pi.toString() }
            ?: a.onAlarmListener?.javaClass?.name ?: "?"
        return "$what in ${dueIn(a)} ms${if (a.interval > 0) " every ${a.interval} ms" else ""}"
    }

    private fun fire(a: ShadowAlarmManager.ScheduledAlarm) {
        report("alarm: ${describe(a)} -> delivered")
        shadow.fireAlarm(a)
    }
}
