/*
 * Tests system paths on the test device: starting at boot, a watchdog alarm that restarts the
 * service, lock-task kiosk mode, writing uncaught exceptions to crash.txt, and the permission
 * sequence at first start. Each test inherits from ToestelTest a fresh device and reset app
 * singletons. The list regels collects device events such as speech, crash and system lines.
 * MainLoop.idle and MainLoop.skip move the main-loop clock forward, so timings are checked in loop
 * time rather than wall time.
 */
package nl.ralbelia.protrxptt

import android.Manifest.permission
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import nl.ralbelia.protrxptt.dienst.Beheerder
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.net.Api
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.device.MainLoop
import java.io.File
import kotlin.concurrent.thread

/** Banen 17 tot 20: start na het opstarten en de waakhond, kiosk, crashlog, permissies bij de eerste start. */
class SysteemTest : ToestelTest() {

    /**
     * The watchdog counts as scheduled when the description of any pending alarm contains
     * "Waakhond".
     */
    private fun waakhondGepland() = toestel.alarms.scheduled.any { toestel.alarms.describe(it).contains("Waakhond") }

    /**
     * With start-at-boot on but no token stored, a boot starts nothing. Once the token and
     * gatekeeper URL from a real login are stored, a boot starts the service and schedules the
     * watchdog. After the service is stopped by hand, the test expects the watchdog to have
     * started it again within 21 s of loop time.
     */
    @Test fun startNaHetOpstartenEnDeWaakhondHerstart() {
        Instellingen(toestel.app).zetStartBijBoot(true)
        toestel.bootCompleted(); MainLoop.idle(100)
        assertFalse("niet ingelogd: niets", PortoDienst.draait || waakhondGepland())
        val s = Api.login("1001", "alfa1001").getOrThrow()
        Instellingen(toestel.app).apply { token = s.token; poortwachterUrl = s.poortwachter }
        toestel.bootCompleted(); MainLoop.idle(100)
        assertTrue("dienst en waakhond na het opstarten", PortoDienst.draait && waakhondGepland())
        toestel.app.stopService(Intent(toestel.app, PortoDienst::class.java)); MainLoop.idle(50)
        assertFalse(PortoDienst.draait)
        MainLoop.skip(21_000)
        assertTrue("de waakhond start de dienst weer", PortoDienst.draait)
    }

    @Test fun kioskZetDeAppVastAlsDeVoorgrondwachtAanStaat() {
        val dpm = toestel.app.getSystemService(DevicePolicyManager::class.java)
        val am = toestel.app.getSystemService(ActivityManager::class.java)
        val beheerder = ComponentName(toestel.app, Beheerder::class.java)
        // Lock-task mode here requires the app to be device owner, so Beheerder is made owner in
        // the shadow DevicePolicyManager. A launch with voorgrondwacht off leaves lock mode at
        // NONE. After going home and switching voorgrondwacht on, the next launch must add the
        // package to the lock-task list and lock it.
        shadowOf(dpm).setDeviceOwner(beheerder)
        toestel.launch()
        assertEquals("uit: niet vast", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        toestel.home()
        Instellingen(toestel.app).voorgrondwacht = true
        toestel.launch()
        assertArrayEquals(arrayOf(toestel.packageName), dpm.getLockTaskPackages(beheerder))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }

    @Test fun crashKomtInCrashTxtEnGaatDoor() {
        // join waits for the thread to die, so the uncaught handler has written crash.txt before
        // the file is read. The last assertion checks that the exception was also passed on and
        // logged as a crash line, not only written to the file.
        thread(name = "proefdraad") { throw IllegalStateException("proefcrash") }.join()
        val tekst = File(toestel.app.filesDir, "crash.txt").readText()
        assertTrue(tekst, tekst.contains("draad=proefdraad") && tekst.contains("IllegalStateException: proefcrash"))
        assertTrue("doorgegeven", regels.any { it.startsWith("crash: uncaught in thread 'proefdraad'") })
    }

    @Test fun permissiesEenVoorEenDanDeSysteemverzoeken() {
        // Every permission declared in the manifest is denied first, so the app has to ask for
        // each one.
        shadowOf(toestel.app).denyPermissions(*toestel.app.packageManager.getPackageInfo(toestel.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        toestel.launch()
        val gevraagd = ArrayList<String>()
        val pauzes = ArrayList<Long>()
        var t0 = SystemClock.uptimeMillis()
        // In each of six rounds the test waits up to 6 s for a pending dialog and records the time
        // since the previous answer (there is no gap for the first round). It then grants the
        // request. The gaps must each be 5000 to 5100 ms, and the order is fixed, with background
        // location last.
        repeat(6) { i ->
            // de gebruiker staat elke vraag toe zodra het dialoogvenster er staat
            while (toestel.permissions.pending.isEmpty() && SystemClock.uptimeMillis() - t0 < 6_000) MainLoop.idle(100)
            if (i > 0) pauzes += SystemClock.uptimeMillis() - t0
            gevraagd += toestel.permissions.pending.single().what
            toestel.permissions.answer(true)
            t0 = SystemClock.uptimeMillis()
        }
        MainLoop.idle(50)
        assertTrue("steeds 5 s pauze: $pauzes", pauzes.all { it in 5_000..5_100 })
        assertEquals(listOf(permission.RECORD_AUDIO, permission.CAMERA, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
            permission.POST_NOTIFICATIONS, permission.ACCESS_BACKGROUND_LOCATION).map { it.removePrefix("android.permission.") }, gevraagd)
        // During the first run, only the battery optimisation settings screen may be requested.
        val gevraagdeSchermen = { regels.filter { it.startsWith("system: the app asked for activity android.settings.") } }
        assertTrue(gevraagdeSchermen().toString(), gevraagdeSchermen().single().contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))

        // Once the app is exempt from battery optimisation, a relaunch must go on to request the
        // overlay, unknown-sources and accessibility settings screens.
        shadowOf(toestel.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(toestel.packageName, true)
        toestel.activity!!.finish(); MainLoop.idle(50)
        toestel.launch()
        for (actie in listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_ACCESSIBILITY_SETTINGS))
            assertTrue(actie, gevraagdeSchermen().any { it.contains("activity $actie ") })
    }
}
