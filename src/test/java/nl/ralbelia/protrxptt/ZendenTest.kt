/*
 * Tests transmitting. A PTT press while disconnected is answered with spoken "Not connected" and
 * sends no ptt_aan. With a second radio on the channel, microphone audio reaches it, framed by
 * start and end tones. On a channel another radio holds, the app says it is busy and does not
 * transmit. Broadcast, media button, accessibility key and on-screen touch all drive the same PTT.
 */
package nl.ralbelia.protrxptt

import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import nl.ralbelia.protrxptt.knoppen.Toegankelijkheid
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.MainLoop
import stubs.device.MediaButtons
import stubs.device.Mic
import stubs.device.Wav
import java.io.File

/** Baan 5: zenden met PTT, start- en eindtoon; geweigerd op een bezet kanaal, "not connected" zonder verbinding. */
class ZendenTest : ToestelTest() {

    private fun aanmelden() {
        Account.bewaar(toestel.app, "1001", "alfa1001")
        toestel.launch()
        wacht("verbonden") { t.verbonden }
    }

    /**
     * Sends a headset-hook key event, down when neer is true and up otherwise.
     */
    private fun ptt(neer: Boolean) = toestel.screen.key(neer, KeyEvent.KEYCODE_HEADSETHOOK)

    @Test fun zendtDeMicrofoonNaarHetKanaal() {
        aanmelden()
        server.disconnect("NL-1001", 1001, "weg")
        wacht("verbinding weg") { !t.verbonden }
        // The count taken here marks where messages caused by the offline press begin.
        val weg = server.heard.size
        ptt(true); ptt(false)
        wacht("niet verbonden gezegd") { gezegd("Not connected") }
        wacht("weer verbonden") { t.verbonden }
        // Checked only after reconnecting, so the press made while offline had time to send a
        // ptt_aan if it would.
        assertFalse(gehoordVan("ptt_aan", weg))

        val bravo = TweedeRadio()
        try {
            bravo.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            // Gives the microphone a temporary WAV file, deleted at JVM exit, to play during the
            // transmission.
            Mic.play(File.createTempFile("mic", ".wav").also { it.deleteOnExit(); Wav.write(it, 8000, sinus(8000, 8000)) })
            val van = server.heard.size
            ptt(true)
            wacht("zendt met starttoon") { t.zendt && gehoordVan("ptt_aan", van) && "PROP_ACK 120 ms" in toestel.tones.played }
            // Skips each packet's first 8 bytes and needs more than ten packets with a nonzero
            // byte after them.
            wacht("geluid komt bij Bravo aan") { bravo.audio.count { pak -> pak.drop(8).any { it != 0.toByte() } } > 10 }
            ptt(false)
            wacht("gestopt met eindtoon") { !t.zendt && gehoordVan("ptt_uit", van) && "PROP_NACK 150 ms" in toestel.tones.played }
        } finally { bravo.weg() }
    }

    @Test fun geweigerdAlsHetKanaalBezetIs() {
        aanmelden()
        val bravo = TweedeRadio()
        try {
            bravo.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            bravo.stuur("t" to "ptt_aan", "kanaal_id" to t.kanaalId)
            bravo.wachtOp("mic_open")
            wacht("kanaal bezet") { t.bezet }
            val van = server.heard.size
            ptt(true)
            wacht("bezet gezegd") { gezegd("Channel ${t.kanaalNaam}, busy") }
            assertTrue(gehoordVan("ptt_aan", van))
            assertFalse(t.zendt)
            ptt(false)
            // Lets 300 ms of real time pass before checking that releasing a refused PTT sent no
            // ptt_uit.
            MainLoop.realTime(300)
            assertFalse(gehoordVan("ptt_uit", van))
        } finally { bravo.weg() }
    }

    @Test fun elkeBronDruktDezelfdePtt() {
        aanmelden()
        wacht("verbonden") { t.verbonden }
        assertTrue("toegankelijkheidsdienst aan", Toegankelijkheid.aan(toestel.app))
        zendMet("broadcast", { toestel.broadcast(Intent("android.intent.action.PTT.down")) },
            { toestel.broadcast(Intent("android.intent.action.PTT.up")) })
        zendMet("mediaknop", { MediaButtons.send(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN) },
            { MediaButtons.send(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP) })
        zendMet("toegankelijkheid", { toestel.accessibilityKey(true, 229) }, { toestel.accessibilityKey(false, 229) })
        wacht("PTT-knop op het scherm") { toestel.screen.find("PTT") != null }
        val knop = toestel.screen.find("PTT")!!.bounds
        // Both touch events share this down time, since a MotionEvent's downTime is the time the
        // gesture's first down happened.
        val neer = SystemClock.uptimeMillis()
        fun raak(actie: Int) = toestel.activity!!.dispatchTouchEvent(MotionEvent.obtain(neer, SystemClock.uptimeMillis(), actie,
            knop.exactCenterX(), knop.exactCenterY(), 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        zendMet("PTT op het scherm", { raak(MotionEvent.ACTION_DOWN) }, { raak(MotionEvent.ACTION_UP) })
    }
}
