/*
 * Checks the update path. With a stored login, the service connects. Updater announces a newer
 * version only after enough quiet, then downloads it, checks its SHA-256 and opens a package
 * installer session. Loop time is skipped forward to get past the waits. The private field bezig
 * and the private method downloadEnInstalleer are reached by reflection.
 */
package nl.ralbelia.protrxptt

import android.content.Context
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.UpdateResultaat
import nl.ralbelia.protrxptt.dienst.Updater
import nl.ralbelia.protrxptt.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.device.MainLoop
import java.security.MessageDigest

/** Baan 16: de dienst vindt een nieuwere versie, wacht tot het stil is, zegt het, downloadt, controleert en installeert. */
class UpdateTest : ToestelTest() {
    /**
     * A non-empty list of installer sessions means an installation was started.
     */
    private val sessies get() = toestel.app.packageManager.packageInstaller.allSessions

    private fun aangemeld() {
        val s = Api.login("1001", "alfa1001").getOrThrow()
        Instellingen(toestel.app).apply { token = s.token; poortwachterUrl = s.poortwachter; weergavenaam = s.weergavenaam; radioId = s.radioId }
    }

    @Test fun vindtWachtZegtEnInstalleertDeUpdate() {
        aangemeld()
        PortoDienst.start(toestel.app)
        wacht("verbonden") { t.verbonden }
        // After 46 s of loop time plus 1.5 s of real time, nothing may have been said or installed
        // yet. After 10 more minutes the update must be announced.
        MainLoop.skip(46_000)
        MainLoop.realTime(1_500)
        assertFalse("nog niet stil genoeg", gezegd("An update was found") || sessies.isNotEmpty())
        MainLoop.skip(10 * 60_000)
        wacht("update gemeld") { gezegd("An update was found") }
        val bezig = Updater::class.java.getDeclaredField("bezig").apply { isAccessible = true }
        // The test waits until bezig is false, so the session has been fully committed before the
        // install result is delivered.
        wacht("installatiesessie vastgelegd") { sessies.isNotEmpty() && !bezig.getBoolean(null) }
        toestel.installResult(true)
        MainLoop.idle(50)
        // The result of the install is expected to be broadcast to the UpdateResultaat receiver.
        assertTrue("resultaat naar UpdateResultaat", shadowOf(toestel.app).broadcastIntents.any { it.component?.className == UpdateResultaat::class.java.name })
    }

    @Test fun verkeerdeShaWordtGeweigerd() {
        aangemeld()
        val installeer = Updater::class.java.getDeclaredMethod("downloadEnInstalleer", Context::class.java, Updater.Info::class.java)
            .apply { isAccessible = true }
        val url = "https://updates.example/downloads/" + server.data.updateFile.name
        // "ab" repeated 32 times has the length of a SHA-256 hex digest but does not match the
        // file, so no session may be opened. Computing the real digest as lowercase hex then gives
        // exactly one session.
        installeer.invoke(Updater, toestel.app, Updater.Info(172, "1.7.2", url, "ab".repeat(32), false))
        assertTrue("geen sessie bij verkeerde SHA-256", sessies.isEmpty())
        val sha = MessageDigest.getInstance("SHA-256").digest(server.data.updateFile.readBytes()).joinToString("") { "%02x".format(it) }
        installeer.invoke(Updater, toestel.app, Updater.Info(172, "1.7.2", url, sha, false))
        assertEquals(1, sessies.size)
    }
}
