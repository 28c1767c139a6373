// Device stand-in (Robolectric host for the app): runs the main looper in small steps, in real time.
package stubs.device

import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The main looper under Robolectric (PAUSED mode) only runs when told to, and its clock only moves when idled. This
 * idles it in small steps ([stepMs], default 10 ms) so that screens with endless animations do not pile up work, and
 * keeps its clock in line with the wall clock ([realTime]). Everything here runs on the main (test) thread.
 * Wall time is read with java.time (JDK code, not rewritten by Robolectric), the looper's time with SystemClock.
 */
object MainLoop {
    @JvmStatic var stepMs: Long = 10

    /** Hooks run after every step on the main thread (service host, alarms, observers, ...). */
    val afterStep = ArrayList<() -> Unit>()

    private var wallStart = 0L
    private var clockStart = 0L

    /** Wall-clock nanoseconds (not the looper's clock). */
    @JvmStatic fun wallNanos(): Long { val i = java.time.Instant.now(); return i.epochSecond * 1_000_000_000L + i.nano }

    /**
     * Makes the display's vsync follow the looper clock (a frame every 16 ms of it), as on a device. Robolectric's
     * default instead moves the clock forward by a frame whenever a frame is asked for, so a screen with an endless
     * animation runs the clock away. Call once before the first activity (Device.powerOn does).
     */
    @JvmStatic fun realVsync() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Runs what is due now, without moving the clock. */
    @JvmStatic fun runDue() { shadowOf(Looper.getMainLooper()).idle() }

    /** Advances the looper clock by [ms] in steps of at most [stepMs], running due work and the [afterStep] hooks. */
    @JvmStatic fun idle(ms: Long) {
        var left = ms
        do {
            val d = minOf(left, stepMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            for (h in afterStep.toList()) h()
            left -= d
        } while (left > 0)
    }

    /** Starts real-time pacing: from now on [catchUp] keeps the looper clock level with the wall clock. */
    @JvmStatic fun startRealTime() { wallStart = wallNanos(); clockStart = SystemClock.uptimeMillis() }

    /** Moves the looper clock up to the wall clock (in small steps) and runs what became due; returns ms advanced. */
    @JvmStatic fun catchUp(): Long {
        if (wallStart == 0L) startRealTime()
        val target = clockStart + (wallNanos() - wallStart) / 1_000_000
        val behind = target - SystemClock.uptimeMillis()
        if (behind > 0) idle(behind) else { runDue(); for (h in afterStep.toList()) h() }
        return maxOf(behind, 0)
    }

    /**
     * Jumps [ms] ahead: the looper clock runs through them as fast as it can (in steps, all due work done, as if that
     * time had passed), then real time goes on from the new point.
     */
    @JvmStatic fun skip(ms: Long) {
        if (wallStart == 0L) startRealTime()
        catchUp()
        idle(ms)
        clockStart += ms
        wallStart = wallNanos() - (SystemClock.uptimeMillis() - clockStart) * 1_000_000
    }

    /** Runs in real time for [ms] wall milliseconds (sleeping between steps), or until [until] returns true. */
    @JvmStatic @JvmOverloads
    fun realTime(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = wallNanos() + ms * 1_000_000
        while (wallNanos() < end) {
            catchUp()
            if (until()) return true
            Thread.sleep(2)
        }
        return until()
    }
}
